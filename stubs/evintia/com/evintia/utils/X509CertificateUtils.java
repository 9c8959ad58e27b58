// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.utils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Reads subject attributes, extensions and extended key usages of X.509 certificates.
 */
public final class X509CertificateUtils {

    private X509CertificateUtils() {
    }

    /** @return the subject common name (2.5.4.3), or null */
    public static String getSubjectCommonName(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.3");
    }

    /** @return the subject country (2.5.4.6), or null */
    public static String getSubjectCountry(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.6");
    }

    /** @return the subject surname (2.5.4.4), or null */
    public static String getSubjectSurname(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.4");
    }

    /** @return the subject given name (2.5.4.42), or null */
    public static String getSubjectGivenName(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.42");
    }

    /** @return the subject serial number (2.5.4.5), or null */
    public static String getSubjectSerialNumber(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.5");
    }

    /** @return the subject organizational unit (2.5.4.11), or null */
    public static String getSubjectOrganizationalUnit(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.11");
    }

    /** @return the subject organization (2.5.4.10), or null */
    public static String getSubjectOrganization(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.10");
    }

    /** @return the subject locality (2.5.4.7), or null */
    public static String getSubjectLocality(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.7");
    }

    /** @return the subject state or province (2.5.4.8), or null */
    public static String getSubjectProvince(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.8");
    }

    /** @return the subject title (2.5.4.12), or null */
    public static String getSubjectTitle(X509Certificate cert) {
        return getSubjectOIDValue(cert, "2.5.4.12");
    }

    /**
     * @return the first value of the subject attribute oid, or null when absent
     * @throws IllegalStateException when the subject cannot be decoded
     */
    public static String getSubjectOIDValue(X509Certificate cert, String oid) {
        X509Name subject;
        try {
            byte[] encoded = cert.getSubjectX500Principal().getEncoded();
            subject = new X509Name((ASN1Sequence) ASN1Object.fromByteArray(encoded));
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        Vector values = subject.getValues(new DERObjectIdentifier(oid));
        return values.isEmpty() ? null : (String) values.get(0);
    }

    /**
     * @return the decoded value of extension oid as a string, or null when absent
     */
    public static String getExtensionForOIDAsString(X509Certificate cert, String oid) {
        DERObject value = findExtensionForOID(cert, oid);
        return value == null ? null : value.toString();
    }

    /**
     * @return the value of extension oid, taken out of its OCTET STRING and decoded; null when
     *         absent
     * @throws IllegalStateException when the extension cannot be decoded
     */
    public static DERObject findExtensionForOID(X509Certificate cert, String oid) {
        byte[] extension = cert.getExtensionValue(oid);
        if (extension == null) {
            return null;
        }
        try {
            return X509ExtensionUtil.fromExtensionValue(extension);
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /** @return whether the extended key usage lists time stamping */
    public static boolean isValidForTimestamping(X509Certificate cert) {
        return hasKeyPurpose(cert, KeyPurposeId.id_kp_timeStamping);
    }

    /** @return whether the extended key usage lists client authentication */
    public static boolean isValidForClientAuthentication(X509Certificate cert) {
        return hasKeyPurpose(cert, KeyPurposeId.id_kp_clientAuth);
    }

    /** @return whether the extended key usage lists code signing */
    public static boolean isValidForCodeSigning(X509Certificate cert) {
        return hasKeyPurpose(cert, KeyPurposeId.id_kp_codeSigning);
    }

    /** @return whether the extended key usage lists e-mail protection */
    public static boolean isValidForEmailProtection(X509Certificate cert) {
        return hasKeyPurpose(cert, KeyPurposeId.id_kp_emailProtection);
    }

    /** @return whether the extended key usage lists OCSP signing */
    public static boolean isValidForOCSPSigning(X509Certificate cert) {
        return hasKeyPurpose(cert, KeyPurposeId.id_kp_OCSPSigning);
    }

    /** @return whether the extended key usage lists server authentication */
    public static boolean isValidForServerAuthentication(X509Certificate cert) {
        return hasKeyPurpose(cert, KeyPurposeId.id_kp_serverAuth);
    }

    /** @return whether the extended key usage lists purpose; false when absent or unreadable */
    private static boolean hasKeyPurpose(X509Certificate cert, KeyPurposeId purpose) {
        try {
            DERObject value = findExtensionForOID(cert, X509Extensions.ExtendedKeyUsage.getId());
            return value != null && ExtendedKeyUsage.getInstance(value).hasKeyPurposeId(purpose);
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
