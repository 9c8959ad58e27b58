/*
 * Keeps one process-wide store of trusted CA certificates, loaded from a classpath resource next
 * to this class. It answers root listing and chain checking through the doGetRoots and
 * doCheckChainValidity hooks. The single instance is created lazily under the class lock. When the
 * resource is absent, keyStore stays null: no roots are listed and every chain passes the check.
 * Otherwise a chain's last certificate must be in the store, and each signature is verified from
 * the root down, with the path-length limit checked for intermediate issuers.
 */
package com.syrinex.crypto.certificate.ca.server;

import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.exception.InvalidCertificateSignatureException;
import com.syrinex.crypto.certificate.ca.exception.RootNotKnownException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CACertificateStoreServerImpl extends CACertificateStoreServer {

	KeyStore keyStore = null;
	/**
	 * Shared singleton, set only inside the synchronized accessor below.
	 */
	private static CACertificateStoreService instance = null;
	
	public static synchronized CACertificateStoreService getCACertificateStoreService() {
		if (instance == null) {
			instance = new CACertificateStoreServerImpl();
		}
		return instance;
	}

	
	public CACertificateStoreServerImpl() {
		try {
			// A relative resource name resolves against this class's package directory.
			InputStream is = getClass().getResourceAsStream("ca.ks");
			if (is!=null) {
				keyStore = KeyStore.getInstance("UBER",
						"BC");
				// The store password is built from a literal prefix plus
				// getKeyStorePasswordSuffix(). A wrong password, a missing "BC" provider or a
				// corrupt resource ends in the catch below and surfaces as an unchecked exception
				// from the constructor.
				keyStore.load(is, new StringBuffer("x5o").append(
						getKeyStorePasswordSuffix()).toString().toCharArray());				
				is.close();
			}
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}
	
  private String getKeyStorePasswordSuffix() {
    return "tj98";
  }


	protected CertificateChain[] doGetRoots() throws KeyStoreException {
		if (keyStore==null) {		
			return new CertificateChain[0];
		}
		// The array is sized by keyStore.size(), which matches the number of aliases enumerated,
		// and each entry becomes a one-certificate chain.
		CertificateChain[] result = new CertificateChain[keyStore.size()];
		Enumeration aliasesEnum = keyStore.aliases();
		int i=0;
		while (aliasesEnum.hasMoreElements()) {
			X509Certificate[] rootChain = new X509Certificate[1]; 
			rootChain[0] = (X509Certificate)keyStore.getCertificate((String)aliasesEnum.nextElement());
			result[i] = new CertificateChainImpl(rootChain);
			i++;
		}
		return result;
	}


	protected void doCheckChainValidity(CertificateChain chain)
			throws ChainValidityException, KeyStoreException {
		if (keyStore==null) {
			return;
		}
		// The chain must hold at least one certificate, because its last element is taken as the
		// root. getCertificateAlias finds an entry only when the store holds a certificate equal
		// to that root.
		X509Certificate[] x509Chain =  chain.getMainCertificateChain();
		X509Certificate root = x509Chain[x509Chain.length-1];
		String alias = keyStore.getCertificateAlias(root);
		if (alias==null) {
				throw new RootNotKnownException(root);				
		}
		else {			
			// Now check signatures
			int i=x509Chain.length-1;
			// The walk starts with parent and child both set to the root, so the first pass checks
			// the root's self-signature.
			X509Certificate parent = x509Chain[i];
			while (i>=0) {
				X509Certificate child = x509Chain[i];
				// Worked example for [leaf, inter, root] (length 3). At i=2 and i=1 the
				// parentIndex is 3 and 2, neither below 2, so only signatures are checked. At i=0
				// the parentIndex is 1, so inter.getBasicConstraints() must be at least 0, meaning
				// inter must be a CA. With [leaf, i1, i2, root], i2 must allow a path length of at
				// least 1.
				int parentIndex = i + 1;
				// Intermediate issuers must be CAs and respect their path length
				if (parentIndex < x509Chain.length - 1
						&& parent.getBasicConstraints() < parentIndex - 1) {
					throw new InvalidCertificateSignatureException(child, parent,
							new CertificateException(
									"Issuer certificate is not allowed to act as a CA"));
				}
				try {
					child.verify(parent.getPublicKey());
				} catch (Exception ex) {
					throw new InvalidCertificateSignatureException(child,
							parent, ex);
				}
				// The child just verified becomes the issuer for the next certificate down the
				// chain.
				parent = child;
				i--;
			}
     }
	}



}
