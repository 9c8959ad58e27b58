package com.syrinex.crypto.certificate.status;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;

import java.security.UnrecoverableKeyException;

/**
 * OCSP client (RFC 2560). Every chain holds the certificate to check first and its issuer next;
 * all of them must be served by the same responders.
 */
public interface OCSPService {

	/**
	 * Asks the status of the main certificate of each chain in one unsigned request.
	 * @throws CommunicationException if no responder gives a valid answer.
	 */
	public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certsToCheck)
			throws CommunicationException;

	/**
	 * As {@link #checkCertificatesStatus(CertificateChain[])}, with a request signed by the given
	 * key.
	 * @throws UnrecoverableKeyException if the password of the key is wrong.
	 */
	public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certsToCheck,
			PrivateKeyCertificateChain privKeyCertChain, char[] password)
			throws CommunicationException, UnrecoverableKeyException;

}
