/*
 * A read-only text widget that keeps a content string cut at the first "|||" marker. It measures
 * that string with the text-field font for its preferred width, and lays it out in a shared
 * multi-line text object for its preferred height. It paints with the theme's read-only text field
 * renderer, plus a focus highlight under the label. setOnScreen creates the on-screen component
 * and setOffScreenImpl clears it, and while it exists setText asks it to recompute its preferred
 * size. The focus flag it sets is read by both painters.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.UaFieldFixedFormatter;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaMultiLineText;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uit.api.UiFieldFormatter;

public final class ReadOnlyStringUaHlWidget extends LabeledUaHlWidget implements Toolkit.Text {
    
    private boolean isEnabled = true;
    private boolean hasFocus = false;
    
    /**
     * Java runs field initializers after super(...) returns, so getUaTheme() is called only once
     * the superclass constructor has finished.
     */
    private final UaThemeAttrs themeAttrs = getUaTheme().getAttrs(); 
    private final UaMultiLineText multiLineText;
    private final UiFieldFormatter formatterIfAny;
    
    private ReadOnlyStringOnScreenComponent onScreenComponentIfAny;

    private String formattedContentString;
    
    public ReadOnlyStringUaHlWidget( Toolkit.StringWidgetSpec spec, UaTheme uaTheme ) {
        super( spec, uaTheme, false, true, false );
        // The callback calls getTextFieldAttrs() each time the provider is asked, so fonts follow
        // the widget's nesting level at that moment rather than at construction.
        UaThemeAttrs.TextWidgetFontAttrsProvider fontAttrsProvider = new UaThemeAttrs.TextWidgetFontAttrsProvider( new UaThemeAttrs.ForTextField.Provider() {

            public UaThemeAttrs.ForTextField getAttrs() {
                return getTextFieldAttrs();
            }
            
        } );
        multiLineText = new UaMultiLineText( fontAttrsProvider );
        formatterIfAny = ( spec.getFormatSpecIfAny() != null && !spec.getIsEditable() ? new UiFieldFormatter( spec.getFormatSpecIfAny(), new UaFieldFixedFormatter() ) : null );
        
        // A null default value is stored as "", the same rule setText applies.
        formattedContentString = spec.getDefaultValue();
        if ( formattedContentString == null ) {
            formattedContentString = "";
        }
        
        // Same cut as in setText: a default of "Total|||x" is stored as "Total", and one starting
        // with "|||" becomes "".
        int extensionSeperatorIndex = formattedContentString.indexOf( "|||" );
        if ( extensionSeperatorIndex >= 0 ) {
            formattedContentString = formattedContentString.substring( 0, extensionSeperatorIndex );
        }
    }
    
    // Toolkit.Widget implementation
     
    public boolean getEnablement() {
        return isEnabled;
    }
    
    public void setEnablement( boolean isEnabled ) {
        this.isEnabled = isEnabled;
    }
    
    // Toolkit.Text implementation
    
    public String getText() {
        return formattedContentString;
    }
    
    public void setText( String text ) {
        // Null becomes "" so width and layout calls never see null. The "|||" cut drops the
        // marker and everything after it, even at the start.
        formattedContentString = ( text == null ? "" : text );
        
        int extensionSeperatorIndex = formattedContentString.indexOf( "|||" );
        if ( extensionSeperatorIndex >= 0 ) {
            formattedContentString = formattedContentString.substring( 0, extensionSeperatorIndex );
        }
        // This local has the same name as the field and holds the same value. When the widget is
        // off screen it is null and no re-layout is requested.
        ReadOnlyStringOnScreenComponent onScreenComponentIfAny = getReadOnlyOnScreenComponentIfAny();
        if ( onScreenComponentIfAny != null ) {
            onScreenComponentIfAny.preferredSizeChanged();
        }
    }
    
    // LabeledUaHlWidget required implementation
    
    LabeledUaHlWidget.LabeledOnScreenComponent getLabeledOnScreenComponentIfAny() {
        return getReadOnlyOnScreenComponentIfAny();
    }
    
    // Implementation object
    
    final class ReadOnlyStringOnScreenComponent extends LabeledUaHlWidget.LabeledOnScreenComponent {
        
        ReadOnlyStringOnScreenComponent( ContainerUaMlWidget parentIfAny ) {
            super( parentIfAny, new ReadOnlyStringRenderer() );
            getMlWidget().setPainter( new FocusRenderer() );
        }
        
        protected void setOffScreenImpl() {
            // Clearing the field makes later setText calls skip the size notification and makes
            // getLabeledOnScreenComponentIfAny return null.
            onScreenComponentIfAny = null;
        }
        
        /**
         * The value view has no child ml widgets to place.
         */
        protected void layoutMlWidgetsIfAny( int x, int y, int width, int height ) {}
        
        protected int getPreferredWidthOfValueView( int width, int maxWidthOnFirstLine ) {
            // TODO handle multi-line.
            UaLlUiPlatform.Font fieldFont = getTextFieldAttrs().getValueFont().getFont();
            // Measures the whole string as one line and adds padding on both sides. For example, a
            // text width of 80 with padding 4 gives 88.
            return  fieldFont.getTextWidth( formattedContentString ) + getTextFieldAttrs().getHorizontalPadding() * 2;
        }
        
        protected int getPreferredHeightOfValueView( int width, int maxWidthOnFirstLine, int maxHeight ) {
            int horizontalPadding = getTextFieldAttrs().getHorizontalPadding();
            // Wraps at the width minus padding on both sides, so width 100 with padding 4 wraps at
            // 92. This call is also the only place multiLineText receives the content string, so
            // the renderer draws the text from the last height calculation.
            multiLineText.updateLineLayout( width - horizontalPadding * 2, 0, formattedContentString, -1, false );
            return multiLineText.getRequiredHeight();
        }
        
        private final class FocusRenderer implements UaLlUiPlatform.Painter {

            public void paint( UaGraphicsContext graphicsContext, int x, int y, int width, int height ) {
                // The highlight fills the whole graphics context from 0,0, whatever x and y are.
                if ( hasFocus ) {
                    UaTheme.drawHighlight( graphicsContext, themeAttrs, 
                            0, 0, graphicsContext.getWidth(), graphicsContext.getHeight(), 
                            getTextFieldAttrs().getFocusColor(), getTextFieldAttrs().getFocusColorGradientTop(), getTextFieldAttrs().getFocusColorGradientBottom(), null );
                } 
                // The label is painted after the highlight so it appears on top of it.
                getLabelHlRenderer().paint( graphicsContext, x, y, width, height );
            }
            
        }       
        
        protected void setHasFocus( boolean hasFocus ) {
            // Writes the outer widget's field so both FocusRenderer and ReadOnlyStringRenderer see
            // the new state.
            ReadOnlyStringUaHlWidget.this.hasFocus = hasFocus;
        }
        
        protected final int[] getScrollPostionsIfAny(int containerHeight) {
        	// Uses the required height of the last line layout, which
        	// getPreferredHeightOfValueView set, together with the vertical padding.
        	return getScrollPostionsIfAny(containerHeight, getTextFieldAttrs().getVerticalPadding(), multiLineText.getRequiredHeight());
        }
        
    }
    
    private final class ReadOnlyStringRenderer implements UaLlUiPlatform.Painter {

        public void paint( UaGraphicsContext graphicsContext, int x, int y, int width, int height ) {
            // Nothing is drawn while the widget is not visible.
            if ( getIsVisible() ) {
                UaThemeAttrs.ForTextField textFieldAttrs = getTextFieldAttrs();
                // Uses the graphics context's own size rather than the width and height arguments.
                getUaTheme().getRenderer().drawReadOnlyTextField( graphicsContext, textFieldAttrs, textFieldAttrs.getLabelFont(), themeAttrs, null, multiLineText, 
                        graphicsContext.getWidth(), graphicsContext.getHeight(), hasFocus, null );
            }
        }
        
    }
    
    // Utility methods
    
    private ReadOnlyStringOnScreenComponent getReadOnlyOnScreenComponentIfAny() {
        return onScreenComponentIfAny;
    }
    
    private UaThemeAttrs.ForTextField getTextFieldAttrs() {
        // The attributes depend on how deeply this widget is nested in bordered containers, and
        // they are looked up again on every call.
        return themeAttrs.getForTextField( getNestingLevelInBorderedContainers( this ) );
    }
    
    // AbstractUaHlWidget implementation

    public void addActionsToList( UaMenuActionList actionList, Toolkit.Widget descendantWithFocus ) {
        getActionProvider().addActionsToList( actionList, descendantWithFocus );
    }

    public boolean executeDefaultAction() {
        return getActionProvider().executeDefaultAction();
    }
    
    /**
     * Each call builds a new component and replaces the field, so setText and the label methods
     * work with the latest one.
     */
    protected WidgetOnScreenComponent setOnScreen( ContainerUaMlWidget parentIfAny ) {
        onScreenComponentIfAny = new ReadOnlyStringOnScreenComponent( parentIfAny );
        return onScreenComponentIfAny;
    }
    
}
