package com.raltelin.up.ua.common.widget.ll;

/**
 * A "calendar." This hides a lot of complexity around what's better off exposed as a widget level control and not
 * delegated to the window manager.
 */
public interface CalendarUaLlWidget extends UaLlWidget {
    /**
     * Asks for the date/time popup, if any, to be displayed.
     */
    void showDialog();
    
    /**
     * Interface which clients wishing to be "told" about calendar changes can implement, and set as the change 
     * listener on this widget.
     */
    public interface ChangeListener {
        /**
         * No value is passed. The listener is only told that the calendar changed.
         */
        public void handleChange();
    }
}
