package com.raltelin.up.ua.common.app;

/**
 * Interface for tracking a state transition and being notified when it 
 * completes.
 */
public interface UaModelStateTransition {
    
    public void addListener(Listener listener);
    
    public boolean isInTransition();
    
    /**
     * Callback interface used to be notified when transition is completed.
     */
    public interface Listener {
        /**
         * Called when the transition ends; succeeded reports the outcome.
         */
        public void transitionCompleted(boolean succeeded);
    }
}
