/*
 * Implements a checkbox widget that holds a checked flag, an enablement flag and a label, and
 * draws them through the theme renderer on a lightweight canvas. All state lives in the outer
 * widget. The inner on-screen component exists only between setOnScreen and setOffScreenImpl; it
 * turns pointer and key selection into setIsChecked, and its renderer reads the outer fields at
 * every paint. Label wrapping is kept in a UaMultiLineText, which is re-laid out when
 * getPreferredHeight sees a new available width, or when setLabel runs after a width has been
 * cached. The setters push changes to the on-screen component only while it exists.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ClassUtil;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaMultiLineText;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

public final class BooleanUaHlWidget extends NotLabeledUaHlWidget
    implements Toolkit.Checkbox
    {
    /**
     * Starts as getLabelIfNonEmpty() and is replaced by setLabel; it is the text wrapped by
     * multiLineText and drawn next to the box.
     */
    private String label;
    private boolean isChecked;
    private boolean isEnabled;

    /**
     * True while the widget is being pressed down.
     */
    private boolean isDown = false;

    /**
     * Whether the widget has focus; used when painting the checkbox.
     */
    private boolean hasFocus = false;

    /**
     * Set by setOnScreen and reset to null by setOffScreenImpl; every setter tests it, so changes
     * made while off screen only update the fields.
     */
    private BooleanOnScreenComponent onScreenComponentIfAny; // null when not rendered on screen.

    /**
     * Wrapped label layout shared by height calculation and painting; it must be laid out at a
     * width before its required height is meaningful.
     */
    private UaMultiLineText multiLineText;

    /**
     * Cached max width. Used for efficient line layout in
     * {@link BooleanOnScreenComponent#getPreferredHeight(int, int)}
     */
    private int maxWidth;


    public BooleanUaHlWidget(
        final Toolkit.BooleanWidgetSpec booleanWidgetSpec, final UaTheme uaTheme)
        {
        super(booleanWidgetSpec, uaTheme);
        // Enablement comes from the spec's editable flag and the initial check state from its
        // default value.
        isEnabled = booleanWidgetSpec.getIsEditable();
        isChecked = booleanWidgetSpec.getDefaultValue();

        label = getLabelIfNonEmpty();

        // The font provider calls getCheckboxAttrs on every request, so the font follows the
        // widget's current nesting level instead of being fixed at construction.
        multiLineText = new UaMultiLineText(
            new UaThemeAttrs.ForFont.Provider()
            {
            public UaThemeAttrs.ForFont getAttrs()
                {
                return getCheckboxAttrs().getFontAttrs();
                }
            });
        } // end BooleanUaHlWidget constructor

    ///////////////////////////////////
    // Checkbox API (Toolkit.Checkbox):
    /////////////////

    public boolean getIsChecked()
        {
        return isChecked;
        }

    public boolean getEnablement()
        {
        return isEnabled;
        }

    public void setIsChecked(final boolean _value)
        {
        // The value-changed event fires on every call, even when the value is unchanged; a repaint
        // is requested only while the component is on screen.
        isChecked = _value;
        fireValueChangedEvent();
        if (onScreenComponentIfAny != null)
            onScreenComponentIfAny.invalidate();
        }

    public void setLabel(final String label)
        {
        // Re-wrapping is possible only after getPreferredHeight has cached a width in maxWidth;
        // before that the new label is picked up on the next height query. The text width is the
        // cached width minus the box and spacing and minus padding on both sides (shift by one
        // doubles it), e.g. 200 - (30 + 2*5) = 160.
        this.label = label;

        // Update label if we are still cached properly
        if (maxWidth > 0)
            {
            final UaThemeAttrs.ForCheckboxField checkboxAttrs = getCheckboxAttrs();
            final int availableWidth =
                maxWidth - (checkboxAttrs.getBoxAndSpacingWidth() + (checkboxAttrs.getHorizPadding() << 1));
            multiLineText.updateLineLayout(
                availableWidth,
                0,
                label,
                2,
                true);
            }

        // Invalidate parent container layout
        if (onScreenComponentIfAny != null)
            onScreenComponentIfAny.preferredSizeChanged();
        }

    public void setEnablement(final boolean isEnabled)
        {
        // Skips the update when the value is unchanged, so the on-screen component is only told
        // about real transitions.
        if (this.isEnabled != isEnabled)
            {
            this.isEnabled = isEnabled;
            if (onScreenComponentIfAny != null)
                onScreenComponentIfAny.setEnablement(isEnabled);
            }
        } // end setEnablement()

    ///////////////////////////////////////////
    // Container implementation and API:
    /////////////////

    /**
     * Wrap {@link ActionProvider#addActionsToList(UaMenuActionList, Toolkit.Widget)} because boolean widget offers
     * an opposte-of-whatever-it-is-currently action to the user.
     */
    public final void addActionsToList(
        final UaMenuActionList actionList,
        final Toolkit.Widget descendantWithFocus)
        {
        // Add the widget's actions
        getActionProvider().addActionsToList(actionList, descendantWithFocus);

        // The extra "Change Option" menu entry is offered only where the select gesture differs
        // from the menu gesture; its execute goes through onPointerSelect, so a disabled checkbox
        // ignores it.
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
                    ((BooleanOnScreenComponent) getOnScreenComponentIfAny()).onPointerSelect();
                    } // end execute()
                });
            } // end if

        } // end addActionsToList()

    /////////////////////////////////////////
    // AbstractUaHlWidget implementation:
    /////////////////

    protected WidgetOnScreenComponent setOnScreen(
        final ContainerUaMlWidget parentContainer)
        {
        // Keeps the new component so later setter calls can invalidate it or resize it.
        onScreenComponentIfAny = new BooleanOnScreenComponent(parentContainer);
        return onScreenComponentIfAny;
        } // end setOnScreen()

    public WidgetOnScreenComponent getOnScreenComponentIfAny()
        { return onScreenComponentIfAny; }

    //////////////////////////////
    // Private implementation:
    /////////////////

    private UaThemeAttrs.ForCheckboxField getCheckboxAttrs()
        {
        // Attributes depend on how deeply the widget sits inside bordered containers, so the same
        // checkbox can get different metrics at different nesting depths.
        return getUaTheme().getAttrs().getForCheckbox(AbstractUaHlWidget.getNestingLevelInBorderedContainers(this));
        } // end getCheckboxAttrs()

    //////////////////////////////////
    // BooleanOnScreenComponent class:
    /////////////////

    final class BooleanOnScreenComponent
        extends NotLabeledOnScreenComponent
        implements UaInputUtils.SelectionHandler
        {

        /**
         * Alias for the enclosing widget, whose fields hold all checkbox state.
         */
        final BooleanUaHlWidget widget = BooleanUaHlWidget.this;

        /**
         * Canvas added to the parent container; it is both the painted surface and the target of
         * selection input.
         */
        private final LwUaMlWidget canvasWidget;

        BooleanOnScreenComponent(final ContainerUaMlWidget parent)
            {
            // After the super call, the constructor creates the canvas, installs BooleanRenderer,
            // binds this component as the selection handler with a null highlighter, and then
            // copies the widget's current enablement, so a checkbox shown while disabled starts
            // disabled.
            super(parent);

            // Create the canvas
            canvasWidget = parent.addLwCanvasWidget();

            // Set the widget painter
            canvasWidget.setPainter(new BooleanRenderer());

            // Bind the selection handler
            canvasWidget.setSelectionHandler(this, null);

            // Update enablement
            setEnablement(BooleanUaHlWidget.this.isEnabled);
            }

        /////////////////////////////////////////
        // UaInputUtils.SelectionHandler implementation:
        /////////////////

        public void onDown(final int x, final int y)
            {
            // Press state is recorded on the widget and read back through getIsDown.
            widget.isDown = true;
            }

        public void onUp(final int x, final int y)
            {
            widget.isDown = false;
            }

        /**
         * Toggling goes through setIsChecked, so a select from the user fires the same
         * value-changed event and repaint as a call from code.
         */
        public void onPointerSelect()
            {
            // Ignore if the checkbox is disabled.
            if (!widget.isEnabled)
                return;

            // Toggle via the widget API:
            setIsChecked(!isChecked);
            }

        /**
         * Key selection takes the same path as pointer selection, including the disabled check.
         */
        public void onKeySelect()
            {
            onPointerSelect();
            }

        public boolean getIsDown()
            { return widget.isDown; }

        /////////////////////////
        // OnScreenIf Impl:
        /////////////////

        public int getPreferredHeight(final int availableWidth, final int maxHeightForFlexHeightComponent)
            {
            // The text is re-laid out only when availableWidth differs from the cached maxWidth.
            // Because maxWidth starts at 0, the first non-zero width always triggers a layout. The
            // height is the taller of the text and the box, plus the vertical paddings, e.g.
            // max(40, 20) + 8 = 48.
            final UaThemeAttrs.ForCheckboxField checkboxAttrs = getCheckboxAttrs();

            // Update the multiline text layout if the max width has changed
            if (widget.maxWidth != availableWidth)
                {
                final int availWidthForComponent =
                    availableWidth - (checkboxAttrs.getBoxAndSpacingWidth() + (checkboxAttrs.getHorizPadding() << 1));
                widget.multiLineText.updateLineLayout(
                    availWidthForComponent,
                    0,
                    widget.label,
                    2,
                    true);

                // The width is cached after layout so that repeated queries at the same width skip
                // work, and so that setLabel can re-wrap at this width.
                widget.maxWidth = availableWidth;
                }

            // Calculate and return the required height
            int height =
                Math.max(widget.multiLineText.getRequiredHeight(), checkboxAttrs.getCheckboxHeight()) +
                checkboxAttrs.getTotalVertPaddings();
            // An invisible widget reports zero height, but the text layout above is still
            // refreshed.
            if (!widget.getIsVisible())
                height = 0;
            return height;
            } // end getPreferredHeight()

        /**
         * The checkbox always takes the full width it is offered.
         */
        public int getPreferredWidth(final int availableWidth)
            { return availableWidth; }

        protected final UaMlWidget getMlWidget()
            { return canvasWidget; }

        protected final void layout()
            {
            // The canvas is framed to exactly the bounds that the parent assigned to this
            // component.
            canvasWidget.setFrame(
                getX(),
                getY(),
                getWidth(),
                getHeight());
            } // end layout()

        protected void setOffScreenImpl()
            {
            // Clearing the widget's reference stops its setters from touching a component that has
            // gone off screen.
            widget.onScreenComponentIfAny = null;
            } // end setOffScreenImpl()

        protected void setHasFocus(final boolean hasFocus)
            {
            // Focus is stored on the widget so that BooleanRenderer can draw the focused look.
            widget.hasFocus = hasFocus;
            } // end setHasFocus()

        /////////////////////////////
        // Debug output:
        /////////////////

        protected String toString(final String indent)
            {
            // Debug line made of the bounds, the simple class name and the quoted label.
            return
                indent +
                boundsToString() + " " +
                ClassUtil.getSimpleName(this.getClass()) +
                " (\"" + widget.getLabelIfNonEmpty() + "\")";
            } // end toString()

        } // end class BooleanOnScreenComponent

    /**
     * Reads the widget state afresh at each paint, so a repaint after any setter shows the current
     * values.
     */
    private final class BooleanRenderer
        implements UaLlUiPlatform.Painter
        {
        final BooleanUaHlWidget widget = BooleanUaHlWidget.this;

        ///////////////////////////////////////////
        // UaLlUiPlatform.Painter:
        /////////////////

        public void paint(final UaGraphicsContext gc, final int x, final int y, final int w, final int h)
            {
            // Don't render if invisible
            if (!widget.getIsVisible())
                return;

            // The x, y, w and h arguments are not passed on; the renderer gets the attributes
            // recomputed for the current nesting, the wrapped text, and disabled as the negation
            // of isEnabled.
            widget.getUaTheme().getRenderer().drawCheckbox(
                gc,
                getCheckboxAttrs(),
                widget.multiLineText,
                widget.isChecked,
                widget.hasFocus,
                !widget.isEnabled);
            } // end paint()

        } // end class BooleanRenderer

    }
