/*
 * Abstract base for labeled widgets whose value area behaves as a button. The constructor passes
 * two fixed flags to LabeledUaHlWidget, plus a flag telling whether a value canvas exists. The
 * abstract on-screen component binds itself as the selection handler of that value widget, with a
 * default tap-animation highlighter. Press and release set the isDown field shared on the outer
 * widget and repaint, while subclasses decide what pointer and key selection do. Where the select
 * gesture differs from the menu gesture, a "Change Option" menu action calls the component's
 * onPointerSelect.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * Superclass for the widgets that act like buttons but have a value painted
 * on them.
 */
abstract class ButtonValueUaHlWidget extends LabeledUaHlWidget
    {
    public ButtonValueUaHlWidget(
        final Toolkit.WidgetSpec spec,
        final UaTheme uaTheme,
        final boolean hasValueCanvasIfAny)
        {
        // The second and third arguments are the same for every subclass; only the value-canvas
        // flag varies.
        super(
            spec,
            uaTheme,
            false,
            true,
            hasValueCanvasIfAny);
        } // end ButtonValueUaHlWidget constructor

    abstract class ButtonValueOnScreenComponent extends LabeledOnScreenComponent
        implements UaInputUtils.SelectionHandler
        {
        final ButtonValueUaHlWidget widget = ButtonValueUaHlWidget.this;

        /**
         * Focus is kept per component, so each new on-screen component starts without focus.
         */
        private boolean hasFocus;

        ButtonValueOnScreenComponent(
            final ContainerUaMlWidget parent,
            final UaLlUiPlatform.Painter valuePainter)
            {
            super(parent, valuePainter);

            final UaMlWidget valueWidget = getValueWidgetIfAny();

            // The selection handler and highlighter are bound only when a value widget exists.
            if (valueWidget != null)
                {
                final UaMlWidget.TapAnimationHighlighter highlighter =
                    new UaMlWidget.DefaultTapAnimationHighlighter(valueWidget);

                valueWidget.setSelectionHandler(this, highlighter);
                }
            }

        /////////////////////////////////////////
        // UaInputUtils.SelectionHandler implementation:
        /////////////////

        public void onDown(final int x, final int y)
            {
            // Press state lives on the outer widget, where getIsDown reads it, and a repaint shows
            // the change.
            widget.isDown = true;
            invalidate();
            }

        public void onUp(final int x, final int y)
            {
            widget.isDown = false;
            invalidate();
            }

        public abstract void onPointerSelect();

        public abstract void onKeySelect();

        public boolean getIsDown()
            { return widget.isDown; }

        final boolean getHasFocus()
            { return hasFocus; }

        protected final void setHasFocus(final boolean hasFocus)
            {
            this.hasFocus = hasFocus;
            } // end setHasFocus()

        ////////////////////////////////////////////
        // WidgetOnScreenComponent methods:
        /////////////////

        public int[] getScrollPostionsIfAny(final int viewportHeight)
            {
            // Delegates to the three-argument overload, passing 0 and viewportHeight as the extra
            // arguments.
            return getScrollPostionsIfAny(viewportHeight, 0, viewportHeight);
            }

        } // end class ButtonValueOnScreenComponent

    ////////////////////////////////////////////
    // UaHlWidget methods:
    /////////////////

    public final void addActionsToList(
        final UaMenuActionList actionList,
        final Toolkit.Widget descendantWithFocus)
        {
        // Add the widget's actions
        getActionProvider().addActionsToList(actionList, descendantWithFocus);

        // The extra menu entry is added only on platforms where select and menu are distinct
        // gestures; it is ranked -1, after page-specific actions.
        if (Platform.getInstance().isSelectGestureDistinctFromMenuGesture())
            {
            actionList.add(
                new Action()
                {
                public String getLabel()
                    { return "Change Option"; }

                public String getIconNameIfAny()
                    { return null; }

                /**
                 * Prioritize this action after the page-specific actions.
                 */
                public int getPriorityIfAny()
                    {
                    return -1;
                    }

                public void execute()
                    {
                    ((ButtonValueOnScreenComponent) getOnScreenComponentIfAny()).onPointerSelect();
                    } // end execute()
                });
            } // end if

        } // end addActionsToList()

    /**
     * Runs the action provider's default action and returns its result.
     */
    public final boolean executeDefaultAction()
        {
        return getActionProvider().executeDefaultAction();
        } // end executeDefaultAction()

    ////////////////////////////////////////////
    // UaCompositeWidget methods:
    /////////////////

    protected abstract String getButtonLabel();

    protected abstract boolean getEnablement();

    /**
     * Shared press flag, written by the on-screen component's onDown and onUp.
     */
    private boolean isDown = false;

    } // end class ButtonValueUaHlWidget
