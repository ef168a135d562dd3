/*
 * Base for widgets without a label: the default action is handed to the action provider, and the
 * inner on-screen component reports no scroll positions. When taken off screen, the component
 * first runs the subclass cleanup and then removes its ml widget from the parent container, if it
 * has one.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

abstract class NotLabeledUaHlWidget extends AbstractUaHlWidget {

    public NotLabeledUaHlWidget( Toolkit.WidgetSpec spec, UaTheme uaTheme ) {
        super( spec, uaTheme );
    }

    // Toolkit.Widget implementation

    public final boolean executeDefaultAction() {
        return getActionProvider().executeDefaultAction();
    }

    abstract class NotLabeledOnScreenComponent extends WidgetOnScreenComponent {
        
        protected final ContainerUaMlWidget parentIfAny;
        
        NotLabeledOnScreenComponent( ContainerUaMlWidget parentIfAny ) {
            super( parentIfAny );
            this.parentIfAny = parentIfAny;
        }
        
        public String toString() {
            return toString( "    " );
        }
        
        // OnScreenComponent implementation.
        
        public final void setOffScreen() {
            // Subclass cleanup runs first; the widget is removed from the parent only afterwards.
            setOffScreenImpl();
            
            // A component built with a null parent has nothing to detach from, so only the cleanup
            // runs.
            if ( parentIfAny != null ) {
                parentIfAny.deleteChildWidget( getMlWidget() );
            }
        }
        
        protected abstract void setOffScreenImpl();
        
        protected final int[] getScrollPostionsIfAny(int containerHeight) {
        	// Final, so every component derived from this class reports null, meaning no scroll
        	// positions.
        	return null;
        }
        
    }
    
}
