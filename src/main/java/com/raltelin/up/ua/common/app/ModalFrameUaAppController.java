/*
 * Drives a frame-based app on top of UaAppNavController. Home navigation is always allowed, and
 * widget frames are built by the factory returned from getFrameFactory. Frames are shown through
 * the UI platform. showFrame turns off animation when there is no previous frame, and it logs any
 * exception thrown while showing instead of passing it on.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;

/**
 * An UA app controller implementation that interacts with one or more frames.
 */
public final class ModalFrameUaAppController extends UaAppNavController {

    public ModalFrameUaAppController(final ModalFrameUaAppUiModel appUiModel, final UaMenuActionList.Provider progressFrameActionsProvider,
                                     final UaUiPlatform.UiFactory platformFrameFactory) {
        super(appUiModel, progressFrameActionsProvider, platformFrameFactory);
    }

    @Override
    public boolean getCanNavigateHome() {
        return true;
    }

    @Override
    public UaUiPlatformFrame createWidgetFrame(final Toolkit.ContainerWidgetSpec spec, final WidgetUaFrameUiModel uiModel) {
        return getFrameFactory().createWidgetFrame(spec, uiModel);
    }

    @Override
    protected void showFrame(final UaUiPlatformFrame lastFrameShownIfAny, final UaUiPlatformFrame currentFrame, final int animationTransitionType) {
        try {
            // No animated transition when there is no previous frame.
            final int transitionType = ((null == lastFrameShownIfAny) ? 0
                    : animationTransitionType);
            // Any exception raised while getting the platform or showing the frame is logged as a
            // warning, and this frame change is abandoned.
            getUiPlatformIfSet().showFrame(lastFrameShownIfAny, currentFrame, transitionType);
        } catch (final Exception e) {
            Log.warn("Could not show screen.", e);
        }
    }
}
