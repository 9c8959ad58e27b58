package com.syrinex.crypto.signature.data;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

/**
 * One signature of a signed data, with the certificate chain of its signer.
 */
public interface SignatureCertificateChain extends CertificateChain {

	/**
	 * Checks the signature against the signed content and the signer's key.
	 */
	public boolean verify();

	/**
	 * The signature value.
	 */
	public byte[] getSignature();

	public String getDigestAlgorithmOID();

	public String getEncryptionAlgorithmOID();

	/**
	 * The digest of the signed content.
	 */
	public byte[] getContentDigest();

	/**
	 * The vendor of the software that made the signature, or null if the signature does not say.
	 */
	public String getSoftwareVendor();

	public String getSoftwareCode();

	public String getLibraryVendor();

	public String getLibraryName();

	/**
	 * The time-stamp tokens kept with the signature; never null.
	 */
	public TimestampTokenCertificateChain[] getTimestampTokenAttributes();

	/**
	 * The status sources kept with the signature for its signer's certificate; never null.
	 */
	public CertificateStatusCertificateChain[] getMainCertificateStatusAttribute();

	/**
	 * The status sources kept with the signature that cover the main certificate of the given
	 * chain; never null.
	 */
	public CertificateStatusCertificateChain[] getCertificateStatusAttribute(CertificateChain certChain);

	public void addTimestampTokenAttribute(TimestampTokenCertificateChain tsToken);

	public void addCertificateStatusAttribute(CertificateStatusCertificateChain certStatus);

}
