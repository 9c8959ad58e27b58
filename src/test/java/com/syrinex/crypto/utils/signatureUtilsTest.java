/*
 * Tests signatureUtils signing and verification without time stamps, using one key store created
 * in setUp from an unregistered CA and a signature service built with the same vendor and code
 * that utils is given. Outputs are read back through signService and checked with assertSignedBy;
 * ALTERED, one character longer than DATA, shows that a changed document fails.
 */
package com.syrinex.crypto.utils;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.TestSigners;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** signatureUtils without time stamps: singleSignedDocument and verifyExternal. */
public class signatureUtilsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] DATA = "Contract text\r\n".getBytes();
	static final byte[] ALTERED = "Contract text!\r\n".getBytes();

	static File store;
	static signatureUtils utils;
	static SignatureService signService;

	@BeforeClass
	public static void setUp() throws Exception {
		// Made without a CA argument; these tests need no server, so the store's CA is not checked
		// against any service.
		store = TestSigners.newStore(tmp.getRoot(), "Utils Signer");
		utils = new signatureUtils();
		utils.setVendorName("Utils Vendor");
		utils.setSoftCode("UTILS-1");
		signService = CryptoServiceProvider.getSignatureService("Utils Vendor", "UTILS-1");
	}

	static InputStream in(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	static void assertSignedBy(SignedData sd) {
		SignatureCertificateChain sig = sd.getSignatures()[0];
		assertTrue(sig.verify());
		assertEquals("Utils Signer", sig.getSubjectCommonName());
	}

	@Test
	public void singleSignedDocumentWritesReadableSignatures() throws Exception {
		ByteArrayOutputStream p7s = new ByteArrayOutputStream();
		// OUT_P7S writes only the detached signature, so reading it needs the document passed as
		// well.
		assertEquals(0, utils.singleSignedDocument(in(DATA), "doc.txt", TestSigners.open(store),
				TestSigners.KEY_PW, signatureUtils.OUT_P7S, p7s));
		assertSignedBy(signService.readSignedData(in(DATA), "doc.txt", in(p7s.toByteArray()), "CMS"));
		// The same signature read against ALTERED must not verify.
		assertFalse(signService.readSignedData(in(ALTERED), "doc.txt", in(p7s.toByteArray()), "CMS")
				.getSignatures()[0].verify());

		ByteArrayOutputStream smime = new ByteArrayOutputStream();
		// The trailing argument names the S/MIME format for the output, which reads back with no
		// format given.
		assertEquals(0, utils.singleSignedDocument(in(DATA), "doc.txt", TestSigners.open(store),
				TestSigners.KEY_PW, signatureUtils.OUT_SMIME, smime, "S/MIME"));
		assertSignedBy(signService.readSignedData(in(smime.toByteArray())));
	}

	@Test
	public void singleSignedDocumentGives3ForWrongKeyPassword() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(3, utils.singleSignedDocument(in(DATA), "doc.txt", TestSigners.open(store),
				"wrong", signatureUtils.OUT_P7S, out));
		// Code 3 for a wrong key password leaves the output empty.
		assertEquals(0, out.size());
	}

	@Test
	public void verifyExternalChecksDetachedSmime() throws Exception {
		SignedData sd = signService.initSignedData(in(DATA), "doc.txt");
		sd.addSimpleSignature(TestSigners.open(store), TestSigners.KEY_PW.toCharArray());
		ByteArrayOutputStream sigs = new ByteArrayOutputStream();
		// saveSignatures writes only the signatures, so verifyExternal gets the content as a
		// separate stream.
		signService.saveSignatures(sd, sigs);
		byte[] p7s = sigs.toByteArray();
		// verifyExternal gives 1 when the signature matches the data, 0 when the data differ, and
		// 2 when the input holds no signature it can read.
		assertEquals(1, utils.verifyExternal(in(p7s), in(DATA), "doc.txt"));
		assertEquals(0, utils.verifyExternal(in(p7s), in(ALTERED), "doc.txt"));
		assertEquals(2, utils.verifyExternal(in("no signature".getBytes()), in(DATA), "doc.txt"));
	}
}
