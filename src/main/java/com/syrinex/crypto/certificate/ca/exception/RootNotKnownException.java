package com.syrinex.crypto.certificate.ca.exception;

import java.security.cert.X509Certificate;

/**
 * The last certificate of a chain is not one of the roots in the CA store.
 */
public class RootNotKnownException extends ChainValidityException {

	public RootNotKnownException(X509Certificate root) {
		super("Root not known: " + root.getSubjectX500Principal());
	}

}
