/*
 * Reads the response side of a MIDP HttpConnection shared with the request that made it. Most
 * methods cast or forward to the connection. getHeaderField joins repeated Set-Cookie headers into
 * one value and turns IOExceptions into null. closeConnection closes the shared connection for
 * both sides.
 */
package com.raltelin.up.ua.j2me.net;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.j2.net.UaHttpResponse;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * J2ME implementation of {@link UaHttpResponse} based on a J2ME
 * {@link HttpConnection} and sharing all of its operations.
 */
public final class J2meUaHttpResponse implements UaHttpResponse {

    private final HttpConnection httpConn;

    public J2meUaHttpResponse(HttpConnection httpConn) {
        if (httpConn == null) {
            throw new IllegalArgumentException();
        }

        this.httpConn = httpConn;
    }

    //
    // Implementation of UaHttpResponse.
    //

    // @see.inherit
    @Override
    public void closeConnection() throws IOException {
        httpConn.close();
    }

    // @see.inherit
    @Override
    public long getContentLength() {
        // ContentConnection.getLength returns -1 when the length is unknown.
        return ((ContentConnection)httpConn).getLength();
    }

    //
    // Methods that literally wrap the HttpConnection.
    //

    // @see.inherit
    @Override
    public String getHeaderField(String key) {
        String value;
        
        try {
        		// Join all Set-Cookie headers into one comma-separated value.
        		if("Set-Cookie".equals(key)) {
        			// Seeded non-null only so the loop runs; it stops once getHeaderFieldKey
        			// returns null for an index past the last header.
        			String headerFieldKey = "";
        			value = null;
        			for (int index = 0; headerFieldKey != null; index++){
        				headerFieldKey = httpConn.getHeaderFieldKey(index);
        				// The key match is exact and case-sensitive. Example: Set-Cookie headers
        				// "a=1" then "b=2" give "a=1,b=2", and no such header gives null.
        				if (headerFieldKey != null && key.equals(headerFieldKey)){
        					value = ((value == null) ? "" : value+",") + httpConn.getHeaderField(index);
        				}
        			}
        			return value;
        		} else {
        			value = httpConn.getHeaderField(key);
        		}
        } catch (final IOException ex) {
            // An IOException in either branch is logged and reported as a missing header rather
            // than thrown.
            Log.warn(new StringBuffer().append("Failed to retrieve header field for (").append(key).append(").").toString(), ex);
            value = null;
        }

        return value;
    }
    
     // @see.inherit
    @Override
    public String getContentType() {
        return ((ContentConnection)httpConn).getType();
    } 
    
    // @see.inherit
    @Override
    public InputStream openInputStream() throws IOException {
        return ((InputConnection)httpConn).openInputStream();
    }

    //
    // Methods that delegate to #httpConn.
    //

    // @see.inherit
    @Override
    public int getResponseCode() throws IOException {
        return httpConn.getResponseCode();
    }

    // @see.inherit
    @Override
    public String getResponseMessage() throws IOException {
        return httpConn.getResponseMessage();
    }
}
