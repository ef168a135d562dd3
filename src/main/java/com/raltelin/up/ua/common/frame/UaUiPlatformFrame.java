package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.platform.Toolkit;

/**
 * This presents the platform-specific container and rendering of the native Kiosk frame.
 *
 * It has knowledge of its model, which generalizes across platforms.
 */
public interface UaUiPlatformFrame {

    Toolkit.RootContainer getContainer();

    WidgetUaFrameUiModel getUiModel();

    // arbitrary application payload attached to the frame
    void setAppData(Object appData);

    Object getAppDataIfAny();

    void scrollToTopmostPosition();

    void clearFocus();

    void focusFirstTextField();

    String getTitle();

    ExternalFocusable[] getTopExternalFocusablesIfAny();

    void setOffScreen();

    void setOnScreen();

    // inner types

    interface ExternalFocusable {

        void onFocus(boolean getsFocus);

        void onSelection();
    }

    /**
     * These are plain int codes (0 to 4), not an enum. NONE is 0, the default value of an unset
     * int field.
     */
    final class Transition {

        public static final int NONE = 0;
        public static final int BACK = 1;
        public static final int FORWARD = 2;
        public static final int DIALOG_POP = 3;
        public static final int DIALOG_PUSH = 4;
    }

    interface Factory {

        /**
         * Each widget frame gets exactly one model, which getUiModel() later returns.
         */
        UaUiPlatformFrame createWidgetFrame(Toolkit.ContainerWidgetSpec containerWidgetSpec,
                WidgetUaFrameUiModel uiModel);
    }

    interface ForDialog {

        void hide();
        void dispose();
    }
}
