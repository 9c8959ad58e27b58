/*
 * Wraps a BouncyCastle TimeStampToken as a signature certificate chain. The constructor fills the
 * inherited certificateChain and signerInfo from the token's certificate store and signer id, then
 * builds a HashLink from the signer's unsigned attributes. The time, serial and imprint accessors
 * read the token's TimeStampInfo, and the hash getters delegate to the HashLink. getEncoded
 * rebuilds tsToken before encoding it, so later reads use the rebuilt token.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import com.evintia.ca.message.cms.CMSHelper;
import com.syrinex.crypto.signature.data.impl.SignatureCertificateChainImpl;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.math.BigInteger;
import java.security.cert.CertStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * <p>TimestampToken implementation using BouncyCastle lib.
 */
public class TimestampTokenCertificateChainImpl extends SignatureCertificateChainImpl implements TimestampTokenCertificateChain {

    /**
     * Replaced on each getEncoded call.
     */
    TimeStampToken tsToken;
    private HashLink hashLink;

    /**
     * Creates a new TimestampToken instance which wraps the supplied
     * TimeStampToken.
     *
     * @param tsToken the underlying TimeStampToken
     */
    public TimestampTokenCertificateChainImpl(TimeStampToken tsToken) {
        // The parent gets nulls because the chain and signer information can only be derived from
        // the token in the steps below.
        super(null, null);
        try {
            CertStore tsTokenCertStore =
                tsToken.getCertificatesAndCRLs("Collection", "BC");
            this.certificateChain =
                    CMSHelper.getCertificationChain(tsToken.getSID(),
                                                    tsTokenCertStore);
            // The signer information is picked from the token's signer store by the same signer id
            // used to build the chain.
            this.signerInfo =
                    tsToken.toCMSSignedData().getSignerInfos().get(tsToken.getSID());
            this.tsToken = tsToken;
            // When the signer has no unsigned attributes, the HashLink constructor dereferences
            // null. The resulting NullPointerException is replaced by an empty attribute table,
            // leaving all three hashes as empty arrays.
            try {
                this.hashLink =
                        new HashLink(this.signerInfo.getUnsignedAttributes());
            } catch (NullPointerException npe) {
                //No unsigned attributes present; the hash link is empty
                this.hashLink = new HashLink(new AttributeTable(new Hashtable()));
            }

        } catch (Exception ex) {
            // Every checked failure (provider, certificate store, chain building) becomes an
            // unchecked exception, so the constructor declares none.
            throw buildIllegalStateException(ex);
        }
    }

    public Date getTimestamp() {
        return tsToken.getTimeStampInfo().getGenTime();
    }

    public byte[] getPreviousHash() {
        return hashLink.getPreviousHash();
    }

    public byte[] getCurrentHash() {
        return hashLink.getCurrentHash();
    }

    public byte[] getNextHash() {
        return hashLink.getNextHash();
    }

    /**
     * Uses SHA-256 when the token's imprint algorithm OID equals DIGEST_SHA256, otherwise SHA-1.
     * It then compares the digest of data byte for byte with the stored imprint. A SHA-256 token
     * compares 32-byte digests; a SHA-1 token compares 20-byte digests.
     */
    public boolean checkTimestampedData(byte[] data) {
        //compute the digest of data (SHA-256, or SHA-1 for older tokens) and compare with the tsToken one
        Digest digest = CMSSignedDataGenerator.DIGEST_SHA256.equals(
                this.tsToken.getTimeStampInfo().getMessageImprintAlgOID()) ? new SHA256Digest() : new SHA1Digest();
        byte[] digestion = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(digestion, 0);
        return Arrays.equals(digestion, this.tsToken.getTimeStampInfo().getMessageImprintDigest());
    }

    public BigInteger getSerialNumber() {
        return tsToken.getTimeStampInfo().getSerialNumber();
    }

    @Override
    public byte[] getEncoded() {
        // Replaces the signers with a store holding only the current getSignerInformation()
        // result, so its unsigned attributes at this moment are what gets encoded. Any other
        // signers in the token are dropped.
        try {
            CMSSignedData cmsSignedData = tsToken.toCMSSignedData();
            //update signerinfo with the latest unsigned attributes
            SignerInformationStore signerInfoStore =
                new SignerInformationStore(Collections.singletonList(getSignerInformation()));
            this.tsToken =
                    new TimeStampToken(CMSSignedData.replaceSigners(cmsSignedData,
                                                                    signerInfoStore));
             return this.tsToken.getEncoded();
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }
}
