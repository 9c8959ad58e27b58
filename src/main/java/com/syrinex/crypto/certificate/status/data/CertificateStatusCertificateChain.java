package com.syrinex.crypto.certificate.status.data;

import com.syrinex.crypto.certificate.data.CertificateChain;

import java.util.Date;

/**
 * A signed source of certificate statuses; its chain is the one of its signer.
 */
public interface CertificateStatusCertificateChain extends CertificateChain {

	/**
	 * Checks the signature of the status source with its signer's key.
	 */
	public boolean verify();

	/**
	 * Returns the status of the main certificate of the given chain, or null if this source does
	 * not cover it.
	 */
	public CertificateStatus getStatus(CertificateChain certChain);

	public Date getStatusDate();

}
