// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.common.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base that collects the character data of each element. When an element ends,
 * {@link #getTagContents()} gives its own text (trimmed, without the text of child elements).
 */
public abstract class BasicContentHandler extends DefaultHandler {

    /** One text buffer per open element, innermost last. */
    private final List<StringBuilder> buffers = new ArrayList<StringBuilder>();

    private String tagContents = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        buffers.add(new StringBuilder());
        doStartElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        StringBuilder buffer = buffers.isEmpty() ? new StringBuilder() : buffers.remove(buffers.size() - 1);
        tagContents = buffer.toString().trim();
        doEndElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (!buffers.isEmpty()) {
            buffers.get(buffers.size() - 1).append(ch, start, length);
        }
    }

    /**
     * @return the trimmed text of the element that has just ended
     */
    protected String getTagContents() {
        return tagContents;
    }

    /** Called at the start of each element. */
    public abstract void doStartElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException;

    /** Called at the end of each element, when {@link #getTagContents()} holds its text. */
    protected abstract void doEndElement(String uri, String localName, String qName);
}
