package com.syrinex.crypto.pdf;

/**
 * Rendering of signed data as PDF documents.
 */
public interface SignedDataToPDFService {

}
