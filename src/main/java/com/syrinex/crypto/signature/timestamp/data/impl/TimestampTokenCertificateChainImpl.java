package com.syrinex.crypto.signature.timestamp.data.impl;

import com.evintia.ca.message.cms.CMSHelper;
import com.syrinex.crypto.signature.data.impl.SignatureCertificateChainImpl;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.math.BigInteger;
import java.security.cert.CertStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * <p>TimestampToken implementation using BouncyCastle lib.
 */
public class TimestampTokenCertificateChainImpl extends SignatureCertificateChainImpl implements TimestampTokenCertificateChain {

    TimeStampToken tsToken;
    private HashLink hashLink;

    /**
     * Creates a new TimestampToken instance which wraps the supplied
     * TimeStampToken.
     *
     * @param tsToken the underlying TimeStampToken
     */
    public TimestampTokenCertificateChainImpl(TimeStampToken tsToken) {
        super(null, null);
        try {
            CertStore tsTokenCertStore =
                tsToken.getCertificatesAndCRLs("Collection", "BC");
            this.certificateChain =
                    CMSHelper.getCertificationChain(tsToken.getSID(),
                                                    tsTokenCertStore);
            this.signerInfo =
                    tsToken.toCMSSignedData().getSignerInfos().get(tsToken.getSID());
            this.tsToken = tsToken;
            try {
                this.hashLink =
                        new HashLink(this.signerInfo.getUnsignedAttributes());
            } catch (NullPointerException npe) {
                //No unsigned attributes present; no hash link is kept
            }

        } catch (Exception ex) {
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

    public boolean checkTimestampedData(byte[] data) {
        //compute sha1 digest of data and compare with the tsToken one
        SHA1Digest sha1Digest = new SHA1Digest();
        byte[] digestion = new byte[sha1Digest.getDigestSize()];
        sha1Digest.update(data, 0, data.length);
        sha1Digest.doFinal(digestion, 0);
        return Arrays.equals(digestion, this.tsToken.getTimeStampInfo().getMessageImprintDigest());
    }

    public BigInteger getSerialNumber() {
        return tsToken.getTimeStampInfo().getSerialNumber();
    }

    @Override
    public byte[] getEncoded() {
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
