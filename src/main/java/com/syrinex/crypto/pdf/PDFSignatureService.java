package com.syrinex.crypto.pdf;

/**
 * Signature of PDF documents through a signature service.
 */
public interface PDFSignatureService {

}
