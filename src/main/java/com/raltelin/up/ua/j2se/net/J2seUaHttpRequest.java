/*
 * Builds a UaHttpRequest on a java.net HttpURLConnection opened from a URL string. The constructor
 * creates the connection object and sets a default XML Content-Type. Method, headers and doOutput
 * are set afterwards, and createResponse passes the same connection to a J2seUaHttpResponse.
 */
package com.raltelin.up.ua.j2se.net;

import com.raltelin.up.ua.j2.net.UaHttpRequest;
import com.raltelin.up.ua.j2.net.UaHttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * J2SE implementation of {@link UaHttpRequest} based on a J2SE {@link HttpURLConnection}.
 */
public final class J2seUaHttpRequest implements UaHttpRequest {

    private final HttpURLConnection httpConnection;

    public J2seUaHttpRequest(String urlString) throws IOException {
        if (urlString == null) {
            throw new IllegalArgumentException();
        }

        // A malformed URL throws MalformedURLException, an IOException; openConnection does not
        // contact the server yet.
        final URL url = new URL(urlString);

        final URLConnection connection = url.openConnection();
        // Non-HTTP schemes such as file: yield other URLConnection types and are refused here.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IllegalArgumentException("URL (" + urlString + ") does not specify an HTTP request.");
        }

        this.httpConnection = (HttpURLConnection) connection;

        // A later setHeader for "Content-Type" replaces this default, since setRequestProperty
        // overwrites an existing value.
        connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
    }

    //
    // Implementation of UaHttpRequest.
    //

    // @see.implement
    @Override
    public UaHttpResponse createResponse() {
        return new J2seUaHttpResponse(httpConnection);
    }

    // @see.inherit
    @Override
    public OutputStream getOutputStream() throws IOException {
        return httpConnection.getOutputStream();
    }

    // @see.inherit
    @Override
    public void setHeader(String name, String value) throws IOException {
        if (name == null) {
            throw new IllegalArgumentException();
        }

        httpConnection.setRequestProperty(name, value);
    }

    // @see.inherit
    @Override
    public void setMethod(String method) throws IOException {
        if (method == null) {
            throw new IllegalArgumentException();
        }

        httpConnection.setRequestMethod(method);
    }

    // @see.inherit
    @Override
    public void assertRequestWillHaveBody() {
        // HttpURLConnection rejects getOutputStream with ProtocolException unless doOutput is
        // true, so call this before getOutputStream.
        httpConnection.setDoOutput(true);
    }
}
