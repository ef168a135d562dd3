/*
 * Creates J2SE HTTP requests and TCP connections by forwarding to static helpers, each of which
 * builds a new J2seUaHttpRequest or J2seTcpConnection per call. The factory holds no state, so one
 * instance can serve all callers. Exceptions from those constructors reach the caller unchanged,
 * such as IllegalArgumentException for a null host.
 */
package com.raltelin.up.ua.j2se.net;

import com.raltelin.up.ua.common.platform.ConnectionFactory;
import com.raltelin.up.ua.j2.net.TcpConnection;
import com.raltelin.up.ua.j2.net.UaHttpRequest;

import java.io.IOException;

/**
 * Implements {@link ConnectionFactory} such that it can be used on J2SE.
 */
public final class J2seConnectionFactory implements ConnectionFactory {

    @Override
    public UaHttpRequest createHttpRequest(String url) throws IOException {
        return ForUaHttpRequest.createHttpRequest(url);
    }

    @Override
    public TcpConnection createTcpConnection(String host, int port) throws IOException {
        return ForTcpConnection.createTcpConnection(host, port);
    }

    //
    // Implementations of helper classes.
    //

    public static class ForUaHttpRequest {

        public static UaHttpRequest createHttpRequest(String url) throws IOException {
            return new J2seUaHttpRequest(url);
        }
    }

    public static class ForTcpConnection {

        public static TcpConnection createTcpConnection(String host, int port) throws IOException {
            return new J2seTcpConnection(host, port);
        }
    }
}
