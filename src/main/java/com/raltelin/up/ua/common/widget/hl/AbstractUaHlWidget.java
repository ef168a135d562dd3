package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Palette;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.HwContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * Abstract superclass for any widget; defines methods for external toolkit clients
 * (including components making up a WidgetOnScreenComponent).
 *  
 */
public abstract class AbstractUaHlWidget implements Toolkit.Widget {
    
    //
    // Member variables. 
    //
    private final NativeActionCallback actionProvider;
    
    private final Toolkit.WidgetSpec spec;

    private final UaTheme uaTheme;
    private final Palette colorPalette;
    
    private final String widgetSpecLabelIfAny;
    
    private boolean isVisible;
    
    private Toolkit.Container parentContainerIfAny;
    
    private DataChangeListener dataChangeListenerIfAny;
    
    private boolean isEmphasized;
    
    /**
     * rgbColor and isEmphasized hold the requested modifiers. resetStyles overwrites both, so
     * resetModifiers applies the default color and no emphasis.
     */
    private int rgbColor;

    //
    // Constructors
    //  
    AbstractUaHlWidget(Toolkit.WidgetSpec spec, UaTheme uaTheme) {
        
        if ((spec == null) || (uaTheme == null)) {
            throw new IllegalArgumentException();
        }
        
        this.uaTheme = uaTheme;
        
        // The spec must supply an action provider.
        this.actionProvider = spec.getContextActionProvider();
        if (this.actionProvider == null) {
            throw new IllegalArgumentException();
        }
        
        // Do one-time lookup of the label text for this widget.
        this.widgetSpecLabelIfAny = UaHlWidgetToolkit.getWidgetSpecLabelIfNonEmpty(spec);
        
        // The palette must be set before the resetStyles call below, which reads the default color
        // from it.
        this.colorPalette = Platform.getInstance().getPalette();
        
        // Widgets start visible.
        this.isVisible = true;
        this.spec = spec;
        
        // Runs last so the default color and emphasis start from the palette.
        resetStyles();
    }
    
    //
    // Public methods. 
    //
    
    public final void setDataChangedListener(DataChangeListener dataChangeListener) {
        // Replaces any earlier listener; null removes it. Only one listener is kept.
        this.dataChangeListenerIfAny = dataChangeListener;
    }
    
    /**
     * Implements {@link Toolkit.Widget#getParentContainerIfAny()}.
     */
    public final Toolkit.Container getParentContainerIfAny() {
        return parentContainerIfAny;
    }

    public final void setIsVisible(boolean isVisible) {
        // Does nothing when the flag is unchanged, so no size notification or repaint is
        // triggered.
        if (this.isVisible != isVisible) {
            // Changing the visibility of the widget changes its preferred size,
            // so both invalidate on-screen and propagate up to parent container, if not null.
            this.isVisible = isVisible;
            // When the widget is not on screen, only the flag changes.
            final WidgetOnScreenComponent componentIfAny = getOnScreenComponentIfAny();
            if (componentIfAny != null) {
                componentIfAny.preferredSizeChanged();
                componentIfAny.invalidate();
            }
        }
    }
    
    public final void setColor(int rgbColor) {
        // Negative values are rejected. An int with the top bit set, such as 0xFF000000, is
        // negative and so cannot be passed.
        if (rgbColor < 0) {
            throw new IllegalArgumentException();
        }
        
        this.rgbColor = rgbColor;
        setForegroundColor(rgbColor);
    }
    
    public final void setEmphasized(boolean isEmphasized) {
        this.isEmphasized = isEmphasized;
        setIsEmphasized(isEmphasized);
    }
    
    public final void resetModifiers() {
        // resetStyles clears rgbColor and isEmphasized before they are reapplied, so the values
        // reapplied are the defaults.
        resetStyles();
        setForegroundColor(rgbColor);
        setIsEmphasized(isEmphasized);
    }

    public final boolean handleBackGesture() {
        // Returns true if the action provider consumed the back gesture.
        return actionProvider.handleBackGesture();
    }
    
    public final String toString() {
        final WidgetOnScreenComponent componentIfAny = getOnScreenComponentIfAny();
        // Returns an empty string when the widget is not on screen; otherwise the indent starts at
        // three spaces.
        return (componentIfAny == null) ? "" : componentIfAny.toString("   ");
    }
    
    //
    // Accessors. 
    //
    
    protected final UaTheme getUaTheme() {
        return uaTheme;
    }
    
    /**
     * Returns the name for use as display text, or null if no non-empty name exists.
     * @return name for use as display text, or null if no non-empty name exists.
     */
    protected final String getLabelIfNonEmpty() {
        return widgetSpecLabelIfAny;
    }
    
    public final Toolkit.WidgetSpec getWidgetSpec() {
        return spec;
    }
    
    public final boolean getIsVisible() {
        return isVisible;
    }
    
    protected final NativeActionCallback getActionProvider() {
        return actionProvider;
    }
    
    //
    // Public abstract methods, these must be explicitly implemented by the subclass.
    //
    
    /**
     * Add the actions that are internal to this widget.
     * 
     * @param actionListToAddTo The list to add actions to
     * @param widgetActionIsRequestedFor the widget that these actions are requested for, which may be different
     *      from the widget that is providing these actions.
     */
    public abstract void addActionsToList(UaMenuActionList actionListToAddTo, Toolkit.Widget widgetActionIsRequestedFor);
    
    /** 
     * Optional default action that will be triggered on mouse or keyboard event, 
     * on an on-screen model. Do not call within this class or subclass,
     * this is for use only by outside components.
     * @return true iff an action was successfully executed.
     */
    protected abstract boolean executeDefaultAction();
    
    public abstract WidgetOnScreenComponent getOnScreenComponentIfAny();
    
    protected abstract WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parentContainerIfAnyMlWidget);
    
    protected abstract boolean getEnablement();
    
    /**
     * See {@link Toolkit.Widget#resetStyles()}.
     */
    public final void resetStyles() {
        // The palette default becomes the color that resetModifiers reapplies.
        this.rgbColor = colorPalette.getDefaultColor();
        this.isEmphasized = false;
    }
    
    //
    // Cross-class methods for widget ML representation components.
    //
    
    /**
     * Sets the parent container of this widget.
     * @param parentContainerIfAny the parent container, or null if there is none.
     */
    protected final void setParentContainer(Toolkit.Container parentContainerIfAny) {
        this.parentContainerIfAny = parentContainerIfAny;
    }
    
    /**
     * Shortcut to construct the on screen component for this widget, if it has subcomponents (i.e., if it
     * is a Container widget).
     * 
     * @param parentMlComponent the component in which onscreen descendants of this container should be placed, or null if there are none.
     */
    protected final void setChildrensContainerOnScreen(ContainerUaMlWidget parentMlComponent) {
        // The component returned by setOnScreen is discarded here.
        setOnScreen(parentMlComponent);
    }
    
    protected final void fireValueChangedEvent() {
        if (dataChangeListenerIfAny != null) {
            dataChangeListenerIfAny.dataChanged();
        }
    }
    
    //
    // Public statics
    //
    
    public final static int getNestingLevelInBorderedContainers(Toolkit.Widget widget) {
        if (widget == null) {
            throw new IllegalArgumentException();
        }
        
        // The count starts at 1, so a widget with no bordered ancestors gets 1. A widget inside
        // two bordered containers gets 3. A container passed in counts its own border, because the
        // walk starts from the container itself.
        int numEnclosingRoundContainers = 1;
        Toolkit.Container parent;
        if (widget instanceof Toolkit.Container) {
            parent = (Toolkit.Container) widget;
        } else {
            parent = widget.getParentContainerIfAny();
        }
        
        while (parent != null) {
            // Every container in the parent chain must be a ContainerUaHlWidget; any other
            // implementation makes this cast throw ClassCastException.
            final ContainerUaHlWidget parentHlWidget =
                    (ContainerUaHlWidget) parent;
            
            if (parentHlWidget.getHasBorder()) {
                numEnclosingRoundContainers++;
            }
            
            parent = parentHlWidget.getParentContainerIfAny();
        }
        
        return numEnclosingRoundContainers;
    }

    /**
     * Walks up the parent containers of the given widget to the topmost one.
     * 
     * @return the topmost widget if it is a container widget, otherwise null.
     */
    protected final static AbstractUaHlWidget getRootIfAnyFromParentContainer(Toolkit.Widget widget) {
        // Recursion depth equals the nesting depth. A topmost widget that is not a
        // ContainerUaHlWidget gives null, including a widget with no parent that is not a
        // container.
        final Toolkit.Container parent = widget.getParentContainerIfAny();
        return (parent != null) 
            ? getRootIfAnyFromParentContainer(parent)
            : (widget instanceof ContainerUaHlWidget) ? (ContainerUaHlWidget) widget : null;
    }
    
    /**
     * Modifiers that are not yet supported.
     */
    private final void setIsEmphasized(boolean isEmphasized) {
    }

    private final void setForegroundColor(int rgbColor) {
    }
    
    /**
     * A widget construct that has a screen representation/size and can be laid out on the screen.
     */
    public abstract class WidgetOnScreenComponent {
        
        //
        // Member variables. 
        //
        private boolean forceSetBounds;
        
        private int x;
        private int y;
        
        private int width;
        private int height;
        
        private int maxHeightForFlexHeightWidget;
        
        /**
         * The ML container holding this component, or null when there is none.
         */
        protected final ContainerUaMlWidget parentIfAny;
        
        // Owner widget of this onscreen component
        private final AbstractUaHlWidget owner = AbstractUaHlWidget.this;
        
        //
        // Constructors
        //   
        protected WidgetOnScreenComponent(ContainerUaMlWidget parentIfAny) {
            this.parentIfAny = parentIfAny;
        }
        
        //
        // Public abstract methods which must be explicitly implemented by the subclass.
        // 
        
        public abstract int getPreferredHeight(int expectedWidth, int expectedHeight);
        
        public abstract int getPreferredWidth(int maxWidth);
        
        public abstract void setOffScreen();
        
        //
        // Query-type protected methods, called by ML-level classes. 
        //
        
        protected final boolean getEnablement() {
            return getMlWidget().getEnablement();
        }
        
        protected final void setEnablement(boolean isEnabled) {
            // The parent is notified and the component invalidated before the new enablement
            // reaches the ML widget. Nothing happens if the state is unchanged.
            if (getMlWidget().getEnablement() != isEnabled) {
                // An enablement change may change the preferred size of the widget.
                this.preferredSizeChanged();
                this.invalidate();
                
                getMlWidget().setEnablement(isEnabled);
            }
        }
        
        //
        // Java bounds.
        //
        
        /**
         * @return the X of the on-screen location of this component.
         */
        public final int getX() {
            return x;
        }

        /**
         * @return the Y of the on-screen location of this component.
         */
        public final int getY() {
            return y;
        }

        /**
         * @return the width of this component when currently lain out.
         */
        public final int getWidth() {
            return width;
        }

        /**
         * @return the height of this component when currently lain out.
         */
        public final int getHeight() {
            return height;
        }
        
        /**
         * This is the value last accepted by setBounds, and 0 before any bounds have been set.
         */
        protected final int getMaxHeightForFlexHeightWidget() {
            return maxHeightForFlexHeightWidget;
        }

        /**
         * Sets the location and size of this component within its parent container, if changed or forced.
         * Bounds with a non-positive width or height are ignored.
         * @return true iff the bounds were set.
         */
        public final boolean setBounds(int x, int y, int width, int height, int newMaxHtForFlexHtWidget) {
            boolean isSet = false;
            // forceSetBounds makes the bounds apply even when all values are unchanged.
            if (forceSetBounds || ((this.x != x) || (this.y != y) || 
                    (this.width != width) || (this.height != height) || (this.maxHeightForFlexHeightWidget != newMaxHtForFlexHtWidget))) {
                // Do this immediately
                setIsForceSetBounds(false);
                
                // The force flag is already cleared even when this check fails. A zero or negative
                // width or height keeps the previous bounds: setBounds(0, 0, 0, 20, h) returns
                // false and changes nothing.
                if ((width > 0) && (height > 0)) {
                    this.x = x;
                    this.y = y;
                    this.width = width;
                    this.height = height;
                    this.maxHeightForFlexHeightWidget = newMaxHtForFlexHtWidget;
                    
                    // Set the frame once data values are all current
                    setWidgetFrame(x, y, width, height);
                    
                    // Lays out first, then repaints.
                    boundsChanged();
                    
                    isSet = true;
                }
            }
            
            return isSet;
        }
        
        protected final void setWidgetFrame(int x, int y, int width, int height) {
            getMlWidget().setFrame(x, y, width, height);
        }
        
        /**
         * Lays out and invalidates this component after its bounds changed.
         */
        protected final void boundsChanged() {
            layout();
            invalidate();
        }
        
        //
        // Java bounds, protected methods.    
        //
        
        /**
         * Notifies the parent container, if any, that the preferred size of this component changed.
         */
        protected final void preferredSizeChanged() {
            // Uses the owner's high-level parent, not parentIfAny. The parent must be a
            // ContainerUaHlWidget.
            final Toolkit.Container containerIfAny = owner.getParentContainerIfAny();
            if (containerIfAny != null) {
                final ContainerUaHlWidget container = (ContainerUaHlWidget) containerIfAny;
                container.childPreferredSizeChanged();
            }
        }
        
        protected final void showMenu(Action[] actions) {
            // Shows nothing when there is no root container or when the root is not on screen. The
            // root's ML widget must be an HwContainerUaMlWidget.
            final AbstractUaHlWidget widget = getRootIfAnyFromParentContainer(owner);
            
            if (widget != null && widget.getOnScreenComponentIfAny() != null) {
                final HwContainerUaMlWidget ucanaccessContainer = (HwContainerUaMlWidget) widget.getOnScreenComponentIfAny().getMlWidget();
                ucanaccessContainer.showMenu(actions);
            }
        }
        
        protected final void showContextMenu() {
            // getRootIfAnyFromParentContainer returns only a ContainerUaHlWidget or null, so this
            // cast holds.
            final ContainerUaHlWidget root = (ContainerUaHlWidget) getRootIfAnyFromParentContainer(owner);
            if (root != null) {
                root.showContextMenu(owner);
            }
        }
        
        protected final String boundsToString() {
            // x 5, y 10, width 100 and height 20 give "[(5,10) 100x20]".
            return new StringBuffer("[(").append(x).append(",").append(y).append(
                    ") ").append(width).append("x").append(height)
                    .append("]").toString();
        }
        
        protected final void invalidate() {
            getMlWidget().invalidate();
        }

        protected final void invalidate(int x, int y, int width, int height) {
            getMlWidget().invalidate(x, y, width, height);
        }
        
        //
        // Protected abstract methods.
        //
        
        /** 
         * Lays out the ML-related content of this component; to be overridden in subclasses.
         */
        protected abstract void layout();
        
        /**
         * Gets the default indentation to be inserted before every line of a toString representation.
         * If no indentation is desired (i.e., the toString to follow does not display the representation
         * of any other widgets or receive indentation from any other widget/toString'er), then a
         * null argument may be passed.
         * @param indentIfAny the number of space-length indentations to be inserted as the base, or null if no indentation is to be applied.
         * @return string representation of widget, including all widgets owned by it, if any.
         */
        protected abstract String toString(String indentIfAny);
        
        protected abstract UaMlWidget getMlWidget();
        
        //
        // Mutators.
        //
        
        protected final void setIsForceSetBounds(boolean forceSetBounds) {
            // When true, the next setBounds applies even with unchanged values, and then clears
            // the flag.
            this.forceSetBounds = forceSetBounds;
        }
        
        //
        // Extra methods implemented in subclasses if needed.
        //
        /** 
         * Returns the scroll positions of this component for the given width, if any.
         */
        protected abstract int[] getScrollPostionsIfAny(int availableWidth);
        
    }
    
}
