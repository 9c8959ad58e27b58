/*
 * Tests key-store access through CryptoServiceProvider. Each test writes a fresh store file
 * holding one user key and its chain, opens it, and checks aliases, key passwords, password
 * change, PKCS#12 export and availability. The store and key passwords differ, so each test shows
 * which of the two a call takes.
 */
package com.syrinex.crypto.certificate;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.standin.StandInCA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Key stores, their private-key chains and passwords; store detection. */
public class CertificateStoreTest {

	/**
	 * As a class rule, TemporaryFolder gives each store file a unique name and deletes them all
	 * after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String STORE_PW = "store-pw", KEY_PW = "key-pw";

	static StandInCA subCA;
	static KeyPair keys;
	static X509Certificate[] chain;

	@BeforeClass
	public static void setUp() throws Exception {
		CryptoServiceProvider.getCertificateService(); // registers BouncyCastle
		subCA = new StandInCA("Store Test Root").issueSubCA("Store Test Sub CA");
		keys = StandInCA.newKeyPair();
		chain = subCA.chainOf(subCA.issueUser("CN=Store User, O=Syrinex Tests, C=ES", keys.getPublic()));
	}

	/** A new store file of that type holding the user key under alias "user". */
	static File store(String type) throws Exception {
		// Every call makes a new file, so tests that change a store do not affect one another.
		File file = tmp.newFile();
		StandInCA.writeKeyStore(file, type, STORE_PW.toCharArray(), "user", keys.getPrivate(),
				KEY_PW.toCharArray(), chain);
		return file;
	}

	/**
	 * Fails the test unless the store lists exactly one private-key chain, the one that store()
	 * wrote.
	 */
	static PrivateKeyCertificateChain open(File file) throws Exception {
		PrivateKeyCertificateChain[] chains = CryptoServiceProvider.getCertificateStoreService(
				STORE_PW, file.getPath()).getPrivateKeyCertificateChains();
		assertEquals(1, chains.length);
		return chains[0];
	}

	@Test
	public void opensUberStoreAndListsItsChains() throws Exception {
		PrivateKeyCertificateChain c = open(store("UBER"));
		assertEquals("user", c.getAlias());
		assertArrayEquals(chain, c.getMainCertificateChain());
		assertEquals("Store User", c.getSubjectCommonName());
		assertTrue(c.isInternal());
		assertEquals("BC", c.getProvider());
	}

	@Test
	public void givesTheKeyForTheRightPasswordOnly() throws Exception {
		PrivateKeyCertificateChain c = open(store("UBER"));
		// Both the String and the char[] forms must return the stored key.
		assertEquals(keys.getPrivate(), c.getPrivateKey(KEY_PW));
		assertEquals(keys.getPrivate(), c.getPrivateKey(KEY_PW.toCharArray()));
		try {
			c.getPrivateKey("wrong"); // one wrong try: each one waits longer
			fail("wrong key password accepted");
		}
		catch (UnrecoverableKeyException expected) {
		}
	}

	@Test
	public void refusesWrongStorePassword() throws Exception {
		try {
			// The store password is checked when the service is created, so the failure surfaces
			// here as IOException.
			CryptoServiceProvider.getCertificateStoreService("wrong", store("UBER").getPath());
			fail("wrong store password accepted");
		}
		catch (IOException expected) {
		}
	}

	@Test
	public void changedPasswordHoldsAfterReopening() throws Exception {
		File file = store("UBER");
		PrivateKeyCertificateChain c = open(file);
		try {
			// A wrong old password must be refused and leave the key under KEY_PW, which the next
			// change relies on.
			c.changePassword("wrong".toCharArray(), "new-pw".toCharArray());
			fail("wrong old password accepted");
		}
		catch (UnrecoverableKeyException expected) {
		}
		c.changePassword(KEY_PW.toCharArray(), "new-pw".toCharArray());
		// Reopening from the file shows that the new password was written to disk, not only held
		// by the object.
		PrivateKeyCertificateChain reopened = open(file);
		assertEquals(keys.getPrivate(), reopened.getPrivateKey("new-pw"));
		try {
			reopened.getPrivateKey(KEY_PW);
			fail("old key password still accepted");
		}
		catch (UnrecoverableKeyException expected) {
		}
	}

	@Test
	public void exportsPKCS12ThatOpensAgain() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		open(store("UBER")).exportToPKCS12(out, KEY_PW);
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		p12.load(new ByteArrayInputStream(out.toByteArray()), KEY_PW.toCharArray());
		// The exported entry is named after the subject common name, not after the store alias
		// "user".
		assertTrue(p12.isKeyEntry("Store User"));
		assertEquals(keys.getPrivate(), p12.getKey("Store User", KEY_PW.toCharArray()));
		assertEquals(chain.length, p12.getCertificateChain("Store User").length);
	}

	@Test
	public void isAvailableWhileTheFileIsThere() throws Exception {
		File file = store("UBER");
		PrivateKeyCertificateChain c = open(file);
		assertTrue(c.isAvailable());
		// isAvailable follows the file on disk: after deletion the same chain object reports
		// false.
		assertTrue(file.delete());
		assertFalse(c.isAvailable());
	}

	@Test
	public void threeArgumentFormRefusesAWrongPKCS12KeyPassword() throws Exception {
		File file = tmp.newFile(); // store and key password the same, as SignaturePDF.main uses them
		StandInCA.writeKeyStore(file, "PKCS12", KEY_PW.toCharArray(), "user", keys.getPrivate(),
				KEY_PW.toCharArray(), chain);
		// The three-argument form states the store type explicitly.
		PrivateKeyCertificateChain c = CryptoServiceProvider.getCertificateStoreService(KEY_PW,
				file.getPath(), "PKCS12").getPrivateKeyCertificateChains()[0];
		RSAPrivateKey key = (RSAPrivateKey) c.getPrivateKey(KEY_PW);
		// Comparing the private exponent checks the key material whatever key class the PKCS#12
		// store returns.
		assertEquals(((RSAPrivateKey) keys.getPrivate()).getPrivateExponent(), key.getPrivateExponent());
		try {
			c.getPrivateKey("wrong");
			fail("wrong key password accepted");
		}
		catch (UnrecoverableKeyException expected) {
		}
	}

	@Test
	public void detectsNoStoreWithoutPlugAndSignDrive() {
		// Both detection overloads must return empty arrays, not null, when no device is present.
		assertEquals(0, CryptoServiceProvider.detectCertificateStores().length);
		assertEquals(0, CryptoServiceProvider.detectCertificateStores("x".toCharArray()).length);
	}

}
