// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.utils.html;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * An HTML document and its meta elements. The text is decoded with the platform charset, the one
 * its callers encode it back with (String.getBytes()), so that the text returned re-encodes to
 * the bytes read.
 */
public class ParseHTML {

	private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern NAME = Pattern.compile(
			"\\sname\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);

	private final String text;

	/** Reads the whole document; the stream is not closed. */
	public ParseHTML(InputStream html) throws IOException {
		text = new String(IOUtils.toByteArray(html));
	}

	/**
	 * The text to be signed: the whole document, which must hold a meta element with this name.
	 * @throws IllegalArgumentException when there is no such meta element
	 */
	public String extractmetasearchMeta(String name) {
		findMeta(name);
		return text;
	}

	/**
	 * The document with {@code <meta name="newName" content="value">} placed right after the meta
	 * element named {@code name}; removing that element gives the document back unchanged.
	 * @throws IllegalArgumentException when there is no meta element named {@code name}
	 */
	public String addmetasearchMeta(String name, String newName, String value) {
		Matcher meta = findMeta(name);
		String end = meta.group().endsWith("/>") ? "\"/>" : "\">";
		return text.substring(0, meta.end()) + "<meta name=\"" + escape(newName) + "\" content=\""
				+ escape(value) + end + text.substring(meta.end());
	}

	private Matcher findMeta(String name) {
		Matcher meta = META.matcher(text);
		while (meta.find()) {
			Matcher attr = NAME.matcher(meta.group());
			if (attr.find() && name.equals(attr.group(1) != null ? attr.group(1) : attr.group(2))) {
				return meta;
			}
		}
		throw new IllegalArgumentException("No meta element named " + name);
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

}
