package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.exception.BadFormatException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One enveloped XML-DSig signature ({@link SignedDataFacturae}): the ds:Signature element in the
 * signed document and the chain of its signer, read from the X509Data of its KeyInfo.
 * <p>
 * Time-stamp tokens and OCSP responses are kept as XAdES unsigned signature properties, in a
 * ds:Object of the signature that no reference covers:
 * <pre>
 * ds:Object / xades:QualifyingProperties Target="#sigId" / xades:UnsignedProperties /
 *   xades:UnsignedSignatureProperties /
 *     xades:SignatureTimeStamp / xades:EncapsulatedTimeStamp    (base64 of the token, DER)
 *     xades:RevocationValues / xades:OCSPValues / xades:EncapsulatedOCSPValue
 *                                                               (base64 of a BasicOCSPResponse)
 * </pre>
 * They are written into the DOM, so the signed data writes them on its next save. Software and
 * library names are signed properties: a ds:Object whose Id a reference of SignedInfo names,
 * holding ds:SignatureProperties with elements in {@link #SLC_NS}.
 */
public class XMLSignatureCertificateChainImpl extends SignatureCertificateChainImpl {

	public static final String DS_NS = Constants.SignatureSpecNS;
	public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	/** Namespace of the signed software and library names, after the library's own OID arc. */
	public static final String SLC_NS = "urn:oid:1.3.6.1.4.1.18332";

	private static final Map OIDS = new HashMap();
	static {
		OIDS.put("http://www.w3.org/2000/09/xmldsig#sha1", "1.3.14.3.2.26");
		OIDS.put("http://www.w3.org/2001/04/xmlenc#sha256", "2.16.840.1.101.3.4.2.1");
		OIDS.put("http://www.w3.org/2001/04/xmldsig-more#sha384", "2.16.840.1.101.3.4.2.2");
		OIDS.put("http://www.w3.org/2001/04/xmlenc#sha512", "2.16.840.1.101.3.4.2.3");
	}

	private final Element signatureElement;
	private final XMLSignature xmlSignature;

	/**
	 * Reads a ds:Signature element of a parsed document; its chain comes from its KeyInfo.
	 * @throws BadFormatException if xmlsec cannot read it or it carries no certificate.
	 */
	public XMLSignatureCertificateChainImpl(Element signatureElement) throws BadFormatException {
		this(null, signatureElement);
		try {
			List certs = new ArrayList();
			KeyInfo keyInfo = xmlSignature.getKeyInfo();
			for (int i = 0; keyInfo != null && i < keyInfo.lengthX509Data(); i++) {
				X509Data data = keyInfo.itemX509Data(i);
				for (int j = 0; j < data.lengthCertificate(); j++) {
					certs.add(data.itemCertificate(j).getX509Certificate());
				}
			}
			if (certs.isEmpty()) {
				throw new BadFormatException("La firma XML no contiene el certificado del firmante");
			}
			certificateChain = orderChain(certs);
		}
		catch (XMLSecurityException ex) {
			throw new BadFormatException("La firma XML no es válida", ex);
		}
	}

	/**
	 * A signature just made with the given chain.
	 */
	public XMLSignatureCertificateChainImpl(X509Certificate[] chain, Element signatureElement)
			throws BadFormatException {
		super(chain, null);
		this.signatureElement = signatureElement;
		this.xmlSignature = parse(signatureElement);
	}

	private static XMLSignature parse(Element signatureElement) throws BadFormatException {
		try {
			return new XMLSignature(signatureElement, null, true);
		}
		catch (XMLSecurityException ex) {
			throw new BadFormatException("La firma XML no es válida", ex);
		}
	}

	/**
	 * The signer's certificate first (one that issued no other), then each issuer found.
	 */
	private static X509Certificate[] orderChain(List certs) {
		X509Certificate leaf = (X509Certificate) certs.get(0);
		for (int i = 0; i < certs.size(); i++) {
			X509Certificate cand = (X509Certificate) certs.get(i);
			boolean issuesOther = false;
			for (int j = 0; j < certs.size(); j++) {
				X509Certificate other = (X509Certificate) certs.get(j);
				issuesOther |= i != j && other.getIssuerX500Principal().equals(cand.getSubjectX500Principal())
						&& !other.getSubjectX500Principal().equals(other.getIssuerX500Principal());
			}
			if (!issuesOther) {
				leaf = cand;
				break;
			}
		}
		List ordered = new ArrayList();
		List left = new ArrayList(certs);
		for (X509Certificate cur = leaf; cur != null && left.remove(cur);) {
			ordered.add(cur);
			X509Certificate next = null;
			for (int i = 0; i < left.size() && next == null; i++) {
				X509Certificate cand = (X509Certificate) left.get(i);
				if (cand.getSubjectX500Principal().equals(cur.getIssuerX500Principal())) {
					next = cand;
				}
			}
			cur = next;
		}
		ordered.addAll(left);
		return (X509Certificate[]) ordered.toArray(new X509Certificate[ordered.size()]);
	}

	public String getId() {
		return signatureElement.getAttributeNS(null, "Id");
	}

	/**
	 * Checks the references (the document less its signatures, the signed properties) and the
	 * signature value with the signer's certificate. A signature with no reference to the whole
	 * document ("") does not cover it, and does not verify.
	 */
	public boolean verify() {
		try {
			XMLSignature fresh = parse(signatureElement);
			boolean wholeDocument = false;
			for (int i = 0; i < fresh.getSignedInfo().getLength(); i++) {
				wholeDocument |= "".equals(fresh.getSignedInfo().item(i).getURI());
			}
			return wholeDocument && fresh.checkSignatureValue(getMainCertificate());
		}
		catch (Exception ex) {
			getLogger().fine("XML signature does not verify: " + ex);
			return false;
		}
	}

	public byte[] getSignature() {
		try {
			return xmlSignature.getSignatureValue();
		}
		catch (XMLSecurityException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	private Reference getDocumentReference() throws XMLSecurityException {
		for (int i = 0; i < xmlSignature.getSignedInfo().getLength(); i++) {
			if ("".equals(xmlSignature.getSignedInfo().item(i).getURI())) {
				return xmlSignature.getSignedInfo().item(i);
			}
		}
		return xmlSignature.getSignedInfo().item(0);
	}

	/**
	 * The OID of the digest of the document reference; the algorithm URI when it has no OID here.
	 */
	public String getDigestAlgorithmOID() {
		try {
			String uri = getDocumentReference().getMessageDigestAlgorithm().getAlgorithmURI();
			return OIDS.containsKey(uri) ? (String) OIDS.get(uri) : uri;
		}
		catch (XMLSecurityException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * The OID of the key algorithm of the signature method, as CMS names it.
	 */
	public String getEncryptionAlgorithmOID() {
		String uri = xmlSignature.getSignedInfo().getSignatureMethodURI();
		String name = uri.substring(uri.lastIndexOf('#') + 1);
		if (name.startsWith("rsa")) {
			return "1.2.840.113549.1.1.1";
		}
		if (name.startsWith("dsa")) {
			return "1.2.840.10040.4.1";
		}
		if (name.startsWith("ecdsa")) {
			return "1.2.840.10045.2.1";
		}
		return uri;
	}

	/**
	 * The DigestValue of the reference to the document.
	 */
	public byte[] getContentDigest() {
		try {
			return getDocumentReference().getDigestValue();
		}
		catch (XMLSecurityException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public String getSoftwareVendor() {
		return getSignedProperty("SoftwareVendor");
	}

	public String getSoftwareCode() {
		return getSignedProperty("SoftwareCode");
	}

	public String getLibraryVendor() {
		return getSignedProperty("LibraryVendor");
	}

	public String getLibraryName() {
		return getSignedProperty("LibraryName");
	}

	/**
	 * The text of a property element, looked up only in the ds:Objects that SignedInfo references.
	 */
	private String getSignedProperty(String localName) {
		for (int i = 0; i < xmlSignature.getSignedInfo().getLength(); i++) {
			String uri;
			try {
				uri = xmlSignature.getSignedInfo().item(i).getURI();
			}
			catch (XMLSecurityException ex) {
				continue;
			}
			if (uri == null || !uri.startsWith("#")) {
				continue;
			}
			for (Node n = signatureElement.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (isElement(n, DS_NS, "Object") && uri.substring(1).equals(((Element) n).getAttributeNS(null, "Id"))) {
					NodeList found = ((Element) n).getElementsByTagNameNS(SLC_NS, localName);
					if (found.getLength() > 0) {
						return found.item(0).getTextContent();
					}
				}
			}
		}
		return null;
	}

	private static boolean isElement(Node node, String ns, String localName) {
		return node.getNodeType() == Node.ELEMENT_NODE && ns.equals(node.getNamespaceURI())
				&& localName.equals(node.getLocalName());
	}

	/**
	 * The values of the XAdES unsigned property that stands for the CMS attribute: the
	 * EncapsulatedTimeStamp elements for the time-stamp tokens, the EncapsulatedOCSPValue elements
	 * for the certificate statuses.
	 */
	protected List getUnsignedValues(DERObjectIdentifier oid) {
		List result = new LinkedList();
		NodeList found = signatureElement.getElementsByTagNameNS(XADES_NS, isToken(oid) ? "EncapsulatedTimeStamp"
				: "EncapsulatedOCSPValue");
		try {
			for (int i = 0; i < found.getLength(); i++) {
				result.add(ASN1Object.fromByteArray(Base64.decode(found.item(i).getTextContent().replaceAll("\\s", ""))));
			}
		}
		catch (IOException ex) {
			throw buildIllegalStateException(ex);
		}
		return result;
	}

	/**
	 * Writes the value as a XAdES unsigned signature property into the document.
	 */
	protected void addUnsignedValue(DERObjectIdentifier oid, byte[] encodedValue) {
		Element props = getUnsignedSignatureProperties();
		Element encapsulated;
		if (isToken(oid)) {
			Element stamp = createXades("SignatureTimeStamp");
			stamp.setAttributeNS(null, "Id", getId() + "-SignatureTimeStamp-"
					+ props.getElementsByTagNameNS(XADES_NS, "SignatureTimeStamp").getLength());
			encapsulated = createXades("EncapsulatedTimeStamp");
			stamp.appendChild(encapsulated);
			props.appendChild(stamp);
		}
		else {
			encapsulated = createXades("EncapsulatedOCSPValue");
			getChild(getChild(props, "RevocationValues"), "OCSPValues").appendChild(encapsulated);
		}
		encapsulated.setTextContent(new String(Base64.encode(encodedValue)));
	}

	private static boolean isToken(DERObjectIdentifier oid) {
		return PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(oid);
	}

	private Element createXades(String localName) {
		return signatureElement.getOwnerDocument().createElementNS(XADES_NS, "xades:" + localName);
	}

	/**
	 * The XAdES child element of that name, made if missing.
	 */
	private Element getChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isElement(n, XADES_NS, localName)) {
				return (Element) n;
			}
		}
		return (Element) parent.appendChild(createXades(localName));
	}

	/**
	 * The xades:UnsignedSignatureProperties of this signature, with the ds:Object and the
	 * xades:QualifyingProperties around it made if missing.
	 */
	private Element getUnsignedSignatureProperties() {
		Element qualifying = null;
		for (Node n = signatureElement.getFirstChild(); n != null && qualifying == null; n = n.getNextSibling()) {
			if (isElement(n, DS_NS, "Object")) {
				for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
					if (isElement(m, XADES_NS, "QualifyingProperties")) {
						qualifying = (Element) m;
					}
				}
			}
		}
		if (qualifying == null) {
			Document doc = signatureElement.getOwnerDocument();
			String dsPrefix = signatureElement.getPrefix();
			Element object = doc.createElementNS(DS_NS, dsPrefix == null ? "Object" : dsPrefix + ":Object");
			qualifying = createXades("QualifyingProperties");
			qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES_NS);
			qualifying.setAttributeNS(null, "Target", "#" + getId());
			object.appendChild(qualifying);
			signatureElement.appendChild(object);
		}
		return getChild(getChild(qualifying, "UnsignedProperties"), "UnsignedSignatureProperties");
	}

}
