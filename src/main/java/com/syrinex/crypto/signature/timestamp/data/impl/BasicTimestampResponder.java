package com.syrinex.crypto.signature.timestamp.data.impl;

import com.evintia.ca.message.cms.CMSHelper;
import com.evintia.common.GenericBase;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Encapsulates the communication operations realized at the clients side of
 * a generic Timestamp Authority (TSA).
 *
  */
public abstract class BasicTimestampResponder extends GenericBase implements TimestampResponder {

    /** Length of the nonce, in bits, used in TS requests. */
    protected static final int NONCE_LENGTH = 32;

    /** URL where the TSA resides. */
    private String url;

    /** Timestamp Service of which this Timestamp Authority is part. */
    TimestampService tsService;

    /** Whether the client is logged in a TSA. */
    boolean connected;

    /**
     * Defines a pseudo-random number generator, used to build a different
     * nonce value for every TS request.
     */
    Random random;

    /**
     * Creates a new TimestampResponder instance.
     *
     * @param url the URL of a remote server where the TSA is located; cannot be {@code null}.
     * @param tsService the Timestamp Service for which this Timestamp Authority is contracted;
     * 			cannot be {@code null}.
     */
    public BasicTimestampResponder(String url, TimestampService tsService) {
        this.url = url;
        this.tsService = tsService;
        this.random = new Random();
    }

    public String getURL() {
        return url;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Builds a new random nonce, to be included in a TS request.
     *
     * A new nonce is returned each time this method is called.
     *
     * @return A big integer representing the nonce to be returned.
     */
    protected BigInteger getNonce() {
        return new BigInteger(NONCE_LENGTH, random);
    }

    /**
     * Returns the TS response from the TSA after an attempt of sending the
     * TS request through a protocol-specific communication channel.
     *
     * @param tsRequest request to be sent as a timestamp request.
     *
     * @return the TS response returned by the TSA.
     * @throws CommunicationException If an error is detected connecting to the service end-point.
     * @throws BadFormatException If the stamp/timestamp token returned by the server cannot be parsed.
     */
    protected abstract TimeStampResponse getTimeStampResponse(TimeStampRequest tsRequest)
                throws CommunicationException, BadFormatException;

    /**
     * Builds a format-proper time-stamp request with the digest of the date passed.
     * SHA-256 is used to compute the digest of the data.
     *
     * @param data the bytes that will be time-stamped.
     *
     * @return a TimeStampRequest.
     */
    protected TimeStampRequest getTimeStampRequest(byte[] data) {
        /* Compute the digest of the data to be timestamped */
        SHA256Digest sha256Digest = new SHA256Digest();
        byte[] digestion = new byte[sha256Digest.getDigestSize()];
        sha256Digest.update(data, 0, data.length);
        sha256Digest.doFinal(digestion, 0);

        /* Build the timestamp request */
        TimeStampRequestGenerator tsRequestGen = new TimeStampRequestGenerator();
        tsRequestGen.setCertReq(true);
        BigInteger tsNonce = getNonce();

        return tsRequestGen.generate(CMSSignedDataGenerator.DIGEST_SHA256,
                                     digestion, tsNonce);
    }

    public TimestampTokenCertificateChain requestTSToken(byte[] data)
                throws CommunicationException, BadFormatException {
        TimeStampRequest tsRequest = getTimeStampRequest(data);
        TimeStampResponse tsResp = requestTSToken(tsRequest);

        if (tsResp.getStatus() != PKIStatus.GRANTED) {
            throw new BadFormatException("TSA responded with status = " +
                    tsResp.getStatus() + " (" + tsResp.getStatusString() +
                    ").");
        }

        return new TimestampTokenCertificateChainImpl(tsResp.getTimeStampToken());
    }

    /**
     * Requests a TS token from the TSA to which this component is connected
     * by sending the TS request passed, and receives the TS token and certificate(s)
     * from the TSA. All these data is validated before returning it to its caller.
     *
     * The tsRequest passed is recommended to contain the nonce already embedded
     * in it, as well as  the request to send with it the TS server public key
     * certificate.
     *
     * @param tsRequest request to be sent as a timestamp request.
     *
     * @return A response containing the token with the timestamping/stamping of data.
     * @throws CommunicationException If an error is detected connecting to the service end-point.
     * @throws BadFormatException If the stamp/timestamp token returned by the server cannot be parsed.
     */
    protected TimeStampResponse requestTSToken(TimeStampRequest tsRequest)
                throws CommunicationException, BadFormatException {

        if (!isConnected()) {
            throw new CommunicationException("Timestamp Responder not connected with remote server");
        }
        TimeStampResponse tsResp = getTimeStampResponse(tsRequest);

        validateResponse(tsRequest, tsResp);

        return tsResp;
    }

    /**
     * Validates the response from the TSA, checking the signature certificates
     * and date validity, as well as the nonce consitency with the request.
     *
     * @param tsRequest original request which was received this response.
     * @param tsResponse timestamp response received from the TS server.
     *
     * @throws BadFormatException if the certificate chain received by the TSA
     * 				contains errors.
     */
    private void validateResponse(TimeStampRequest tsRequest, TimeStampResponse tsResponse)
                throws BadFormatException {

        try {
            tsResponse.validate(tsRequest);
            if (tsResponse.getStatus() != PKIStatus.GRANTED) {
                return;
            }
            TimeStampToken token = tsResponse.getTimeStampToken();
            X509Certificate tsaCert = null;
            try {
                CertStore certStore = token.getCertificatesAndCRLs("Collection", "BC");
                X509Certificate[] certChain = CMSHelper.getCertificationChain(token.getSID(), certStore);
                tsaCert = certChain[0];
            } catch (CertStoreException ex) {
                throw new BadFormatException("Error accessing X509Certificates inside " +
                    "TimeStampToken");
            } catch (IOException ex) {
                throw new BadFormatException("Error accessing X509Certificates inside " +
                    "TimeStampToken");
            } catch (CMSException ex) {
                throw new BadFormatException("Error accessing X509Certificates inside " +
                    "TimeStampToken");
            }
            try {
                token.validate(tsaCert, "BC");
            } catch (CertificateNotYetValidException ex1) {
                throw new BadFormatException("TSA certificate not yet valid to sign " +
                    "timestamp tokens");
            } catch (CertificateExpiredException ex1) {
                throw new BadFormatException("TSA certificate expired");
            }
        } catch (TSPValidationException e) {
            throw new BadFormatException("Unexpected exception validating TS certificate", e);
        } catch (TSPException e) {
            e.printStackTrace();
            throw new IllegalStateException("Error interno al validar un TimeStampResponse");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Error interno al validar un TimeStampResponse");
        } catch (NoSuchProviderException e) {
            throw new IllegalStateException("Error interno al validar un TimeStampResponse");
        }
    }

    /**
     * Returns the server time.
     *
     * Now it returns the client system time...
     */
    public Date getServerTime() throws CommunicationException {
        return new Date();
    }

    @Override
    protected void finalize() throws Throwable {
        if (isConnected()) {
            disconnect();
        }
    }

}
