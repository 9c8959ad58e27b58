/*
 * Signs, verifies, merges and generates PDF documents with iText and Apache FOP, and offers a
 * console menu that exercises each operation. The signing methods load the whole source PDF into
 * memory, open a signature stamper that appends a new revision when the file already holds
 * signatures, and let either iText or the external signature utility produce the PKCS#7 data. The
 * page methods copy or overlay pages from one reader onto another writer or stamper. The two
 * generarPDF overloads run an XSLT stylesheet into FOP and return or save the rendered bytes,
 * which ModifyContent can then append to an existing PDF. Instances hold no state, so any method
 * can be called on its own and in any order.
 */
package com.syrinex.crypto.signature.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BadPdfFormatException;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.utils.signatureUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

public class SignaturePDF {
	public static int SIZETEXT_DEFAULT = 10;
	/**
	 * Runs init and only prints its exceptions, so construction never fails.
	 */
	public SignaturePDF(){
		try{
			init();
		}catch(Exception ex){ex.printStackTrace();}
	}
	/**
	 * Opens a fresh reader on standard input each time and returns the typed line. At end of input
	 * readLine gives null, and on an I/O error the method returns an empty string after printing
	 * the message.
	 */
	public static String ConsoleQuery (String Text){
		try{
			BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
			System.out.print (Text);
			return in.readLine ();
		}catch (Exception ex){
			System.out.print ("Ooopsie!  We've had an Exception: "+ex.getMessage());
			return "";
		}
	}

    /**
     * Signs one sample file with the first key chain of a PKCS12 store and then terminates the
     * JVM; the menu loop below reads an option number and dispatches to the matching operation.
     */
    public static void main(String argv[]) {
        SignaturePDF testpdf = new SignaturePDF();
        try{
            // Takes element 0 of the chains array, so the store must contain at least one private
            // key with its certificate chain.
            PrivateKeyCertificateChain privKey = CryptoServiceProvider.getCertificateStoreService("CERT_PASSWORD","H:/PlugAndSign/usuario.pfx","PKCS12").getPrivateKeyCertificateChains()[0];
            testpdf.SignedPDF("C:\\AUT_BANCO_EJEMPLO.pdf","C:\\AUT_BANCO_EJEMPLO_Signed.pdf",privKey,"CERT_PASSWORD");
        }catch(Exception ex){ex.printStackTrace();}
        // Exits with status 0 whether or not the signing above succeeded, because its exception is
        // caught and printed first.
        System.exit(0);
        String documento1 = "K:\\documento.pdf";
        String documentoAFirmar = "C:\\PDF\\cide.pdf";
        String documentoFirma= "K:\\tarifa_diaria.p7s";
        String documentoAReFirmar = "C:\\prueba.pdf";
        String documentoFirmado = "C:\\prueba2.pdf";
        String documentoFirmadoDuplicate1a = "K:\\ChapterSection.pdf"; 
        String documentoFirmadoDuplicate1 = "K:\\ChapterSection.pdf"; 
        String documentoFirmadoDuplicate1b = "K:\\tarifa_diaria2_OK2_selloanfnoreconocidoporsha256.pdf";
        String documentoFirmadoDuplicate2 = "K:\\tarifa_diaria1_duplicate4.pdf";
        String pdfTestAttach = "K:\\tarifa_diaria1.pdf";
        String pdfTestAttachResult = "K:\\tarifa_diaria1_1.pdf";
        String documentToAttach = "C:\\DNI1.jpg";
        String pathTransform = "C:\\proyects\\Java\\TradiseCrypto\\xsl";
        String pathTransform2 = "C://proyects//Java//SyrinexCrypto//xsl//";
        String xmltotransform = pathTransform+"\\signature1.xml";
        String xsltotransform = pathTransform+"\\signaturePDF_ca.xsl";
        String pdftransform  = pathTransform+"\\pdfsignature.pdf";
        int opcion = -1;
        while (opcion!=0){
        System.out.println(" 0 - Salir");
        System.out.println(" 1 - Firmar PDF" );
        System.out.println(" 2 - Firma PDF en el mismo documento" );
        System.out.println(" 3 - Firma PDF(TimeStamp)" );
        System.out.println(" 4 - Attach Filename" );
        System.out.println(" 5 - Copy Pages PDF");
        System.out.println(" 6 - Add Pages PDF");
        System.out.println(" 7 - Crear PDF");
        System.out.println(" 8 - Add Pages PDFCopy (no lo copia todo)");
        System.out.println(" 9 - Create Repport Signature");
        System.out.println("10 - Transform FOP");
        System.out.println("11 - Add Pages PDF Transform FOP");
        System.out.println("12 - Transform FOP Ejemplos1");
        String resp = ConsoleQuery("Seleccione una opcion:"); 
        try{
            // Any non-numeric answer, including a null line at end of input, becomes -1, which
            // skips the certificate prompt and the switch and shows the menu again.
            opcion = Integer.parseInt(resp);
        }catch (Exception ex){ opcion = -1;}

        //comprobar si la opcion necesita un certificado
        String password = "";
        PrivateKeyCertificateChain privkey = null;
        if (opcion!=0 && opcion!=-1){
            // Only options below 4, apart from 0 and -1, need a key, so only they prompt for a
            // store and a certificate.
            if (opcion<4){
                CertificateStoreService[] certStSrv = CryptoServiceProvider.detectCertificateStores();
                for (int cont=0; cont < certStSrv.length;cont++){
                    System.out.println(" "+cont+ " Store");
                }
                resp = ConsoleQuery("Seleccione un Store:"); 
                System.out.println("resp sel store :"+ resp + "<-");
                // The store answer is replaced by "0" before the lookup, so the certificates
                // listed come from the first detected store.
                resp = "0";
                PrivateKeyCertificateChain[] privKeys = (CryptoServiceProvider.detectCertificateStores()[Integer.parseInt(resp)]).getPrivateKeyCertificateChains();
                System.out.println(" "+"0"+ " - Sin Certificado");
                for (int cont=0; cont < privKeys.length;cont++){
                    System.out.println(" "+(cont+1)+ "-"+ privKeys[cont].getSubjectCommonName());
                }
                resp = ConsoleQuery("Seleccione un certificado:");
                System.out.println("resp sel certificado :"+ resp + "<-");
                // Answer "0" leaves privkey null; any other answer N selects privKeys[N-1], so "2"
                // picks privKeys[1]. A number outside the listed range throws here, which is
                // outside the inner try and is not caught by it.
                if (!"0".equals(resp)){
                    privkey = privKeys[Integer.parseInt(resp)-1];
                    resp = ConsoleQuery("Seleccione un password:"); 
                    password = resp;
                }
            }
        }
        try{
        switch (opcion) {
            case 1: testpdf.SignedPDF(documentoAFirmar,documentoFirmado,privkey,password);
                    break;
            case 2: testpdf.SignedPDF(documentoFirmado,documentoFirmado,privkey,password);
                    break;
            case 3: SignedTimeStampPDF(documentoAReFirmar,documentoFirmado,privkey,password,"PDFSIGNATURE","SYRINEX");
                    break;
            case 4: testpdf.AttachFilenameToPDF(documentToAttach,pdfTestAttach,pdfTestAttachResult);
                    break;
            case 5: testpdf.AddPageContent(documentoFirmadoDuplicate1,documentoFirmadoDuplicate2);
                    break;
            case 10: testpdf.generarPDF(xmltotransform, xsltotransform, pdftransform, "file:///"+pathTransform2,"nPages",5);
                    break;
            // Reads the page count of the PDF being extended and passes it to the stylesheet as
            // the nPages parameter, then appends the generated pages after that PDF's last page.
            case 11: ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    PdfReader pdf= new PdfReader(documentoFirmadoDuplicate1b);
                    int numpage = pdf.getNumberOfPages();

                    pdf.close();
                    bOut = testpdf.generarPDF(xmltotransform, xsltotransform, "file:///"+pathTransform2,"nPages",numpage);
                    testpdf.ModifyContent(documentoFirmadoDuplicate1b,documentoFirmadoDuplicate2,bOut.toByteArray());
                    break;
            case 12: xmltotransform = pathTransform+"\\signature.xml";
                     xsltotransform = pathTransform+"\\signaturePDF.xsl";
                     pdftransform  = pathTransform+"\\pdfsignature.pdf";
                     System.out.println("Modelo 1 Castellano");
                     testpdf.generarPDF(xmltotransform, xsltotransform, pdftransform, "file:///"+pathTransform2,"nPages",5);

                     xmltotransform = pathTransform+"\\signature1.xml";
                     xsltotransform = pathTransform+"\\signaturePDF.xsl";
                     pdftransform  = pathTransform+"\\pdfsignature1.pdf";
                     System.out.println("Modelo 2 Castellano");
                     testpdf.generarPDF(xmltotransform, xsltotransform, pdftransform, "file:///"+pathTransform2,"nPages",5);

                     xmltotransform = pathTransform+"\\signature.xml";
                     xsltotransform = pathTransform+"\\signaturePDF_ca.xsl";
                     pdftransform  = pathTransform+"\\pdfsignature_ca.pdf";
                     System.out.println("Modelo 1 Catalán");
                     testpdf.generarPDF(xmltotransform, xsltotransform, pdftransform, "file:///"+pathTransform2,"nPages",5);

                     xmltotransform = pathTransform+"\\signature1.xml";
                     xsltotransform = pathTransform+"\\signaturePDF_ca.xsl";
                     pdftransform  = pathTransform+"\\pdfsignature1_ca.pdf";
                     System.out.println("Modelo 2 Catalán");
                     testpdf.generarPDF(xmltotransform, xsltotransform, pdftransform, "file:///"+pathTransform2,"nPages",5);
                 break;
        }
        }catch(Exception ex){ex.printStackTrace();continue;}
        }
    }
    /**
     * Signs with the certificate at index 4 of the first detected store, so that store needs at
     * least five key chains. Every exception, including a missing store entry or a wrong password,
     * is caught and printed, and nothing is returned to the caller.
     */
    public void SignedPDF(String filenametoSig, String filenameSigned, String psw)
            {try{
        CertificateStoreService cStores[] = CryptoServiceProvider.detectCertificateStores();
        if ( cStores.length > 0 ){
            PrivateKeyCertificateChain privateKeys[] = cStores[0].getPrivateKeyCertificateChains();
            int idCert = 4;
            PrivateKeyCertificateChain privKeyChain = privateKeys[idCert];
            // Read whole, so that the signed file may be the same one
            PdfReader reader = new PdfReader(FileUtils.readFileToByteArray(new File(filenametoSig)));
            PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());
            FileOutputStream fout = new FileOutputStream(filenameSigned);
            char versionreader = reader.getPdfVersion();
            AcroFields af = reader.getAcroFields();
            PRAcroForm acroForm = reader.getAcroForm();
            ArrayList namessigneds = af.getSignatureNames();
            // The last argument turns on append mode when the document already has signatures, so
            // the new signature is added as an incremental revision instead of rewriting earlier
            // signed revisions.
            PdfStamper stp = PdfStamper.createSignature(reader, fout,versionreader ,null, namessigneds.size() > 0);
            System.out.println(" javascript :" + reader.getJavaScript());
            System.out.println("permision reader :" +  reader.getPermissions() );
            System.out.println("version reader :" +  reader.getPdfVersion() );
            X509Certificate chain[] = privKeyChain.getMainCertificateChain();
            if (acroForm!=null)
            {//1 o mas sitios para firmar
                ArrayList names = af.getBlankSignatureNames();
                System.out.println("names.size():" + names.size());
                // With no empty signature fields left, the names of already signed fields are used
                // instead.
                if (names.size()==0)
                    names = af.getSignatureNames();
                for (int k = 0; k <names.size(); ++k)
                {
                    String name = (String) names.get(k);
                    System.out.println("Signature name: " + name);
                    PdfSignatureAppearance sap = stp.getSignatureAppearance();
                    // WINCER_SIGNED lets iText build the PKCS#7 itself from the key and chain when
                    // the stamper closes.
                    sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                    sap.setVisibleSignature(name);
                }
                stp.close();
            }else{
                // Without an AcroForm no field name is set, so the signature is added without a
                // visible field.
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                stp.close();
            }

        }
        }catch(Exception ex){ex.printStackTrace();}
    }
    /**
     * Masks each byte with 0xff so negative bytes map into 0..255, then pads values below 0x10
     * with a leading zero to get exactly two lowercase digits per byte: 0x0A gives "0a", and -1
     * gives "ff".
     */
    public static String asHex (byte[] buf){
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;
        for (i = 0; i < buf.length; i++) {
          if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");
          strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }
    
    /**
     * Delegates with a null time-stamp service, so the signature utility is given no time-stamp
     * address.
     */
    public static void SignedTimeStampPDF(String pdfToSign,String pdfSigned, PrivateKeyCertificateChain privkey , String psw,String SoftCode,String VendorName)throws Exception {
    	SignedTimeStampPDF(pdfToSign,pdfSigned, privkey , psw,SoftCode,VendorName,null);
    }
	/**
	 * Signs in two passes: preClose reserves room for the Contents entry, the bytes outside that
	 * room are signed externally as a detached CMS, and close writes the signature into the
	 * reserved room.
	 */
	public static void SignedTimeStampPDF(String pdfToSign,String pdfSigned, PrivateKeyCertificateChain privkey , String psw,String SoftCode,String VendorName, String TimeStamp)throws Exception {
		PdfReader        reader;
		PdfStamper       stp;
		PdfSignatureAppearance appearance;

		int SIZE = 64000;
		// Read whole, so that the signed file may be the same one
		reader = new PdfReader(FileUtils.readFileToByteArray(new File(pdfToSign)));
		FileOutputStream fout = new FileOutputStream(pdfSigned);
	    System.out.println("SignedTimeStampPDF..." + pdfToSign +"..." + pdfSigned);

		AcroFields af = reader.getAcroFields();
		ArrayList names = af.getSignatureNames();
   	  	// A version of 0 tells createSignature to keep the reader's PDF version.
   	  	char versionreader = 0;
   	  	stp = PdfStamper.createSignature(reader, fout, versionreader ,null, names.size() > 0);
		appearance = stp.getSignatureAppearance();

		PdfDictionary dic = new PdfDictionary();
	    dic.put(PdfName.TYPE, PdfName.SIG);
	    dic.put(new PdfName("Filter"), new PdfName("Adobe.PPKMS"));
	    dic.put(new PdfName("SubFilter"), new PdfName("adbe.pkcs7.detached"));
	    // Reason and Name both carry the CN field of the first certificate in the main chain.
	    dic.put(new PdfName("Reason"), new PdfString(PdfPKCS7.getSubjectFields(privkey.getMainCertificateChain()[0]).getField("CN")));
	    dic.put(new PdfName("Name"), new PdfString(PdfPKCS7.getSubjectFields(privkey.getMainCertificateChain()[0]).getField("CN")));
	    appearance.setCryptoDictionary(dic);
	    HashMap exc = new HashMap();
	    // SIZE is the reserved length of the Contents placeholder in the output file.
	    exc.put(new PdfName("Contents"), Integer.valueOf(SIZE));
	    appearance.preClose(exc);

	    // The range stream covers the whole output file except the reserved Contents placeholder,
	    // which is the byte range a detached PDF signature must cover.
	    InputStream bValue =  appearance.getRangeStream();
	    byte[] data = IOUtils.toByteArray(bValue);
	    ByteArrayInputStream bIn = new ByteArrayInputStream(data);
	    signatureUtils sigUtils = new signatureUtils();
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	    sigUtils.setSoftCode(SoftCode);
	    sigUtils.setVendorName(VendorName);
	    if (TimeStamp!=null)
	    	sigUtils.setTimeStampService(TimeStamp);
	    sigUtils.setPaswordCertificate(psw);
	    // 0: signed; 3: wrong key password; 2: any other failure, with nothing written to bOut
	    int result = sigUtils.signedDocument(bIn, pdfToSign,privkey,3,bOut, "CMS" );
	    if (result != 0)
	    	throw new Exception("No se ha podido firmar el PDF (codigo " + result + ")");
	    byte ssig[] = bOut.toByteArray();
        // The signature is copied into a fixed 31999-byte buffer whose unused tail stays zero.
        // Written as hex, 31999 bytes take 63998 characters, and the two angle brackets make
        // 64000, the size reserved in preClose.
        byte outc[] = new byte[31999];
        System.arraycopy(ssig,0,outc,0,ssig.length);
	    PdfDictionary dic2 = new PdfDictionary();
	    dic2.put(new PdfName("Contents"), (new PdfString(outc)).setHexWriting(true));
	    // close fills the reserved placeholder and completes the output; it must come after
	    // preClose and take the same Contents key.
	    appearance.close(dic2);
	}

	/**
	 * For each signature in a fixed sample file, prints its coverage, revision and subject, writes
	 * that revision to a revision_<n>.pdf file, and checks the PKCS#7 digest. A stamper is opened
	 * on another fixed file and closed at the end.
	 */
	public void verify()
    {try{
    	PdfReader reader = new PdfReader("c:\\prueba2.pdf");
        PdfStamper stp = new PdfStamper(reader, new FileOutputStream("C:\\test.pdf") );
        PdfSignatureAppearance sap = stp.getSignatureAppearance();
        System.out.println("Nombre:" + sap);

    	AcroFields af = reader.getAcroFields();
        ArrayList names = af.getSignatureNames();
        for (int k = 0; k < names.size(); ++k)
        {
        	String name = (String) names.get(k);
	        System.out.println("Signature name: " + name);

	        System.out.println("Signature covers whole document: " + af.signatureCoversWholeDocument(name));
	        System.out.println("Document revision: " + af.getRevision(name) + " of " + af.getTotalRevisions());

	        System.out.println("Dictionary: " + af.getSignatureDictionary(name).get(PdfName.NAME));

	        // Files are named after the signature's revision number, so a signature at revision 2
	        // writes revision_2.pdf.
	        FileOutputStream out = new FileOutputStream("C:\\revision_" + af.getRevision(name) + ".pdf");
            byte bb[] = new byte[8192];
            InputStream ip = af.extractRevision(name);
            int n = 0;
            while ((n = ip.read(bb)) > 0)
                out.write(bb, 0, n);
            out.close();
            ip.close();

	        PdfPKCS7 pk = af.verifySignature(name);
	        pk.getSignDate();
	        pk.getCertificates();
	        System.out.println("Subject: " + PdfPKCS7.getSubjectFields(pk.getSigningCertificate()));
	        // verify returns false when the signed bytes no longer match the digest, so the output
	        // prints true for a modified document.
	        System.out.println("Document modified: " + !pk.verify());
        }
        stp.close();
    	}catch (Exception ex){ex.printStackTrace();}

    }

	/**
	 * Pages are 1-based, so the pre-increment inside the call turns loop values 0..n-1 into pages
	 * 1..n. The AcroForm is copied after the pages, and only when the reader has one.
	 */
	public void copyPages( PdfReader pdfReader, PdfCopy writer ) throws IOException, BadPdfFormatException {
		int n = pdfReader.getNumberOfPages();
		for (int i = 0; i < n; ) {
			PdfImportedPage page = writer.getImportedPage(pdfReader, ++i);
			writer.addPage(page);
		}
		PRAcroForm form = pdfReader.getAcroForm();
		if (form != null) {
			writer.copyAcroForm(pdfReader);
		}
	}

	/**
	 * Appends every page of the PDF held in bDoc after the last page of pdfFile, each on a new A4
	 * page drawn at the origin without scaling. The method returns 1 in every case, including
	 * after a caught exception.
	 */
	public int ModifyContent(String pdfFile, String pdfResult, byte[] bDoc){
		try{
			PdfReader readerDoc = new PdfReader(bDoc);
			readerDoc.consolidateNamedDestinations();
		    PdfReader reader = new PdfReader(pdfFile);
		    reader.consolidateNamedDestinations();
		    
		    PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(pdfResult),reader.getPdfVersion());
		    PdfContentByte over = null;
		    
	    	//add page after doc
		    
	    	over = stamp.getOverContent(1);
		    int numpages = reader.getNumberOfPages();
		    int numpagesDoc = readerDoc.getNumberOfPages();
		    PdfDictionary catalog = readerDoc.getCatalog();
		    for (int i=0; i<numpagesDoc;){
			    // Inserting at numpages+1 and then increasing numpages keeps each new page after
			    // the previous one. With a 3-page base and a 2-page bDoc, pages 4 and 5 are
			    // inserted and receive bDoc pages 1 and 2.
			    stamp.insertPage(numpages+1, PageSize.A4);
                over = stamp.getOverContent(numpages+1);
                // The counter is increased before getImportedPage because page numbers start at 1.
                i++;
                PdfImportedPage pdfImport = stamp.getImportedPage(readerDoc, i);

                PdfContentByte pdfContent = null;
                if (pdfImport!=null)
                {//hay contenido informacion en la plantilla.
                    over.addTemplate(pdfImport, 0, 0);
                    numpages++;
                }
			        
		    }
		    stamp.close();
				
			}catch(Exception ex){ex.printStackTrace();}
			return 1;
  	}

 /**
 * Copies every page of pdfFile into a new document written to pdfResult.
 */
public  void AddPageContent(String pdfFile, String pdfResult) {
	PdfReader reader=null;
	try{
		System.out.println("pdfFile:" + pdfFile);
        reader = new PdfReader(pdfFile);
		int n = reader.getNumberOfPages();
	        
        // The new document takes its size from page 1 only, so later pages of another size are
        // drawn on a page of that size, anchored at the lower-left corner.
        Rectangle psize = reader.getPageSize(1);
        
        float width = psize.getWidth();
        float height = psize.getHeight();

        Document document = new Document(new Rectangle(width,height));
		System.out.println("pdfResult:" + pdfResult);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfResult));
        
        document.open();
        PdfContentByte cb = writer.getDirectContent();
		int i = 0;
		int p = 0;

		while (i < n) {
			  // Each iteration starts a new page and then draws the matching source page as a
			  // template at the origin.
			  document.newPage();
			  p++;

			  i++;
			  PdfImportedPage page1 = writer.getImportedPage(reader, i);
			  cb.addTemplate(page1, 0, 0);
			}

		document.close();
	}catch(Exception ex){ex.printStackTrace();}
}

  
	/**
	 * Reads the whole attachment into memory and embeds it in a copy of PDFFile written to
	 * PDFResultant, with an empty description and the given path used as both the file name and
	 * the display name.
	 */
	public void AttachFilenameToPDF(String attachFile, String PDFFile, String PDFResultant)throws Exception {
		System.out.println("PDFFile::" + PDFFile);
		PdfReader reader = new PdfReader(PDFFile);
		File fAttach = new File(attachFile);
		FileInputStream fStreamAttach = new FileInputStream(fAttach);
		ByteArrayOutputStream bOut    = new ByteArrayOutputStream();
        IOUtils.copy(fStreamAttach, bOut);
        fStreamAttach.close();

	    FileOutputStream fos = new FileOutputStream(PDFResultant);
		PdfStamper stamper = new PdfStamper(reader, fos);
        stamper.addFileAttachment("", bOut.toByteArray(), attachFile, attachFile);
        stamper.close();
	}
    
	/**
	 * Unlike the three-argument overload, this takes the key chain from the caller, rethrows every
	 * failure, and sets the signature reason to the signer's common name.
	 */
	public void SignedPDF(String filenametoSig, String filenameSigned, PrivateKeyCertificateChain privKeyChain, String psw)throws Exception{
        // Read whole, so that the signed file may be the same one
        PdfReader reader = new PdfReader(FileUtils.readFileToByteArray(new File(filenametoSig)));
        // psw must be non-null; toCharArray runs on it before any signing happens, and before
        // the output file is opened.
        PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());
        FileOutputStream fout = new FileOutputStream(filenameSigned);
        AcroFields af = reader.getAcroFields();
        PRAcroForm acroForm = reader.getAcroForm();
        ArrayList names = af.getSignatureNames();
        // The '\0' version keeps the reader's PDF version. Append mode is turned on when
        // signatures already exist, so earlier revisions stay intact.
        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0' ,null, names.size() > 0);

        X509Certificate chain[] = privKeyChain.getMainCertificateChain();        
        if (acroForm!=null){
            ArrayList namesBlank = af.getBlankSignatureNames();
            System.out.println("namesBlank.size():" + namesBlank.size());
            if (namesBlank.size()==0)
            	namesBlank = af.getSignatureNames();
            for (int k = 0; k < namesBlank.size(); ++k){
                String name = (String) namesBlank.get(k);
                System.out.println("Signature name: " + name);
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                //crea la firma
                sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                sap.setReason(CertificateUtil.getSubjectOIDValue(chain[0], "2.5.4.3"));

                sap.setVisibleSignature(name);
                }
            stp.close();
        }else{
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                //crea la firma
                sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                sap.setReason(CertificateUtil.getSubjectOIDValue(chain[0], "2.5.4.3"));
                stp.close();
            }
        fout.flush();
        fout.close();
    }

    /**
     * Reads the stream to its end in 8 KiB chunks and returns the digest for the named algorithm.
     * The stream is left open for the caller, and any exception, such as an unknown algorithm
     * name, yields null.
     */
    public byte[] getDigest(InputStream inp, String instance){
		try{
			MessageDigest messageDigest = MessageDigest.getInstance(instance);
	        byte buf[] = new byte[8192];
	        int n;
	        while ((n = inp.read(buf)) > 0) {
	        	messageDigest.update(buf, 0, n);
	        }
	        /* Obtain digest */
	        return messageDigest.digest();
		}catch (Exception ex){ex.printStackTrace();}
		return null;
    }

    /**
     * Prints the dictionary of every page with the class of each entry, treating /Contents as an
     * indirect reference and /MediaBox as an array of numbers. It then prints the catalog, reads
     * each page's content bytes, and prints the number of form fields. Only IOException is caught
     * here.
     */
    public void parsePDF(String filename){
        try {
        System.out.println("Documento : " + filename);
        PdfReader reader = new PdfReader(filename);
        int pagenum = reader.getNumberOfPages();
        for (int cont=1;cont<=pagenum;cont++){
            PdfDictionary dic1 = reader.getPageN(cont);
            System.out.println("reader.getPageN("+cont+").toString() :" + dic1.toString() );
            Set keys = dic1.getKeys();
            for (Iterator it = keys.iterator(); it.hasNext(); ) {
                Object obj = it.next();
                System.out.println("nombre de la clas del iterator " + obj.getClass().getName());
                PdfName value = (PdfName) obj;
                System.out.println("value <<<<<<<<<<>>>>>>>>>>" + value.toString());
                PdfObject pdfobj = dic1.get(value);
                System.out.println("class name <<<<<<<<<<>>>>>>>>>>" + pdfobj.getClass().getName());
                if ("/Contents".equals(value.toString())){
                    System.out.println("entra en CONTENTS");
                    PRIndirectReference prind = (PRIndirectReference) pdfobj;
                    System.out.println("prind.toString() " + prind.toString());
                }
                if ("/Resources".equals(value.toString()))
                {
                }
                if ("/MediaBox".equals(value.toString())){
                    System.out.println("entra en MEDIABOX");
                    PdfArray pdfarray = (PdfArray) pdfobj;
                    ArrayList array = pdfarray.getArrayList();
                    int tam = array.size();
                    System.out.println("tam MEDIABOX " + tam);
                    // A MediaBox normally holds four numbers: the lower-left and upper-right
                    // corners of the page.
                    for (int contq=0;contq<tam;contq++){
                        Object obj2 = array.get(contq);
                        PdfNumber num1 = (PdfNumber) array.get(contq);
                        System.out.println("Object----- " +obj2.getClass().getName());
                        System.out.println( "Valor: " + num1.doubleValue());
                    }
                }

                if (value==PdfName.TEXT){
                    pdfobj = dic1.get(value);
                    System.out.println(value.toString() + "-->>" + pdfobj.toString());
                }
                if (value.isString()){
                    pdfobj = dic1.get(value);
                    System.out.println(value.toString() + "-->" + pdfobj.toString());
                }
            }
        }

        System.out.println("reader.getCatalog().toString():" + reader.getCatalog().toString());
        for (int cont=1;cont<=pagenum;cont++){
            byte arraypage[] = reader.getPageContent(cont);
            System.out.println("Contenido page " + cont);
        }
        int acrofieldssize = reader.getAcroFields().getFields().size();
        System.out.println("--> " + acrofieldssize);
        } catch (IOException ioe) {System.err.println(ioe.getMessage());}
    }

    /** Initialization hook, currently empty. */
    private void init() throws Exception {       
    }
    /**
     * Renders into memory with the overload below and then writes the bytes to the file named by
     * pdf, so a failure during rendering leaves no output file.
     */
    protected void generarPDF(String xml, String xslt, String pdf, String basePath, String nameParameter, int valueparameter) throws IOException, FOPException, TransformerException {
        ByteArrayOutputStream bOut = generarPDF(xml, xslt, basePath, nameParameter, valueparameter);
        // writing the generated PDF to a file
        FileOutputStream fOut = new FileOutputStream(pdf);
        // copying the generated bytes to the output file
        CopyUtils.copy(bOut.toByteArray(), fOut);
        fOut.flush();
        fOut.close();
    }
    /**
     * Runs the XSLT stylesheet on the XML file and streams its XSL-FO result through SAX into FOP,
     * which writes PDF bytes into the returned buffer. A new FopFactory is made on every call.
     */
    protected ByteArrayOutputStream generarPDF(String xml, String xslt, String basePath, String nameParameter, int valueparameter) throws IOException, FOPException, TransformerException {
        // creating an FOUserAgent for rendering the FO to PDF, with the base directory for relative paths
        FopFactory fopFactory = FopFactory.newInstance();
        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
        // Relative URIs in the FO content, such as images or fonts, are resolved against basePath.
        foUserAgent.setBaseURL(basePath);        
        // step for providing the OutputStream
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Fop fop;
        // Construct fop with desired output format
        fop = fopFactory.newFop("application/pdf", foUserAgent, out);
        // Setup XSLT
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer(new StreamSource(xslt));            
        // Set the value of a <param> in the stylesheet        
        transformer.setParameter(nameParameter, new Integer(valueparameter));
        transformer.setParameter("versionParam", "2.0");
        // Make sure the XSL transformation's result is piped through to FOP
        Source src = new StreamSource(xml);            
        // FOP's default handler consumes the SAX events, so the PDF is complete once transform
        // returns.
        Result res = new SAXResult(fop.getDefaultHandler());
        // step for setting the input and output for the transformation
        transformer.transform(src, res);            
        return out;
    }
}
