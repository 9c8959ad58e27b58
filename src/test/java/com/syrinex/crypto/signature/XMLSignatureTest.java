/*
 * Tests XML signatures end to end through the signature service. Two signer stores are made once
 * under a shared sub CA. Each test builds a document signed by Alice and then Bob, saves it to a
 * temporary file and reads it back. Helpers build DOM content from a string, sign twice, save, and
 * check that both signatures name the expected signers, carry three-certificate chains and verify
 * as expected. Tests then alter the saved text, render HTML views, or add a time stamp token and
 * an OCSP response made here with BouncyCastle, and check that these survive saving.
 */
package com.syrinex.crypto.signature;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.LibraryInfo;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.signature.content.data.DOMContent;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampTokenCertificateChainImpl;
import com.syrinex.standin.StandInCA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XML-DSig (Facturae) signatures: build, sign, save, read, verify, views, XAdES properties. */
public class XMLSignatureTest {

	/**
	 * Shared by all tests in the class; stores, saved signatures and altered copies all go under
	 * its root, which the rule removes after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Non-ASCII text, an escaped ampersand and a comment before the root are there so tests can
	 * show which edits break verification; the amount 100.00 is the value the tamper tests
	 * replace.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- invoice -->\n"
			+ "<fe:Facturae xmlns:fe=\"urn:test:facturae\" version=\"3.2\">\n"
			+ "  <Party name=\"Peña &amp; Hijos\">Año 2024</Party>\n  <Amount>100.00</Amount>\n</fe:Facturae>\n";
	/**
	 * Both stores use TestSigners.KEY_PW for the key entry, so one password unlocks Alice and Bob.
	 */
	static final char[] PW = TestSigners.KEY_PW.toCharArray();

	static SignatureService signService;
	static PrivateKeyCertificateChain alice;
	static PrivateKeyCertificateChain bob;

	/**
	 * Runs once per class; the first newStore call also creates the root and sub CA, so Alice and
	 * Bob share one issuing chain.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		signService = CryptoServiceProvider.getSignatureService("XML Vendor", "XML-1");
		alice = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Alice XML"));
		bob = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Bob XML"));
	}

	/**
	 * Parses the string's UTF-8 bytes into DOM content, used both to sign and to check detached
	 * signatures against.
	 */
	static DOMContent content(String xml) throws Exception {
		return CryptoServiceProvider.getDOMContentService().buildDOMContent(
				new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** Alice, then Bob: two parallel enveloped signatures. */
	static SignedData signTwice() throws Exception {
		SignedData sd = signService.initSignedData(content(XML));
		SignatureCertificateChain sig = sd.addSimpleSignature(alice, PW);
		// Alice's signature is checked before Bob adds his, so a later failure points at the
		// second signature or at saving, not the first.
		assertTrue(sig.verify());
		sd.addSimpleSignature(bob, PW);
		return sd;
	}

	static File save(SignedData sd) throws Exception {
		// nanoTime keeps names apart when one test saves several times; TemporaryFolder.newFile
		// fails if the file already exists.
		File file = tmp.newFile("signed" + System.nanoTime() + ".xml");
		OutputStream out = new FileOutputStream(file);
		signService.saveSignedData(sd, out);
		// Closing flushes the bytes before callers read the file back by path.
		out.close();
		return file;
	}

	/**
	 * Index 0 must be Alice and index 1 Bob, the order signTwice added them; valid is true for
	 * untouched content and false after tampering, where both must fail since both cover the same
	 * content.
	 */
	static void assertSigners(SignedData sd, boolean valid) {
		SignatureCertificateChain[] sigs = sd.getSignatures();
		assertEquals(2, sigs.length);
		assertEquals("Alice XML", sigs[0].getSubjectCommonName());
		assertEquals("Bob XML", sigs[1].getSubjectCommonName());
		for (SignatureCertificateChain sig : sigs) {
			// Three certificates: the user, the sub CA and the root created by TestSigners.
			assertEquals(3, sig.getMainCertificateChain().length);
			assertEquals(valid, sig.verify());
		}
	}

	@Test
	public void signSaveReadVerify() throws Exception {
		SignedData sd = signTwice();
		assertSigners(sd, true);
		File file = save(sd);
		SignedData read = signService.readSignedData(file.getPath());
		assertEquals("XMLDSig", read.getEnvelopeFormatName());
		assertSigners(read, true);
		SignatureCertificateChain sig = read.getSignatures()[0];
		// The read signature reports these algorithm OIDs and a 32-byte content digest; its
		// signature bytes must equal those made before saving, so saving and reading did not
		// re-sign.
		assertEquals("2.16.840.1.101.3.4.2.1", sig.getDigestAlgorithmOID());
		assertEquals("1.2.840.113549.1.1.1", sig.getEncryptionAlgorithmOID());
		assertEquals(32, sig.getContentDigest().length);
		assertTrue(Arrays.equals(sd.getSignatures()[0].getSignature(), sig.getSignature()));
		assertEquals(LibraryInfo.NAME, sig.getLibraryName());
		// No vendor is read back even though the service was created with one, and a fresh
		// signature has no time stamps or status attributes.
		assertNull(sig.getSoftwareVendor());
		assertEquals(0, sig.getTimestampTokenAttributes().length);
		assertEquals(0, sig.getMainCertificateStatusAttribute().length);

		// the signed content is the document without its signatures; it carries the signatures again
		DOMContent signedContent = (DOMContent) read.getSignedContent();
		// Counts Signature elements in the XML-DSig namespace; zero shows they were stripped from
		// the signed content.
		assertEquals(0, signedContent.getDocument().getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());
		// saveSignatures writes only the signatures; read against a fresh parse of XML both
		// verify, and against the copy with 1000.00 both fail.
		ByteArrayOutputStream signatures = new ByteArrayOutputStream();
		signService.saveSignatures(read, signatures);
		assertSigners(signService.readSignedData(content(XML),
				new ByteArrayInputStream(signatures.toByteArray())), true);
		assertSigners(signService.readSignedData(content(XML.replace("100.00", "1000.00")),
				new ByteArrayInputStream(signatures.toByteArray())), false);
	}

	@Test
	public void changedElementFailsVerification() throws Exception {
		// One saved, doubly signed document is the base for every edit below.
		String text = FileUtils.readFileToString(save(signTwice()), "UTF-8");
		// The edits hit element text, text inside an escaped attribute value, and a root
		// attribute, all inside the signed root.
		for (String[] change : new String[][] { { "100.00", "900.00" }, { "Peña", "Pena" },
				{ "version=\"3.2\"", "version=\"3.3\"" } }) {
			// Guards against a no-op replace: if saving had re-encoded the value, the edit would
			// change nothing and the failure check would prove nothing.
			assertTrue(text.contains(change[0]));
			File changed = tmp.newFile("changed" + System.nanoTime() + ".xml");
			FileUtils.writeStringToFile(changed, text.replace(change[0], change[1]), "UTF-8");
			assertSigners(signService.readSignedData(changed.getPath()), false);
		}
		// the saved text read again still verifies, comments outside the root included
		File same = tmp.newFile("same.xml");
		FileUtils.writeStringToFile(same, text.replace("<!-- invoice -->", "<!-- other -->"), "UTF-8");
		assertSigners(signService.readSignedData(same.getPath()), true);
	}

	@Test
	public void viewsNameTheSigners() throws Exception {
		SignedData read = signService.readSignedData(save(signTwice()).getPath());
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		// The nulls are passed as shown; the test checks only that both common names appear in the
		// page.
		signService.exportToHTML(read, html, null, null);
		String page = html.toString("UTF-8");
		assertTrue(page, page.contains("Alice XML") && page.contains("Bob XML"));
		html = new ByteArrayOutputStream();
		signService.verifyToHTML(read, html, null);
		page = html.toString("UTF-8");
		assertTrue(page, page.contains("Alice XML") && page.contains("Bob XML"));
		// The validity phrase must appear twice, once per signature.
		assertEquals(2, SignatureServiceTest.count(page, "valid (the signed data is unchanged)"));
	}

	@Test
	public void timestampAndOcspKeptAsXadesProperties() throws Exception {
		SignedData sd = signTwice();
		SignatureCertificateChain sig = sd.getSignatures()[0];
		// added to Alice's signature after Bob signed: both stay valid
		StandInCA ca = new StandInCA("XML Services Root");
		// The token covers Alice's signature value and is added after Bob signed; assertSigners
		// then shows neither signature covers these properties.
		sig.addTimestampTokenAttribute(token(ca, sig.getSignature()));
		sig.addCertificateStatusAttribute(goodStatus(ca, sig.getMainCertificateChain()));
		assertSigners(sd, true);

		// After the file round trip the token must still match the signature bytes and verify, and
		// the status must read as good for Alice.
		SignedData read = signService.readSignedData(save(sd).getPath());
		assertSigners(read, true);
		SignatureCertificateChain readSig = read.getSignatures()[0];
		TimestampTokenCertificateChain[] tokens = readSig.getTimestampTokenAttributes();
		assertEquals(1, tokens.length);
		assertTrue(tokens[0].checkTimestampedData(readSig.getSignature()));
		assertTrue(tokens[0].verify());
		assertEquals("XML TSA", tokens[0].getSubjectCommonName());
		assertEquals(1, readSig.getMainCertificateStatusAttribute().length);
		assertTrue(readSig.getMainCertificateStatusAttribute()[0].getStatus(readSig) instanceof GoodStatus);
		// The OCSP response names only Alice's certificate, so asking it about Bob's signature
		// gives none, and Bob's signature has no time stamp.
		assertEquals(0, readSig.getCertificateStatusAttribute(read.getSignatures()[1]).length);
		assertEquals(0, read.getSignatures()[1].getTimestampTokenAttributes().length);
	}

	/**
	 * Builds a token as a TSA would: a fresh key certified by ca, a SHA-1 imprint of data, a fixed
	 * policy and serial 7, with the TSA chain embedded because the request sets setCertReq.
	 */
	static TimestampTokenCertificateChain token(StandInCA ca, byte[] data) throws Exception {
		KeyPair keys = StandInCA.newKeyPair();
		X509Certificate tsa = ca.issueTSA("CN=XML TSA, O=Syrinex Tests, C=ES", keys.getPublic());
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(keys.getPrivate(), tsa,
				TSPAlgorithms.SHA1, "2.999.1");
		// The "BC" provider lookup relies on TestSigners having registered BouncyCastle through
		// getCMSContentService.
		gen.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(ca.chainOf(tsa))), "BC"));
		TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
		reqGen.setCertReq(true);
		// The imprint must be SHA-1 to match the algorithm given to the generator and to the
		// request.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
		return new TimestampTokenCertificateChainImpl(gen.generate(reqGen.generate(TSPAlgorithms.SHA1, digest),
				BigInteger.valueOf(7), new Date(), "BC"));
	}

	/**
	 * Makes an OCSP basic response for chain[0], signed by a fresh OCSP signer key with that
	 * signer's chain attached.
	 */
	static OCSPResponseCertificateChainImpl goodStatus(StandInCA ca, X509Certificate[] chain) throws Exception {
		KeyPair keys = StandInCA.newKeyPair();
		X509Certificate signer = ca.issueOCSPSigner("CN=XML OCSP, O=Syrinex Tests, C=ES", keys.getPublic());
		BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(keys.getPublic());
		// The certificate is identified by its issuer chain[1] and its own serial; a null status
		// is how the BouncyCastle generator records good.
		gen.addResponse(new CertificateID(CertificateID.HASH_SHA1, chain[1], chain[0].getSerialNumber()), null);
		return new OCSPResponseCertificateChainImpl(gen.generate("SHA1WithRSA", keys.getPrivate(),
				ca.chainOf(signer), new Date(), "BC"));
	}
}
