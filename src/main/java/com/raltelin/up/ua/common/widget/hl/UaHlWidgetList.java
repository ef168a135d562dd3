/*
 * Keeps an ordered list of child high-level widgets on top of WlArrayList. It rejects null on add
 * and checks the index on every read.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.util.j2me.collections.WlArrayList;

final class UaHlWidgetList {

    private final WlArrayList childList;
    
    public UaHlWidgetList(int initialSize) {
        childList = new WlArrayList(initialSize);
    }
    
    public int getNumWidgets() {
        return childList.getSize();
    }
    
    /**
     * Valid indexes run from 0 to size minus 1. With 3 children, index 3 or -1 throws, and the
     * message states both the size and the index.
     */
    public AbstractUaHlWidget getWidget(int index) {
        if (index < 0 || index >= getNumWidgets()) {
            throw new IllegalArgumentException("Container's size is ("
                + getNumWidgets() + "). "
                + "Argument (" + index + ") is out of range.");
        }
        return (AbstractUaHlWidget) childList.get(index);
    }
    
    public int getIndex(AbstractUaHlWidget widget) {
        // A null widget gives -1 without searching the list.
        return (widget == null) ? -1 : childList.find(widget);
    }

    public void addWidget(AbstractUaHlWidget widget) {
        if (widget == null) {
            throw new IllegalArgumentException();
        }
        childList.add(widget);
    }
    
    public void clear() {
        childList.clear();
    }
    
    /**
     * Returns a new array sized to the current count, so later adds or clears do not change it.
     */
    public AbstractUaHlWidget[] toArray() {
        AbstractUaHlWidget[] children = new AbstractUaHlWidget[childList.getSize()];
        childList.toArray(children);
        return children;
    }

}
