package com.syrinex.crypto.signature.content.data;

import org.w3c.dom.Document;

/**
 * An XML document, signed as XML-DSig.
 */
public interface DOMContent extends Content {

	public Document getDocument();

}
