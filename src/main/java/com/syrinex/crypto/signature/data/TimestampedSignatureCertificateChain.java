/*
 * Extends a signature with read access to the time-stamp made over it: the time-stamp's own signer
 * chain, its time as a Date and as separate calendar fields, its serial number and three hash
 * values.
 */
package com.syrinex.crypto.signature.data;

import java.util.Date;

/**
 * A signature together with the time-stamp made over it.
 */
public interface TimestampedSignatureCertificateChain extends SignatureCertificateChain {

	public SignatureCertificateChain getTimestampChain();

	public Date getTimestampDate();

	public int getTimestampYear();

	public int getTimestampMonth();

	public int getTimestampDay();

	public int getTimestampHour();

	public int getTimestampMinute();

	public int getTimestampSecond();

	public String getTimeStampSerialNumber();

	public byte[] getPreviousHash();

	public byte[] getCurrentHash();

	public byte[] getNextHash();

}
