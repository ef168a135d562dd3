/*
 * Parse error that extends IOException, so it passes through the parse methods that declare
 * IOException.
 */
package com.raltelin.up.ua.common.xml.parser;

import java.io.IOException;

/**
 * An Xml Parse Exception
 */
public final class XmlParseException extends IOException {

	/** required for serializable classes */
	private static final long serialVersionUID = -8871981473667019168L;

	public XmlParseException (String message, String elementInfoName) {
        // With a null element name and the message "m", the text reads "XML Parse Exception during
        // parsing of the XML: m".
        super ( "XML Parse Exception during parsing of " + 
                (elementInfoName == null ? "the XML" : 
                ( "the element, \"" + elementInfoName + "\"" )) +
                ": " + message );
	}
}
