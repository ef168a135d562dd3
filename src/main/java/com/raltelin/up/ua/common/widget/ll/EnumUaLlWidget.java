package com.raltelin.up.ua.common.widget.ll;

/**
 * Single-choice widget over string options. Every index refers to the array last passed to
 * setOptions, so replacing the options changes what an index means.
 */
public interface EnumUaLlWidget extends UaLlWidget {
    /**
     * Interface which clients wishing to be "told" about selection changes can implement, and set as the 
     * selection change listener listener on this widget.
     */
    public interface SelectionChangeListener {
        /**
         * Notifies the listener of a change in selection.
         * 
         * @param optionIndex The index of the new selection's selected option. If this is invalid, then the 
         *      selection has actually been removed.
         */
        public void handleSelection(int optionIndex);
    }

    /**
     * Asks for the selection input dialog to be displayed.
     */
    public void showDialog();
    
    /**
     * Sets the options.
     * 
     * @param values An array containing the possible form values for the enumerated type.
     */
    public void setOptions(String[] values);
    
    /**
     * Sets the selected option.
     * <p>
     * Providing an invalid index (e.g. -1) will have the effect of removing the selection.
     * 
     * @param selectedIndex The index of the selected entry.
     */
    public void setSelectedOptionIndex(int selectedIndex);
    
    /**
     * Gets the index of the selected option.
     * <p>
     * If no option is selected (a valid situation if a prompt is displayed in the absence of any option 
     * selection), this method may either return an invalid index (e.g. -1) or it may throw an exception.
     * 
     * @return The index of the selected option.
     * @throws RuntimeException If no option is selected and this implementation uses exceptions to indicate 
     *      non-selection.
     */
    public int getSelectedOptionIndexIfAny();
    
    /**
     * Sets the prompt text.
     * 
     * @param promptText The text to display whenever the user has not yet made a selection.
     */
    public void setPrompt(String promptText);

    /**
     * Listener indexes may be invalid, which signals a removed selection, so range-check them
     * before indexing the options.
     */
    public void setSelectionChangeListener(SelectionChangeListener listener);
}
