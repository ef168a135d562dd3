package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.action.UaMenuActionList;

/**
 * Interface for objects that manage a stack of top-level (first-order) "frames."
 */
public interface FrameStackController {
    /**
     * Returns the current frame at the top of the stack, if any.
     */
    public UaUiPlatformFrame getCurrentFrameIfAny();

    /** Interface describing requisite enclosing model for frame stack controllers. */
    public interface EnclosingModel {
        /**
         * Handle a back operation occuring within this stack.
         */
        public void handleBack();

        /**
         * Handle notification that the current frame has changed.
         *
         * @param changeCode change code.
         */
        public void handleCurFrameChanged (int changeCode);

        /**
         * @return the list of global actions for this context.
         */
        public UaMenuActionList getGlobalActions ();
    }
}
