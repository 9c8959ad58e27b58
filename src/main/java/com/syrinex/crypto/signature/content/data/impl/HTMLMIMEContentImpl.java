/*
 * Marks a single MIME body part as HTML content; storage and serialisation come from
 * MIMEContentImpl, the interface being the only difference.
 */
package com.syrinex.crypto.signature.content.data.impl;

import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Implementación del interfaz {@link HTMLMIMEContent}.
 */
public class HTMLMIMEContentImpl extends MIMEContentImpl implements HTMLMIMEContent {

	public HTMLMIMEContentImpl(MimeBodyPart bodyPart) throws MessagingException {
		super(bodyPart);
	}

}
