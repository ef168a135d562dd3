/*
 * Creates the Android implementations of the low-level widgets the shared UI code asks for. Each
 * factory method builds a new widget on every call, from the main application or from its
 * FragmentActivity as looked up at that moment. The 3D widget also receives the low-level UI
 * platform, which getUiPlatform returns to callers.
 */
package com.raltelin.up.ua.android.platform;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.widget.ll.AndroidCalendarUaLlWidget;
import com.raltelin.up.ua.android.widget.ll.AndroidCanvasUaLlWidget;
import com.raltelin.up.ua.android.widget.ll.AndroidContainerUaLlWidget;
import com.raltelin.up.ua.android.widget.ll.AndroidEnumUaLlWidget;
import com.raltelin.up.ua.android.widget.ll.AndroidLl3dWidget;
import com.raltelin.up.ua.android.widget.ll.AndroidTextUaLlWidget;
import com.raltelin.up.ua.android.widget.ll.AndroidWebViewUaLlWidget;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ll.CalendarUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.CanvasUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.EnumUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.Ll3dWidget;
import com.raltelin.up.ua.common.widget.ll.TextUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.up.ua.common.widget.ll.WebViewUaLlWidget;
import com.raltelin.util.j2me.J2meCalendar;

public final class AndroidUaLlWidgetToolkit implements UaLlWidgetToolkit {

    /**
     * Stored as given and shared by createLl3d and getUiPlatform, so both see the same platform
     * object.
     */
    private final AndroidUaLlUiPlatform lowLevelUiPlatform;

    private final AbstractMainApplication mainApplication;

    //-------------------------------------------------------------------------
    public AndroidUaLlWidgetToolkit(final AbstractMainApplication mainApp,
                                    final AndroidUaLlUiPlatform llUiPlatform) {
        // Checked here because every factory method dereferences mainApplication.
        if (mainApp == null) {
            throw new IllegalArgumentException();
        }
        mainApplication = mainApp;
        this.lowLevelUiPlatform = llUiPlatform;
    }

    //-------------------------------------------------------------------------
    @Override
    public TextUaLlWidget createText() {
        // Text widgets and web views take the FragmentActivity itself, fetched when the widget is
        // created, while most other widgets take the application.
        return new AndroidTextUaLlWidget(mainApplication.getFragmentActivity());
    }

    //-------------------------------------------------------------------------
    @Override
    public EnumUaLlWidget createEnum(ContainerUaLlWidget llContainer) {
        return new AndroidEnumUaLlWidget(mainApplication);
    }

    //-------------------------------------------------------------------------
    @Override
    public CalendarUaLlWidget createCalendar(ContainerUaLlWidget llContainer, J2meCalendar calendar, String prompt,
                                             boolean isDateTime, CalendarUaLlWidget.ChangeListener changeListener) {
        // Forwards the calendar, prompt, date-time flag and change listener to the Android widget
        // together with the application.
        return new AndroidCalendarUaLlWidget(mainApplication, calendar, prompt, isDateTime, changeListener);
    }

    //-------------------------------------------------------------------------
    @Override
    public ContainerUaLlWidget createContainer(final String containerLabel,
                                               final int nestingLevel,
                                               final boolean isTiled) {
        // Forwards the label and nesting level; the Android container is built from the
        // application rather than from an activity.
        return
                new AndroidContainerUaLlWidget(mainApplication, containerLabel, nestingLevel);
    }

    //-------------------------------------------------------------------------
    @Override
    public CanvasUaLlWidget createCanvas() {
        return new AndroidCanvasUaLlWidget(mainApplication);
    }

    //-------------------------------------------------------------------------
    @Override
    public Ll3dWidget createLl3d() {
        // Needs the application, its current FragmentActivity and the same low-level platform that
        // getUiPlatform returns.
        return new AndroidLl3dWidget(
                mainApplication, mainApplication.getFragmentActivity(), lowLevelUiPlatform);
    }

    //-------------------------------------------------------------------------
    @Override
    public UaLlUiPlatform getUiPlatform() {
        return lowLevelUiPlatform;
    }

    //-------------------------------------------------------------------------
    @Override
    public WebViewUaLlWidget createWebView() {
        return new AndroidWebViewUaLlWidget(mainApplication.getFragmentActivity());
    }
}
