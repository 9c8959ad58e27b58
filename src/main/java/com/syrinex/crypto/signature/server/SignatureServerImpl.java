/*
 * Reads, writes and reports on signed documents in S/MIME, CMS, HTML-embedded S/MIME and XMLDSig
 * form, choosing one IOSignedData handler per format name or per content type. The report methods
 * assemble an XML string in a StringBuffer and run it through a cached XSL stylesheet to produce
 * HTML. Unlike the other reports, exportToHTMLDoc also signs its generated HTML with a bundled
 * code-signing key and embeds that signature in the page. doVerifyReport later checks that
 * embedded signature. Stylesheets are cached per instance as in-memory streams that are rewound on
 * each request, and the signing key is cached statically for all instances.
 */
package com.syrinex.crypto.signature.server;

import com.evintia.utils.DateTimeUtils;
import com.evintia.utils.ResourceUtils;
import com.evintia.utils.XmlUtils;
import com.evintia.utils.html.ParseHTML;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.data.UnknownStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.content.data.CMSContent;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.DOMContent;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;
import com.syrinex.crypto.signature.content.data.MIMEContent;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.IOSignedData;
import com.syrinex.crypto.signature.data.impl.SignedDataCMS;
import com.syrinex.crypto.signature.data.impl.SignedDataFacturae;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;
import com.syrinex.crypto.signature.data.impl.SignedDataSMIME;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class SignatureServerImpl extends SignatureServer
{

    /**
     * Lazily filled by getSignatureDocXSL with an in-memory copy of the signature-document
     * stylesheet, then rewound and handed out again on every later call.
     */
    InputStream signatureDocXSLInput = null;
    /**
     * Maps a stylesheet URL to a buffered stream of its bytes, with the null key standing for the
     * default signature stylesheet; HashMap accepts that null key.
     */
    HashMap signatureXSLs = new HashMap();
    /**
     * Same kind of cache as signatureXSLs, but for the verification stylesheets used by
     * doVerifyToHTML.
     */
    HashMap verifyXSLs = new HashMap();
    /**
     * Passed to every S/MIME, CMS and HTML S/MIME handler this class creates; the XMLDSig handler
     * is built without it.
     */
    String partnerName;
    /**
     * Passed alongside partnerName to the same three handler constructors.
     */
    String softCode;
    /**
     * Shared by all instances; it stays null until getCSKey loads it, and it stays null after a
     * failed load, so the next call tries again.
     */
    static PrivateKeyCertificateChain csKey = null;

    public SignatureServerImpl()
    {

	// Delegates to the two-argument constructor with fixed identifying strings.
	this("Example Partner (Signing Services)","Example SLC API v. 3.2");
    }
    
    public SignatureServerImpl(String partnerName, String softCode)
    {
		super();
		this.partnerName = partnerName;
		this.softCode = softCode;
    }
    
    /**
     * Matches four exact, case-sensitive format names and builds a fresh handler on each call; any
     * other name returns null. Callers in this class use the result without a null check, so the
     * format passed to them must be one of these four names, and it must not be null either.
     */
    protected IOSignedData getIOSignedDataForFormat (String format)
    {
	if (format.equals("S/MIME"))
	    {
		return new SignedDataSMIME(partnerName,softCode);
	    }
	else if (format.equals("CMS"))
	    {
		return new SignedDataCMS(partnerName,softCode);
	    }
	else if (format.equals("HTML - S/MIME"))
	    {
	    	return new SignedDataHTMLSMIME(partnerName,softCode);
	    }
	else if (format.equals("XMLDSig"))
		{
			return new SignedDataFacturae();
		}
	else
	    {
		return null;
	    }
    }

    /**
     * Checks the content type in order, and the first match wins. Any other content type falls
     * through to the S/MIME handler, and so does null, because instanceof is false for null.
     */
    protected IOSignedData getIOSignedDataForContent(Content content) {
		if(content instanceof CMSContent)
		{
			return new SignedDataCMS(partnerName,softCode);
		}
		else if(content instanceof HTMLMIMEContent)
		{
			return new SignedDataHTMLSMIME(partnerName,softCode);
		}
		else if(content instanceof DOMContent)
		{
			return new SignedDataFacturae();
		}
		return new SignedDataSMIME(partnerName,softCode);
	}

    /**
     * The chosen handler is loaded with the content and is itself returned as the SignedData.
     */
    protected SignedData doInitSignedData(Content content) throws IOException
    {
	IOSignedData ioSignedData = getIOSignedDataForContent(content);
	ioSignedData.readContent(content);
	return ioSignedData;
    }

    /**
     * Only the file's base name, without directories, is passed on as the content name, and the
     * S/MIME format is used. The stream is closed in the finally block even when reading fails,
     * and closeQuietly tolerates a null stream if the open itself threw.
     */
    protected SignedData doInitSignedData(String fileName) throws IOException
    {
    	File file = new File(fileName);
    	FileInputStream fInput=null;
    	try
    	{
        	fInput = new FileInputStream(file);
        	return doInitSignedData(fInput,file.getName());
    	}
    	finally
    	{
    		IOUtils.closeQuietly(fInput);
    	}
    }

    /**
     * Defaults to S/MIME, so callers that need another envelope must use the three-argument
     * overload.
     */
    protected SignedData doInitSignedData(InputStream dataToSign, String name) throws IOException
    {
    	return doInitSignedData(dataToSign,name,"S/MIME");
    }

    protected SignedData doInitSignedData(InputStream dataToSign, String name, String format) throws IOException
    {
    	IOSignedData signedData = getIOSignedDataForFormat(format);
    	signedData.readContentFromStream(dataToSign, name);
    	return signedData;
    }
    
    /**
     * Writes the whole envelope: content and signatures together as the handler encodes them.
     */
    protected void doSaveSignedData(IOSignedData signedData, OutputStream signatureStream) throws IOException
    {
	signedData.writeTo(signatureStream);
    }
    
    /**
     * Picks the format from the file extension, ignoring case: .p7s gives CMS, .htm or .html gives
     * HTML - S/MIME, .slx or .xml gives XMLDSig, and anything else gives S/MIME. For example,
     * "Report.HTML" lowercases to "report.html" and is read as HTML - S/MIME.
     */
    protected SignedData doReadSignedData(String fileName) throws IOException,BadFormatException
    {
    	String CMS_EXTENSION = ".p7s";
		String HTM_EXTENSION = ".htm";
		String HTML_EXTENSION = ".html";
		String XML_EXTENSION = ".xml";
		String SLX_EXTENSION = ".slx";

	SignedData result = null;
	FileInputStream fInput = null;
	try
	{
    	// Opened inside the try block so that the finally block closes it whichever branch runs or
    	// fails.
    	fInput = new FileInputStream(fileName);
    	if (fileName.toLowerCase().endsWith(CMS_EXTENSION))
    	    {
    		result = doReadSignedData(fInput,"CMS");
    	    }
    	else if (fileName.toLowerCase().endsWith(HTM_EXTENSION) ||
    		 fileName.toLowerCase().endsWith(HTML_EXTENSION))
    	    {
    		result = doReadSignedData(fInput,"HTML - S/MIME");
    	    }
		else if (fileName.toLowerCase().endsWith(SLX_EXTENSION) ||
				 fileName.toLowerCase().endsWith(XML_EXTENSION))
		{
			result = doReadSignedData(fInput,"XMLDSig");
		}
    	else
    	    {
    		result = doReadSignedData(fInput,"S/MIME");
    	    }
	}
	finally
	{
		IOUtils.closeQuietly(fInput);
	}
	return result;
    }

    /**
     * Lets the caller override the extension-based choice with an explicit format name.
     */
    protected SignedData doReadSignedData(String fileName, String format) throws IOException,BadFormatException
    {
	SignedData result = null;
	FileInputStream fInput = null;
	try
	{
    	fInput = new FileInputStream(fileName);
    	result = doReadSignedData(fInput,format);
	}
	finally
	{
		IOUtils.closeQuietly(fInput);
	}
	return result;
    }

    /**
     * Reads a stream holding both content and signature, assuming S/MIME.
     */
    protected SignedData doReadSignedData(InputStream dataSigned) throws IOException,BadFormatException
    {
    	return doReadSignedData(dataSigned,"S/MIME");
    }

    protected SignedData doReadSignedData(InputStream dataSigned,String format) throws IOException,BadFormatException
    {
    	IOSignedData signedData = getIOSignedDataForFormat(format);
    	signedData.readSignatureFromStream(dataSigned);
    	return signedData;
    }
    
    /**
     * Detached case: the content and its signatures arrive as two separate streams, and S/MIME is
     * the default format.
     */
    protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures) 
    	throws IOException,BadFormatException
    {
    	return doReadSignedData(content,contentName,signatures,"S/MIME");
    }

    /**
     * The handler is chosen from the content object's type rather than from a format name, as in
     * doInitSignedData(Content).
     */
    protected SignedData doReadSignedData(Content content, InputStream signatures)
    throws IOException,BadFormatException
    {
    	IOSignedData ioSignedData = getIOSignedDataForContent(content);
    	ioSignedData.readSignedData(content,signatures);
    	return ioSignedData;
    }

    protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures,String format) 
    	throws IOException,BadFormatException
    {
    	IOSignedData signedData = getIOSignedDataForFormat(format);
    	signedData.readSignatureFromStreams(content,contentName,signatures);
    	return signedData;
    }
    
    /**
     * Writes only the signed content, without the signatures; doSaveSignatures writes the other
     * half.
     */
    protected void doSaveSignedContent(IOSignedData signedData, OutputStream contentStream) throws IOException
    {
	signedData.writeSignedContentTo(contentStream);
    }

    protected void doSaveSignatures(IOSignedData signedData, OutputStream signatureStream) throws IOException
    {
	signedData.writeSignaturesTo(signatureStream);
    }


    /**
     * Hex-encodes the bytes and splits the result into rows of 64 hex characters, which is 32
     * input bytes each, wrapping every row in BINARY_ROW. For example, 40 bytes give 80
     * characters, split into one row of 64 and one of 16. Empty input yields no rows.
     */
    public void writeEncoded(
												byte[]   bytes,
												StringBuffer data)
    throws IOException
	{
		char[]  buf = new char[64];

		bytes = Hex.encode(bytes);

		for (int i = 0; i < bytes.length; i += buf.length)
		{
		    int index = 0;
		    while (index != buf.length && i + index < bytes.length) {
				// Hex.encode yields ASCII digit bytes, so the char cast is exact. Only the first
				// index characters of buf are emitted, so leftovers from a longer earlier row
				// never leak into a short last row.
				buf[index] = (char) bytes[i + index];
				index++;
		    }
			data.append("<BINARY_ROW>");
	        data.append(new String(buf, 0, index));
			data.append("</BINARY_ROW>");
		}

	}
	/**
	 * Same row splitting as writeEncoded, but each row is also passed through getFormatted. A full
	 * row of 64 characters therefore appears as eight groups of 8 characters separated by seven
	 * spaces.
	 */
	public void writeFormattedEncoded(
												byte[]   bytes,
												StringBuffer data)
    throws IOException
	{
		char[]  buf = new char[64];

		bytes = Hex.encode(bytes);

		for (int i = 0; i < bytes.length; i += buf.length)
		{
		    int index = 0;
		    while (index != buf.length && i + index < bytes.length) {
				buf[index] = (char) bytes[i + index];
				index++;
		    }
			data.append("<BINARY_ROW>");
	        data.append(getFormatted(new String(buf, 0, index)));
			data.append("</BINARY_ROW>");
		}

	}

    /**
     * On first use, reads the file named by the xsl.signatureDoc property. When that property is
     * missing, signalled by MissingResourceException, it reads the bundled xsl/signatureDoc.xsl
     * next to this class. A property naming a file that does not exist raises
     * FileNotFoundException from FileInputStream and has no fallback. Every caller gets the same
     * stream object back.
     */
    private InputStream getSignatureDocXSL() throws IOException
    {
    	boolean isSignedXSL = usingSignedXSL();

		if (signatureDocXSLInput == null)
		    {
	    		InputStream xslSignedDataInput = null;
	    		try
	    		{
		    		String file = ResourceUtils.getAbsolutePathProperty("xsl.signatureDoc");
		    		xslSignedDataInput =
					new FileInputStream(file);
	    		}
	    		catch (MissingResourceException ex)
	    		{
					xslSignedDataInput
					= SignatureServerImpl.class.getResourceAsStream ("xsl/signatureDoc.xsl");
					isSignedXSL = true;
	    		}
				// buffered in memory so that reset() can rewind it on every call
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				IOUtils.copy(xslSignedDataInput,bOut);
				xslSignedDataInput.close();
		    	signatureDocXSLInput = new ByteArrayInputStream(bOut.toByteArray());
		    }
		    try
		    {
		    	// With no mark set, ByteArrayInputStream.reset returns to position 0. Because one
		    	// stream is shared, a new request rewinds it for any earlier holder still reading.
		    	signatureDocXSLInput.reset();
		    }
		    catch (IOException e)
		    {
		    
		    }
		return signatureDocXSLInput;
    }

    /**
     * Returns a cached stream for the URL, or for the default stylesheet when the URL is null. A
     * cache miss reads the whole source into memory, closes the source and stores the copy; a hit
     * rewinds the stored copy. Either way the stream starts at position 0.
     */
    private InputStream getSignatureXSL(URL xslUrl) throws IOException
    {
    	InputStream result = (InputStream)signatureXSLs.get(xslUrl);
    	if (result==null)
		    {
    	    	InputStream inStream = null;
    	    	if (xslUrl==null)
    	    	    {
    	    		inStream = getDefaultSignatureXSL();
    	    	    }
    	    	else
    	    	    {
    	    		// Fetches the stylesheet over the URL's protocol. An IOException here
    	    		// propagates and nothing is cached, so the next call tries again.
    	    		inStream = xslUrl.openConnection().getInputStream();
    	    	    }
	    		
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				IOUtils.copy(inStream,bOut);
				result = new ByteArrayInputStream(bOut.toByteArray());
				inStream.close();
	
		    	signatureXSLs.put(xslUrl,result);
		    }
    	else
		    {
		    	result.reset();
		    }
		return result;
    }

    /**
     * The path comes from the xsl.signature property. If the property is missing, the code falls
     * back to the classpath resource xsl/signature.xsl, resolved relative to this class's package.
     */
    private InputStream getDefaultSignatureXSL() throws IOException
    {
    	InputStream signatureXSLInput=null;
    	try
    	{
    		String file = ResourceUtils.getAbsolutePathProperty("xsl.signature");
    		signatureXSLInput =
			new FileInputStream(file);
    	}
    	catch (MissingResourceException ex)
    	{
    		signatureXSLInput
    		= SignatureServerImpl.class.getResourceAsStream ("xsl/signature.xsl");
    	}
    	return signatureXSLInput;
    }
    
    /**
     * Mirrors getSignatureXSL but uses the verifyXSLs cache and the verification defaults.
     */
    private InputStream getVerifyXSL(URL xslUrl) throws IOException
    {
    	InputStream result = (InputStream)verifyXSLs.get(xslUrl);
    	if (result==null)
		    {
    	    	InputStream inStream = null;
    	    	if (xslUrl==null)
    	    	    {
    	    		inStream = getDefaultVerifyXSL();
    	    	    }
    	    	else
    	    	    {
    	    		inStream = xslUrl.openConnection().getInputStream();
    	    	    }
	    		
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				IOUtils.copy(inStream,bOut);
				result = new ByteArrayInputStream(bOut.toByteArray());
				inStream.close();
	
		    	verifyXSLs.put(xslUrl,result);
		    }
    	else
		    {
		    	result.reset();
		    }
		return result;
    }

    /**
     * The path comes from the xsl.verification property, with the bundled xsl/verification.xsl as
     * the fallback.
     */
    private InputStream getDefaultVerifyXSL() throws IOException
    {
    	InputStream verifyXSLInput = null;
    	try
    	{
        	String file = ResourceUtils.getAbsolutePathProperty("xsl.verification");
        	verifyXSLInput =
		    	new FileInputStream(file);
    	}
    	catch (MissingResourceException ex)
    	{
        	verifyXSLInput
		    	= SignatureServerImpl.class.getResourceAsStream ("xsl/verification.xsl");
    	}
    	return verifyXSLInput;
    }
    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" gives
     * false. Any exception, including a missing property, gives true.
     */
    private boolean usingSignedXSL()
    {
    	String SIGNED_XSL_PROP = "xsl.signed";
    	try
    	{
        	String property = ResourceUtils.getProperties().getString(
          	SIGNED_XSL_PROP);
    		return Boolean.valueOf(property).booleanValue();
    	}
    	catch(Exception e)
    	{
    		return true;
    	}
    }
    /**
     * Wraps the exported XML in a CMS_SIGNATURE root, transforms it with the stylesheet for the
     * given URL (or the default for null), and passes additionalParams with base_path added.
     */
    protected void doExportToHTML(SignedData signedData, OutputStream htmlStream, URL xsl, Map additionalParams) throws IOException,ParseException,TransformerException,MessagingException
    {
     	StringBuffer xmlData = new StringBuffer();
     	xmlData.append("<CMS_SIGNATURE>");
	exportToXML(signedData,xmlData);
	xmlData.append("</CMS_SIGNATURE>");
	
	// The XML carries no declaration, so parsers read it as UTF-8; the bytes are encoded to match.
	InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
	InputStream xslInput = getSignatureXSL(xsl);
	XmlUtils.transform(xmlInput,xslInput,
					   htmlStream,null,getXSLTransformParameters(additionalParams));
	// Closes the caller's stream, so nothing more can be written to it after this call.
	htmlStream.close();
    }
    
    /**
     * On first use, loads the JKS keystore bundled as cs.ks beside this class and wraps the entry
     * under the alias "code signing". Any failure prints the stack trace and returns null without
     * caching, so later calls try the load again.
     */
    public static PrivateKeyCertificateChain getCSKey()
    {
    	try
    	{
        	if (csKey == null)
        	{
        		InputStream is = SignatureServerImpl.class.getResourceAsStream("cs.ks");
    	    	KeyStore csKeyStore = KeyStore.getInstance("JKS");
    	    	csKeyStore.load(is,"KEYSTORE_PASSWORD".toCharArray());
    	    	is.close();

    	    	csKey = new PrivateKeyCertificateChainImpl(csKeyStore,"code signing",null);
        	}
        	return csKey;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Appends the SIGNERS list, SIGNED_CONTENT, SIGNATURE_FORMAT and ENVELOPE_FORMAT without a
     * root element; callers add CMS_SIGNATURE around it. Each SIGNER holds its certificate chain,
     * its algorithm OIDs, the content digest as grouped hex and the signature value as plain hex
     * rows, followed by optional device info, timestamps and certificate status entries.
     */
    public void exportToXML(SignedData signedData, StringBuffer xmlData, 
    		String envelopeFormat) 
    throws IOException,ParseException,MessagingException
    {
    	SignatureCertificateChain[] signChains = signedData.getSignatures(); 
    	// Every time is written twice: once in the server's default zone and once in this UTC
    	// zone.
    	TimeZone tzUTC = TimeZone.getTimeZone("Etc/UTC");
		xmlData.append("<SIGNERS>");
		for (int i = 0; i < signChains.length; i++)
		{
		    SignatureCertificateChain signChain = signChains[i];
			xmlData.append("<SIGNER>");
		    CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(),
								xmlData);
		    xmlData.append(new StringBuffer("<SIGNATURE DIGEST_ALG=\"").append(signChain.getDigestAlgorithmOID()).
							    append("\" ENCRYPT_ALG=\"").append(signChain.getEncryptionAlgorithmOID()).
							    append("\">").toString());
		    xmlData.append("<DIGEST>");
				writeFormattedEncoded(signChain.getContentDigest(),xmlData);
				xmlData.append("</DIGEST>");
		    xmlData.append("<ENCRYPT>");
				writeEncoded(signChain.getSignature(),xmlData);
				xmlData.append("</ENCRYPT>");
		    xmlData.append("</SIGNATURE>");
			String softVendor = signChain.getSoftwareVendor();
			// DEVICE_INFO is written only when a software vendor is present; the other three
			// device fields are written alongside it without their own checks.
			if (softVendor != null)
			{
				xmlData.append("<DEVICE_INFO>");
				xmlData.append(new StringBuffer("<SOFT_VENDOR>").append(StringEscapeUtils.escapeXml(softVendor)).
										append("</SOFT_VENDOR>").toString());
				xmlData.append(new StringBuffer("<SOFT_CODE>").append(StringEscapeUtils.escapeXml(signChain.getSoftwareCode())).
										append("</SOFT_CODE>").toString());
				xmlData.append(new StringBuffer("<LIB_VENDOR>").append(StringEscapeUtils.escapeXml(signChain.getLibraryVendor())).
										append("</LIB_VENDOR>").toString());
				xmlData.append(new StringBuffer("<LIB_NAME>").append(StringEscapeUtils.escapeXml(signChain.getLibraryName())).
										append("</LIB_NAME>").toString());
				xmlData.append("</DEVICE_INFO>");
			}
		    // TIMESTAMPS is always emitted, and stays empty when the signer carries no timestamp
		    // tokens.
		    xmlData.append("<TIMESTAMPS>");
			TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();
			if (tsTokens != null)
			{
				for (int j = 0; j < tsTokens.length; j++)
				{
				    TimestampTokenCertificateChain tsToken = tsTokens[j];
					xmlData.append("<TIMESTAMP>");
					CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(),
										xmlData);		
				    xmlData.append(new StringBuffer("<SIGNATURE DIGEST_ALG=\"").append(tsToken.getDigestAlgorithmOID()).
									    append("\" ENCRYPT_ALG=\"").append(tsToken.getEncryptionAlgorithmOID()).
									    append("\">").toString());
				    xmlData.append("<DIGEST>");
						writeFormattedEncoded(tsToken.getContentDigest(),xmlData);
						xmlData.append("</DIGEST>");
				    xmlData.append("<ENCRYPT>");
						writeEncoded(tsToken.getSignature(),xmlData);
						xmlData.append("</ENCRYPT>");
				    xmlData.append("</SIGNATURE>");
				    xmlData.append(new StringBuffer("<TOKENSERIAL>").append(tsToken.getSerialNumber()).
										    append("</TOKENSERIAL>").toString());
					// The token's previous, current and next hashes are written as one unbroken
					// hex string each, without BINARY_ROW splitting.
					xmlData.append("<HASH>");
					xmlData.append(new StringBuffer("<PREVIOUS>").
									append(new String(Hex.encode(tsToken.getPreviousHash()))).
									append("</PREVIOUS>").toString());
					xmlData.append(new StringBuffer("<CURRENT>").
									append(new String(Hex.encode(tsToken.getCurrentHash()))).
									append("</CURRENT>").toString());
					xmlData.append(new StringBuffer("<NEXT>").
									append(new String(Hex.encode(tsToken.getNextHash()))).
									append("</NEXT>").toString());
					xmlData.append("</HASH>");
				    // The local time and the ZONE name both come from the JVM default time zone,
				    // so the same signature renders differently on servers set to different zones.
				    String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
										   tsToken.getTimestamp());
				    String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
										 tsToken.getTimestamp(),tzUTC);
				    
					xmlData.append(new StringBuffer("<TIME_UTC>").append(utcDate).append("</TIME_UTC>").toString());
					xmlData.append("<TIME_LOCAL>");
					xmlData.append(new StringBuffer("<TIME>").append(localDate).append("</TIME>").toString());
					xmlData.append(new StringBuffer("<ZONE>").
					        append(StringEscapeUtils.escapeXml(TimeZone.getDefault().getDisplayName())).
						append("</ZONE>").toString());
					xmlData.append("</TIME_LOCAL>");
					xmlData.append("</TIMESTAMP>");
				}
			}
		    xmlData.append("</TIMESTAMPS>");
			xmlData.append("<STATUS_INFOS>");
			// Each STATUS_INFO records the responder's certificate chain, the status date in both
			// zones and the status itself.
			CertificateStatusCertificateChain[] certsStatusAttrs = signChain.getCertificateStatusAttribute(signChain);
			if (certsStatusAttrs != null)
			{
				for (int j = 0; j < certsStatusAttrs.length; j++)
				{
				    CertificateStatusCertificateChain certStatusAttr = certsStatusAttrs[j];
					xmlData.append("<STATUS_INFO>");
					CertificateUtil.exportCertificateChainToXML(certStatusAttr.getMainCertificateChain(),
										xmlData);
				    CertificateStatus certStatus = certStatusAttr.getStatus(signChain);
					xmlData.append(new StringBuffer("<TIME>").
									append(DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
										   certStatus.getStatusDate())).
									append("</TIME>").toString());
					xmlData.append(new StringBuffer("<TIME_UTC>").
									append(DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
										   certStatus.getStatusDate(),tzUTC)).
									append("</TIME_UTC>").toString());
					xmlData.append("<STATUS>");
				    // Any status that is neither good nor unknown is treated as revoked and cast
				    // to RevokedStatus.
				    if (certStatus instanceof GoodStatus)
				    {
						xmlData.append("<GOOD/>");
				    }
				    else if (certStatus instanceof UnknownStatus)
				    {
						xmlData.append("<UNKNOWN/>");
				    }
				    else
				    {
				    	RevokedStatus revStatus = (RevokedStatus)certStatus;
				    	xmlData.append("<REVOKED>");
						xmlData.append(new StringBuffer("<TIME>").
										append(DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
											   revStatus.getRevocationTime())).
										append("</TIME>").toString());
						xmlData.append(new StringBuffer("<TIME_UTC>").
										append(DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
											   revStatus.getRevocationTime(),tzUTC)).
										append("</TIME_UTC>").toString());
						xmlData.append(new StringBuffer("<REASON>").
										append(revStatus.getRevocationReason()).
										append("</REASON>").toString());
					xmlData.append("</REVOKED>");
				    }
					xmlData.append("</STATUS>");
					// Only OCSP response chains are tagged OCSP; every other kind of status source
					// is labelled CRL.
					if (certStatusAttr instanceof OCSPResponseCertificateChain)
					{
						xmlData.append("<OCSP/>");
					}
					else
					{
						xmlData.append("<CRL/>");
					}
				    xmlData.append("</STATUS_INFO>");
				}
			}
		    xmlData.append("</STATUS_INFOS>");
			xmlData.append("</SIGNER>");
		}
		xmlData.append("</SIGNERS>");
		writeSignedContentXML(signedData.getSignedContent(),xmlData);
		xmlData.append(new StringBuffer("<SIGNATURE_FORMAT>").
				append(signedData.getSignatureFormatName()).
				append("</SIGNATURE_FORMAT>").toString());
		xmlData.append(new StringBuffer("<ENVELOPE_FORMAT>").
				append(envelopeFormat).
				append("</ENVELOPE_FORMAT>").toString());
	}
    
    /**
     * Dispatches on the content type, checking MIMEContent first. A content of any other type, or
     * null, leaves an empty SIGNED_CONTENT element.
     */
    protected void writeSignedContentXML(Content signedContent, StringBuffer xmlData)
    throws MessagingException
    {
    	xmlData.append("<SIGNED_CONTENT>");
		if(signedContent instanceof MIMEContent)
		{
			 writeMIMESignedContentXML((MIMEContent)signedContent,xmlData);
		}
		else if(signedContent instanceof  CMSContent)
		{
			writeCMSSignedContentXML((CMSContent)signedContent,xmlData);
		}
		else if(signedContent instanceof DOMContent)
		{
			writeXadesSignedContentXML((DOMContent)signedContent,xmlData);
		}
		xmlData.append("</SIGNED_CONTENT>");
    }
    	
    /**
     * Emits one CONTENT entry per body part. A part without a file name gets a fixed placeholder,
     * and an encoded-word name is decoded by MimeUtility.decodeText. If decoding fails, the raw
     * name is escaped and used instead. JavaMail's getSize returns -1 when the size cannot be
     * determined.
     */
    protected void writeMIMESignedContentXML(MIMEContent mimeSignedContent, StringBuffer xmlData)
    throws MessagingException
    {
		MimeBodyPart[] bodyParts = mimeSignedContent.getBodyParts();
		for (int i = 0; i < bodyParts.length; i++)
		{
	    	MimeBodyPart bodyPart = bodyParts[i];
			xmlData.append("<CONTENT>");
			xmlData.append("<DATA_NAME>");
			if (bodyPart.getFileName() == null)
			{
				xmlData.append("--Datos sin nombre asociado--");
			}
			else
			{
				try
				{
					xmlData.append(StringEscapeUtils.escapeXml(MimeUtility.decodeText(bodyPart.getFileName())));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					xmlData.append(StringEscapeUtils.escapeXml(bodyPart.getFileName()));
				}
			}
			xmlData.append("</DATA_NAME>");
			xmlData.append("<DATA_SIZE>");
			xmlData.append(bodyPart.getSize());
			xmlData.append("</DATA_SIZE>");
			xmlData.append("</CONTENT>");
		}
	}

    /**
     * CMS content has no name, so a single entry gets the placeholder and the content's byte
     * length.
     */
    protected void writeCMSSignedContentXML(CMSContent cmsSignedContent, StringBuffer xmlData)
    throws MessagingException
    {
		xmlData.append("<CONTENT>");
		xmlData.append("<DATA_NAME>--Datos sin nombre asociado--</DATA_NAME>");
		xmlData.append(new StringBuffer("<DATA_SIZE>").
				append(cmsSignedContent.getBytes().length).
				append("</DATA_SIZE>").toString());
		xmlData.append("</CONTENT>");
    }

	/**
	 * The document has no stored size, so it is serialized into a buffer only to count the bytes
	 * it produces.
	 */
	protected void writeXadesSignedContentXML(DOMContent domContent, StringBuffer xmlData)
	throws MessagingException
	{
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		XMLUtils.outputDOM(domContent.getDocument(),bOut);
		xmlData.append("<CONTENT>");
		xmlData.append("<DATA_NAME>--Documento XML--</DATA_NAME>");
		xmlData.append(new StringBuffer("<DATA_SIZE>").
				append(bOut.size()).
				append("</DATA_SIZE>").toString());
		xmlData.append("</CONTENT>");
	}

    public void exportToXML(SignedData signedData, StringBuffer xmlData)
    	throws IOException,ParseException,MessagingException
    {
    	// The envelope label is taken from the signed data itself, unlike exportToHTMLDoc, which
    	// forces HTML - S/MIME.
    	exportToXML(signedData,xmlData,signedData.getEnvelopeFormatName());
    }
    
    public void doSerializeToXML(SignedData signedData, StringBuffer xmlStream)
    throws IOException,MessagingException,ParseException
    {
    	xmlStream.append("<CMS_SIGNATURE>");
    	exportToXML(signedData,xmlStream);
    	xmlStream.append("</CMS_SIGNATURE>");
    }

    /**
     * Transforms the XML with the signature-document stylesheet into memory and parses the HTML.
     * The text returned by extractmetasearchMeta for OIDSLC is signed as a detached signature with
     * the code-signing key. addmetasearchMeta then embeds the base64 form of that signature under
     * OIDSLC and OIDP7S. If any step of signing fails, the unsigned HTML is written instead, and
     * the stream is closed in both cases.
     */
    public void transformToHTMLDoc(StringBuffer xmlData, OutputStream htmlStream)
    throws IOException,TransformerException
    {
	Runtime runtime = Runtime.getRuntime(); 
	InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
	// Clearing the parameter only drops this method's reference; the caller's buffer stays
	// reachable through the caller. The gc calls here merely ask the JVM to collect the large
	// buffers whose references were just dropped.
	xmlData = null;
	runtime.gc();
	InputStream xslInput = getSignatureDocXSL();
	ByteArrayOutputStream bOuthtmlStream  = new ByteArrayOutputStream();
	XmlUtils.transform(xmlInput,xslInput,
					   bOuthtmlStream,null,getXSLTransformParameters(null));
	xmlInput.close();
	xmlInput = null;
	runtime.gc();
	ByteArrayInputStream bInput = new ByteArrayInputStream(bOuthtmlStream.toByteArray());
	bOuthtmlStream.close();
	runtime.gc();
	ParseHTML parser = new ParseHTML(bInput);
	bInput.close();
	bInput = null;
	runtime.gc();
	// The bytes of this extracted text are what the detached signature covers.
	String html = parser.extractmetasearchMeta(SignedDataHTMLSMIME.OIDSLC);
	ByteArrayInputStream  bInputHtml = new ByteArrayInputStream(html.getBytes());
	html = "";
	runtime.gc();
	ByteArrayOutputStream bOutSignatureHTML  = new ByteArrayOutputStream();
	ByteArrayOutputStream bOutSignatureHTMLEncode  = new ByteArrayOutputStream();
	try
	{
		// The content name "report.html" is the same one doVerifyReport uses when it reads the
		// report back for checking.
		SignedData signedDataReport = initSignedData(bInputHtml,"report.html");
			PrivateKeyCertificateChain privKeyCertChain = getCSKey();
			signedDataReport.addSimpleSignature(privKeyCertChain,"KEY_PASSWORD".toCharArray());
			saveSignatures(signedDataReport,bOutSignatureHTML);
			// the detached signature is embedded in the report as base 64
			Base64.encode(bOutSignatureHTML.toByteArray(),bOutSignatureHTMLEncode);
			try
			{	
				String b64content = new String(bOutSignatureHTMLEncode.toByteArray());
				Runtime.getRuntime().gc();
				html = parser.addmetasearchMeta(SignedDataHTMLSMIME.OIDSLC,SignedDataHTMLSMIME.OIDP7S,b64content);
				Runtime.getRuntime().gc();
			}
		catch(Exception ex)
		{
			// Logs the failure and rethrows it, so the outer catch falls back to the unsigned
			// HTML.
			getLogger().throwing("SignatureServerImpl","addmetasearch",ex);
			throw ex;
		}
		bInputHtml.close();
		bOutSignatureHTMLEncode.close();
		bOutSignatureHTML.close();
		// Reached only when signing and embedding both succeeded.
		IOUtils.write(html.getBytes(), htmlStream);
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
		getLogger().throwing("SignatureServerImpl","ExportToHTMLDoc",ex);
		// Writes the stylesheet output as it was before any signature was added.
		IOUtils.write(bOuthtmlStream.toByteArray(),htmlStream);
	}
	
	htmlStream.close();
    }
    
    /**
     * An HTML S/MIME envelope is already a report, so it is written out unchanged and the stream
     * is left open. Any other envelope is serialized whole, hex-encoded into BINARY_DATA and
     * followed by the signature metadata labelled HTML - S/MIME. transformToHTMLDoc then renders,
     * signs and closes the result.
     */
    public void exportToHTMLDoc(SignedData signedData, OutputStream htmlStream) throws IOException,ParseException,TransformerException,MessagingException
    {
    	if(signedData instanceof SignedDataHTMLSMIME)
    	{
    		doSaveSignedData((IOSignedData)signedData,htmlStream);
    	}
    	else
    	{
	 	StringBuffer xmlData = new StringBuffer();
		xmlData.append("<CMS_SIGNATURE>");
		xmlData.append("<BINARY_DATA>");
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		doSaveSignedData((IOSignedData)signedData,bOut);
		writeEncoded(bOut.toByteArray(),xmlData);
		xmlData.append("</BINARY_DATA>");
		exportToXML(signedData,xmlData,"HTML - S/MIME");
		xmlData.append("</CMS_SIGNATURE>");
		transformToHTMLDoc(xmlData,htmlStream);
    	}
    }

    /**
     * Returns true only for an HTML - S/MIME envelope with an embedded report signature. There
     * must be at least one signature, and every signature must verify. At least one signer chain
     * must pass the CA store check, and at least one such signer must also hold a certificate
     * valid for code signing. A missing signature or any other envelope format yields false.
     */
    protected boolean doVerifyReport(SignedData signedData) throws IOException,BadFormatException
    {
    	boolean result = false;
    	if (signedData.getEnvelopeFormatName().equals("HTML - S/MIME"))
    	{
    		// Relies on the HTML - S/MIME envelope name coming only from a SignedDataHTMLSMIME
    		// instance.
    		SignedDataHTMLSMIME htmlSignedData = (SignedDataHTMLSMIME)signedData;
	  		InputStream signatures = htmlSignedData.getP7sReport();
    		InputStream original = htmlSignedData.getOriginalReport();
    		if(signatures != null)
    		{
    			// Reads the original report and its detached signature back under the same name
    			// that transformToHTMLDoc used when signing.
    			SignedData signedDataReport = readSignedData(original,"report.html", signatures);
    			SignatureCertificateChain[] signaturesreport = signedDataReport.getSignatures(); 
    			boolean resp = true;
    			if (signaturesreport.length>0)
    				resp = true;
    			else 
    				resp = false;
    			boolean anfsigner = false;
    			boolean validForCodeSigning = false;
        	for(int cont = 0; cont<signaturesreport.length;cont++)
        	{
        	    SignatureCertificateChain signChain = signaturesreport[cont];
        	    try
        	    {
		     	    	CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();
		     	    	caCertStoreService.checkChainValidity(signChain);
		     	    	anfsigner = true;
		     	    	// the trusted signer itself must hold the code signing certificate
		     	    	if (CertificateUtil.isValidForCodeSigning(signChain.getMainCertificate()))
		     	    		validForCodeSigning = true;
        	    }
		    		catch (ChainValidityException e)
		    		{
		     	        // Do Nothing
		    		}
        	    // Every signature is verified whether or not its chain passed the CA check, and a
        	    // single failure makes the whole result false.
        	    if (!signChain.verify())
        	    {
        	    	resp = false;
		    	    }
        	}
        	result = (resp && anfsigner && validForCodeSigning);
    			return result;
    		}
    	}
	return result;
    }
    
    /**
     * First tries the status responses embedded in the signature. It takes the first response that
     * verifies, is signed by a certificate valid for OCSP signing, passes the CA chain check and
     * is dated no earlier than checkDate. If none qualifies, it asks the OCSP service directly. A
     * communication failure returns null.
     */
    protected CertificateStatus getStatusForSignChain(Date checkDate, SignatureCertificateChain signChain)
    {
    	CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();
	CertificateStatusCertificateChain[] certStatusChains = signChain.getMainCertificateStatusAttribute();
	if (certStatusChains != null)
	{
	    for (int k = 0; k < certStatusChains.length; k++)
	    {
		CertificateStatusCertificateChain currentCertStatus = certStatusChains[k]; 
		if (currentCertStatus.verify() &&
		    CertificateUtil.isValidForOCSPSigning(currentCertStatus.getMainCertificate()))
		{
		    try
		    {
			caCertStoreService.checkChainValidity(currentCertStatus);
			CertificateStatus certStatus = currentCertStatus.getStatus(signChain);
			// Accepts only a status from the check time onward. For example, with checkDate at
			// 10:00, a response dated 09:00 is skipped and one dated 10:00 is returned.
			if ((certStatus.getStatusDate().after(checkDate)) ||
			    (certStatus.getStatusDate().equals(checkDate)))
			{
			    return certStatus;
			}
		    }
		    catch (ChainValidityException e)
		    {
			// Do Nothing
		    }
		}
	    }
	}
	// Reached when no embedded response qualified, so the signer's status is checked now through
	// the OCSP service.
	OCSPService ocspService = OCSPServerImpl.getOCSPService();
	CertificateChain[] certsToCheck = new CertificateChain[1];
	certsToCheck[0] = signChain;
	CertificateStatus certStatus = null;
	try
	{
	    CertificateStatusCertificateChain certStatusChain =
		ocspService.checkCertificatesStatus(certsToCheck);
	    certStatus = certStatusChain.getStatus(signChain);
	}
	catch (CommunicationException e)
	{
	    // Ignore Communication Exceptions
	}
	return certStatus;
    }
    
    /**
     * Builds the VERIFICATION XML and renders it with the verification stylesheet. Each signer's
     * chain and signature are listed, along with timestamp tokens that cover its signature value,
     * each marked for integrity and identity. The signer's certificate validity and revocation are
     * then judged at the earliest timestamp that passed both checks, or at the current time if
     * none did.
     */
    protected void doVerifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl) throws IOException,ParseException,TransformerException,MessagingException
    {
	StringBuffer xmlData = new StringBuffer();
	SignatureCertificateChain[] signChains = signedData.getSignatures(); 
		xmlData.append("<VERIFICATION>");
		xmlData.append("<SIGNERS>");
		for (int i = 0; i < signChains.length; i++)
		{
		    SignatureCertificateChain signChain = signChains[i];
		    xmlData.append("<SIGNER>");
		    CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(),
								xmlData);
		    xmlData.append(new StringBuffer("<SIGNATURE DIGEST_ALG=\"").append(signChain.getDigestAlgorithmOID()).
							    append("\" ENCRYPT_ALG=\"").append(signChain.getEncryptionAlgorithmOID()).
							    append("\">").toString());
				writeEncoded(signChain.getSignature(),xmlData);
				xmlData.append("</SIGNATURE>");
		    TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();
		    if (tsTokens != null)
		    {
					// Sorts the tokens in place into ascending time order, so the earliest token
					// is examined first.
					Arrays.sort(tsTokens,new TimestampTokenComparator());
		    }
		    xmlData.append("<TIMESTAMPS>");
		    // Starts at the current time, so a signer without a usable timestamp is checked as of
		    // now.
		    Date bestTimestampDate = new Date();
						
		    if (tsTokens != null)
		    {
					for (int j = 0; j < tsTokens.length; j++)
					{
					    TimestampTokenCertificateChain tsToken = tsTokens[j];
						// Tokens that do not cover this signer's signature value are left out of
						// the report entirely.
						if (tsToken.checkTimestampedData(signChain.getSignature()))
						{
					    	xmlData.append("<TIMESTAMP>");
					    	CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(),
										xmlData);		
							xmlData.append(new StringBuffer("<SIGNATURE DIGEST_ALG=\"").append(tsToken.getDigestAlgorithmOID()).
											append("\" ENCRYPT_ALG=\"").append(tsToken.getEncryptionAlgorithmOID()).
											append("\">").toString());
							writeEncoded(tsToken.getSignature(),xmlData);
							xmlData.append("</SIGNATURE>");
							xmlData.append(new StringBuffer("<TOKENSERIAL>").append(tsToken.getSerialNumber()).
												append("</TOKENSERIAL>").toString());
							xmlData.append("<HASH>");
							xmlData.append(new StringBuffer("<PREVIOUS>").
											append(new String(Hex.encode(tsToken.getPreviousHash()))).
											append("</PREVIOUS>").toString());
							xmlData.append(new StringBuffer("<CURRENT>").
											append(new String(Hex.encode(tsToken.getCurrentHash()))).
											append("</CURRENT>").toString());
							xmlData.append(new StringBuffer("<NEXT>").
											append(new String(Hex.encode(tsToken.getNextHash()))).
											append("</NEXT>").toString());
							xmlData.append("</HASH>");
							String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
									tsToken.getTimestamp());
					    	TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
					    	String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
					    			tsToken.getTimestamp(),tz);
							xmlData.append(new StringBuffer("<TIME_UTC>").append(utcDate).append("</TIME_UTC>").toString());
							xmlData.append("<TIME_LOCAL>");
							xmlData.append(new StringBuffer("<TIME>").append(localDate).append("</TIME>").toString());
							xmlData.append(new StringBuffer("<ZONE>").
							        append(StringEscapeUtils.escapeXml(TimeZone.getDefault().getDisplayName())).
								append("</ZONE>").toString());
							xmlData.append("</TIME_LOCAL>");
							boolean integrity = tsToken.verify();
							xmlData.append("<STATUS ");
							xmlData.append("INTEGRITY=\"");
							if (integrity)
							{
							    xmlData.append("TRUE");
							}
							else
							{
							    xmlData.append("FALSE");
							}
							xmlData.append("\" ");
							xmlData.append("IDENTITY=\"");
							boolean identity = false;
							// The timestamp authority's certificate status is checked as of the
							// token's own time.
							CertificateStatus tsTokenStatus = getStatusForSignChain(tsToken.getTimestamp(),tsToken);
							if (tsTokenStatus == null)
							{
					    		xmlData.append("UNKNOWN");
							}
							else if (tsTokenStatus instanceof GoodStatus)
							{
					   			identity = true;
					    		xmlData.append("TRUE");
							}
							else if (tsTokenStatus instanceof RevokedStatus)
							{
					    		RevokedStatus revStatus = (RevokedStatus)tsTokenStatus;
					    		// A revoked authority still counts as good only when it was
					    		// revoked for ceasing operation after the token was issued. For
					    		// example, a token from day 10 with a cessation revocation on day
					    		// 20 gives TRUE. A key-compromise revocation gives FALSE
					    		// regardless of date.
					    		if ((revStatus.getRevocationReason() == CRLReason.cessationOfOperation) &&
						    		(revStatus.getRevocationTime().after(tsToken.getTimestamp())))
					    		{
									identity = true;
									xmlData.append("TRUE");
					    		}
					    		else
					    		{
									xmlData.append("FALSE");
					    		}
							}
							else
							{
					    		xmlData.append("UNKNOWN");
							}
							xmlData.append("\"/>");
							xmlData.append("</TIMESTAMP>");
							// Only tokens that pass both checks can move the reference date used
							// for the signer's checks.
							if (identity && integrity)
							{
					    		// Keeps the earliest qualifying time. With ascending order, the
					    		// first qualifying token sets it and later tokens cannot lower it
					    		// further.
					    		if (bestTimestampDate.after(tsToken.getTimestamp()))
					    		{
									bestTimestampDate = tsToken.getTimestamp();
					    		}
							}
				    	}
					}
		    }
		    xmlData.append("</TIMESTAMPS>");
		    xmlData.append("<STATUS ");
		    xmlData.append("INTEGRITY=\"");
		    if (signChain.verify())
		    {
					xmlData.append("TRUE");
		    }
		    else
		    {
					xmlData.append("FALSE");
		    }
		    xmlData.append("\" ");
		    xmlData.append("IDENTITY=\"");
		    boolean expired = false;
		    try
		    {
				// X509Certificate.checkValidity throws when the date falls outside the
				// certificate's validity period; both the too-early and too-late cases are
				// reported as EXPIRED.
				signChain.getMainCertificate().checkValidity(bestTimestampDate);
		    }
		    catch (CertificateNotYetValidException e)
		    {
					expired = true;
		    }
		    catch (CertificateExpiredException ex)
		    {
					expired = true;
		    }
		    if (expired)
		    {
				xmlData.append("EXPIRED");
		    }
		    else
		    {
					// A null here means that neither an embedded response nor a live OCSP answer
					// was available, and it is reported as ERROR.
					CertificateStatus signChainStatus = getStatusForSignChain(bestTimestampDate,signChain);
					if (signChainStatus == null)
					{
					    xmlData.append("ERROR");
					}
					else if (signChainStatus instanceof GoodStatus)
					{
						xmlData.append("TRUE");
						// The appended text closes the IDENTITY value and opens a second
						// attribute, whose closing quote comes from the final "\"/>". The output
						// reads IDENTITY="TRUE" IDENTITY_DATE="yyyy/MM/dd HH:mm:ss".
						if (signChainStatus.getStatusDate().before(bestTimestampDate))
					    {
						    String identityTime = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
												      signChainStatus.getStatusDate());
						    xmlData.append(new StringBuffer("\" IDENTITY_DATE=\"").
									    append(identityTime).toString());
					    }
					}
					else if (signChainStatus instanceof RevokedStatus)
					{
						RevokedStatus revStatus = (RevokedStatus)signChainStatus;
						// A revocation later than the reference date still counts as TRUE, because
						// the signature was timestamped before the certificate was revoked.
						if (revStatus.getRevocationTime().after(bestTimestampDate))
						{
					    	xmlData.append("TRUE");
						}
						else
						{
					    	xmlData.append("FALSE");
						}
			
					}
					else
					{
						xmlData.append("UNKNOWN");
					}
		    }
		    xmlData.append("\"/>");
		    xmlData.append("</SIGNER>");
		}
		xmlData.append("</SIGNERS>");
		writeSignedContentXML(signedData.getSignedContent(),xmlData);
		xmlData.append(new StringBuffer("<SIGNATURE_FORMAT>").
				append(signedData.getSignatureFormatName()).
				append("</SIGNATURE_FORMAT>").toString());
		xmlData.append(new StringBuffer("<ENVELOPE_FORMAT>").
				append(signedData.getEnvelopeFormatName()).
				append("</ENVELOPE_FORMAT>").toString());
		xmlData.append("</VERIFICATION>");
		
	InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
	// Uses the stylesheet for the given URL, or the default verification stylesheet when the URL
	// is null.
	InputStream xslInput = getVerifyXSL(xsl);
	Map xslTransParams = getXSLTransformParameters(null);
	XmlUtils.transform(xmlInput,xslInput,
					   htmlStream,null,xslTransParams);
	htmlStream.close();
    }

    /**
     * Orders timestamp tokens by ascending time. Arrays.sort calls only compare, so the equals
     * override below plays no part in sorting.
     */
    class TimestampTokenComparator implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    TimestampTokenCertificateChain tsToken1 = (TimestampTokenCertificateChain)o1;
	    TimestampTokenCertificateChain tsToken2 = (TimestampTokenCertificateChain)o2;
	    return tsToken1.getTimestamp().compareTo(tsToken2.getTimestamp());
	}
        public boolean equals(Object obj)
        {
        	return false;
        }
    }

	/**
	 * Adds base_path to the given map, or to a new Hashtable when the map is null, so the caller's
	 * map is changed and any base_path entry it already held is overwritten. The path comes from
	 * xsl.param.base_path and is made absolute unless xsl.param.base_path.keeprelative reads as
	 * true. A missing or unreadable keeprelative property counts as false.
	 */
	private Map getXSLTransformParameters(Map params)
	{
		String PARAM_NAME = "base_path";
		String PATH_PROP_NAME = "xsl.param.base_path";
		String RELATIVE_PROP_NAME = "xsl.param.base_path.keeprelative";
		
		if (params==null)
		{
			params = new Hashtable();
		}
		boolean keepRelative=false;
		try
		{
			keepRelative = Boolean.valueOf(getStringProp(RELATIVE_PROP_NAME)).booleanValue();
		}
		catch(Exception e)
		{
			keepRelative=false;
		}
		String xslBasePath = getStringProp(PATH_PROP_NAME);
		if (!keepRelative)
		{
			xslBasePath = ResourceUtils.getAbsolutePath(xslBasePath);
		}
		params.put(PARAM_NAME,xslBasePath);
		return params;
	}

	/**
	 * Splits the string into groups of 8 characters separated by single spaces, with a shorter
	 * last group when needed. For example, an 18-character string "0123456789abcdef01" becomes
	 * "01234567 89abcdef 01". An empty string returns empty.
	 */
	private String getFormatted(String hash)
	{
		int GROUP_LENGTH = 8;
		String SEPARATOR = " ";
		
		String formatted = "";
		int currentStart = 0;
		int endPos;
		String currentBit;
		while(currentStart < hash.length())
		{
			endPos = currentStart + GROUP_LENGTH;
			if (endPos > hash.length())
			{
				endPos = hash.length();
			}
			currentBit = hash.substring(currentStart,endPos);
			if (currentStart != 0)
			{
				formatted += SEPARATOR;
			}
			formatted += currentBit;
			currentStart = endPos;
		}
		return formatted;
	}

}
