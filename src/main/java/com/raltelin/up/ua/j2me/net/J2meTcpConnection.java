/*
 * Adapts a MIDP SocketConnection to TcpConnection by opening its input and output streams once in
 * the constructor and returning those same objects from the getters. If opening either stream
 * fails, the constructor closes what it opened, and the connection, before rethrowing. close()
 * shuts each resource separately and nulls the connection, which is all isConnected() checks.
 */
package com.raltelin.up.ua.j2me.net;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.j2.net.TcpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * Implementation of {@link com.raltelin.up.ua.j2.net.TcpConnection} based on a J2ME {@link SocketConnection}.
 */
public final class J2meTcpConnection implements TcpConnection {

    private SocketConnection connection;
    private final InputStream inStream;
    private final OutputStream outStream;

    public J2meTcpConnection(SocketConnection socketConnection) throws IOException {
        connection = socketConnection;

        InputStream in = null;
        try {
            in = ((InputConnection) connection).openInputStream();
            // The input stream goes into a local first so the failure path can close it if opening
            // the output stream throws. The final inStream is set only after both opens succeed.
            outStream = ((OutputConnection) connection).openOutputStream();

        } catch (final IOException e) {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final Exception ex) {
                Log.error("Closing input stream.", ex);
            }
            try {
                connection.close();
            } catch (final Exception ex) {
                Log.error("Closing connection.", ex);
            }
            connection = null;
            // Errors while closing during cleanup are only logged, so the caller sees the original
            // IOException.
            throw e;
        }
        inStream = in;
    }

    //
    // Implementation of TcpConnection.
    //

    // @see.inherit
    @Override
    public InputStream getInputStream() {
        return inStream;
    }

    // @see.inherit
    @Override
    public OutputStream getOutputStream() {
        return outStream;
    }

    // @see.inherit
    @Override
    public void close() {
        try {
            if (inStream != null) {
                inStream.close();
            }
        } catch (final Exception ex) {
            Log.error("Closing input stream.", ex);
        }

        try {
            if (outStream != null) {
                outStream.close();
            }
        } catch (final Exception ex) {
            Log.error("Closing output stream.", ex);
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (final Exception ex) {
            Log.error("Closing connection.", ex);
        }

        // The stream fields are not cleared, so the getters still return the closed streams after
        // close().
        connection = null;
    }

    // @see.inherit
    @Override
    public final boolean isConnected() {
        return connection != null;
    }
}
