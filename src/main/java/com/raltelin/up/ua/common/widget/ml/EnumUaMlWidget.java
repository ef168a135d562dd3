/*
 * Wraps a low-level enum widget, created by the toolkit inside the given low-level container, in a
 * heavyweight middle-level widget. Option, selection, prompt and dialog calls pass straight to it,
 * and its selection callback is adapted to this class's own listener type.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.EnumUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;

public final class EnumUaMlWidget extends HwUaMlWidget {

    private final EnumUaLlWidget enumUaLlWidget;

    EnumUaMlWidget(final ContainerUaMlWidget parentContainer, final UaLlWidgetToolkit llWidgetToolkit, final ContainerUaLlWidget containerUaLlWidget) {
        super(parentContainer);

        enumUaLlWidget = llWidgetToolkit.createEnum(containerUaLlWidget);
        // Starts out filling the parent container: origin 0,0 and the parent's width and height as
        // they are at construction.
        super.setFrame(0, 0, parentContainer.getWidth(), parentContainer.getHeight());

    }

    public int getSelectedOptionIndexIfAny() {
        return enumUaLlWidget.getSelectedOptionIndexIfAny();
    }

    public void setOptions(final String[] newOptionLabels) {
        enumUaLlWidget.setOptions(newOptionLabels);
    }

    public void setSelectedOptionIndex(final int newSelectionIndex) {
        enumUaLlWidget.setSelectedOptionIndex(newSelectionIndex);
    }

    public void setPrompt(final String prompt) {
        enumUaLlWidget.setPrompt(prompt);
    }

    public void showDialog() {
        enumUaLlWidget.showDialog();
    }

    public void setSelectionChangeListener(final SelectionChangeListener listener) {
        // Each call installs a new adapter that passes the reported index through unchanged, and
        // the listener is not checked for null here.
        enumUaLlWidget.setSelectionChangeListener(new EnumUaLlWidget.SelectionChangeListener() {
            public final void handleSelection(final int index) {
                listener.handleSelection(index);
            }
        });
    }

    public UaLlWidget getLlWidget() {
        return enumUaLlWidget;
    }

    /**
     * Receives the option index reported by the low-level enum widget.
     */
    public interface SelectionChangeListener {
        public void handleSelection(final int index);
    }
}
