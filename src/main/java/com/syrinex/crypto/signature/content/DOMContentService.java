package com.syrinex.crypto.signature.content;

import com.syrinex.crypto.signature.content.data.DOMContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds XML documents to be signed as XML-DSig.
 */
public interface DOMContentService {

	/**
	 * Parses the XML document.
	 * @throws IOException if it cannot be read or is not well formed.
	 */
	public DOMContent buildDOMContent(InputStream xml) throws IOException;

}
