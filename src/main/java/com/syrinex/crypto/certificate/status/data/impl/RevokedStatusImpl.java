/*
 * Revoked status value: the status date goes to the superclass, and the revocation time and reason
 * code are stored and returned as given.
 */
package com.syrinex.crypto.certificate.status.data.impl;

import com.syrinex.crypto.certificate.status.data.RevokedStatus;

import java.util.Date;

/**
 * Implementación del interfaz
 * {@link com.syrinex.crypto.certificate.status.data.RevokedStatus}.
 */
public class RevokedStatusImpl extends CertificateStatusImpl implements RevokedStatus {

	private Date revocationDate;
	private int revocationReason;
	
	/**
	 * The OCSP conversion passes zero as the reason when the response has none.
	 */
	public RevokedStatusImpl(Date statusDate, Date revocationDate, int revocationReason) {
		super(statusDate);
		this.revocationDate = revocationDate;
		this.revocationReason = revocationReason;
	}
	
	/* (non-Javadoc)
	 * @see com.syrinex.crypto.certificate.status.data.RevokedStatus#getRevocationTime()
	 */
	@Override
	public Date getRevocationTime() {
		return revocationDate;
	}

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.certificate.status.data.RevokedStatus#getRevocationReason()
	 */
	@Override
	public int getRevocationReason() {
		return revocationReason;
	}

	
	
}
