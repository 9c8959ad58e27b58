package com.syrinex.crypto.certificate.status.data;

/**
 * Certificate statuses from a signed OCSP response.
 */
public interface OCSPResponseCertificateChain extends CertificateStatusCertificateChain {

}
