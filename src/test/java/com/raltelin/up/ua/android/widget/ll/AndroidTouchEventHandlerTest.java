/*
 * Dispatches synthetic `MotionEvent`s to the content view of a container made by
 * `AndroidUaLlWidgetToolkit`. It records, in order, the codes the container passes to its touch
 * listener and its gesture listener. Each test compares the two recorded sequences for a tap, a
 * drag and a double tap. The codes are compared as raw integers.
 */
package com.raltelin.up.ua.android.widget.ll;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidUaLlUiPlatform;
import com.raltelin.up.ua.android.platform.AndroidUaLlWidgetToolkit;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Touch codes a container reports to its touch and gesture listeners.
 */
@RunWith(RobolectricTestRunner.class)
public final class AndroidTouchEventHandlerTest {

    /**
     * Both overloads of each listener append to the same list, so the one-point and two-point
     * forms are not told apart.
     */
    private final List<Integer> touchCodes = new ArrayList<Integer>();
    private final List<Integer> gestureCodes = new ArrayList<Integer>();
    private View content;
    private long startTime;

    @Before
    public void setUp() {
        AbstractMainApplication app = (AbstractMainApplication) RuntimeEnvironment.getApplication();
        app.setMainActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        ContainerUaLlWidget container = new AndroidUaLlWidgetToolkit(app, new AndroidUaLlUiPlatform(app)).createContainer("form", 0, false);
        container.setTouchListener(new UaInputMechanism.TouchInputListener() {
            public void handleTouchEvent(int touchEvent, int x, int y, int x2, int y2, long time) { touchCodes.add(touchEvent); }
            public void handleTouchEvent(int touchEvent, int x, int y, long time) { touchCodes.add(touchEvent); }
        });
        container.setGestureListener(new UaInputMechanism.GestureInputListener() {
            public void handleGestureEvent(int gestureEvent, int x, int y, int dx, int dy, long time) { gestureCodes.add(gestureEvent); }
            public void handleGestureEvent(int gestureEvent, int x, int y, long time) { gestureCodes.add(gestureEvent); }
        });
        // Events go to the first child of the container's Android view, not to the container view
        // itself.
        content = ((ViewGroup) ((AndroidUaLlWidget) container).getAndroidView()).getChildAt(0);
        // Event times are offsets from this uptime base, so gaps between events are exact in each
        // test.
        startTime = SystemClock.uptimeMillis();
    }

    @Test
    public void tapIsReportedAsTapAndNotAlsoAsReleaseToGestures() {
        touch(MotionEvent.ACTION_DOWN, 0, 50, 50);
        touch(MotionEvent.ACTION_UP, 60, 50, 50);

        // The touch listener gets a 2 between 1 and 4 that the gesture listener never receives.
        assertEquals(Arrays.asList(1, 2, 4), touchCodes);
        assertEquals(Arrays.asList(1, 4), gestureCodes);
    }

    @Test
    public void dragIsReportedAsDownMoveUp() {
        touch(MotionEvent.ACTION_DOWN, 0, 50, 50);
        // The move is 200 pixels downward, 40 ms after the press.
        touch(MotionEvent.ACTION_MOVE, 40, 50, 250);
        touch(MotionEvent.ACTION_UP, 80, 50, 250);

        assertEquals(Arrays.asList(1, 3, 2), touchCodes);
        assertEquals(Arrays.asList(1, 3, 2), gestureCodes);
    }

    @Test
    public void secondPressOfADoubleTapIsTheDoubleTapForGestures() {
        // The second press comes 100 ms after the first release and 2 pixels away from it.
        touch(MotionEvent.ACTION_DOWN, 0, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50, 50);
        touch(MotionEvent.ACTION_DOWN, 150, 52, 52);
        touch(MotionEvent.ACTION_UP, 200, 52, 52);

        // On the touch side the second press reports 5 where the first reported nothing between 1
        // and its release; the gesture side ends with a lone 5.
        assertEquals(Arrays.asList(1, 2, 4, 1, 5, 2), touchCodes);
        assertEquals(Arrays.asList(1, 4, 5), gestureCodes);
    }

    private void touch(int action, long atMillis, float x, float y) {
        long eventTime = startTime + atMillis;
        // The down time equals the event time for every event, including moves and releases, and
        // the meta state is 0.
        MotionEvent event = MotionEvent.obtain(eventTime, eventTime, action, x, y, 0);
        content.dispatchTouchEvent(event);
        // The event is recycled only after dispatch has returned.
        event.recycle();
    }
}
