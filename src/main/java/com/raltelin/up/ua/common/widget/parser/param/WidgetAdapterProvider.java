/*
 * Mutable holder that lets objects built before their widget exists read its adapter later. The
 * adapter is null until set, and null is rejected, so once set it stays non-null, though it may be
 * replaced.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;

final class WidgetAdapterProvider
{
    private WidgetAdapter widgetAdapterIfSet = null;
    
    public WidgetAdapter getWidgetAdapterIfSet()
    {
        return this.widgetAdapterIfSet;
    }
    
    public void setWidgetAdapter(WidgetAdapter widgetAdapter)
    {
        if (widgetAdapter == null)
        {
            throw new IllegalArgumentException();
        }
        this.widgetAdapterIfSet = widgetAdapter;
    }
}
