/*
 * Reads one dispatcher reply in the constructor and keeps either the server address to connect to
 * or an error. The first byte picks the form. 'C' is followed by four address bytes and a two-byte
 * port. 'E' is followed by up to 255 bytes of UTF-8 text that starts with an error number. Any
 * other first byte, including end of stream, gives error code 13. After a reply is parsed the
 * stream is closed, and the getters expose the result. createConnectionResult turns an error into
 * a ConnectionResult.
 */
package com.raltelin.up.ua.proxy.common;

import com.raltelin.up.dispatcher.UpsDispatcherError;
import com.raltelin.util.crypto.ConnectionResult;

import java.io.IOException;
import java.io.InputStream;

public final class DispatcherResponseParser {

    /**
     * Exactly one outcome is kept: ip and port are set only for a connect order, and
     * dispatcherError is set only for every other reply.
     */
    private final String ip;
    private final int port;
    private final UpsDispatcherError dispatcherError;


    /**
     * Constructor.
     * @param is  InputStream that is closed after the response has been read.
     */
    public DispatcherResponseParser(InputStream  is) throws IOException {

        final char RESULT_CONNECT_ORDER = 'C';
        final char RESULT_DISPATCHER_ERROR = 'E';

        int code;
        String ip = null;
        int port = 0;
        UpsDispatcherError dispatcherError = null;

        // Caps the error text at 255 bytes; anything longer is left unread in the stream before it
        // is closed.
        final byte[] responseBuffer = new byte[255]; //read only as many bytes as they fit into responseBuffer

        // read returns -1 at end of stream, which matches neither case and lands in the default
        // error branch.
        code = is.read();

        switch (code) {
            case RESULT_CONNECT_ORDER: {

                // 4 bytes of IP address, followed by 2 bytes of port number.

                int ip0, ip1, ip2, ip3;
                int p0, p1;

                // Read bytes as unsigned 0-255 ints

                ip0 = is.read();
                // A premature end of stream throws here, before close is reached.
                if (ip0 < 0) {
                    throw new IOException("Stream closed while reading IP address.");
                }

                ip1 = is.read();
                if (ip1 < 0) {
                    throw new IOException("Stream closed while reading IP address.");
                }

                ip2 = is.read();
                if (ip2 < 0) {
                    throw new IOException("Stream closed while reading IP address.");
                }

                ip3 = is.read();
                if (ip3 < 0) {
                    throw new IOException("Stream closed while reading IP address.");
                }

                p0 = is.read();
                if (p0 < 0) {
                    throw new IOException("Stream closed while reading port.");
                }
                p1 = is.read();
                if (p1 < 0) {
                    throw new IOException("Stream closed while reading port.");
                }

                StringBuffer ipb = new StringBuffer(16);

                // Each byte is already an unsigned 0 to 255 value from read, so the four are
                // printed as decimal dotted octets.
                ipb.append(ip0).append(".")
                        .append(ip1).append(".")
                        .append(ip2).append(".")
                        .append(ip3);

                ip = ipb.toString();

                // Big-endian: bytes 0x1F and 0x90 give (31 << 8) | 144 = 8080.
                port = (p0 << 8) | p1;
                break;
            }
            case RESULT_DISPATCHER_ERROR: {
                //get the number of error and the error message as string, server-side
                //should be in UTF-8
                int errTextLen = 0;
                int n;
                // Keeps reading until the buffer is full or read returns 0 or -1, because one read
                // call may return only part of the text.
                while (errTextLen < responseBuffer.length
                        && (n = is.read(responseBuffer, errTextLen, responseBuffer.length - errTextLen)) > 0) {
                    errTextLen += n;
                }

                String errText = new String(responseBuffer, 0, errTextLen, "UTF-8");
                dispatcherError = parseDispatcherErrorResponse(errText);
                // Text that does not start with a digit, including empty text, falls back to code
                // 13 like an unknown reply.
                if (dispatcherError == null) {
                    dispatcherError = new UpsDispatcherError(13);
                }
                break;
            }
            default: {
                dispatcherError = new UpsDispatcherError(13);
                break;
            }
        }

        // Reached only after a reply was parsed; exceptions thrown above skip it.
        is.close();

        this.ip = ip;
        this.port = port;
        this.dispatcherError = dispatcherError;
    }

    public String getDispatcherError() {
        // Adds a fixed prefix to the error's own message, or returns null when the reply was a
        // connect order.
        return (dispatcherError == null
                ? null
                : "Could not connect to server. " + dispatcherError.getMessage());
    }

    public int getErrorCode() {
        // Returns 0 when there is no error, so callers should use isGotError to tell success
        // apart.
        return (dispatcherError != null) ? dispatcherError.getErrorCode() : 0;
    }

    public boolean isGotError() {
        return dispatcherError != null;
    }


    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return  a ConnectionResult instance representing the dispatcher error code
     *          returned during the handshake.
     */
    public ConnectionResult createConnectionResult()
    {
        // Valid only after an error reply; call isGotError first.
        if (dispatcherError == null)
        {
            throw new IllegalStateException();
        }

        int dispatcherErrorCode = dispatcherError.getErrorCode();

        String errorMsg = dispatcherError.getMessage()
                + " Dispatcher error code (" + dispatcherErrorCode + ").";

        ConnectionResult result;

        // Several dispatcher codes share a result code, e.g. 2, 9 and 11 all map to 1; any code
        // not listed, including the fallback 13, maps to 11.
        switch (dispatcherErrorCode)
        {
        case 1:
            result = ConnectionResult.error(5, errorMsg);
            break;
        case 2:
        case 9:
        case 11:
            result = ConnectionResult.error(1, errorMsg);
            break;
        case 3:
            result = ConnectionResult.error(8, errorMsg);
            break;
        case 5:
        case 6:
            result = ConnectionResult.error(3, errorMsg);
            break;
        case 7:
        case 10:
        case 12:
            result = ConnectionResult.error(2, errorMsg);
            break;
        case 8:
            result = ConnectionResult.error(7, errorMsg);
            break;
        case 14:
            result = ConnectionResult.error(6, errorMsg);
            break;
        default:
            result = ConnectionResult.error(11, errorMsg);
            break;
        }

        return result;
    }

    /**
     * Returns UpsDispatcherError for a given dispatcher error String
     * whose format is "errorNum errorText", where errorNum is a
     * positive integer followed by a space.
     * @return instance of UpsDispatcherError corresponding to the error,
     *         or null if the string does not start with a digit
     *
     * @param dispatcherErrorString
     * @throws IOException
     */
    private UpsDispatcherError parseDispatcherErrorResponse(String dispatcherErrorString) throws IOException {

        UpsDispatcherError dispatcherError = null;
        // Example: "42 Server busy" has its space at 2, so "42" is parsed as 42. Without a space
        // the whole text is parsed, so "42x" makes Integer.parseInt throw NumberFormatException
        // out of the constructor.
        if (dispatcherErrorString.length() > 0 &&
                Character.isDigit(dispatcherErrorString.charAt(0))) {
           int spaceIdx = dispatcherErrorString.indexOf(' ');
           String errNumStr = dispatcherErrorString.substring(0,
                   spaceIdx < 0 ? dispatcherErrorString.length() : spaceIdx);
           int errNum = Integer.parseInt(errNumStr);
           dispatcherError = new UpsDispatcherError(errNum);
        }
        return dispatcherError;
    }


}
