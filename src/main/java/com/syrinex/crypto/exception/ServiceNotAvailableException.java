package com.syrinex.crypto.exception;

/**
 * The service asked for is not available.
 */
public class ServiceNotAvailableException extends Exception {

	public ServiceNotAvailableException(String message) {
		super(message);
	}

	public ServiceNotAvailableException(Throwable cause) {
		super(cause);
	}

	public ServiceNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

}
