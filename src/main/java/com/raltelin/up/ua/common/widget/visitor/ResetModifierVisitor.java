/*
 * Calls resetModifiers on every widget the walk reaches and never prunes, so containers and
 * choices are reset along with all their descendants.
 */
package com.raltelin.up.ua.common.widget.visitor;

import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;

public final class ResetModifierVisitor extends AbstractUniformWidgetVisitor
{
    protected boolean performOperation (WidgetAdapter widget)
    {
        widget.resetModifiers ();
        return false;
    }
}
