package com.syrinex.crypto.certificate.ca;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;

/**
 * The store of trusted CA roots.
 */
public interface CACertificateStoreService {

	/**
	 * Returns one chain for each trusted root.
	 */
	public CertificateChain[] getRoots();

	/**
	 * Checks that the chain ends in a trusted root and that each certificate is validly signed by
	 * the next one.
	 * @throws ChainValidityException if it is not so.
	 */
	public void checkChainValidity(CertificateChain chain) throws ChainValidityException;

}
