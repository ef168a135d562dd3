/*
 * Walks a widget tree depth first and routes every widget kind to one shared hook,
 * performOperation. Containers and choices call the hook on themselves and descend into their
 * children or choices only when it returns false. Tables, simple widgets, buttons, images and mdd
 * widgets are treated as leaves that just receive the hook. The nested ForWidgetSearchByType uses
 * a true result to stop descending once it finds a widget of the requested class.
 */
package com.raltelin.up.ua.common.widget.visitor;

import com.raltelin.up.ua.common.widget.parser.ChoiceWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.ContainerWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.ImageWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.up.ua.common.widget.parser.SimpleWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;

public abstract class AbstractUniformWidgetVisitor implements WidgetAdapterVisitor
{
    public void visitContainer (ContainerWidgetAdapter container)
    {
        // A true result prunes the walk: this container's children are then not visited.
        if (!performOperation (container))
            visitChildren (container, this);
    }

    public void visitChoice (ChoiceWidgetAdapter choice)
    {
        if (!performOperation (choice))
        {
            for (int i = 0, numChoices = choice.getNumChoices (); i < numChoices; i++)
            {
                WidgetAdapter widget = choice.getChoice (i);
                widget.accept (this);
            }
        }
    }

    /**
     * Tables are leaves here, so this walk never visits their contents.
     */
    public void visitTable (TableWidgetAdapter table)
    {
        performOperation (table);
    }

    public void visitSimple (SimpleWidgetAdapter widget)
    {
        performOperation (widget);
    }

    public void visitButton (SimpleWidgetAdapter button)
    {
        performOperation (button);
    }

    public void visitImage (ImageWidgetAdapter widget)
    {
        performOperation (widget);
    }

    public void visitMdd (MddWidgetController widget)
    {
        performOperation (widget);
    }

    /**
     * Return true to stop the walk from descending below this widget; for leaf kinds the result is
     * ignored.
     */
    protected abstract boolean performOperation (WidgetAdapter widget);

    /**
     * Static and typed on the interface, so any visitor can descend into a container's children by
     * passing itself; each child dispatches back through its own accept.
     */
    public static final void visitChildren (ContainerWidgetAdapter container, WidgetAdapterVisitor visitor)
    {
        for (int i = 0, numChildren = container.getNumChildren (); i < numChildren; i++)
        {
            WidgetAdapter widget = container.getWidget (i);
            widget.accept (visitor);
        }
    }

    public static final class ForWidgetSearchByType extends AbstractUniformWidgetVisitor
    {
        private final Class widgetAdapterType;
        /**
         * Holds the first match found. Once set, it is never replaced, because every later check
         * returns true before testing the type.
         */
        private WidgetAdapter soughtWidgetIfAny;

        private ForWidgetSearchByType (Class widgetAdapterType)
        {
            this.soughtWidgetIfAny = null;
            // A null type is rejected up front, since isInstance is called on it for every widget
            // visited.
            if (widgetAdapterType == null)
                throw new IllegalArgumentException ();
            this.widgetAdapterType = widgetAdapterType;
        }

        public WidgetAdapter getSoughtWidgetIfAny ()
        {
            return soughtWidgetIfAny;
        }

        protected boolean performOperation (WidgetAdapter widget)
        {
            return checkWhetherWidgetHasBeenFound (widget);
        }

        public static WidgetAdapter findFirstIfAny (Class widgetAdapterType, FrameWidgetAdapter frameWidget)
        {
            ForWidgetSearchByType visitor = new ForWidgetSearchByType (widgetAdapterType);
            ContainerWidgetAdapter rootContainer = frameWidget.getContainer ();
            // Checks the root container directly before walking, so a matching root is returned
            // without calling frameWidget.accept.
            if (!visitor.checkWhetherWidgetHasBeenFound (rootContainer))
                frameWidget.accept (visitor);
            return visitor.getSoughtWidgetIfAny ();
        }

        private boolean checkWhetherWidgetHasBeenFound (WidgetAdapter widget)
        {
            final boolean isSoughtWidget;
            // After a match, every remaining widget also reports true, so no further subtrees are
            // entered. For example, when searching for ChoiceWidgetAdapter, once the first choice
            // is stored, later containers are not descended into.
            if (soughtWidgetIfAny != null)
                isSoughtWidget = true;
            else if (!widgetAdapterType.isInstance (widget))
                isSoughtWidget = false;
            else
            {
                this.soughtWidgetIfAny = widget;
                // We've found it, no need to keep going after all...
                isSoughtWidget = true;
            }
            return isSoughtWidget;
        }
    }
}
