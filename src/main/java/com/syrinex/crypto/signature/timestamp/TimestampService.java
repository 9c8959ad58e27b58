package com.syrinex.crypto.signature.timestamp;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.UnrecoverableKeyException;

/**
 * Encapsulates the operations which can be performed on a particular Timestamp Unit (TSU).
 * To perform these operations, it's necessary to connect the service to the service end-point,
 * sending the needed information for authentication (typically a certificate, password and
 * service/partner names).<br/>
 *
 */
public interface TimestampService {

    /**
     * Returns the service name to be contracted on the service end-point.
     *
     * @return {@code String} representing the service name
     */
    String getServiceName();

    /**
     * Returns the partner name to access the service end-point.
     *
     * @return the partner name
     */
    String getPartnerName();

    /**
     * Returns a list of {@code TimestampResponder} able to connect to end-points
     * of this service.
     *
     * @return an array of available {@code {@link TimestampResponder}}
     * @throws CommunicationException If an error is detected while trying to connect to
     *				  			the service end-point
     */
    TimestampResponder[] getResponders() throws CommunicationException;

    /**
     * Sends user identification data to service end-point in order to request this user
     * to activate a timestamp service that has been previously contracted by another user
     * but providing this one with the needed information to be able to access the service.
     *
     * @param privKeyChain user's certificate chain.
     * @param password user's certificate password.
     *
     * @throws UnrecoverableKeyException If the certificate provided could no be opened.
     * @throws CommunicationException	 If an error is detected connecting to the service.
     */
    void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password)
                throws UnrecoverableKeyException, CommunicationException;

    /**
     * Sends user identification data to service end-point in order to request this user
     * to activate a timestamp service that has been previously contracted by another user
     * but providing this one with the needed information to be able to access the service.
     *
     * @param privKeyChain user's certificate chain.
     * @param password user's certificate password.
     * @param csrStream user's certificate request stream.
     * @param csrFileName user's certificate request filename.
     *
     * @throws UnrecoverableKeyException If the certificate provided could no be opened.
     * @throws CommunicationException	 If an error is detected connecting to the service.
     * @throws IOException 				 If an I/O error is detected.
     */
    void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password,
    			          InputStream csrStream, String csrFileName)
                throws UnrecoverableKeyException, CommunicationException, IOException;

    /**
     * Sends user identification data to service end-point in order to request this user
     * to activate a timestamp service that has been previously contracted by another user
     * but providing this one with the needed information to be able to access the service.
     *
     * @param privKeyChain user's certificate chain.
     * @param password user's certificate password.
     * @param chain already issued certificate chain.
     * @param csrStream user's certificate request stream.
     * @param csrFilename user's certificate request filename.
     *
     * @throws UnrecoverableKeyException If the certificate provided could no be opened.
     * @throws CommunicationException	 If an error is detected connecting to the service.
     * @throws IOException 				 If an I/O error is detected.
     */
    void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password,
    					CertificateChain chain, InputStream csrStream,
    					String csrFilename)
                throws UnrecoverableKeyException, CommunicationException, IOException;

    /**
     * Returns information about user's suscription to this timestamp service
     * against the service end-point.
     *
     * @param privKeyChain the certificate chain whose certificate matches the one at the
     * 				TSU.
     * @param password user's certificate password.
     *
     * @return Information about user's suscription to the service.
     * @throws UnrecoverableKeyException If the certificate content could not be used
     * 					to access user's certificate.
     * @throws CommunicationException	 If an error is detected connecting to the service.
     * @throws AuthorizationException	 If the certificate provided is not recognized, this
     * 					exception is thrown.
     */
    TimestampSuscriptionInfo getSuscriptionInfo(PrivateKeyCertificateChain privKeyChain,
    			char[] password)
                throws UnrecoverableKeyException, CommunicationException, AuthorizationException;

    /**
     * Returns information about user's suscription to this timestamp service
     * against the service end-point.
     *
     * @param username user's name.
     * @param password user's password.
     *
     * @return Information about user's suscription to the service.
     * @throws CommunicationException	 If an error is detected connecting to the service.
     * @throws AuthorizationException	 If the user/password data provided is not recognized,
     * 					this exception is thrown.
     */
    TimestampSuscriptionInfo getSuscriptionInfo(String username, char[] password)
                throws CommunicationException, AuthorizationException;
}
