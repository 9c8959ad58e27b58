// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * XSLT helpers.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Transforms xml with the style sheet xsl into out, which is left open.
     *
     * @param resolver resolves imports and document() calls; may be null
     * @param params style sheet parameters by name; may be null
     */
    public static void transform(InputStream xml, InputStream xsl, OutputStream out,
            URIResolver resolver, Map params) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        if (resolver != null) {
            factory.setURIResolver(resolver);
        }
        Transformer transformer = factory.newTransformer(new StreamSource(xsl));
        if (resolver != null) {
            transformer.setURIResolver(resolver);
        }
        if (params != null) {
            for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                transformer.setParameter(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        transformer.transform(new StreamSource(xml), new StreamResult(out));
    }
}
