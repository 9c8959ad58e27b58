/*
 * Holds the status date shared by each status kind; GoodStatusImpl and UnknownStatusImpl add only
 * their marker interfaces.
 */
package com.syrinex.crypto.certificate.status.data.impl;

import com.syrinex.crypto.certificate.status.data.CertificateStatus;

import java.util.Date;

/**
 * Implementación del interfaz
 * {@link com.syrinex.crypto.certificate.status.data.CertificateStatus}.
 */
public class CertificateStatusImpl implements CertificateStatus {

	/**
	 * Stored as given; the constructor accepts null.
	 */
	private Date statusDate;

	public CertificateStatusImpl(Date statusDate) {
		this.statusDate = statusDate;
	}

	public Date getStatusDate() {
		return statusDate;
	}

}
