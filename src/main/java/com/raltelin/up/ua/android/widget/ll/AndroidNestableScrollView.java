package com.raltelin.up.ua.android.widget.ll;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Basic ScrollView implementation that properly propagates
 * touch events in order to support nested widgets inside scrollables.
 *  
 */
public abstract class AndroidNestableScrollView extends ScrollView 
{
    /**
     * Touch slop in pixels for this display; vertical movement must exceed it before a move is
     * taken from a child.
     */
    private final int scrollThreshold;
	private float lastTouchDownX;
	private float lastTouchDownY;
	/**
	 * True from the first move this view scrolled until up or cancel; an enclosing nestable scroll
	 * view reads it to leave the gesture to this one.
	 */
	private boolean isScrolling;
	private final String name;
	private final ClassLoader classLoader;
	
    public AndroidNestableScrollView(Context context, int hlNestingLevel, String name) 
	{
		super(context);
		scrollThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
		// Used to read the stored MotionEvent back out of eventParcel.
		this.classLoader = MotionEvent.class.getClassLoader();
		this.name = name;
	}
	
	/**
	 * Moves reach ScrollView only when this view can scroll in the drag direction; otherwise false
	 * is returned. Deltas are measured from the last down, not the previous move.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent ev) 
	{
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		final float deltaX = x - lastTouchDownX;
		final float deltaY = y - lastTouchDownY;
		boolean touchRetVal;
		if (action == MotionEvent.ACTION_MOVE)
		{
		    if (getCanScrollInDirection(this, deltaX, deltaY))
		    {
		        // An exception from ScrollView during a move is logged and the move reported as
		        // unhandled, with isScrolling unchanged.
		        try 
		        {
		            // pass up to android for continued scroll
    		        super.onTouchEvent(ev);
    		        isScrolling = true;
    		        touchRetVal = true;
		        } 
		        catch (Exception e)
		        {
		            final String message = "Exception in onTouchEvent. ";
		            final String extra = "ContainerName " + name
		                    + " Action " + action + " X " + x + " Y " + y;
					Log.w(message, extra);
					touchRetVal = false;
		        }						
		    }
		    else
		    {
		        touchRetVal = false;
		    }
		} 
		// catch ACTION_DOWN before scroll
		else if (action == MotionEvent.ACTION_DOWN) 
		{
	        lastTouchDownX = x;
	        lastTouchDownY = y;
			capturedLastDownEvent = true;
			// Written from position 0, so the parcel holds only the latest down event.
			eventParcel.setDataPosition(0);
			eventParcel.writeValue(ev);
			touchRetVal = super.onTouchEvent(ev);
		}
		else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
		{
			isScrolling = false;
			touchRetVal = super.onTouchEvent(ev);
		}
		else
		{
		    touchRetVal = super.onTouchEvent(ev);
		}
		
		return touchRetVal;
	}

    private boolean capturedLastDownEvent;
	/**
	 * Holds a serialized copy of the latest down event, so it can be replayed apart from the
	 * dispatched object.
	 */
	private final Parcel eventParcel = Parcel.obtain();
	
	@Override
	// code to check if we think the scroll event should be handled, or if we should let child handle it.
	public boolean onInterceptTouchEvent(MotionEvent event) 
	{
        final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		final float deltaX = x - lastTouchDownX;
		final float deltaY = y - lastTouchDownY;
		
		// ScrollView's own intercept runs for every event so its tracking stays current, even
		// where the result is overridden below.
		boolean retVal = super.onInterceptTouchEvent(event);
		// intercept move for interesting cases
        if (action == MotionEvent.ACTION_MOVE) 
		{			
			// ask child if it will handle it
			if (!getHasScrollableChildAtPoint(this, (int)x, (int)y, deltaX, deltaY)) 
			{
				// if y moved significantly & we have something to scroll
				if (Math.abs(deltaY) > scrollThreshold
						&& getCanScrollInDirection(this, deltaX, deltaY)) 
				{
					// mark yes we will intercept it
					retVal = true;
					
					// repost the stored down event before consuming the move
					if (capturedLastDownEvent) 
					{								
						// this ensures that when we 'jump' we get a down event for the first touch
						eventParcel.setDataPosition(0);
						MotionEvent downEvent = (MotionEvent) eventParcel
								.readValue(classLoader);
						if (downEvent != null) 
						{
							// The replay runs through the down branch of onTouchEvent, which sets
							// capturedLastDownEvent again; clearing it after the call keeps the
							// replay to once per gesture.
							onTouchEvent(downEvent);
							downEvent.recycle();
						}
						capturedLastDownEvent = false;
					}
				} 
				else
				{
					retVal = false;
				}
			} 
			else 
			{
				// if anybody else has a chance of being scrolled, we release control.
				retVal = false;
			}
		} 
		else if (action == MotionEvent.ACTION_DOWN) 
		{
			lastTouchDownX = x;
			lastTouchDownY = y;
			eventParcel.setDataPosition(0);
			eventParcel.writeValue(event);
			capturedLastDownEvent = true;
			
			// never intercept the down event
			retVal = false;
		}
		
		return retVal;
	}
	

    private boolean getHasScrollableChildAtPoint(
            ViewGroup view,
        int nativeX,
        int nativeY,
        float deltaX,
        float deltaY) 
    {
        // Converts to content coordinates, e.g. a touch at y=50 with scrollY 300 tests 350 against
        // child hit rects.
        final int scrollX = nativeX + view.getScrollX();
        final int scrollY = nativeY + view.getScrollY();
        boolean hasScrollableChildAtPoint = false;
        
        final Rect hitRect = new Rect();
        // Children are visited last to first, so the topmost drawn child is checked first.
        for (int i = view.getChildCount() - 1; i >= 0; i--) 
        {
            final View child = view.getChildAt(i);
            child.getHitRect(hitRect);
            
            if (!hitRect.contains(scrollX, scrollY))
            {
                // not hit; only its descendants are checked below
            }
            // container, or scrollable
            else if ((child instanceof FrameLayout)
                || (child instanceof AdapterView)) 
            {
                // if child is previous scrollview
                if (child instanceof AndroidNestableScrollView) 
                {						
                    // ask scroll if can scroll here, or if 
                    // something else between us can scroll
                    final AndroidNestableScrollView scroll = (AndroidNestableScrollView) child;
                    // ScrollView extends FrameLayout, so a nested scroll view is decided here and
                    // the search ends at it.
                    hasScrollableChildAtPoint = getCanScrollInDirection(
                        scroll, deltaX, deltaY)
                            ? true
                            // then ask child if it is scrolling 
                            : scroll.isScrolling
                                ? true
                                // ask it if scrollable child is between us.
                                : getHasScrollableChildAtPoint(
                                    scroll, scrollX - scroll.getLeft(), scrollY - scroll.getTop(),
                                    deltaX, deltaY);

                    return hasScrollableChildAtPoint;
                } 
            } 
            else if (child instanceof TextView)
            {
                // a text view under the point takes the touch,
                // so no scrollable child is reported
                return false;
            }

            // next we look if this child has any child
            // that will handle it
            if (child instanceof ViewGroup) 
            {
                // A nested scroll view already scrolling keeps the gesture even when the point is
                // outside it.
                if (child instanceof AndroidNestableScrollView 
                 && ((AndroidNestableScrollView)child).isScrolling)
                {
                    return true;
                }

                // if child is view group, ask it if any of its children will handle
                hasScrollableChildAtPoint = getHasScrollableChildAtPoint((ViewGroup)child,
                    scrollX - child.getLeft(), scrollY - child.getTop(), deltaX, deltaY);

                // found something down chain of children that can be scrolled
                if (hasScrollableChildAtPoint) 
                {
                    break;
                }
            }
        }

        return hasScrollableChildAtPoint;
    }

	private boolean getCanScrollInDirection(
		AndroidNestableScrollView view, 
		float deltaX, 
		float deltaY) 
	{
		boolean canScrollInDirection = false;
		
		if (view.getChildCount() > 0)
		{
			// calculate y axis for scrolling
			final View child = view.getChildAt(0);
			// Example: content 1200 high in an 800 high view gives maxY 400. At scrollY 0 a drag
			// with deltaY -20 can scroll, one with +20 cannot. deltaY of 0 counts as toward the
			// bottom.
			final int maxY = child.getHeight() - view.getHeight();
			if (maxY > 0) // scroll only if we need to
            {
                final int scrollY = view.getScrollY();
                
				canScrollInDirection = (deltaY > 0) // direction user wants to scroll 
					? scrollY > 0			// scroll only if not at top
					: scrollY < maxY; 		// scroll only if not at bottom
			}
			else
			{
			    // calculate x axis for scrolling
                final int maxX = child.getWidth() - view.getWidth();
                // The horizontal range is checked only when there is no vertical range; deltaX of
                // 0 counts as toward the right edge.
                if (maxX > 0) // scroll only if we need to.
                {
                    final int scrollX = view.getScrollX();
                    
	                canScrollInDirection = (deltaX > 0) // direction user wants to scroll 
	                    ? scrollX > 0           // scroll only if not at left
	                    : scrollX < maxX;       // scroll only if not at right edge
                }
			}
		}
		
		return canScrollInDirection;
	}
}
