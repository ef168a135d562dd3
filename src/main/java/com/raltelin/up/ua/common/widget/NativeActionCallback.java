package com.raltelin.up.ua.common.widget;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;

/**
 * Given a {@link com.raltelin.up.ua.common.platform.Toolkit.Widget} for which an action is requested, contributes
 * actions, generally across a menu structure if the widget is a container.
 */
public interface NativeActionCallback {
    
    /**
     * Reports whether addActionsToList contributes anything. The providers here keep the two
     * consistent.
     */
    public boolean getHasActions();    

    public void addActionsToList(UaMenuActionList actionListToAddTo, Toolkit.Widget widgetActionIsRequestedFor);
    /**
     * Determine whether the back gesture has been handled by the widget. This is used to implement custom
     * simulated modality to prevent the user from returning back to the previous screen when a popup or 
     * context menu is up for example.
     * @return true if the component handled back gesture event itself.  False otherwise.
     */
    public boolean handleBackGesture();
    
    /**
     * Returns true only if an action was actually run. Only SingleActionProvider runs one here.
     */
    public boolean executeDefaultAction();
    
    /**
     * Lets a widget take over the back gesture without providing any actions.
     */
    public interface BackHandler {
        /**
         * Determine whether the back gesture has been handled by this handler. This is used to implement custom
         * simulated modality to prevent the user from returning back to the previous screen when a popup or 
         * context menu is up for example.
         * @return true if the handler handled back gesture event itself.  False otherwise.
         */
        public boolean handleBack();
    }
    
    public final static class FixedActionProvider implements NativeActionCallback {
        private final Action[] actionsIfAny;
        
        /**
         * Shared instance with no actions: it adds nothing, never handles back and has no default
         * action.
         */
        public final static NativeActionCallback NO_ACTIONS = new FixedActionProvider(null);
        
        /**
         * The array is held by reference, so later changes by the caller show through. Null or
         * empty means no actions.
         */
        public FixedActionProvider(Action[] actionsIfAny) {
            this.actionsIfAny = actionsIfAny;
        }
        
        public boolean getHasActions() {
            // A null array and a zero-length array both count as having no actions.
            return (actionsIfAny != null) && (actionsIfAny.length > 0);
        }

        public void addActionsToList(UaMenuActionList actionListToAddTo, Toolkit.Widget widgetActionIsRequestedFor) {
            // Add to the list, ignoring the origin widget and pass through...
            if (actionsIfAny != null) {
                for (int i=0; i<actionsIfAny.length; i++) {
                    // Actions are added in array order, and null elements are passed on as they
                    // are.
                    actionListToAddTo.add(actionsIfAny[i]);
                }
            }
        }
        
        public boolean handleBackGesture() {
            return false;
        }
        
        public boolean executeDefaultAction() {
            return false;
        }
    }
    
    /** 
     * An action provider that overrides the back gesture to do handling custom to a widget, but does not
     * provide any actions.
     */
    public final static class ForBackOnly implements NativeActionCallback {
        private final BackHandler backHandler;

        /**
         * A back handler is required, because handleBackGesture calls it without a null check.
         */
        public ForBackOnly(BackHandler backHandler) {
            if (backHandler == null) {
                throw new IllegalArgumentException();
            }
            this.backHandler = backHandler;
        }
        
        public boolean getHasActions() {
            return false;
        }

        public void addActionsToList(UaMenuActionList actionListToAddTo, Toolkit.Widget widgetActionIsRequestedFor) {
        }
        
        public boolean handleBackGesture() {
            // The handler's result decides whether the back gesture is consumed here.
            return backHandler.handleBack();
        }
        
        public boolean executeDefaultAction() {
            return false;
        }
    }
    
    public final static class SingleActionProvider implements NativeActionCallback {
        private final Action action;
        
        /**
         * The action is required, because both addActionsToList and executeDefaultAction use it
         * unchecked.
         */
        public SingleActionProvider(Action action) {
            if (action == null) {
                throw new IllegalArgumentException();
            }
            this.action = action;
        }

        public void addActionsToList(UaMenuActionList actionListToAddTo, Toolkit.Widget widgetActionIsRequestedFor) {
            // Add to the list instead of doing this action...
            actionListToAddTo.add(action);
        }
        
        public boolean executeDefaultAction() {
            // Runs the single action directly and always reports success.
            action.execute();
            return true;
        }

        public boolean getHasActions() {
            return true;
        }
        
        public boolean handleBackGesture() {
            return false;
        }        
    }

}
