package com.raltelin.up.ua.common.request;

/**
 * The synchronization state of a UaOffContinuum.
 * 
 * This object provides client code a mechanism for learning whether or not the
 * UaOnContinuum is currently synchronizing, as well as listening to changes in
 * the state of synchronization.
 * 
 */
public
interface UaSyncState
{
    public
    interface Listener
    {
        /**
         * Invoked upon commencement of a new synchronization.
         */
        public
        void
        handleSyncStarted();

        public
        void
        handleSyncComplete();
    }

    /**
     * Base for listeners that care only about completion. The start notification is ignored.
     */
    public
    abstract class CompletionListener
        implements Listener
    {
        @Override public
        void
        handleSyncStarted()
        {
            // Left as a NOP intentionally.
        }

        @Override public abstract
        void
        handleSyncComplete();
    }

    /**
     * Adds a new Listener.
     */
    public
    void
    addListener(final Listener  listener);
}
