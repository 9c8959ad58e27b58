/*
 * Binds a certificate chain to an alias in a KeyStore. The chain is copied from the store when the
 * object is built, and an external root certificate, if given, is appended as the last element.
 * The private key is read through KeyStore.getKey, and after each wrong password the call sleeps
 * for a growing time counted per instance. Password changes go to the owning
 * CertificateStoreServerImpl for internal keys only. PKCS#12 export writes the key and chain into
 * a new "BC" store.
 */
package com.syrinex.crypto.certificate.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;

import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class PrivateKeyCertificateChainImpl extends CertificateChainImpl implements
		PrivateKeyCertificateChain {

	String alias;

	KeyStore keyStore;

	CertificateStoreServerImpl certStore;

	/**
	 * Starts at 1, so a fresh instance waits 1, 4 and then 9 seconds on its first three wrong
	 * passwords. A success resets it to 0, so the next failure waits 0 seconds, then 1, then 4.
	 */
	private int failedAttempts = 1;
  
  X509Certificate externalRootCert = null;
  boolean internal =true;

	public PrivateKeyCertificateChainImpl(KeyStore keyStore, String alias, CertificateStoreServerImpl certStore, X509Certificate externalRootCert, boolean internal) {
		// The superclass array starts as null and loadCertificateChain fills it. The fields must
		// be assigned first because that method reads alias, keyStore and externalRootCert. Any
		// exception is printed and swallowed, leaving certificateChain null, so accessors that
		// read it then throw.
		super(null);
		try {
      this.alias = alias;
			this.keyStore = keyStore;
			this.certStore = certStore;
      this.externalRootCert = externalRootCert;
      this.internal = internal;
			loadCertificateChain();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

  public PrivateKeyCertificateChainImpl(KeyStore keyStore, String alias, CertificateStoreServerImpl certStore) {
    this(keyStore,alias, certStore,null,true);
  }


	/**
	 * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#getAlias()
	 */
	public String getAlias() {
	 return alias;
	}

	protected void loadCertificateChain() throws KeyStoreException {
		// KeyStore.getCertificateChain returns null for an unknown alias or an entry without a
		// chain. The following length access then throws, and the constructor catches it.
		Certificate[] certChain = keyStore.getCertificateChain(alias);
    // Add the external certificate if exists
    if (externalRootCert!=null) {
      // Example: a store chain [leaf, inter] plus an external root gives [leaf, inter, root],
      // length 3.
      certificateChain = new X509Certificate[certChain.length+1];
    }
    else {
      certificateChain = new X509Certificate[certChain.length];
    }
		for (int i = 0; i < certChain.length; i++) {
			certificateChain[i] = (X509Certificate) certChain[i];
		}
    if (externalRootCert!=null) {
      certificateChain[certChain.length]=externalRootCert;
    }
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#exportToPKCS12(java.io.OutputStream,
	 *      java.lang.String)
	 */
	public void exportToPKCS12(OutputStream out, String password)
			throws UnrecoverableKeyException {
		// The key is fetched with the export password first, so a wrong password throws
		// UnrecoverableKeyException, after the failure delay, before anything is written.
		PrivateKey privKey = getPrivateKey(password);
		try {
			KeyStore store = KeyStore.getInstance("PKCS12",
					"BC");
			store.load(null, null);
			X509Certificate mainCert = getMainCertificate();
			String commonName = CertificateUtil.getSubjectCommonName(mainCert);
			// The entry is named after the subject common name and holds the full chain. The store
			// is protected with the same password, the stream is closed, and failures are rethrown
			// unchecked.
			store.setKeyEntry(commonName, privKey, null,
					getMainCertificateChain());
			store.store(out, password.toCharArray());
			out.close();
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#changePassword(char[],
	 *      char[])
	 */
	public void changePassword(char[] oldPassword, char[] newPassword)
			throws UnrecoverableKeyException {
       // For an external key the call returns without doing anything.
       if (isInternal()) {
			    certStore.doChangePassword(this,oldPassword, newPassword);
         return;
       }
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#getPrivateKey(String)
	 */
	public PrivateKey getPrivateKey(String password)
			throws UnrecoverableKeyException {
    return getPrivateKey(password.toCharArray());
	}

  /**
   * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#getPrivateKey(char[])
   */
  public PrivateKey getPrivateKey(char[] password)
      throws UnrecoverableKeyException {
    PrivateKey result = null;
    try {
      // A successful call resets the counter, including when getKey returns null for an alias with
      // no key. Other exceptions are printed and null is returned with the counter unchanged.
      result = (PrivateKey)keyStore.getKey(alias,password);
      failedAttempts=0;
    }
    catch (Exception ex) {
      if (ex instanceof UnrecoverableKeyException) {
        // Delay grows with each failed attempt
        try {
          // Sleeps for failedAttempts squared seconds before the counter is raised and the
          // exception is rethrown.
          Thread.sleep(1000*failedAttempts*failedAttempts);
        }
        catch (Exception ex2) {
        }
        failedAttempts++;
        throw (UnrecoverableKeyException)ex;
      }
      else {
        ex.printStackTrace();
      }
    }
    return result;
  }


	/**
	 * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#isAvailable()
	 */
	public boolean isAvailable() {
		// An underlying keystore in Microsoft CryptoAPI can be unloaded, so
		// availability is checked on each call.
		try {
			// Both the store's availability and the alias's presence are checked on every call. A
			// KeyStoreException is rethrown unchecked.
			return certStore.isAvailable() && keyStore.containsAlias(alias);
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#getProvider()
	 */
	public String getProvider() {
		String provider = keyStore.getProvider().getName();
		// Maps "SUN" to "BC" to keep the interface rule that "SUN" is never returned. For example,
		// a store loaded through the SUN provider reports "BC".
		if (provider.equals("SUN")) {
			return "BC";
		}
		return provider;
	}

	/**
	 * @see com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain#isInternal()
	 */
	public boolean isInternal() {
		return internal;
	}

}
