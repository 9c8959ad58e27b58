/*
 * Wraps a parsed DOM document as XML-DSig content; it is held by reference, so later changes to it
 * show through getDocument.
 */
package com.syrinex.crypto.signature.content.data.impl;

import com.syrinex.crypto.signature.content.data.DOMContent;

import org.w3c.dom.Document;

/**
 * Implementación del interfaz {@link DOMContent}.
 */
public class DOMContentImpl implements DOMContent {

	Document document;

	public DOMContentImpl(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

}
