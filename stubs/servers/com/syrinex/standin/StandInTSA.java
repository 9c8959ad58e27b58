/*
 * Stand-in for the remote time-stamp service's cryptography (its TSA and the signed and encrypted
 * messages its clients send), which cannot be had here. Real RFC 3161 tokens and real S/MIME and
 * CMS checks, with BouncyCastle. StandInServer carries it over HTTP.
 */
package com.syrinex.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * The time-stamping authority, and the readers of what clients send to the time-stamp service.
 *
 * <p>Hash link: every token carries the unsigned attribute 1.3.6.1.4.1.18332.7.1, a SEQUENCE of
 * three OCTET STRINGs (previous, current, next), chaining the tokens this TSA issued in order:
 * <pre>
 *   previous = current of the token before (20 zero bytes for the first token)
 *   current  = SHA-1(previous || message imprint || serial number, two's complement bytes)
 *   next     = SHA-1(current), a commitment the following token's chain can be checked against
 * </pre>
 */
class StandInTSA {

    static final String HASH_LINK_OID = "1.3.6.1.4.1.18332.7.1";
    /** The policy of the tokens when the request names none (2.999: the example arc). */
    static final String POLICY_OID = "2.999.3161.1";

    private final PrivateKey key;
    private final X509Certificate[] chain;
    private BigInteger serial = BigInteger.ZERO;
    private byte[] lastHash = new byte[20];

    /** @param chain the TSA certificate (critical timeStamping usage) followed by its CA chain */
    StandInTSA(PrivateKey key, X509Certificate[] chain) {
        this.key = key;
        this.chain = chain.clone();
    }

    X509Certificate getCertificate() {
        return chain[0];
    }

    /**
     * A granted response for the DER TimeStampReq, with the next serial and link of the chain;
     * a rejection if the request is malformed or not acceptable (the chain does not move then).
     */
    synchronized TimeStampResponse stamp(byte[] der) throws Exception {
        TimeStampRequest req;
        try {
            req = new TimeStampRequest(der);
        } catch (IOException ex) {
            return reject(PKIFailureInfo.badDataFormat, "Malformed time-stamp request");
        }
        BigInteger nextSerial = serial.add(BigInteger.ONE);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(lastHash);
        sha1.update(req.getMessageImprintDigest());
        sha1.update(nextSerial.toByteArray());
        byte[] current = sha1.digest();
        byte[] next = MessageDigest.getInstance("SHA-1").digest(current);

        ASN1EncodableVector link = new ASN1EncodableVector();
        link.add(new DEROctetString(lastHash));
        link.add(new DEROctetString(current));
        link.add(new DEROctetString(next));
        DERObjectIdentifier oid = new DERObjectIdentifier(HASH_LINK_OID);
        Hashtable<DERObjectIdentifier, Attribute> unsigned = new Hashtable<DERObjectIdentifier, Attribute>();
        unsigned.put(oid, new Attribute(oid, new DERSet(new DERSequence(link))));

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(key, chain[0], TSPAlgorithms.SHA1, POLICY_OID,
                new AttributeTable(new Hashtable()), new AttributeTable(unsigned));
        tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(chain)), "BC"));
        TimeStampResponse resp = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(req, nextSerial, StandInOCSP.wholeSeconds(new Date()), "BC");
        if (resp.getTimeStampToken() != null) {
            serial = nextSerial;
            lastHash = current;
        }
        return resp;
    }

    /** A rejection response: no token, the given failure bit and text. */
    static TimeStampResponse reject(int failInfo, String text) throws Exception {
        PKIStatusInfo status = new PKIStatusInfo(PKIStatus.REJECTION, new PKIFreeText(new DERUTF8String(text)),
                new PKIFailureInfo(failInfo));
        return new TimeStampResponse(new TimeStampResp(status, null).getEncoded());
    }

    /** What a signed S/MIME message says, once its signatures are checked. */
    static class SignedMessage {
        /** The certificate of the first signer. */
        final X509Certificate signer;
        /** The decoded body of the signed part. */
        final byte[] content;

        SignedMessage(X509Certificate signer, byte[] content) {
            this.signer = signer;
            this.content = content;
        }
    }

    /**
     * Reads a "Content-Type: multipart/signed" message as the library writes it, and verifies
     * every signer with its certificate carried in the message.
     *
     * @throws GeneralSecurityException if a signature does not verify or has no certificate
     */
    static SignedMessage readSigned(byte[] message) throws Exception {
        MimeMessage mime = new MimeMessage(Session.getDefaultInstance(new Properties()), new ByteArrayInputStream(message));
        SMIMESigned signed = new SMIMESigned((MimeMultipart) mime.getContent());
        CertStore certs = signed.getCertificatesAndCRLs("Collection", "BC");
        X509Certificate first = null;
        for (Object o : signed.getSignerInfos().getSigners()) {
            SignerInformation signer = (SignerInformation) o;
            Collection<?> found = certs.getCertificates(signer.getSID());
            if (found.isEmpty()) {
                throw new GeneralSecurityException("The message lacks a signer's certificate");
            }
            X509Certificate cert = (X509Certificate) found.iterator().next();
            if (!signer.verify(cert, "BC")) {
                throw new GeneralSecurityException("A signature does not verify");
            }
            if (first == null) {
                first = cert;
            }
        }
        if (first == null) {
            throw new GeneralSecurityException("The message has no signer");
        }
        return new SignedMessage(first, readAll(signed.getContent().getInputStream()));
    }

    /** The content of a CMS EnvelopedData, decrypted for the recipient with this certificate and key. */
    static byte[] decrypt(byte[] enveloped, X509Certificate cert, PrivateKey key) throws Exception {
        CMSEnvelopedData data = new CMSEnvelopedData(enveloped);
        for (Object o : data.getRecipientInfos().getRecipients()) {
            RecipientInformation recipient = (RecipientInformation) o;
            if (recipient.getRID().match(cert)) {
                return recipient.getContent(key, "BC");
            }
        }
        throw new GeneralSecurityException("The data is not encrypted for " + cert.getSubjectX500Principal());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
