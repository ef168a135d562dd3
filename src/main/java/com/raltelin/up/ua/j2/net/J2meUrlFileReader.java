/*
 * Fetches a URL on whatever thread runs it and reads the whole body into an array sized by the
 * content length. It reports either the bytes or the failure to the listener through the event
 * thread manager's invokeLater, so callbacks are queued there rather than made on the reading
 * thread.
 */
package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.j2.J2mePlatformBase;
import com.raltelin.util.StreamUtil;

import java.io.IOException;

/**
 * Fetch the bytes from a URL and hand them to a listener.
 */

public final class J2meUrlFileReader implements Runnable
{
	private final EventThreadManager eventThreadManager;
	private final String fileUrl;
	private final ReaderListener listener;

	/**
	 * @param fileUrl the url of the file to read.
  	 */
	public J2meUrlFileReader(
			EventThreadManager eventThreadManager,
			String fileUrl, 
			ReaderListener listener)
    {
	    if (eventThreadManager == null
	    		|| fileUrl == null
    			||  listener == null)
	    {
	    	throw new IllegalArgumentException();
	    }
	    
	    this.eventThreadManager = eventThreadManager;
	    this.fileUrl = fileUrl;
	    this.listener = listener;
    }
	public interface ReaderListener
	{
		void bytesReady(byte[] bytes);
		void loadingFailed(int statusCode, String message);
	}
	public void run()
    {
		UaHttpResponse response = null;
		
		try
		{
			// Starts at 0, so failures before a response code is read reach loadingFailed with
			// status 0.
			int status = 0;
			
			try
			{
				UaHttpRequest request = J2mePlatformBase.getConnectorFactory().createHttpRequest(fileUrl);
	        	response = request.createResponse();
	    		status = response.getResponseCode();
	    		
	            if (status != 200)
	            {
	            	throw new Exception(new StringBuffer("Http request failed with code ").append(status).toString());
	            }
	            
	            // An unknown or zero length is treated as failure, since the buffer size comes
	            // from this value.
	            int len = (int)response.getContentLength();
		        if (len <= 0)
		        {
		        	throw new Exception("Server returned no data.");
		        }
	    		
		        // Final so the queued callback can capture it.
		        final byte[] data = new byte[len]; 
		        StreamUtil.readFully(data, response.openInputStream(), null);
		        
		        eventThreadManager.invokeLater(new Runnable()
		        {
					public void run()
					{
						listener.bytesReady(data);
					}
				}, "UrlFileReader");
			}
			catch (Exception e)
			{
				Log.error("Failed to retrieve file.", e);
				notifyFailure(status, e);
			}
		}
		finally
		{
			// The connection is closed whether the read succeeded or not; a close failure is only
			// logged.
			if (response != null)
			{
				try
				{
					response.closeConnection();
				}
				catch (IOException e)
				{
					Log.warn("Failed to close file connection", e);
				}
			}
		}
    }

	private void notifyFailure(final int status, final Exception e)
    {
	    eventThreadManager.invokeLater(new Runnable()
	    {
			public void run()
			{
				listener.loadingFailed(status, e.getMessage());
			}
		}, "UrlFileReader.notifyFailure().");
    }
}
