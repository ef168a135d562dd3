/*
 * Defines the app model that a frame-based view reads: the current frame, the modal dialog, the
 * progress message and the alert flag. The view also notifies it of user events and commands.
 * Through Listener, the model reports dialog, progress, alert and on-top changes back to the view.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;

public interface ModalFrameUaAppUiModel {

	interface Listener extends UaUiPlatformFrame.Factory {

		final class Type {

			public static final Type MODAL = new Type(), SPLIT = new Type();
		}
		
		boolean getCanNavigateHome();

		void dialogStateChanged();

		void progressStateChanged();

		void alertIndicatorStateChanged();

		void frameToBeOnTopChanged(int onTopType);
	}

	boolean getIsShowAlertIndicator();

    String getProgressMessageIfAny();

    void handleExitButtonPressed();

    boolean getNeedToReportUserEvents();

    UaUiPlatformFrame getCurrentFrame();

    UaUiPlatformFrame.ForDialog getModalDialogIfAny();

    void handleUserEvent();

    void setUiPlatform(UaUiPlatform uiPlatform);

    void setView(Listener view);

    void runCommand(String commandId);
}
