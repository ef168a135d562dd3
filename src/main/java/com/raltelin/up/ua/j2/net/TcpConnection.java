package com.raltelin.up.ua.j2.net;

import com.raltelin.util.crypto.ConnectionResult;

import java.io.InputStream;
import java.io.OutputStream;

/** 
 * An open connection to an application (UPS maybe).
 * Used by the UA client code.
 */

public interface TcpConnection
{
	/**
	 * The connection end point.
	 */

	public static final class EndPoint
	{
		private final String ipAddress;
		private final int port;
		/**
		 * @return the IP address.
		 */
		
		public String getIpAddress()
		{
			return ipAddress;
		}
		
		public int getPort()
		{
			return port;
		}
		
		public EndPoint(String ipAddress, int port)
		{
			if (ipAddress == null  ||  port < 0)
			{
				throw new IllegalArgumentException();
			}
			
			this.ipAddress = ipAddress;
			this.port = port;
		}
	}
	
	void close();

	/**
	 * @return the connection's input stream.
	 */
	
	InputStream getInputStream();

	/**
	 * @return the connection's output stream.
	 */
	
	OutputStream getOutputStream();
	boolean isConnected();

	public interface Recipient
	{
		void acceptConnection(TcpConnection connection);
		
		void acceptError(ConnectionResult errorResult);
		long getSequenceNumber();
	}
}
