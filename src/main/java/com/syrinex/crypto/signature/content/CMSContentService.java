package com.syrinex.crypto.signature.content;

import com.syrinex.crypto.signature.content.data.CMSContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds contents to be signed as CMS.
 */
public interface CMSContentService {

	public CMSContent buildCMSContent(InputStream data) throws IOException;

}
