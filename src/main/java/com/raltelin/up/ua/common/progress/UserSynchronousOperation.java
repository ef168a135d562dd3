package com.raltelin.up.ua.common.progress;

/**
 * This class is used by the UiPlatform to show progress indicators for operations
 * that user initiates and we are performing them "synchronously" (waiting for them
 * to complete) because the user wants the data.
 */
public interface UserSynchronousOperation
{
    
    /**
     * Called whenever getDisplayMessage would return different text.
     */
    public interface Listener
    {
        public void displayMessageChanged();
    }
    	
    public void setListener(Listener listener);
    
    /**
     * @return If the operation is in progress returns the text string that should be shown 
     * to the user to tell them what's happening.
     */
    public String getDisplayMessage();
    
    public abstract class WithMutableMessage implements UserSynchronousOperation
    {
        private Listener listener;
        
        public void setListener(Listener listener)
        {
            // A null argument is ignored, so a listener that is already set stays set.
            if (listener != null)
            {
                this.listener = listener;
            }
        }
        
        /**
         * Subclasses call this after they change their message. It does nothing until a listener
         * has been set.
         */
        protected final void fireMessageChanged()
        {
            if (listener != null)
            {
                listener.displayMessageChanged();
            }
        }
        
        public abstract String getDisplayMessage();
    }
    
    public final class WithFixedMessage implements UserSynchronousOperation
    {
        
        private final String displayMessage;
        
        public WithFixedMessage(String displayMessage)
        {
            this.displayMessage = displayMessage;  
        }  
        
        public String getDisplayMessage()
        {
            return displayMessage;
        }
        
        /**
         * The message never changes, so there is nothing to report and the listener is not stored.
         */
        public void setListener(Listener listener)
        {          
        }  
    }
}
