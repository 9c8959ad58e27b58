package com.syrinex.crypto.signature.pdf;

import static org.junit.Assert.*;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNameTree;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lowagie.text.pdf.parser.SimpleTextExtractingPdfContentStreamProcessor;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.TestSigners;
import com.syrinex.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PDF signing, verify() and the PDF tools, on PDFs made here with iText. */
public class SignaturePDFTest {

	/**
	 * Holds the input PDFs and every output; path() only builds names under it and creates
	 * nothing.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One instance is shared; SignedTimeStampPDF and asHex are called statically.
	 */
	static SignaturePDF pdf = new SignaturePDF();
	static PrivateKeyCertificateChain signer;
	/**
	 * Paths of the two input PDFs; tests read them and write elsewhere, and in-place signing works
	 * on a copy of plain.
	 */
	static String plain, form;

	@BeforeClass
	public static void setUp() throws Exception {
		// Signer issued under the TestSigners sub CA, key unlocked with KEY_PW.
		signer = TestSigners.open(TestSigners.newStore(tmp.getRoot(), "PDF Signer"));
		plain = make("plain.pdf", false, "First page", "Second page");
		form = make("form.pdf", true, "Form page");
	}

	/**
	 * verifyReportsEachSignedRevision works at fixed paths outside the temporary folder, so these
	 * are deleted after the class; File.delete just returns false when a file is absent.
	 */
	@AfterClass
	public static void cleanWorkingDirectory() {
		for (String name : new String[] {"c:\\prueba2.pdf", "C:\\test.pdf", "C:\\revision_1.pdf"}) {
			new File(name).delete();
		}
	}

	/** A PDF titled "Original title", one page per text, optionally with a blank signature field "sig1". */
	static String make(String name, boolean field, String... pages) throws Exception {
		// The title goes into the document info, which the tamper tests later find and replace in
		// the raw bytes.
		File file = tmp.newFile(name);
		Document doc = new Document(PageSize.A4);
		PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
		doc.addTitle("Original title");
		doc.open();
		for (String text : pages) {
			// One paragraph per page; the two pages later asserted for plain confirm one page per
			// text.
			doc.newPage();
			doc.add(new Paragraph(text));
		}
		if (field) {
			// Blank field sig1 in the given rectangle; signedPdfFillsTheBlankSignatureField
			// expects SignedPDF to use it rather than add another.
			writer.getAcroForm().addSignature("sig1", 100, 600, 300, 700);
		}
		doc.close();
		return file.getPath();
	}

	static String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Gets the PKCS#7 of the named signature and checks it against the signed byte ranges; false
	 * means covered bytes changed.
	 */
	static boolean verifies(byte[] signedPdf, String name) throws Exception {
		return new PdfReader(signedPdf).getAcroFields().verifySignature(name).verify();
	}

	/** The page's text, with the text of the imported pages (form XObjects) it draws. */
	static String text(PdfReader reader, int page) throws Exception {
		// The page's own content stream misses pages imported as form XObjects, so each XObject in
		// the page resources is parsed with its own resources and its text appended; a page
		// without XObjects adds nothing.
		StringBuilder text = new StringBuilder(new PdfTextExtractor(reader).getTextFromPage(page));
		PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		for (Object key : xobjects == null ? Collections.emptySet() : xobjects.getKeys()) {
			PRStream form = (PRStream) PdfReader.getPdfObject(xobjects.get((PdfName) key));
			SimpleTextExtractingPdfContentStreamProcessor processor = new SimpleTextExtractingPdfContentStreamProcessor();
			processor.processContent(PdfReader.getStreamBytes(form), form.getAsDict(PdfName.RESOURCES));
			text.append(processor.getResultantText());
		}
		return text.toString();
	}

	/** The signer of the PDF's only signature, which must verify in iText. */
	static SignerInformation signerInfo(String signedPdf) throws Exception {
		// Takes the first signature name; CONTENTS holds the CMS SignedData, whose first
		// SignerInformation carries the unsigned attributes the time stamp test reads.
		AcroFields fields = new PdfReader(signedPdf).getAcroFields();
		String name = (String) fields.getSignatureNames().get(0);
		assertTrue(fields.verifySignature(name).verify());
		byte[] cms = fields.getSignatureDictionary(name).getAsString(PdfName.CONTENTS).getOriginalBytes();
		return (SignerInformation) new CMSSignedData(cms).getSignerInfos().getSigners().iterator().next();
	}

	static String stdout(Runnable job) {
		// Swaps System.out for a buffer and restores it in finally, so a failing job cannot leave
		// output captured for later tests; autoflush pushes println output into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void signedPdfVerifiesAndAChangedOneDoesNot() throws Exception {
		pdf.SignedPDF(plain, path("signed.pdf"), signer, TestSigners.KEY_PW);
		byte[] signed = FileUtils.readFileToByteArray(new File(path("signed.pdf")));
		ArrayList names = new PdfReader(signed).getAcroFields().getSignatureNames();
		assertEquals(1, names.size());
		String name = (String) names.get(0);
		assertTrue(verifies(signed, name));

		// ISO-8859-1 maps each byte to one char and back, and "Original" and "Modified" both have
		// 8 letters, so the edit changes only those bytes and keeps every offset and byte range in
		// place.
		String latin = new String(signed, "ISO-8859-1");
		assertTrue(latin.contains("Original title"));
		byte[] changed = latin.replace("Original title", "Modified title").getBytes("ISO-8859-1");
		// The title lies inside the signed range, so the digest no longer matches.
		assertFalse(verifies(changed, name));
	}

	@Test
	public void signedPdfInPlaceKeepsTheDocument() throws Exception {
		// Input and output are the same path; the result must keep both pages and a verifying
		// signature under the default name Signature1.
		File same = new File(path("in-place.pdf"));
		FileUtils.copyFile(new File(plain), same);
		pdf.SignedPDF(same.getPath(), same.getPath(), signer, TestSigners.KEY_PW);
		PdfReader reader = new PdfReader(same.getPath());
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(reader.getAcroFields().verifySignature("Signature1").verify());
	}

	@Test
	public void signedPdfFillsTheBlankSignatureField() throws Exception {
		// form has one blank field sig1; signing fills it, leaving no blank field and no second
		// signature name.
		pdf.SignedPDF(form, path("form-signed.pdf"), signer, TestSigners.KEY_PW);
		AcroFields fields = new PdfReader(path("form-signed.pdf")).getAcroFields();
		assertEquals("[sig1]", fields.getSignatureNames().toString());
		assertTrue(fields.getBlankSignatureNames().isEmpty());
		assertTrue(fields.verifySignature("sig1").verify());
	}

	/**
	 * A wrong key password must surface as UnrecoverableKeyException, not as some other exception.
	 */
	@Test(expected = UnrecoverableKeyException.class)
	public void signedPdfRefusesAWrongKeyPassword() throws Exception {
		pdf.SignedPDF(plain, path("wrong.pdf"), signer, "wrong");
	}

	@Test
	public void timeStampedPdfCarriesASignatureTimeStampToken() throws Exception {
		StandInServer server = StandInServer.startForTests();
		try {
			// The stamper's certificate comes from the server's users CA and is registered as
			// pdf-stamper with 5 tokens for the default service.
			PrivateKeyCertificateChain stamper = TestSigners.open(
					TestSigners.newStore(tmp.getRoot(), "PDF Stamper", server.getUsersCA()));
			server.addUser("pdf-stamper", "pw", stamper.getMainCertificate(), StandInServer.DEFAULT_SERVICE, 5);

			SignaturePDF.SignedTimeStampPDF(plain, path("stamped.pdf"), stamper, TestSigners.KEY_PW,
					"PDF-1", "PDF Vendor");
			// A signature time stamp token must sit in the unsigned attributes, and fewer than 5
			// tokens left shows one was spent.
			assertNotNull(signerInfo(path("stamped.pdf")).getUnsignedAttributes()
					.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
			assertTrue(server.getAvailableTokens("pdf-stamper") < 5);

			// A signer the service does not know gets no time stamp, so no signed PDF
			try {
				// signer is not registered with the server, so the call must throw with a message
				// containing that code.
				SignaturePDF.SignedTimeStampPDF(plain, path("unstamped.pdf"), signer, TestSigners.KEY_PW, "PDF-1", "PDF Vendor");
				fail("signed without a time stamp");
			} catch (Exception expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("(codigo 2)"));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void verifyReportsEachSignedRevision() throws Exception {
		pdf.SignedPDF(plain, path("to-verify.pdf"), signer, TestSigners.KEY_PW);
		// verify() takes no path: the signed file is placed at the fixed path it reads, and the
		// test expects it to write the first signed revision to C:\revision_1.pdf, which must
		// verify.
		File target = new File("c:\\prueba2.pdf");
		FileUtils.copyFile(new File(path("to-verify.pdf")), target);
		// Captured because verify prints its report rather than returning it.
		String report = stdout(pdf::verify);
		assertTrue(report, report.contains("Document modified: false"));
		assertTrue(verifies(FileUtils.readFileToByteArray(new File("C:\\revision_1.pdf")), "Signature1"));

		String latin = FileUtils.readFileToString(target, "ISO-8859-1");
		// The same equal-length title edit as the first test, written back in the same charset so
		// only those bytes change; verify must now report a modified document.
		FileUtils.writeStringToFile(target, latin.replace("Original title", "Modified title"), "ISO-8859-1");
		report = stdout(pdf::verify);
		assertTrue(report, report.contains("Document modified: true"));
	}

	@Test
	public void attachedFileIsEmbedded() throws Exception {
		File attachment = tmp.newFile("note.txt");
		FileUtils.writeStringToFile(attachment, "attached note", "UTF-8");
		// Argument order is attachment, source PDF, output.
		pdf.AttachFilenameToPDF(attachment.getPath(), plain, path("attached.pdf"));
		PdfReader reader = new PdfReader(path("attached.pdf"));
		// Embedded files live in the catalog's Names dictionary under the EmbeddedFiles tree;
		// exactly one entry is expected.
		PdfDictionary names = reader.getCatalog().getAsDict(PdfName.NAMES);
		HashMap files = PdfNameTree.readTree(names.getAsDict(PdfName.EMBEDDEDFILES));
		assertEquals(1, files.size());
		PdfDictionary spec = (PdfDictionary) PdfReader.getPdfObject((com.lowagie.text.pdf.PdfObject) files.values().iterator().next());
		// The file spec's F holds the attachment path as given, and its EF stream holds the file's
		// bytes.
		assertEquals(attachment.getPath(), spec.getAsString(PdfName.F).toUnicodeString());
		PRStream stream = (PRStream) PdfReader.getPdfObject(spec.getAsDict(PdfName.EF).get(PdfName.F));
		assertEquals("attached note", new String(PdfReader.getStreamBytes(stream), "UTF-8"));
	}

	@Test
	public void addPageContentCopiesEveryPage() throws Exception {
		// Page 2 is read with text(), which also picks up text drawn through form XObjects.
		pdf.AddPageContent(plain, path("copied.pdf"));
		PdfReader reader = new PdfReader(path("copied.pdf"));
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(text(reader, 2).contains("Second page"));
	}

	@Test
	public void copyPagesCopiesPagesAndForm() throws Exception {
		// Both readers feed one PdfCopy: 2 plain pages plus 1 form page gives 3, and form's blank
		// field sig1 must come across.
		Document doc = new Document();
		PdfCopy copy = new PdfCopy(doc, new FileOutputStream(path("merged.pdf")));
		doc.open();
		pdf.copyPages(new PdfReader(plain), copy);
		pdf.copyPages(new PdfReader(form), copy);
		doc.close();
		PdfReader reader = new PdfReader(path("merged.pdf"));
		assertEquals(3, reader.getNumberOfPages());
		assertTrue(text(reader, 3).contains("Form page"));
		assertEquals("[sig1]", reader.getAcroFields().getBlankSignatureNames().toString());
	}

	@Test
	public void fopRenderedPageIsAppendedByModifyContent() throws Exception {
		// xml and xsl are URLs on the test classpath; base and the parameter nPages=2 are passed
		// to the rendering, and the page text below reflects that 2.
		String xml = getClass().getResource("/pdf/report.xml").toString();
		String xsl = getClass().getResource("/pdf/report-fo.xsl").toString();
		String base = tmp.getRoot().toURI().toString();
		pdf.generarPDF(xml, xsl, path("report.pdf"), base, "nPages", 2);
		assertTrue(text(new PdfReader(path("report.pdf")), 1).contains("Signer: PDF Signer"));

		// The in-memory overload returns the rendered bytes; ModifyContent appends them after
		// plain's pages and must return 1, giving 2 + 1 = 3 pages.
		byte[] report = pdf.generarPDF(xml, xsl, base, "nPages", 2).toByteArray();
		assertEquals(1, pdf.ModifyContent(plain, path("modified.pdf"), report));
		PdfReader reader = new PdfReader(path("modified.pdf"));
		assertEquals(3, reader.getNumberOfPages());
		assertTrue(text(reader, 1).contains("First page"));
		assertTrue(text(reader, 3).contains("Pages before: 2, version 2.0"));
	}

	@Test
	public void parsePdfListsPagesAndFields() throws Exception {
		// Checks two fragments of the printed parse of form; the wording comes from parsePDF's own
		// output.
		String report = stdout(() -> pdf.parsePDF(form));
		assertTrue(report, report.contains("tam MEDIABOX 4"));
		assertTrue(report, report.contains("--> 1"));
	}

	@Test
	public void digestAsHex() throws Exception {
		// SHA-1 of "abc" is the standard test vector; asHex writes two lowercase digits per byte
		// and keeps leading zeros, as 000aff shows; an unknown algorithm yields null, not an
		// exception.
		byte[] sha1 = pdf.getDigest(new ByteArrayInputStream("abc".getBytes("US-ASCII")), "SHA-1");
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SignaturePDF.asHex(sha1));
		assertEquals("000aff", SignaturePDF.asHex(new byte[] {0, 0x0A, (byte) 0xFF}));
		assertNull(pdf.getDigest(new ByteArrayInputStream(new byte[0]), "NO-SUCH-DIGEST"));
	}
}
