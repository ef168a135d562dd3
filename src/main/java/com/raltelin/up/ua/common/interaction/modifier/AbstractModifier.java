/*
 * Lets a concrete modifier change either one widget of a frame or rows of a table in it, selected
 * by UI node IDs and a set of field path parameters. apply looks up the last node ID in the frame.
 * If a widget is found and its parameters match one in the set, applyToWidget runs. If none is
 * found, the second-to-last ID must name a table, and applyToTableRow runs once for each parameter
 * whose path lies under that table. Subclasses supply only these two hooks.
 */
package com.raltelin.up.ua.common.interaction.modifier;

import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;

/**
 * Base class for our modifiers.
 */
public abstract class AbstractModifier implements Modifier
{
    public AbstractModifier(String[] uiNodeIds, FieldPathParams[] paramSet)
    {
        this.uiNodeIds = uiNodeIds;
        this.paramSet = paramSet;
    }

    public final void apply(FrameWidgetAdapter frame)
    {
        // With no node IDs there is nothing to locate, so the frame is left unchanged.
        if (uiNodeIds == null || uiNodeIds.length == 0)
        {
            return;
        }
        String lastNodeId = uiNodeIds[uiNodeIds.length-1];
        WidgetAdapter widget = frame.getWidgetForNodeId(lastNodeId);

        if (widget != null)
        {
            if (isInParamSet(widget.getFieldPathParams()))
            {
                applyToWidget(widget);
            }
        }
        else
        {
            // No widget for the last node: it must be a row of the enclosing table
            if (uiNodeIds.length < 2)
            {
                // A missing widget can only be a table row when there is an enclosing node ID, so
                // a single unresolved ID is an error.
                throw new RuntimeException("Invalid modifier node IDs:" + lastNodeId);
            }
            String tableNodeId = uiNodeIds[uiNodeIds.length-2];
            widget = frame.getWidgetForNodeId(tableNodeId);
            // The instanceof test also fails when the lookup returned null, so a missing table and
            // a non-table node both throw.
            if (!(widget instanceof TableWidgetAdapter))
            {
                throw new RuntimeException("Could not find node:" + tableNodeId);
            }
            TableWidgetAdapter table = (TableWidgetAdapter)widget;

            int numParamsInSet = paramSet.length;
            for (int i = 0; i < numParamsInSet; i++)
            {
                FieldPathParams params = paramSet[i];
                // For example, a parameter under the table with last index 3 modifies row 3;
                // parameters outside the table are skipped, and several matches modify several
                // rows.
                if (table.getFieldPathParams().parentOf(params))
                {
                    int lastIndex = params.getLastIndex();
                    applyToTableRow(table, lastIndex);
                }
            }
        }
    }

    /**
     * Matches using ObjectUtil.refEquals against each entry and stops at the first hit; a null
     * parameter never matches.
     */
    protected boolean isInParamSet(FieldPathParams params)
    {
        boolean result = false;
        if (params != null)
        {
            int numParams = paramSet.length;
            for (int i = 0; i < numParams; i++)
            {
                if (ObjectUtil.refEquals(params, paramSet[i]))
                {
                    return true;
                }
            }
        }
        return result;
    }

    protected abstract void applyToWidget(WidgetAdapter widget);

    protected abstract void applyToTableRow(TableWidgetAdapter table, int rowIndex);

    private final String[] uiNodeIds;

    private final FieldPathParams[] paramSet;

}
