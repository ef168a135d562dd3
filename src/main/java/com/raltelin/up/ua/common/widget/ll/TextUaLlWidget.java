package com.raltelin.up.ua.common.widget.ll;

import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

/**
 * An interface for a fine-level text UI element.  Currently it knows about things like the different constraints on 
 * text, such as password entry.
 */
public interface TextUaLlWidget extends UaLlWidget.Disableable {
    /**
     * Sets whether or not this is a password.  Only works on text widgets made for single lines of text.
     */
    public void setIsPassword(boolean isPassword);
    
    /**
     * Sets that this text must be a valid email address.  Only works on text widgets made for single lines of 
     * text.
     */
    public void setIsEmail(boolean isEmail);
    
    /**
     * Sets that this text must be numeric.  Only works on text widgets made for single lines of text.
     */
    public void setIsNumeric(boolean isNumeric);
    
    /**
     * Sets the maximum size of this text entry, in characters.
     */
    public void setMaxChars(int maxChars);
    
    /**
     * Gets whether or not this is a one-line text element.
     */
    public boolean getIsSingleLine();
    
    /**
     * Sets whether or not this is a one-line text element.
     */
    public void setIsSingleLine(boolean isSingleLine);
    
    /**
     * Request the focus to be set to this element. Used to explicitly control the sequence of text entry. 
     */
    public void requestFocus();
    
    /**
     * Sets this text element to be visible or not.
     */
    public void setVisible(boolean isVisible);
    
    /**
     * Tells the given direction that it should jump into this text field. A negative value indicates that this 
     * component is only 1 row, so the left most portion is painted. A positive value indicates that this 
     * component has multiple rows and goes into the last one so the cursor returns to the left most.
     */
    public int navigateHorizontally(int direction);
    
    /**
     * Sets the fonts, used to determine the widths and heights of text.
     */
    public void setFont(UaThemeAttrs.ForFont theme);
    
    /**
     * Is called on selection.
     */
    public void onSelection();
    
    /**
     * Sets the text.
     */
    public void setText(String text);
    
    /**
     * Gets the text.
     */
    public String getText();
    
    /**
     * Returns the width of the widest line of text.
     */
    public int getTextWidthOfWidestLine();
    
    /**
     * Gets the total height of all the lines of text for the given width, so that this widget and the higher 
     * level wrapper for text can grow based on the actual text size.
     */
    public int getTotalHeightOfLinesOfText(int width);
    
    /**
     * The listener which wants to be notified of change, null to indicate a listener is no longer interested.
     */
    public void setChangeListener(ChangeListener cl);
    
    /**
     * Notifies a text element that it has been focused or unfocused
     */
    public void onFocus(boolean isFocused);
    
    /**
     * Disables automatic (platform idiomatic) input; your app needs to handle the input itself.
     */
    public void disableAutomaticInput();
    
    /**
     * @param fiveWayNavInputListener The listener which the platform can notify when 5-way navigation input is received. 
     *      May be {@code null} to indicate that the listener is no longer interested.
     */
    public void setFiveWayNavInputListenerIfAny(UaInputMechanism.FiveWayNavInputListener fiveWayNavInputListener);
    
    /**
     * Sets the listener which is told when this component requests the focus.
     */
    public void setFocusRequestListener(FocusRequestListener focusRequestListener);
    
    /**
     * Interface which clients wishing to be "told" about text field changes can implement, and set as the 
     * change listener on this widget.
     */
    public interface ChangeListener {
        /**
         * Receives the text after the change. Since setChangeListener accepts null, callers of
         * this must first check that a listener is set.
         */
        public void handleChange(String newValue);
        
        /**
         * True when the field gains focus, false when it loses it.
         */
        public void handleFocusChange(boolean hasFocus);
    }
    
    /**
     * Interface which clients implement and specify on the {@link TextUaLlWidget} to listen for changes in the 
     * need to have the focus.
     */
    public interface FocusRequestListener {
        /**
         * Called when the text component asks for focus. The request carries no data, only the
         * fact that focus is wanted.
         */
        public void focusRequest();
    }
    
    /**
     * Sets the min value that is allowed to be entered.
     */
    public void setMinNumericValue(long minNumericValue);
    
    /**
     * Sets the max value that is allowed to be entered.
     */
    public void setMaxNumericValue(long maxNumericValue);
}
