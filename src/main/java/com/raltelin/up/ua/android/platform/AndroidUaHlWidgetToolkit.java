/*
 * Assembles the shared high-level widget toolkit for Android from the low-level UI platform, an
 * Android 3D factory provider and an Android low-level widget toolkit, and keeps the platform for
 * callers that need its Android type.
 */
package com.raltelin.up.ua.android.platform;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.ll3d.AndroidLl3dFactoryProvider;
import com.raltelin.up.ua.common.widget.hl.ToolkitImpl;

//-----------------------------------------------------------------------------
public final class AndroidUaHlWidgetToolkit extends ToolkitImpl {

    private final AndroidUaLlUiPlatform androidUpUaLowLevelUiPlatform;

    //-------------------------------------------------------------------------
    public AndroidUaHlWidgetToolkit(final AbstractMainApplication mainApp,
                                    final AndroidUaLlUiPlatform llUiPlatform)
    {
        super(llUiPlatform, new AndroidLl3dFactoryProvider(mainApp),
                new AndroidUaLlWidgetToolkit(mainApp, llUiPlatform));
        // Runs only after super has returned; a null mainApp is rejected first by the
        // AndroidUaLlWidgetToolkit constructor built among super's arguments, unless an earlier
        // argument fails before it.
        if (mainApp == null) {
            throw new IllegalArgumentException();
        }
        androidUpUaLowLevelUiPlatform = llUiPlatform;
    }

    //-------------------------------------------------------------------------
    public AndroidUaLlUiPlatform getAndroidUpUaLowLevelUiPlatform() {
        return androidUpUaLowLevelUiPlatform;
    }

}
