package com.syrinex.crypto.certificate.ca.exception;

/**
 * A certificate chain is not valid against the CA root store.
 */
public class ChainValidityException extends Exception {

	public ChainValidityException(String message) {
		super(message);
	}

	public ChainValidityException(String message, Throwable cause) {
		super(message, cause);
	}

}
