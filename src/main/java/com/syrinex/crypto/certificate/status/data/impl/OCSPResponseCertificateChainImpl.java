/*
 * Wraps a parsed Bouncy Castle basic OCSP response as a certificate chain built from the
 * certificates embedded in it, and indexes each of its single responses by certificate ID as one
 * of the local status types. The constructor does all the conversion once, so getStatus is a table
 * lookup, while verify, getStatusDate and getEncoded delegate to the wrapped response and turn
 * checked failures into IllegalStateException.
 */
package com.syrinex.crypto.certificate.status.data.impl;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

/**
 * Implementación del interfaz {@link com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain}
 */
public class OCSPResponseCertificateChainImpl extends CertificateChainImpl 
	implements OCSPResponseCertificateChain {

	BasicOCSPResp ocspResp;
	/**
	 * Maps each single response's CertificateID to its converted status; a later single response
	 * with an equal ID replaces the earlier entry.
	 */
	Hashtable responses = new Hashtable();
	
	public OCSPResponseCertificateChainImpl(BasicOCSPResp ocspResp) throws OCSPException, NoSuchProviderException {
		super(ocspResp.getCerts("BC"));
		this.ocspResp = ocspResp;
		
		SingleResp[] resps = ocspResp.getResponses();
		for (int i = 0; i < resps.length; i++) {
			Date thisUpdate = resps[i].getThisUpdate();
			CertificateStatus bcCertStatus = (CertificateStatus)resps[i].getCertStatus();
			com.syrinex.crypto.certificate.status.data.CertificateStatus syrinexCertStatus = null;
			// Bouncy Castle reports a good certificate as a null status, so null becomes a good
			// status dated at that response's thisUpdate.
			if (bcCertStatus == null) {
				syrinexCertStatus = new GoodStatusImpl(thisUpdate);
			} else if (bcCertStatus instanceof RevokedStatus) {
				RevokedStatus revStatus = (RevokedStatus)bcCertStatus;
				Date revocationDate = revStatus.getRevocationTime();
				// Zero is kept when the response carries no reason.
				int revocationReason = 0;
				if (revStatus.hasRevocationReason()) {
					revocationReason = revStatus.getRevocationReason();
				}
				syrinexCertStatus = new RevokedStatusImpl(thisUpdate, revocationDate, revocationReason);
			} else {
				syrinexCertStatus = new UnknownStatusImpl(thisUpdate);
			}
			responses.put(resps[i].getCertID(), syrinexCertStatus);
		}
	}

	@Override
	public boolean verify() {
		try {
			// The signature is checked against the key of the first certificate in the chain held
			// by the superclass.
			return ocspResp.verify(certificateChain[0].getPublicKey(), "BC");
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	@Override
	public Date getStatusDate() {
		return ocspResp.getProducedAt();
	}

	@Override
	public com.syrinex.crypto.certificate.status.data.CertificateStatus getStatus(CertificateChain certChain) {
		try {
			X509Certificate[] x509CertChain = certChain.getMainCertificateChain();
			// Rebuilds the ID the same way the request did: SHA-1, chain[1] as issuer, chain[0]'s
			// serial. A chain shorter than two throws ArrayIndexOutOfBoundsException, and an ID
			// with no response returns null.
			CertificateID certID = new CertificateID(CertificateID.HASH_SHA1, x509CertChain[1], x509CertChain[0].getSerialNumber());
			return (com.syrinex.crypto.certificate.status.data.CertificateStatus)responses.get(certID);
		} catch (OCSPException ex) {
			throw buildIllegalStateException(ex);
		}
	}

    @Override
	public byte[] getEncoded() {
		try {
			return ocspResp.getEncoded();
		} catch (IOException ioEx) {
			throw buildIllegalStateException(ioEx);
		}
	}

	
	
}
