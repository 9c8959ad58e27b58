/*
 * Tests how a CertificateChain is read and exported, using a hierarchy built once for the class: a
 * root, a sub CA it issues, and a user certificate from that sub CA. The reading tests check
 * subject attributes, CA and root detection, key and extended key usages, qualified status and
 * validity dates. The export tests check the XML, HTML and .p7b outputs. Every test only reads the
 * shared static chains, so the order of the tests does not matter.
 */
package com.syrinex.crypto.certificate;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.standin.StandInCA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reading a certificate chain and exporting it (XML, HTML, .p7b). */
public class CertificateChainTest {

	/**
	 * The escaped angle brackets in O must come back unescaped from the getter and as XML entities
	 * in the exports. The OID-keyed attributes feed the surname, given name, serial number and
	 * title getters.
	 */
	static final String USER_DN = "CN=Juan Garcia, 2.5.4.4=Garcia, 2.5.4.42=Juan, 2.5.4.5=12345678Z, "
			+ "2.5.4.12=R&D Engineer, OU=Signing, O=Syrinex \\<Tests\\>, L=Madrid, ST=Comunidad de Madrid, C=ES";

	static StandInCA root, subCA;
	static CertificateChain user;

	@BeforeClass
	public static void setUp() throws Exception {
		CryptoServiceProvider.getCertificateService(); // registers BouncyCastle
		root = new StandInCA("Chain Test Root");
		subCA = root.issueSubCA("Chain Test Sub CA");
		user = new CertificateChainImpl(subCA.chainOf(subCA.issueUser(USER_DN,
				StandInCA.newKeyPair().getPublic())));
	}

	/**
	 * Only valid for certificates issued by subCA, since it appends that CA's chain whatever the
	 * certificate's real issuer is.
	 */
	private static CertificateChain chainOf(X509Certificate cert) {
		return new CertificateChainImpl(subCA.chainOf(cert));
	}

	// Reading

	@Test
	public void readsSubjectAttributes() {
		assertEquals("Juan Garcia", user.getSubjectCommonName());
		assertEquals("Garcia", user.getSubjectSurname());
		assertEquals("Juan", user.getSubjectGivenName());
		assertEquals("12345678Z", user.getSubjectSerialNumber());
		assertEquals("R&D Engineer", user.getSubjectTitle());
		assertEquals("Signing", user.getSubjectOrganizationalUnit());
		assertEquals("Syrinex <Tests>", user.getSubjectOrganization());
		assertEquals("Madrid", user.getSubjectLocality());
		assertEquals("Comunidad de Madrid", user.getSubjectProvince());
		assertEquals("ES", user.getSubjectCountry());
		// The DN has no attribute for this getter, so null is expected.
		assertNull(user.getSubjectNIFRepresentante());
		assertEquals("Chain Test Sub CA", user.getIssuerCertificateChain().getSubjectCommonName());
	}

	@Test
	public void tellsCAsAndRoots() {
		assertFalse(user.isCA());
		assertFalse(user.isRootCA());
		CertificateChain issuers = user.getIssuerCertificateChain();
		assertTrue(issuers.isCA());
		assertFalse(issuers.isRootCA());
		// The issuer chain starts at the sub CA, so it holds the sub CA and the root.
		assertEquals(2, issuers.getMainCertificateChain().length);
		CertificateChain rootChain = issuers.getIssuerCertificateChain();
		assertTrue(rootChain.isRootCA());
		// A root's issuer chain is the same object as the chain itself, which ends any walk up the
		// hierarchy at the root.
		assertSame(rootChain, rootChain.getIssuerCertificateChain());
	}

	@Test
	public void readsKeyUsages() throws Exception {
		assertTrue(user.isValidForSigning());
		assertTrue(user.isValidForAuthenticating());
		assertFalse(user.isValidForCRLSigning());
		// Usages are read per certificate: the sub CA may sign CRLs but not authenticate, the
		// reverse of the user.
		assertTrue(user.getIssuerCertificateChain().isValidForCRLSigning());
		assertFalse(user.getIssuerCertificateChain().isValidForAuthenticating());
	}

	@Test
	public void readsExtendedKeyUsages() throws Exception {
		// One key pair serves all three certificates, since only the extended key usage is being
		// tested.
		KeyPair keys = StandInCA.newKeyPair();
		CertificateChain tsa = chainOf(subCA.issueTSA("CN=TSA", keys.getPublic()));
		CertificateChain code = chainOf(subCA.issueCodeSigner("CN=Code", keys.getPublic()));
		CertificateChain ocsp = chainOf(subCA.issueOCSPSigner("CN=OCSP", keys.getPublic()));
		assertTrue(tsa.isValidForTimestamping());
		assertFalse(tsa.isValidForCodeSigning());
		assertTrue(code.isValidForCodeSigning());
		assertFalse(code.isValidForOCSPSigning());
		assertTrue(ocsp.isValidForOCSPSigning());
		assertFalse(ocsp.isValidForTimestamping());
		// The user certificate carries none of the three purposes.
		assertFalse(user.isValidForTimestamping() || user.isValidForCodeSigning()
				|| user.isValidForOCSPSigning());
	}

	@Test
	public void tellsQualifiedCertificates() throws Exception {
		assertFalse(user.isQualified());
		// QC statements extension with the ETSI QcCompliance statement
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// A nanosecond serial keeps this certificate apart from the other certificates of the sub
		// CA.
		gen.setSerialNumber(java.math.BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(subCA.getCertificate().getSubjectX500Principal());
		gen.setSubjectDN(new X500Principal("CN=Qualified"));
		gen.setNotBefore(StandInCA.now(-1));
		gen.setNotAfter(StandInCA.now(10));
		gen.setPublicKey(StandInCA.newKeyPair().getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
		gen.addExtension(X509Extensions.QCStatements, false, new DERSequence(new QCStatement(
				new DERObjectIdentifier("0.4.0.1862.1.1"))));
		// Signed with the sub CA key, so chainOf attaches an issuer chain that matches it.
		assertTrue(chainOf(gen.generate(subCA.getPrivateKey(), "BC")).isQualified());
	}

	@Test
	public void checksValidityOfMainCertificateOnly() throws Exception {
		assertTrue(user.checkValidity(new java.util.Date()));
		// Only the main certificate's dates count: now(800) lies past the user certificate's end
		// but inside the sub CA's period, and the test expects false.
		assertFalse(user.checkValidity(StandInCA.now(-2)));
		assertFalse(user.checkValidity(StandInCA.now(800))); // user: 730 days, sub CA: 1825
	}

	// Exporting

	@Test
	public void exportsXMLNamingTheSubjectAndIssuers() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		user.exportToXML(out);
		String xml = out.toString("UTF-8");
		// The message argument prints the whole XML if the assertion fails.
		assertTrue(xml, xml.contains("<VALUE OID=\"2.5.4.3\">Juan Garcia</VALUE>"));
		assertTrue(xml.contains("Syrinex &lt;Tests&gt;"));
		// The serial number appears in hexadecimal form.
		assertTrue(xml.contains(user.getMainCertificate().getSerialNumber().toString(16)));
		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new ByteArrayInputStream(out.toByteArray()));
		// Parsing with DOM shows that the output is well-formed; the three elements are the user,
		// the sub CA and the root.
		assertEquals(3, doc.getElementsByTagName("X509CERTIFICATE").getLength());
	}

	@Test
	public void exportsXMLOfAVersion1RootWithoutExtensions() throws Exception {
		KeyPair keys = StandInCA.newKeyPair();
		X500Principal name = new X500Principal("CN=Old V1 Root, C=ES");
		X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(StandInCA.now(-1));
		gen.setNotAfter(StandInCA.now(10));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A single self-signed version 1 certificate, which has no extensions, must still export
		// its subject name.
		new CertificateChainImpl(new X509Certificate[] {gen.generate(keys.getPrivate(), "BC")}).exportToXML(out);
		assertTrue(out.toString("UTF-8").contains("<VALUE OID=\"2.5.4.3\">Old V1 Root</VALUE>"));
	}

	@Test
	public void exportsHTMLNamingTheSubjectAndIssuers() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CryptoServiceProvider.getCertificateService().exportToHTML(user, out);
		String html = out.toString("UTF-8");
		assertTrue(html, html.contains("Juan Garcia"));
		assertTrue(html.contains("Syrinex &lt;Tests&gt;"));
		assertTrue(html.contains("Comunidad de Madrid"));
		assertTrue(html.contains("Chain Test Sub CA") && html.contains("Chain Test Root"));
		assertTrue(html.contains(user.getMainCertificate().getSerialNumber().toString(16)));
		ByteArrayOutputStream viaChain = new ByteArrayOutputStream();
		user.exportToHTML(viaChain);
		// Exporting through the service and through the chain must give the same text.
		assertEquals(html, viaChain.toString("UTF-8"));
	}

	@Test
	public void writesP7BWithTheChainAndLeavesTargetOpen() throws Exception {
		final boolean[] closed = new boolean[1];
		// close is overridden to record any call, so the test can tell whether
		// writeCertificateChain closed the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			public void close() {
				closed[0] = true;
			}
		};
		CryptoServiceProvider.getCertificateService().writeCertificateChain(user, out);
		assertFalse("writeCertificateChain must not close its target", closed[0]);
		CMSSignedData p7b = new CMSSignedData(out.toByteArray());
		// A certificates-only structure: no signer infos, just certificates.
		assertEquals(0, p7b.getSignerInfos().size());
		// Compared as sets, so the order of certificates inside the .p7b does not matter.
		assertEquals(new HashSet(Arrays.asList(user.getMainCertificateChain())),
				new HashSet(p7b.getCertificatesAndCRLs("Collection", "BC").getCertificates(null)));
		// The written bytes must equal the chain's own encoding.
		assertArrayEquals(user.getEncoded(), out.toByteArray());
	}

}
