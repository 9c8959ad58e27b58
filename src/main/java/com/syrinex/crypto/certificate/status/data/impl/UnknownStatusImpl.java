/*
 * Marks a certificate the status source did not know; the date is kept in CertificateStatusImpl
 * and nothing else is added.
 */
package com.syrinex.crypto.certificate.status.data.impl;

import com.syrinex.crypto.certificate.status.data.UnknownStatus;

import java.util.Date;

/**
 * Implementación del interfaz
 * {@link com.syrinex.crypto.certificate.status.data.UnknownStatus}.
 */
public class UnknownStatusImpl extends CertificateStatusImpl implements UnknownStatus {

	public UnknownStatusImpl(Date statusDate) {
		super(statusDate);
	}

}
