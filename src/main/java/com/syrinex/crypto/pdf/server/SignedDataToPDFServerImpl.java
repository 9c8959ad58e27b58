/*
 * Keeps the language given at construction in a package-visible field; it may be null.
 */
package com.syrinex.crypto.pdf.server;

import com.syrinex.crypto.pdf.SignedDataToPDFService;

public class SignedDataToPDFServerImpl implements SignedDataToPDFService {

	String language;

	public SignedDataToPDFServerImpl(String language) {
		this.language = language;
	}

}
