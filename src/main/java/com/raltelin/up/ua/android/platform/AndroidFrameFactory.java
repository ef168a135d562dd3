/*
 * Builds the Android frames the shared UA code asks for. Both dialog kinds are bound to the
 * application's fragment activity as it stands when the dialog is created, while every widget
 * frame shares the one toolkit given at construction.
 */
package com.raltelin.up.ua.android.platform;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.view.AndroidMessageDialog;
import com.raltelin.up.ua.android.view.AndroidTextInputDialog;
import com.raltelin.up.ua.android.view.AndroidUiPlatformFrame;
import com.raltelin.up.ua.common.app.ModalDialogUiModel;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;

/**
 * A factory that creates all of the application's frames and the widget toolkit
 * they will use.
 */
public final class AndroidFrameFactory implements UaUiPlatformFrame.Factory, UaUiPlatform.UiFactory {

    // The widget toolkit to use.
    private final AndroidUaHlWidgetToolkit widgetToolkit;

    // The application context.
    private final AbstractMainApplication mainApplication;

    /**
     * Constructor
     *
     * @param application Main application.
     * @param widgetToolkit Widget toolkit to be used by this application.
     */
    public AndroidFrameFactory(final AbstractMainApplication application,
            final AndroidUaHlWidgetToolkit widgetToolkit) {
        // Both collaborators are required up front, so later factory calls never have to check
        // them.
        if (application == null || widgetToolkit == null) {
            throw new IllegalArgumentException();
        }

        this.mainApplication = application;
        this.widgetToolkit = widgetToolkit;
    }

    /*
     * {@inheritDoc}
     */
    public AndroidUaHlWidgetToolkit getWidgetToolkit() {
        // Returns the same toolkit instance on every call, the one widget frames are built with.
        return widgetToolkit;
    }

    /*
     * {@inheritDoc}
     */
    public UaUiPlatformFrame.ForDialog createMessageDialog(
            final ModalDialogUiModel.ForMessage messageDialogUiModel) {
        // The activity is fetched at creation time, so the dialog attaches to whichever activity
        // is current at that moment.
        return new AndroidMessageDialog(messageDialogUiModel, mainApplication.getFragmentActivity());
    }

    /*
     * {@inheritDoc}
     */
    public UaUiPlatformFrame.ForDialog createTextInputDialog(
            final ModalDialogUiModel.ForTextInput textInputDialogUiModel) {
        final AndroidTextInputDialog androidTextInputDialog = new AndroidTextInputDialog(textInputDialogUiModel, mainApplication.getFragmentActivity());
        return androidTextInputDialog;
    }

    /*
     * {@inheritDoc}
     */
    public UaUiPlatformFrame createWidgetFrame(
            final Toolkit.ContainerWidgetSpec rootContainerSpec, final WidgetUaFrameUiModel uiModel) {
        // No activity is passed here; the frame gets only the shared toolkit, the UI model and the
        // root container spec.
        return new AndroidUiPlatformFrame(widgetToolkit, uiModel, rootContainerSpec);
    }
}
