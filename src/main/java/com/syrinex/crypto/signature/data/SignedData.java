package com.syrinex.crypto.signature.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.timestamp.TimestampService;

import java.security.UnrecoverableKeyException;

/**
 * A content with its signatures. It is a content itself, so it can be signed again.
 */
public interface SignedData extends Content {

	/**
	 * Signs the content with the given key.
	 * @return the new signature.
	 * @throws UnrecoverableKeyException if the password of the key is wrong.
	 */
	public SignatureCertificateChain addSimpleSignature(PrivateKeyCertificateChain privKey,
			char[] password) throws UnrecoverableKeyException;

	/**
	 * Signs the content, then time-stamps the signature and adds the status of its chain
	 * ({@link com.syrinex.crypto.signature.utils.SignatureUtils#convertToLongTerm}).
	 * @return the new signature.
	 */
	public SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKey,
			char[] password, TimestampService tsService) throws UnrecoverableKeyException,
			CommunicationException, AuthorizationException;

	public SignatureCertificateChain[] getSignatures();

	public Content getSignedContent();

	public String getSignatureFormatName();

	public String getEnvelopeFormatName();

}
