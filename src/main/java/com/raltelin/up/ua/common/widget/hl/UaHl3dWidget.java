/*
 * A high-level widget that hosts a 3D drawing surface and serves as its own Ll3dCanvas, so
 * getCanvas hands back the widget itself. The renderer and up to five input listeners are stored
 * in fields even while the widget is off screen. When the widget goes on screen, the inner
 * OnScreenComponent asks the parent container for a mid-level 3D widget, hands it the stored
 * renderer and listeners, and asks for a render. Later setters update the stored field and also
 * forward to the on-screen component if one exists, so values set before or after going on screen
 * both reach the mid-level widget. Input-support queries return false while off screen. Buffer and
 * texture factories come from the injected provider whether or not the widget is on screen.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dCanvas;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dRenderer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureFactoryDrawable;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.Ml3dWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

public final class UaHl3dWidget  extends NotLabeledUaHlWidget implements Ll3dCanvas, Toolkit.ThreeD {

    /**
     * Kept here so each newly created mid-level widget can be given it. It stays null until
     * setRenderer is called.
     */
    private Ll3dRenderer renderer;
    /**
     * Each listener field stays null until its setter runs. The on-screen component's constructor
     * replays only the non-null ones.
     */
    private UaInputMechanism.TouchInputListener touchListenerIfAny;
    private UaInputMechanism.FiveWayNavInputListener fiveWayListenerIfAny;
    private UaInputMechanism.MouseInputListener mouseListenerIfAny;
    private UaInputMechanism.GestureInputListener gestureListenerIfAny;
    private UaInputMechanism.KeyInputListener keyListenerIfAny;
    
    private final Ll3dFactoryProvider factoryProvider;
    private final UaLlUiPlatform lluiPlatform;
    
    /**
     * Non-null only between setOnScreen and setOffScreenImpl. Every forwarding method checks it
     * first and does nothing, or returns false, when it is null.
     */
    private OnScreenComponent onScreenComponentIfAny;
    
    public UaHl3dWidget(Toolkit.Hl3dWidgetSpec spec, UaTheme theme, Ll3dFactoryProvider factoryProvider, UaLlUiPlatform lluiPlatform) {
        super(spec, theme);
        this.factoryProvider = factoryProvider;
        this.lluiPlatform = lluiPlatform;
    }

    public final void addActionsToList(UaMenuActionList actionList,
        Toolkit.Widget descendantWithFocus)
    {
        getActionProvider().addActionsToList(actionList, descendantWithFocus);
    }
    
    protected boolean getEnablement() {
        return false;
    }
        
    public AbstractUaHlWidget.WidgetOnScreenComponent getOnScreenComponentIfAny() {
        return onScreenComponentIfAny;
    }

    /**
     * A new component is built on each call. The field is assigned only after its constructor
     * returns, so during that constructor the field still holds its earlier value.
     */
    protected WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parent) {
        return (onScreenComponentIfAny = new OnScreenComponent(parent));
    }
    
    final class OnScreenComponent extends NotLabeledOnScreenComponent {

        /**
         * Lets updateRenderer name the outer renderer field explicitly.
         */
        final UaHl3dWidget owner = UaHl3dWidget.this;

        private final Ml3dWidget ml3dWidget;
        
        private OnScreenComponent(ContainerUaMlWidget parent) {
            super(parent);
            
            // The renderer must be set before the first requestRender so that the initial render
            // uses it.
            ml3dWidget = parent.add3dWidget();
            ml3dWidget.setRenderer(renderer);
            ml3dWidget.requestRender();
            
            // Inside this constructor these calls resolve to the inner class's own setters, not
            // the outer ones. They write straight to ml3dWidget and leave the outer fields
            // untouched.
            if (touchListenerIfAny != null) {
                setTouchListener(touchListenerIfAny);
            }
            if (gestureListenerIfAny != null) {
                setGestureListener(gestureListenerIfAny);
            }
            if (mouseListenerIfAny != null) {
                setMouseListener(mouseListenerIfAny);
            }
            if (fiveWayListenerIfAny != null) {
                setFiveWayListener(fiveWayListenerIfAny);
            }
            if (keyListenerIfAny != null) {
                setKeyListener(keyListenerIfAny);
            }
        }
        
        public void setKeyListener(UaInputMechanism.KeyInputListener l) {
            ml3dWidget.setKeyListener(l);
        }

        public void setFiveWayListener(UaInputMechanism.FiveWayNavInputListener l) {
            ml3dWidget.setFiveWayListener(l);
        }

        public void setMouseListener(UaInputMechanism.MouseInputListener l) {
            ml3dWidget.setMouseListener(l);
        }

        public void setGestureListener(UaInputMechanism.GestureInputListener l) {
            ml3dWidget.setGestureListener(l);
        }

        public void setTouchListener(UaInputMechanism.TouchInputListener l) {
            ml3dWidget.setTouchListener(l);
        }

        public boolean getHasTouchInput() {
            return ml3dWidget.getHasTouchInput();
        }

        public boolean getHasMouseInput() {
            return ml3dWidget.getHasMouseInput();
        }

        public boolean getHasKeyInput() {
            return ml3dWidget.getHasKeyInput();
        }

        public boolean getHasGestureInput() {
            return ml3dWidget.getHasGestureInput();
        }

        public boolean getHasFiveWayInput() {
            return ml3dWidget.getHasFiveWayInput();
        }

        /**
         * Called from the outer setRenderer. It re-reads the outer field and requests a render so
         * the new renderer is used at once.
         */
        public void updateRenderer() {
            ml3dWidget.setRenderer(owner.renderer);
            ml3dWidget.requestRender();
        }
        

        public void requestRender() {
            ml3dWidget.requestRender();
        }
        
        protected UaMlWidget getMlWidget() {
            return ml3dWidget;
        }

        /**
         * Clearing the outer reference makes later setters only store their value and makes input
         * queries return false. The mid-level widget itself is not touched here.
         */
        protected void setOffScreenImpl() {
            onScreenComponentIfAny = null;
        }

        protected void setHasFocus(boolean hasFocus) {
            // no focus change events supported by a ThreeD
        }

        /**
         * Copies this component's laid-out bounds onto the mid-level widget, which does the actual
         * drawing.
         */
        protected final void layout() {
            ml3dWidget.setFrame(getX(), getY(), getWidth(), getHeight());
        }

        /**
         * Takes all offered width, e.g. 320 available gives 320.
         */
        public int getPreferredWidth(int availableWidth) {
            return availableWidth;
        }

        /**
         * Takes all offered height; the width argument is ignored.
         */
        public int getPreferredHeight(int availableWidth, int availableHeight) {
            return availableHeight;
        }

        /**
         * Builds indent, bounds, class name and the owner's label in quotes, e.g. an indent of two
         * spaces followed by the bounds text and the class name.
         */
        protected String toString(String indent) {
            return (indent
                + boundsToString() + " "
                + getClass().getName()
                + " (\"" + owner.getLabelIfNonEmpty() + "\")"); 
        }
    } 

    
    /*************************************************************************
     * 
     * 
     * 
     * Methods from Toolkit.ThreeD
     *   
     * 
     * 
     *************************************************************************/

    public Ll3dCanvas getCanvas() {
        return this;
    }

    /**
     * Stores first so that a widget placed on screen later picks up the renderer. It forwards only
     * when a component already exists.
     */
    public void setRenderer(Ll3dRenderer renderer) {
        this.renderer = renderer;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.updateRenderer();
        }
    }

    /**
     * Dropped without effect while off screen, because only the on-screen component can show a
     * menu.
     */
    public void showMenu(Action[] actions) {
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.showMenu(actions);
        }
    }
    
    /*************************************************************************
     * 
     * 
     * 
     * Methods from Ll3dCanvas 
     *   
     * 
     * 
     *************************************************************************/
    
    public Ll3dByteBufferFactory getByteBufferFactory() {
        // Both factory methods go straight to the provider, so they work even while the widget is
        // off screen.
        return factoryProvider.getByteBufferFactory();
    }

    public Ll3dTextureFactoryDrawable createTextureFactoryDrawable(int width, int height) {
        return factoryProvider.createLl3dTextureFactoryDrawable(width, height);
    }

    
    
    /**
     * Does nothing off screen. Rendering resumes only after setOnScreen creates a component, which
     * requests its own render.
     */
    public void requestRender() {
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.requestRender();
        }
    }

    public UaLlUiPlatform getLowLevelUiPlatform() {
        return lluiPlatform;
    }

    /**
     * Each input query reports false off screen and otherwise asks the mid-level widget through
     * the component.
     */
    public boolean getHasFiveWayInput() {
        return (onScreenComponentIfAny == null) ? false : onScreenComponentIfAny.getHasFiveWayInput();
    }

    public boolean getHasGestureInput() {
        return (onScreenComponentIfAny == null) ? false : onScreenComponentIfAny.getHasGestureInput();
    }

    public boolean getHasKeyInput() {
        return (onScreenComponentIfAny == null) ? false : onScreenComponentIfAny.getHasKeyInput();
    }

    public boolean getHasMouseInput() {
        return (onScreenComponentIfAny == null) ? false : onScreenComponentIfAny.getHasMouseInput();
    }

    public boolean getHasTouchInput() {
        return (onScreenComponentIfAny == null) ? false : onScreenComponentIfAny.getHasTouchInput();
    }

    /**
     * Each listener setter follows the same store-then-forward pattern. Passing null clears the
     * stored listener, so a later on-screen component will not get one, but the null is still
     * forwarded to a current component.
     */
    public void setTouchListener(UaInputMechanism.TouchInputListener l) {
        touchListenerIfAny = l;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setTouchListener(l);
        }
    }

    public void setGestureListener(UaInputMechanism.GestureInputListener l) {
        gestureListenerIfAny = l;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setGestureListener(l);
        }
    }

    public void setMouseListener(UaInputMechanism.MouseInputListener l) {
        mouseListenerIfAny = l;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setMouseListener(l);
        }
    }

    public void setFiveWayListener(UaInputMechanism.FiveWayNavInputListener l) {
        fiveWayListenerIfAny = l;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setFiveWayListener(l);
        }
    }

    public void setKeyListener(UaInputMechanism.KeyInputListener l) {
        keyListenerIfAny = l;
        if (onScreenComponentIfAny != null) {
            onScreenComponentIfAny.setKeyListener(l);
        }
    }
    
}
