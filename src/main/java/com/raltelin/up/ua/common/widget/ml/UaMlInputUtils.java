/*
 * Keyboard glue that lets the space key act like a press and release on a selection handler.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaInputUtils;

public abstract class UaMlInputUtils {

    public static final class KeyEventAdapter implements UaInputUtils.KeyboardInputListener {

        private final UaInputUtils.SelectionHandler selectionHandler;

        public KeyEventAdapter(UaInputUtils.SelectionHandler selectionHandler) {
            this.selectionHandler = selectionHandler;
        }

        /**
         * A space press starts a down only if the handler is not already down, so a second key
         * down while held sends no extra onDown; coordinates are 0, 0 since a key has no position.
         */
        public void handleKeyDown(UaInputUtils.KeyCode keyCode) {
            if (!this.selectionHandler.getIsDown()) {
                if (UaInputUtils.KEY__SPACE.equals(keyCode)) {
                    this.selectionHandler.onDown(0, 0);
                }
            }
        }

        /**
         * Release completes the press with onUp then onKeySelect, in that order, and only while
         * the handler reports it is down.
         */
        public void handleKeyUp(UaInputUtils.KeyCode keyCode) {
            if (this.selectionHandler.getIsDown()) {
                if (UaInputUtils.KEY__SPACE.equals(keyCode)) {
                    this.selectionHandler.onUp(0, 0);
                    this.selectionHandler.onKeySelect();
                }
            }
        }
    }
}
