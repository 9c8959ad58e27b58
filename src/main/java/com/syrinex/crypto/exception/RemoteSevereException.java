package com.syrinex.crypto.exception;

/**
 * A remote service reached answered with a severe error.
 */
public class RemoteSevereException extends CommunicationException {

	public RemoteSevereException(String message) {
		super(message);
	}

}
