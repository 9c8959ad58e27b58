/*
 * Checks certificate status over OCSP. Each doCheckCertificatesStatus variant packs one request
 * entry per chain, and the second variant also signs the request with a caller's key. It then
 * picks responders for the first chain's issuer, and checkStatus sends the request to each
 * responder until one answer passes the signer, signature, freshness and request-match checks.
 * Responders come from a fixed match on two issuer hashes, else from a per-issuer cache in user
 * Preferences, else from an XML list fetched over HTTP and then cached for a month. The accepted
 * response is wrapped in OCSPResponseCertificateChainImpl for per-certificate lookups.
 */
package com.syrinex.crypto.certificate.status.server;

import com.evintia.common.xml.BasicContentHandler;
import com.evintia.utils.DateTimeUtils;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.util.encoders.Hex;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implementación básica de la especificación de cliente OCSP (RFC2560).
 */
public class OCSPServerImpl extends OCSPServer {

        // Hashes del certificado CA de las AC del DNIe
        byte[] DNI_KEY_HASH = Hex.decode("1a89a8c5ee8f765d557189f33b35bdaa0500956f");
        /**
         * Both hashes must match before the fixed responder is used; they are compared with the
         * issuer hashes of the CertificateID built in the check methods.
         */
        byte[] DNI_NAME_HASH = Hex.decode("d5355fd02a340cbe53962337fca8ea2a0000423b");

        /**
         * Lazily creates one shared instance; synchronized so concurrent first callers get the
         * same object.
         */
        public static synchronized OCSPService getOCSPService() {
                if (instance == null) {
                        instance = new OCSPServerImpl();
                }
                return instance;
        }
        /**
         * Resolved when each instance is constructed; checkBasicOCSPResponse uses it to validate
         * the responder's certificate chain.
         */
        CACertificateStoreService caCertStoreSrv = CACertificateStoreServerImpl.getCACertificateStoreService();
        private static OCSPService instance;

        /**
         * Obtiene un <code>org.bouncycastle.ocsp.CertificateID</code>
         *
         * @param issuerCert X509Certificate del certificado Issuer
         * @param childCert X509Certificate del certificado hijo en la cadena de
         * certificación
         * @throws OCSPException en caso de error en la operación
         */
        protected CertificateID getCertId(X509Certificate issuerCert, X509Certificate childCert)
                throws OCSPException {
                // IDs use SHA-1 hashes of the issuer's name and key plus the child's serial;
                // getStatus in the response wrapper builds IDs the same way, so the two must stay
                // in step or lookups return null.
                return new CertificateID(CertificateID.HASH_SHA1,
                        issuerCert,
                        childCert.getSerialNumber());
        }

        /**
         * Comprueba el estado de la lista de certificados contra el servidor
         * OCSP. Todos los certificados deberán de compartir el mismo OCSPServer
         *
         * @param certsToCheck a comprobar
         * @throws com.syrinex.crypto.exception.CommunicationException si no es posible comunicarse con el servidor
         */
        @Override
        protected OCSPResponseCertificateChain doCheckCertificatesStatus(CertificateChain[] certsToCheck)
                throws CommunicationException {
                OCSPReq ocspReq = null;
                try {
                        CertificateChain certChain = null;
                        OCSPReqGenerator gen = new OCSPReqGenerator();
                        // Each chain needs at least two certificates, the subject at index 0 and
                        // its issuer at 1; all IDs go into one request.
                        for (int i = 0; i < certsToCheck.length; i++) {
                                certChain = certsToCheck[i];
                                X509Certificate[] certificateChain = certChain.getMainCertificateChain();
                                CertificateID certID = getCertId(certificateChain[1], certificateChain[0]);
                                gen.addRequest(certID);
                        }
                        // This variant produces an unsigned request.
                        ocspReq = gen.generate();

                        X509Certificate[] x509CertChain = certsToCheck[0].getMainCertificateChain();
                        // Passing the issuer as both arguments yields the issuer's own name hash,
                        // key hash and serial, which select the responders; only the first chain
                        // is used, so responders for any other issuer in the array are never
                        // consulted.
                        CertificateID certID = getCertId(x509CertChain[1], x509CertChain[1]);
                        List ocspResps = getOCSPResponders(certID.getIssuerNameHash(), certID.getIssuerKeyHash(),
                                certID.getSerialNumber());

                        // Throws CommunicationException when no responder gives an accepted
                        // answer.
                        BasicOCSPResp ocspResp = checkStatus(ocspReq, ocspResps);
                        return new OCSPResponseCertificateChainImpl(ocspResp);
                } catch (OCSPException ocspEx) {
                        // OCSP and provider failures while building the request or wrapping the
                        // response become IllegalStateException; CommunicationException passes
                        // through unchanged.
                        throw buildIllegalStateException(ocspEx);
                } catch (NoSuchProviderException ex) {
                        throw buildIllegalStateException(ex);
                }

        }

        /**
         * Comprueba el estado de la lista de certificados contra el servidor
         * OCSP. Todos los certificados deberán de compartir el mismo OCSPServer
         *
         * @param certsToCheck a comprobar
         * @param password del fichero de certificados
         * @throws com.syrinex.crypto.exception.CommunicationException si no es posible comunicarse con el servidor
         * @throws UnrecoverableKeyException si la contraseña no es correcta
         */
        @Override
        protected OCSPResponseCertificateChain doCheckCertificatesStatus(CertificateChain[] certsToCheck,
                PrivateKeyCertificateChain privKeyCertChain, char[] password)
                throws CommunicationException, UnrecoverableKeyException {

                OCSPReq ocspReq = null;
                try {
                        CertificateChain certChain = null;
                        OCSPReqGenerator gen = new OCSPReqGenerator();
                        for (int i = 0; i < certsToCheck.length; i++) {
                                certChain = certsToCheck[i];
                                X509Certificate[] certificateChain = certChain.getMainCertificateChain();
                                CertificateID certID = getCertId(certificateChain[1], certificateChain[0]);
                                gen.addRequest(certID);
                        }
                        // The requestor name is the signer's subject, matching the certificate
                        // chain attached to the signed request below.
                        gen.setRequestorName(privKeyCertChain.getMainCertificate().getSubjectX500Principal());
                        // Signs with SHA-256/RSA through the Bouncy Castle provider; any
                        // UnrecoverableKeyException from getPrivateKey propagates before any
                        // network call.
                        ocspReq = gen.generate("SHA256WITHRSA", privKeyCertChain.getPrivateKey(password),
                                privKeyCertChain.getMainCertificateChain(), "BC");

                        X509Certificate[] x509CertChain = certsToCheck[0].getMainCertificateChain();
                        // Same issuer-only responder lookup as the unsigned variant.
                        CertificateID certID = getCertId(x509CertChain[1], x509CertChain[1]);
                        List ocspResps = getOCSPResponders(certID.getIssuerNameHash(), certID.getIssuerKeyHash(),
                                certID.getSerialNumber());

                        BasicOCSPResp ocspResp = checkStatus(ocspReq, ocspResps);

                        return new OCSPResponseCertificateChainImpl(ocspResp);
                } catch (OCSPException ocspEx) {
                        throw buildIllegalStateException(ocspEx);
                } catch (NoSuchProviderException ex) {
                        throw buildIllegalStateException(ex);
                }
        }

        /**
         * Envía la petición a los responders en orden hasta obtener una
         * respuesta válida
         */
        protected BasicOCSPResp checkStatus(OCSPReq ocspReq, List ocspResps)
                throws CommunicationException {

                // Responders are tried in list order; an empty list goes straight to the
                // CommunicationException below.
                Iterator ocspRespIt = ocspResps.iterator();
                CertificateStatus result = null;
                while (ocspRespIt.hasNext() && result == null) {
                        OCSPResponder ocspResp = (OCSPResponder) ocspRespIt.next();
                        try {
                                OCSPResp ocspResponse = ocspResp.getOCSPResponse(ocspReq);
                                // Any status other than successful means no BasicOCSPResp
                                // follows, so the next responder is tried.
                                if (ocspResponse.getStatus() != OCSPRespGenerator.SUCCESSFUL) {
                                        continue;
                                }
                                // A response of any other type fails this cast and is handled like
                                // any other invalid answer.
                                BasicOCSPResp basicOCSPResp = (BasicOCSPResp) ocspResponse.getResponseObject();
                                // Signer, signature and expiry are checked before the ID match, so
                                // an answer that fails them is rejected whatever it lists.
                                checkBasicOCSPResponse(basicOCSPResp);
                                checkResponseMatchesRequest(ocspReq, basicOCSPResp);
                                result = (CertificateStatus) basicOCSPResp.getResponses()[0].getCertStatus();
                                return basicOCSPResp;
                        } catch (Exception ex) {
                                getLogger().log(Level.WARNING,
                                        "Respuesta del OCSP Responder '" + ocspResp.getName()
                                        + "' no es válida.", ex);
                        }
                }
                // Reached once the list is exhausted without an accepted answer.
                throw new CommunicationException("No se ha podido obtener ninguna respuesta OCSP válida");
        }

        /**
         * Every requested ID must appear among the response's IDs, and extra responses are
         * allowed. For example, a request for two certificates answered with only one throws
         * BadFormatException. Matching relies on CertificateID equality.
         */
        private void checkResponseMatchesRequest(OCSPReq ocspReq, BasicOCSPResp basicOCSPResp)
                throws BadFormatException {
                List respIds = new LinkedList();
                SingleResp[] singleResps = basicOCSPResp.getResponses();
                for (int i = 0; i < singleResps.length; i++) {
                        respIds.add(singleResps[i].getCertID());
                }
                Req[] reqs = ocspReq.getRequestList();
                for (int i = 0; i < reqs.length; i++) {
                        if (!respIds.contains(reqs[i].getCertID())) {
                                throw new BadFormatException("La respuesta OCSP no corresponde a la petición");
                        }
                }
        }

        /**
         * Validates in a fixed order: the signer needs OCSP-signing usage, its chain must pass the
         * CA store check, the response signature must verify with the signer's key, and no single
         * response may be past its nextUpdate.
         */
        protected void checkBasicOCSPResponse(BasicOCSPResp basicOCSPResp)
                throws BadFormatException, ChainValidityException {
                try {
                        // The signer is the main certificate of the chain built from the
                        // certificates embedded in the response.
                        CertificateChain ocspChain = new CertificateChainImpl(basicOCSPResp.getCerts("BC"));
                        // El certificado de OCSP debe de tener como uso extendido de
                        // la clave el valor 'OCSP Signing'.
                        if (!CertificateUtil.isValidForOCSPSigning(ocspChain.getMainCertificate())) {
                                throw new BadFormatException(
                                        "El certificado firmante de OCSP no tiene como uso extendido de la clave el valor 'OCSP Signing'.");
                        }
                        // Throws ChainValidityException when the CA store rejects the chain;
                        // checkStatus logs it and moves on like any invalid answer.
                        caCertStoreSrv.checkChainValidity(ocspChain);

                        if (!basicOCSPResp.verify(ocspChain.getMainCertificate().getPublicKey(), "BC")) {
                                throw new BadFormatException("La firma de la respuesta OCSP no es válida");
                        }

                        // A missing nextUpdate enforces no expiry for that entry, but any entry
                        // already past it rejects the whole response, even if the other entries
                        // are fresh.
                        Date now = new Date();
                        SingleResp[] singleResps = basicOCSPResp.getResponses();
                        for (int i = 0; i < singleResps.length; i++) {
                                Date nextUpdate = singleResps[i].getNextUpdate();
                                if (nextUpdate != null && nextUpdate.before(now)) {
                                        throw new BadFormatException("La respuesta OCSP ha caducado");
                                }
                        }


                } catch (NoSuchProviderException ex) {
                        // A missing provider becomes unchecked, while OCSP parsing or verification
                        // errors mark the response as malformed.
                        throw buildIllegalStateException(ex);
                } catch (OCSPException ocspEx) {
                        throw new BadFormatException(ocspEx);
                }
        }

        /**
         * Obtiene una lista de conexiones contra OCSP Responders
         *
         * @param issuerNameHash Hash de la parte "Name" del certificado Issuer
         * @param issuerKeyHash Hash de la parte "Key" del certificado Issuer
         * @param issuerSerial serial del certificado Issuer
         */
        protected List getOCSPResponders(byte[] issuerNameHash, byte[] issuerKeyHash, BigInteger issuerSerial)
                throws CommunicationException {
                // Only an exact match of both issuer hashes selects the fixed responder, which
                // bypasses both the cache and the web lookup.
                if (Arrays.equals(issuerKeyHash, DNI_KEY_HASH)
                        && Arrays.equals(issuerNameHash, DNI_NAME_HASH)) {
                        try { // Para la AC de los DNIes
                                return Collections.singletonList(
                                        new OCSPResponder("eDNI OCSP Responder", new URL("http://ocsp.dnie.es")));
                        } catch (Exception ex) {
                                // A failure building the fixed responder is printed, and lookup
                                // falls through to the cache.
                                ex.printStackTrace();
                        }
                }
                // An empty cache result triggers a web fetch, and the fetched list is then written
                // back. That result comes from a missing or expired entry, a read error, or a
                // cached list of zero responders.
                List result = getOCSPRespondersFromCache(issuerNameHash, issuerKeyHash, issuerSerial);
                if (result.size() == 0) {
                        result = getOCSPRespondersFromWeb(issuerNameHash, issuerKeyHash, issuerSerial);
                        setOCSPRespondersInCache(result, issuerNameHash, issuerKeyHash, issuerSerial);
                }
                return result;
        }

        /**
         * Intenta obtener la url desde cache
         */
        protected List getOCSPRespondersFromCache(byte[] issuerNameHash, byte[] issuerKeyHash,
                BigInteger issuerSerial) {
                try {
                        // Entries live in the per-user Preferences node for this package, shared
                        // by every instance.
                        Preferences prefs = Preferences.userNodeForPackage(OCSPServerImpl.class);
                        // The key prefix joins the String hashCode of each hex-encoded hash with
                        // the issuer serial, separated by dots; setOCSPRespondersInCache builds
                        // the same prefix.
                        String prefix = new String(Hex.encode(issuerKeyHash)).hashCode() + "."
                                + new String(Hex.encode(issuerNameHash)).hashCode() + "."
                                + issuerSerial;
                        String cacheDate = prefs.get(prefix + ".date", null);
                        if (cacheDate != null) {
                                String currentDate = DateTimeUtils.getStringDate("yyyy-MM-dd", new Date());
                                // The stored date is one month after the write. Fixed-width
                                // yyyy-MM-dd strings compare in date order, so the entry is read
                                // only while today is strictly earlier than the stored date.
                                if (cacheDate.compareTo(currentDate) > 0) {
                                        int numOCSPResps = prefs.getInt(prefix + ".numOCSPResps", 0);
                                        List ocspResps = new LinkedList();
                                        // A zero count returns an empty list, which the caller
                                        // treats the same as a cache miss.
                                        if (numOCSPResps == 0) {
                                                return ocspResps;
                                        }
                                        for (int i = 0; i < numOCSPResps; i++) {
                                                String nameOCSPResp = prefs.get(prefix + ".ocspResp" + i + ".name",
                                                        null);
                                                String urlOCSPResp = prefs.get(prefix + ".ocspResp" + i + ".url",
                                                        null);
                                                // A missing url key gives null and new URL(null)
                                                // throws; the exception is logged and an empty list
                                                // is returned.
                                                URL url = new URL(urlOCSPResp);

                                                OCSPResponder ocspResp = new OCSPResponder(nameOCSPResp, url);
                                                ocspResps.add(ocspResp);
                                        }
                                        // Shuffling changes the order in which checkStatus tries
                                        // cached responders on each read; freshly fetched lists
                                        // keep document order.
                                        Collections.shuffle(ocspResps);
                                        return ocspResps;
                                }
                        }
                } catch (Exception ex) {
                        getLogger().log(Level.WARNING, "Error leyendo OCSPResponders de cache", ex);
                }
                // Read failures, a missing date and an expired entry all end here with an empty
                // list.
                return new LinkedList();
        }

        /**
         * Almacena la url en cache
         */
        protected void setOCSPRespondersInCache(List ocspResps, byte[] issuerNameHash,
                byte[] issuerKeyHash, BigInteger issuerSerial) {
                try {
                        Preferences prefs = Preferences.userNodeForPackage(OCSPServerImpl.class);
                        String prefix = new String(Hex.encode(issuerKeyHash)).hashCode() + "."
                                + new String(Hex.encode(issuerNameHash)).hashCode() + "."
                                + issuerSerial;
                        // Un mes de caducidad de cache
                        Calendar calendar = Calendar.getInstance();
                        // Expiry is one calendar month from now, stored as a yyyy-MM-dd string so
                        // getOCSPRespondersFromCache can compare it as text.
                        calendar.add(Calendar.MONTH, 1);
                        prefs.put(prefix + ".date",
                                DateTimeUtils.getStringDate("yyyy-MM-dd", calendar.getTime()));

                        // The count tells the reader how many indexed name/url pairs to read,
                        // starting at index 0.
                        prefs.putInt(prefix + ".numOCSPResps", ocspResps.size());

                        Iterator ocspIt = ocspResps.iterator();
                        int i = 0;
                        while (ocspIt.hasNext()) {
                                OCSPResponder ocspResp = (OCSPResponder) ocspIt.next();
                                // A null name or URL makes Preferences.put throw, and that is
                                // caught and logged below.
                                prefs.put(prefix + ".ocspResp" + i + ".name", ocspResp.getName());
                                prefs.put(prefix + ".ocspResp" + i + ".url",
                                        ocspResp.getURL().toString());
                                i++;
                        }
                        // Flushes to the backing store; failures are only logged, so caching never
                        // stops a status check.
                        prefs.sync();
                } catch (Exception ex) {
                        getLogger().log(Level.WARNING, "Error guardando TSResponders en cache", ex);
                }
        }

        /**
         * Obtiene una lista de conexiones contra OCSP Responders
         *
         * @param issuerNameHash Hash de la parte "Name" del certificado Issuer
         * @param issuerKeyHash Hash de la parte "Key" del certificado Issuer
         * @param issuerSerial serial del certificado Issuer
         */
        protected List getOCSPRespondersFromWeb(byte[] issuerNameHash, byte[] issuerKeyHash,
                BigInteger issuerSerial) throws CommunicationException {
                try {
                        // The base address comes from the configured ocsp property; the query
                        // sends both issuer hashes as lowercase hex and the serial in decimal.
                        URL url = new URL(getStringProp("ocsp") + "?ISSUER_KEY_HASH="
                                + new String(Hex.encode(issuerKeyHash)) + "&ISSUER_NAME_HASH="
                                + new String(Hex.encode(issuerNameHash)) + "&ISSUER_SERIAL=" + issuerSerial);
                        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                        urlConn.setRequestMethod("GET");
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        // Sin entidades ni DTD externos
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        // setFeature throws for a parser that does not recognize a feature, and
                        // that ends in CommunicationException below.
                        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        SAXParser saxParser = factory.newSAXParser();
                        XMLReader xmlReader = saxParser.getXMLReader();

                        // Crear gestor para los eventos
                        OCSPListContentHandler ocspListContentHandler = new OCSPListContentHandler();
                        xmlReader.setContentHandler(ocspListContentHandler);

                        // Realizar peticiones
                        xmlReader.parse(new InputSource(urlConn.getInputStream()));
                        // Returned in document order; an XML with no OCSP_RESPONDER elements gives
                        // an empty list, which the caller then caches.
                        return ocspListContentHandler.responders;

                } catch (Exception ex) {
                        // Any failure, including a malformed address, an HTTP error or a parse
                        // error, surfaces as CommunicationException.
                        throw new CommunicationException(ex);
                }
        }

        /**
         * Lectura del xml con las urls
         */
        class OCSPListContentHandler extends BasicContentHandler {

                /**
                 * name and url hold the most recent NOMBRE and URL values and are never reset. A
                 * responder element without its own values therefore reuses the previous ones, or
                 * null for the first.
                 */
                List responders = new LinkedList();
                String name;
                URL url;

                /**
                 * Opening tags need no handling; values are read at each closing tag through
                 * getTagContents.
                 */
                @Override
                public void doStartElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                }

                @Override
                protected void doEndElement(String namespaceURI, String localName, String qName) {
                        String eName = localName;
                        if ("".equals(eName)) {
                                eName = qName; // namespaceAware = false
                        }
                        if (eName.equals("NOMBRE")) {
                                name = getTagContents();
                        } else if (eName.endsWith("URL")) {
                                try {
                                        // Any element whose name ends in URL is taken as the
                                        // address; a malformed value aborts parsing with
                                        // IllegalStateException, which getOCSPRespondersFromWeb
                                        // wraps.
                                        url = new URL(getTagContents());
                                } catch (Exception ex) {
                                        throw OCSPServerImpl.this.buildIllegalStateException(ex);
                                }
                        } else if (eName.equals("OCSP_RESPONDER")) {
                                // Each closing OCSP_RESPONDER adds one responder with the current
                                // name and url, so NOMBRE and the URL element must close before
                                // it.
                                responders.add(new OCSPResponder(name, url));
                        }
                }
        }

        /**
         * Needs at least two private-key chains in the first detected store. Both are checked in
         * one request and each status is printed, or null when the response lacks it; any
         * exception is printed.
         */
        public static void main(String[] args) {
                try {
                        CertificateStoreService[] certStoreSrv = CryptoServiceProvider.detectCertificateStores();
                        PrivateKeyCertificateChain[] privKeys = certStoreSrv[0].getPrivateKeyCertificateChains();

                        System.out.println("PrivKey:"
                                + privKeys[0].getMainCertificate().getSubjectX500Principal());
                        System.out.println("PrivKey:"
                                + privKeys[1].getMainCertificate().getSubjectX500Principal());
                        OCSPService ocspService = new OCSPServerImpl();
                        CertificateChain[] certsToCheck = new CertificateChain[2];
                        certsToCheck[0] = privKeys[0];
                        certsToCheck[1] = privKeys[1];

                        OCSPResponseCertificateChain ocspCertChain = ocspService
                                .checkCertificatesStatus(certsToCheck);
                        System.out.println("Status:" + ocspCertChain.getStatus(privKeys[0]));
                        System.out.println("Status:" + ocspCertChain.getStatus(privKeys[1]));
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
        }
}
