/*
 * Holds the content as raw bytes and passes them to the CMS base class as dataToSign. Reading a
 * whole .p7s takes the content from inside it, while reading detached signatures first needs the
 * content from readContent or readContentFromStream. Both content writers output the stored bytes
 * unchanged.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.CMSContent;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.impl.CMSContentImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * Signed data in CMS (PKCS#7, .p7s): the content inside the SignedData when saved whole, outside
 * when only the signatures are saved.
 */
public class SignedDataCMS extends BasicCMSSignedData {

	private byte[] content;

	private String contentFileName;

	public SignedDataCMS(String defVendor, String defSoftCode) {
		super(defVendor, defSoftCode);
	}

	public String getEnvelopeFormatName() {
		return "CMS";
	}

	public String getContentFileName() {
		return contentFileName;
	}

	public void setContentFileName(String contentFileName) {
		this.contentFileName = contentFileName;
	}

	public Content getSignedContent() {
		return new CMSContentImpl(content);
	}

	protected void buildContent(byte[] data) {
		content = data;
		// The bytes, dataToSign and contentSize are set together so that signing, writing and
		// getSignedContent use the same content.
		dataToSign = new CMSProcessableByteArray(data);
		setContentSize(data.length);
	}

	public void readContent(Content content) {
		// Only a CMSContent is accepted; any other Content fails the cast.
		buildContent(((CMSContent) content).getBytes());
	}

	public void readContentFromStream(InputStream contentStream, String contentName)
			throws IOException {
		buildContent(IOUtils.toByteArray(contentStream));
		setContentFileName(contentName);
	}

	public void readSignatureFromStream(InputStream signatureStream) throws IOException,
			BadFormatException {
		// The base method sets dataToSign and the size; the returned bytes are kept here for
		// getSignedContent and the content writers.
		content = readEncapsulatedSignedData(signatureStream);
	}

	public void writeTo(OutputStream out) throws IOException {
		// true embeds the content in the SignedData; writeSignaturesTo passes false to write the
		// signatures only.
		writeSignedData(true, out);
	}

	public void writeSignaturesTo(OutputStream out) throws IOException {
		writeSignedData(false, out);
	}

	public void writeSignedContentTo(OutputStream out) throws IOException {
		out.write(content);
	}

	public void writeRawSignedContentTo(OutputStream out) throws IOException {
		out.write(content);
	}

}
