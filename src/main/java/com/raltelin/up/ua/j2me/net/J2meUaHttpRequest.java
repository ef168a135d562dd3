/*
 * Wraps one MIDP HttpConnection as a UaHttpRequest: method and headers are set straight on the
 * connection, the body goes to its output stream, and createResponse hands the same connection to
 * a J2meUaHttpResponse.
 */
package com.raltelin.up.ua.j2me.net;

import com.raltelin.up.ua.j2.net.UaHttpRequest;
import com.raltelin.up.ua.j2.net.UaHttpResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

/**
 * J2ME implementation of {@link UaHttpRequest} based on a J2ME {@link HttpConnection}.
 */
public final class J2meUaHttpRequest implements UaHttpRequest {

    private final HttpConnection httpConn;

    public J2meUaHttpRequest(HttpConnection connection) throws IOException {
        if (connection == null) {
            throw new IllegalArgumentException();
        }

        this.httpConn = connection;
    }

    //
    // Implementation of UaHttpRequest.
    //

    // @see.inherit
    @Override
    public UaHttpResponse createResponse() {
        // In MIDP, reading response data moves the connection to the connected state, after which
        // setting the method or headers throws IOException, so request setup must come first.
        return new J2meUaHttpResponse(httpConn);
    }

    // @see.inherit
    @Override
    public void assertRequestWillHaveBody() {
        // Nothing specific needs to be done in J2ME when a body will be sent.
    }

    // @see.inherit
    @Override
    public OutputStream getOutputStream() throws IOException {
        return ((OutputConnection) httpConn).openOutputStream();
    }

    // @see.inherit
    @Override
    public void setHeader(String name, String value) throws IOException {
        httpConn.setRequestProperty(name, value);
    }

    // @see.inherit
    @Override
    public void setMethod(String method) throws IOException {
        // Only POST, GET and HEAD pass; anything else, null included, throws
        // IllegalArgumentException, e.g. "PUT" gives "Unsupported method:PUT".
        if (HttpConnection.POST.equals(method)) {
            httpConn.setRequestMethod("POST");
        } else if (HttpConnection.GET.equals(method)) {
            httpConn.setRequestMethod("GET");
        } else if (HttpConnection.HEAD.equals(method)) {
            httpConn.setRequestMethod("HEAD");
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("Unsupported method:").append(method).toString());
        }
    }
}
