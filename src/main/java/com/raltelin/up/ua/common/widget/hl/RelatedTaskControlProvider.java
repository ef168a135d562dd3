/*
 * Decides how a widget's context actions are offered. Every getter rebuilds the action list from
 * the spec's context action provider and records whether any action exists. If exactly one action
 * has a priority other than -1, it is wrapped in a new related-task button widget. The context
 * menu button is enabled only when there are actions but no button. Because each query recomputes
 * state, results follow the current actions, but each call with a single prioritised action
 * creates a new button object.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.ButtonRendererFactory;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

public final class RelatedTaskControlProvider {
    
    private final Toolkit.WidgetSpec spec;
    private final Toolkit.Widget associatedWidget;
    private UaTheme theme;
    
    private ButtonUaHlWidget buttonIfAny;
    private boolean hasEnabledActions;
    
    public RelatedTaskControlProvider( final Toolkit.WidgetSpec spec, Toolkit.Widget associatedWidget, UaTheme theme ) {
        // All three arguments are required, and a null throws IllegalArgumentException with no
        // message.
        if ( spec == null || associatedWidget == null || theme == null) {
            throw new IllegalArgumentException();
        }
        
        this.spec = spec;
        this.associatedWidget = associatedWidget;
        this.theme = theme;
    }
    
    public boolean getHasEnabledActions() {
        // Each getter runs update() itself, so two consecutive getters each rebuild the list.
        update();
        return hasEnabledActions;
    }
    
    public boolean getContextMenuButtonEnabled() {
        update();
        // With two actions this returns true. With one prioritised action it returns false because
        // a button is shown instead. With no actions it returns false.
        return ( hasEnabledActions && buttonIfAny == null );
    }
    
    public ButtonUaHlWidget getButtonToShowIfAny() {
        update();
        return buttonIfAny;
    }
    
    private void update() {
        // A fresh list on each update keeps earlier results from piling up.
        UaMenuActionList actionList = new UaMenuActionList();
        
        NativeActionCallback actionProvider = spec.getContextActionProvider();
        // The provider is asked for actions only when it reports having some; otherwise the list
        // stays empty.
        if ( actionProvider.getHasActions() ) {
            actionProvider.addActionsToList( actionList, associatedWidget );
        }
        
        Action[] actions = actionList.getActions();
        // An empty list resets both fields, so an earlier button does not survive once the actions
        // are gone.
        if ( actions.length == 0 ) {
            hasEnabledActions = false;
            buttonIfAny = null;
        } else {
            hasEnabledActions = true;
            // A single action with a button priority is shown as a button.
            if ( actions.length == 1 && actions[0].getPriorityIfAny() != -1 ) {
                final Action buttonActionIfAny = actions[ 0 ];
                // The anonymous spec exposes the single action as the button's action, label and
                // context provider.
                buttonIfAny = new ButtonUaHlWidget( new Toolkit.ButtonWidgetSpec() {

                    public NativeActionCallback getContextActionProvider() {
                        // A new SingleActionProvider wrapping the same action is returned on each
                        // call.
                        return new NativeActionCallback.SingleActionProvider( buttonActionIfAny );
                    }

                    public Action getButtonAction() {
                        return buttonActionIfAny;
                    }

                    public String getLabel() {
                        return buttonActionIfAny.getLabel();
                    }
                    
                    public boolean getIsEditable() {
                        return false;
                    }
                    
                    public Toolkit.ButtonRenderer getButtonRenderer( Toolkit.ButtonState buttonState, UaThemeAttrs.ForButtonField buttonAttrs ) {
                        // The renderer comes from the factory using this provider's theme and the
                        // given button state.
                        return ButtonRendererFactory.createRelatedTaskButtonRenderer( theme, buttonState );
                    }

                }, theme );
            } else {
                // Several actions, or a single one with priority -1, give no button, which leaves
                // the context menu button enabled.
                buttonIfAny = null;
            }
        }
    }
    
}
