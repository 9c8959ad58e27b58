package com.syrinex.crypto.cipher.server;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.cipher.CipherService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * Encrypts data as a CMS EnvelopedData (Triple DES, one key transport recipient per main
 * certificate), with BouncyCastle.
 */
public class CipherServerImpl extends GenericBase implements CipherService {

	/**
	 * Writes the EnvelopedData, DER encoded, to the target and leaves the target open. The name
	 * is not written: a CMS EnvelopedData has no place for a file name, and no reader of this
	 * library's encrypted data asks for one.
	 */
	public void encrypt(InputStream data, String name, CertificateChain[] recipients,
			OutputStream target) throws IOException {
		byte[] bytes = IOUtils.toByteArray(data);
		try {
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			for (int i = 0; i < recipients.length; i++) {
				gen.addKeyTransRecipient(recipients[i].getMainCertificate());
			}
			CMSEnvelopedData enveloped = gen.generate(new CMSProcessableByteArray(bytes),
					CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");
			target.write(enveloped.getEncoded());
			target.flush();
		}
		catch (GeneralSecurityException ex) {
			throw buildIllegalStateException(ex);
		}
		catch (CMSException ex) {
			throw buildIllegalStateException(ex);
		}
	}

}
