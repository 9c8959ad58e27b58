/*
 * Tests the OCSP client against a server started once for the class. The server serves CAs, OCSP
 * responders of several behaviours and a responder list service, and counts the requests each
 * responder gets. reset() restores the responder choice and the list service after each test so
 * that shared state does not leak between tests. The fallback and cache tests each use a freshly
 * issued CA, because the client remembers responders per issuer across calls.
 */
package com.syrinex.crypto.certificate.status;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPResponder;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.TestSigners;
import com.syrinex.standin.StandInCA;
import com.syrinex.standin.StandInServer;

import java.net.URL;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.UnknownStatus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OCSP client against the stand-in OCSP services. */
public class OCSPServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	// OCSP times are whole seconds
	static final Date REVOKED_AT = new Date((System.currentTimeMillis() - 3600 * 1000L) / 1000 * 1000);

	static StandInServer server;
	static OCSPService ocsp;
	static CertificateChain good, revoked, unknown;

	@BeforeClass
	public static void setUp() throws Exception {
		server = StandInServer.startForTests();
		ocsp = CryptoServiceProvider.getOCSPService();
		good = user(server.getUsersCA(), "Good User");
		revoked = user(server.getUsersCA(), "Revoked User");
		server.revoke(revoked.getMainCertificate(), REVOKED_AT, CRLReason.keyCompromise);
		// a serial the users CA never issued: its responder does not know it
		X509Certificate stranger = new StandInCA("Other CA").issueUser("CN=Stranger", StandInCA.newKeyPair().getPublic());
		// The chain pairs the stranger with the users CA certificate, so the client sends the
		// request to that CA's responder.
		unknown = new CertificateChainImpl(new X509Certificate[] { stranger, server.getUsersCA().getCertificate() });
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	@After
	public void reset() {
		// Restores the defaults that the fallback and cache tests change, since every test shares
		// the server.
		server.setOCSPResponders(StandInServer.OCSP_GOOD);
		server.setOCSPListAvailable(true);
	}

	static CertificateChain user(StandInCA ca, String cn) throws Exception {
		return new CertificateChainImpl(ca.chainOf(ca.issueUser("CN=" + cn + ", O=Syrinex Tests, C=ES",
				StandInCA.newKeyPair().getPublic())));
	}

	/** A users CA that the stand-in serves and that no earlier call put in the responder cache. */
	static StandInCA newServedCA(String cn) throws Exception {
		// The nanoTime suffix makes each name new, and addIssuer has the server serve the CA.
		StandInCA ca = server.getCA().issueSubCA(cn + " " + System.nanoTime());
		server.addIssuer(ca);
		return ca;
	}

	static void assertRevoked(RevokedStatus status) {
		assertEquals(REVOKED_AT, status.getRevocationTime());
		assertEquals(CRLReason.keyCompromise, status.getRevocationReason());
	}

	@Test
	public void goodRevokedAndUnknownInOneRequest() throws Exception {
		OCSPResponseCertificateChain resp = ocsp.checkCertificatesStatus(new CertificateChain[] { good, revoked, unknown });
		// One response covers all three certificates and is signed by the server's OCSP signer
		// certificate.
		assertTrue(resp.verify());
		assertTrue(resp.isValidForOCSPSigning());
		assertEquals(server.getOCSPSignerCertificate(), resp.getMainCertificate());
		assertTrue(resp.getStatus(good) instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
		assertRevoked((RevokedStatus) resp.getStatus(revoked));
		assertTrue(resp.getStatus(unknown) instanceof com.syrinex.crypto.certificate.status.data.UnknownStatus);
		// A certificate that was not in the request has no status, so null is expected.
		assertNull(resp.getStatus(user(server.getUsersCA(), "Not Asked")));
		// The response date must lie within a minute of now.
		assertTrue(Math.abs(resp.getStatusDate().getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(resp.getStatus(good).getStatusDate() != null);
		assertTrue(resp.getEncoded().length > 0);
	}

	@Test
	public void checkMainCertificateStatus() throws Exception {
		assertTrue(good.checkMainCertificateStatus() instanceof GoodStatus);
		// Unlike resp.getStatus, this path returns BouncyCastle status objects: the revoked status
		// is cast to the BouncyCastle class, and UnknownStatus is the imported BouncyCastle type.
		org.bouncycastle.ocsp.RevokedStatus rev = (org.bouncycastle.ocsp.RevokedStatus) revoked.checkMainCertificateStatus();
		assertEquals(REVOKED_AT, rev.getRevocationTime());
		assertEquals(CRLReason.keyCompromise, rev.getRevocationReason());
		assertTrue(unknown.checkMainCertificateStatus() instanceof UnknownStatus);
	}

	@Test
	public void certificateUtilAsksTheOCSPService() throws Exception {
		X509Certificate issuer = server.getUsersCA().getCertificate();
		assertTrue(CertificateUtil.checkCertificateStatus(good.getMainCertificate(), issuer) instanceof GoodStatus);
		org.bouncycastle.ocsp.RevokedStatus rev = (org.bouncycastle.ocsp.RevokedStatus) CertificateUtil
				.checkCertificateStatus(revoked.getMainCertificate(), issuer);
		assertEquals(REVOKED_AT, rev.getRevocationTime());
		assertEquals(CRLReason.keyCompromise, rev.getRevocationReason());
		assertTrue(CertificateUtil.checkCertificateStatus(unknown.getMainCertificate(), issuer) instanceof UnknownStatus);
	}

	@Test
	public void signedRequest() throws Exception {
		PrivateKeyCertificateChain requester = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "Requester",
				server.getUsersCA()));
		// The counter is read first so that the check holds whatever requests earlier tests made;
		// exactly one signed request is expected.
		int signed = server.getSignedOCSPRequests();
		OCSPResponseCertificateChain resp = ocsp.checkCertificatesStatus(new CertificateChain[] { good, revoked },
				requester, TestSigners.KEY_PW.toCharArray());
		assertEquals(signed + 1, server.getSignedOCSPRequests());
		assertTrue(resp.getStatus(good) instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
		assertRevoked((RevokedStatus) resp.getStatus(revoked));
		try {
			// A wrong key password must surface from the check itself as
			// UnrecoverableKeyException.
			ocsp.checkCertificatesStatus(new CertificateChain[] { good }, requester, "wrong".toCharArray());
			fail("wrong key password");
		}
		catch (UnrecoverableKeyException expected) {
		}
	}

	@Test(expected = CommunicationException.class)
	public void noResponderForAnUnknownIssuer() throws Exception {
		// The CA behind this user was never added to the server, so no responder can be found for
		// it.
		ocsp.checkCertificatesStatus(new CertificateChain[] { user(new StandInCA("Unserved CA"), "Nobody") });
	}

	/** The responders are listed in this order; the first answer is refused and the next one tried. */
	void refusedThenGood(String first) throws Exception {
		CertificateChain chain = user(newServedCA("Refusal CA"), "Refusal User");
		// The bad responder is listed first, so the client must try it, refuse its answer and move
		// on to the good one.
		server.setOCSPResponders(first, StandInServer.OCSP_GOOD);
		int firstCalls = server.getOCSPRequests(first), goodCalls = server.getOCSPRequests(StandInServer.OCSP_GOOD);
		OCSPResponseCertificateChain resp = ocsp.checkCertificatesStatus(new CertificateChain[] { chain });
		assertTrue(resp.getStatus(chain) instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
		assertEquals(server.getOCSPSignerCertificate(), resp.getMainCertificate());
		// Each responder is asked exactly once: the refused one is not retried and the good one is
		// not asked twice.
		assertEquals(firstCalls + 1, server.getOCSPRequests(first));
		assertEquals(goodCalls + 1, server.getOCSPRequests(StandInServer.OCSP_GOOD));
	}

	@Test
	public void signerWithoutOCSPSigningIsRefused() throws Exception {
		refusedThenGood(StandInServer.OCSP_BAD_SIGNER);
	}

	@Test
	public void expiredResponseIsRefused() throws Exception {
		refusedThenGood(StandInServer.OCSP_EXPIRED);
	}

	@Test
	public void unavailableResponderIsSkipped() throws Exception {
		refusedThenGood(StandInServer.OCSP_UNAVAILABLE);
	}

	@Test
	public void cacheAnswersWithTheListServiceDown() throws Exception {
		StandInCA ca = newServedCA("Cached CA");
		CertificateChain chain = user(ca, "Cached User");
		// This first call, made while the list service is up, puts the CA's responders in the
		// cache.
		assertTrue(ocsp.checkCertificatesStatus(new CertificateChain[] { chain }).getStatus(chain)
				instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
		server.setOCSPListAvailable(false);
		// A second user of the same CA needs no list lookup, so it is answered while the service
		// is down.
		CertificateChain other = user(ca, "Second Cached User");
		assertTrue(ocsp.checkCertificatesStatus(new CertificateChain[] { other }).getStatus(other)
				instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
		try { // an issuer not in the cache needs the list service
			CertificateChain uncached = user(newServedCA("Uncached CA"), "Uncached User");
			ocsp.checkCertificatesStatus(new CertificateChain[] { uncached });
			fail("list service down, nothing cached");
		}
		catch (CommunicationException expected) {
		}
	}

	@Test
	public void responderPostsARequest() throws Exception {
		X509Certificate[] chain = good.getMainCertificateChain();
		OCSPReqGenerator gen = new OCSPReqGenerator();
		// The ID names the issuer certificate and the user's serial number, hashed with SHA-1.
		gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, chain[1], chain[0].getSerialNumber()));
		OCSPResponder responder = new OCSPResponder("Stand-in", new URL(server.getOCSPURL() + "/"
				+ StandInServer.OCSP_GOOD));
		OCSPResp resp = responder.getOCSPResponse(gen.generate());
		// Status 0 is a successful OCSP response, and BouncyCastle reports a good certificate
		// status as null.
		assertEquals(0, resp.getStatus());
		assertNull(((BasicOCSPResp) resp.getResponseObject()).getResponses()[0].getCertStatus());
		try {
			// The unavailable responder's HTTP error must reach the caller as
			// CommunicationException.
			new OCSPResponder("Down", new URL(server.getOCSPURL() + "/" + StandInServer.OCSP_UNAVAILABLE))
					.getOCSPResponse(gen.generate());
			fail("HTTP 503");
		}
		catch (CommunicationException expected) {
		}
	}
}
