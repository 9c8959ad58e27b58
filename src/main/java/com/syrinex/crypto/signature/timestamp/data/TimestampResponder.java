package com.syrinex.crypto.signature.timestamp.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.security.UnrecoverableKeyException;
import java.util.Date;

/**
 * Encapsulates the communication operations realized at the clients side of
 * a generic Timestamp Responder.
 *
 */
public interface TimestampResponder {

    /**
     * Returns the URL where the Timestamp Responder is located.
     *
     * @return the location of the Timestamp Responder.
     */
    String getURL();

    /**
     * Performs a login operation over the Timestamp Responder, using the
     * data obtained from the configured user certificate and its password.
     *
     * @param privKeyChain The certificate whose private key will be used to
     *                            log into the Timestamp Responder.
     * @param password user's certificate password.
     *
     * @throws CommunicationException If an error is detected connecting to the service end-point.
     * @throws UnrecoverableKeyException If an error is detected while accessing the login certificate.
     * @throws AuthorizationException If the user is not valid in the Timestamp Responder.
     */
    void connect(PrivateKeyCertificateChain privKeyChain, char[] password)
	            throws CommunicationException, UnrecoverableKeyException,
	            AuthorizationException;

    /**
     * Performs a login operation over the Timestamp Responder, using the provided
     * user/password data.
     *
     * @param username user's name.
     * @param password user's password.
     *
     * @throws CommunicationException If an error is detected connecting to the service end-point.
     * @throws AuthorizationException If the user is not valid in the Timestamp Responder.
     */
    void connect(String username, char[] password)
                throws CommunicationException, AuthorizationException;

    /**
     * Logs out of the Timestamp Responder.
     */
    void disconnect();

    /**
     * Returns {@code true} if this Timestamp Responder is open for requesting TS tokens.
     *
     * @return {@code true} if responder is openede
     */
    boolean isConnected();

    /**
     * Performs a request to the Timestamp Responder, asking for a TS stamp/token for the bytes passed.
     * The client must previously have logged into the responder, otherwise the request will be rejected.
     *
     * @param data bytes to be stamped.
     *
     * @return The stamping/timestamping response received from the responder.
     * @throws CommunicationException If an error is detected connecting to the service end-point.
     * @throws BadFormatException If the stamp/timesptamp token returned by the server cannot be parsed.
     */
    TimestampTokenCertificateChain requestTSToken(byte[] data)
                throws CommunicationException, BadFormatException;

    /**
     * Returns the server date/time.
     *
     * @return Date of the Timestamp Responder server.
     * @throws CommunicationException If an error is detected connecting to the service end-point.
     */
    Date getServerTime()
                throws CommunicationException;
}
