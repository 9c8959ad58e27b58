/*
 * Implements TimestampService by forwarding each call, arguments unchanged, to a protected
 * abstract hook. Service names, the responder list, activation requests and subscription queries
 * are all left to a concrete subclass. The class keeps no state and adds no checks, so every
 * exception a caller sees comes from the hook.
 */
package com.syrinex.crypto.signature.timestamp.server;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.UnrecoverableKeyException;

/**
 * Public side of a time-stamp service.
 */
public abstract class TimestampServer extends GenericBase implements TimestampService {

	public String getServiceName() {
		return doGetServiceName();
	}

	public String getPartnerName() {
		return doGetPartnerName();
	}

	public TimestampResponder[] getResponders() throws CommunicationException {
		return doGetResponders();
	}

	/**
	 * The second activation form adds a CSR stream with its file name, and the third also puts a
	 * certificate chain before them. The hooks receive the stream and the name under the parameter
	 * names in and originalDocumentName.
	 */
	public void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password)
			throws UnrecoverableKeyException, CommunicationException {
		doAskForActivation(privKeyChain, password);
	}

	public void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password,
			InputStream csrStream, String csrFileName)
			throws UnrecoverableKeyException, CommunicationException, IOException {
		doAskForActivation(privKeyChain, password, csrStream, csrFileName);
	}

	public void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password,
			CertificateChain chain, InputStream csrStream, String csrFilename)
			throws UnrecoverableKeyException, CommunicationException, IOException {
		doAskForActivation(privKeyChain, password, chain, csrStream, csrFilename);
	}

	/**
	 * Subscription info is asked for either with a private-key chain and its password or with a
	 * user name and password. Only the key-chain form declares UnrecoverableKeyException; both may
	 * throw AuthorizationException.
	 */
	public TimestampSuscriptionInfo getSuscriptionInfo(PrivateKeyCertificateChain privKeyChain,
			char[] password) throws UnrecoverableKeyException, CommunicationException,
			AuthorizationException {
		return doGetSuscriptionInfo(privKeyChain, password);
	}

	public TimestampSuscriptionInfo getSuscriptionInfo(String username, char[] password)
			throws CommunicationException, AuthorizationException {
		return doGetSuscriptionInfo(username, password);
	}

	/**
	 * Hooks for subclasses, one per public method. The password arrays are passed straight
	 * through, so any clearing of them is up to the caller or the hook.
	 */
	protected abstract String doGetServiceName();

	protected abstract String doGetPartnerName();

	protected abstract TimestampResponder[] doGetResponders() throws CommunicationException;

	protected abstract void doAskForActivation(PrivateKeyCertificateChain privKeyChain,
			char[] password) throws UnrecoverableKeyException, CommunicationException;

	protected abstract void doAskForActivation(PrivateKeyCertificateChain privKeyChain,
			char[] password, InputStream in, String originalDocumentName)
			throws UnrecoverableKeyException, CommunicationException, IOException;

	protected abstract void doAskForActivation(PrivateKeyCertificateChain privKeyChain,
			char[] password, CertificateChain chain, InputStream in, String originalDocumentName)
			throws UnrecoverableKeyException, CommunicationException, IOException;

	protected abstract TimestampSuscriptionInfo doGetSuscriptionInfo(
			PrivateKeyCertificateChain privKeyChain, char[] password)
			throws UnrecoverableKeyException, CommunicationException, AuthorizationException;

	protected abstract TimestampSuscriptionInfo doGetSuscriptionInfo(String username,
			char[] password) throws CommunicationException, AuthorizationException;

}
