/*
 * Tests chain validation in CACertificateStoreServerImpl against a root store built in memory.
 * trusting() puts one root into a new key store and assigns it to the service's keyStore field.
 * checkChainValidity is then expected to accept chains that end in that root and to refuse others
 * with a specific ChainValidityException subclass. The last test shows what happens with no store
 * at all.
 */
package com.syrinex.crypto.certificate.ca.server;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.exception.InvalidCertificateSignatureException;
import com.syrinex.crypto.certificate.ca.exception.RootNotKnownException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.standin.StandInCA;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CA root store, given a root through its package-visible key store. */
public class CACertificateStoreTest {

	static StandInCA root, subCA, otherSubCA;
	static KeyPair userKeys;
	static X509Certificate user;

	@BeforeClass
	public static void setUp() throws Exception {
		CryptoServiceProvider.getCertificateService(); // registers BouncyCastle
		root = new StandInCA("CA Test Root");
		subCA = root.issueSubCA("CA Test Sub CA");
		// This sub CA has the same common name as subCA but a different root and key, which the
		// unknown-root and wrong-signature tests rely on.
		otherSubCA = new StandInCA("Unknown Root").issueSubCA("CA Test Sub CA");
		userKeys = StandInCA.newKeyPair();
		user = subCA.issueUser("CN=CA Test User, C=ES", userKeys.getPublic());
	}

	/** A store service that trusts the root (the same store type as ca.ks). */
	static CACertificateStoreServerImpl trusting() throws Exception {
		CACertificateStoreServerImpl service = new CACertificateStoreServerImpl();
		KeyStore store = KeyStore.getInstance("UBER", "BC");
		// Loading with nulls initializes an empty store; without it setCertificateEntry would
		// throw KeyStoreException.
		store.load(null, null);
		store.setCertificateEntry("root", root.getCertificate());
		service.keyStore = store;
		return service;
	}

	static CertificateChain chain(X509Certificate[] certs) {
		return new CertificateChainImpl(certs);
	}

	/**
	 * The exact class must match, so a subclass of the expected exception fails the test. An
	 * exception that is not a ChainValidityException propagates and fails the test too.
	 */
	static void assertRefused(Class expected, CertificateChain chain) throws Exception {
		try {
			trusting().checkChainValidity(chain);
			fail("chain accepted");
		}
		catch (ChainValidityException ex) {
			assertEquals(expected, ex.getClass());
		}
	}

	@Test
	public void listsItsRoots() throws Exception {
		CertificateChain[] roots = trusting().getRoots();
		assertEquals(1, roots.length);
		// The store's one certificate entry comes back as a root chain.
		assertEquals(root.getCertificate(), roots[0].getMainCertificate());
		assertTrue(roots[0].isRootCA());
	}

	@Test
	public void acceptsChainsEndingInItsRoot() throws Exception {
		trusting().checkChainValidity(chain(subCA.chainOf(user)));
		// The root's own chain is accepted as well as a full user chain.
		trusting().checkChainValidity(chain(root.getChain()));
	}

	@Test
	public void refusesUnknownRoot() throws Exception {
		X509Certificate stranger = otherSubCA.issueUser("CN=Stranger", userKeys.getPublic());
		// The chain's signatures are sound, but its top certificate is not in the store.
		assertRefused(RootNotKnownException.class, chain(otherSubCA.chainOf(stranger)));
	}

	@Test
	public void refusesCertificateNotSignedByItsParent() throws Exception {
		// same issuer name, other key
		X509Certificate forged = otherSubCA.issueUser("CN=Forged", userKeys.getPublic());
		// subCA's chain is attached, so the issuer names line up and only the signature check can
		// fail.
		assertRefused(InvalidCertificateSignatureException.class, chain(subCA.chainOf(forged)));
	}

	@Test
	public void refusesEndEntityActingAsIssuer() throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(user.getSubjectX500Principal());
		gen.setSubjectDN(new javax.security.auth.x500.X500Principal("CN=Issued By A User"));
		gen.setNotBefore(StandInCA.now(-1));
		gen.setNotAfter(StandInCA.now(10));
		gen.setPublicKey(StandInCA.newKeyPair().getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
		X509Certificate issuedByUser = gen.generate(userKeys.getPrivate(), "BC"); // validly signed
		X509Certificate[] certs = new X509Certificate[] {issuedByUser, user, subCA.getCertificate(),
				root.getCertificate()};
		// Each signature in this chain verifies, so the refusal must come from the user
		// certificate being used as an issuer. That refusal shares its exception class with a bad
		// signature.
		assertRefused(InvalidCertificateSignatureException.class, chain(certs));
	}

	@Test
	public void refusesPathLongerThanAllowed() throws Exception {
		StandInCA subSubCA = subCA.issueSubCA("Beyond Path Length"); // sub CA has path length 0
		X509Certificate leaf = subSubCA.issueUser("CN=Too Deep", userKeys.getPublic());
		// A CA under subCA goes past subCA's path length, and this too is reported as
		// InvalidCertificateSignatureException.
		assertRefused(InvalidCertificateSignatureException.class, chain(subSubCA.chainOf(leaf)));
	}

	@Test
	public void withoutRootStoreEveryChainPasses() throws Exception {
		CACertificateStoreServerImpl service = new CACertificateStoreServerImpl();
		assertNull(service.keyStore); // no ca.ks bundled
		assertEquals(0, service.getRoots().length);
		X509Certificate forged = otherSubCA.issueUser("CN=Forged", userKeys.getPublic());
		// With keyStore null the service lists no roots, and this call returns without throwing
		// even though subCA did not sign the leaf.
		service.checkChainValidity(chain(subCA.chainOf(forged)));
	}

}
