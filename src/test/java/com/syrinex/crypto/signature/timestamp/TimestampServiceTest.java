/*
 * Tests TimestampServerImpl and its responders against a StandInServer that setUp starts once,
 * with one subscriber, ts-user, who can log in by password or by the certificate of the user
 * store. The stranger store comes from a CA the server does not know and is used for the refusal
 * cases. Tests get a responder from tsService.getResponders(), then connect, request tokens and
 * disconnect on it. Because the responder, the server and its token and activation counters are
 * shared, tests disconnect after use and compare counts read at their own start.
 */
package com.syrinex.crypto.signature.timestamp;

import static org.junit.Assert.*;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.TestSigners;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.HttpURLConnTimestampResponder;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;
import com.syrinex.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The time-stamp service, its responders and the token checks. */
public class TimestampServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String SERVICE = StandInServer.DEFAULT_SERVICE;
	static final char[] PW = TestSigners.KEY_PW.toCharArray();

	static StandInServer server;
	static PrivateKeyCertificateChain user;
	static PrivateKeyCertificateChain stranger;
	static TimestampService tsService;

	@BeforeClass
	public static void setUp() throws Exception {
		server = StandInServer.startForTests();
		user = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "TS User", server.getUsersCA()));
		// issued by a CA the service does not know
		stranger = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "TS Stranger"));
		// Links the login name and password to the user's certificate, so both logins reach the
		// same subscription of 10 tokens.
		server.addUser("ts-user", "ts-secret", user.getMainCertificate(), SERVICE, 10);
		tsService = new TimestampServerImpl("Test Partner", SERVICE);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Every test that needs a responder takes the first one the service lists.
	 */
	static TimestampResponder responder() throws Exception {
		return tsService.getResponders()[0];
	}

	@Test
	public void respondersComeFromTheServiceThenFromTheCache() throws Exception {
		// The first call asks the server; the same URL is then expected from a new service built
		// while the server reports the service as unavailable.
		assertEquals(1, tsService.getResponders().length);
		assertEquals(server.getTimestampURL() + "/tsa", responder().getURL());
		server.setTimestampServiceAvailable(false);
		try {
			TimestampService cached = new TimestampServerImpl("Test Partner", SERVICE);
			assertEquals(responder().getURL(), cached.getResponders()[0].getURL());
		} finally {
			// Restored in finally because the server is shared, so a failed assertion does not
			// leave later tests without the service.
			server.setTimestampServiceAvailable(true);
		}
	}

	@Test(expected = ServiceNotAvailableException.class)
	public void unknownServiceIsNotAvailable() throws Exception {
		new TimestampServerImpl("Test Partner", "No Such Service");
	}

	@Test
	public void askForActivationInEachFormIsAccepted() throws Exception {
		// Counters are read first because other tests also send activation requests.
		int plain = server.getActivationRequests(false), encrypted = server.getActivationRequests(true);
		tsService.askForActivation(user, PW);
		// With no CSR given, the service sends a default activation text, checked here by its
		// opening words.
		assertTrue(new String(server.getLastActivationContent()).startsWith("Solicitud de alta"));
		tsService.askForActivation(user, PW, new ByteArrayInputStream("CSR one".getBytes()), "one.csr");
		assertEquals("CSR one", new String(server.getLastActivationContent()));
		// Passing the activation certificate and its CA as recipient makes this third request the
		// encrypted form, so plain goes up by 2 and encrypted by 1.
		CertificateChainImpl recipient = new CertificateChainImpl(new X509Certificate[] {
				server.getActivationCertificate(), server.getCA().getCertificate() });
		tsService.askForActivation(user, PW, recipient, new ByteArrayInputStream("CSR two".getBytes()), "two.csr");
		assertEquals("CSR two", new String(server.getLastActivationContent()));
		assertEquals(plain + 2, server.getActivationRequests(false));
		assertEquals(encrypted + 1, server.getActivationRequests(true));
	}

	@Test(expected = RemoteSevereException.class)
	public void askForActivationByAnUnknownSignerIsRefused() throws Exception {
		tsService.askForActivation(stranger, PW, new ByteArrayInputStream("CSR".getBytes()), "x.csr");
	}

	@Test(expected = UnrecoverableKeyException.class)
	public void askForActivationWithAWrongKeyPasswordSaysSo() throws Exception {
		tsService.askForActivation(user, "wrong".toCharArray());
	}

	@Test
	public void suscriptionInfoByPasswordAndByCertificateCountsTokens() throws Exception {
		TimestampSuscriptionInfo before = tsService.getSuscriptionInfo("ts-user", "ts-secret".toCharArray());
		assertEquals(SERVICE, before.getName());
		// Max is the 10 granted in setUp; the available count is not fixed because other tests use
		// tokens.
		assertEquals(10, before.getMaxTimestampTokens());
		assertTrue(before.getBegin().before(before.getEnd()));
		TimestampResponder responder = responder();
		// Tokens are used through the password login but counted through the certificate login,
		// which shows both reach one subscription; for example 7 available becomes 5.
		responder.connect("ts-user", "ts-secret".toCharArray());
		responder.requestTSToken("one".getBytes());
		responder.requestTSToken("two".getBytes());
		responder.disconnect();
		TimestampSuscriptionInfo after = tsService.getSuscriptionInfo(user, PW);
		assertEquals(before.getAvailableTimestampTokens() - 2, after.getAvailableTimestampTokens());
		assertEquals(server.getAvailableTokens("ts-user"), after.getAvailableTimestampTokens());
	}

	@Test(expected = AuthorizationException.class)
	public void suscriptionInfoWithWrongPasswordIsRefused() throws Exception {
		tsService.getSuscriptionInfo("ts-user", "wrong".toCharArray());
	}

	@Test
	public void tokensFromBothLoginsCheckTheirDataAndChain() throws Exception {
		TimestampResponder responder = responder();
		responder.connect(user, PW);
		assertTrue(responder.isConnected());
		TimestampTokenCertificateChain first = responder.requestTSToken("first".getBytes());
		responder.disconnect();
		assertFalse(responder.isConnected());
		responder.connect("ts-user", "ts-secret".toCharArray());
		TimestampTokenCertificateChain second = responder.requestTSToken("second".getBytes());
		responder.disconnect();

		assertTrue(first.checkTimestampedData("first".getBytes()));
		assertFalse(first.checkTimestampedData("second".getBytes()));
		assertTrue(first.verify());
		assertTrue(first.isValidForTimestamping());
		assertEquals(server.getTSACertificate(), first.getMainCertificate());
		// Serial numbers are consecutive and each token carries the previous token's hash, so the
		// two tokens form a chain in order.
		assertEquals(first.getSerialNumber().add(BigInteger.ONE), second.getSerialNumber());
		assertTrue(Arrays.equals(first.getCurrentHash(), second.getPreviousHash()));
		assertFalse(second.getTimestamp().before(first.getTimestamp()));
		// The message imprint that the default request builds uses SHA-256.
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256,
				new TimeStampToken(new CMSSignedData(first.getEncoded())).getTimeStampInfo().getMessageImprintAlgOID());
	}

	@Test
	public void olderSHA1TokensStillCheckTheirData() throws Exception {
		// Overrides only the request builder, so connection and token parsing stay those of
		// HttpURLConnTimestampResponder while the imprint is SHA-1.
		TimestampResponder sha1 = new HttpURLConnTimestampResponder(responder().getURL(), tsService) {
			@Override
			protected TimeStampRequest getTimeStampRequest(byte[] data) {
				SHA1Digest digest = new SHA1Digest();
				byte[] hash = new byte[digest.getDigestSize()];
				digest.update(data, 0, data.length);
				digest.doFinal(hash, 0);
				TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
				// Asks the authority to include its certificate in the token.
				generator.setCertReq(true);
				return generator.generate(CMSSignedDataGenerator.DIGEST_SHA1, hash);
			}
		};
		sha1.connect("ts-user", "ts-secret".toCharArray());
		TimestampTokenCertificateChain token = sha1.requestTSToken("old".getBytes());
		sha1.disconnect();
		// checkTimestampedData must use the token's imprint algorithm, here SHA-1, and not only
		// SHA-256.
		assertTrue(token.checkTimestampedData("old".getBytes()));
		assertFalse(token.checkTimestampedData("new".getBytes()));
	}

	@Test
	public void badCredentialsAreRefused() throws Exception {
		TimestampResponder responder = responder();
		try {
			responder.connect("ts-user", "wrong".toCharArray());
			fail();
		} catch (AuthorizationException expected) {
		}
		try {
			responder.connect(stranger, PW);
			fail();
		} catch (AuthorizationException expected) {
		}
		// Neither failed login may leave the responder connected.
		assertFalse(responder.isConnected());
	}

	@Test(expected = CommunicationException.class)
	public void requestWithoutConnectionFails() throws Exception {
		// Relies on every earlier use of the shared responder ending with disconnect.
		responder().requestTSToken("data".getBytes());
	}
}
