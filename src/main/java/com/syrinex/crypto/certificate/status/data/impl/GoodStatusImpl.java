/*
 * Marks a certificate as not revoked at the given date; all state lives in CertificateStatusImpl.
 */
package com.syrinex.crypto.certificate.status.data.impl;

import com.syrinex.crypto.certificate.status.data.GoodStatus;

import java.util.Date;

/**
 * Implementación del interfaz
 * {@link com.syrinex.crypto.certificate.status.data.GoodStatus}.
 */
public class GoodStatusImpl extends CertificateStatusImpl implements GoodStatus {

	public GoodStatusImpl(Date statusDate) {
		super(statusDate);
	}

}
