/*
 * Tints a single widget, or a table row, with one RGB value. The color name is turned into that
 * value when the modifier is built.
 */
package com.raltelin.up.ua.common.interaction.modifier;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;

/**
 * "Color" the field or table row with a RGB value
 */
public class ColoringModifier extends AbstractModifier
{
    public ColoringModifier(String color, String[] uiNodeIds, FieldPathParams[] paramSet)
    {
        super(uiNodeIds, paramSet);
        // The palette lookup runs once here, and every later widget or row receives the same
        // stored int.
        rgb = Platform.getInstance().getPalette().rgbForColorName(color);
    }

    protected void applyToWidget(WidgetAdapter widget)
    {
        widget.setColor(rgb);
    }

    protected void applyToTableRow(TableWidgetAdapter table, int rowIndex)
    {
        table.setRowColor(rowIndex, rgb);
    }

    /**
     * Packed color value shared by applyToWidget and applyToTableRow.
     */
    private final int rgb;

}
