/*
 * Creates the TCP connections and HTTP requests the client uses, leaving their platform-specific
 * construction to implementations; both may fail with IOException.
 */
package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.j2.net.TcpConnection;
import com.raltelin.up.ua.j2.net.UaHttpRequest;

import java.io.IOException;

public interface ConnectionFactory {
	TcpConnection createTcpConnection(String host, int port) throws IOException;
	
	UaHttpRequest createHttpRequest(String targetUrlStr) throws IOException;
}
