/*
 * Declares one callback per widget kind, so a visitor can handle each kind differently while
 * walking the tree.
 */
package com.raltelin.up.ua.common.widget.visitor;

import com.raltelin.up.ua.common.widget.parser.ChoiceWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.ContainerWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.ImageWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.up.ua.common.widget.parser.SimpleWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;

public abstract interface WidgetAdapterVisitor
{
    void visitContainer (ContainerWidgetAdapter container);

    void visitChoice (ChoiceWidgetAdapter choice);

    void visitTable (TableWidgetAdapter table);

    void visitSimple (SimpleWidgetAdapter widget);

    /**
     * Buttons share the SimpleWidgetAdapter parameter with visitSimple. A separate method lets a
     * visitor treat them apart, as WidgetMapBuilderVisitor does by collecting them.
     */
    void visitButton (SimpleWidgetAdapter button);

    void visitImage (ImageWidgetAdapter widget);

    void visitMdd (MddWidgetController widget);
}
