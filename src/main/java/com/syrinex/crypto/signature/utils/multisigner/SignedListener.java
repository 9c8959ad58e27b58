package com.syrinex.crypto.signature.utils.multisigner;

import com.syrinex.crypto.signature.data.SignedData;

/**
 * Told by a {@link MultiSigner} about each content that it finished or failed. Implemented by the
 * caller.
 */
public interface SignedListener {

	public void completed(int index, SignedData signedData);

	public void error(int index);

}
