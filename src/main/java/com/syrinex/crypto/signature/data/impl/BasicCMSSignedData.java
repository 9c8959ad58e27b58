/*
 * Keeps the signatures as SignatureCertificateChainImpl objects, together with one CertStore that
 * holds every certificate seen. All of them are over the bytes in dataToSign, which a subclass
 * must set before signing or before reading detached signatures. Signing builds a one-signer
 * SignedData only to obtain its SignerInformation. Writing rebuilds a SignedData from all stored
 * signers and certificates. Reading loads the certificates first and then the signers, whose
 * chains are looked up in that store.
 */
package com.syrinex.crypto.signature.data.impl;

import com.evintia.ca.message.cms.CMSHelper;
import com.syrinex.crypto.LibraryInfo;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Signed data kept as a CMS SignedData over {@link #dataToSign}: the signers and the
 * certificates of all their chains. Each signature carries, as signed attributes, the vendor and
 * code of the software that made it and the vendor and name of this library.
 */
public abstract class BasicCMSSignedData extends IOSignedData {

	/**
	 * The content that every signature covers and that is written with them; it is null until a
	 * subclass or readEncapsulatedSignedData sets it.
	 */
	protected CMSProcessable dataToSign;

	/**
	 * The certificates of all signers, written with the signed data; the store is replaced rather
	 * than changed each time certificates are added or loaded.
	 */
	protected CertStore certStore;

	/** The {@link SignatureCertificateChainImpl} of each signer. */
	protected List signatures = new LinkedList();

	/**
	 * Written as the software vendor and code signed attributes of each new signature; a null
	 * value leaves that attribute out.
	 */
	protected String defVendor;

	protected String defSoftCode;

	/**
	 * Stays -1 until a content has been taken.
	 */
	protected int contentSize = -1;

	public BasicCMSSignedData(String defVendor, String defSoftCode) {
		this.defVendor = defVendor;
		this.defSoftCode = defSoftCode;
	}

	/**
	 * The size of the content, or -1 if unknown.
	 */
	protected void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}

	public String getSignatureFormatName() {
		return "CMS";
	}

	public SignatureCertificateChain[] getSignatures() {
		return (SignatureCertificateChain[]) signatures.toArray(new SignatureCertificateChain[signatures.size()]);
	}

	public SignatureCertificateChain addSimpleSignature(PrivateKeyCertificateChain privKey,
			char[] password) throws UnrecoverableKeyException {
		// A wrong password fails here, before the store or the signature list is touched.
		PrivateKey key = privKey.getPrivateKey(password);
		X509Certificate[] chain = privKey.getMainCertificateChain();
		try {
			// The chain joins the shared store first, so it is written with the next save
			// alongside the chains of earlier signers.
			addCertificates(chain);
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// chain[0] is used as the signer certificate.
			generator.addSigner(key, chain[0], CMSSignedDataGenerator.DIGEST_SHA1,
					buildSignedAttributes(), null);
			// false means the content is not embedded; this SignedData only serves to produce the
			// SignerInformation, which buildSignedData later combines with the other signers.
			CMSSignedData signedData = generator.generate(dataToSign, false, privKey.getProvider());
			// The generator was given a single signer, so the first SignerInformation is the new
			// signature.
			SignerInformation signerInfo = (SignerInformation) signedData.getSignerInfos()
					.getSigners().iterator().next();
			SignatureCertificateChain signature = new SignatureCertificateChainImpl(chain, signerInfo);
			signatures.add(signature);
			return signature;
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	private AttributeTable buildSignedAttributes() {
		Hashtable attributes = new Hashtable();
		putStringAttribute(attributes, SignatureCertificateChainImpl.SOFTWARE_VENDOR_OID, defVendor);
		putStringAttribute(attributes, SignatureCertificateChainImpl.SOFTWARE_CODE_OID, defSoftCode);
		putStringAttribute(attributes, SignatureCertificateChainImpl.LIBRARY_VENDOR_OID, LibraryInfo.VENDOR);
		putStringAttribute(attributes, SignatureCertificateChainImpl.LIBRARY_NAME_OID, LibraryInfo.NAME);
		return new AttributeTable(attributes);
	}

	private void putStringAttribute(Hashtable attributes, DERObjectIdentifier oid, String value) {
		// A skipped attribute makes the matching getter, such as getSoftwareVendor, return null.
		if (value != null) {
			attributes.put(oid, new Attribute(oid, new DERSet(new DERUTF8String(value))));
		}
	}

	/**
	 * Adds the certificates to those written with the signatures.
	 */
	protected void addCertificates(X509Certificate[] chain) throws GeneralSecurityException {
		// The LinkedHashSet drops certificates that are already present and keeps first-seen
		// order; for example, a root certificate shared by two signers is stored once.
		Set certs = new LinkedHashSet();
		if (certStore != null) {
			// A null selector returns every certificate in the current store.
			certs.addAll(certStore.getCertificates(null));
		}
		certs.addAll(Arrays.asList(chain));
		// Requires the BC provider to be registered.
		certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), "BC");
	}

	/**
	 * Builds the CMS SignedData of the current signatures, with the content inside or not.
	 */
	protected CMSSignedData buildSignedData(boolean encapsulate) throws GeneralSecurityException,
			CMSException {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		if (certStore != null) {
			generator.addCertificatesAndCRLs(certStore);
		}
		List signerInfos = new LinkedList();
		// Stored SignerInformation objects are reused, so earlier signatures are not recomputed;
		// their current unsigned attributes, as updated by SignatureCertificateChainImpl, are what
		// get written.
		for (Iterator it = signatures.iterator(); it.hasNext();) {
			signerInfos.add(((SignatureCertificateChainImpl) it.next()).getSignerInformation());
		}
		generator.addSigners(new SignerInformationStore(signerInfos));
		// encapsulate only decides whether dataToSign is embedded; the signer values are the same
		// either way.
		return generator.generate(dataToSign, encapsulate, "BC");
	}

	/**
	 * Writes the CMS SignedData of the current signatures, DER, with the content inside or not.
	 */
	protected void writeSignedData(boolean encapsulate, OutputStream out) throws IOException {
		try {
			// The whole DER encoding is built in memory and written in one call.
			out.write(buildSignedData(encapsulate).getEncoded());
		}
		catch (IOException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Takes the certificates and the signers of a CMS SignedData over {@link #dataToSign}.
	 */
	protected void loadSignedData(CMSSignedData signedData) throws BadFormatException {
		try {
			// This must run before loadSignatures, which resolves each signer's chain against this
			// store.
			certStore = signedData.getCertificatesAndCRLs("Collection", "BC");
		}
		catch (GeneralSecurityException ex) {
			throw buildIllegalStateException(ex);
		}
		catch (CMSException ex) {
			throw new BadFormatException("Los certificados de las firmas no tienen formato válido", ex);
		}
		loadSignatures(signedData.getSignerInfos().getSigners());
	}

	/**
	 * Makes a signature chain for each signer, its certificates taken from {@link #certStore}. A
	 * signer that carries a signature time-stamp token gives a
	 * {@link TimestampedSignatureCertificateChainImpl} for its first token.
	 */
	protected void loadSignatures(Collection signers) throws BadFormatException {
		// Reading replaces the signatures held before; it does not merge with them.
		signatures.clear();
		try {
			for (Iterator it = signers.iterator(); it.hasNext();) {
				SignerInformation signer = (SignerInformation) it.next();
				// The signer's chain is resolved from its signer identifier against the
				// certificates carried in the message.
				X509Certificate[] chain = CMSHelper.getCertificationChain(signer.getSID(), certStore);
				AttributeTable unsignedAttrs = signer.getUnsignedAttributes();
				Attribute tsAttr = unsignedAttrs == null ? null
						: unsignedAttrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (tsAttr == null) {
					signatures.add(new SignatureCertificateChainImpl(chain, signer));
				}
				else {
					TimeStampToken token = new TimeStampToken(new CMSSignedData(
							ContentInfo.getInstance(tsAttr.getAttrValues().getObjectAt(0))));
					// The time-stamp authority's chain is resolved from the certificates inside
					// the token, not from certStore.
					X509Certificate[] tsChain = CMSHelper.getCertificationChain(token.getSID(),
							token.getCertificatesAndCRLs("Collection", "BC"));
					SignerInformation tsSigner = token.toCMSSignedData().getSignerInfos().get(token.getSID());
					signatures.add(new TimestampedSignatureCertificateChainImpl(chain, signer, tsChain,
							tsSigner, token.getTimeStampInfo()));
				}
			}
		}
		catch (Exception ex) {
			// Any failure, including a signer whose chain cannot be built, makes the whole read
			// fail; by then the list holds the signers loaded before the failing one.
			throw new BadFormatException("Las firmas no tienen formato válido", ex);
		}
	}

	/**
	 * Reads a CMS SignedData with its content inside: takes the content, the certificates and the
	 * signers.
	 * @return the content.
	 */
	protected byte[] readEncapsulatedSignedData(InputStream signatureStream) throws IOException,
			BadFormatException {
		CMSSignedData signedData;
		try {
			signedData = new CMSSignedData(signatureStream);
		}
		catch (CMSException ex) {
			throw new BadFormatException("Los datos leídos no forman un mensaje CMS", ex);
		}
		CMSProcessable signedContent = signedData.getSignedContent();
		// A detached SignedData carries no content; that case is handled by
		// readDetachedSignatures.
		if (signedContent == null) {
			throw new BadFormatException("El mensaje CMS no contiene los datos firmados");
		}
		byte[] data = (byte[]) signedContent.getContent();
		// dataToSign is set before the signers are loaded, so later signing and writing use the
		// same bytes.
		dataToSign = new CMSProcessableByteArray(data);
		setContentSize(data.length);
		loadSignedData(signedData);
		return data;
	}

	/**
	 * Reads a detached CMS SignedData over the content already taken.
	 */
	protected void readDetachedSignatures(InputStream signatureStream) throws IOException,
			BadFormatException {
		CMSSignedData signedData;
		try {
			// The content already in dataToSign is attached to the parsed signatures, so it must
			// be set first, as the two read methods below ensure.
			signedData = new CMSSignedData(dataToSign, signatureStream);
		}
		catch (CMSException ex) {
			throw new BadFormatException("Las firmas no tienen formato válido", ex);
		}
		loadSignedData(signedData);
	}

	public void readSignatureFromStreams(InputStream contentStream, String contentName,
			InputStream signatureStream) throws IOException, BadFormatException {
		// The content must be taken before the detached signatures are parsed against it.
		readContentFromStream(contentStream, contentName);
		readDetachedSignatures(signatureStream);
	}

	public void readSignedData(Content content, InputStream signatureStream) throws IOException,
			BadFormatException {
		readContent(content);
		readDetachedSignatures(signatureStream);
	}

}
