package com.syrinex.crypto.signature.content.data;

/**
 * Raw bytes, signed as CMS.
 */
public interface CMSContent extends Content {

	public byte[] getBytes();

}
