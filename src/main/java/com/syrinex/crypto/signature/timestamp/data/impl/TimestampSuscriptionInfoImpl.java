/*
 * Mutable value object for a time-stamp subscription: each setter stores its argument and the
 * matching getter hands it back. There are no checks between fields, such as begin before end or
 * available tokens within the maximum.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.util.Date;

/**
 * Implementación del interfaz {@link TimestampSuscriptionInfo}, llenada al leer la respuesta del
 * servicio.
 */
public class TimestampSuscriptionInfoImpl implements TimestampSuscriptionInfo {

	private String name;
	/**
	 * The Date objects are kept by reference, so changing one after setBegin or setEnd also
	 * changes what the getters return.
	 */
	private Date begin;
	private Date end;
	/**
	 * The counts and type stay 0, and the name and dates stay null, until their setters are
	 * called.
	 */
	private int maxTimestampTokens;
	private int availableTimestampTokens;
	private int type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public int getMaxTimestampTokens() {
		return maxTimestampTokens;
	}

	public void setMaxTimestampTokens(int maxTimestampTokens) {
		this.maxTimestampTokens = maxTimestampTokens;
	}

	public int getAvailableTimestampTokens() {
		return availableTimestampTokens;
	}

	public void setAvailableTimestampTokens(int availableTimestampTokens) {
		this.availableTimestampTokens = availableTimestampTokens;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
