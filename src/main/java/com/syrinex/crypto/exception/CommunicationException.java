package com.syrinex.crypto.exception;

/**
 * A remote service could not be reached or gave no usable answer.
 */
public class CommunicationException extends Exception {

	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(Throwable cause) {
		super(cause);
	}

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

}
