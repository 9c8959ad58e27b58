package com.syrinex.crypto.certificate.enrollment.server;

import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A certificate store file that keys are enrolled into: the user's own store, or the one on a
 * Plug&amp;Sign drive.
 */
public class CertificateStoreEnrollmentServerImpl extends CertificateStoreServerImpl {

	/**
	 * @see CertificateStoreServerImpl#CertificateStoreServerImpl(String, String, String, String)
	 */
	public CertificateStoreEnrollmentServerImpl(String password, String fileName,
			String storeType, String provider) throws IOException, GeneralSecurityException {
		super(password, fileName, storeType, provider);
	}

	/**
	 * Opens an UBER store with BouncyCastle; a failure becomes an IllegalStateException.
	 */
	public CertificateStoreEnrollmentServerImpl(String password, String fileName) {
		try {
			load(password, fileName, "UBER", "BC");
		}
		catch (IOException ex) {
			throw buildIllegalStateException(ex);
		}
		catch (GeneralSecurityException ex) {
			throw buildIllegalStateException(ex);
		}
	}

}
