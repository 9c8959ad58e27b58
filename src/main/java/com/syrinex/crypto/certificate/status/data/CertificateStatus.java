package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * The status of a certificate as a status source (OCSP response or CRL) gave it.
 */
public interface CertificateStatus {

	/**
	 * The date at which the status was known to be so.
	 */
	public Date getStatusDate();

}
