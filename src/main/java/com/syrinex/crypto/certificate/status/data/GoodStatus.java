package com.syrinex.crypto.certificate.status.data;

/**
 * The certificate was not revoked at the status date.
 */
public interface GoodStatus extends CertificateStatus {

}
