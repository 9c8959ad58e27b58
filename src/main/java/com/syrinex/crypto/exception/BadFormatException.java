package com.syrinex.crypto.exception;

/**
 * The data read has not the expected format.
 */
public class BadFormatException extends Exception {

	public BadFormatException(String message) {
		super(message);
	}

	public BadFormatException(Throwable cause) {
		super(cause);
	}

	public BadFormatException(String message, Throwable cause) {
		super(message, cause);
	}

}
