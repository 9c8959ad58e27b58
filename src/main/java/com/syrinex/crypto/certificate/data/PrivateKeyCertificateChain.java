package com.syrinex.crypto.certificate.data;

import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

/**
 * Implementations keep these rules together. Both getPrivateKey overloads throw
 * UnrecoverableKeyException on a wrong password. changePassword does nothing when isInternal is
 * false. getProvider never returns SUN. isAvailable is evaluated again on each call because a
 * store can go offline.
 */
public interface PrivateKeyCertificateChain extends CertificateChain {

	/**
	 * Returns the name that identifies the entry in the certificate store.
	 * <p>
	 * If the certificate store supports aliases, it must return an unique
	 * string representing the certificate in the store, which can be later used
	 * to retrieve the certificate from the store.
	 * </p>
	 * <p>
	 * This method must <b>not</b> return null, unless no such concept is
	 * supported by the underlying store mechanism.
	 * </p>
	 * 
	 * @return the alias of the entry in the certificate store.
	 */
	public String getAlias();

	/**
	 * Exports the certificate chain and its associated private key to a
	 * PKCS#12 file.
	 * 
	 * @param exportStream
	 *            . output stream where the PKCS#12 file will be generated.
	 * @param exportPassword
	 *            . password for the PKCS#12 file and the private key.
	 * @throws UnrecoverableKeyException
	 *             if the private key is protected with a password that is not
	 *             exportPassword.
	 */
	public void exportToPKCS12(OutputStream exportStream, String exportPassword)
			throws UnrecoverableKeyException;

	/**
	 * Changes the password for the private key in the certificate store. For
	 * external keys nothing is changed.
	 * 
	 * @param oldPassword
	 *            . current password of the private key.
	 * @param newPassword
	 *            . new password for the private key.
	 * @throws UnrecoverableKeyException
	 *             if the oldPassword password doesn't match.
	 */
	public void changePassword(char[] oldPassword, char[] newPassword)
			throws UnrecoverableKeyException;

	/**
	 * Returns a reference to the private key associated to the certificate. The
	 * user must ensure that that it is safe to return this reference to the
	 * caller (it could happen that the key is hardware protected or that the
	 * certainty that proper warnings are given to the users or the like).
	 * <p>
	 * Note that the implementation is not supposed to keep the private key in
	 * memory and only retrieve it when this method is called. It can certainly
	 * be cached only for performance reasons, but the developer must ensure
	 * that proper security measures have been taken to ensure that private keys
	 * cannot be stolen.
	 * </p>
	 * <p>
	 * This method must not be used in user space; its only intent is the
	 * signatures service instances to get the private keys.
	 * </p>
	 * 
	 * @param privKeyPassword
	 *            . password for private key access (the password is needed for
	 *            access to the particular private key in the certificate store).
	 * @return the private key associated with the certificate.
	 * @throws UnrecoverableKeyException
	 *             if the password is wrong.
	 */
	public PrivateKey getPrivateKey(String privKeyPassword)
			throws UnrecoverableKeyException;

	/**
	 * Returns a reference to the private key associated to the certificate. The
	 * user must ensure that that it is safe to return this reference to the
	 * caller (it could happen that the key is hardware protected or that the
	 * certainty that proper warnings are given to the users or the like).
	 * <p>
	 * Note that the implementation is not supposed to keep the private key in
	 * memory and only retrieve it when this method is called. It can certainly
	 * be cached only for performance reasons, but the developer must ensure
	 * that proper security measures have been taken to ensure that private keys
	 * cannot be stolen.
	 * </p>
	 * <p>
	 * This method must not be used in user space; its only intent is the
	 * signatures service instances to get the private keys.
	 * </p>
	 * 
	 * @param privKeyPassword
	 *            . password for private key access (the password is needed for
	 *            access to the particular private key in the certificate store).
	 * @return the private key associated with the certificate.
	 * @throws UnrecoverableKeyException
	 *             if the password is wrong.
	 */
	public PrivateKey getPrivateKey(char[] privKeyPassword)
			throws UnrecoverableKeyException;

	/**
	 * Checks that the underlying store can still provide private keys. Some
	 * stores (Microsoft CryptoAPI) can go offline (the CSP is unmapped or
	 * whatever) and therefore keys are not available. This method will
	 * <tt>true</tt> iff calls to
	 * {@link #getPrivateKey getPrivateKey (...)}currently works.
	 * 
	 * @return <tt>true</tt> if this key is currently available, <tt>false</tt>
	 *         otherwise.
	 */
	public boolean isAvailable();

	/**
	 * Returns the provider for the crypto system used in this key. This is
	 * highly useful to share resources between crypto systems such as
	 * BouncyCastle and others.
	 * <p>
	 * In any case, this method will never return <tt>SUN</tt> as a provider
	 * name.
	 * </p>
	 * 
	 * @return the name of the provider where the key is held.
	 */
	public String getProvider();

	/**
	 * Checks whether this key is internal to the certificate store or it is an
	 * external key loaded by the certificate service. Non-internal keys do not
	 * allow access to the {@link #changePassword changePassword} operation.
	 * 
	 * @return true iff this key is internal to the repository.
	 */
	public boolean isInternal();

}
