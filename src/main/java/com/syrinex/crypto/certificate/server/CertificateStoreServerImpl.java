package com.syrinex.crypto.certificate.server;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * A certificate store kept in a key store file (UBER, PKCS12, JKS...).
 */
public class CertificateStoreServerImpl extends GenericBase implements CertificateStoreService {

	protected KeyStore keyStore;

	protected File storeFile;

	private char[] storePassword;

	/**
	 * Loads the key store file.
	 * @param password the store password.
	 * @param fileName the store file.
	 * @param storeType the key store type, e.g. "UBER" or "PKCS12".
	 * @param provider the provider of that key store type, e.g. "BC".
	 * @throws IOException if the file cannot be read, or the store password is wrong (as
	 * KeyStore.load reports it; the cause may be an UnrecoverableKeyException).
	 */
	public CertificateStoreServerImpl(String password, String fileName, String storeType,
			String provider) throws IOException, GeneralSecurityException {
		load(password, fileName, storeType, provider);
	}

	/**
	 * For subclasses that call {@link #load} themselves.
	 */
	protected CertificateStoreServerImpl() {
	}

	/**
	 * Loads the key store file; see the four-argument constructor.
	 */
	protected void load(String password, String fileName, String storeType, String provider)
			throws IOException, GeneralSecurityException {
		this.storeFile = new File(fileName);
		this.storePassword = password == null ? null : password.toCharArray();
		keyStore = KeyStore.getInstance(storeType, provider);
		InputStream in = new FileInputStream(storeFile);
		try {
			keyStore.load(in, storePassword);
		}
		finally {
			in.close();
		}
	}

	/**
	 * @see com.syrinex.crypto.certificate.CertificateStoreService#getPrivateKeyCertificateChains()
	 */
	public PrivateKeyCertificateChain[] getPrivateKeyCertificateChains() {
		try {
			List result = new ArrayList();
			Enumeration aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					result.add(new PrivateKeyCertificateChainImpl(keyStore, alias, this));
				}
			}
			return (PrivateKeyCertificateChain[]) result.toArray(new PrivateKeyCertificateChain[result
					.size()]);
		}
		catch (KeyStoreException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Whether the store file is still there (a removable drive may be gone).
	 */
	public boolean isAvailable() {
		return storeFile.exists();
	}

	/**
	 * Protects the chain's key with newPassword and saves the store file.
	 * @throws UnrecoverableKeyException if oldPassword is not the key's password.
	 */
	public void doChangePassword(PrivateKeyCertificateChain chain, char[] oldPassword,
			char[] newPassword) throws UnrecoverableKeyException {
		synchronized (keyStore) {
			try {
				String alias = chain.getAlias();
				Key key = keyStore.getKey(alias, oldPassword);
				if (key == null) {
					throw new UnrecoverableKeyException("No key for alias " + alias);
				}
				Certificate[] certs = keyStore.getCertificateChain(alias);
				keyStore.setKeyEntry(alias, key, newPassword, certs);
				OutputStream out = new FileOutputStream(storeFile);
				try {
					keyStore.store(out, storePassword);
				}
				finally {
					out.close();
				}
			}
			catch (UnrecoverableKeyException ex) {
				throw ex;
			}
			catch (GeneralSecurityException ex) {
				throw buildIllegalStateException(ex);
			}
			catch (IOException ex) {
				throw buildIllegalStateException(ex);
			}
		}
	}

}
