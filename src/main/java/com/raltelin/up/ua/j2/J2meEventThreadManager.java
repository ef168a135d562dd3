package com.raltelin.up.ua.j2;

import com.raltelin.up.ua.common.event.UaUiEventThreadManager;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.J2meTimer;

/**
 * Wraps a UaUiEventThreadManager and a J2meTimer with the platform
 * EventThreadManager interface used in the platform independent layers.
 */
public final class J2meEventThreadManager implements EventThreadManager
{
    /**
     * Don't output time between status reports to log.
     */
    private static final long TIME_BETWEEN_STATUS_LOGGING = -1;
    
    /** Wrapped implementation of the event thread. */
    private final UaUiEventThreadManager eventThreadManager;
    
    /** Timer used by timer interface. */
    private final J2meTimer j2meTimer;
    
    /** Uses wrapped timer to provide UaTimer interface. */
    private final J2meTimerAdapter uaTimer;
    
    /**
     * Initializes the object.
     * @param provider  The service provider for the event thread.
     */
    public J2meEventThreadManager( 
        final UaUiEventThreadManager.Provider provider )
    {
        // Checked before anything is built, so a null provider creates no thread manager or timer.
        if ( provider == null )
        {
            throw new IllegalArgumentException();
        }
        
        final J2meLogger logger = Log.getJ2meLogger();
        eventThreadManager = new UaUiEventThreadManager( logger , provider );
        // The timer takes the event thread manager, so that manager has to be constructed first.
        // The -1 turns off status logging.
        j2meTimer = J2meTimer.start( 
            logger , eventThreadManager , TIME_BETWEEN_STATUS_LOGGING );
        // A single adapter is built here, and getTimer always hands out this same instance.
        uaTimer = new J2meTimerAdapter( j2meTimer );
    }

    
    
    /**
     * Accessor for timer.
     * @return  The wrapped J2me timer.
     */
    public J2meTimer getJ2meTimer()
    {
        return j2meTimer;
    }



    /**
     * @see EventThreadManager#getTimer() 
     */
    @Override
    public UaTimer getTimer()
    {
        return uaTimer;
    }
    
    

    /**
     * @see EventThreadManager#invokeLater( Runnable, String ) 
     */
    @Override
    public void invokeLater( final Runnable run, final String name )
    {
        try
        {
            // Whatever runNowOrLater throws is logged and then passed on to the caller.
            eventThreadManager.runNowOrLater( run, name );
        }
        catch ( Exception ex )
        {
            Log.warn( "Failed to run runnable " + run, ex );
            if ( ex instanceof RuntimeException )
            {
                throw (RuntimeException) ex;
            }
            throw new RuntimeException( "Failed to run runnable " + run, ex );
        }
    }

    
    
    
    /**
     * This wraps a J2meTimer object with a UaTimer Platform specific 
     * interface.
     */
    private static final class J2meTimerAdapter implements UaTimer
    {
        /** J2me timer we wrap */
        private final J2meTimer wrappedTimer;
        
        
        
        /**
         * Initializes the object.
         * @param timer The J2me implementation timer that we wrap.
         */
        public J2meTimerAdapter( final J2meTimer timer )
        {
            // Rejecting null here means later scheduling calls never forward to a null timer.
            if ( timer == null )
            {
                throw new IllegalArgumentException();
            }
            
            this.wrappedTimer = timer;
        }





        /**
         * @see UaTimer#scheduleTask( Runnable, String, long )
         */
        @Override
        public UaTimer.Task scheduleTask(
            final Runnable task ,
            final String displayName ,
            final long runAfterDeltaMillis 
        )
        {
            // Each call wraps the returned J2me task in a new adapter object.
            return new TimerTask(
                wrappedTimer.scheduleTask(
                    task, displayName, runAfterDeltaMillis ));
        }
        
        
        
        
        /**
         * @see UaTimer#startShutdown()
         */
        @Override
        public void startShutdown()
        {
            wrappedTimer.startShutdown();
        }
        
        
        
        
        /**
         * Wraps a J2meTimer task with a UaTimer task. 
         */
        private static final class TimerTask implements UaTimer.Task
        {
            /** Task from J2me timer object we're wrapping. */
            private final J2meTimer.Task wrappedTask;
            
            
            
            
            /**
             * Initializes the object.
             * @param task  J2meTimer task that we wrap.
             */
            public TimerTask( final J2meTimer.Task task )
            {
                // The task is stored as given. Both methods below only forward to it.
                this.wrappedTask = task;
            }
            
            
            
            
            /**
             * @see UaTimer.Task#cancelIfNotAlreadyRun()
             */
            @Override
            public boolean cancelIfNotAlreadyRun()
            {
                return wrappedTask.cancelIfNotAlreadyRun();
            }

            
            
            
            /**
             * @see UaTimer.Task#getNextRunTime()
             */
            @Override
            public long getNextRunTime()
            {
                return wrappedTask.getNextRunTime();
            }
        }
    }





}
