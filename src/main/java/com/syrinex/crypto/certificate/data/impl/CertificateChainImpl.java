/*
 * Implements CertificateChain over an array: index 0 is the subject certificate and the following
 * entries are its issuers. Subject-attribute and usage queries read only index 0, either through
 * CertificateUtil or by reading key-usage bits. getEncoded builds a certificates-only CMS
 * SignedData through the "BC" provider. The status check sends this chain to the OCSP singleton
 * and turns the answer into BouncyCastle status objects. The array is stored and returned by
 * reference, so callers and subclasses share it.
 */
package com.syrinex.crypto.certificate.data.impl;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.UnknownStatus;

public class CertificateChainImpl extends GenericBase implements
		CertificateChain {

	/**
	 * Held exactly as given and returned as is by getMainCertificateChain, so changes made through
	 * that reference alter this chain. A null or empty array makes getMainCertificate throw.
	 */
	protected X509Certificate[] certificateChain;

	public CertificateChainImpl(X509Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#exportToXML(java.io.OutputStream)
	 */
	public void exportToXML(OutputStream target) throws IOException {
		// The XML declaration goes in first and CertificateUtil then appends the chain elements.
		// The whole text is written as UTF-8 in one write, and the target is closed afterwards.
		StringBuffer xmlData = new StringBuffer();
		xmlData.append(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		CertificateUtil.exportCertificateChainToXML(this.getMainCertificateChain(),
				xmlData);
		target.write(xmlData.toString().getBytes("UTF-8"));
		target.close();
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#exportToHTML(java.io.OutputStream)
	 */
	public void exportToHTML(OutputStream target) throws IOException,
			BadFormatException {
		// A new CertificateServerImpl renders this chain on each call.
		CertificateService certService = new CertificateServerImpl();
		certService.exportToHTML(this, target);
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getMainCertificate()
	 */
	public X509Certificate getMainCertificate() {
		return certificateChain[0];
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getMainCertificateChain()
	 */
	public X509Certificate[] getMainCertificateChain() {
		return certificateChain;
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getIssuerCertificateChain()
	 */
	public CertificateChain getIssuerCertificateChain() {
		if (certificateChain.length == 1) {
			// A single certificate is its own issuer chain
			return this;
		}
		// Example: [A, B, C] gives a new two-slot array [B, C] that holds the same certificate
		// objects.
		X509Certificate[] issuerCertChain = new X509Certificate[certificateChain.length - 1];
		for (int i = 1; i < certificateChain.length; i++) {
			issuerCertChain[i - 1] = certificateChain[i];
		}
		return new CertificateChainImpl(issuerCertChain);
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#checkMainCertificateStatus()
	 */
	public CertificateStatus checkMainCertificateStatus()
			throws BadFormatException, ChainValidityException,
			CommunicationException {
		OCSPService ocspService = OCSPServerImpl.getOCSPService();
		// The OCSP service works on batches, so this chain is sent as a one-element batch and its
		// own entry is read back from the response.
		CertificateChain[] certsToCheck = new CertificateChain[1];
		certsToCheck[0] = this;
		OCSPResponseCertificateChain ocspRespCertChain = ocspService
				.checkCertificatesStatus(certsToCheck);
		com.syrinex.crypto.certificate.status.data.CertificateStatus certStatus = ocspRespCertChain
				.getStatus(this);
		// The library's good status becomes com.syrinex.crypto.certificate.status.GoodStatus, and
		// a revoked status becomes BouncyCastle's RevokedStatus with the same time and reason. Any
		// other result, including null, falls through to UnknownStatus.
		if (certStatus instanceof com.syrinex.crypto.certificate.status.data.GoodStatus) {
			return new com.syrinex.crypto.certificate.status.GoodStatus();
		}
		else
      if (certStatus instanceof RevokedStatus) {
        RevokedStatus revStatus = (RevokedStatus)certStatus;
        return new org.bouncycastle.ocsp.RevokedStatus(revStatus.
            getRevocationTime(),revStatus.getRevocationReason());
      }

		return new UnknownStatus();
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getEncoded()
	 */
	public byte[] getEncoded() {
		try {
			// No signer is added, so generate produces a SignedData with no signer info. Its
			// content is the empty byte array and the chain's certificates sit in the certificate
			// set. Any failure is rethrown unchecked.
			CMSSignedDataGenerator cmsGen = new CMSSignedDataGenerator();
			Collection certStoreCollection = new LinkedList();
			for (int i = 0; i < certificateChain.length; i++) {
				certStoreCollection.add(certificateChain[i]);
			}
			CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(
					certStoreCollection);
			CertStore certStore = CertStore.getInstance("Collection",
					storeParams, "BC");
			cmsGen.addCertificatesAndCRLs(certStore);
			CMSSignedData cms = cmsGen.generate(new CMSProcessableByteArray(
					new byte[0]), "BC");
			return cms.getEncoded();
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/*
	 * Attribute extraction routines
	 */

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectCommonName()
	 */
	public String getSubjectCommonName() {
		return CertificateUtil.getSubjectCommonName(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectCountry()
	 */
	public String getSubjectCountry() {
		return CertificateUtil.getSubjectCountry(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectSurname()
	 */
	public String getSubjectSurname() {
		return CertificateUtil.getSubjectSurname(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectGivenName()
	 */
	public String getSubjectGivenName() {
		return CertificateUtil.getSubjectGivenName(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectSerialNumber()
	 */
	public String getSubjectSerialNumber() {
		return CertificateUtil.getSubjectSerialNumber(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectNIFRepresentante()
	 */
	public String getSubjectNIFRepresentante() {
		// Unlike the named DN fields, this value is read from the subject under a fixed OID passed
		// to CertificateUtil.getSubjectOIDValue.
		return CertificateUtil.getSubjectOIDValue(getMainCertificate(),
				"1.3.6.1.4.1.18838.1.1");
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectEmail()
	 */
	public String getSubjectEmail() {
		return CertificateUtil.getSubjectEmail(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectOrganizationalUnit()
	 */
	public String getSubjectOrganizationalUnit() {
		return CertificateUtil.getSubjectOrganizationalUnit(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectOrganization()
	 */
	public String getSubjectOrganization() {
		return CertificateUtil.getSubjectOrganization(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectLocality()
	 */
	public String getSubjectLocality() {
		return CertificateUtil.getSubjectLocality(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectProvince()
	 */
	public String getSubjectProvince() {
		return CertificateUtil.getSubjectProvince(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#getSubjectTitle()
	 */
	public String getSubjectTitle() {
		return CertificateUtil.getSubjectTitle(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isRootCA()
	 */
	public boolean isRootCA() {
		// True only when the main certificate is a CA and the chain holds exactly one certificate.
		if (isCA() && getMainCertificateChain().length == 1) {
			return true;
		}
		return false;
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isCA()
	 */
	public boolean isCA() {
		// getBasicConstraints returns -1 for a non-CA certificate, and otherwise the path-length
		// limit or Integer.MAX_VALUE when there is no limit, so any value other than -1 means CA.
		return getMainCertificate().getBasicConstraints() != -1;
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isValidForTimestamping()
	 */
	public boolean isValidForTimestamping() {
		return CertificateUtil.isValidForTimestamping(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isValidForCodeSigning()
	 */
	public boolean isValidForCodeSigning() {
		return CertificateUtil.isValidForCodeSigning(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isValidForOCSPSigning()
	 */
	public boolean isValidForOCSPSigning() {
		return CertificateUtil.isValidForOCSPSigning(getMainCertificate());
	}

	/**
	 * Checks a bit in the key usage of the main certificate
	 * 
	 * @param position
	 *            . the bit position to be checked.
	 * @return <tt>true</tt> if the bit is on, <tt>false</tt> otherwise.
	 */
	protected boolean checkUsage(int position) {
		// getKeyUsage returns null when the extension is absent, and the array can be shorter than
		// the full bit list. Both cases yield false; for example, a length-2 array checked at
		// position 6 returns false.
		boolean usage[] = getMainCertificate().getKeyUsage();

		if (usage != null && usage.length > position) {
			return usage[position];
		}

		return false;
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isValidForCRLSigning()
	 */
	public boolean isValidForCRLSigning() {
		// CRL Signing is indicated in position 6.
		return checkUsage(6);
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isValidForSigning()
	 */
	public boolean isValidForSigning() {
		// Position 1 is the nonRepudiation bit.
		return checkUsage(1);
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isValidForAuthenticating()
	 */
	public boolean isValidForAuthenticating() {
		// Position 0 is the digitalSignature bit.
		return checkUsage(0);
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#isQualified()
	 */
	public boolean isQualified() {
		return CertificateUtil.isQualified(getMainCertificate());
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.CertificateChain#checkValidity(java.util.Date)
	 */
	public boolean checkValidity(Date date) {
		// Only the not-yet-valid and expired exceptions become false, based on the date's position
		// against notBefore and notAfter.
		boolean result = true;
		try {
			getMainCertificate().checkValidity(date);
		} catch (CertificateNotYetValidException ex) {
			result = false;
		} catch (CertificateExpiredException ex) {
			result = false;
		}
		return result;
	}

}
