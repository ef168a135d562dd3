package com.raltelin.up.ua.j2;

import com.raltelin.up.ua.common.xml.parser.Document;

import java.io.InputStream;

/**
 * Interface for an object that parses InputStream objects into Dom Document
 * objects. 
 */
public interface DomBuilder
{
    public Document parse( final InputStream in )
        throws Exception;
        
    
    /**
     * The whole gzipped document is passed in memory rather than as a stream.
     */
    public Document parseGZippedXml( final byte[] xmlBytes )
        throws Exception;
}
