package com.syrinex.crypto.exception;

/**
 * The service asked for is not available.
 */
public class ServiceNotAvailableException extends Exception {

	public ServiceNotAvailableException(String message) {
		super(message);
	}

}
