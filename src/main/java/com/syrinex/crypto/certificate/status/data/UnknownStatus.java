package com.syrinex.crypto.certificate.status.data;

/**
 * The status source does not know the certificate.
 */
public interface UnknownStatus extends CertificateStatus {

}
