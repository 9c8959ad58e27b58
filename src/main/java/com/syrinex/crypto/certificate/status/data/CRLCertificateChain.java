package com.syrinex.crypto.certificate.status.data;

/**
 * Certificate statuses from a signed CRL.
 */
public interface CRLCertificateChain extends CertificateStatusCertificateChain {

}
