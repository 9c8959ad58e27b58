package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * The certificate was revoked before the status date.
 */
public interface RevokedStatus extends CertificateStatus {

	public Date getRevocationTime();

	/**
	 * The CRL reason code (RFC 5280), 0 when none was given.
	 */
	public int getRevocationReason();

}
