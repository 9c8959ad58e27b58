package com.syrinex.crypto.signature.timestamp;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.TestSigners;
import com.syrinex.standin.StandInCA;

import java.io.File;
import java.security.KeyPair;
import java.util.prefs.Preferences;

import org.bouncycastle.asn1.x509.KeyUsage;

/** Signers issued by a stand-in CA, in UBER stores opened as TestSigners opens them. */
final class StandInUsers {

	private StandInUsers() {
	}

	/** A user valid from {@code fromDays} to {@code toDays} days from now, in a store under dir. */
	static PrivateKeyCertificateChain issue(StandInCA ca, File dir, String cn, int fromDays, int toDays)
			throws Exception {
		KeyPair keys = StandInCA.newKeyPair();
		File store = new File(dir, cn.replace(' ', '_') + ".uber");
		StandInCA.writeKeyStore(store, "UBER", TestSigners.STORE_PW.toCharArray(), "signer", keys.getPrivate(),
				TestSigners.KEY_PW.toCharArray(), ca.chainOf(ca.issue("CN=" + cn + ", O=Syrinex Tests, C=ES",
						keys.getPublic(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment,
						null, false, -1, StandInCA.now(fromDays), StandInCA.now(toDays))));
		return TestSigners.open(store);
	}

	/** Removes the responder cache entries that TimestampServerImpl kept for this service URL. */
	static void forgetCachedResponders(String serviceURL) throws Exception {
		Preferences prefs = Preferences.userRoot().node("com/syrinex/crypto/signature/timestamp/server");
		String prefix = serviceURL.hashCode() + "." + serviceURL.length() + ".";
		for (String key : prefs.keys()) {
			if (key.startsWith(prefix)) {
				prefs.remove(key);
			}
		}
		prefs.flush();
	}
}
