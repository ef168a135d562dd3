package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.net.UaNetwork;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.PlatformBase;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.j2.J2mePlatformBase;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;
import com.raltelin.util.WlMeteredProgressListener;
import com.raltelin.util.http.HttpCookieUtils;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.J2meTimer;

/**
 * Used to create network connections.
 * 
 * @see PlatformBase.PlatformUaNetworkConnectionFactory
 */
public final class J2meNetworkConnectorFactory
    implements
        PlatformBase.PlatformUaNetworkConnectionFactory
{
    /** Factories for transport implementations used 
     * to create transport objects. */
    private final TransportFactory transportFactory = new TransportFactory();
    
    
    
    
    /**
     * Initializes the object.
     */
    public J2meNetworkConnectorFactory()
    {
    }
    

    
    
    /**
     * @see PlatformBase.PlatformUaNetworkConnectionFactory#createNetworkConnectionFromProperties(
     * 		UaNetwork.ConnectionContainer, ConnectionProperties) 
     */
    @Override
    public UaNetwork.Connection createNetworkConnectionFromProperties(
        final UaNetwork.ConnectionContainer connectionContainer ,
        final ConnectionProperties connectionProperties )
    {
        // The timer is looked up through the platform singleton on each call, so the platform must
        // be installed before connections are created.
        J2meTimer timer = 
            J2mePlatformBase.getJ2meTimer();
        
        // Transports created for this connection read exactly these connection properties.
        J2meUaNetworkConnection.Configuration config = 
            new J2meUaNetworkConnection.Configuration() {
                @Override
                public ConnectionProperties getConnectionProperties() {
                    return connectionProperties;
                }
        };
                            
        // All connections from this factory share one TransportFactory, so sticky session and TCP
        // dispatch state carry over between them.
        return new J2meUaNetworkConnection( 
            connectionContainer , this.transportFactory , timer , config );
    }
    
    
    
    /**
     * Used to store persistent connection properties state such as cookie
     * information.
     */
    public final class StickySessionProperties
        implements
            AbstractUaConnectionProperties.Listener
    {
        /**
         * Whether our connection properties have changed since we
         * had out cookie set reset.
         */
        private boolean propertiesHaveChangedSinceLastSaved;
        
        /**
         * Cookie set for the session.
         */
        private HttpCookieUtils.CookieSet cookieSet = new HttpCookieUtils.CookieSet();
        

        
        
        /**
         * Accessor for the cookie set used on the connection.
         * @return  The cookie set used to store connection cookies.
         */
        public HttpCookieUtils.CookieSet getCookieSet()
        {
            // Callers that keep this reference still hold the old set after a reset below.
            return this.cookieSet;
        }
        
        
        
        /**
         * @see AbstractUaConnectionProperties.Listener#connectionPropertiesChanged()
         */
        @Override
        public void connectionPropertiesChanged()
        {
            // Defer resetting the session until the properties are saved.
            this.propertiesHaveChangedSinceLastSaved = true;
        }
        
        
        
        /**
         * @see AbstractUaConnectionProperties.Listener#connectionPropertiesSaved()
         */
        @Override
        public void connectionPropertiesSaved()
        {
            // Cookies are dropped only when a change is followed by a save. Saving unchanged
            // properties keeps the session, and so do changes that are never saved.
            if ( this.propertiesHaveChangedSinceLastSaved )
            {
                // Dump the session once changed properties are saved.
                this.propertiesHaveChangedSinceLastSaved = false;
                this.cookieSet = new HttpCookieUtils.CookieSet();
            }
        }
    }



    /**
     * Factory that switches between TCP and HTTP transport protocols.
     */
    private final class TransportFactory
        implements
            J2meUaNetTransport.Factory
    {
        /** Session info that we know or don't know but either way
         * remember for the session. */
        private StickySessionProperties stickySessionPropertiesIfAny;

        /** Last TCP transport that get created if any. */
        private TcpJ2meUaNetTransport lastTcpTransportIfAny;


        
        /**
         * @see J2meUaNetTransport.Factory#create(J2meUaNetTransport.Configuration, WlMeteredProgressListener, J2meLogger)
         */
        @Override
        public J2meUaNetTransport create(
            final J2meUaNetTransport.Configuration config , 
            final WlMeteredProgressListener readProgressListener ,
            final J2meLogger logger )
        {
            // The option is read on every create, so a protocol change applies to the next
            // transport. Any value other than "HTTP", null included, gives TCP.
            String netProtocol = 
                Platform.getInstance().getOptions().getOption( "networkProtocol" );
            
            J2meUaNetTransport transport; 
            if ( "HTTP".equals( netProtocol ) )
            {
                // One StickySessionProperties is created lazily and registered only with the first
                // HTTP config's properties. Later configs are not registered.
                if ( stickySessionPropertiesIfAny == null )
                {
                    stickySessionPropertiesIfAny = new StickySessionProperties();
                    config.getConnectionProperties().addListener(
                        stickySessionPropertiesIfAny );
                }
                
                transport = new HttpJ2meUaNetTransport(
                    config ,
                    readProgressListener ,
                    stickySessionPropertiesIfAny );
            }
            else
            {
                Log.trace( "Creating a TCP J2me transport." );
                
                if ( lastTcpTransportIfAny != null )
                {
                    Log.trace( "Reusing dispatcher info from last "
                            + "TCP transport." );
                }
    
                // The first TCP transport gets null. Later ones take a snapshot from the previous
                // TCP transport, whether or not it is still in use.
                final TcpJ2meUaNetTransport.DispatchInfoCache dispatchCache =
                    ( lastTcpTransportIfAny == null ? 
                        null :
                        lastTcpTransportIfAny
                            .getDispatchInfoCacheSnapshot() );
                
                // HTTP creations leave this field untouched, so switching back to TCP still reuses
                // the older dispatch info.
                lastTcpTransportIfAny =
                    new TcpJ2meUaNetTransport(
                        config ,
                        readProgressListener ,
                        dispatchCache ,
                        logger );
                
                transport = lastTcpTransportIfAny;
            }
            
            return transport;
        }
        
    }



}
