/*
 * Tests long-term signing against a StandInServer started once for the class, which acts as
 * time-stamp authority and OCSP responder and keeps a token count for each subscriber. setUp must
 * run first: it starts the server, gets the signature service and registers the shared signer,
 * whose key store sits in the class-level temporary folder. tearDown stops the server. Tests sign
 * DATA or XML, often round-trip the result through saveAndRead, and pass each signature to
 * assertStamped, which checks that it verifies and carries exactly one token over its value. The
 * server and its token counts are shared by all tests, so counts are read just before the step
 * that uses them.
 */
package com.syrinex.crypto.signature.timestamp;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.TestSigners;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;
import com.syrinex.crypto.signature.utils.SignatureUtils;
import com.syrinex.crypto.signature.utils.multisigner.MultiSigner;
import com.syrinex.crypto.utils.signatureUtils;
import com.syrinex.standin.StandInCA;
import com.syrinex.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Long-term signatures, time stamps, identity checks, and batch and signatureUtils signing, with
 * the stand-in time-stamp and OCSP services.
 */
public class LongTermSignatureTest {

	/**
	 * The folder is created before setUp and removed after the last test; register and the
	 * external-store test keep their key stores in it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is the service name used both for subscribing users in register and for building every
	 * TimestampServerImpl here, so the two must match.
	 */
	static final String SERVICE = StandInServer.DEFAULT_SERVICE;
	/**
	 * The key password used for every store that TestSigners creates, shown here as a char array
	 * for the signing calls.
	 */
	static final char[] PW = TestSigners.KEY_PW.toCharArray();
	static final byte[] DATA = "Long-term contract\r\n".getBytes();
	static final byte[] XML = "<?xml version=\"1.0\"?>\r\n<contract>Long-term</contract>\r\n".getBytes();

	/**
	 * Set once in setUp and read by every test; tests must not replace them.
	 */
	static StandInServer server;
	static SignatureService signService;
	static TimestampService tsService;
	static PrivateKeyCertificateChain signer;

	@BeforeClass
	public static void setUp() throws Exception {
		server = StandInServer.startForTests();
		signService = CryptoServiceProvider.getSignatureService("LT Vendor", "LT-1");
		// register runs after the server has started because it needs the server's users CA and
		// subscribes the user on the server.
		signer = register("LT Signer");
		tsService = new TimestampServerImpl("LT Vendor", SERVICE);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	/** A user of the stand-in's users CA, subscribed to the service with its certificate. */
	static PrivateKeyCertificateChain register(String cn) throws Exception {
		// Passing the server's users CA issues the certificate under a CA the service knows;
		// without it the service refuses the signer, as the second test shows.
		PrivateKeyCertificateChain user = TestSigners.open(TestSigners.newStore(tmp.getRoot(), cn, server.getUsersCA()));
		// The subscription password is "pw-" plus the common name, and it grants 100 tokens, so
		// the signer logs in as "LT Signer" / "pw-LT Signer".
		server.addUser(cn, "pw-" + cn, user.getMainCertificate(), SERVICE, 100);
		return user;
	}

	static InputStream in(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	/**
	 * Writes with saveSignedData and reads back with readSignedData, so tests check what survives
	 * encoding and not only the objects held in memory.
	 */
	static SignedData saveAndRead(SignedData sd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signService.saveSignedData(sd, out);
		return signService.readSignedData(in(out.toByteArray()));
	}

	/** The single signature verifies and carries one token made over its value. */
	static TimestampTokenCertificateChain assertStamped(SignatureCertificateChain sig) {
		assertTrue(sig.verify());
		assertEquals(1, sig.getTimestampTokenAttributes().length);
		TimestampTokenCertificateChain token = sig.getTimestampTokenAttributes()[0];
		assertTrue(token.checkTimestampedData(sig.getSignature()));
		return token;
	}

	/**
	 * The token and the statuses are checked only after saveAndRead, so they must be written into
	 * the saved form.
	 */
	@Test
	public void longTermSignatureKeepsTokenAndStatusesThroughSaveAndRead() throws Exception {
		SignedData sd = signService.initSignedData(in(DATA), "contract.txt");
		sd.addLongTermSignature(signer, PW, tsService);
		SignatureCertificateChain sig = saveAndRead(sd).getSignatures()[0];
		TimestampTokenCertificateChain token = assertStamped(sig);
		assertTrue(sig instanceof TimestampedSignatureCertificateChain);
		TimestampedSignatureCertificateChain stamped = (TimestampedSignatureCertificateChain) sig;
		// The token's own fields and the accessors of TimestampedSignatureCertificateChain must
		// agree, including the serial number compared as its decimal string.
		assertEquals(token.getTimestamp(), stamped.getTimestampDate());
		assertEquals(token.getSerialNumber().toString(), stamped.getTimeStampSerialNumber());
		assertArrayEquals(token.getCurrentHash(), stamped.getCurrentHash());
		assertEquals(server.getTSACertificate(), stamped.getTimestampChain().getMainCertificate());
		// the signer's and its CA's status, both from the OCSP responder
		assertEquals(1, sig.getMainCertificateStatusAttribute().length);
		// Statuses are expected for the signer's certificate and for its issuer chain, one each.
		assertEquals(1, sig.getCertificateStatusAttribute(sig.getIssuerCertificateChain()).length);
		// A stamped signature takes its date from the token's time.
		assertEquals(token.getTimestamp(), SignatureUtils.getSignatureDate(sig));
		assertEquals(SignatureUtils.IDENTITY_OK, SignatureUtils.checkIdentity(sig));
	}

	@Test
	public void longTermSignatureWithoutATimeStampSaysWhy() throws Exception {
		SignedData sd = signService.initSignedData(in(DATA), "contract.txt");
		try {
			// This store is made without the users CA and is never registered, so the service
			// refuses the time-stamp request with AuthorizationException.
			sd.addLongTermSignature(TestSigners.open(TestSigners.newStore(tmp.getRoot(), "LT Unknown")), PW, tsService);
			fail("a refused time stamp was not reported");
		} catch (AuthorizationException expected) {
		}
		// Port 1 on the loopback address, where the test expects no answer, so the request fails
		// with CommunicationException rather than an authorization error.
		server.addService("LT Unreachable", "http://127.0.0.1:1/tsa");
		try {
			sd.addLongTermSignature(signer, PW, new TimestampServerImpl("LT Vendor", "LT Unreachable"));
			fail("an unreachable time-stamp service was not reported");
		} catch (CommunicationException expected) {
		}
	}

	@Test
	public void addTimestampByUsernameStampsTheSignature() throws Exception {
		// Starts from a CMS simple signature and adds the token afterwards with an explicit login,
		// without addLongTermSignature.
		SignedData sd = signService.initSignedData(in(DATA), "contract.txt", "CMS");
		SignatureCertificateChain sig = sd.addSimpleSignature(signer, PW);
		// The count is read just before the request; for example 97 before gives 96 after, because
		// exactly one token is used.
		int before = server.getAvailableTokens("LT Signer");
		TimestampTokenCertificateChain token = SignatureUtils.addTimestamp(sig, tsService, "LT Signer",
				"pw-LT Signer".toCharArray());
		assertEquals(before - 1, server.getAvailableTokens("LT Signer"));
		assertEquals(token.getSerialNumber(), assertStamped(sig).getSerialNumber());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		signService.saveSignedData(sd, out);
		// The CMS format has to be named again when reading back, matching the format given to
		// initSignedData.
		assertStamped(signService.readSignedData(in(out.toByteArray()), "CMS").getSignatures()[0]);
	}

	@Test(expected = AuthorizationException.class)
	public void requestTSTokenWithWrongPasswordIsRefused() throws Exception {
		SignatureUtils.requestTSToken(DATA, tsService, "LT Signer", "wrong".toCharArray());
	}

	@Test
	public void checkIdentityOfARevokedSigner() throws Exception {
		PrivateKeyCertificateChain revoked = register("LT Revoked");
		// Revokes the certificate at a time before the signature, so the status gathered by
		// convertToLongTerm reports it as revoked.
		server.revoke(revoked.getMainCertificate(), StandInCA.now(-1), 1);
		SignedData sd = signService.initSignedData(in(DATA), "contract.txt");
		SignatureCertificateChain sig = sd.addSimpleSignature(revoked, PW);
		SignatureUtils.convertToLongTerm(sig, tsService, "LT Revoked", "pw-LT Revoked".toCharArray());
		assertEquals(SignatureUtils.IDENTITY_REVOKED, SignatureUtils.checkIdentity(saveAndRead(sd).getSignatures()[0]));
	}

	@Test
	public void checkIdentityOfAnExpiredSigner() throws Exception {
		StandInCA ca = server.getUsersCA();
		KeyPair keys = StandInCA.newKeyPair();
		// Validity runs from StandInCA.now(-30) to StandInCA.now(-1), so the certificate has
		// already expired when it signs; no OCSP subscription is needed for this check.
		X509Certificate cert = ca.issue("CN=LT Expired, O=Syrinex Tests, C=ES", keys.getPublic(),
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, false, -1, StandInCA.now(-30), StandInCA.now(-1));
		PrivateKeyCertificateChain expired = TestSigners.open(TestSigners.writeStore(tmp.getRoot(), "LT Expired", keys,
				ca.chainOf(cert)));
		SignedData sd = signService.initSignedData(in(DATA), "contract.txt");
		SignatureCertificateChain sig = sd.addSimpleSignature(expired, PW);
		assertEquals(SignatureUtils.IDENTITY_EXPIRED, SignatureUtils.checkIdentity(sig));
	}

	@Test
	public void multiSignerWithTheServiceStampsEveryItem() throws Exception {
		// The multi-signer gets the time-stamp service, so each item gets a token as well as a
		// signature.
		MultiSigner multiSigner = SignatureUtils.getMultiSigner(signService, tsService);
		multiSigner.initialize(signer, PW);
		Content[] contents = new Content[3];
		for (int i = 0; i < contents.length; i++) {
			contents[i] = CryptoServiceProvider.getCMSContentService().buildCMSContent(in(("item " + i).getBytes()));
		}
		SignedData[] result;
		try {
			result = multiSigner.sign(contents);
		} finally {
			// finalize runs even when sign throws, so the multi-signer is released after
			// initialize in every case.
			multiSigner.finalize();
		}
		assertEquals(3, result.length);
		for (SignedData sd : result) {
			SignatureCertificateChain sig = sd.getSignatures()[0];
			assertStamped(sig);
			assertEquals(1, sig.getMainCertificateStatusAttribute().length);
		}
	}

	/**
	 * A fresh signatureUtils for each call, with the vendor and code used for signService and the
	 * key password under test.
	 */
	static signatureUtils utils(String keyPassword) {
		signatureUtils utils = new signatureUtils();
		utils.setVendorName("LT Vendor");
		utils.setSoftCode("LT-1");
		utils.setPaswordCertificate(keyPassword);
		return utils;
	}

	@Test
	public void signedDocumentInEveryOutputReadsBackWithAToken() throws Exception {
		// Indexed by the format number passed to signedDocument; for OUT_P7S the entry is not
		// read, because that output is read as a detached signature alongside XML.
		String[] readFormats = { "S/MIME", "HTML - S/MIME", "S/MIME", null, "XMLDSig" }; // by OUT_ value
		for (int format = 0; format < readFormats.length; format++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A return of 0 means success; any other code fails here before reading.
			assertEquals(0, utils(TestSigners.KEY_PW).signedDocument(in(XML), "doc.xml", signer, format, out));
			// A detached signature needs the original content passed next to it, while the other
			// outputs are read from the output alone in their named format.
			SignedData sd = format == signatureUtils.OUT_P7S
					? signService.readSignedData(in(XML), "doc.xml", in(out.toByteArray()))
					: signService.readSignedData(in(out.toByteArray()), readFormats[format]);
			assertStamped(sd.getSignatures()[0]);
		}
	}

	@Test
	public void signedDocumentByExternalStoreReadsBackWithAToken() throws Exception {
		// The key store file the test expects newStore to have written for LT Signer in setUp.
		File store = new File(tmp.getRoot(), "LT_Signer.uber");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, utils(TestSigners.KEY_PW).signedDocumentByExternaStore(in(XML), "doc.xml",
				TestSigners.STORE_PW, store.getPath(), out));
		assertStamped(signService.readSignedData(in(out.toByteArray()), "HTML - S/MIME").getSignatures()[0]);
	}

	@Test
	public void signedDocumentGives3ForAWrongKeyPassword() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Code 3 reports the wrong key password, and nothing may be written to out.
		assertEquals(3, utils("wrong").signedDocument(in(DATA), "doc.txt", signer, signatureUtils.OUT_CMS, out));
		assertEquals(0, out.size());
	}
}
