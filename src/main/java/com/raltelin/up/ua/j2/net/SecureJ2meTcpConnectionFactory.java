/*
 * Authenticates over an already open TcpConnection. It hashes the password with MD5, builds an
 * entity id from the UA id, username and role, and runs the ClientSecureConnection handshake with
 * the version numbers from the properties. On success it returns a WrapperConnection whose streams
 * are the secure connection's, while close and isConnected go to the wrapped connection.
 */
package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.util.crypto.ClientSecureConnection;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.crypto.MessageDigest;
import com.raltelin.util.crypto.md5.Md5MessageDigest;

import java.io.InputStream;
import java.io.OutputStream;

public final class SecureJ2meTcpConnectionFactory
{
	
	/**
	 * Authenticate over an existing connection to a server.
	 * @return a ready-to-use TcpConnection which works like connectionToWrap,
	 *         but which has a secure I/O stream.
	 */

	public static WrapperConnection createOrThrow(
			ConnectionProperties connectionProps,
			TcpConnection connectionToWrap) 
		throws ConnectionResult.ResultException, Exception
	{
		if (connectionProps == null  ||  connectionToWrap == null)
		{
			throw new IllegalArgumentException();
		}

		MessageDigest digest = new Md5MessageDigest();
		// The password is encoded as UTF-8 before hashing, and only the digest is passed to the
		// secure connection.
		digest.update(connectionProps.getPassword().getBytes("UTF-8"));
		byte[] passwordHash = digest.computeDigest();
		// Fields are joined with '+': UA id 7, username "user1" and role "admin" give
		// "7+user1+admin".
		String entityId = new StringBuffer(String.valueOf(connectionProps.getUaId()))
				.append('+')
				.append(connectionProps.getUsername())
				.append('+')
				.append(connectionProps.getRole())
				.toString();

		// The secure connection reads and writes through the raw streams of the wrapped
		// connection.
		ClientSecureConnection secureClientConnection = new ClientSecureConnection(
    			connectionToWrap.getInputStream(),
    			connectionToWrap.getOutputStream(),
    			entityId,
    			passwordHash);
		
        ConnectionResult conResult = secureClientConnection.authenticate(
        		connectionProps.getCurrentVersion(),
        		connectionProps.getCurrentRevision(),
        		connectionProps.getServerMinimumRevision());
        
        // A failed handshake surfaces as ResultException carrying the result; the wrapped
        // connection is not closed here, so the caller still owns it.
        if (!conResult.authenticated())
        {
        	throw new ConnectionResult.ResultException(conResult);
        }
        
		return new WrapperConnection(
				connectionToWrap,
				secureClientConnection.getInputStream(),
				secureClientConnection.getOutputStream());
	}

	/**
	 * Pairs the original connection, used for lifecycle calls, with the secure streams, used for
	 * all I/O.
	 */
	final static class WrapperConnection implements TcpConnection
	{
		private final TcpConnection wrappedConnection;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		/**
		 * Only the wrapped connection is closed; the secure streams get no separate close call.
		 */
		public void close()
		{
			wrappedConnection.close();
		}

		/**
		 * @return the wrappedConnection's input stream, wrapped in something that 
		 * can decode its bytes.
		 */

		public InputStream getInputStream()
		{
			return inputStream;
		}

		/**
		 * @return the wrappedConnection's output stream, wrapped in something that 
		 * can encode its bytes.
		 */

		public OutputStream getOutputStream()
		{
			return outputStream;
		}

		public boolean isConnected()
		{
			return wrappedConnection.isConnected();
		}
		
		public WrapperConnection(TcpConnection connectionToWrap,
				InputStream inputStream,
				OutputStream outputStream)
		{
			if (connectionToWrap == null  ||  inputStream == null  ||  outputStream == null)
			{
				throw new IllegalArgumentException();
			}
			
			this.wrappedConnection = connectionToWrap;
			this.inputStream = inputStream;
			this.outputStream = outputStream;
		}
	}
}
