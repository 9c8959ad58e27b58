package com.syrinex.crypto.certificate;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Operations on certificate chains that do not need their private keys.
 */
public interface CertificateService {

	/**
	 * Writes the chain as an HTML page, made from its XML export through an XSL view.
	 */
	public void exportToHTML(CertificateChain chain, OutputStream target) throws IOException,
			BadFormatException;

	/**
	 * Writes the chain as a .p7b file: a CMS SignedData holding its certificates only.
	 */
	public void writeCertificateChain(CertificateChain chain, OutputStream target) throws IOException;

}
