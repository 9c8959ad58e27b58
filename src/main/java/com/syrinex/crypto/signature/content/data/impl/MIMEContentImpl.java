/*
 * Wraps one MIME body part as signable content, exposed either as a one-element array or as its
 * serialised bytes.
 */
package com.syrinex.crypto.signature.content.data.impl;

import com.syrinex.crypto.signature.content.data.MIMEContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Implementación del interfaz {@link MIMEContent} sobre una sola parte MIME.
 */
public class MIMEContentImpl implements MIMEContent {

	MimeBodyPart bodyPart;

	public MIMEContentImpl(MimeBodyPart bodyPart) throws MessagingException {
		this.bodyPart = bodyPart;
	}

	public MimeBodyPart[] getBodyParts() {
		// A new array on each call, holding the same body part rather than a copy.
		return new MimeBodyPart[] { bodyPart };
	}

	public InputStream getInputStream() throws MessagingException {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// The whole entity, headers and body, is buffered in memory; each call returns a fresh
			// stream.
			bodyPart.writeTo(bOut);
			return new ByteArrayInputStream(bOut.toByteArray());
		}
		catch (IOException ex) {
			// Rewrapped so callers handle only MessagingException.
			throw new MessagingException(ex.getMessage(), ex);
		}
	}

}
