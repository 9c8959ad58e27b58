/*
 * Encrypts a short plaintext with the library's cipher service for one or two certificate chains
 * issued by a StandInCA, then opens the resulting CMS EnvelopedData directly with BouncyCastle to
 * check the outcome. setUp builds the CA, the key pairs and the chains once. decrypt finds a
 * recipient entry by issuer and serial number and unwraps it with that recipient's private key, so
 * the tests prove both who can read the data and who cannot.
 */
package com.syrinex.crypto.cipher;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.standin.StandInCA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.junit.BeforeClass;
import org.junit.Test;

/** Encryption for recipients, as CMS EnvelopedData. */
public class CipherServiceTest {

	static StandInCA ca;
	static KeyPair aliceKeys, bobKeys;
	static CertificateChain alice, bob;
	static final byte[] DATA = "Datos firmados: 42".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		CryptoServiceProvider.getCertificateService(); // registers BouncyCastle
		ca = new StandInCA("Cipher Test Root");
		aliceKeys = StandInCA.newKeyPair();
		bobKeys = StandInCA.newKeyPair();
		alice = new CertificateChainImpl(ca.chainOf(ca.issueUser("CN=Alice", aliceKeys.getPublic())));
		bob = new CertificateChainImpl(ca.chainOf(ca.issueUser("CN=Bob", bobKeys.getPublic())));
	}

	/**
	 * Returns null when the envelope has no entry for this certificate's issuer and serial number,
	 * which nonRecipientHasNoEntry relies on; otherwise it decrypts with the private key through
	 * the BC provider registered in setUp.
	 */
	static byte[] decrypt(byte[] enveloped, X509Certificate cert, PrivateKey key) throws Exception {
		RecipientId id = new RecipientId();
		id.setIssuer(cert.getIssuerX500Principal().getEncoded());
		id.setSerialNumber(cert.getSerialNumber());
		RecipientInformation recipient = new CMSEnvelopedData(enveloped).getRecipientInfos().get(id);
		return recipient == null ? null : recipient.getContent(key, "BC");
	}

	@Test
	public void eachRecipientDecryptsTheData() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CryptoServiceProvider.getCipherService().encrypt(new ByteArrayInputStream(DATA), "data.slc",
				new CertificateChain[] {alice, bob}, out);
		// ISO-8859-1 turns each byte into exactly one char, so any plaintext copy inside the
		// binary output would show up as this substring.
		assertFalse(new String(out.toByteArray(), "ISO-8859-1").contains("Datos firmados"));
		assertArrayEquals(DATA, decrypt(out.toByteArray(), alice.getMainCertificate(), aliceKeys.getPrivate()));
		assertArrayEquals(DATA, decrypt(out.toByteArray(), bob.getMainCertificate(), bobKeys.getPrivate()));
	}

	@Test
	public void nonRecipientHasNoEntry() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CryptoServiceProvider.getCipherService().encrypt(new ByteArrayInputStream(DATA), "data.slc",
				new CertificateChain[] {alice}, out);
		// Only Alice was given as recipient, so exactly one recipient entry is expected.
		assertEquals(1, new CMSEnvelopedData(out.toByteArray()).getRecipientInfos().size());
		assertNull(decrypt(out.toByteArray(), bob.getMainCertificate(), bobKeys.getPrivate()));
	}

}
