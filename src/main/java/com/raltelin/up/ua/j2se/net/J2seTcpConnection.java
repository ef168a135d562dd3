package com.raltelin.up.ua.j2se.net;

import java.io.IOException;
import java.net.Socket;

/**
 * J2SE implementation of {@link com.raltelin.up.ua.j2.net.TcpConnection}. Pretty
 * much just a simple passthrough.
 */
public class J2seTcpConnection extends J2seTcpConnectionBase {

    public J2seTcpConnection(String host, int port) throws IOException {
        super(host, port);
    }

    /**
     * This is called from the superclass constructor before this subclass's own fields are set, so
     * overrides must not depend on them.
     */
    @Override
    protected Socket getSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }
}
