package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.net.ParsedUaProxyResponse;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.ua.proxy.common.UaProxyUrl;
import com.raltelin.util.WlMeteredProgressListener;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.http.HttpCookieUtils;

import java.io.IOException;

/**
 * J2me network transport that connects to the proxy over HTTP.
 */
public final class HttpJ2meUaNetTransport
    implements
        J2meUaNetTransport
{
	/** True once this transport has been closed. */
	private boolean hasBeenClosed = false;

    /** Configuration that controls connections. */
    private final Configuration config;
    
    /** Listener that gets network read progress updates. */
    private final WlMeteredProgressListener readProgressListener;
    
    /** Cookie storage object. */
    private final HttpCookieUtils.CookieSet cookieSet;

    
    
    
    /**
     * Initializes the object.
     * @param config    The configuration to use to connect.
     * @param readProgressListener    The listener to get networking progress
     *      updates.
     * @param stickySessionProps     Session properties supplying the cookie
     *      set used for requests.
     */
    public HttpJ2meUaNetTransport(
        final Configuration config,
        final WlMeteredProgressListener readProgressListener,
        final J2meNetworkConnectorFactory.StickySessionProperties stickySessionProps )
    {
        if ( config == null || readProgressListener == null )
        {
            throw new IllegalArgumentException();
        }
        
        this.config = config;
        this.readProgressListener = readProgressListener;
        // The cookie set is read once here. A later reset in the session properties reaches only
        // transports created after it.
        this.cookieSet = stickySessionProps.getCookieSet();
    }
    
    
    
    
    /**
     * @see J2meUaNetTransport#connect(ConnectProgressCallback)
     */
    @Override
    public void connect(
        final ConnectProgressCallback callback )
            throws ConnectionResult.ResultException
    {
    	// Every public operation checks the closed flag first.
    	checkStateAndThrowIfClosed();
    	
        if ( callback == null )
        {
            throw new IllegalArgumentException();
        }
        
        Log.debug( "Connecting over HTTP transport." );

        // If the callback returns false, no request is sent and connect returns without error.
        if ( callback.enteredAuthenticatingState() )
        {
            J2meUpsUaHttpClient httpClient = 
                createClient( "connect" );
            
            /*
             * Send initial request over http.  And read any errors.
             */
            try
            {
                ParsedUaProxyResponse parsedProxyResponse =
                    httpClient.sendMessageAndReceiveResponseIfAny( "" );

                Log.debug( "Received response to connect " 
                    + "request." );
                   
                //  Disconnection indicates a connection error.
                if ( parsedProxyResponse.isDisconnection() )
                {
                    // On a disconnection, the response data holds an encoded ConnectionResult, and
                    // that result becomes the thrown failure.
                    String encodedConnectionResult = 
                        parsedProxyResponse.getResponseData();
                    
                    throw new ConnectionResult.ResultException(
                    	ConnectionResult.fromEncodedString( 
                    		encodedConnectionResult ) );
                }
            }
            catch ( ConnectionResult.ResultException resultEx )
            {
            	// Just rethow... we're making sure we don't just fall through
            	// to the other exception handler
            	throw resultEx;
            }
            catch ( Exception ex )
            {
            	// here we wrap a generic exception in a result exception.
                throw new ConnectionResult.ResultException(
	               ConnectionResult.error( "Could not connect to server", ex ) );
            }
        }
    }
    



	/**
	 * @see J2meUaNetTransport#close()
	 */
	@Override
	public void close() throws IOException
	{
		// Only the flag changes here. No client is kept between requests, so nothing else needs
		// releasing.
		hasBeenClosed = true;
	}
	
	
	
	
    /**
     * @see J2meUaNetTransport#readMessageIfAnyOrBlock()
     */
    @Override
    public Document readMessageIfAnyOrBlock()
        throws 
            Exception
    {
    	checkStateAndThrowIfClosed();
    	
        /*
         * Poll the proxy with a keep-alive request.
         */
        J2meUpsUaHttpClient httpClient = 
            createClient( "keepAlive" );

        Log.debug( "Sending HTTP request to poll for a message." );
        // Every poll is a new HTTP request carrying the keepAlive parameter. The answer is either
        // a DAP message or just a keep-alive.
        ParsedUaProxyResponse dapMessageOrKeepAlive = 
            httpClient.sendMessageAndReceiveResponseIfAny( "" );
        
        Log.debug( "HTTP transport read received response (" 
            + dapMessageOrKeepAlive + ")." );
        
        final boolean isDapMessage = dapMessageOrKeepAlive.isDapMessage();
        if ( isDapMessage )
        {
            // Zero-byte progress is reported only for a DAP message. Keep-alive answers report
            // nothing.
            readProgressListener.progressMade( 0 );
        }
        

        // A keep-alive answer gives null, which the interface defines as no message read.
        return ( isDapMessage ? 
            dapMessageOrKeepAlive.getDapDocumentIfAny() : null );
    }

    
    
    
    /**
     * @see J2meUaNetTransport#sendMessage(String)
     */
    @Override
    public void sendMessage( final String messageString ) 
        throws Exception  
    {
    	checkStateAndThrowIfClosed();
    	
        if ( messageString == null )
        {
            throw new IllegalArgumentException();
        }
        
		// Only the first 15 characters are logged. Math.min keeps shorter messages from throwing.
		Log.debug( "Sending HTTP request for DAP" 
			+ " message " + messageString.substring( 0, 
				Math.min( 15, messageString.length() ) ) );
		
        J2meUpsUaHttpClient httpClient = 
            createClient( "dap" );        
        
        // The response is only logged and never returned to the caller.
        ParsedUaProxyResponse proxyResponse =
            httpClient.sendMessageAndReceiveResponseIfAny( messageString );
        
		Log.debug( "HTTP client sent message and got a (" 
			+ proxyResponse + ") response " );
    }

    
    
    
    /**
     * Creates a client that points at our configured connection.
     * @param requestParamToSetToTrue   Name of the request parameter to put
     *      in query parameters.  The kind used to trigger connect or dap.
     * @return  The instance of the configured client for our conneciton.
     */
    private J2meUpsUaHttpClient createClient( 
        final String requestParamToSetToTrue )
    {
        UaProxyUrl proxyUrl = 
            config.getConnectionProperties().computeProxyQueryUrl();
        
        // This parameter marks the kind of request: connect, keepAlive or dap.
        proxyUrl.addBooleanParameter( requestParamToSetToTrue );
        
		// The password is masked before the URL is written to the log.
		Log.trace( "Connecting to HTTP proxy (" + 
			config.getConnectionProperties().getUrlWithObfuscatedPassword( 
				proxyUrl.asString() ) + ")." );

        // Every client created by one transport shares that transport's cookie set.
        J2meUpsUaHttpClient httpClient = 
            new J2meUpsUaHttpClient( 
                proxyUrl.asString() ,
                readProgressListener,
                this.cookieSet
            );
        
        return httpClient;
    }
    
    
    
    
    /**
     * If this transport has been closed then throw an exception indicating
     * this.
     * @throws IllegalStateException thrown if this transport has been
     *		closed.
     */
    private void checkStateAndThrowIfClosed()
    {
    	if ( hasBeenClosed )
    	{
    		throw new IllegalStateException( "Connection has been closed." );
    	}
    }

}
