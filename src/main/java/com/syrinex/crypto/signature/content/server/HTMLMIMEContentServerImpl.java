/*
 * Wraps an HTML stream as a MIME body part with content type text/html and the given file name.
 * The part is built by MIMEContentServerImpl.buildBodyPart and served through one shared instance.
 */
package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.signature.content.HTMLMIMEContentService;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;
import com.syrinex.crypto.signature.content.data.impl.HTMLMIMEContentImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;

public class HTMLMIMEContentServerImpl implements HTMLMIMEContentService {

	private static HTMLMIMEContentService instance = new HTMLMIMEContentServerImpl();

	public static HTMLMIMEContentService getHTMLMIMEContentService() {
		return instance;
	}

	public HTMLMIMEContent buildHTMLMIMEContent(InputStream html, String name) throws IOException {
		try {
			return new HTMLMIMEContentImpl(MIMEContentServerImpl.buildBodyPart(html, name, "text/html"));
		}
		catch (MessagingException ex) {
			// buildBodyPart declares only IOException, so a MessagingException here can only come
			// from the HTMLMIMEContentImpl constructor; its message is kept.
			throw new IOException(ex.getMessage(), ex);
		}
	}

}
