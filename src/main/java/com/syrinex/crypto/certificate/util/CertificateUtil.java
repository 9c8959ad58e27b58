package com.syrinex.crypto.certificate.util;

import com.evintia.utils.DateTimeUtils;
import com.evintia.utils.ResourceUtils;
import com.evintia.utils.ServiceUtils;
import com.evintia.utils.X509CertificateUtils;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class CertificateUtil {

    /**
     * Get string X.509 certificate extension information.
     *
     * @param x509Certificate The certificate from which get the extension
     * information.
     * @param oid The OID of the certificate extension.
     * @return The String translation of the certificate extension
     */
    public static String getExtensionForOIDAsString(X509Certificate x509Certificate, String oid) {
        return X509CertificateUtils.getExtensionForOIDAsString(x509Certificate, oid);
    }

    /**
     * Get the common name (2.5.4.3) in the subject of the X.509 certificate.
     *
     * @param x509Certificate The subject X.509 certificate.
     *
     * @return The common name (2.5.4.3) value or <code>null</code> if the value
     * does not exist.
     */
    public static String getSubjectCommonName(X509Certificate x509Certificate) {
        return X509CertificateUtils.getSubjectCommonName(x509Certificate);
    }

    /**
     * Get the country (2.5.4.6) in the subject of the X.509 certificate.
     *
     * @param x509Certificate The subject X.509 certificate.
     *
     * @return The country (2.5.4.6) value or <code>null</code> if
     * the value does not exist.
     */
    public static String getSubjectCountry(X509Certificate x509Certificate) {
        return X509CertificateUtils.getSubjectCountry(x509Certificate);
    }

    /**
     * Get the surname value (2.5.4.4) in the subject of the X.509 certificate.
     *
     * @param x509Certificate The subject X.509 certificate.
     *
     * @return The surname value (2.5.4.4) or <code>null</code> if the value does
     * not exist.
     */
    public static String getSubjectSurname(X509Certificate x509Certificate) {
        return X509CertificateUtils.getSubjectSurname(x509Certificate);
    }

    /**
     * Get the given name value (2.5.4.42) in the subject of the X.509
     * certificate.
     *
     * @param x509Certificate The subject X.509 certificate.
     *
     * @return The given name value (2.5.4.42) or <code>null</code> if the value
     * does not exist.
     */
    public static String getSubjectGivenName(X509Certificate x509Certificate) {
        return X509CertificateUtils.getSubjectGivenName(x509Certificate);
    }

    /**
     * Get the serial number value (2.5.4.5) in the subject of the X.509
     * certificate.
     *
     * @param x509Certificate The subject X.509 certificate.
     *
     * @return The serial number value (2.5.4.5) or <code>null</code> if the value does
     * not exist.
     */
    public static String getSubjectSerialNumber(X509Certificate x509Certificate) {
        return X509CertificateUtils.getSubjectSerialNumber(x509Certificate);
    }

    /**
     * Get the e-mail (1.2.840.113549.1.9.1) in the subject of the X.509
     * certificate.
     *
     * @param certificate The subject X.509 certificate.
     *
     * @return The e-mail (1.2.840.113549.1.9.1) value or <code>null</code> if
     * the value does not exist.
     */
    public static String getSubjectEmail(X509Certificate certificate) {
        return X509CertificateUtils.getSubjectOIDValue(certificate, "1.2.840.113549.1.9.1");
    }

    /**
     * Get the organizational unit in the subject of the X.509 certificate.
     *
     * @return The organizational unit value or
     * <code>null</code> if the value does not exist.
     */
    public static String getSubjectOrganizationalUnit(X509Certificate certificate) {
        return X509CertificateUtils.getSubjectOrganizationalUnit(certificate);
    }

    /**
     * Get the organization in the subject of the X.509 certificate (2.5.4.10).
     *
     * @return The organization value (2.5.4.10) or <code>null</code> if the
     * value does not exist.
     */
    public static String getSubjectOrganization(X509Certificate certificate) {
        return X509CertificateUtils.getSubjectOrganization(certificate);
    }

    /**
     * Get the locality in subject X.509 certificate (2.5.4.7).
     *
     * @return The locality (2.5.4.7)value or <code>null</code> if the value does
     * not exist.
     */
    public static String getSubjectLocality(X509Certificate certificate) {
        return X509CertificateUtils.getSubjectLocality(certificate);
    }

    /**
     * Get the province in the subject of the X.509 certificate.
     *
     * @return The province value or <code>null</code> if
     * the value does not exist.
     */
    public static String getSubjectProvince(X509Certificate certificate) {
        return X509CertificateUtils.getSubjectProvince(certificate);
    }

    /**
     * Get the title in the subject of the X.509 certificate (2.5.4.12).
     *
     * @param certificate The certificate for which get the subject title.
     * @return The title value (2.5.4.12) or <code>null</code> if the value does
     * not exist.
     */
    public static String getSubjectTitle(X509Certificate certificate) {
        return X509CertificateUtils.getSubjectTitle(certificate);
    }

    /**
     * Get any OID value in the subject X.509 certificate.
     *
     * @param x509Certificate The X.509 certificate
     * @param oid The OID
     * @return The OID value or <code>null</code> if the value does not exist.
     */
    public static String getSubjectOIDValue(X509Certificate x509Certificate, String oid) {
        return X509CertificateUtils.getSubjectOIDValue(x509Certificate, oid);
    }

    /**
     * Checks if the certificate is valid for timestamping.
     *
     * @param certificate The certificate to check.
     * @return <code>true</code> if the certificate is valid for timestamping,
     * <code>false</code> otherwise.
     */
    public static boolean isValidForTimestamping(X509Certificate certificate) {
        return X509CertificateUtils.isValidForTimestamping(certificate);
    }

    /**
     * Checks if the certificate is valid for client authentication.
     *
     * @param certificate The certificate to check.
     * @return <code>true</code> if the certificate is valid for client
     * authentication, <code>false</code> otherwise.
     */
    public static boolean isValidForClientAuthentication(X509Certificate certificate) {
        return X509CertificateUtils.isValidForClientAuthentication(certificate);
    }

    /**
     * Checks if the certificate is valid for code signing.
     *
     * @param certificate The certificate to check.
     * @return <code>true</code> if the certificate is valid for code signing,
     * <code>false</code> otherwise.
     */
    public static boolean isValidForCodeSigning(X509Certificate certificate) {
        return X509CertificateUtils.isValidForCodeSigning(certificate);
    }

    /**
     * Checks if the certificate is valid for e-mail protection.
     *
     * @param certificate The certificate to check.
     * @return <code>true</code> if the certificate is valid for e-mail
     * protection, <code>false</code> otherwise.
     */
    public static boolean isValidForEmailProtection(X509Certificate certificate) {
        return X509CertificateUtils.isValidForEmailProtection(certificate);
    }

    /**
     * Checks if the certificate is valid for OCSP signing.
     *
     * @param certificate The certificate to check.
     * @return <code>true</code> if the certificate is valid for OCSP signing,
     * <code>false</code> otherwise.
     */
    public static boolean isValidForOCSPSigning(X509Certificate certificate) {
        return X509CertificateUtils.isValidForOCSPSigning(certificate);
    }

    /**
     * Checks if the certificate is valid for server authentication.
     *
     * @param certificate The certificate to check.
     * @return <code>true</code> if the certificate is valid for server
     * authentication, <code>false</code> otherwise.
     */
    public static boolean isValidForServerAuthentication(X509Certificate certificate) {
        return X509CertificateUtils.isValidForServerAuthentication(certificate);
    }

    /**
     * Función que toma una cadena de certificados e inserta sus contenidos en
     * un XML.
     *
     * @param certChain Cadena de certificados a exportar al XML.
     * @param xmlData XML al cual insertar el contenido del certificado.
     * @throws IOException Error en el procesamiento de los datos a exportar.
     */
    public static void exportCertificateChainToXML(X509Certificate[] certChain, StringBuffer xmlData) throws IOException {
        // Element 0 is the certificate being exported, and each later element is treated as the
        // issuer of the one before it. An empty array throws ArrayIndexOutOfBoundsException before
        // anything is appended.
        X509Certificate mainCert = certChain[0];
        xmlData.append("<X509CERTIFICATE>");
        xmlData.append("<SERIAL_NUMBER>");
        // The serial is written as lowercase hex without leading zeros; for example, serial 4096
        // gives "1000".
        xmlData.append(mainCert.getSerialNumber().toString(16));
        xmlData.append("</SERIAL_NUMBER>");
        String dateTime = null;
        String dateTimeUTC = null;
        TimeZone tzUTC = TimeZone.getTimeZone("Etc/UTC");
        try {
            // If formatting throws, FROM falls back to Date.toString(). FROM_UTC is filled only
            // when the UTC formatting succeeds.
            dateTime = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotBefore());
            dateTimeUTC = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotBefore(), tzUTC);
        } catch (Exception ex) {
            dateTime = mainCert.getNotBefore().toString();
        }
        xmlData.append("<FROM>");
        xmlData.append(dateTime);
        xmlData.append("</FROM>");
        xmlData.append("<FROM_UTC>");
        xmlData.append(dateTimeUTC);
        xmlData.append("</FROM_UTC>");

        dateTime = null;
        try {
            dateTime = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotAfter());
            dateTimeUTC = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotAfter(), tzUTC);
        } catch (Exception ex) {
            dateTime = mainCert.getNotAfter().toString();
        }
        xmlData.append("<TO>");
        xmlData.append(dateTime);
        xmlData.append("</TO>");
        xmlData.append("<TO_UTC>");
        xmlData.append(dateTimeUTC);
        xmlData.append("</TO_UTC>");

        xmlData.append("<SIGNATURE ALG=\"" + mainCert.getSigAlgOID() + "\">");
        appendBase64Rows(mainCert.getSignature(), xmlData);
        xmlData.append("</SIGNATURE>");

        xmlData.append("<SUBJECT>");
        appendPrincipal(mainCert.getSubjectX500Principal(), xmlData);
        xmlData.append("</SUBJECT>");

        // Issuers nest recursively inside the ISSUER element of the certificate they signed. A
        // chain of three certificates gives three nested X509CERTIFICATE levels, and each level
        // copies the remaining n-1 elements. ISSUER appears between SUBJECT and PUBLIC_KEY.
        if (certChain.length > 1) {
            xmlData.append("<ISSUER>");
            X509Certificate[] certChainIssuer = new X509Certificate[certChain.length - 1];
            System.arraycopy(certChain, 1, certChainIssuer, 0, certChainIssuer.length);
            exportCertificateChainToXML(certChainIssuer, xmlData);
            xmlData.append("</ISSUER>");
        }

        xmlData.append("<PUBLIC_KEY>");
        PublicKey pubKey = mainCert.getPublicKey();
        xmlData.append("<TYPE>" + pubKey.getAlgorithm() + "</TYPE>");
        // Only RSA keys report a size. For example, a 2048-bit modulus gives "2048", and any other
        // algorithm gives "--".
        String keySize = "--";
        if (pubKey instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsaPub = (java.security.interfaces.RSAPublicKey) mainCert.getPublicKey();
            keySize = String.valueOf(rsaPub.getModulus().bitLength());
        }
        xmlData.append("<LENGTH>" + keySize + "</LENGTH>");
        xmlData.append("</PUBLIC_KEY>");

        xmlData.append("<EXTENSIONS>");

        // Critical extensions are written before non-critical ones. Within each group the order
        // follows Set iteration, not the order in the certificate. A certificate without
        // extensions (version 1) gives null sets.
        Set criticalExts = mainCert.getCriticalExtensionOIDs();
        Iterator criticalExtsIt = criticalExts == null ? Collections.EMPTY_SET.iterator() : criticalExts.iterator();
        while (criticalExtsIt.hasNext()) {
            String extOID = (String) criticalExtsIt.next();
            byte[] extValue = mainCert.getExtensionValue(extOID);
            appendExtension(true, extOID, extValue, xmlData);
        }

        Set nonCriticalExts = mainCert.getNonCriticalExtensionOIDs();
        Iterator nonCriticalExtsIt = nonCriticalExts == null ? Collections.EMPTY_SET.iterator() : nonCriticalExts.iterator();
        while (nonCriticalExtsIt.hasNext()) {
            String extOID = (String) nonCriticalExtsIt.next();
            byte[] extValue = mainCert.getExtensionValue(extOID);
            appendExtension(false, extOID, extValue, xmlData);
        }

        xmlData.append("</EXTENSIONS>");
        xmlData.append("</X509CERTIFICATE>");
    }

    /**
     * Función que toma una secuencia de bytes, la codifica en base 64 y la
     * inserta en una serie de filas de 64 caracteres dentro de un StringBuffer
     * original.
     *
     * @param bytes Secuencia de bytes a codificar en Base64.
     * @param data StringBuffer al que agregar la el String resultante de la
     * codificación.
     * @throws IOException Si hay algún error en la Base64.
     */
    private static void appendBase64Rows(byte[] bytes, StringBuffer data) throws IOException {
        char[] buf = new char[64];
        int index;
        bytes = Base64.encode(bytes);
        // Output is split into rows of 64 characters. For example, a 256-byte signature encodes to
        // 344 Base64 characters, giving five full rows (320 characters) and one row of 24. Empty
        // input gives no rows.
        for (int i = 0; i < bytes.length; i += buf.length) {
            // The loop stops at 64 characters or at the end of the input. index then holds the row
            // length, so stale characters left in buf from a previous row are never emitted.
            for (index = 0; index != buf.length && (i + index) < bytes.length; index++) {
                // Base64 output is ASCII, so casting each byte to char maps it one-to-one.
                buf[index] = (char) bytes[i + index];
            }
            data.append("<BINARY_ROW>");
            data.append(new String(buf, 0, index));
            data.append("</BINARY_ROW>");
        }
    }

    /**
     * Función que toma una extensión de un certificado y la agrega a un
     * StringBuffer en forma de cadena tipo XML.
     *
     * @param critical Indicador booleano de si la extensión es o no crítica.
     * @param oid String que representa el OID de la extensión.
     * @param extValue Array de bytes con los valores de la extensión.
     * @param xmlData Buffer de cadena al que anexar la extensión.
     * @throws IOException Si hay algún error procesando el array de bytes de la
     * extensión.
     */
    private static void appendExtension(boolean critical, String oid, byte[] extValue, StringBuffer xmlData) throws IOException {
        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING. The
        // first read removes that wrapper and the second decodes the extension itself. Only the
        // first object inside is read. extValue must be non-null, which holds for OIDs taken from
        // the certificate's own extension sets.
        ASN1InputStream extOSInput = new ASN1InputStream(new ByteArrayInputStream(extValue));
        DERObject derObj = extOSInput.readObject();
        ASN1OctetString derOctet = DEROctetString.getInstance(derObj);
        ASN1InputStream extValueInput = new ASN1InputStream(new ByteArrayInputStream(derOctet.getOctets()));
        derObj = extValueInput.readObject();

        xmlData.append("<EXTENSION OID=\"" + oid + "\" CRITICAL=\"" + critical + "\">");
        appendDERObject(derObj, xmlData);

        xmlData.append("</EXTENSION>");
    }

    /**
     * Función que toma un principal (sujeto o emisor) de un certificado y lo
     * agrega a un StringBuffer en forma de cadena tipo XML utilizando patrón
     * OID-Valor.
     *
     * @param principal Principal a exportar.
     * @param xmlData Buffer de cadena al que anexar el principal.
     * @throws IOException Si hay algún error decodificando el principal.
     */
    private static void appendPrincipal(X500Principal principal, StringBuffer xmlData) throws IOException {
        xmlData.append("<PRINCIPAL>");
        ASN1InputStream x500Input = new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()));
        DERObject derObj = x500Input.readObject();
        // This cast assumes the decoded name is a SEQUENCE, which is how an X.500 Name is
        // DER-encoded.
        X509Name x509Name = new X509Name((ASN1Sequence) derObj.getDERObject());
        Iterator oidIterator = x509Name.getOIDs().iterator();
        Iterator valueIterator = x509Name.getValues().iterator();

        // getOIDs and getValues are parallel lists with one entry per attribute. Multi-valued RDNs
        // are flattened into consecutive VALUE elements in encoding order. Values are XML-escaped.
        while (oidIterator.hasNext()) {
            DERObjectIdentifier oid = (DERObjectIdentifier) oidIterator.next();
            String value = (String) valueIterator.next();
            xmlData.append("<VALUE OID=\"" + oid.getId() + "\">");
            xmlData.append(StringEscapeUtils.escapeXml(value));
            xmlData.append("</VALUE>");
        }

        xmlData.append("</PRINCIPAL>");
    }

    /**
     * Función que agrega un objeto ASN.1 al StringBuffer en forma de XML,
     * recorriendo recursivamente secuencias, conjuntos y objetos etiquetados.
     */
    private static void appendDERObject(DEREncodable obj, StringBuffer out) throws IOException {
        // The instanceof checks are tested in order and the first match wins. Types not listed
        // fall through to the generic OBJECT element.
        if (obj instanceof DERBitString) {
            out.append("<BIT_STRING>");
            DERBitString bitStr = (DERBitString) obj;
            // Character i of the output is bit i of intValue, counted from the least significant
            // bit, and the string ends at the highest set bit. For example, intValue 6 is "110" in
            // binary and is written "011". Zero gives "0".
            BigInteger bigInt = new BigInteger("" + bitStr.intValue());
            StringBuffer strBuf = new StringBuffer(bigInt.toString(2));
            out.append(strBuf.reverse().toString());
            out.append("</BIT_STRING>");
        } else if (obj instanceof DERString) {
            out.append("<STRING>");
            out.append(StringEscapeUtils.escapeXml(((DERString) obj).getString()));
            out.append("</STRING>");
        } else if (obj instanceof DERInteger) {
            out.append("<INTEGER>");
            out.append(String.valueOf(((DERInteger) obj).getValue()));
            out.append("</INTEGER>");
        } else if (obj instanceof DERBoolean) {
            out.append("<BOOLEAN>");
            out.append(String.valueOf(((DERBoolean) obj).isTrue()));
            out.append("</BOOLEAN>");
        } else if (obj instanceof DEROctetString) {
            out.append("<OCTET_STRING>");
            // Written as lowercase hex, two characters per byte.
            out.append(new String(Hex.encode(((DEROctetString) obj).getOctets())));
            out.append("</OCTET_STRING>");
        } else if (obj instanceof DERObjectIdentifier) {
            out.append("<OID>");
            out.append(((DERObjectIdentifier) obj).getId());
            out.append("</OID>");
        } else if (obj instanceof ASN1Sequence) {
            out.append("<SEQUENCE>");
            ASN1Sequence objSeq = (ASN1Sequence) obj;
            Enumeration seqEnum = objSeq.getObjects();
            while (seqEnum.hasMoreElements()) {
                DEREncodable currentSeqObj = (DEREncodable) seqEnum.nextElement();
                appendDERObject(currentSeqObj, out);
            }
            out.append("</SEQUENCE>");
        } else if (obj instanceof ASN1Set) {
            out.append("<SET>");
            ASN1Set objSet = (ASN1Set) obj;
            Enumeration setEnum = objSet.getObjects();
            while (setEnum.hasMoreElements()) {
                DEREncodable currentSetObj = (DEREncodable) setEnum.nextElement();
                appendDERObject(currentSetObj, out);
            }
            out.append("</SET>");
        } else if (obj instanceof DERTaggedObject) {
            DERTaggedObject tagObj = (DERTaggedObject) obj;
            // Only the tag number is written; the tag class and whether the tag is explicit or
            // implicit are not recorded.
            out.append("<TAGGED TAG=\"" + tagObj.getTagNo() + "\">");
            appendDERObject(tagObj.getObject(), out);
            out.append("</TAGGED>");
        } else {
            out.append("<OBJECT>");
            out.append(obj.getDERObject().toString());
            out.append("</OBJECT>");
        }
    }

    /**
     * Función que toma un certificado y el certificado correspondiente de la
     * Autoridad de Certificación que lo emitió y genera el request del
     * protocolo OCSP para luego devolver la respuesta obtenida.
     *
     * @param certToCheck Certificado a consultar.
     * @param issuerCert Certificado de la CA emisora.
     * @return Respuesta OCSP básica obtenida del servidor.
     * @throws ChainValidityException
     * @throws BadFormatException
     * @throws CommunicationException
     */
    private static BasicOCSPResp getOCSPResponse(X509Certificate certToCheck, X509Certificate issuerCert) throws BadFormatException, ChainValidityException, CommunicationException {
        //Generates OCSP request.
        OCSPReqGenerator gen = new OCSPReqGenerator();
        CertificateID certID;
        try {
            // The ID holds SHA-1 hashes of the issuer's name and public key plus the subject's
            // serial. issuerCert must be the certificate that actually issued certToCheck, or the
            // ID will not identify it.
            certID = new CertificateID(CertificateID.HASH_SHA1, issuerCert, certToCheck.getSerialNumber());
            gen.addRequest(certID);

            ResourceUtils.getLogger().finest("NAME_HASH:" + new String(Hex.encode(certID.getIssuerNameHash())));
            ResourceUtils.getLogger().finest("KEY_HASH:" + new String(Hex.encode(certID.getIssuerKeyHash())));
            ResourceUtils.getLogger().finest("SERIAL:" + certID.getSerialNumber());

            OCSPReq ocspReq = gen.generate();
            //Take generated request and sends by HTTP to the OCSP of the CA.
            OCSPResp ocspResp = null;
            try {
                // The responder URL comes from the "ocsp" property, so every certificate is
                // checked against the same responder, whatever its issuer.
                URL url = new URL(ResourceUtils.getProperties().getString("ocsp"));
                URLConnection urlConn = url.openConnection();
                urlConn.setDoInput(true);
                // setDoOutput must be set before getOutputStream. getOutputStream opens the
                // connection itself, so the later connect() has no further effect.
                urlConn.setDoOutput(true);
                urlConn.getOutputStream().write(ocspReq.getEncoded());
                urlConn.connect();
                ocspResp = new OCSPResp(urlConn.getInputStream());
            } catch (IOException ioEx) {
                CommunicationException commEx = new CommunicationException("Error accediendo al servidor OCSP", ioEx);
                // Log entries are recorded under checkCertificateStatus, the public entry point,
                // and not under this method.
                ResourceUtils.getLogger().throwing(CertificateUtil.class.getName(), "checkCertificateStatus", commEx);
                throw commEx;
            }
            // Any status other than successful (for example malformedRequest or tryLater) raises
            // RemoteSevereException, which propagates to the caller.
            if (ocspResp.getStatus() != OCSPRespGenerator.SUCCESSFUL) {
                throw new RemoteSevereException("Remote OCSP responder has not provided a valid response (code = " + ocspResp.getStatus() + ").");
            }
            // This cast assumes the responder returned a basic OCSP response.
            return (BasicOCSPResp) ocspResp.getResponseObject();
        } catch (OCSPException ex) {
            BadFormatException badFormatEx = new BadFormatException(ex);
            ResourceUtils.getLogger().throwing(CertificateUtil.class.getName(), "checkCertificateStatus", ex);
            throw badFormatEx;
        }
    }

    /**
     * Comprueba estado de un certificado a través del protocolo OCSP.
     *
     * @param certToCheck Certificado a consultar.
     * @param issuerCert Certificado de la CA emisora.
     * @return Estado del certificado según la respuesta OCSP.
     */
    public static CertificateStatus checkCertificateStatus(X509Certificate certToCheck, X509Certificate issuerCert) throws BadFormatException, ChainValidityException, CommunicationException {

        try {
            //Get OCSP response by calling the sibling method.
            BasicOCSPResp basicOCSPResp = getOCSPResponse(certToCheck, issuerCert);

            //Checks signature verifying received OCSP response with a Root CA.
            try {
                // The signer chain comes from the certificates embedded in the OCSP response, not
                // from the CA store. The "BC" provider must be registered; otherwise the
                // NoSuchProviderException below becomes an IllegalStateException.
                CertificateChain ocspChain = new CertificateChainImpl(basicOCSPResp.getCerts("BC"));

                //Verify that the signer certificate of the OCSP response is valid for OCSP signing.
                if (!isValidForOCSPSigning(ocspChain.getMainCertificate())) {
                    throw new BadFormatException("El certificado firmante de OCSP no tiene como uso extendido de la clave el valor 'OCSP Signing'.");
                }

                CACertificateStoreService caCertStoreSrv = (CACertificateStoreService) ServiceUtils.getService("CACertificateStoreService");
                caCertStoreSrv.checkChainValidity(ocspChain);
                //Checks signature of OCSP response.
                if (!basicOCSPResp.verify(ocspChain.getMainCertificate().getPublicKey(), "BC")) {
                    throw new BadFormatException("La firma de la respuesta OCSP no es válida");
                }
            } catch (NoSuchProviderException ex) {
                //Se debe capturar la excepción por param inválido en el
                //certStore para OCSPResp.getCerts("BC")
                throw new IllegalStateException("Provider not found exception:" + ex.getMessage());
            }

            //Extract status from OCSP response data.
            CertificateID requestedID = new CertificateID(CertificateID.HASH_SHA1, issuerCert, certToCheck.getSerialNumber());
            SingleResp[] singleResps = basicOCSPResp.getResponses();
            SingleResp matchingResp = null;
            if (singleResps != null) {
                for (int i = 0; i < singleResps.length; i++) {
                    // A responder may return several single responses. Only the first one whose ID
                    // matches the requested certificate is used, and the others are ignored.
                    if (matchesCertificateID(requestedID, singleResps[i].getCertID())) {
                        matchingResp = singleResps[i];
                        break;
                    }
                }
            }
            if (matchingResp == null) {
                throw new BadFormatException("La respuesta OCSP no corresponde al certificado consultado.");
            }
            // BouncyCastle reports a good status as null (CertificateStatus.GOOD is null), so null
            // becomes a GoodStatus here. Revoked and unknown statuses are returned unchanged.
            CertificateStatus certStatus = (CertificateStatus) matchingResp.getCertStatus();
            if (certStatus != null) {
                return certStatus;
            }
            return new GoodStatus();
        } catch (OCSPException ex) {
            BadFormatException badFormatEx = new BadFormatException(ex);
            ResourceUtils.getLogger().throwing(CertificateUtil.class.getName(), "checkCertificateStatus", ex);
            throw badFormatEx;
        }
    }

    /**
     * Compara dos identificadores de certificado OCSP.
     */
    private static boolean matchesCertificateID(CertificateID expected, CertificateID actual) {
        // All four fields must match. A response that uses a different hash algorithm never
        // matches, even for the same certificate. A null ID gives false.
        return actual != null
                && expected.getHashAlgOID().equals(actual.getHashAlgOID())
                && Arrays.equals(expected.getIssuerNameHash(), actual.getIssuerNameHash())
                && Arrays.equals(expected.getIssuerKeyHash(), actual.getIssuerKeyHash())
                && expected.getSerialNumber().equals(actual.getSerialNumber());
    }

    /**
     * Tells if the passed certificate is a qualified certificate and otherwise.
     *
     * @param certificate The certificate to check
     * @return <code>true</code> if the certificate is qualified,
     * <code>false</code> otherwise.
     */
    public static boolean isQualified(X509Certificate certificate) {
        // Only the presence of this extension is checked; its value is never inspected.
        if (certificate.getExtensionValue("1.3.6.1.4.1.18332.41") != null) {
            return true;
        }
        // This is the QC statements extension. The cast assumes its value decodes to a SEQUENCE of
        // statements.
        DERObject derObj = X509CertificateUtils.findExtensionForOID(certificate, "1.3.6.1.5.5.7.1.3");
        if (derObj != null) {
            DERSequence derSeq = (DERSequence) derObj;
            Enumeration derEnum = derSeq.getObjects();
            while (derEnum.hasMoreElements()) {
                QCStatement qcStatement = QCStatement.getInstance(derEnum.nextElement());
                // Only the ETSI QcCompliance statement marks the certificate as qualified; other
                // statements are ignored.
                if (qcStatement.getStatementId().getId().equals("0.4.0.1862.1.1")) {
                    return true;
                }
            }
        }
        return false;
    }
}
