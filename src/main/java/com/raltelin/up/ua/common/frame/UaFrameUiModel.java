package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * Provides the UI definition required to visually present a Kiosk UI frame.
 */
public interface UaFrameUiModel {

    // properties

    String getTitle();

    /**
     * Figures the title icon (if any) name.
     */
    String getTitleIconNameIfAny();

    UaTheme getTheme();

    /**
     * Callers must accept null; Container.Abstract returns null here unless overridden.
     */
    Action.WithImage[] getNavActionsIfAny();

    // inner types

    /**
     * Provides the ability to handle back notifications.
     */
    interface BackHandler {

        void handleBackPressed();
    }

    /**
     * UaFrame requires its container to provide the theme and back navigation handling.
     */
    interface Container extends BackHandler {

        /**
         * WidgetUaFrameUiModel.getTheme() always delegates here, so the frame has no theme of its
         * own.
         */
        UaTheme getTheme();
    }

}
