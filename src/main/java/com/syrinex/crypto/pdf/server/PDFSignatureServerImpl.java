/*
 * Keeps the signature service and language that PDF signing is built on, as package-visible
 * fields.
 */
package com.syrinex.crypto.pdf.server;

import com.syrinex.crypto.pdf.PDFSignatureService;
import com.syrinex.crypto.signature.SignatureService;

public class PDFSignatureServerImpl implements PDFSignatureService {

	SignatureService signService;
	String language;

	public PDFSignatureServerImpl(SignatureService signService) {
		// The language defaults to null when not given.
		this(signService, null);
	}

	public PDFSignatureServerImpl(SignatureService signService, String language) {
		this.signService = signService;
		this.language = language;
	}

}
