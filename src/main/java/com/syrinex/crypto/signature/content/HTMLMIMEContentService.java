package com.syrinex.crypto.signature.content;

import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds HTML documents to be signed as HTML reports.
 */
public interface HTMLMIMEContentService {

	/**
	 * @param name the file name kept with the document, or null.
	 */
	public HTMLMIMEContent buildHTMLMIMEContent(InputStream html, String name) throws IOException;

}
