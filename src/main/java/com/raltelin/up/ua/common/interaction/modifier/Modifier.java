package com.raltelin.up.ua.common.interaction.modifier;

import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;

/**
 * A modification applied to the widgets of a frame.
 */
public interface Modifier
{
    /**
     * Implementations find their targets among this frame's widgets.
     */
    void apply(FrameWidgetAdapter frame);
}
