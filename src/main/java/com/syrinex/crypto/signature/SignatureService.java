package com.syrinex.crypto.signature;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;

/**
 * Signing, reading, verifying and reporting of signed data. Formats: "S/MIME" (the default),
 * "CMS", "HTML - S/MIME" and "XMLDSig".
 */
public interface SignatureService {

	/**
	 * Prepares the content for signing, in the format that suits its kind.
	 */
	public SignedData initSignedData(Content content) throws IOException;

	/**
	 * Prepares the file for signing in S/MIME.
	 */
	public SignedData initSignedData(String fileName) throws IOException;

	/**
	 * Prepares the data for signing in S/MIME.
	 * @param name the file name kept with the data, or null.
	 */
	public SignedData initSignedData(InputStream dataToSign, String name) throws IOException;

	public SignedData initSignedData(InputStream dataToSign, String name, String format)
			throws IOException;

	/**
	 * Writes the signed data whole: content and signatures.
	 */
	public void saveSignedData(SignedData signedData, OutputStream signatureStream)
			throws IOException;

	/**
	 * Writes the signed content only.
	 */
	public void saveSignedContent(SignedData signedData, OutputStream contentStream)
			throws IOException;

	/**
	 * Writes the signatures only, detached from the content.
	 */
	public void saveSignatures(SignedData signedData, OutputStream signatureStream)
			throws IOException;

	/**
	 * Reads a signed data file; the format follows the extension: .p7s CMS, .htm and .html
	 * HTML - S/MIME, .xml and .slx XMLDSig, else S/MIME.
	 */
	public SignedData readSignedData(String fileName) throws IOException, BadFormatException;

	public SignedData readSignedData(String fileName, String format) throws IOException,
			BadFormatException;

	public SignedData readSignedData(InputStream dataSigned) throws IOException,
			BadFormatException;

	public SignedData readSignedData(InputStream dataSigned, String format) throws IOException,
			BadFormatException;

	/**
	 * Reads S/MIME signatures detached from their content.
	 */
	public SignedData readSignedData(InputStream content, String contentName,
			InputStream signatures) throws IOException, BadFormatException;

	public SignedData readSignedData(Content content, InputStream signatures)
			throws IOException, BadFormatException;

	public SignedData readSignedData(InputStream content, String contentName,
			InputStream signatures, String format) throws IOException, BadFormatException;

	/**
	 * Writes the signature details as HTML.
	 * @param xsl the view to use, or null for the bundled one.
	 * @param additionalParams parameters for the view, or null.
	 */
	public void exportToHTML(SignedData signedData, OutputStream htmlStream, URL xsl,
			Map additionalParams) throws IOException, ParseException, TransformerException,
			MessagingException;

	/**
	 * Writes an HTML report that carries the signed data and is signed itself.
	 */
	public void exportToHTMLDoc(SignedData signedData, OutputStream htmlStream)
			throws IOException, ParseException, TransformerException, MessagingException;

	/**
	 * Appends the signature details as XML.
	 */
	public void exportToXML(SignedData signedData, StringBuffer xmlData) throws IOException,
			ParseException, MessagingException;

	/**
	 * Appends the signature details as an XML document.
	 */
	public void doSerializeToXML(SignedData signedData, StringBuffer xmlStream)
			throws IOException, MessagingException, ParseException;

	/**
	 * Checks the signature of an HTML report made by {@link #exportToHTMLDoc}.
	 */
	public boolean verifyReport(SignedData signedData) throws IOException, BadFormatException;

	/**
	 * Verifies each signature and its time-stamps and writes the result as HTML.
	 * @param xsl the view to use, or null for the bundled one.
	 */
	public void verifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl)
			throws IOException, ParseException, TransformerException, MessagingException;

}
