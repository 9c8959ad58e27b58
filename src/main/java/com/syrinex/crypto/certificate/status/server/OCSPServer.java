/*
 * Template for the OCSP client: both public checkCertificatesStatus overloads pass their arguments
 * unchanged to the matching abstract doCheckCertificatesStatus, so request building, signing and
 * responder calls live in subclasses. No exception is translated here, so CommunicationException
 * and UnrecoverableKeyException reach the caller as the subclass throws them.
 */
package com.syrinex.crypto.certificate.status.server;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;

import java.security.UnrecoverableKeyException;

/**
 * Public side of the OCSP client.
 */
public abstract class OCSPServer extends GenericBase implements OCSPService {

	public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certsToCheck)
			throws CommunicationException {
		// No check of the array here; an empty or null array goes to the subclass as is.
		return doCheckCertificatesStatus(certsToCheck);
	}

	public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certsToCheck,
			PrivateKeyCertificateChain privKeyCertChain, char[] password)
			throws CommunicationException, UnrecoverableKeyException {
		// The password array is passed on by reference, so the caller keeps ownership of it.
		return doCheckCertificatesStatus(certsToCheck, privKeyCertChain, password);
	}

	protected abstract OCSPResponseCertificateChain doCheckCertificatesStatus(
			CertificateChain[] certsToCheck) throws CommunicationException;

	protected abstract OCSPResponseCertificateChain doCheckCertificatesStatus(
			CertificateChain[] certsToCheck, PrivateKeyCertificateChain privKeyCertChain,
			char[] password) throws CommunicationException, UnrecoverableKeyException;

}
