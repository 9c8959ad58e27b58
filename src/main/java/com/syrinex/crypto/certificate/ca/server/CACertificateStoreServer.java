/*
 * Template for the CA root store: each public method passes its argument to an abstract do-method
 * that subclasses implement, so subclasses may throw the checked KeyStoreException while callers
 * see only the interface's exceptions.
 */
package com.syrinex.crypto.certificate.ca.server;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;

import java.security.KeyStoreException;

/**
 * Public side of the CA root store; key store errors become IllegalStateException.
 */
public abstract class CACertificateStoreServer extends GenericBase implements
		CACertificateStoreService {

	public CertificateChain[] getRoots() {
		try {
			return doGetRoots();
		}
		catch (KeyStoreException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public void checkChainValidity(CertificateChain chain) throws ChainValidityException {
		try {
			// A ChainValidityException from the subclass is not caught and reaches the caller
			// unchanged; only KeyStoreException is rewrapped.
			doCheckChainValidity(chain);
		}
		catch (KeyStoreException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	protected abstract CertificateChain[] doGetRoots() throws KeyStoreException;

	protected abstract void doCheckChainValidity(CertificateChain chain)
			throws ChainValidityException, KeyStoreException;

}
