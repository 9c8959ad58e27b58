/*
 * Reads a whole stream into memory and wraps it as a MIME body part, with an optional content type
 * and file name. buildBodyPart is package-visible so that the HTML service builds its parts the
 * same way, and one shared instance is returned by getMIMEContentService.
 */
package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.signature.content.MIMEContentService;
import com.syrinex.crypto.signature.content.data.MIMEContent;
import com.syrinex.crypto.signature.content.data.impl.MIMEContentImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.IOUtils;

public class MIMEContentServerImpl implements MIMEContentService {

	private static MIMEContentService instance = new MIMEContentServerImpl();

	public static MIMEContentService getMIMEContentService() {
		return instance;
	}

	public MIMEContent buildMIMEContent(InputStream data, String name) throws IOException {
		try {
			// A null content type leaves the part without a Content-Type header.
			return new MIMEContentImpl(buildBodyPart(data, name, null));
		}
		catch (MessagingException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	/**
	 * A body part holding the data as is, with the given content type (or none) and file name.
	 */
	static MimeBodyPart buildBodyPart(InputStream data, String name, String contentType)
			throws IOException {
		try {
			// The stream is read to its end into a byte array before the part is built, so the
			// whole input is held in memory; the empty header set means the part's headers come
			// only from the setters below.
			MimeBodyPart bodyPart = new MimeBodyPart(new InternetHeaders(), IOUtils.toByteArray(data));
			if (contentType != null) {
				bodyPart.setHeader("Content-Type", contentType);
			}
			if (name != null) {
				// JavaMail stores the name as the filename parameter of the part's
				// Content-Disposition.
				bodyPart.setFileName(name);
			}
			return bodyPart;
		}
		catch (MessagingException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

}
