// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.ca.message.cms;

import java.io.IOException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;

/**
 * CMS helpers: certification chains from a signature's certificates, and S/MIME packaging.
 */
public final class CMSHelper {

    /** Content type of a detached CMS signature. */
    private static final String SIGNATURE_TYPE = "application/pkcs7-signature";

    /** File name of the signature part. */
    private static final String SIGNATURE_FILE = "smime.p7s";

    private CMSHelper() {
    }

    /**
     * @return the signer's certificate first, then each issuer found in certStore, up to a
     *         self-signed certificate or the first issuer not in the store
     * @throws CertStoreException when the signer's certificate is not in the store
     */
    public static X509Certificate[] getCertificationChain(SignerId sid, CertStore certStore)
            throws CertStoreException, IOException {
        X509Certificate cert = first(certStore.getCertificates(sid), null);
        if (cert == null) {
            throw new CertStoreException("Signer certificate not found in the store");
        }
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        chain.add(cert);
        while (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            X509CertSelector selector = new X509CertSelector();
            selector.setSubject(cert.getIssuerX500Principal());
            X509Certificate issuer = first(certStore.getCertificates(selector), cert);
            if (issuer == null || chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
            cert = issuer;
        }
        return chain.toArray(new X509Certificate[chain.size()]);
    }

    /**
     * @return the first X.509 certificate of certs; when child is given, preferably one whose
     *         key verifies child's signature
     */
    private static X509Certificate first(Collection<? extends Certificate> certs, X509Certificate child) {
        X509Certificate found = null;
        for (Iterator<? extends Certificate> it = certs.iterator(); it.hasNext();) {
            Certificate cert = it.next();
            if (!(cert instanceof X509Certificate)) {
                continue;
            }
            if (child == null) {
                return (X509Certificate) cert;
            }
            try {
                child.verify(cert.getPublicKey());
                return (X509Certificate) cert;
            } catch (Exception ex) {
                if (found == null) {
                    found = (X509Certificate) cert;
                }
            }
        }
        return found;
    }

    /**
     * @param signedData a detached signature over content
     * @return a multipart/signed with content as part 0 and the signature as part 1
     */
    public static MimeMultipart getSMIME(CMSSignedData signedData, MimeBodyPart content)
            throws MessagingException, IOException {
        MimeBodyPart signature = new MimeBodyPart();
        signature.setDataHandler(new DataHandler(new ByteArrayDataSource(signedData.getEncoded(), SIGNATURE_TYPE)));
        signature.setHeader("Content-Type", SIGNATURE_TYPE + "; name=" + SIGNATURE_FILE);
        signature.setHeader("Content-Transfer-Encoding", "base64");
        signature.setHeader("Content-Disposition", "attachment; filename=" + SIGNATURE_FILE);

        MimeMultipart multipart = new SignedMultipart();
        multipart.addBodyPart(content);
        multipart.addBodyPart(signature);
        return multipart;
    }

    /** A multipart/signed whose content type names the signature protocol and digest. */
    private static final class SignedMultipart extends MimeMultipart {

        SignedMultipart() throws MessagingException {
            super("signed");
            // The boundary set by the superclass is kept.
            ContentType type = new ContentType(contentType);
            type.setParameter("protocol", SIGNATURE_TYPE);
            type.setParameter("micalg", "sha1");
            contentType = type.toString();
        }
    }
}
