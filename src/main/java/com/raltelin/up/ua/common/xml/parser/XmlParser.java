package com.raltelin.up.ua.common.xml.parser;

import com.raltelin.up.ua.common.util.io.WlUtf8InputStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * XmlParser uses the Yylex lexer to parse an XML document.
 */
 public final class XmlParser
 {
        /**
         * The lexer is reused across parse calls via yyreset. With elements and pointer, this
         * state is shared, so an instance serves one parse at a time.
         */
        Yylex lex = null;
    
    // caching variables so that they don't have to be reallocated constantly.
    private int[]   elements = new int[128];
    /**
     * The current element depth, also the top of the elements stack.
     */
    private short   pointer = 0;
    
    // constructor
    public XmlParser(){ }
    
    /**
     * @throws IOException if any parsing error occurs.
     */
    public Document parse (InputStream stream, XmlNames xmlNames) throws IOException {
        // The stream is wrapped in WlUtf8InputStreamReader with a buffer size argument of 16 *
        // 1024.
        final Reader r = new WlUtf8InputStreamReader (stream, 16 * 1024);
        return parse (r, xmlNames);
    }
    
    /**
     * @throws IOException if any parsing error occurs.
     */
    public Document parse (Reader r, XmlNames xmlNames) throws IOException {
        final XmlAccumulator    parserListener = new XmlAccumulator (xmlNames);
        
        if ( lex == null )
            lex = new Yylex(r);
        else {
            lex.yyreset(r);
        }
        // Each parse starts at depth 0, whatever a previous parse left behind.
        pointer = 0;
        
        // the lexer segments attribute names and values into seperate tokens.  Then it sends names and values
        // to the listener in seperate method calls, and the names and values identify themselves by maintaining
        // pointers to the appropriate Strings array, and are each identified by an index, but the index must be 
        // cashed since it is needed when the value informationis called in a different event firing.
        int attrName = 0;
        // The last started element; the attribute names that follow are resolved against it.
        int elemName = 0;
                
        //parses the input
        int token=0;
        boolean endOfRootElementFound = false;
        // Parsing stops at the root's end tag, so input after the root is never read. On end of
        // input (-1), a Document is built from whatever has been accumulated.
        while ( !endOfRootElementFound ) {
            token = lex.yylex ();
            
            if ( token == -1 )  break;
            switch (token) {
                case XmlConstants.START_ELEMENT:
                    elemName = xmlNames.getNodeNameIndex ( lex.yytext () );
                    // pointer is a short, so depth stops at Short.MAX_VALUE before the increment
                    // could overflow it.
                    if ( pointer == Short.MAX_VALUE ) {
                        throw new XmlParseException (
                            "Element nesting exceeds the supported depth",
                            null );
                    }
                    parserListener.foundStartElement (elemName);
                    if ( pointer >= elements.length )
                        elements = growElements (elements);
                    elements[pointer++] = elemName; 
                    break;
                case XmlConstants.END_ELEMENT:
                    if ( pointer <= 0 ) {
                        throw new XmlParseException (
                            "End tag should have a corresponding start tag",
                            null );
                    }
                    // The end tag's own name is not compared; the name from the stack is passed
                    // instead.
                    parserListener.foundEndElement (elements[--pointer]);
                    if ( pointer == 0 )
                        endOfRootElementFound = true;
                    break;
                case XmlConstants.TEXT:
                    // Text before the root start tag is dropped.
                    if ( pointer > 0 )
                        parserListener.foundText (lex.getPcData ());
                    break;
                case XmlConstants.ATTRIBUTE_NAME:
                    // The index is relative to elemName, since attribute indices are per element.
                    attrName = xmlNames.getAttributeNameIndex (elemName, lex.yytext());
                    break;
                case XmlConstants.ATTRIBUTE_VALUE:
                    parserListener.foundAttribute (attrName, lex.getPcData ());
                    break;
                default:
		    System.err.println(token);
		    break;
            }
        }

        return  ( new Document (parserListener.getNodes(),
                                parserListener.getAttributeValues(),
                                parserListener.getTextValues(),
                                xmlNames));
    }   

    private static int[] growElements (int[] current) {
        // Doubling is capped at Short.MAX_VALUE: 128, 256, ... 16384, 32767, which matches the
        // depth check above.
        final int newLength = Math.min (current.length * 2, Short.MAX_VALUE);
        final int[] grown = new int[newLength];
        System.arraycopy (current, 0, grown, 0, current.length);
        return grown;
    }
}
