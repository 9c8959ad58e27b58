package com.syrinex.crypto.exception;

/**
 * A remote service did not accept the credentials given.
 */
public class AuthorizationException extends Exception {

	public AuthorizationException(String message) {
		super(message);
	}

}
