/*
 * Stand-in for the certification authority behind the remote OCSP and time-stamp services, which
 * cannot be had here. It issues the test and demo certificates with BouncyCastle.
 */
package com.syrinex.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A root or intermediate CA. Certificates are valid from a day ago for two years unless dates
 * are given.
 */
public class StandInCA {

    public static final long DAY = 24L * 3600 * 1000;

    private static long nextSerial = System.currentTimeMillis();

    private final KeyPair keys;
    private final X509Certificate[] chain;
    /** Serial numbers of the certificates this CA signed, so that an OCSP responder can tell them apart. */
    private final Set<BigInteger> issued = Collections.synchronizedSet(new HashSet<BigInteger>());

    /** A self-signed root CA. */
    public StandInCA(String commonName) throws GeneralSecurityException {
        keys = newKeyPair();
        X500Principal name = new X500Principal("CN=" + commonName + ", O=Stand-in CA, C=ES");
        chain = new X509Certificate[] {build(name, keys.getPublic(), name, keys.getPrivate(),
                KeyUsage.keyCertSign | KeyUsage.cRLSign, null, false, 1, now(-1), now(3650))};
        issued.add(chain[0].getSerialNumber());
    }

    private StandInCA(KeyPair keys, X509Certificate[] chain) {
        this.keys = keys;
        this.chain = chain;
    }

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    public static Date now(int days) {
        return new Date(System.currentTimeMillis() + days * DAY);
    }

    /** Whether this CA signed the certificate with this serial number. */
    public boolean hasIssued(BigInteger serial) {
        return issued.contains(serial);
    }

    public X509Certificate getCertificate() {
        return chain[0];
    }

    public PrivateKey getPrivateKey() {
        return keys.getPrivate();
    }

    /** This CA's certificate followed by its issuers. */
    public X509Certificate[] getChain() {
        return chain.clone();
    }

    /** The issued certificate followed by this CA's chain. */
    public X509Certificate[] chainOf(X509Certificate cert) {
        X509Certificate[] result = new X509Certificate[chain.length + 1];
        result[0] = cert;
        System.arraycopy(chain, 0, result, 1, chain.length);
        return result;
    }

    /** An intermediate CA issued by this one, allowed to issue end-entity certificates only. */
    public StandInCA issueSubCA(String commonName) throws GeneralSecurityException {
        KeyPair subKeys = newKeyPair();
        X509Certificate cert = issue("CN=" + commonName + ", O=Stand-in CA, C=ES", subKeys.getPublic(),
                KeyUsage.keyCertSign | KeyUsage.cRLSign, null, false, 0, now(-1), now(1825));
        return new StandInCA(subKeys, chainOf(cert));
    }

    /** A signing user: digital signature, non repudiation, key encipherment; e-mail and client auth. */
    public X509Certificate issueUser(String dn, PublicKey key) throws GeneralSecurityException {
        return issue(dn, key, KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment,
                new KeyPurposeId[] {KeyPurposeId.id_kp_emailProtection, KeyPurposeId.id_kp_clientAuth},
                false, -1, now(-1), now(730));
    }

    public X509Certificate issueOCSPSigner(String dn, PublicKey key) throws GeneralSecurityException {
        return issue(dn, key, KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                new KeyPurposeId[] {KeyPurposeId.id_kp_OCSPSigning}, false, -1, now(-1), now(730));
    }

    /** A time-stamping authority: the timeStamping extended key usage, critical, as RFC 3161 asks. */
    public X509Certificate issueTSA(String dn, PublicKey key) throws GeneralSecurityException {
        return issue(dn, key, KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                new KeyPurposeId[] {KeyPurposeId.id_kp_timeStamping}, true, -1, now(-1), now(730));
    }

    public X509Certificate issueCodeSigner(String dn, PublicKey key) throws GeneralSecurityException {
        return issue(dn, key, KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                new KeyPurposeId[] {KeyPurposeId.id_kp_codeSigning}, false, -1, now(-1), now(3650));
    }

    /**
     * @param pathLen -1 for an end-entity certificate, else the path length of a CA certificate
     * @param eku extended key usages, or null for none
     */
    public X509Certificate issue(String dn, PublicKey key, int keyUsage, KeyPurposeId[] eku,
            boolean ekuCritical, int pathLen, Date notBefore, Date notAfter) throws GeneralSecurityException {
        X509Certificate cert = build(new X500Principal(dn), key, chain[0].getSubjectX500Principal(), keys.getPrivate(),
                keyUsage, eku, ekuCritical, pathLen, notBefore, notAfter);
        issued.add(cert.getSerialNumber());
        return cert;
    }

    private static synchronized BigInteger serial() {
        return BigInteger.valueOf(++nextSerial);
    }

    private static X509Certificate build(X500Principal subject, PublicKey key, X500Principal issuer,
            PrivateKey issuerKey, int keyUsage, KeyPurposeId[] eku, boolean ekuCritical, int pathLen,
            Date notBefore, Date notAfter) throws GeneralSecurityException {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(serial());
        gen.setIssuerDN(issuer);
        gen.setSubjectDN(subject);
        gen.setNotBefore(notBefore);
        gen.setNotAfter(notAfter);
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        gen.addExtension(X509Extensions.BasicConstraints, true,
                pathLen < 0 ? new BasicConstraints(false) : new BasicConstraints(pathLen));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        if (eku != null) {
            gen.addExtension(X509Extensions.ExtendedKeyUsage, ekuCritical, new ExtendedKeyUsage(new Vector(Arrays.asList(eku))));
        }
        return gen.generate(issuerKey, "BC");
    }

    /** Writes a key store of the given type ("UBER", "PKCS12", "JKS") holding one key entry. */
    public static void writeKeyStore(File file, String type, char[] storePassword, String alias,
            PrivateKey key, char[] keyPassword, X509Certificate[] chain) throws GeneralSecurityException, IOException {
        KeyStore store = "JKS".equals(type) ? KeyStore.getInstance(type) : KeyStore.getInstance(type, "BC");
        store.load(null, null);
        store.setKeyEntry(alias, key, keyPassword, chain);
        OutputStream out = new FileOutputStream(file);
        try {
            store.store(out, storePassword);
        } finally {
            out.close();
        }
    }
}
