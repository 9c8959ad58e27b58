package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.impl.CMSContentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * An HTML report made by the signature service's exportToHTMLDoc, or a signed HTML page (see
 * {@link #writeTo}). The meta element named
 * {@link #OIDSLC} carries, in hex, the signed data saved whole (S/MIME, or CMS with the content
 * inside); the meta element named {@link #OIDP7S}, placed right after it, carries in base 64 the
 * detached S/MIME signature of the report as it was before that element was added.
 */
public class SignedDataHTMLSMIME extends SignedDataSMIME {

	/** Name of the meta element that carries the signed data. */
	public static final String OIDSLC = "1.3.6.1.4.1.18332.8.1";

	/** Name of the meta element that carries the report's own detached signature. */
	public static final String OIDP7S = "1.3.6.1.4.1.18332.8.2";

	private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern HEAD = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	/** The report as read, or null when this signed data was not read from a report. */
	private byte[] report;

	/** The content when the report carries a CMS signed data rather than an S/MIME one. */
	private byte[] cmsContent;

	public SignedDataHTMLSMIME(String defVendor, String defSoftCode) {
		super(defVendor, defSoftCode);
	}

	@Override
	public String getEnvelopeFormatName() {
		return "HTML - S/MIME";
	}

	@Override
	protected void buildContent(MimeBodyPart mimePart) throws MessagingException {
		report = null;
		cmsContent = null;
		super.buildContent(mimePart);
	}

	/**
	 * Reads an HTML report: the signed data comes from the meta element named {@link #OIDSLC}.
	 */
	@Override
	public void readSignatureFromStream(InputStream signatureStream) throws IOException,
			BadFormatException {
		byte[] html = IOUtils.toByteArray(signatureStream);
		String hex = metaContent(text(html), OIDSLC);
		if (hex == null) {
			throw new BadFormatException("El documento HTML no contiene datos firmados");
		}
		byte[] signed;
		try {
			signed = Hex.decode(hex.replaceAll("\\s", ""));
		}
		catch (RuntimeException ex) {
			throw new BadFormatException("Los datos firmados del documento HTML no tienen formato válido", ex);
		}
		if (signed.length > 0 && signed[0] == 0x30) {
			// A DER SEQUENCE: a CMS signed data with its content inside (an S/MIME message
			// starts with its headers).
			cmsContent = readEncapsulatedSignedData(new ByteArrayInputStream(signed));
		}
		else {
			super.readSignatureFromStream(new ByteArrayInputStream(signed));
		}
		report = html;
	}

	/**
	 * The report's detached signature, or null when the report carries none or this signed data
	 * was not read from a report.
	 */
	public InputStream getP7sReport() {
		String b64 = report == null ? null : metaContent(text(report), OIDP7S);
		return b64 == null ? null : new ByteArrayInputStream(Base64.decode(b64));
	}

	/**
	 * The report without the meta element named {@link #OIDP7S}: the bytes that were signed. Null
	 * when this signed data was not read from a report.
	 */
	public InputStream getOriginalReport() {
		if (report == null) {
			return null;
		}
		String text = text(report);
		Matcher meta = findMeta(text, OIDP7S);
		if (meta != null) {
			text = text.substring(0, meta.start()) + text.substring(meta.end());
		}
		return new ByteArrayInputStream(bytes(text));
	}

	/**
	 * Writes the report as read, unchanged (signatures added since are not in it). A signed data
	 * not read from a report is written as its signed HTML page carrying, as reports do, its
	 * S/MIME form in hex in a meta element named {@link #OIDSLC}, in the page's head if it has one.
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (report != null) {
			out.write(report);
		}
		else {
			ByteArrayOutputStream smime = new ByteArrayOutputStream();
			super.writeTo(smime);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			writeSignedContentTo(page);
			String html = text(page.toByteArray());
			Matcher head = HEAD.matcher(html);
			int at = head.find() ? head.end() : 0;
			out.write(bytes(html.substring(0, at) + "<meta name=\"" + OIDSLC + "\" content=\""
					+ text(Hex.encode(smime.toByteArray())) + "\">" + html.substring(at)));
		}
	}

	@Override
	public void writeSignaturesTo(OutputStream out) throws IOException {
		if (cmsContent == null) {
			super.writeSignaturesTo(out);
		}
		else {
			writeSignedData(false, out);
		}
	}

	@Override
	public void writeSignedContentTo(OutputStream out) throws IOException {
		if (cmsContent == null) {
			super.writeSignedContentTo(out);
		}
		else {
			out.write(cmsContent);
		}
	}

	@Override
	public Content getSignedContent() {
		return cmsContent == null ? super.getSignedContent() : new CMSContentImpl(cmsContent);
	}

	@Override
	public String getContentFileName() {
		return cmsContent == null ? super.getContentFileName() : null;
	}

	@Override
	public void setContentFileName(String contentFileName) {
		if (cmsContent == null) {
			super.setContentFileName(contentFileName);
		}
	}

	/** One char per byte, so that cutting the text cuts the bytes at the same places. */
	private static String text(byte[] html) {
		try {
			return new String(html, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] bytes(String text) {
		try {
			return text.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Matcher findMeta(String text, String name) {
		Matcher meta = META.matcher(text);
		while (meta.find()) {
			if (name.equals(attribute(meta.group(), "name"))) {
				return meta;
			}
		}
		return null;
	}

	private static String metaContent(String text, String name) {
		Matcher meta = findMeta(text, name);
		return meta == null ? null : attribute(meta.group(), "content");
	}

	private static String attribute(String tag, String name) {
		Matcher attr = Pattern.compile("\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')",
				Pattern.CASE_INSENSITIVE).matcher(tag);
		return !attr.find() ? null : attr.group(1) != null ? attr.group(1) : attr.group(2);
	}

}
