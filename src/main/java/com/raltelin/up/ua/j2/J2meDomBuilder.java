package com.raltelin.up.ua.j2;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.ua.common.xml.parser.XmlNames;
import com.raltelin.up.ua.common.xml.parser.XmlParser;
import com.raltelin.util.BoundedSegmentInputStream;
import com.raltelin.util.WlMeteredProgressListener;
import com.raltelin.util.gzip.ZInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates Document objects from gzipped XML input streams.
 */
public final class J2meDomBuilder
{
    /** Wrapper for the XML namespace table to be imposed on parser. */
    private static final XmlNames UA_NAMES =
            new XmlNames( UpsUaXmlNamespace.getUaXmlNames() );
    

    
    /**
     * Reads the specified number of bytes from the input stream, unzips
     * the results and turns it into a document.
     * @param in        A stream encoding a gzipped xml document.
     * @param len       Number bytes in the encoded message.
     * @param progressListener   Used for feeding network progress output. May
     *                  be null.
     * @return  The parsed Document object.
     */
    public static final Document createDocumentAndConsumeBytes(
        final InputStream in, 
        final int len, 
        final WlMeteredProgressListener progressListener )
        throws Exception
    {
        /*
         * Stop in stream after we read len bytes from in.
         */
        BoundedSegmentInputStream boundedIs =
            new BoundedSegmentInputStream( in, len, progressListener );
        
        /*
         * UnGzip stream.
         */
        try
        {
            // A length of zero or less is only rejected inside documentFromGzippedStream, after
            // the bounded stream has been built.
            return documentFromGzippedStream( len, boundedIs );
        }
        finally
        {
        	// Close failures are only logged, so they never replace the parsed document or the
        	// exception from parsing.
        	try
        	{
        		boundedIs.close();
        	}
        	catch ( Exception ex )
        	{
        		// ignore... just exception closing bounded stream
        		Log.debug( "Exception closing bounded stream." , ex );
        	}
        }
        
    }
    
    
    /**
     * Unzips the given stream and parses it into a document.
     * @param contentLength The expected length of the message; must be
     *                  positive.
     * @param stream	The incoming data stream.
     * @return Document read in from the stream.
     */
    public static final Document documentFromGzippedStream
    (
        final int contentLength,
        final InputStream stream
    )
        throws Exception
    {
        Log.trace( "Creating message from input stream." );
        
        try
        {
            int currLen = contentLength;
            // Zero fails here too, despite the message. The length is used for this check and
            // nothing else.
            if ( currLen <= 0 )
                throw new IOException( "Negative content length" );
    
            // And now do the unzip and parsing
            final long timeBeforeRead = System.currentTimeMillis();
    		final XmlParser parser = new XmlParser();
    		// Gunzipping and parsing happen in one pass over the stream, so the logged time covers
    		// both.
    		final Document doc =
    		parser.parse( new ZInputStream( stream, true ), UA_NAMES );
            final long timeAfterRead = System.currentTimeMillis();
            
            Log.trace( "Time to read and parse was " 
                +  ( timeAfterRead - timeBeforeRead ) + "ms." );
            
            return doc;
        }
        catch( Exception ex )
        {
        	// Logged and rethrown unchanged, so callers see the original exception, including the
        	// IOException for a bad length.
        	Log.warn( "J2meDomBuilder failed to read." ,ex );
        	throw ex;
        }
    }

    
} // /class J2meDomBuilder
