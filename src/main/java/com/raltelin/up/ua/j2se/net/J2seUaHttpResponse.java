/*
 * Exposes the response side of an HttpURLConnection shared with the J2seUaHttpRequest that created
 * it. Most methods forward directly, and reading the code, headers or stream makes the connection
 * send the request if it has not yet done so. getHeaderField finds the Set-Cookie key by a
 * case-insensitive search and joins all its values into one comma-separated string.
 */
package com.raltelin.up.ua.j2se.net;

import com.raltelin.up.ua.j2.net.UaHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

/**
 * J2SE implementation of {@link UaHttpResponse} based on a {@link HttpURLConnection} and sharing all
 * of its operations.
 */
public final class J2seUaHttpResponse implements UaHttpResponse {

    private final HttpURLConnection httpConnection;

    public J2seUaHttpResponse(HttpURLConnection httpConnection) {
        if (httpConnection == null) {
            throw new IllegalArgumentException();
        }

        this.httpConnection = httpConnection;
    }

    //
    // Implementation of UaHttpResponse.
    //

    // @see.inherit
    @Override
    public void closeConnection() throws IOException {
        httpConnection.disconnect();
    }

    // @see.inherit
    @Override
    public long getContentLength() {
        // The int length, -1 when unknown, is widened to long.
        return httpConnection.getContentLength();
    }

    // @see.inherit
    @Override
    public String getContentType() {
        return httpConnection.getContentType();
    }

    // @see.inherit
    @Override
    public int getResponseCode() throws IOException {
        return httpConnection.getResponseCode();
    }

    // @see.inherit
    @Override
    public String getHeaderField(String key) {
        final String headerFieldValueIfAny;

        // Join all Set-Cookie header values into one comma-separated value.
        if ("Set-Cookie".equals(key)) {
            List<String> listIfAny = null;
    
            // Header-map keys keep the server's spelling, hence equalsIgnoreCase. A null key,
            // which the map may hold for the status line, never matches.
            final Iterator<String> iter = httpConnection.getHeaderFields().keySet().iterator();
            while (iter.hasNext()) {
                final String tmp = iter.next();
                if (key.equalsIgnoreCase(tmp)) {
                    listIfAny = httpConnection.getHeaderFields().get(tmp);
                    break;
                }
            }
    
            final int listSize = (listIfAny == null) ? 0 : listIfAny.size();
            StringBuilder sbIfAny = null;
    
            if (listSize > 0) {
                // The capacity is only an initial size. Example: values "a=1" and "b=2" give
                // "a=1,b=2", with commas only between values, and no Set-Cookie key gives null.
                sbIfAny = new StringBuilder(listSize);
                for (int i = 0; i < listSize; i++) {
                    sbIfAny.append(listIfAny.get(i));
                    if (i < listSize-1) { sbIfAny.append(","); }
                }
            }
    
            headerFieldValueIfAny = (sbIfAny == null) ? null : sbIfAny.toString();
        } else {
            // For a repeated header, HttpURLConnection returns only its last value here.
            headerFieldValueIfAny = httpConnection.getHeaderField(key);
        }
        return headerFieldValueIfAny;
    }

    // @see.inherit
    @Override
    public String getResponseMessage() throws IOException {
        return httpConnection.getResponseMessage();
    }

    // @see.inherit
    @Override
    public InputStream openInputStream() throws IOException {
        return httpConnection.getInputStream();
    }
}
