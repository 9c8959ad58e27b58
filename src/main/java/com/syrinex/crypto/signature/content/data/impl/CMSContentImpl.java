/*
 * Wraps a byte array as CMS content; getBytes returns the same array it was given, not a copy.
 */
package com.syrinex.crypto.signature.content.data.impl;

import com.syrinex.crypto.signature.content.data.CMSContent;

/**
 * Implementación del interfaz {@link CMSContent}.
 */
public class CMSContentImpl implements CMSContent {

	byte[] bytes;

	public CMSContentImpl(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

}
