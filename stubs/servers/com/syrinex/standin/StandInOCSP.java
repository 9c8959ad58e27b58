/*
 * Stand-in for the remote OCSP services (the responder list service and the OCSP responders),
 * which cannot be had here. It answers real OCSP requests with BouncyCastle, signed by its own
 * OCSP signer certificate. StandInServer carries it over HTTP.
 */
package com.syrinex.standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.util.encoders.Hex;

/**
 * The OCSP side of the stand-in server. Responder variants (the last path segment under /ocsp):
 * <ul>
 * <li>{@link #GOOD} "responder": signed by the OCSP signer, nextUpdate a day ahead;</li>
 * <li>{@link #BAD_SIGNER} "bad-signer": signed by a certificate without the OCSPSigning usage;</li>
 * <li>{@link #EXPIRED} "expired": nextUpdate a day in the past;</li>
 * <li>{@link #UNAVAILABLE} "unavailable": HTTP 503, no OCSP answer at all.</li>
 * </ul>
 * Status of a requested certificate: revoked if {@link #revoke} registered it; else, for an
 * issuer backed by a {@link StandInCA}, good if that CA issued the serial and unknown if not;
 * for an issuer added by certificate only, good (the server cannot know what it issued); for an
 * issuer the server does not know, unknown. A signed request must verify with the first
 * certificate it carries, else it is answered "unauthorized".
 */
class StandInOCSP {

    static final String GOOD = "responder";
    static final String BAD_SIGNER = "bad-signer";
    static final String EXPIRED = "expired";
    static final String UNAVAILABLE = "unavailable";
    static final List<String> VARIANTS = Arrays.asList(GOOD, BAD_SIGNER, EXPIRED, UNAVAILABLE);

    /** The CAs the server answers for as issuer. */
    private final List<StandInCA> issuers = new CopyOnWriteArrayList<StandInCA>();
    /** Revocations, keyed by issuer name and serial number (see {@link #key}). */
    private final Map<String, RevokedStatus> revoked = new ConcurrentHashMap<String, RevokedStatus>();
    private final X509Certificate[] signerChain;
    private final PrivateKey signerKey;
    private final X509Certificate[] badSignerChain;
    private final PrivateKey badSignerKey;
    private volatile String[] listed = {GOOD};
    private volatile boolean listAvailable = true;
    /** OCSP requests received per variant; signed requests whose signature verified. */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
    private final AtomicInteger signedRequests = new AtomicInteger();

    /** The signers are issued by root; root and the other CAs are served as issuers. */
    StandInOCSP(StandInCA root, StandInCA... cas) throws GeneralSecurityException {
        KeyPair keys = StandInCA.newKeyPair();
        signerChain = root.chainOf(root.issueOCSPSigner("CN=Stand-in OCSP Signer, O=Stand-in CA, C=ES", keys.getPublic()));
        signerKey = keys.getPrivate();
        keys = StandInCA.newKeyPair();
        badSignerChain = root.chainOf(root.issue("CN=Stand-in OCSP Bad Signer, O=Stand-in CA, C=ES", keys.getPublic(),
                KeyUsage.digitalSignature, null, false, -1, StandInCA.now(-1), StandInCA.now(730)));
        badSignerKey = keys.getPrivate();
        addIssuer(root);
        for (StandInCA ca : cas) {
            addIssuer(ca);
        }
    }

    X509Certificate getSignerCertificate() {
        return signerChain[0];
    }

    void addIssuer(StandInCA ca) {
        issuers.add(0, ca); // a later registration of the same CA wins
    }

    /** The certificates served as issuers. */
    List<X509Certificate> getIssuerCertificates() {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        for (StandInCA issuer : issuers) {
            result.add(issuer.getCertificate());
        }
        return result;
    }

    void revoke(X509Certificate cert, Date when, int reason) {
        revoked.put(key(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()), new RevokedStatus(when, reason));
    }

    void setResponders(String... variants) {
        for (String variant : variants) {
            if (!VARIANTS.contains(variant)) {
                throw new IllegalArgumentException("Unknown OCSP responder variant: " + variant + "; known: " + VARIANTS);
            }
        }
        listed = variants.clone();
    }

    void setListAvailable(boolean available) {
        listAvailable = available;
    }

    boolean isListAvailable() {
        return listAvailable;
    }

    /** Counts an OCSP request (a POST) received by the responder variant. */
    void received(String variant) {
        requests.computeIfAbsent(variant, v -> new AtomicInteger()).incrementAndGet();
    }

    int getRequests(String variant) {
        AtomicInteger count = requests.get(variant);
        return count == null ? 0 : count.get();
    }

    int getSignedRequests() {
        return signedRequests.get();
    }

    /**
     * The responder list for the issuer that the query names (its own name and key hashes, hex,
     * and its own serial, decimal): the listed variants for an issuer served here, else none.
     */
    String responderList(Map<String, String> query, String ocspURL) throws OCSPException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OCSP_RESPONDERS>");
        if (servesIssuer(query.get("ISSUER_KEY_HASH"), query.get("ISSUER_NAME_HASH"), query.get("ISSUER_SERIAL"))) {
            for (String variant : listed) {
                xml.append("<OCSP_RESPONDER><NOMBRE>Stand-in OCSP ").append(variant).append("</NOMBRE><URL>")
                        .append(ocspURL).append('/').append(variant).append("</URL></OCSP_RESPONDER>");
            }
        }
        return xml.append("</OCSP_RESPONDERS>").toString();
    }

    private boolean servesIssuer(String keyHash, String nameHash, String serial) throws OCSPException {
        for (StandInCA issuer : issuers) {
            X509Certificate cert = issuer.getCertificate();
            CertificateID id = new CertificateID(CertificateID.HASH_SHA1, cert, cert.getSerialNumber());
            if (new String(Hex.encode(id.getIssuerKeyHash())).equalsIgnoreCase(keyHash)
                    && new String(Hex.encode(id.getIssuerNameHash())).equalsIgnoreCase(nameHash)
                    && id.getSerialNumber().toString().equals(serial)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The DER OCSPResp answering a DER OCSPReq, as the given variant: one single response per
     * request CertID, echoing it. A request that cannot be parsed gets malformedRequest.
     */
    byte[] respond(String variant, byte[] request) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(request);
        } catch (Exception ex) {
            return new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
        }
        if (req.isSigned()) {
            // a signed request must carry its signer's certificate and verify with its key
            X509Certificate[] certs = req.getCerts("BC");
            if (certs == null || certs.length == 0 || !req.verify(certs[0].getPublicKey(), "BC")) {
                return new OCSPRespGenerator().generate(OCSPRespGenerator.UNAUTHORIZED, null).getEncoded();
            }
            signedRequests.incrementAndGet();
        }
        boolean bad = BAD_SIGNER.equals(variant);
        X509Certificate[] chain = bad ? badSignerChain : signerChain;
        Date now = wholeSeconds(new Date());
        Date thisUpdate = EXPIRED.equals(variant) ? new Date(now.getTime() - 2 * StandInCA.DAY) : now;
        Date nextUpdate = new Date(thisUpdate.getTime() + StandInCA.DAY);

        BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(chain[0].getPublicKey());
        for (Req single : req.getRequestList()) {
            CertificateID id = single.getCertID();
            gen.addResponse(id, statusOf(id), thisUpdate, nextUpdate, null);
        }
        BasicOCSPResp basic = gen.generate("SHA1withRSA", bad ? badSignerKey : signerKey, chain, now, "BC");
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded();
    }

    private CertificateStatus statusOf(CertificateID id) throws OCSPException {
        for (StandInCA issuer : issuers) {
            if (id.matchesIssuer(issuer.getCertificate(), "BC")) {
                RevokedStatus status = revoked.get(key(issuer.getCertificate().getSubjectX500Principal().getName(), id.getSerialNumber()));
                if (status != null) {
                    return status;
                }
                if (issuer.hasIssued(id.getSerialNumber())) {
                    return CertificateStatus.GOOD;
                }
                return new UnknownStatus();
            }
        }
        return new UnknownStatus();
    }

    private static String key(String issuerName, BigInteger serial) {
        return issuerName + "#" + serial;
    }

    static Date wholeSeconds(Date date) {
        return new Date(date.getTime() / 1000 * 1000);
    }
}
