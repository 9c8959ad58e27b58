package com.syrinex.crypto.certificate.ca.exception;

import java.security.cert.X509Certificate;

/**
 * A certificate of a chain is not validly signed by the next one, or the next one may not act as
 * its CA.
 */
public class InvalidCertificateSignatureException extends ChainValidityException {

	public InvalidCertificateSignatureException(X509Certificate child, X509Certificate parent, Exception cause) {
		super("Invalid signature of " + child.getSubjectX500Principal() + " by "
				+ parent.getSubjectX500Principal() + ": " + cause.getMessage(), cause);
	}

}
