package com.raltelin.up.ua.common.app;

/**
 * Listener of application ui model lifecycle events.
 */
public interface UaApplicationUiModelLifecycleListener {
    
    /**
     * Indicates that the uiModel has been activated.
     */
    public void activated();
}
