package com.raltelin.up.ua.android.platform;

import android.os.Handler;

import com.raltelin.up.ua.common.event.UaUiEventThreadManager;

/**
 * The Android implementation of the Raltelin UP UA's event-thread manager.
 */
public final class AndroidEventThreadManager implements UaUiEventThreadManager.Provider {

    /**
     * The handler to which Raltelin UP code will be posted so that it can execute on
     * the Android UI thread.
     */
    private final Handler uiThreadHandler;

    /**
     * Constructs this thread manager.
     *
     * @param uiThreadHandler - The handler to which UA UI tasks will be posted
     * so that they can execute on the UI thread.
     */
    public AndroidEventThreadManager(final Handler uiThreadHandler) {
        // A null handler is rejected here, so invokeLater never has to check it.
        if (uiThreadHandler == null) {
            throw new IllegalArgumentException();
        }
        // else

        this.uiThreadHandler = uiThreadHandler;
    }

    // JavaDoc comment follows.
    /*
     * @see com.raltelin.up.ua.common.event.UaUiEventThreadManager.Provider#invokeLater(java.lang.Runnable)
     */
    public void invokeLater(final Runnable task) {
        // Tasks run on the handler's thread in posting order; post's boolean result is ignored, so
        // a task that is not accepted is dropped without notice.
        uiThreadHandler.post(task);
    }
}
