package com.raltelin.up.ua.j2me.net;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Interface to permit dependency injecting the resource responsible for making
 * {@link Connection} objects.
 */
public interface MidpConnectionFactory {

    /**
     * Opens a connection. Passes through to
     * {@link javax.microedition.io.Connector#open(String, int, boolean)}.
     * 
     * @param name
     *            url to open the connection to
     * 
     * @return a newly opened connection
     */
    Connection openConnection(final String name) throws IOException;

    /**
     * Default implementation of {@link MidpConnectionFactory}, which simply
     * passes through to {@link Connector#open(String, int, boolean)}.
     */
    final class Default implements MidpConnectionFactory {

        // @see.inherit
        @Override
        public Connection openConnection(String name) throws IOException {
            // READ_WRITE lets one connection both send a request body and read the reply. The true
            // flag asks the platform to raise timeout exceptions.
            return Connector.open(name, Connector.READ_WRITE, true);
        }
    }
}
