/*
 * Tests HTML reports of signed data. Data signed in S/MIME or CMS form is exported with
 * exportToHTMLDoc, read back from the file, and compared with the original: signers, content, and
 * a byte-identical re-export. verifyReport is then checked on an edited report. It is also checked
 * on a report whose own signature gains a second signer while only that signer's root is trusted,
 * and on a signed HTML page with no report signature. One signer store, with a non-ASCII common
 * name, is made for the class.
 */
package com.syrinex.crypto.signature.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.TestSigners;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HTML signed documents: exportToHTMLDoc, reading the report back, verifyReport. */
public class HTMLSignedDocumentTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * CRLF line ends and a non-ASCII character; getBytes uses the platform charset, and content
	 * read back is compared byte for byte with this array.
	 */
	private static final byte[] DATA = "Contrato de prueba\r\nSegunda l\u00ednea\r\n".getBytes();

	private static SignatureService signService;

	private static PrivateKeyCertificateChain user;

	@BeforeClass
	public static void setUp() throws Exception {
		signService = CryptoServiceProvider.getSignatureService("Test Vendor", "HTML report test");
		user = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Ana Garc\u00eda L\u00f3pez"));
	}

	/**
	 * format picks the signature form; these tests use S/MIME and CMS.
	 */
	private SignedData sign(String format) throws Exception {
		SignedData signed = signService.initSignedData(new ByteArrayInputStream(DATA), "contrato.txt", format);
		signed.addSimpleSignature(user, TestSigners.KEY_PW.toCharArray());
		return signed;
	}

	private File export(SignedData signed, String name) throws Exception {
		File file = tmp.newFile(name);
		signService.exportToHTMLDoc(signed, new FileOutputStream(file));
		// Read as US-ASCII because the checks expect the non-ASCII common name written as HTML
		// entities, named or numeric.
		String html = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
		assertTrue(html, html.contains("<html>") && html.contains("</html>"));
		// The report embeds data in a meta element named by an OID, with base64 content.
		assertTrue(html, html.contains("<meta name=\"1.3.6.1.4.1.18332.8.2\" content=\""));
		assertTrue(html, html.contains("Ana Garc&iacute;a L&oacute;pez") || html.contains("Ana Garc&#237;a L&#243;pez"));
		return file;
	}

	/** Reads the report back and checks it against the signed data it was made from. */
	private SignedData readBack(SignedData signed, File report) throws Exception {
		SignedData read = signService.readSignedData(report.getPath());
		// Reading by file path alone gives the HTML - S/MIME envelope, whatever form the data was
		// signed in.
		assertEquals("HTML - S/MIME", read.getEnvelopeFormatName());
		SignatureCertificateChain[] expected = signed.getSignatures();
		SignatureCertificateChain[] actual = read.getSignatures();
		// Signatures must match in count and order by common name and certificate serial, and each
		// must verify.
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < actual.length; i++) {
			assertEquals(expected[i].getSubjectCommonName(), actual[i].getSubjectCommonName());
			assertEquals(expected[i].getMainCertificate().getSerialNumber(),
					actual[i].getMainCertificate().getSerialNumber());
			assertTrue(actual[i].verify());
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The signed content must come back exactly as DATA, CRLFs included.
		signService.saveSignedContent(read, content);
		assertArrayEquals(DATA, content.toByteArray());
		assertTrue(signService.verifyReport(read));
		// a report read back is written out unchanged
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		signService.exportToHTMLDoc(read, again);
		assertArrayEquals(Files.readAllBytes(report.toPath()), again.toByteArray());
		return read;
	}

	@Test
	public void smimeReportReadsBackAndVerifies() throws Exception {
		SignedData signed = sign("S/MIME");
		readBack(signed, export(signed, "smime.html"));
	}

	@Test
	public void cmsReportReadsBackAndVerifies() throws Exception {
		SignedData signed = sign("CMS");
		// The .htm extension reads back too, and the CMS form name survives the round trip.
		SignedData read = readBack(signed, export(signed, "cms.htm"));
		assertEquals("CMS", read.getSignatureFormatName());
	}

	@Test
	public void reportChangedAfterwardsFailsVerifyReport() throws Exception {
		File report = export(sign("S/MIME"), "changed.html");
		String html = new String(Files.readAllBytes(report.toPath()), "US-ASCII");
		// Firmantes and Firmantas both have 9 letters, so the report keeps its length; at > 0
		// confirms the word is present.
		int at = html.indexOf("Firmantes");
		assertTrue(at > 0);
		Files.write(report.toPath(), (html.substring(0, at) + "Firmantas" + html.substring(at + 9)).getBytes("US-ASCII"));
		SignedData read = signService.readSignedData(report.getPath());
		assertTrue(read.getSignatures()[0].verify()); // the signed data it carries is untouched
		// The data signature still verifies, yet verifyReport fails, so it checks the report page
		// itself.
		assertFalse(signService.verifyReport(read));
	}

	/**
	 * Last element of the chain, taken as the root; for TestSigners chains that is the root CA.
	 */
	static X509Certificate rootOf(SignatureCertificateChain signature) {
		X509Certificate[] chain = signature.getMainCertificateChain();
		return chain[chain.length - 1];
	}

	@Test
	public void reportCountsOnlyATrustedCodeSigner() throws Exception {
		// the report's signatures again, with a second signer: the user, not a code signer
		File report = export(sign("S/MIME"), "two-signers.html");
		// The original report bytes and its detached signature, read as data named report.html,
		// rebuild the report's signed data; its first signature is the code signer.
		SignedDataHTMLSMIME read = (SignedDataHTMLSMIME) signService.readSignedData(report.getPath());
		SignedData reportSignature = signService.readSignedData(new ByteArrayInputStream(
				IOUtils.toByteArray(read.getOriginalReport())), "report.html", read.getP7sReport());
		SignatureCertificateChain codeSigner = reportSignature.getSignatures()[0];
		// The user co-signs the same report page, and the new signature set replaces the meta
		// content below.
		reportSignature.addSimpleSignature(user, TestSigners.KEY_PW.toCharArray());
		ByteArrayOutputStream p7s = new ByteArrayOutputStream();
		signService.saveSignatures(reportSignature, p7s);
		// replaceFirst swaps only the content value of the OIDP7S meta element, keeping the prefix
		// through $1; base64 has no $ or backslash, so the replacement is taken literally.
		String html = new String(Files.readAllBytes(report.toPath()), "US-ASCII").replaceFirst(
				"(<meta name=\"" + SignedDataHTMLSMIME.OIDP7S + "\" content=\")[^\"]*",
				"$1" + new String(Base64.encode(p7s.toByteArray()), "US-ASCII"));
		Files.write(report.toPath(), html.getBytes("US-ASCII"));
		SignedData twoSigners = signService.readSignedData(report.getPath());

		// only the user's root is trusted: the code signer is not
		KeyStore roots = KeyStore.getInstance("UBER", "BC");
		roots.load(null, null);
		roots.setCertificateEntry("user", rootOf(reportSignature.getSignatures()[1]));
		// The CA store singleton gets this keystore through its private keyStore field by
		// reflection, and the field is set back to null in finally so later tests do not see these
		// roots.
		Field keyStore = CACertificateStoreServerImpl.class.getDeclaredField("keyStore");
		keyStore.setAccessible(true);
		Object caStore = CACertificateStoreServerImpl.getCACertificateStoreService();
		keyStore.set(caStore, roots);
		try {
			// With only the user's root, verifyReport is false; adding the code signer's root
			// makes it true, so that root must be trusted for the report to count.
			assertFalse(signService.verifyReport(twoSigners));
			roots.setCertificateEntry("code signing", rootOf(codeSigner));
			assertTrue(signService.verifyReport(twoSigners));
		} finally {
			keyStore.set(caStore, null);
		}
	}

	@Test
	public void signedHtmlPageIsSavedAsHtmlAndReadsBack() throws Exception {
		byte[] page = "<html><body><h1>Offer 17</h1><p>Price: 1.250 EUR</p></body></html>".getBytes("US-ASCII");
		// HTML MIME content keeps the page as HTML; two different signers then sign it.
		SignedData signed = signService.initSignedData(CryptoServiceProvider.getHTMLMIMEContentService()
				.buildHTMLMIMEContent(new ByteArrayInputStream(page), "offer.html"));
		signed.addSimpleSignature(user, TestSigners.KEY_PW.toCharArray());
		signed.addSimpleSignature(TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Second Signer")),
				TestSigners.KEY_PW.toCharArray());
		File file = tmp.newFile("offer.html");
		signService.exportToHTMLDoc(signed, new FileOutputStream(file));

		SignedData read = signService.readSignedData(file.getPath());
		assertEquals(2, read.getSignatures().length);
		assertTrue(read.getSignatures()[0].verify());
		assertTrue(read.getSignatures()[1].verify());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		signService.saveSignedContent(read, content);
		// The page bytes must come back unchanged after export and read.
		assertArrayEquals(page, content.toByteArray());
		assertFalse(signService.verifyReport(read)); // no report signature in it
	}

}
