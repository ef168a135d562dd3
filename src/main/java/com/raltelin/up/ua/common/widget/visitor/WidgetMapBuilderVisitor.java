/*
 * Walks a frame's widget tree once without pruning, building lookups by UI node id and by field
 * path, lists of buttons, mdd widgets, tables and KPI widgets, and the first choice widget that
 * finishes its visit. createWidgetHash then turns the lists into typed arrays and passes them,
 * together with both maps as they are, into a FrameWidgetAdapter.WidgetHash. It therefore reflects
 * only what has been visited by the time it is called.
 */
package com.raltelin.up.ua.common.widget.visitor;

import com.raltelin.up.ua.common.app.kpi.UaKpiSpec;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.ButtonWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.ChoiceWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.up.ua.common.widget.parser.SimpleWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.util.collection.IntHashtable;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class WidgetMapBuilderVisitor extends AbstractUniformWidgetVisitor
{
    private final J2meHashMap nodeMap = new J2meHashMap ();
    private final IntHashtable fieldPathMap = Platform.getInstance ().getCollections ().createIntHashtable ();
    private final WlArrayList mddWidgets = new WlArrayList (5);
    private final WlArrayList tableWidgets = new WlArrayList (5);
    private final WlArrayList buttonWidgets = new WlArrayList (5);
    private final WlArrayList kpiWidgets = new WlArrayList (2);
    private ChoiceWidgetAdapter choiceWidgetSpecifyingPageStructureIfAny;

    public FrameWidgetAdapter.WidgetHash createWidgetHash ()
    {
        ButtonWidgetAdapter [] buttons = (ButtonWidgetAdapter []) buttonWidgets.toArray (new ButtonWidgetAdapter [buttonWidgets.getSize ()]);

        MddWidgetController [] mdd = (MddWidgetController []) mddWidgets.toArray (new MddWidgetController [mddWidgets.getSize ()]);

        TableWidgetAdapter [] tables = (TableWidgetAdapter []) tableWidgets.toArray (new TableWidgetAdapter [tableWidgets.getSize ()]);

        final UaKpiSpec [] kpiSpecs;

        // With no KPI widgets, kpiSpecs stays null rather than becoming an empty array, so the
        // hash receives null in that case.
        if (0 < kpiWidgets.getSize ())
            kpiSpecs = new UaKpiSpec [kpiWidgets.getSize ()];
        else
           kpiSpecs = null;

        if (kpiSpecs != null)
        {
            for (int i = 0; i < kpiSpecs.length; i++)
            {
                WidgetAdapter widget = (WidgetAdapter) kpiWidgets.get (i);
                // Each spec is built from the widget's label, KPI priority, field path and
                // severity field path, in the order the widgets were visited.
                kpiSpecs [i] = new UaKpiSpec (widget.getLabel (), widget.getKpiPriorityIfAny (), widget.getFieldPath (), widget.getSeverityFieldPathIfAny ());
            }
        }

        return new FrameWidgetAdapter.WidgetHash (nodeMap, fieldPathMap, buttons, mdd, tables, kpiSpecs, choiceWidgetSpecifyingPageStructureIfAny);
    }

    public void visitButton (SimpleWidgetAdapter button)
    {
        performOperation (button);
        buttonWidgets.add (button);
    }

    public void visitTable (TableWidgetAdapter tableWidget)
    {
        performOperation (tableWidget);
        tableWidgets.add (tableWidget);
    }

    public void visitMdd (MddWidgetController widget)
    {
        performOperation (widget);
        mddWidgets.add (widget);
        // performOperation has already mapped this widget when its field path is zero or above.
        // This put runs regardless of the value, so mdd widgets are keyed even when their path is
        // negative.
        fieldPathMap.put (widget.getFieldPath (), widget);
    }

    public void visitChoice (ChoiceWidgetAdapter choiceWidget)
    {
        // The choices are visited before this widget is recorded, so with nested choices the inner
        // one is stored first. For example, if choice A contains choice B, B is kept and A only
        // triggers the warning.
        super.visitChoice (choiceWidget);
        if (this.choiceWidgetSpecifyingPageStructureIfAny != null)
            Log.warn ("Found two choice widgets near top of frame.");
        else
            this.choiceWidgetSpecifyingPageStructureIfAny = choiceWidget;
    }

    protected boolean performOperation (WidgetAdapter widget)
    {
        String nodeId = widget.getUiNodeId ();
        if (nodeId != null)
            nodeMap.put (nodeId, widget);
        int fieldPath = widget.getFieldPath ();
        // Only field paths of zero or above go into the map.
        if (0 <= fieldPath)
            fieldPathMap.put (fieldPath, widget);
        // A KPI priority of 1 or more marks a KPI widget; zero or negative leaves it out.
        if (1 <= widget.getKpiPriorityIfAny ())
            kpiWidgets.add (widget);
        // Always false, so the walk reaches every widget and all lookups are complete.
        return false;
    }
}
