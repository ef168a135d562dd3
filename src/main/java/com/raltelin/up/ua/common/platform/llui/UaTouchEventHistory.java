package com.raltelin.up.ua.common.platform.llui;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.util.Log;

/**
 * Ring buffer of the latest touch samples, used to derive fling and rotation speeds.
 * nextEventIndex == oldestEventIndex means empty, so one slot always stays unused.
 */
public final class UaTouchEventHistory {
    public static final float MIN_ABS_LINEAR_VELOCITY = 10;

    /**
     * Capacity 11, but addEvent keeps one slot empty, so at most 10 events are held at once.
     */
    private static final int MAX_NUM_EVENTS = 11;
    private static final int NUM_VELOCITY_EVENTS = 5;
    private static final int MIN_LINEAR_DISTANCE = 4; // don't count if distance < 4 pixels
    private static final float MAX_LINEAR_VELOCITY = 1500; // units of pixels/second
    private static final float MAX_ANGULAR_VELOCITY = 3; // no more than 3 degrees per millisecond.
    /**
     * Converts radians to degrees; this is 180/pi at float precision.
     */
    private static final double DEGREES_PER_RADIAN = 57.295780181884766;

    private final UaMathUtils mathUtils = Platform.getInstance().getMathUtils();
    private final int[] xs = new int[MAX_NUM_EVENTS];
    private final int[] ys = new int[MAX_NUM_EVENTS];
    private final long[] timestamps = new long[MAX_NUM_EVENTS];

    private boolean isMoving;
    private int nextEventIndex;
    private int oldestEventIndex;

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public void clear() {
        nextEventIndex = 0;
        oldestEventIndex = 0;
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public void handleDownEvent(final int x, final int y, final long timestamp) {
        addEvent(x, y, timestamp);
        isMoving = false;
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public void handleMoveEvent(final int x, final int y, final long timestamp) {
        addEvent(x, y, timestamp);
        isMoving = true;
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public void handleUpEvent(final int x, final int y, final long timestamp) {
        // After a move, the up position is not recorded, so velocity is computed from the move
        // samples alone.
        if (!isMoving) {
            addEvent(x, y, timestamp);
        }

        isMoving = false;
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public float getHorizontalVelocity() {
        float v;
        int numEvents = getNumEvents();

        // A difference needs two samples; with fewer, the result is 0 and a warning is logged.
        if (numEvents >= 2) {
            int totalDist = 0;
            long totalTime = 0;
            int idx = nextEventIndex;

            for (int i = 0; i < Math.min(numEvents - 1, NUM_VELOCITY_EVENTS); i++) {
                int oldIdx = getIndexBefore(idx);
                int olderIdx = getIndexBefore(oldIdx);

                totalDist += xs[oldIdx] - xs[olderIdx];
                totalTime += timestamps[oldIdx] - timestamps[olderIdx];
                idx = oldIdx;
            }

            // Returns 0 unless time actually elapsed and the net travel is at least
            // MIN_LINEAR_DISTANCE pixels, so tiny jitters do not count as flings.
            if (totalTime > 0 && Math.abs(totalDist) >= MIN_LINEAR_DISTANCE) {
                // Timestamps are taken as milliseconds: 250 ms is 0.25 s, so 100 px gives 400
                // px/s. 600 px gives 2400 px/s, which is clamped to 1500.
                float seconds = totalTime / 1000.0F;
                v = ((float) totalDist) / seconds;

                if (Math.abs(v) > MAX_LINEAR_VELOCITY) {
                    if (v > 0) {
                        v = MAX_LINEAR_VELOCITY;
                    }
                    else {
                        v = -MAX_LINEAR_VELOCITY;
                    }
                }
            }
            else {
                v = 0;
            }
        }
        else {
            v = 0;
            Log.warn("Insufficient event info to compute velocity.");
        }

        return v;
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public double getAngularVelocity(final int centerX, final int centerY) {
        double v;
        if (getNumEvents() >= 2) {
            // Only the two most recent samples are used.
            int recentIndex = getIndexBefore(nextEventIndex);
            int oldIndex = getIndexBefore(recentIndex);
            long oldTimestamp = timestamps[oldIndex];
            long recentTimestamp = timestamps[recentIndex];

            // Equal timestamps would divide by zero, so the positive maximum is returned instead.
            if (oldTimestamp == recentTimestamp) {
                v = MAX_ANGULAR_VELOCITY;
            }
            else {
                v = getAngularVelocity(xs[oldIndex], ys[oldIndex], oldTimestamp, xs[recentIndex], ys[recentIndex], recentTimestamp, centerX, centerY);

                // Clamped to plus or minus MAX_ANGULAR_VELOCITY, keeping the sign.
                if (Math.abs(v) > MAX_ANGULAR_VELOCITY) {
                    if (v > 0) {
                        v = MAX_ANGULAR_VELOCITY;
                    }
                    else {
                        v = -MAX_ANGULAR_VELOCITY;
                    }
                }
            }
        }
        else {
            Log.warn("Insufficient event info to compute angular velocity.");
            v = 0;
        }

        return v;
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public int getMostRecentTouchEventX() {
        // Callers must record an event first; an empty history throws instead of returning stale
        // slot data.
        if (isEmpty()) {
            throw new IllegalStateException("No touch events were recorded.");
        }

        return xs[getIndexBefore(nextEventIndex)];
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public int getMostRecentTouchEventY() {
        if (isEmpty()) {
            throw new IllegalStateException("No touch events were recorded.");
        }

        return ys[getIndexBefore(nextEventIndex)];
    }

    /**
     * Should only be called from the event handling thread.  This is because this object's data structures
     * are not woven for multithreaded access.
     */
    public long getMostRecentTouchEventTime() {
        if (isEmpty()) {
            throw new IllegalStateException("No touch events were recorded.");
        }

        return timestamps[getIndexBefore(nextEventIndex)];
    }

    private boolean isEmpty() {
        return nextEventIndex == oldestEventIndex;
    }

    /**
     * MAX_NUM_EVENTS is added before the modulo so that index 0 wraps to 10. In Java, (0 - 1) % 11
     * would be -1.
     */
    private int getIndexBefore(final int idx) {
        return (idx + MAX_NUM_EVENTS - 1) % MAX_NUM_EVENTS;
    }

    /**
     * Counts the occupied slots. Example: oldest 7 and next 3 gives (11 - 7) + 3 = 7 events.
     */
    private int getNumEvents() {
        int idx;

        if (nextEventIndex >= oldestEventIndex) {
            idx = nextEventIndex - oldestEventIndex;
        }
        else {
            idx = (MAX_NUM_EVENTS - oldestEventIndex) + nextEventIndex;
        }

        return idx;
    }

    private void addEvent(final int x, final int y, final long timestamp) {
        xs[nextEventIndex] = x;
        ys[nextEventIndex] = y;
        timestamps[nextEventIndex] = timestamp;

        // When the write index catches up with the oldest slot, the oldest event is dropped so the
        // buffer never looks empty while it is full.
        nextEventIndex = (nextEventIndex + 1) % MAX_NUM_EVENTS;
        if (nextEventIndex == oldestEventIndex) {
            oldestEventIndex = (oldestEventIndex + 1) % MAX_NUM_EVENTS;
        }
    }

    private double getAngularVelocity(final int x1, final int y1, final long t1, final int x2, final int y2, final long t2, final int centerX, final int centerY) {
        double angle = getAngleBetweenPoints(x1, y1, x2, y2, centerX, centerY);
        // dt is in timestamp units. The public caller rules out dt == 0 before calling.
        double dt = t2 - t1;

        return angle / dt;
    }

    /**
     * Gives the angle between point 2 and point 1, in degrees, where positive
     * angle is clockwise and negative is counterclockwise from point 2 to
     * point 1 with respect to the center point.
     */
    private double getAngleBetweenPoints(final float x1, final float y1, final float x2, final float y2, final int centerX, final int centerY) {
        // atan2 takes (y, x) and returns a value in (-180, 180] degrees once converted. The int
        // arguments are widened to float.
        double theta1 = mathUtils.atan2(y1 - centerY, x1 - centerX) * DEGREES_PER_RADIAN;
        double theta2 = mathUtils.atan2(y2 - centerY, x2 - centerX) * DEGREES_PER_RADIAN;

        double angleBetween;

        if (theta2 >= 0) {
            angleBetween = theta2 - theta1;
        }
        else {
            // second theta2 is negative, so we're crossing the negative x-axis
            if (theta1 < 0) {
                // both angles are negative, so difference is purely subtractive
                angleBetween = theta1 - theta2;
            }
            else {
                // theta1 is positive, so we must count around the circle to the
                // negative x-axis from theta1, then add the counter-clockwise
                // angle from theta2 to the negative x-axis.
                angleBetween = 180 + theta2 + 180 - theta1;
            }
        }

        return angleBetween;
    }
}
