package com.raltelin.up.ua.j2se.net;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.j2.net.TcpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * J2SE implementation of {@link com.raltelin.up.ua.j2.net.TcpConnection}. Pretty
 * much just a simple passthrough.
 * <p>
 * Subclasses decide how the underlying {@link Socket} is created.
 */
public abstract class J2seTcpConnectionBase implements TcpConnection {

    private Socket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public J2seTcpConnectionBase(String host, int port) throws IOException {
        // Ports above 65535 are not checked here; the Socket constructor rejects them with
        // IllegalArgumentException.
        if (host == null || port < 0) {
            throw new IllegalArgumentException();
        }

        // The streams are captured once here. The getters return these same objects, even after
        // close.
        socket = getSocket(host, port);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    //
    // Implementation of TcpConnection.
    //

    // @see.inherit
    @Override
    public final void close() {
        // Each step is isolated, so a failure in one does not skip the rest. Errors are only
        // logged, never thrown.
        try {
            if (socket != null) {
                socket.shutdownInput();
            }
        } catch (final IOException ex) {
            Log.error("J2seTcpConnection.close: Error closing input stream.", ex);
        }

        try {
            if (socket != null) {
                socket.shutdownOutput();
            }
        } catch (final Exception ex) {
            Log.error("J2seTcpConnection.close:Error closing output stream.", ex);
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (final Exception ex) {
            Log.error("J2seTcpConnection.close: Error closing socket.", ex);
        }

        // This is cleared regardless of errors, so isConnected becomes false after any call to
        // close.
        socket = null;
    }

    // @see.inherit
    @Override
    public final InputStream getInputStream() {
        return inputStream;
    }

    // @see.inherit
    @Override
    public final OutputStream getOutputStream() {
        return outputStream;
    }

    // @see.inherit
    @Override
    public final boolean isConnected() {
        return socket != null;
    }

    //
    // Utility methods.
    //

    /**
     * Get the socket to use for this connection.
     * @param host host to connect to
     * @param port port to connect to
     * @return a socket
     * @throws IOException on error
     */
    protected abstract Socket getSocket(String host, int port) throws IOException;
}
