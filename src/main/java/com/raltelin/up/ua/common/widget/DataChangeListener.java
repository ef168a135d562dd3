package com.raltelin.up.ua.common.widget;

/**
 * Data change on an {@link com.raltelin.up.ua.common.platform.Toolkit.Widget}.
 */
public interface DataChangeListener {

    /**
     * Called after data has changed on a widget.
     */
    public void dataChanged();
    
}
