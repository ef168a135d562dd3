/*
 * Marks a single widget, or a table row, as emphasized, with no value to configure.
 */
package com.raltelin.up.ua.common.interaction.modifier;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;

/**
 * Emphasize the field or table row
 */
public class EmphasisModifier extends AbstractModifier
{
    public EmphasisModifier(String[] uiNodeIds, FieldPathParams[] paramSet)
    {
        super(uiNodeIds, paramSet);
    }

    protected void applyToWidget(WidgetAdapter widget)
    {
        widget.setEmphasized(true);
    }

    protected void applyToTableRow(TableWidgetAdapter table, int rowIndex)
    {
        // The table decides how a row is emphasized; only the row index is passed.
        table.setRowEmphasis(rowIndex);
    }
}
