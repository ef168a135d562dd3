/*
 * Shows platform frames. showFrame marks the incoming frame on screen, then either swaps frames
 * directly or hands both frames and the device's maximum content size to a subclass transition.
 * Subclasses supply the actual display work, dialogs, properties, alert indicator, keyboard hiding
 * and progress controls. The setOnScreen and setOffScreen helpers accept null, so either frame may
 * be absent.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;

public abstract class AbstractUaUiPlatform implements UaUiPlatform {
    /**
     * The new frame is marked on screen before any display work, so it is already on screen when
     * either path runs. Only with transition type 0 does this method mark the previous frame off
     * screen; for any other type it does not, and the transition subclass receives both frames.
     */
    public final void showFrame(final UaUiPlatformFrame lastFrameIfAny, final UaUiPlatformFrame currentFrame, final int animationTransitionType) {
        setOnScreen(currentFrame);
        if (null != currentFrame) {
            Log.debug("Show frame. CurrentFrame: " + currentFrame.getTitle());
        }
        // Transition type 0 means no animation.
        if (0 == animationTransitionType) {
            setOffScreen(lastFrameIfAny);
            showFrame(currentFrame);
        } else {
            // The content bounds come from the platform-wide device, so every transition gets the
            // same content area regardless of which frames are involved.
            final Device device = Platform.getInstance().getDevice();
            final int maxContentWidth = device.getMaxContentWidth();
            final int maxContentHeight = device.getMaxContentHeight();
            showFrameTransition(animationTransitionType, lastFrameIfAny, currentFrame, maxContentWidth, maxContentHeight);
        }
    }

    protected final void setOnScreen(final UaUiPlatformFrame frameIfAny) {
        if (null != frameIfAny) {
            frameIfAny.setOnScreen();
        }
    }

    protected final void setOffScreen(final UaUiPlatformFrame frameIfAny) {
        if (null != frameIfAny) {
            frameIfAny.setOffScreen();
        }
    }

    protected abstract void showFrameTransition(final int animationTransitionType, final UaUiPlatformFrame lastFrame, final UaUiPlatformFrame currentFrame,
            final int maxContentWidth, final int maxContentHeight);

    protected abstract void showFrame(final UaUiPlatformFrame currentFrame);

    public abstract void showDialog(final UaUiPlatformFrame.ForDialog dialogFrame);

    public abstract Properties getProperties();

    public abstract void updateAlertIndicatorStatus(final boolean isShow);

    public abstract void hideKeyboardFromFrame(final UaUiPlatformFrame frame);

    public abstract UaProgressIndicatorControls getProgressBarControl(final UaMenuActionList.Provider progressActionsProvider);
}
