/*
 * Answers signature queries from a BouncyCastle SignerInformation. Signed attributes give the
 * content digest and the software and library strings, and unsigned attributes give the time-stamp
 * tokens and the OCSP responses. Each addition rebuilds the unsigned attribute table and swaps in
 * a new SignerInformation. BasicCMSSignedData reads it through getSignerInformation when it next
 * builds the SignedData.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampTokenCertificateChainImpl;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * A CMS signer: its certificate chain and its SignerInformation. Time-stamp tokens are kept as
 * the unsigned attribute id-aa-signatureTimeStampToken, and OCSP responses (BasicOCSPResponse)
 * as the unsigned attribute {@link #CERTIFICATE_STATUS_OID}. Adding one replaces the
 * SignerInformation, so the signed data that holds this chain writes it on its next save.
 */
public class SignatureCertificateChainImpl extends CertificateChainImpl implements
		SignatureCertificateChain {

	/** Signed attributes written by {@link BasicCMSSignedData} under the library's own arc. */
	public static final DERObjectIdentifier SOFTWARE_VENDOR_OID = new DERObjectIdentifier("1.3.6.1.4.1.18332.3.1");
	public static final DERObjectIdentifier SOFTWARE_CODE_OID = new DERObjectIdentifier("1.3.6.1.4.1.18332.3.2");
	public static final DERObjectIdentifier LIBRARY_VENDOR_OID = new DERObjectIdentifier("1.3.6.1.4.1.18332.3.3");
	public static final DERObjectIdentifier LIBRARY_NAME_OID = new DERObjectIdentifier("1.3.6.1.4.1.18332.3.4");
	/** Unsigned attribute holding the OCSP responses kept with the signature. */
	public static final DERObjectIdentifier CERTIFICATE_STATUS_OID = new DERObjectIdentifier("1.3.6.1.4.1.18332.6");

	/**
	 * Replaced rather than changed whenever an unsigned value is added, so holders must read it
	 * again through getSignerInformation after such a change.
	 */
	protected SignerInformation signerInfo;

	/**
	 * Both may be null for a subclass that fills them afterwards.
	 */
	public SignatureCertificateChainImpl(X509Certificate[] certificateChain, SignerInformation signerInfo) {
		super(certificateChain);
		this.signerInfo = signerInfo;
	}

	public SignerInformation getSignerInformation() {
		return signerInfo;
	}

	public boolean verify() {
		try {
			// Checked with the BC provider against the public key of the chain's main certificate.
			return signerInfo.verify(getMainCertificate().getPublicKey(), "BC");
		}
		catch (Exception ex) {
			// Any exception makes the result false instead of propagating; the cause goes only to
			// the fine log.
			getLogger().fine("Signature does not verify: " + ex);
			return false;
		}
	}

	public byte[] getSignature() {
		return signerInfo.getSignature();
	}

	public String getDigestAlgorithmOID() {
		return signerInfo.getDigestAlgOID();
	}

	public String getEncryptionAlgorithmOID() {
		return signerInfo.getEncryptionAlgOID();
	}

	public byte[] getContentDigest() {
		// Reads the first value of the messageDigest signed attribute.
		Attribute digest = signerInfo.getSignedAttributes().get(CMSAttributes.messageDigest);
		return ((ASN1OctetString) digest.getAttrValues().getObjectAt(0)).getOctets();
	}

	public String getSoftwareVendor() {
		return getSignedString(SOFTWARE_VENDOR_OID);
	}

	public String getSoftwareCode() {
		return getSignedString(SOFTWARE_CODE_OID);
	}

	public String getLibraryVendor() {
		return getSignedString(LIBRARY_VENDOR_OID);
	}

	public String getLibraryName() {
		return getSignedString(LIBRARY_NAME_OID);
	}

	private String getSignedString(DERObjectIdentifier oid) {
		AttributeTable signedAttrs = signerInfo.getSignedAttributes();
		// Null when the signer carries no signed attributes at all or lacks this one, as with a
		// signature made by other software.
		Attribute attr = signedAttrs == null ? null : signedAttrs.get(oid);
		if (attr == null) {
			return null;
		}
		// Only the first value is read; DERString covers the UTF8String that BasicCMSSignedData
		// writes.
		return ((DERString) attr.getAttrValues().getObjectAt(0)).getString();
	}

	/**
	 * The values of an unsigned attribute, as DER.
	 */
	protected List getUnsignedValues(DERObjectIdentifier oid) {
		// The list is empty, not null, when the attribute or the whole unsigned table is missing.
		List result = new LinkedList();
		AttributeTable unsignedAttrs = signerInfo.getUnsignedAttributes();
		Attribute attr = unsignedAttrs == null ? null : unsignedAttrs.get(oid);
		if (attr != null) {
			ASN1Set values = attr.getAttrValues();
			for (int i = 0; i < values.size(); i++) {
				result.add(values.getObjectAt(i));
			}
		}
		return result;
	}

	/**
	 * Adds a value to an unsigned attribute and replaces the SignerInformation with one that
	 * holds it.
	 */
	protected void addUnsignedValue(DERObjectIdentifier oid, byte[] encodedValue) {
		try {
			AttributeTable unsignedAttrs = signerInfo.getUnsignedAttributes();
			// Unsigned attributes under other OIDs are carried over unchanged.
			Hashtable table = unsignedAttrs == null ? new Hashtable() : unsignedAttrs.toHashtable();
			ASN1EncodableVector values = new ASN1EncodableVector();
			// Existing values are copied before the new one is appended; for example, a second
			// time-stamp leaves the attribute with two values.
			List current = getUnsignedValues(oid);
			for (int i = 0; i < current.size(); i++) {
				values.add((org.bouncycastle.asn1.DEREncodable) current.get(i));
			}
			// Bytes that cannot be parsed as ASN.1 raise an IOException, which the catch turns
			// into an unchecked exception.
			values.add(ASN1Object.fromByteArray(encodedValue));
			table.put(oid, new Attribute(oid, new DERSet(values)));
			// The signature value is untouched, because unsigned attributes are outside what was
			// signed.
			signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(table));
		}
		catch (IOException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public TimestampTokenCertificateChain[] getTimestampTokenAttributes() {
		try {
			List values = getUnsignedValues(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			TimestampTokenCertificateChain[] result = new TimestampTokenCertificateChain[values.size()];
			for (int i = 0; i < result.length; i++) {
				// Each value is a ContentInfo that wraps a time-stamp token as a CMS SignedData.
				ContentInfo tokenInfo = ContentInfo.getInstance(values.get(i));
				result[i] = new TimestampTokenCertificateChainImpl(new TimeStampToken(new CMSSignedData(tokenInfo)));
			}
			return result;
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public CertificateStatusCertificateChain[] getMainCertificateStatusAttribute() {
		return getCertificateStatusAttribute(this);
	}

	public CertificateStatusCertificateChain[] getCertificateStatusAttribute(CertificateChain certChain) {
		List result = new LinkedList();
		List values = getUnsignedValues(CERTIFICATE_STATUS_OID);
		for (int i = 0; i < values.size(); i++) {
			try {
				BasicOCSPResp ocspResp = new BasicOCSPResp(BasicOCSPResponse.getInstance(values.get(i)));
				CertificateStatusCertificateChain statusChain = new OCSPResponseCertificateChainImpl(ocspResp);
				// A response is kept only when getStatus gives an answer for the given chain.
				if (statusChain.getStatus(certChain) != null) {
					result.add(statusChain);
				}
			}
			catch (Exception ex) {
				// a response that cannot be read, or a chain without issuer, covers nothing
				getLogger().fine("Certificate status attribute skipped: " + ex);
			}
		}
		return (CertificateStatusCertificateChain[]) result.toArray(new CertificateStatusCertificateChain[result.size()]);
	}

	public void addTimestampTokenAttribute(TimestampTokenCertificateChain tsToken) {
		// The token's encoding is appended to any tokens already present.
		addUnsignedValue(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, tsToken.getEncoded());
	}

	public void addCertificateStatusAttribute(CertificateStatusCertificateChain certStatus) {
		addUnsignedValue(CERTIFICATE_STATUS_OID, certStatus.getEncoded());
	}

}
