package com.raltelin.up.ua.android.widget.ll;

import android.view.View;

import com.raltelin.up.ua.common.widget.ll.UaLlWidget;

/**
 * Low-level widget backed by an Android view, which a container adds to its content.
 */
public interface AndroidUaLlWidget extends UaLlWidget {

    /**
     * The view that stands for this widget on screen.
     */
    View getAndroidView();

    /**
     * Marks widgets shown as their own dialog. They have no view in a container, so containers
     * skip them when adding and removing children.
     */
    interface AndroidUaLlModalWidget extends UaLlWidget {
    }
}
