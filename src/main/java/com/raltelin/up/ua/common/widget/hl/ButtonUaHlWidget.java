/*
 * Implements a push-button widget whose look and size come from a ButtonRenderer supplied by the
 * widget spec. The widget passes itself as the Toolkit.ButtonState to that renderer factory, so
 * the renderer can query enablement, focus and pressed state. An on-screen component created by
 * setOnScreen owns a canvas painted by that renderer, and it gets its preferred size from the
 * renderer too. Press and release update isDown and repaint. Selection runs the spec's button
 * action only while the button is enabled, and leaving the screen clears focus and the component
 * reference.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

public final class ButtonUaHlWidget extends NotLabeledUaHlWidget
    implements Toolkit.Button, Toolkit.ButtonState
    {
    private final Toolkit.ButtonRenderer buttonRenderer;
    private final Toolkit.ButtonWidgetSpec spec;

    /**
     * Used to properly paint the button's focus state when the hardware down 'key' is pressed.
     */
    private boolean isDown = false;

    /**
     * Whether the button currently has focus.
     */
    private boolean hasFocus = false;

    private boolean isEnabled = true;
    private ButtonOnScreenComponent onScreenComponentIfAny; // null while offscreen.

    public ButtonUaHlWidget(
        final Toolkit.ButtonWidgetSpec buttonWidgetSpec,
        final UaTheme uaTheme)
        {
        super(buttonWidgetSpec, uaTheme);

        // The renderer is created once, with this widget as its state source and with the button
        // attributes for the nesting level at construction time.
        buttonRenderer = buttonWidgetSpec.getButtonRenderer(this, getButtonAttrs());
        spec = buttonWidgetSpec;
        } // end ButtonUaHlWidget constructor

    ////////////////////////////////////////
    // Button impl:
    /////////////////

    public UaLlUiPlatform.Painter getButtonPainter()
        { return buttonRenderer; }

    /**
     * Recomputed on every call from the current nesting depth in bordered containers.
     */
    public UaThemeAttrs.ForButtonField getButtonAttrs()
        {
        return
            getUaTheme().getAttrs().getForButton(AbstractUaHlWidget.getNestingLevelInBorderedContainers(this));
        } // end getButtonAttrs()

    ////////////////////////////////////////////
    // UaHlWidget impl and API:
    /////////////////

    public void setEnablement(final boolean isEnabled)
        {
        // Only a real change is stored and forwarded to the on-screen component, if there is one.
        if (this.isEnabled != isEnabled)
            {
            this.isEnabled = isEnabled;
            if (onScreenComponentIfAny != null)
                onScreenComponentIfAny.setEnablement(isEnabled);
            }
        } // end setEnablement()

    /**
     * Unlike the checkbox, the button adds no extra menu entry; it only contributes the actions of
     * its action provider.
     */
    public final void addActionsToList(
        final UaMenuActionList actionList,
        final Toolkit.Widget descendantWithFocus)
        {
        // Add the widget's actions
        getActionProvider().addActionsToList(actionList, descendantWithFocus);
        }

    public WidgetOnScreenComponent getOnScreenComponentIfAny()
        { return onScreenComponentIfAny; }

    // Button state API:

    public boolean getEnablement()
        { return isEnabled; }

    /**
     * Alias of getEnablement that satisfies the ButtonState interface read by the renderer.
     */
    public boolean getIsEnabled()
        { return getEnablement(); }

    public boolean getHasFocus()
        { return hasFocus; }

    public boolean getIsDown()
        { return isDown; }

    ////////////////////////////////////////
    // Container impl:
    /////////////////

    protected WidgetOnScreenComponent setOnScreen(
        final ContainerUaMlWidget parent)
        {
        // The component is remembered so that enablement changes can reach it while it is on
        // screen.
        onScreenComponentIfAny = new ButtonOnScreenComponent(parent);
        return onScreenComponentIfAny;
        } // end setOnScreen()

    /////////////////////////////////
    // ButtonOnScreenComponent class:
    /////////////////

    private final class ButtonOnScreenComponent extends NotLabeledOnScreenComponent
        implements UaInputUtils.SelectionHandler
        {
        final ButtonUaHlWidget widget = ButtonUaHlWidget.this;

        private final LwUaMlWidget canvasWidget;

        ButtonOnScreenComponent(final ContainerUaMlWidget parent)
            {
            // After the super call, the constructor adds a canvas to the parent, paints it with
            // the spec's renderer, binds this component for selection, and copies the current
            // enablement onto it.
            super(parent);

            // Create the canvas
            canvasWidget = parent.addLwCanvasWidget();

            // Set the widget painter
            canvasWidget.setPainter(
                getButtonPainter());

            // Bind the selection handler
            canvasWidget.setSelectionHandler(this);

            // Update enablement
            setEnablement(ButtonUaHlWidget.this.isEnabled);
            } // end ButtonOnScreenComponent constructor

        /////////////////////////////////////////
        // UaInputUtils.SelectionHandler implementation:
        /////////////////

        public void onPointerSelect()
            {
            // The action is fetched from the spec at each select and run only while enabled; key
            // selection goes through here as well.
            if (widget.isEnabled)
                widget.spec.getButtonAction().execute();
            } // end onPointerSelect()

        public void onKeySelect()
            {
            onPointerSelect();
            }

        public void onDown(final int x, final int y)
            {
            widget.isDown = true;
            // A repaint is needed because the renderer shows the pressed look from getIsDown.
            invalidate();
            }

        public void onUp(final int x, final int y)
            {
            widget.isDown = false;
            invalidate();
            }

        public boolean getIsDown()
            { return widget.isDown; }

        //////////////////////////
        // OnScreenIf methods:
        /////////////////

        public int getPreferredHeight(final int availableWidth, final int availableHeight)
            {
            // Both preferred height and preferred width are decided entirely by the renderer.
            return widget.buttonRenderer.getPreferredHeight(availableWidth, availableHeight);
            } // end getPreferredHeight()

        public int getPreferredWidth(final int availableWidth)
            {
            return widget.buttonRenderer.getPreferredWidth(availableWidth);
            }

        protected final UaMlWidget getMlWidget()
            { return canvasWidget; }

        protected final void layout()
            {
            // The canvas is framed to the bounds that the parent assigned to this component.
            canvasWidget.setFrame(
                getX(),
                getY(),
                getWidth(),
                getHeight());
            } // end layout()

        protected void setOffScreenImpl()
            {
            // Focus is reset so that getHasFocus reports false while no component is on screen.
            widget.hasFocus = false;
            widget.onScreenComponentIfAny = null;
            } // end setOffScreenImpl()

        protected void setHasFocus(final boolean hasFocus)
            {
            widget.hasFocus = hasFocus;
            } // end setHasFocus()

        protected final String toString(final String indent)
            {
            // Debug line made of the bounds, the fully qualified class name and the quoted label.
            final String string =
                indent +
                boundsToString() + " " +
                getClass().getName() +
                " (\"" + widget.getLabelIfNonEmpty() + "\")";
            return string;
            } // end toString()

        } // end class ButtonOnScreenComponent

    } // end class ButtonUaHlWidget
