package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.WlMeteredProgressListener;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meLogger;

import java.io.IOException;

/**
 * Transport used to exchange messages with the proxy.
 */
public interface J2meUaNetTransport
{    
	/**
	 * Closes the transport.  Once a transport has been closed, it can no
	 * longer be used.
	 * @throws IOException thrown if the close on the transport does result in
	 *		an IOException. 
	 */
	void close() throws IOException;

	
	
	
	/**
	 * Connect to the proxy.
	 * 
	 * @param connectCallback the callback that allows us to notify interested
	 *		parties as to the state of the connection.
	 * @throws ResultException thrown if the connection information was bad
	 *		or if the network layer encounters a problem... etc.  
	 */
	void connect( ConnectProgressCallback connectCallback )
		throws ConnectionResult.ResultException;
	
    


    /**
     * Writes the specified message string to the Proxy.
     * @param message The message to write to the server.
     * @throws Exception    If there's an exception while sending
     *      to the proxy.
     */
    public void sendMessage( final String message )
        throws Exception;

    
    
    
    /**
     * Blocks waiting for a message.
     * @return  A dom document of the recieved message. null if none read.
     * @throws Exception    If there's some issue receiving the response from
     *      the proxy.
     */
    public Document readMessageIfAnyOrBlock()
        throws Exception;

    
    
    
    /**
     * Factory interface used to create a transport given a configuration.
     */
    public interface Factory
    {
        /**
         * @param config    Configuration to use to configure the transport.
         * @param readProgressListener      The listener to send all read 
         *      progress to.
         * @param logger Logger to receive log output.
         * @return  The fully configured transport object.
         */
        public J2meUaNetTransport create(
            final Configuration config,
            final WlMeteredProgressListener readProgressListener,
            final J2meLogger logger );
    }
    
    
    
    
    /**
     * Configuration of a transport implementation, given as connection
     * properties.
     */
    public interface Configuration
    {
        /**
         * @return  The connection properties for the transport.
         */
        public ConnectionProperties getConnectionProperties();
    }






    /**
     * Interface used by transport implementations to notify
     * of progress in connection phase.
     */
    public interface ConnectProgressCallback
    {
        /**
         * Called when the the connection is authenticating.
         * @return  true iff the connection should continue.
         */
        public boolean enteredAuthenticatingState();
    }



}
