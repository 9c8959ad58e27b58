package com.syrinex.crypto.signature.content.data;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * A MIME body part, signed as S/MIME.
 */
public interface MIMEContent extends Content {

	public MimeBodyPart[] getBodyParts();

	/**
	 * The whole MIME entity, headers included.
	 */
	public InputStream getInputStream() throws MessagingException;

}
