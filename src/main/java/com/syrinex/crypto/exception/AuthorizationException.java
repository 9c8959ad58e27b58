package com.syrinex.crypto.exception;

/**
 * A remote service did not accept the credentials given.
 */
public class AuthorizationException extends Exception {

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(Throwable cause) {
		super(cause);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}

}
