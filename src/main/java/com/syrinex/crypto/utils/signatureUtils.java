package com.syrinex.crypto.utils;

import com.evintia.utils.ResourceUtils;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.DOMContentService;
import com.syrinex.crypto.signature.content.data.DOMContent;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;

/**
 * Realiza firmas digitales de documentos recibidos como streams.
 */
public class signatureUtils {

    /**
     * Values for formatOut. OUT_SMIME and any unknown value take the default branch
     * (saveSignedData). Only the five-argument signedDocument routes OUT_XML to signedDocumentXML.
     */
    public static final int OUT_SMIME = 0;
    public static final int OUT_HTML = 1;
    public static final int OUT_CMS = 2;
    public static final int OUT_P7S = 3;
    public static final int OUT_XML = 4;

    private String vendorName;
    private String softCode;
    private String storecertificate;
    private String passwordStore;
    /**
     * Read by signedDocument and signedDocumentXML as the private key password. It must be set
     * before those run, because toCharArray is called on it; if it is null the call fails and
     * signedDocument returns 2.
     */
    private String paswordCertificate;
    /**
     * Passed with vendorName to every TimestampServerImpl created here. The setter can change it.
     */
    private String timeStampService = "Timestamp Service";

    static {
        // Runs once, when the class is first loaded, before any instance can ask the provider for
        // a service.
        CryptoServiceProvider.getCipherService();
    }

    /**
     *  Obtener un servicio de firma al servidor.
     */
    public SignatureService getSignatureService() throws ServiceNotAvailableException {
        // vendorName and softCode must be set first. Callers cast the result to
        // SignatureServerImpl, so any other implementation fails at that cast.
        return CryptoServiceProvider.getSignatureService(vendorName, softCode);
    }

    /**
     * Obtiene la primera llave privada del almacén de certificados.
     * @param passwordStore contraseña del almacén de la llave.
     * @param storecertificate almacén de certificados.
     * @return La llave privada en forma de objeto, o null si hay error.
     */
    public PrivateKeyCertificateChain getPrivateKeyCertificateChain(String passwordStore, String storecertificate) {

        PrivateKeyCertificateChain[] privateCertChains;
        PrivateKeyCertificateChain privKeyCertChain = null;
        CertificateStoreService certStoreService;


        try {
            // A new store is opened on every call, and only the first chain it returns is used.
            certStoreService = new CertificateStoreServerImpl(passwordStore, storecertificate, "UBER", "BC");

            privateCertChains = certStoreService.getPrivateKeyCertificateChains();
            // A store with no chains throws here. Like every other failure in this method, that
            // ends in a null return.
            privKeyCertChain = privateCertChains[0];

        } catch (IOException ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "getPrivateKeyCertificateChain IOException:", ex);
            return null;
        } catch (UnrecoverableKeyException ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "getPrivateKeyCertificateChain UnrecoverableKeyException:", ex);
            return null;

        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "getPrivateKeyCertificateChain Exception:", ex);
            return null;
        }

        return privKeyCertChain;
    }

    /***
     * Firmar un documento cargado como Object y devuelve por parámetro el output.
     * @param iStream  Información del documento original.
     * @param signedfilename Ruta del documento.
     * @return Devuelve el documento firmado en el stream oStream.
     */
    public int signedDocumentByExternaStore(InputStream iStream, String signedfilename, String thepasswordStore, String thestorecertificate, OutputStream oStream) {

        // Also keeps the store path and password in the fields, so the getters report the last
        // store used.
        passwordStore = thepasswordStore;
        storecertificate = thestorecertificate;
        // A null chain from a failed store read is passed on unchanged.
        PrivateKeyCertificateChain privKeyCertChain = getPrivateKeyCertificateChain(passwordStore, storecertificate);
        return signedDocument(iStream, signedfilename, privKeyCertChain, oStream);
    }

    /**
     * @return Devuelve el documento firmado en el stream oStream.
     */
    public int signedDocumentByExternaStore(InputStream iStream, String signedfilename, String thepasswordStore, String thestorecertificate, int formatOut, OutputStream oStream) {

        passwordStore = thepasswordStore;
        storecertificate = thestorecertificate;
        PrivateKeyCertificateChain privKeyCertChain = getPrivateKeyCertificateChain(passwordStore, storecertificate);
        return signedDocument(iStream, signedfilename, privKeyCertChain, formatOut, oStream);
    }

    /**
     * @return Devuelve el documento firmado en el stream oStream.
     */
    public int signedSingleDocumentByExternaStore(InputStream iStream, String signedfilename, String thepasswordStore, String thepasswordCertificate, String thestorecertificate, int formatOut, OutputStream oStream) throws IOException {

        passwordStore = thepasswordStore;
        storecertificate = thestorecertificate;
        // The field is set, but the signing below uses thepasswordCertificate directly.
        paswordCertificate = thepasswordCertificate;
        PrivateKeyCertificateChain privKeyCertChain = getPrivateKeyCertificateChain(passwordStore, storecertificate);
        return singleSignedDocument(iStream, signedfilename, privKeyCertChain, thepasswordCertificate, formatOut, oStream);

    }

    /**
     * Firma un Objeto enviado como inputStream
     * @param iStream Información del documento que se firmara.
     * @param signedfilename nombre del documento firmado.
     * @param privKeyCertChain objeto de la llave privada
     * @return retorna la firma en el outstream
     */
    public int signedDocument(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, OutputStream oStream) {
        SignatureServerImpl signService;
        TimestampService tsService;
        SignedData signedData;

        // Returns 0 on success, 3 on a wrong key password and 2 on any other failure. The output
        // is always HTML.
        try {

            // get signature service from crypto services provider
            signService = (SignatureServerImpl) getSignatureService();

            // create timestamp service from crypto services provider
            tsService = new TimestampServerImpl(vendorName, timeStampService);

            //Previous Init Stream Document
            signedData = signService.initSignedData(iStream, signedfilename);

            try {
                // The key password comes from the paswordCertificate field, not from a parameter.
                signedData.addLongTermSignature(privKeyCertChain, paswordCertificate.toCharArray(), tsService);

            } catch (UnrecoverableKeyException unrecKeyEx) {
                ResourceUtils.getLogger().log(Level.WARNING, "Wrong password", unrecKeyEx);
                return 3;
            } catch (CommunicationException commEx) {
                ResourceUtils.getLogger().log(Level.WARNING, "Error communicating with the TS server", commEx);
                // Rethrown to the outer catch, so a communication failure returns 2, not 3.
                throw commEx;
            }
            // save as HTML

            signService.exportToHTMLDoc(signedData, oStream);

        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "signedDocument Exception:", ex);
            return 2;
        }
        return 0;
    }

    /**
     * Verifica firma externa.
     * @return 1 si la firma es válida, 0 si no lo es, 2 en caso de error
     */
    public int verifyExternal(InputStream iStreamSigned, InputStream iStreamOriginal, String filenameOrigin) {
        SignatureServerImpl signService;
        SignedData signedData;

        try {
            signService = (SignatureServerImpl) getSignatureService();

            signedData = signService.readSignedData(iStreamOriginal, filenameOrigin, iStreamSigned);

            // Only the first signature is verified. Signed data with no signatures throws here and
            // returns 2.
            SignatureCertificateChain signature = signedData.getSignatures()[0];

            boolean response = signature.verify();
            if (!response) {
                return 0;
            }

        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "verifyExternal IOException:", ex);
            return 2;
        }

        return 1;
    }

    /**
     * Aplica firma a un documento XML
     */
    public int signedDocumentXML(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, OutputStream oStream) {

        SignatureServerImpl signService;
        TimestampService tsService;
        SignedData signedData;
        DOMContentService domContentService = CryptoServiceProvider.getDOMContentService();
        DOMContent domContent = null;

        // Only the checked exceptions listed below are caught. Unchecked ones, such as a failed
        // cast or a null password field, reach the caller instead of a return code.
        try {

            tsService = new TimestampServerImpl(vendorName, timeStampService);

            domContent = domContentService.buildDOMContent(iStream);
            signService = (SignatureServerImpl) getSignatureService();
            signedData = signService.initSignedData(domContent);

            signedData.addLongTermSignature(privKeyCertChain, paswordCertificate.toCharArray(), tsService);

            // export to XML

            signService.saveSignedData(signedData, oStream);

        } catch (IOException ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "signedDocumentXML IOException:", ex);
            return 2;
        } catch (ServiceNotAvailableException ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "signedDocumentXML IOException:", ex);
            return 2;
        } catch (UnrecoverableKeyException ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "signedDocumentXML IOException:", ex);
            return 3;
        } catch (CommunicationException ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "signedDocumentXML CommunicationException:", ex);
            return 2;
        } catch (AuthorizationException ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "signedDocumentXML AuthorizationException:", ex);
            return 3;
        }

        return 0;
    }

    /**
     * Firma un Objeto enviado como inputStream
     * @param iStream Información del documento que se firmara.
     * @param signedfilename nombre del documento firmado.
     * @param privKeyCertChain objeto de la llave privada
     */
    public int signedDocument(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, int formatOut, OutputStream oStream) {

        // XML output parses the stream into DOM content and uses its own method. Every other
        // format is signed in S/MIME mode.
        if (formatOut == OUT_XML) {
            return signedDocumentXML(iStream, signedfilename, privKeyCertChain, oStream);
        }

        return signedDocument(iStream, signedfilename, privKeyCertChain, formatOut, oStream, "S/MIME");

    }

    /**
     * Firma un Objeto enviado como inputStream
     * @param iStream Información del documento que se firmara.
     * @param signedfilename nombre del documento firmado.
     * @param privKeyCertChain objeto de la llave privada
     * @param formatOut formato de salida, puede ser html, cms, pcks #7
     * @param oStream Lugar donde se depositara la firma
     * @param mode Formato de firma, que puede ser XADES o CMS/S-MIME
     * @return 0 si se firmó, 2 en caso de error, 3 si la clave es incorrecta.
     */
    public int signedDocument(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, int formatOut, OutputStream oStream, String mode) {
        SignatureServerImpl signService;
        TimestampService tsService;
        SignedData signedData;
        try {

            // get signature service from crypto services provider
            signService = (SignatureServerImpl) getSignatureService();

            // create timestamp service from crypto services provider
            tsService = new TimestampServerImpl(vendorName, timeStampService);

            //Previous Init Stream Document
            signedData = signService.initSignedData(iStream, signedfilename, mode);

            try {
                signedData.addLongTermSignature(privKeyCertChain, paswordCertificate.toCharArray(), tsService);
            } catch (UnrecoverableKeyException unrecKeyEx) {
                ResourceUtils.getLogger().log(Level.WARNING, "Wrong password", unrecKeyEx);
                return 3;
            } catch (CommunicationException commEx) {
                // Rethrown to the outer catch, so a communication failure returns 2, not 3.
                ResourceUtils.getLogger().log(Level.WARNING, "Error communicating with the TS server", commEx);
                throw commEx;
            }

            // OUT_SMIME and unknown values take the default branch and write the same as OUT_CMS,
            // the full signed data.
            switch (formatOut) {
                case OUT_HTML:
                    signService.exportToHTMLDoc(signedData, oStream);
                    break;
                case OUT_CMS:
                    signService.saveSignedData(signedData, oStream);
                    break;
                case OUT_P7S:
                    signService.saveSignatures(signedData, oStream);
                    break;
                default:
                    signService.saveSignedData(signedData, oStream);
                    break;

            }


        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "Error signing document", ex);
            return 2;
        }
        return 0;
    }

    /**
     * Firma un Objeto enviado como inputStream
     * @param iStream Información del documento que se firmara.
     * @param signedfilename nombre del documento firmado.
     * @param privKeyCertChain objeto de la llave privada
     * @param mode Formato de firma, que puede ser XADES o CMS/S-MIME
     * @return Firma creada, o null en caso de error.
     */
    public SignedData singleSignedDocument(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, String thePasswordCertificate, String mode) throws IOException {
        SignatureServerImpl signService;
        SignedData signedData;
        // Signs with addSimpleSignature and creates no timestamp service. Returns null on any
        // failure, a wrong key password included, so callers cannot tell the two apart.
        try {

            // get signature service from crypto services provider
            signService = (SignatureServerImpl) getSignatureService();
            signedData = signService.initSignedData(iStream, signedfilename, mode);

            try {
                signedData.addSimpleSignature(privKeyCertChain, thePasswordCertificate.toCharArray());
            } catch (UnrecoverableKeyException unrecKeyEx) {
                ResourceUtils.getLogger().log(Level.WARNING, "Wrong password", unrecKeyEx);
                return null;
            }

        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "Error signing document", ex);
            return null;
        }
        return signedData;
    }

    /**
     * Firma un Objeto enviado como inputStream
     * @param iStream Información del documento que se firmara.
     * @param signedfilename nombre del documento firmado.
     * @param privKeyCertChain objeto de la llave privada
     * @param formatOut formato de salida, puede ser html, cms, pcks #7
     * @param oStream Lugar donde se depositara la firma
     * @return 0 si se firmó, 2 en caso de error, 3 si la clave es incorrecta.
     */
    public int singleSignedDocument(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, String thePasswordCertificate, int formatOut, OutputStream oStream) throws IOException {
        // Defaults the signature mode to "CMS", while the six-argument signedDocument defaults to
        // "S/MIME".
        return singleSignedDocument(iStream, signedfilename, privKeyCertChain, thePasswordCertificate, formatOut, oStream, "CMS");

    }

    /**
     * Firma un Objeto enviado como inputStream
     * @param iStream Información del documento que se firmara.
     * @param signedfilename nombre del documento firmado.
     * @param privKeyCertChain objeto de la llave privada
     * @param formatOut formato de salida, puede ser html, cms, pcks #7
     * @param oStream Lugar donde se depositara la firma
     * @param modeSignedData Formato de firma, que puede ser XADES o CMS/S-MIME
     * @return 0 si se firmó, 2 en caso de error, 3 si la clave es incorrecta.
     */
    public int singleSignedDocument(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, String thePasswordCertificate, int formatOut, OutputStream oStream, String modeSignedData) throws IOException {
        SignatureServerImpl signService;
        SignedData signedData;
        try {

               // get signature service from crypto services provider
            signService = (SignatureServerImpl) getSignatureService();


            //Previous Init Stream Document
            signedData = signService.initSignedData(iStream, signedfilename, modeSignedData);

            // The key password comes from the parameter, not from the paswordCertificate field.
            try {
                signedData.addSimpleSignature(privKeyCertChain, thePasswordCertificate.toCharArray());

            } catch (UnrecoverableKeyException unrecKeyEx) {
                ResourceUtils.getLogger().log(Level.WARNING, "Wrong password", unrecKeyEx);
                return 3;
            }
          

            // As in signedDocument, OUT_CMS writes the full signed data and OUT_P7S only the
            // signatures. OUT_SMIME and unknown values write the full signed data too.
            switch (formatOut) {
                case OUT_HTML:
                    signService.exportToHTMLDoc(signedData, oStream);
                    break;
                case OUT_CMS:
                    signService.saveSignedData(signedData, oStream);
                    break;
                case OUT_P7S:
                     signService.saveSignatures(signedData, oStream);
                    break;
                default:
                    signService.saveSignedData(signedData, oStream);
                    break;

            }


        } catch (Exception ex) {
            ResourceUtils.getLogger().log(Level.WARNING, "Error signing document", ex);
            return 2;
        }
        return 0;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getSoftCode() {
        return softCode;
    }

    public void setSoftCode(String softCode) {
        this.softCode = softCode;
    }

    public String getStorecertificate() {
        return storecertificate;
    }

    public void setStorecertificate(String storecertificate) {
        this.storecertificate = storecertificate;
    }

    public String getPasswordStore() {
        return passwordStore;
    }

    public void setPasswordStore(String passwordStore) {
        this.passwordStore = passwordStore;
    }

    public String getPaswordCertificate() {
        return paswordCertificate;
    }

    public void setPaswordCertificate(String paswordCertificate) {
        this.paswordCertificate = paswordCertificate;
    }

    public String getTimeStampService() {
        return timeStampService;
    }

    public void setTimeStampService(String timeStampService) {
        this.timeStampService = timeStampService;
    }
}
