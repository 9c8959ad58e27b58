package com.syrinex.crypto.signature.content;

import com.syrinex.crypto.signature.content.data.MIMEContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds contents to be signed as S/MIME.
 */
public interface MIMEContentService {

	/**
	 * @param name the file name kept with the data, or null.
	 */
	public MIMEContent buildMIMEContent(InputStream data, String name) throws IOException;

}
