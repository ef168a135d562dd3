package com.raltelin.up.ua.common.widget.ll;

/**
 * Superinterface for widgets that may be low-level/platform applicable (to differing degrees of platform). 
 */
public interface UaLlWidget {
    /**
     * Sets the "frame" for this widget, ie, it's size and position.
     * 
     * @param x The x-coordinate for this widget, in container-relative pixels.
     * @param y The y-coordinate for this widget.
     * @param width The width, in pixels.
     * @param height The height, in pixels.
     */
    public void setFrame(int x, int y, int width, int height);  
    
    /**
     * Tell the widget that what parts of it will need to get painted so it can repaint.
     */
    public void invalidate(int x, int y, int width, int height);
    
    /**
     * Dispose of any native resources.
     */
    public void dispose();
    
    /**
     * Should be implemented by components which can be enabled and disabled.
     */
    public interface Disableable extends UaLlWidget {
        /**
         * True enables the widget and false disables it. Text widgets extend this interface, so
         * they support both states.
         */
        public void setEnablement(boolean isEnabled);
    }

}
