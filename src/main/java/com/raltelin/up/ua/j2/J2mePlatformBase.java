package com.raltelin.up.ua.j2;

import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.event.UaUiEventThreadManager;
import com.raltelin.up.ua.common.platform.ConnectionFactory;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.ManagedDeviceContext;
import com.raltelin.up.ua.common.platform.Palette;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.PlatformBase;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.platform.UaPlatformI18n;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.util.DefaultLogger;
import com.raltelin.up.ua.common.util.UaLogAppender;
import com.raltelin.up.ua.j2.net.J2meNetworkConnectorFactory;
import com.raltelin.util.collection.WlCollectionFactory;
import com.raltelin.util.j2me.J2meTimer;

import java.util.Hashtable;

/**
 * Generic implementation of the Platform intended to be subclassed to
 * implement specific J2me platforms ( JVMs or JVM like things. ).
 */
public abstract class J2mePlatformBase extends PlatformBase
{
    /** Factory for handling network connections. */
    private final ConnectionFactory conFactory;
    
    
    /** Allows use to use a static connectorFactory. */
    private static J2mePlatformBase J2mePlatformInstance = null;

    


    /**
     * Initializes the class.
     */
    protected J2mePlatformBase(
            final ConnectionFactory connectionFactory,
            final UaUiPlatform.UiFactory frameFactory,
            final UaUiEventThreadManager.Provider nativeEventThread,
            final Persistor persistor,
            final Palette palette,
            final Device device, 
            final WlCollectionFactory collectionFactory,
            final UaPlatformI18n i18n,
            final UaMathUtils mathUtils,
            final Hashtable optionsMap,
            final PlatformBase.BackgroundState bgChangeNotifier,
            final ManagedDeviceContext managedDeviceContext)
    {
        // The base class always gets a new J2meNetworkConnectorFactory. The connectionFactory
        // argument is kept separately and is only reachable through getConnectorFactory.
        super( 
        	frameFactory,
            new J2meNetworkConnectorFactory() ,
            new J2meEventThreadManager( nativeEventThread ) , 
            persistor , 
            palette , 
            device , 
            collectionFactory , 
            i18n , 
            mathUtils , 
            optionsMap,
            true,
            false,
            bgChangeNotifier,
            managedDeviceContext
        	);
        this.conFactory = connectionFactory;
        // Only the first instance constructed is recorded. Later instances never replace it, so
        // getConnectorFactory keeps returning the first one's factory.
        if ( J2mePlatformInstance == null )
            J2mePlatformInstance = this;
        
        // route shared logger output to the standard streams
        UaLogAppender appender = new UaLogAppender(){
            @Override
            public void toOut( final String out )
            {
                System.out.println( out );
            }

            @Override
            public void toError( final String out )
            {
                System.err.println( out );
            }
        };
        // This runs on every construction, not only for the instance recorded above.
        DefaultLogger.setAppender( appender );
    }
    
    
    
    
    /**
     * Accessor for the connection factory. 
     */
    public static final ConnectionFactory getConnectorFactory()
    {
        // Throws NullPointerException if no J2mePlatformBase has been constructed yet.
        return J2mePlatformInstance.conFactory;
    }
    
    
    
    
    /**
     * Accessor for the J2me timer which is not part of the UA platform API.
     * @return  The J2me timer for the platform.
     */
    public static final J2meTimer getJ2meTimer()
    {
        EventThreadManager etmgr = 
            Platform.getInstance().getEventThreadManager();
        // The cast holds only while the installed platform's event thread manager is a
        // J2meEventThreadManager, as the constructor here supplies.
        return ( ( J2meEventThreadManager )etmgr ).getJ2meTimer();
    }
}
