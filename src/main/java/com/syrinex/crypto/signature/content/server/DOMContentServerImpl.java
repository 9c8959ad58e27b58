/*
 * Parses an XML stream into a namespace-aware DOM document and wraps it as a DOMContent, using one
 * shared instance from getDOMContentService. Any parse failure that is not an I/O error, including
 * a document that declares a DOCTYPE, reaches the caller as an IOException with the cause
 * attached.
 */
package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.signature.content.DOMContentService;
import com.syrinex.crypto.signature.content.data.DOMContent;
import com.syrinex.crypto.signature.content.data.impl.DOMContentImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class DOMContentServerImpl implements DOMContentService {

	private static DOMContentService instance = new DOMContentServerImpl();

	public static DOMContentService getDOMContentService() {
		return instance;
	}

	public DOMContent buildDOMContent(InputStream xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// XML-DSig needs the namespaces of the document
			factory.setNamespaceAware(true);
			// Makes the parser reject any document that has a DOCTYPE declaration; the parser's
			// error is then wrapped by the generic catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new DOMContentImpl(factory.newDocumentBuilder().parse(xml));
		}
		catch (IOException ex) {
			// Rethrown unchanged so that stream failures are not reported as invalid XML.
			throw ex;
		}
		catch (Exception ex) {
			throw new IOException("El documento XML no es válido", ex);
		}
	}

}
