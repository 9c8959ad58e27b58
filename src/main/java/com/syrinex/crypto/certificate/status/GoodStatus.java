package com.syrinex.crypto.certificate.status;

import org.bouncycastle.ocsp.CertificateStatus;

/**
 * A good certificate status. BouncyCastle stands for it with null; this class gives callers an
 * object to test for.
 */
public class GoodStatus implements CertificateStatus {

}
