/*
 * Reads and writes CMS signatures in S/MIME form: the signed content is kept in dataToSign as a
 * CMSProcessableBodyPartInbound wrapping a MimeBodyPart. readContent, readContentFromStream and
 * readSignatureFromStream all store content through buildContent; the file-name accessors,
 * getSignedContent and writeSignedContentTo cast that content back to MimeBodyPart, so content
 * must be read first. On output, getMultipart rebuilds the two-part message from the loaded
 * signatures, and writeTo and writeSignaturesTo serialize it.
 */
package com.syrinex.crypto.signature.data.impl;

import com.evintia.ca.message.cms.CMSHelper;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.MIMEContent;
import com.syrinex.crypto.signature.content.data.impl.MIMEContentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.mail.smime.CMSProcessableBodyPartInbound;

public class SignedDataSMIME
		extends BasicCMSSignedData {

	public SignedDataSMIME(String defVendor, String defSoftCode) {
		super(defVendor, defSoftCode);
	}

	@Override
	public String getEnvelopeFormatName() {
		return "S/MIME";
	}

	@Override
	public String getContentFileName() {
		try {
			MimeBodyPart mimeContentPart = (MimeBodyPart) dataToSign.getContent();
			return mimeContentPart.getFileName();
		} catch (MessagingException ex) {
			// Failures are logged and turned into a null name rather than propagated, unlike
			// getSignedContent, which throws.
			this.getLogger().log(Level.WARNING,
					"Error al recuperar el nombre del archivo a firmar", ex);
			return null;
		}
	}

	@Override
	public void setContentFileName(String contentFileName) {
		try {
			MimeBodyPart mimeContentPart = (MimeBodyPart) dataToSign.getContent();
			mimeContentPart.setFileName(contentFileName);
		} catch (MessagingException ex) {
			this.getLogger().log(Level.WARNING,
					"Error al poner el nombre del archivo a firmar", ex);
		}
	}

	@Override
	public Content getSignedContent() {
		try {
			MimeBodyPart bodyPart = (MimeBodyPart) dataToSign.getContent();
			return new MIMEContentImpl(bodyPart);
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	protected void buildContent(MimeBodyPart mimePart)
			throws MessagingException {
		dataToSign = new CMSProcessableBodyPartInbound(mimePart);
		// JavaMail reports -1 when the part cannot determine its size, so the recorded content
		// size may be -1.
		this.setContentSize(mimePart.getSize());
	}

	@Override
	public void readContent(Content content) {
		InputStream mimeInput = null;
		try {
			MIMEContent mimeContent = (MIMEContent) content;
			mimeInput = mimeContent.getInputStream();
			// This constructor parses headers and body from the stream, so the content must be a
			// complete MIME entity, not raw data.
			MimeBodyPart mimePart = new MimeBodyPart(mimeInput);
			this.buildContent(mimePart);
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		} finally {
			IOUtils.closeQuietly(mimeInput);
		}
	}

	@Override
	public void readContentFromStream(InputStream contentStream, String contentName)
			throws IOException {
		try {
			// The whole stream is buffered in memory; with empty headers the bytes become the body
			// unchanged.
			byte[] data = IOUtils.toByteArray(contentStream);
			InternetHeaders ih = new InternetHeaders();
			MimeBodyPart mimePart = new MimeBodyPart(ih, data);
			this.buildContent(mimePart);
			// The name is applied after buildContent because setContentFileName reads the part
			// back out of dataToSign.
			if (contentName != null) {
				this.setContentFileName(contentName);
			}
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public void readSignatureFromStream(InputStream signatureStream)
			throws IOException,
			BadFormatException {
		Session session = Session.getDefaultInstance(System.getProperties(), null);
		try {
			MimeMessage msg = new MimeMessage(session, signatureStream);
			MimeMultipart signature;
			try {
				// A non-multipart body, for example plain text parsed to a String, raises
				// ClassCastException here and is reported as a format error.
				signature = (MimeMultipart) msg.getContent();
			} catch (ClassCastException ex) {
				throw new BadFormatException("Los datos leídos no forman un mensaje S/MIME", ex);
			}
			// Part 0 must be the signed content and part 1 the signature; any further parts are
			// ignored.
			if (signature.getCount() < 2) {
				throw new BadFormatException("El mensaje S/MIME, no contiene las 2 partes correspondientes a datos firmados y firma electrónica");
			}
			buildContent((MimeBodyPart) signature.getBodyPart(0));

			BodyPart bodyPart = signature.getBodyPart(1);
			CMSSignedData signedData = null;
			try {
				// The signature bytes are bound to the content just parsed from part 0, so a
				// mismatch between the two surfaces later during verification, not here.
				signedData = new CMSSignedData(dataToSign, bodyPart.getInputStream());
			} catch (Exception ex) {
				throw new BadFormatException("La firmas contenidas en el documento S/MIME no tienen formato válido", ex);
			}
			try {
				// A missing provider or store type is an environment problem and becomes
				// IllegalStateException, while malformed certificate data is a BadFormatException.
				certStore = signedData.getCertificatesAndCRLs("Collection", "BC");
			} catch (GeneralSecurityException ex) {
				throw buildIllegalStateException(ex);
			} catch (CMSException ex) {
				throw new BadFormatException("Los certificados contenidos en las firmas del documento S/MIME no tienen formato válido", ex);
			}
			this.loadSignatures(signedData.getSignerInfos().getSigners());
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	@Override
	public void writeRawSignedContentTo(OutputStream out)
			throws IOException {
		try {
			// Writes the body part as a MIME entity with its headers, whereas writeSignedContentTo
			// copies only the decoded body from getInputStream.
			dataToSign.write(out);
		} catch (CMSException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	@Override
	public void writeSignedContentTo(OutputStream out)
			throws IOException {
		InputStream contentStream = null;
		try {
			contentStream = ((MimeBodyPart) dataToSign.getContent()).getInputStream();
			IOUtils.copy(contentStream, out);
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		} finally {
			IOUtils.closeQuietly(contentStream);
		}
	}

	@Override
	public void writeTo(OutputStream out)
			throws IOException {
		try {
			MimeMultipart signature = this.getMultipart();
			// The Content-Type carries the multipart boundary, which a reader needs to split the
			// parts; getBytes uses the platform default charset.
			out.write(("Content-Type: " + signature.getContentType()).getBytes());
			byte[] crlf = {13, 10};
			out.write(crlf);
			// Two CRLFs end the header line and add the blank line separating headers from the
			// multipart body.
			out.write(crlf);
			signature.writeTo(out);
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	@Override
	public void writeSignaturesTo(OutputStream out)
			throws IOException {
		try {
			MimeMultipart signature = this.getMultipart();
			// Index 1 is the signature part of the rebuilt multipart; its input stream yields the
			// body with transfer encoding removed.
			BodyPart contentPart = signature.getBodyPart(1);
			IOUtils.copy(contentPart.getInputStream(), out);
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Any failure, including having no signers, is logged and thrown as an IllegalStateException.
	 */
	public MimeMultipart getMultipart() {
		try {
			if (signatures.size() == 0) {
				throw new IllegalStateException("Trying to write a signature with no signers.");
			}
			CMSSignedData signedData = this.buildSignedData(false);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The content is serialized and reparsed so the multipart is built from a separate
			// MimeBodyPart rather than the one held in dataToSign.
			dataToSign.write(buffer);
			MimeBodyPart tempPart = new MimeBodyPart(new ByteArrayInputStream(buffer.toByteArray()));
			return CMSHelper.getSMIME(signedData, tempPart);
		} catch (Exception ex) {
			this.getLogger().log(Level.WARNING, "Error al leer el multipart", ex);
			throw buildIllegalStateException(ex);
		}
	}
}
