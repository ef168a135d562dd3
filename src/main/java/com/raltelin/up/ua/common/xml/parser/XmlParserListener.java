package com.raltelin.up.ua.common.xml.parser;

/**
 * All callback methods are delivered in document order.
 */
 public interface XmlParserListener {
	    /**
	     * Found the start of a new element.
	     * @param elementNameIndex, i.e. nodeNameIndex
	     */
	    public void foundStartElement (int elementNameIndex);

	    /**
	     * Found the start of a text element, which should appear between a start tag/pi and end tag/pi.
	     */
	    public void foundText (String value) throws XmlParseException;

	    /**
	     * Found the end of the current element. Called before any text delivered for the new current element.
	     */
	    public void foundEndElement(int elementNameIndex) throws XmlParseException;

	    /**
	     * If a duplicate attribute, the last one wins.
	     * Called after foundStartElement() delivers the element.
	     * NB: attribute indices are relative to the elements to which they apply. For example,
	     * the first attribute of two different elements may have the same index, say 3. This won't
	     * impose in a problem in real world since they form different name spaces in different elements.
	     */
	    public void foundAttribute (int attrNameIndex, String value) throws XmlParseException;
	}
