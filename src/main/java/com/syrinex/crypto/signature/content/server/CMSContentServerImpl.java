/*
 * Turns a stream into CMS content by reading it fully into memory; one shared instance is handed
 * out through a static getter.
 */
package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.signature.content.CMSContentService;
import com.syrinex.crypto.signature.content.data.CMSContent;
import com.syrinex.crypto.signature.content.data.impl.CMSContentImpl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class CMSContentServerImpl implements CMSContentService {

	/**
	 * Built eagerly at class load; the class keeps no per-call state, so one instance serves every
	 * caller.
	 */
	private static CMSContentService instance = new CMSContentServerImpl();

	public static CMSContentService getCMSContentService() {
		return instance;
	}

	public CMSContent buildCMSContent(InputStream data) throws IOException {
		// Reads to end of stream; the stream is not closed here.
		return new CMSContentImpl(IOUtils.toByteArray(data));
	}

}
