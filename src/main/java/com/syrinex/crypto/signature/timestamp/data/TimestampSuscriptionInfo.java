package com.syrinex.crypto.signature.timestamp.data;

import java.util.Date;

/**
 * A user's subscription to a time-stamp service.
 */
public interface TimestampSuscriptionInfo {

	public String getName();

	public Date getBegin();

	public Date getEnd();

	public int getMaxTimestampTokens();

	public int getAvailableTimestampTokens();

	/**
	 * The renewal type of the subscription.
	 */
	public int getType();

}
