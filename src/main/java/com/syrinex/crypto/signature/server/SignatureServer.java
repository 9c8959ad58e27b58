/*
 * Implements every SignatureService operation by forwarding it, with the same arguments, to a
 * protected abstract hook of the same shape. A concrete subclass therefore supplies all the
 * signing, reading, saving and HTML work, while callers see only the interface. The public methods
 * hold no state and do no checks of their own. The only step added on the way is in the three save
 * methods, which cast the SignedData to IOSignedData before calling their hook, so the data passed
 * to them must be an IOSignedData.
 */
package com.syrinex.crypto.signature.server;

import com.evintia.common.GenericBase;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.IOSignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;

/**
 * Public side of the signature service. Signed data given to it must have been made by it.
 */
public abstract class SignatureServer extends GenericBase implements SignatureService {

	/**
	 * The four init overloads differ only in where the data to sign comes from: a Content, a file
	 * name, or a stream with a name and, in the last form, an explicit format. For the other forms
	 * the choice of format is left to the hook.
	 */
	public SignedData initSignedData(Content content) throws IOException {
		return doInitSignedData(content);
	}

	public SignedData initSignedData(String fileName) throws IOException {
		return doInitSignedData(fileName);
	}

	public SignedData initSignedData(InputStream dataToSign, String name) throws IOException {
		return doInitSignedData(dataToSign, name);
	}

	public SignedData initSignedData(InputStream dataToSign, String name, String format)
			throws IOException {
		return doInitSignedData(dataToSign, name, format);
	}

	public void saveSignedData(SignedData signedData, OutputStream signatureStream)
			throws IOException {
		// The cast happens here, before the hook runs, so a SignedData that is not an IOSignedData
		// fails with ClassCastException and the hook never sees it; the same holds for the two
		// save methods below.
		doSaveSignedData((IOSignedData) signedData, signatureStream);
	}

	public void saveSignedContent(SignedData signedData, OutputStream contentStream)
			throws IOException {
		doSaveSignedContent((IOSignedData) signedData, contentStream);
	}

	public void saveSignatures(SignedData signedData, OutputStream signatureStream)
			throws IOException {
		doSaveSignatures((IOSignedData) signedData, signatureStream);
	}

	/**
	 * The seven read overloads take the signed data in one of two ways: as a single file or
	 * stream, optionally with a format, or as the content (a stream with its name, or a Content)
	 * apart from a stream of signatures. Each declares BadFormatException as well as IOException.
	 */
	public SignedData readSignedData(String fileName) throws IOException, BadFormatException {
		return doReadSignedData(fileName);
	}

	public SignedData readSignedData(String fileName, String format) throws IOException,
			BadFormatException {
		return doReadSignedData(fileName, format);
	}

	public SignedData readSignedData(InputStream dataSigned) throws IOException,
			BadFormatException {
		return doReadSignedData(dataSigned);
	}

	public SignedData readSignedData(InputStream dataSigned, String format) throws IOException,
			BadFormatException {
		return doReadSignedData(dataSigned, format);
	}

	public SignedData readSignedData(InputStream content, String contentName,
			InputStream signatures) throws IOException, BadFormatException {
		return doReadSignedData(content, contentName, signatures);
	}

	public SignedData readSignedData(Content content, InputStream signatures)
			throws IOException, BadFormatException {
		return doReadSignedData(content, signatures);
	}

	public SignedData readSignedData(InputStream content, String contentName,
			InputStream signatures, String format) throws IOException, BadFormatException {
		return doReadSignedData(content, contentName, signatures, format);
	}

	/**
	 * Unlike the save methods, the HTML export and both verify methods pass the SignedData on
	 * without a cast, so they accept any implementation the hook can handle.
	 */
	public void exportToHTML(SignedData signedData, OutputStream htmlStream, URL xsl,
			Map additionalParams) throws IOException, ParseException, TransformerException,
			MessagingException {
		doExportToHTML(signedData, htmlStream, xsl, additionalParams);
	}

	public boolean verifyReport(SignedData signedData) throws IOException, BadFormatException {
		return doVerifyReport(signedData);
	}

	public void verifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl)
			throws IOException, ParseException, TransformerException, MessagingException {
		doVerifyToHTML(signedData, htmlStream, xsl);
	}

	/**
	 * Hooks for subclasses. Each is reached from exactly one public method above, so checks or
	 * logging added in one affect only that overload.
	 */
	protected abstract SignedData doInitSignedData(Content content) throws IOException;

	protected abstract SignedData doInitSignedData(String fileName) throws IOException;

	protected abstract SignedData doInitSignedData(InputStream dataToSign, String name)
			throws IOException;

	protected abstract SignedData doInitSignedData(InputStream dataToSign, String name,
			String format) throws IOException;

	protected abstract void doSaveSignedData(IOSignedData signedData,
			OutputStream signatureStream) throws IOException;

	protected abstract void doSaveSignedContent(IOSignedData signedData,
			OutputStream contentStream) throws IOException;

	protected abstract void doSaveSignatures(IOSignedData signedData,
			OutputStream signatureStream) throws IOException;

	protected abstract SignedData doReadSignedData(String fileName) throws IOException,
			BadFormatException;

	protected abstract SignedData doReadSignedData(String fileName, String format)
			throws IOException, BadFormatException;

	protected abstract SignedData doReadSignedData(InputStream dataSigned) throws IOException,
			BadFormatException;

	protected abstract SignedData doReadSignedData(InputStream dataSigned, String format)
			throws IOException, BadFormatException;

	protected abstract SignedData doReadSignedData(InputStream content, String contentName,
			InputStream signatures) throws IOException, BadFormatException;

	protected abstract SignedData doReadSignedData(Content content, InputStream signatures)
			throws IOException, BadFormatException;

	protected abstract SignedData doReadSignedData(InputStream content, String contentName,
			InputStream signatures, String format) throws IOException, BadFormatException;

	protected abstract void doExportToHTML(SignedData signedData, OutputStream htmlStream,
			URL xsl, Map additionalParams) throws IOException, ParseException,
			TransformerException, MessagingException;

	protected abstract boolean doVerifyReport(SignedData signedData) throws IOException,
			BadFormatException;

	protected abstract void doVerifyToHTML(SignedData signedData, OutputStream htmlStream,
			URL xsl) throws IOException, ParseException, TransformerException, MessagingException;

}
