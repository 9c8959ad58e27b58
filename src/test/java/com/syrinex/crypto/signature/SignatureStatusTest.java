/*
 * Signs with certificates from a StandInServer's users CA, revokes some of them on that server,
 * and checks the results through OCSP answers kept in signatures, verify pages and
 * SignatureUtils.checkIdentity. Helpers sign fresh CMS or S/MIME data and save and reread it, so
 * checks run on parsed signatures. Other helpers add an OCSP answer for the signer's own chain or
 * attach a time-stamp token built locally with BouncyCastle. The server is started once for the
 * class and stopped after it.
 */
package com.syrinex.crypto.signature;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampTokenCertificateChainImpl;
import com.syrinex.crypto.signature.utils.SignatureUtils;
import com.syrinex.standin.StandInCA;
import com.syrinex.standin.StandInServer;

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

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Certificate status in signatures: OCSP responses kept in them and identity checks. */
public class SignatureStatusTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] DATA = "Signed text\r\n".getBytes();
	static final char[] PW = TestSigners.KEY_PW.toCharArray();
	static final long HOUR = 3600 * 1000L;
	static final String GOOD = "valid (the certificate was good)", REVOKED = "NOT VALID (the certificate was revoked)";

	static StandInServer server;
	static SignatureService signService;
	static OCSPService ocsp;
	static PrivateKeyCertificateChain alice, mallory;
	/**
	 * One, two and three hours back: MALLORY_REVOKED falls after STAMPED and CAROL_REVOKED before
	 * it, which decides the two time-stamp cases.
	 */
	static final Date MALLORY_REVOKED = ago(1), STAMPED = ago(2), CAROL_REVOKED = ago(3);

	@BeforeClass
	public static void setUp() throws Exception {
		server = StandInServer.startForTests();
		signService = CryptoServiceProvider.getSignatureService("Test Vendor", "OCSP-TEST");
		ocsp = CryptoServiceProvider.getOCSPService();
		alice = signer("Alice Good");
		mallory = signer("Mallory Revoked");
		// Revoked once for the class, so every test signing as Mallory sees this revocation.
		server.revoke(mallory.getMainCertificate(), MALLORY_REVOKED, CRLReason.keyCompromise);
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	static PrivateKeyCertificateChain signer(String cn) throws Exception {
		// Issued under the server's users CA, the same CA whose certificates the server revokes
		// and answers status requests for.
		return TestSigners.open(TestSigners.newStore(tmp.getRoot(), cn, server.getUsersCA()));
	}

	static Date ago(int hours) {
		// Rounds down to a whole second, e.g. 5,000,123 ms becomes 5,000,000 ms, because these
		// dates are compared with assertEquals against times read back from a token and an OCSP
		// answer; hours * HOUR is computed as a long.
		return new Date((System.currentTimeMillis() - hours * HOUR) / 1000 * 1000);
	}

	static SignedData sign(String format, PrivateKeyCertificateChain key) throws Exception {
		SignedData sd = signService.initSignedData(new ByteArrayInputStream(DATA), "doc.txt", format);
		sd.addSimpleSignature(key, PW);
		return sd;
	}

	/**
	 * Writes to a uniquely named file and reads it back by path, so the returned first signature
	 * comes from the encoded form and must still verify.
	 */
	static SignatureCertificateChain saveAndRead(SignedData sd, String ext) throws Exception {
		File file = tmp.newFile("signed" + System.nanoTime() + ext);
		OutputStream out = new FileOutputStream(file);
		signService.saveSignedData(sd, out);
		out.close();
		SignatureCertificateChain sig = signService.readSignedData(file.getPath()).getSignatures()[0];
		assertTrue(sig.verify());
		return sig;
	}

	static void addStatus(SignatureCertificateChain sig) throws Exception {
		// The signature is itself a CertificateChain, so the OCSP query covers the signer's own
		// chain and the answer is stored in that signature.
		sig.addCertificateStatusAttribute(ocsp.checkCertificatesStatus(new CertificateChain[] { sig }));
	}

	/** A time-stamp token over the signature value, by a TSA of the stand-in's root CA. */
	static void addToken(SignatureCertificateChain sig, Date time) throws Exception {
		StandInCA ca = server.getCA();
		KeyPair keys = StandInCA.newKeyPair();
		// The TSA certificate comes from the server's root CA, not from the users CA that issued
		// the signers.
		X509Certificate tsa = ca.issueTSA("CN=Test TSA, O=Syrinex Tests, C=ES", keys.getPublic());
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(keys.getPrivate(), tsa, TSPAlgorithms.SHA1, "2.999.2");
		gen.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(ca.chainOf(tsa))), "BC"));
		TimeStampRequestGenerator req = new TimeStampRequestGenerator();
		req.setCertReq(true);
		// The token's message imprint is the SHA-1 hash of the signature value, matching the SHA1
		// algorithm named in the request; genTime is the given date and the serial is 1.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(sig.getSignature());
		sig.addTimestampTokenAttribute(new TimestampTokenCertificateChainImpl(gen.generate(
				req.generate(TSPAlgorithms.SHA1, digest), BigInteger.ONE, time, "BC")));
	}

	static String verifyHtml(PrivateKeyCertificateChain key) throws Exception {
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		// Verifies a freshly signed CMS object that was never saved.
		signService.verifyToHTML(sign("CMS", key), html, null);
		return html.toString("UTF-8");
	}

	@Test
	public void statusAttributeReadsBackAfterSave() throws Exception {
		for (String[] f : new String[][] { { "S/MIME", ".eml" }, { "CMS", ".p7s" } }) {
			SignedData sd = sign(f[0], alice);
			addStatus(sd.getSignatures()[0]);
			SignatureCertificateChain sig = saveAndRead(sd, f[1]);
			CertificateStatusCertificateChain[] status = sig.getMainCertificateStatusAttribute();
			assertEquals(f[0], 1, status.length);
			assertTrue(status[0].verify());
			// The kept answer is signed by the server's OCSP signer certificate and reports the
			// signature's certificate as good.
			assertEquals(server.getOCSPSignerCertificate(), status[0].getMainCertificate());
			assertTrue(status[0].getStatus(sig) instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
			// A certificate other than the one queried has no kept answer.
			assertEquals(0, sig.getCertificateStatusAttribute(mallory).length);
		}
	}

	@Test
	public void verifyToHTMLGivesIdentityPerSigner() throws Exception {
		String good = verifyHtml(alice);
		assertTrue(good, good.contains("Alice Good") && good.contains(GOOD));
		assertFalse(good.contains(REVOKED));
		String revoked = verifyHtml(mallory);
		assertTrue(revoked, revoked.contains("Mallory Revoked") && revoked.contains(REVOKED));
		// For one signer, the good and revoked texts never appear together.
		assertFalse(revoked.contains(GOOD));
	}

	@Test
	public void verifyToHTMLRefusesACertificateNotYetValid() throws Exception {
		KeyPair keys = StandInCA.newKeyPair();
		// Issued with a validity window from StandInCA.now(1) to StandInCA.now(30), which the
		// verify page must report as outside the certificate's validity.
		X509Certificate cert = server.getUsersCA().issue("CN=Nora Not Yet, O=Syrinex Tests, C=ES", keys.getPublic(),
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, false, -1, StandInCA.now(1), StandInCA.now(30));
		// writeStore stores the given key pair and chain, so the signer uses exactly this
		// certificate.
		String html = verifyHtml(TestSigners.open(TestSigners.writeStore(tmp.getRoot(), "Nora Not Yet", keys,
				server.getUsersCA().chainOf(cert))));
		assertTrue(html, html.contains("Nora Not Yet") && html.contains("NOT VALID (the certificate had expired or was not yet valid)"));
		assertFalse(html.contains(GOOD));
	}

	@Test
	public void checkIdentityWithoutTimeStamp() throws Exception {
		// With neither a token nor a kept answer, identity is judged now: Alice's certificate is
		// good and Mallory's is revoked.
		assertEquals(SignatureUtils.IDENTITY_OK, SignatureUtils.checkIdentity(sign("CMS", alice).getSignatures()[0]));
		assertEquals(SignatureUtils.IDENTITY_REVOKED,
				SignatureUtils.checkIdentity(sign("CMS", mallory).getSignatures()[0]));
	}

	@Test
	public void timeStampedSignatureIsCheckedAtItsTime() throws Exception {
		// revoked after the time stamp: the identity held when signing
		SignedData sd = sign("CMS", mallory);
		addToken(sd.getSignatures()[0], STAMPED);
		SignatureCertificateChain sig = saveAndRead(sd, ".p7s");
		assertTrue(sig instanceof TimestampedSignatureCertificateChain);
		// The signature date is the token's genTime. Mallory was revoked an hour after it, so the
		// identity still checks as OK, while the plain status check reports the revocation with
		// its exact time.
		assertEquals(STAMPED, SignatureUtils.getSignatureDate(sig));
		assertEquals(SignatureUtils.IDENTITY_OK, SignatureUtils.checkIdentity(sig));
		assertEquals(MALLORY_REVOKED, ((RevokedStatus) sig.checkMainCertificateStatus()).getRevocationTime());

		// a kept OCSP answer newer than the time stamp is used instead of asking the server, which
		// now knows of a revocation before the time stamp
		PrivateKeyCertificateChain carol = signer("Carol Kept Status");
		// Both Carol objects get their OCSP answer before the revocation below, so each keeps a
		// good answer.
		sd = sign("CMS", carol);
		addStatus(sd.getSignatures()[0]);
		addToken(sd.getSignatures()[0], STAMPED);
		SignedData plain = sign("CMS", carol);
		addStatus(plain.getSignatures()[0]);
		// CAROL_REVOKED is three hours ago, an hour before STAMPED.
		server.revoke(carol.getMainCertificate(), CAROL_REVOKED, CRLReason.keyCompromise);
		sig = saveAndRead(sd, ".p7s");
		assertEquals(SignatureUtils.IDENTITY_OK, SignatureUtils.checkIdentity(sig));
		assertTrue(sig.checkMainCertificateStatus() instanceof GoodStatus);
		// without a time stamp the kept answer is older than the check date (now): the server answers
		assertEquals(SignatureUtils.IDENTITY_REVOKED, SignatureUtils.checkIdentity(saveAndRead(plain, ".p7s")));
	}
}
