/*
 * Posts a string message over HTTP to one server URL and turns the reply into a
 * ParsedUaProxyResponse. The constructor splits the URL into host and path. Before each request,
 * host and path pick the Cookie header from the caller's cookie set. After each request, they are
 * used to parse any Set-Cookie header, whose AWSELB and wl-app-session cookies are handed back to
 * that set. A reply is accepted only with status 200, content type application/octet-stream and a
 * positive content length. Its body goes to the DOM builder, which gets the progress listener only
 * for bodies of 1024 bytes or more.
 */
package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.net.ParsedUaProxyResponse;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.ua.j2.J2meDomBuilder;
import com.raltelin.up.ua.j2.J2mePlatformBase;
import com.raltelin.util.WlMeteredProgressListener;
import com.raltelin.util.http.HttpCookieUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client of the UPS UP server.  This class is not thread safe.
 */

public final class J2meUpsUaHttpClient
{
    /**
     * The full URL as given; its first five characters, compared ignoring case with "https", also
     * decide which cookies addOrReplaceCookies keeps.
     */
    private final String serverUrl;
    private final WlMeteredProgressListener progressListener;
    private final String requestHost;
    private final String requestPath;
    /**
     * Supplied by the caller and read and updated on every send; the constructor does not check it
     * for null, so a null set only fails at the first send.
     */
    private final HttpCookieUtils.CookieSet cookieSet;

    /**
     * @return the received response, never <code>null</code>.
     */

    public ParsedUaProxyResponse sendMessageAndReceiveResponseIfAny(String message) throws Exception
    {
    	Log.trace("J2meUpsUaHttpClient.send()");
    	
    	if (message == null)
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	UaHttpResponse response = null;
    	OutputStream out = null;
    	InputStream in = null;
    	ParsedUaProxyResponse parsedProxyResponse;
    	try
    	{
    		long timeBeforeSend = System.currentTimeMillis();
    	
    		UaHttpRequest request = J2mePlatformBase.getConnectorFactory().createHttpRequest(serverUrl);
    		// Uses the platform default encoding; Content-Length counts these bytes, not
    		// characters, so it matches exactly what is written.
    		byte[] messageBytes = message.getBytes();
    		int msgLength = messageBytes.length;
    		request.setMethod("POST");
    		request.setHeader("Content-Length", new StringBuffer().append(msgLength).toString());
    		// Chooses cookies that apply to this host, path and the current time; null means none
    		// apply, and then no Cookie header is set.
    		String cookieHeaderIfAny = cookieSet.getCookieHeaderValue(requestHost, requestPath, System.currentTimeMillis());
    		if (cookieHeaderIfAny != null)
    		{
        		request.setHeader("Cookie", cookieHeaderIfAny);
        		Log.trace("Request Cookie header sent.");
    		}
    		else
    		{
        		Log.trace("No Cookie header sent in request.");
    		}
    		
    		request.assertRequestWillHaveBody();
    		
        	out = request.getOutputStream();
        	out.write(messageBytes);
            out.flush();
            // Closed here so the body is complete before the response is requested; the finally
            // block closes it again.
            out.close();
            
            response = request.createResponse();

        	int statusCode = response.getResponseCode();
        	Log.debug(new StringBuffer("HTTP status code (").append(statusCode).append(").").toString());
            // Any other status, redirects included, becomes an IOException carrying the code and
            // message, which the catch below logs and rethrows.
            if (statusCode != 200) 
            {
                throw new IOException(
                		new StringBuffer("HTTP request failed with code (")
                		.append(response.getResponseCode()).append(") ")
                		.append(response.getResponseMessage())
                		.toString());
            }

            in = response.openInputStream();

            long timeAfterSend = System.currentTimeMillis();
            Log.trace(new StringBuffer("J2meHttpClient time to send ").append(timeAfterSend - timeBeforeSend).append("ms.").toString());

            Log.trace(response.getResponseMessage() != null ? new StringBuffer("Http response '").append(response.getResponseMessage()).append("'").toString() : "No HTTP response message.");

            String contentType = response.getContentType();
            // Compared exactly, so a null type or one with parameters such as a charset suffix is
            // rejected.
            if (!"application/octet-stream".equals(contentType))
            {
            	throw new IOException(new StringBuffer("Wrong content type (").append(contentType).append(").").toString());
            }
            
            // An unknown length (for example -1) or zero is rejected just below, so the builder
            // always gets a positive byte count.
            int contentLength = (int)response.getContentLength();
            Log.trace(new StringBuffer("Response content length ").append(contentLength).append(" bytes.").toString());
            if (contentLength <= 0)
            {
            	throw new Exception(new StringBuffer("Unexpected content length (").append(contentLength).append(").").toString());
            }
            
            // Only the single value returned for this header name is parsed.
            String setCookieValueIfAny = response.getHeaderField("Set-Cookie");
            if (setCookieValueIfAny != null)
            {
            	addOrReplaceCookies(setCookieValueIfAny);
        		Log.trace("Response Set-Cookie received.");
            }
            else
            {
        		Log.trace("No Set-Cookie received in response.");
            }
            
            boolean useProgressListenerWhileReading;
            // Bodies of 1024 bytes or more report progress while being read; smaller ones are read
            // without the listener.
            if (contentLength >= 1024)
            {
            	useProgressListenerWhileReading = true;
            }
            else
            {
            	useProgressListenerWhileReading = false;
            }

            Document responseDoc = J2meDomBuilder.createDocumentAndConsumeBytes(
            		in, 
            		contentLength, 
            		useProgressListenerWhileReading ? progressListener : null);
            parsedProxyResponse = ParsedUaProxyResponse.parse(responseDoc);
            
            // For a DAP message with a small body the listener saw nothing during reading, so
            // progress is reported once here as 0.0f.
            if (parsedProxyResponse.isDapMessage()  &&  !useProgressListenerWhileReading)
            {
            	progressListener.progressMade(0.0f);
            }
    	}
    	catch (Exception e)
    	{
            // Every failure is logged with the URL and rethrown unchanged, so callers see the
            // original exception.
            Log.warn(new StringBuffer("Error occurred sending message to URL (").append(serverUrl).append(").").toString(), e);
            throw e;
    	}
    	finally
    	{
    		// The nested finally blocks make sure the input stream and the connection are still
    		// closed when an earlier close throws; only IOException from closing is logged and
    		// dropped.
    		try
    		{
    			try
    			{
    				if (out != null)
    				{
    					out.close();
    				}
    			}
    			finally
    			{
    				try
    				{
    					if (in != null)
    					{
    						in.close();
    					}
    				}
    				finally
    				{
    					if (response != null)
    					{
    						response.closeConnection();
    					}
    				}
    			}
    		}
    		catch (IOException e)
    		{
    			Log.error(new StringBuffer("Error closing connection to ").append(serverUrl).toString());
    		}
    	}
    	
    	// Reached only when the try block completed, so parsedProxyResponse is always assigned
    	// here.
    	return parsedProxyResponse;
	}

    /**
     * @param setCookieValueIfAny value of a Set-Cookie header.
     */

	private void addOrReplaceCookies(String setCookieValueIfAny)
	{
		// Keeps only AWSELB and wl-app-session cookies whose secure flag matches the URL scheme,
		// places them in a two-slot array in the order first seen, and passes the whole array,
		// with any unfilled slot left null, to the cookie set.
		final String WL_APP_SESSION_COOKIE = "wl-app-session";
		final String AWSELB_COOKIE = "AWSELB";
		HttpCookieUtils.Cookie[] cookies = HttpCookieUtils.parseSetCookieHeaderValue(
				Log.getJ2meLogger(), // Note: J2me specific!
				setCookieValueIfAny, 
				requestHost, 
				requestPath);

		HttpCookieUtils.Cookie[] sessionCookies = new HttpCookieUtils.Cookie[2];
		
		boolean isSecure = "https".equals(serverUrl.substring(0, "https".length()).toLowerCase());
		int indexForAwselbCookie = -1;
		int indexForAppSessionCookie = -1;
		int numFoundCookies = 0;
		
		for (int i = 0; i < cookies.length; ++i)
		{
			String name = cookies[i].getName();
			
			if (isSecure == cookies[i].getIsSecure())
			{
				// Our cookie can only match a cookie with the same kind of security attribute.
				
				int foundCookieIndex = -1;
				
				// Each name gets a slot the first time it appears and reuses it later, so the last
				// duplicate wins. numFoundCookies counts every match: with AWSELB, wl-app-session,
				// AWSELB the slots are 0, 1, 0, the count reaches 3, and the warning fires.
				if (AWSELB_COOKIE.equals(name))
				{
					if (indexForAwselbCookie == -1)
					{
						indexForAwselbCookie = numFoundCookies;
					}
					foundCookieIndex = indexForAwselbCookie;
					++numFoundCookies;
				}
				else if (WL_APP_SESSION_COOKIE.equals(name))
				{
					if (indexForAppSessionCookie == -1)
					{
						indexForAppSessionCookie = numFoundCookies;
					}
					foundCookieIndex = indexForAppSessionCookie;
					++numFoundCookies;
				}
				
				if (foundCookieIndex != -1)
				{
					if (numFoundCookies > sessionCookies.length)
					{
						Log.warn("Set-Cookie contains duplicate cookies.");
					}
					
					sessionCookies[foundCookieIndex] = cookies[i];
					Log.trace(new StringBuffer("Adding or replacing cookie: ").append(name).toString());
				}
			}
		}
		
		String didntFindCookie = "Didn't find expected cookie in response: ";
		// Missing cookies only cause warnings; the array is still stored with a null in that slot.
		if (indexForAwselbCookie == -1)
		{
			Log.warn(new StringBuffer(didntFindCookie).append(AWSELB_COOKIE).toString());
		}
		if (indexForAppSessionCookie == -1)
		{
			Log.warn(new StringBuffer(didntFindCookie).append(WL_APP_SESSION_COOKIE).toString());
		}
		
		cookieSet.setCookies(sessionCookies);
    }

	/**
	 * @param urlStr the end point of the connection.
	 */

	public J2meUpsUaHttpClient(String urlStr, WlMeteredProgressListener progressListener, HttpCookieUtils.CookieSet cookieSet)
	{
		// The cookie set is not checked here; the progress listener must be present.
		if (urlStr == null  ||  progressListener == null)
		{
			throw new IllegalArgumentException();
		}
		
		this.serverUrl = urlStr;
		this.progressListener = progressListener;
		this.cookieSet = cookieSet;
		
		int colonSlashSlashIndex = urlStr.indexOf("://");
		
		if (colonSlashSlashIndex == -1)
		{
			 throw new IllegalArgumentException();
		}
		
		int hostStartIndex = colonSlashSlashIndex + "://".length();
		int slashAfterHostIndex = urlStr.indexOf('/', hostStartIndex);

		if (slashAfterHostIndex == -1)
		{
			 throw new IllegalArgumentException();
		}
		
		requestHost = urlStr.substring(hostStartIndex, slashAfterHostIndex);
		requestPath = urlStr.substring(slashAfterHostIndex);
	}
}
