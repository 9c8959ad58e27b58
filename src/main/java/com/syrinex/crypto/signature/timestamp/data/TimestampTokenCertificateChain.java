package com.syrinex.crypto.signature.timestamp.data;

import com.syrinex.crypto.signature.data.SignatureCertificateChain;

import java.math.BigInteger;
import java.util.Date;

/**
 * An RFC 3161 time-stamp token, with the certificate chain of the TSA that signed it.
 */
public interface TimestampTokenCertificateChain extends SignatureCertificateChain {

	public Date getTimestamp();

	public byte[] getPreviousHash();

	public byte[] getCurrentHash();

	public byte[] getNextHash();

	/**
	 * Checks that the token was made over the given data.
	 */
	public boolean checkTimestampedData(byte[] data);

	public BigInteger getSerialNumber();

}
