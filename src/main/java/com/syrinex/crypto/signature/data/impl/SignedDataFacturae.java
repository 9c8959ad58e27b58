package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.LibraryInfo;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.DOMContent;
import com.syrinex.crypto.signature.content.data.impl.DOMContentImpl;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Enveloped XML-DSig signatures over an XML document (format "XMLDSig", as Facturae signs).
 * <p>
 * Each signature is a ds:Signature appended to the document root, with:
 * <ul>
 * <li>a reference to the whole document (URI ""), transformed by enveloped-signature, an XPath
 * filter 2.0 that subtracts every ds:Signature, and C14N; so signatures are parallel: adding one,
 * or adding unsigned properties to one, leaves the others valid;</li>
 * <li>a reference to a ds:Object of signed properties (software and library names);</li>
 * <li>the signer's chain as X509Data in KeyInfo; Ids on ds:Signature and ds:SignatureValue;</li>
 * <li>time-stamp tokens and OCSP responses as XAdES unsigned signature properties
 * ({@link XMLSignatureCertificateChainImpl}).</li>
 * </ul>
 * The signatures cannot be detached from the document: {@link #writeSignaturesTo} writes the
 * signed document, and the signatures read back from it can be put on a given content
 * ({@link #readSignedData}).
 */
public class SignedDataFacturae extends IOSignedData {

	static {
		org.apache.xml.security.Init.init();
	}

	private Document document;
	private final List signatures = new ArrayList();
	private String contentFileName;
	public String getSignatureFormatName() {
		return "XMLDSig";
	}

	public String getEnvelopeFormatName() {
		return "XMLDSig";
	}

	public String getContentFileName() {
		return contentFileName;
	}

	public void setContentFileName(String contentFileName) {
		this.contentFileName = contentFileName;
	}

	static Document parse(InputStream xml) throws IOException, SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(xml);
		}
		catch (javax.xml.parsers.ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Takes a copy of the XML document of a {@link DOMContent}, with the signatures it may hold.
	 */
	public void readContent(Content content) {
		if (!(content instanceof DOMContent)) {
			throw new IllegalArgumentException("XML-DSig signs XML documents (DOMContent) only");
		}
		try {
			setDocument((Document) ((DOMContent) content).getDocument().cloneNode(true), false);
		}
		catch (BadFormatException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public void readContentFromStream(InputStream contentStream, String contentName) throws IOException {
		try {
			setDocument(parse(contentStream), false);
			contentFileName = contentName;
		}
		catch (SAXException ex) {
			throw new IOException("El documento XML no es válido", ex);
		}
		catch (BadFormatException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	private void setDocument(Document doc) throws BadFormatException {
		setDocument(doc, true);
	}

	/**
	 * Takes the document and its signatures.
	 * @param strict whether a signature that cannot be read is an error; if not, it is kept in
	 * the document but not among the signatures (a content to be signed again).
	 */
	private void setDocument(Document doc, boolean strict) throws BadFormatException {
		List found = new ArrayList();
		NodeList elements = doc.getElementsByTagNameNS(XMLSignatureCertificateChainImpl.DS_NS, "Signature");
		for (int i = 0; i < elements.getLength(); i++) {
			try {
				found.add(new XMLSignatureCertificateChainImpl((Element) elements.item(i)));
			}
			catch (BadFormatException ex) {
				if (strict) {
					throw ex;
				}
				getLogger().log(Level.INFO, "XML signature skipped", ex);
			}
		}
		document = doc;
		signatures.clear();
		signatures.addAll(found);
	}

	/**
	 * Reads a signed XML document, as {@link #writeTo} writes it.
	 * @throws BadFormatException if it is not XML, or holds no signature that can be read.
	 */
	public void readSignatureFromStream(InputStream signatureStream) throws IOException, BadFormatException {
		try {
			setDocument(parse(signatureStream));
		}
		catch (SAXException ex) {
			throw new BadFormatException("El documento XML no es válido", ex);
		}
		if (signatures.isEmpty()) {
			throw new BadFormatException("El documento XML no contiene firmas XML-DSig");
		}
	}

	/**
	 * Puts the signatures of a signed document (as {@link #writeSignaturesTo} writes it) on the
	 * given XML content, instead of the signatures it may hold: they verify when the content is
	 * the one that was signed.
	 */
	public void readSignatureFromStreams(InputStream contentStream, String contentName,
			InputStream signatureStream) throws IOException, BadFormatException {
		try {
			readSignatures(parse(contentStream), signatureStream);
			contentFileName = contentName;
		}
		catch (SAXException ex) {
			throw new BadFormatException("El documento XML no es válido", ex);
		}
	}

	/**
	 * As {@link #readSignatureFromStreams}, with the content as a {@link DOMContent}.
	 */
	public void readSignedData(Content content, InputStream signatureStream) throws IOException,
			BadFormatException {
		if (!(content instanceof DOMContent)) {
			throw new BadFormatException("XML-DSig signs XML documents (DOMContent) only");
		}
		readSignatures((Document) ((DOMContent) content).getDocument().cloneNode(true), signatureStream);
	}

	private void readSignatures(Document content, InputStream signatureStream) throws IOException,
			BadFormatException {
		Document signed;
		try {
			signed = parse(signatureStream);
		}
		catch (SAXException ex) {
			throw new BadFormatException("El documento XML de firmas no es válido", ex);
		}
		removeSignatures(content);
		List outer = outerSignatures(signed);
		if (outer.isEmpty()) {
			throw new BadFormatException("El documento XML no contiene firmas XML-DSig");
		}
		for (int i = 0; i < outer.size(); i++) {
			content.getDocumentElement().appendChild(content.importNode((Node) outer.get(i), true));
		}
		setDocument(content);
	}

	/**
	 * The ds:Signature elements that are not inside another one.
	 */
	private static List outerSignatures(Document doc) {
		List result = new ArrayList();
		NodeList elements = doc.getElementsByTagNameNS(XMLSignatureCertificateChainImpl.DS_NS, "Signature");
		for (int i = 0; i < elements.getLength(); i++) {
			boolean nested = false;
			for (Node p = elements.item(i).getParentNode(); p != null; p = p.getParentNode()) {
				nested |= XMLSignatureCertificateChainImpl.DS_NS.equals(p.getNamespaceURI())
						&& "Signature".equals(p.getLocalName());
			}
			if (!nested) {
				result.add(elements.item(i));
			}
		}
		return result;
	}

	private static void removeSignatures(Document doc) {
		List outer = outerSignatures(doc);
		for (int i = 0; i < outer.size(); i++) {
			Node signature = (Node) outer.get(i);
			signature.getParentNode().removeChild(signature);
		}
	}

	/**
	 * Adds an enveloped signature, appended to the document root.
	 */
	public SignatureCertificateChain addSimpleSignature(PrivateKeyCertificateChain privKey,
			char[] password) throws UnrecoverableKeyException {
		if (document == null) {
			throw new IllegalStateException("No XML document to sign");
		}
		PrivateKey key = privKey.getPrivateKey(password);
		if (key == null) {
			throw new IllegalStateException("The private key cannot be read");
		}
		X509Certificate[] chain = privKey.getMainCertificateChain();
		String id = "Signature-" + UUID.randomUUID();
		Element signatureElement = null;
		try {
			XMLSignature signature = new XMLSignature(document, null, signatureMethod(key),
					Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
			signatureElement = signature.getElement();
			signature.setId(id);
			NodeList values = signatureElement.getElementsByTagNameNS(XMLSignatureCertificateChainImpl.DS_NS, "SignatureValue");
			((Element) values.item(0)).setAttributeNS(null, "Id", id + "-SignatureValue");
			document.getDocumentElement().appendChild(signatureElement);

			Transforms transforms = new Transforms(document);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			XPath2FilterContainer others = XPath2FilterContainer.newInstanceSubtract(document, "//ds:Signature");
			others.setXPathNamespaceContext("xmlns:ds", XMLSignatureCertificateChainImpl.DS_NS);
			transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, others.getElement());
			transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
			signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);

			ObjectContainer properties = buildSignedProperties(id);
			signature.appendObject(properties);
			Transforms propTransforms = new Transforms(document);
			propTransforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
			signature.addDocument("#" + properties.getId(), propTransforms,
					MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);

			X509Data x509Data = new X509Data(document);
			for (int i = 0; i < chain.length; i++) {
				x509Data.addCertificate(chain[i]);
			}
			signature.getKeyInfo().add(x509Data);

			signature.sign(key);
			XMLSignatureCertificateChainImpl result = new XMLSignatureCertificateChainImpl(chain, signatureElement);
			signatures.add(result);
			return result;
		}
		catch (Exception ex) {
			if (signatureElement != null && signatureElement.getParentNode() != null) {
				signatureElement.getParentNode().removeChild(signatureElement);
			}
			throw buildIllegalStateException(ex);
		}
	}

	private static String signatureMethod(PrivateKey key) {
		String alg = key.getAlgorithm();
		if ("DSA".equalsIgnoreCase(alg)) {
			return XMLSignature.ALGO_ID_SIGNATURE_DSA;
		}
		if ("EC".equalsIgnoreCase(alg) || "ECDSA".equalsIgnoreCase(alg)) {
			return XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256;
		}
		return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
	}

	/**
	 * ds:Object Id="{id}-SignatureProperties" / ds:SignatureProperties / ds:SignatureProperty
	 * Target="#{id}" / slc:LibraryVendor, slc:LibraryName.
	 */
	private ObjectContainer buildSignedProperties(String id) {
		String ds = XMLSignatureCertificateChainImpl.DS_NS;
		ObjectContainer object = new ObjectContainer(document);
		object.setId(id + "-SignatureProperties");
		Element properties = document.createElementNS(ds, "ds:SignatureProperties");
		Element property = document.createElementNS(ds, "ds:SignatureProperty");
		property.setAttributeNS(null, "Target", "#" + id);
		property.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:slc", XMLSignatureCertificateChainImpl.SLC_NS);
		addProperty(property, "LibraryVendor", LibraryInfo.VENDOR);
		addProperty(property, "LibraryName", LibraryInfo.NAME);
		properties.appendChild(property);
		object.appendChild(properties);
		return object;
	}

	private void addProperty(Element property, String localName, String value) {
		if (value != null) {
			Element element = document.createElementNS(XMLSignatureCertificateChainImpl.SLC_NS, "slc:" + localName);
			element.setTextContent(value);
			property.appendChild(element);
		}
	}

	public SignatureCertificateChain[] getSignatures() {
		return (SignatureCertificateChain[]) signatures.toArray(new SignatureCertificateChain[signatures.size()]);
	}

	/**
	 * A copy of the document without its signatures: what they sign.
	 */
	public Content getSignedContent() {
		Document content = (Document) document.cloneNode(true);
		removeSignatures(content);
		return new DOMContentImpl(content);
	}

	private static void write(Node node, OutputStream out) throws IOException {
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
			out.write(Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS).canonicalizeSubtree(node));
			out.flush();
		}
		catch (IOException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new IOException("No se puede escribir el documento XML", ex);
		}
	}

	/**
	 * Writes the signed document (canonical XML with comments, UTF-8).
	 */
	public void writeTo(OutputStream out) throws IOException {
		write(document, out);
	}

	/**
	 * Enveloped signatures are not detached from their document: writes the signed document.
	 */
	public void writeSignaturesTo(OutputStream out) throws IOException {
		writeTo(out);
	}

	/**
	 * Writes the document without its signatures.
	 */
	public void writeSignedContentTo(OutputStream out) throws IOException {
		write(((DOMContent) getSignedContent()).getDocument(), out);
	}

	/**
	 * Writes the signed document: the content with its envelope, the signatures.
	 */
	public void writeRawSignedContentTo(OutputStream out) throws IOException {
		writeTo(out);
	}

}
