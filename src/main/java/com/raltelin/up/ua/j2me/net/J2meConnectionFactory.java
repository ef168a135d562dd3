/*
 * Opens J2ME HTTP requests and TCP connections behind the platform-neutral ConnectionFactory
 * interface. The outer class forwards each call to one of two helpers, ForHttp and ForTcp, which
 * share the injected MidpConnectionFactory that does the actual opening. ForHttp casts the result
 * to HttpConnection and wraps it in a J2meUaHttpRequest, retrying some DNS failures. ForTcp builds
 * a socket URL and wraps the resulting SocketConnection in a J2meTcpConnection.
 */
package com.raltelin.up.ua.j2me.net;

import com.raltelin.up.ua.common.platform.ConnectionFactory;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.j2.net.TcpConnection;
import com.raltelin.up.ua.j2.net.UaHttpRequest;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * This is a J2ME-specific implementation of {@link ConnectionFactory}. Wraps
 * creating the underlying HTTP or TCP connection.
 */
public final class J2meConnectionFactory implements ConnectionFactory {

    private final ForTcp tcpConnectionFactory;
    private final ForHttp httpConnectionFactory;

    /**
     * Constructor.
     * 
     * @param midpConnectorFactory
     *            the factory class responsible for actually creating the
     *            connection from the name.
     */
    public J2meConnectionFactory(MidpConnectionFactory midpConnectorFactory) {
        // A null MidpConnectionFactory makes either helper constructor throw
        // IllegalArgumentException, so this constructor fails before any connection is opened.
        tcpConnectionFactory = new ForTcp(midpConnectorFactory);
        httpConnectionFactory = new ForHttp(midpConnectorFactory);
    }

    //
    // Implementation of ConnectionFactory.
    //

    @Override
    public UaHttpRequest createHttpRequest(String url) throws IOException {
        return httpConnectionFactory.createHttpRequest(url);
    }

    @Override
    public TcpConnection createTcpConnection(String host, int port) throws IOException {
        return tcpConnectionFactory.createTcpConnection(host, port);
    }

    //
    // Implementation of classes for the various types of connection being
    // produced.
    //

    public static class ForHttp {

        private final MidpConnectionFactory midpConnectionFactory;

        public ForHttp(MidpConnectionFactory midpConnectionFactory) {
            this.midpConnectionFactory = midpConnectionFactory;

            if (midpConnectionFactory == null) {
                throw new IllegalArgumentException();
            }
        }

        public UaHttpRequest createHttpRequest(String url) throws IOException {
            // Retry up to three times when the failure comes from a DNS-related exception.
            for (int numAttempts = 0; true; ) {
                try {
                    Log.trace("Calling J2ME Connector to open HTTP connection.");

                    // A URL whose scheme yields another Connection type fails this cast with
                    // ClassCastException, which is not caught and so is never retried.
                    final HttpConnection connection = (HttpConnection) midpConnectionFactory.openConnection(url);
                    Log.trace("Obtained raw J2ME HTTP connection.");

                    return new J2meUaHttpRequest(connection);
                } catch (final IOException ex) {
                    Log.warn("Could not create J2ME HTTP request.", ex);

                    final String exceptionClasName = ex.getClass().getName();

                    // Only exceptions whose class name contains "dns" are retried.
                    if (exceptionClasName.indexOf("dns") >= 0 && numAttempts < 3) {
                        // numAttempts counts retries, so the open is tried at most four times, and
                        // a fourth DNS failure is rethrown. The match is a case-sensitive search
                        // of the fully qualified class name, and no delay is taken between
                        // attempts.
                        ++numAttempts;
                        Log.debug("Retrying HTTP request due to " + exceptionClasName);
                        continue;
                    } else {

                        throw ex;
                    }
                }
            }
        }
    }

    public static class ForTcp {

        private final MidpConnectionFactory midpConnectionFactory;

        public ForTcp(MidpConnectionFactory midpConnectionFactory) {
            this.midpConnectionFactory = midpConnectionFactory;

            if (midpConnectionFactory == null) {
                throw new IllegalArgumentException();
            }
        }

        public TcpConnection createTcpConnection(String host, int port) throws IOException {
            final String url = new StringBuffer("socket://").append(host).append(":").append(port).toString();

            Log.trace("Attempting to connect to (" + url + ").");
            // Unlike the HTTP path there is no retry here, so any IOException from opening reaches
            // the caller directly.
            final SocketConnection connection = (SocketConnection) midpConnectionFactory.openConnection(url);
            Log.trace("Obtained raw TCP socket connection.");

            return new J2meTcpConnection(connection);
        }
    }
}
