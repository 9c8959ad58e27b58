package com.syrinex.crypto.signature.utils.multisigner;

import com.syrinex.crypto.signature.data.SignedData;

/**
 * Told by a {@link MultiSigner} about each block of contents that it finished or failed.
 * Implemented by the caller.
 */
public interface MultiSignerListener {

	/**
	 * The contents from index init (included) to end (excluded) are signed.
	 */
	public void completed(int init, int end, SignedData[] signedDatas);

	/**
	 * The contents from index init (included) to end (excluded) could not be signed.
	 */
	public void error(int init, int end);

}
