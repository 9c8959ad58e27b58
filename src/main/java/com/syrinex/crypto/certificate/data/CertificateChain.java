package com.syrinex.crypto.certificate.data;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.ocsp.CertificateStatus;

/**
 * Defines a chain of certificates. The first certificate is the main one; the
 * remaining certificates are its issuers, up to the last one in the chain.
 */
public interface CertificateChain {

	/**
	 * <p>Exports the certificate to XML format.</p>
	 *
	 * @param target . output stream that will receive the XML data.
	 * @throws IOException . if an error happens while writing to the output
	 * stream.
	 */
	public void exportToXML(OutputStream target) throws IOException;

	/**
	 * <p>Exports the certificate to HTML format.</p>
	 *
	 * @param target . output stream that will receive the HTML data.
	 * @throws java.io.IOException . if an error happens reading or writing to
	 * the output stream.
	 * @throws BadFormatException . if the certificate has not a valid format.
	 */
	public void exportToHTML(OutputStream target) throws IOException,
			BadFormatException;

	/**
	 * <p>Returns the Certificate that identifies the subject represented by the
	 * certificate chain.</p>
	 *
	 * @return the certificate that identifies the subject represented by the
	 *         certificate chain.
	 */
	public java.security.cert.X509Certificate getMainCertificate();

	/**
	 * <p>Returns the chain of certificates that identifies the subject
	 * represented by the certificate chain. This array must contain at least
	 * one item; the first one is the same as
	 * {@link #getMainCertificate getMainCertificate ( )} . </p>
	 *
	 * @return the certificate chain which identifies the subject represented by
	 *         the Certificate Chain.
	 */
	public java.security.cert.X509Certificate[] getMainCertificateChain();

	/**
	 * <p>Returns the certificate chain that issued the first certificate in the
	 * chain. For instance, if the chain contains three certificates A,B,
	 * and C, where A has been issued by B, which has been issued by C, and C is
	 * a self-signed certificate, then the issuer chain will be only B-C.</p>
	 * <p>If the chain consists of only one certificate, the chain itself is
	 * returned.</p>
	 *
	 * @return the certificate chain that issued the first certificate of the
	 *         chain, or this chain if it has a single certificate.
	 */
	public CertificateChain getIssuerCertificateChain();

	/**
	 * <p>Checks whether the main certificate in the chain has been revoked or
	 * not. This method uses the OCSP protocol to fetch the information.</p>
	 *
	 * @return the status of the certificate. If the status is neither good nor
	 *         revoked, UnknownStatus is returned.
	 * @throws BadFormatException       &nbsp;if the certificate is not
	 *                                  OCSP-valid.
	 * @throws ChainValidityException   &nbsp;if the chain is not valid.
	 * @throws CommunicationException&nbsp;if a connection error happens when
	 *                                  contacting the CA.
	 */
	public CertificateStatus checkMainCertificateStatus()
			throws BadFormatException, ChainValidityException,
			CommunicationException;

	/**
	 * <p>Returns the certificate chain as a byte array. The {@link #getMainCertificate
	 * getMainCertificate} must always be the first in the chain, and the
	 * {@link #getIssuerCertificateChain getIssuerCertificateChain} must be
	 * next. The chain is encoded as a CMSSignedData message with no signed
	 * data and the certificates of the chain in the certificate section.</p>
	 *
	 * @return a byte array representing the certificate chain.
	 */
	public byte[] getEncoded();

	/**
	 * <p>Returns the "Subject Common Name" part in the Distinguished Name of the
	 * certificate.</p>
	 *
	 * @return the string containing the subject common name, or an empty string
	 *         if not such attribute could be identified.
	 */
	public String getSubjectCommonName();

	/**
	 * <p>Returns the "Subject Country" part in the Distinguished Name of the
	 * certificate.</p>
	 *
	 * @return the string containing the subject country, or an empty string if
	 *         not such attribute could be identified.
	 */
	public String getSubjectCountry();

	/**
	 * <p>Returns the "Subject Surname" part in the Distinguished Name of the
	 * certificate.</p>
	 *
	 * @return the string containing the subject surname, or an empty string if
	 *         not such attribute could be identified.
	 */
	public String getSubjectSurname();

	/**
	* <p>Returns the "Subject Given Name" part in the Distinguished Name of the
	* certificate.</p>
	*
	* @return the string containing the subject given name, or an empty string
	*         if not such attribute could be identified.
	*/
	public String getSubjectGivenName();

	/**
	 * <p>Returns the "Subject Serial Number" part in the Distinguished Name of
	 * the certificate.</p>
	 *
	 * @return the string containing the subject serial number, or an empty
	 *         string if not such attribute could be identified.
	 */
	public String getSubjectSerialNumber();

	/**
	 * <p>Returns the represented's Id number</p>
	 *
	 * @return                   The represented's Id number
	 */
	public String getSubjectNIFRepresentante();

	/**
	 * <p>Returns the "Subject E-Mail Address" part in the Distinguished Name of
	 * the certificate.</p>
	 *
	 * @return the string containing the subject email address, or an empty
	 *         string if not such attribute could be identified.
	 */
	public String getSubjectEmail();

	/**
	 * <p>Returns the "Subject Organizational Unit" part in the Distinguished
	 * Name of the certificate.</p>
	 *
	 * @return the string containing the subject organizational unit, or an empty
	 *         string if not such attribute could be identified.
	 */
	public String getSubjectOrganizationalUnit();

	/**
	 * <p>Returns the "Subject Organization" part in the Distinguished Name of
	 * the certificate.</p>
	 *
	 * @return the string containing the subject organization, or an empty string
	 *         if not such attribute could be identified.
	 */
	public String getSubjectOrganization();

	/**
	 * <p>Returns the "Subject Locality" part in the Distinguished Name of the
	 * certificate.</p>
	 *
	 * @return the string containing the subject locality, or an empty string if
	 *         not such attribute could be identified.
	 */
	public String getSubjectLocality();

	/**
	 * <p>Returns the "Subject Province" part in the Distinguished Name of the
	 * certificate.</p>
	 *
	 * @return the string containing the subject province, or an empty string if
	 *         not such attribute could be identified.
	 */
	public String getSubjectProvince();

	/**
	 * <p>Returns the "Subject Title" part in the Distinguished Name of the
	 * certificate.</p>
	 *
	 * @return the string containing the subject title, or an empty string if not
	 *         such attribute could be identified.
	 */
	public String getSubjectTitle();

	/**
	 * <p>Checks if this certificate Chain represents a root CA.</p>
	 *
	 * @return <tt>true</tt> if the certificate chain is for a root CA,
	 *         <tt>false</tt> if it is not or if not such information could be
	 *         identified.
	 */
	public boolean isRootCA();

	/**
	 * <p>Checks if this certificate Chain represents an CA (intermediate or
	 * root).</p>
	 *
	 * @return <tt>true</tt> if the certificate chain is for a CA,
	 *         <tt>false</tt> if it is not or if not such information could be
	 *         identified.
	 */
	public boolean isCA();

	/**
	 * <p>Returns whether the first certificate in the chain is valid for
	 * timestamping or not.</p>
	 *
	 * @return <tt>true</tt> if the certificate is valid for TSA,
	 *         <tt>false</tt> if it is not or no such information could be
	 *         identified.
	 */
	public boolean isValidForTimestamping();

	/**
	 * <p>Returns whether the first certificate in the chain is valid for code
	 * signing of any kind or not.</p>
	 *
	 * @return <tt>true</tt> if the certificate is valid for code signing,
	 *         <tt>false</tt> if it is not or no such information could be
	 *         identified.
	 */
	public boolean isValidForCodeSigning();

	/**
	 * <p>Returns whether the first certificate in the chain is valid for CRL
	 * signing or not.</p>
	 *
	 * @return <tt>true</tt> if the certificate is valid for CRL signing,
	 *         <tt>false</tt> if it is not or no such information could be
	 *         identified.
	 */
	public boolean isValidForCRLSigning();

	/**
	 * <p>Returns whether the first certificate in the chain is valid for
	 * validating the OCSP messages or not.</p>
	 *
	 * @return <tt>true</tt> if the certificate is valid for OCSP signing,
	 *         <tt>false</tt> if it is not or no such information could be
	 *         identified.
	 */
	public boolean isValidForOCSPSigning();

	/**
	 * <p>Returns whether the first certificate in the chain contains the
	 * QcStatements (which makes it a qualified, in case the CA is qualified) or
	 * not.</p>
	 *
	 * @return <tt>true</tt> if the certificate contains QcStatements,
	 *         <tt>false</tt> if it is not or no such information could be
	 *         identified.
	 */
	public boolean isQualified();

	/**
	 * <p>Returns whether the first certificate in the chain is valid for
	 * provider digital signatures or not.</p>
	 *
	 * @return <tt>true</tt> if the certificate is valid for digital signatures,
	 *         <tt>false</tt> if it is not or no such information could be
	 *         identified.
	 */
	public boolean isValidForSigning();

	/**
	 * <p>Returns whether the first certificate in the chain is valid for
	 * authenticating SSL clients, or handshake messages or not.</p>
	 *
	 * @return <tt>true</tt> if the certificate is valid for SSL client
	 *         authentication, <tt>false</tt> if it is not or no such information
	 *         could be identified.
	 */
	public boolean isValidForAuthenticating();

	/**
	 * <p>Returns whether the first certificate in the chain is valid at the
	 * given date or not. It takes into account the <tt>NotAfter</tt> and
	 * <tt>NotBefore</tt> certificate fields. <br>
	 * This should be considered as a pre-check stage for certificate chain
	 * validation, but never an absolute validation certainty.</p>
	 *
	 * @param date . the date at which the validity has to be checked.
	 * @return <tt>true</tt> if the date lies between the notBefore and
	 *         notAfter certificate attributes, <tt>false</tt> otherwise.
	 */
	public boolean checkValidity(Date date);

}
