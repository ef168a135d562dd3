package com.raltelin.up.ua.common.widget.ll;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.llui.UaInputSource;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

/**
 * Interface to a widget holding other widgets. Clients using this should call {@link #addChildWidget(UaLlWidget)} in 
 * the appropriate order (ordering matters when painting)
 */
public interface ContainerUaLlWidget extends UaLlWidget, UaInputSource {
    /**
     * Interface implemented for notifying clients of scrolls.
     */
    public interface ScrollListener {
        /**
         * Called with the new scroll position, measured against the whole content area set by
         * setContentSize, not the visible window.
         */
        public void onScroll(int scrollX, int scrollY);
    }
    
    /**
     * Set the scroll listener on this scroll panel. The scrolled-to coordinates are relative to the whole scrollable 
     * area.
     */
    public void setScrollListener(ScrollListener scrollListener);
    
    /**
     * Adds a child widget. Ordering matters.
     */
    public void addChildWidget(UaLlWidget widget);
    
    /**
     * Removes the child widget. Ordering matters.
     */
    public void removeChildWidget(UaLlWidget widget);
    
    /**
     * Tells this scroll panel to scroll to the given coordinates, if non negative. Eg, to not scroll on x and scroll on 
     * y, pass (-1,y)
     */
    public void setScrollOffset(int scrollX, int scrollY);
    
    /**
     * Sets whether or not the horizontal direction scrolls.
     */
    public void setIsHorizontallyScrollable(boolean isScrollable);
    
    /**
     * Reports whether horizontal scrolling is on, as set by setIsHorizontallyScrollable.
     */
    public boolean getIsHorizontallyScrollable();
    
    /**
     * Sets whether or not the vertical direction scrolls.
     */
    public void setIsVerticallyScrollable(boolean isScrollable);
    
    /**
     * Reports whether vertical scrolling is on, as set by setIsVerticallyScrollable.
     */
    public boolean getIsVerticallyScrollable();
    
    /**
     * Sets the size of the full content area. Used for handling very large sizes. The actual "this" size is the overall 
     * size for the scrolling window, the contents do not necessarily fill this area.
     */
    public void setContentSize(int fullContentWidth, int fullContentHeight);
    
    /**
     * Current scroll offset, in the same full-content coordinates used by setScrollOffset and the
     * scroll listener.
     */
    public int getScrollX();
    
    public int getScrollY();
    
    /**
     * Sets the painter that will manage this container.
     */
    public void setPainter(UaLlUiPlatform.Painter painter);

    /**
     * Asks for a context menu to be displayed.
     * 
     * @param actions Set of Actions to display in the context menu.
     */
    public void showMenu(Action[] actions);
}
