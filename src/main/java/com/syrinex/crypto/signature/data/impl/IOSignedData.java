package com.syrinex.crypto.signature.data.impl;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.utils.SignatureUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.UnrecoverableKeyException;

/**
 * A signed data that the signature service can read and write in its own format.
 */
public abstract class IOSignedData extends GenericBase implements SignedData {

	/**
	 * Takes the content to be signed.
	 */
	public abstract void readContent(Content content);

	/**
	 * Takes the content to be signed from a stream.
	 * @param contentName the file name of the content, or null.
	 */
	public abstract void readContentFromStream(InputStream contentStream, String contentName)
			throws IOException;

	/**
	 * Reads content and signatures, as written by {@link #writeTo}.
	 */
	public abstract void readSignatureFromStream(InputStream signatureStream)
			throws IOException, BadFormatException;

	/**
	 * Reads signatures detached from their content, as written by {@link #writeSignaturesTo}.
	 */
	public abstract void readSignatureFromStreams(InputStream contentStream, String contentName,
			InputStream signatureStream) throws IOException, BadFormatException;

	/**
	 * Reads signatures detached from the given content.
	 */
	public abstract void readSignedData(Content content, InputStream signatureStream)
			throws IOException, BadFormatException;

	/**
	 * Writes content and signatures.
	 */
	public abstract void writeTo(OutputStream out) throws IOException;

	/**
	 * Writes the signatures only.
	 */
	public abstract void writeSignaturesTo(OutputStream out) throws IOException;

	/**
	 * Writes the signed content as the signer gave it.
	 */
	public abstract void writeSignedContentTo(OutputStream out) throws IOException;

	/**
	 * Writes the signed content as it was signed, with its envelope.
	 */
	public abstract void writeRawSignedContentTo(OutputStream out) throws IOException;

	public abstract String getContentFileName();

	public abstract void setContentFileName(String contentFileName);

	public SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKey,
			char[] password, TimestampService tsService) throws UnrecoverableKeyException,
			CommunicationException, AuthorizationException {
		SignatureCertificateChain signature = addSimpleSignature(privKey, password);
		SignatureUtils.convertToLongTerm(signature, tsService, privKey, password);
		return signature;
	}

}
