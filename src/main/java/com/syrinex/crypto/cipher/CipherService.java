package com.syrinex.crypto.cipher;

import com.syrinex.crypto.certificate.data.CertificateChain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encryption of data for the holders of certificates.
 */
public interface CipherService {

	/**
	 * Writes the data as a CMS EnvelopedData that the private key of the main certificate of any
	 * of the recipients can open.
	 * @param name the name of the data.
	 */
	public void encrypt(InputStream data, String name, CertificateChain[] recipients,
			OutputStream target) throws IOException;

}
