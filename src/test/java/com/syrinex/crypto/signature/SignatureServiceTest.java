/*
 * Exercises the signature service end to end for S/MIME and CMS. Signed data is created from a
 * stream, a file path or a prebuilt content, then signed and saved either whole or as signatures
 * only. It is read back by path, by stream and as detached signatures, and rendered as HTML and
 * XML views. Two signer key stores are made once in a shared temporary folder. roundTrip and
 * twoSigners chain the save and read helpers so each signature is verified after a trip through
 * its encoded form.
 */
package com.syrinex.crypto.signature;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.LibraryInfo;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** CMS and S/MIME signing, save, read, verify and views (without OCSP). */
public class SignatureServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String VENDOR = "Test Vendor & Co";
	static final String CODE = "TEST-CODE-1";
	// S/MIME signs text in canonical form (CRLF line ends), so this content comes back unchanged
	static final byte[] DATA = "Line one\r\nLine two: a\u00f1o\r\n".getBytes();
	/**
	 * Differs from DATA only by one added character, enough to break every signature made over
	 * DATA.
	 */
	static final byte[] ALTERED = "Line one\r\nLine two: a\u00f1os\r\n".getBytes();
	static final char[] PW = TestSigners.KEY_PW.toCharArray();

	static SignatureService signService;
	static PrivateKeyCertificateChain alice;
	static PrivateKeyCertificateChain bob;

	@BeforeClass
	public static void setUp() throws Exception {
		signService = CryptoServiceProvider.getSignatureService(VENDOR, CODE);
		alice = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Alice Signer"));
		bob = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Bob Signer"));
	}

	static InputStream in(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	String saveWhole(SignedData sd, String ext) throws Exception {
		// System.nanoTime keeps names unique, since several saves share the class-wide folder and
		// TemporaryFolder.newFile refuses an existing name.
		File file = tmp.newFile("signed" + System.nanoTime() + ext);
		OutputStream out = new FileOutputStream(file);
		signService.saveSignedData(sd, out);
		out.close();
		return file.getPath();
	}

	/**
	 * Writes only the signatures, without the content; this is the input for the detached
	 * readSignedData overloads.
	 */
	static byte[] signatures(SignedData sd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signService.saveSignatures(sd, out);
		return out.toByteArray();
	}

	/**
	 * Fails on a wrong signer count before verifying anything, and names a failing signer by its
	 * common name; MultiSignerTest calls it too.
	 */
	static void assertVerifies(SignedData sd, int signers) {
		assertEquals(signers, sd.getSignatures().length);
		for (SignatureCertificateChain sig : sd.getSignatures()) {
			assertTrue(sig.getSubjectCommonName(), sig.verify());
		}
	}

	/** Signs sd, saves it whole and detached, reads it back each way and verifies. */
	void roundTrip(SignedData sd, String format, String ext, String name) throws Exception {
		assertEquals(format, sd.getEnvelopeFormatName());
		// The new signature is checked in memory first, so a later failure lies in saving or
		// reading.
		assertTrue(sd.addSimpleSignature(alice, PW).verify());
		String whole = saveWhole(sd, ext);
		SignedData byName = signService.readSignedData(whole);
		assertEquals(format, byName.getEnvelopeFormatName());
		assertVerifies(byName, 1);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The extracted content must equal DATA byte for byte, which holds because DATA is already
		// in CRLF form.
		signService.saveSignedContent(byName, content);
		assertArrayEquals(DATA, content.toByteArray());
		assertVerifies(signService.readSignedData(new FileInputStream(whole), format), 1);

		// Detached path: the same signatures verify with the original content, and the first one
		// fails with the altered content.
		byte[] sigs = signatures(sd);
		assertVerifies(signService.readSignedData(in(DATA), name, in(sigs), format), 1);
		assertFalse(signService.readSignedData(in(ALTERED), name, in(sigs), format)
				.getSignatures()[0].verify());
	}

	@Test
	public void smimeFromStreamFileAndContent() throws Exception {
		roundTrip(signService.initSignedData(in(DATA), "doc.txt"), "S/MIME", ".eml", "doc.txt");
		File file = tmp.newFile("plain.txt");
		OutputStream out = new FileOutputStream(file);
		out.write(DATA);
		out.close();
		// Created from a file path; that file's name is then passed as the content name for the
		// detached read.
		roundTrip(signService.initSignedData(file.getPath()), "S/MIME", ".smime", "plain.txt");
		roundTrip(signService.initSignedData(CryptoServiceProvider.getMIMEContentService()
				.buildMIMEContent(in(DATA), "part.txt")), "S/MIME", ".msg", "part.txt");
	}

	@Test
	public void cmsFromContentAndStream() throws Exception {
		// A CMS content built without a name, so the detached read gets a null name.
		roundTrip(signService.initSignedData(CryptoServiceProvider.getCMSContentService()
				.buildCMSContent(in(DATA))), "CMS", ".p7s", null);
		roundTrip(signService.initSignedData(in(DATA), "doc.bin", "CMS"), "CMS", ".P7S", "doc.bin");
		// detached signatures over a CMS content
		SignedData sd = signService.initSignedData(in(DATA), "doc.bin", "CMS");
		sd.addSimpleSignature(bob, PW);
		assertVerifies(signService.readSignedData(CryptoServiceProvider.getCMSContentService()
				.buildCMSContent(in(DATA)), in(signatures(sd))), 1);
	}

	/** Signed by Alice, saved whole, read, signed by Bob, saved whole and read again. */
	SignedData twoSigners(String format, String ext) throws Exception {
		SignedData sd = signService.initSignedData(in(DATA), "doc.txt", format);
		sd.addSimpleSignature(alice, PW);
		// Bob signs the object read back from Alice's file, so adding a signature to parsed data
		// is what gets tested, and the final read shows both signatures survive a second save.
		SignedData read = signService.readSignedData(saveWhole(sd, ext));
		read.addSimpleSignature(bob, PW);
		return signService.readSignedData(saveWhole(read, ext));
	}

	@Test
	public void secondSignerKeepsFirst() throws Exception {
		for (String[] f : new String[][] { { "S/MIME", ".eml" }, { "CMS", ".p7s" } }) {
			SignedData sd = twoSigners(f[0], f[1]);
			assertVerifies(sd, 2);
			// Compared as sets because the order of the two signatures is not asserted.
			assertEquals(new HashSet<String>(Arrays.asList("Alice Signer", "Bob Signer")),
					new HashSet<String>(Arrays.asList(sd.getSignatures()[0].getSubjectCommonName(),
							sd.getSignatures()[1].getSubjectCommonName())));
		}
	}

	@Test
	public void smimeWithoutSignersIsNotWritten() throws Exception {
		SignedData unsigned = signService.initSignedData(in(DATA), "doc.txt");
		try {
			signService.saveSignedData(unsigned, new ByteArrayOutputStream());
			fail("written without signers");
		} catch (IllegalStateException expected) {
			// The IllegalStateException must carry a cause whose message mentions the missing
			// signers.
			assertTrue(expected.getCause().getMessage().contains("no signers"));
		}
	}

	@Test
	public void unreadableDataIsBadFormat() throws Exception {
		SignedData sd = signService.initSignedData(in(DATA), "doc.bin", "CMS");
		sd.addSimpleSignature(alice, PW);
		// ISO-8859-1 maps each byte to one char and back, so the detached signature bytes reach
		// the reader unchanged.
		String[][] cases = { { "CMS", new String(signatures(sd), "ISO-8859-1") }, // no content inside
				{ "CMS", "not CMS" }, { "S/MIME", "Content-Type: text/plain\r\n\r\nplain" } };
		for (String[] c : cases) {
			try {
				// Each case must raise BadFormatException; any other exception fails the test.
				signService.readSignedData(in(c[1].getBytes("ISO-8859-1")), c[0]);
				fail(c[0] + " read " + c[1]);
			}
			catch (BadFormatException expected) {
			}
		}
	}

	@Test
	public void exportToHtmlAndXml() throws Exception {
		SignedData sd = twoSigners("S/MIME", ".eml");
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		signService.exportToHTML(sd, html, null, null);
		String page = html.toString("UTF-8");
		// The vendor's ampersand must appear escaped as &amp; in the page, and "Signers (2)"
		// reflects the two signatures.
		for (String text : new String[] { "Alice Signer", "Bob Signer", "Syrinex Tests", "doc.txt",
				"Signers (2)", "Test Vendor &amp; Co" }) {
			assertTrue(text, page.contains(text));
		}

		StringBuffer xml = new StringBuffer();
		signService.doSerializeToXML(twoSigners("CMS", ".p7s"), xml);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(in(xml.toString().getBytes("UTF-8")));
		assertEquals("CMS_SIGNATURE", doc.getDocumentElement().getNodeName());
		assertEquals(2, doc.getElementsByTagName("SIGNER").getLength());
		assertEquals(2, doc.getElementsByTagName("DEVICE_INFO").getLength());
		// The XML parser unescapes entities, so the raw vendor string, ampersand included, is
		// expected here.
		assertEquals(VENDOR, text(doc, "SOFT_VENDOR"));
		assertEquals(CODE, text(doc, "SOFT_CODE"));
		assertEquals(LibraryInfo.VENDOR, text(doc, "LIB_VENDOR"));
		assertEquals(LibraryInfo.NAME, text(doc, "LIB_NAME"));
		// The name must be the whole text of some element, not only part of a longer text.
		assertTrue(xml.indexOf(">Alice Signer<") > 0);
	}

	static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void verifyToHtmlReportsIntegrityPerSigner() throws Exception {
		SignedData sd = twoSigners("S/MIME", ".eml");
		String good = verifyHtml(sd);
		assertTrue(good.contains("Alice Signer") && good.contains("Bob Signer"));
		assertEquals(2, count(good, "valid (the signed data is unchanged)"));

		// Reads the altered content against the two-signer detached signatures; both signers must
		// be reported as altered and neither as unchanged.
		String bad = verifyHtml(signService.readSignedData(in(ALTERED), "doc.txt", in(signatures(sd))));
		assertTrue(bad.contains("Alice Signer") && bad.contains("Bob Signer"));
		assertEquals(2, count(bad, "NOT VALID (the signed data was altered after signing)"));
		assertEquals(0, count(bad, "valid (the signed data is unchanged)"));
	}

	static String verifyHtml(SignedData sd) throws Exception {
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		signService.verifyToHTML(sd, html, null);
		return html.toString("UTF-8");
	}

	static int count(String text, String part) {
		// Quoting makes the parentheses literal, and limit -1 keeps trailing empty pieces so a
		// match at the very end still counts: "ab-ab" split on "ab" gives ["", "-", ""], so 3 - 1
		// = 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
