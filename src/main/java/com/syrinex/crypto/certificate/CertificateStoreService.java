package com.syrinex.crypto.certificate;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;

/**
 * A store of private keys, each with its certificate chain.
 */
public interface CertificateStoreService {

	/**
	 * Returns one chain for each private key entry of the store.
	 */
	public PrivateKeyCertificateChain[] getPrivateKeyCertificateChains();

}
