package com.raltelin.up.ua.common.widget.hl;

/**
 * Implemented by widgets that can report the ContainerUaHlWidget they sit in.
 */
interface CompositeWidget {

    /**
     * Provides the ContainerUaHlWidget in which this widget sits
     *
     * @return the ContainerUaHlWidget in which this widget sits
     */
    ContainerUaHlWidget getEnclosingContainer();
}
