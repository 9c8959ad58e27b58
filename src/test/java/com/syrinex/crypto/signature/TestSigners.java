package com.syrinex.crypto.signature;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.standin.StandInCA;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

/** Signers for the signature tests: UBER stores with a user key issued under root and sub CA. */
public final class TestSigners {

	public static final String STORE_PW = "store-pw";
	public static final String KEY_PW = "key-pw";

	private static StandInCA subCA;

	private TestSigners() {
	}

	/** Writes the store file and returns it; dn "CN=cn, O=Syrinex Tests, C=ES". */
	public static synchronized File newStore(File dir, String cn) throws Exception {
		CryptoServiceProvider.getCMSContentService(); // registers BouncyCastle
		if (subCA == null) {
			subCA = new StandInCA("Signature Test Root").issueSubCA("Signature Test Sub CA");
		}
		return newStore(dir, cn, subCA);
	}

	/** As {@link #newStore(File, String)}, the user issued by the given CA (a stand-in server's, say). */
	public static File newStore(File dir, String cn, StandInCA issuer) throws Exception {
		CryptoServiceProvider.getCMSContentService(); // registers BouncyCastle
		KeyPair keys = StandInCA.newKeyPair();
		X509Certificate cert = issuer.issueUser("CN=" + cn + ", O=Syrinex Tests, C=ES", keys.getPublic());
		return writeStore(dir, cn, keys, issuer.chainOf(cert));
	}

	/** Writes the key and its chain to a store file under dir, with this class's passwords. */
	public static File writeStore(File dir, String cn, KeyPair keys, X509Certificate[] chain) throws Exception {
		File file = new File(dir, cn.replace(' ', '_') + ".uber");
		StandInCA.writeKeyStore(file, "UBER", STORE_PW.toCharArray(), "signer", keys.getPrivate(),
				KEY_PW.toCharArray(), chain);
		return file;
	}

	/** Opens the store as a caller does and returns its first private-key chain. */
	public static PrivateKeyCertificateChain open(File store) throws Exception {
		return CryptoServiceProvider.getCertificateStoreService(STORE_PW, store.getPath())
				.getPrivateKeyCertificateChains()[0];
	}
}
