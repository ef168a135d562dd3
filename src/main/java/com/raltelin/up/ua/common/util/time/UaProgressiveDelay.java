package com.raltelin.up.ua.common.util.time;

import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.util.Log;

/**
 * <p>Schedules a task, starting with a minimum delay, and
 * on each call to {@link #delay()}, cancelling it if scheduled and rescheduling it with a progressively
 * larger delay, up to an upper pre-set maximum delay.</p>
 * 
 */
public final class UaProgressiveDelay {
    
    //
    // Member variables. 
    //
    private final long minDelay;
    private final long maxDelay;
    
    private final Runnable runnable;
    private final UaTimer timer;
    private final String taskName;
    
    private UaTimer.Task taskIfScheduled;
    /**
     * -1 marks that no delay has been scheduled yet.
     */
    private long lastDelay = -1;
    
    public UaProgressiveDelay(Runnable runnable, UaTimer timer, String taskName, long minDelay, long maxDelay) {
        if ((runnable == null) || (timer == null) || (taskName == null) || 
                (minDelay <= 0) || (maxDelay <= 0)) {
            throw new IllegalArgumentException();
        }
        
        this.runnable = runnable;
        this.timer = timer;
        this.taskName = taskName;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
    }

    public void reset() {
        cancelIfScheduled();
        lastDelay = -1;
        Log.debug("UaProgressiveDelay: task cancelled, delay reset.");
    }
    
    public void delay() {
        // Cancelling first keeps at most one pending task, so each call replaces the earlier
        // schedule.
        cancelIfScheduled();
        
        final long nextDelay;
        
        // A lastDelay of -1 means no delay since construction or reset, so the first call uses
        // minDelay. Each later call doubles the delay, capped at maxDelay. With min 100 and max
        // 1000 the delays run 100, 200, 400, 800, 1000, 1000.
        if (lastDelay > 0) {
            nextDelay = Math.min(maxDelay, 2 * lastDelay);
        } else {
            nextDelay = minDelay;
        }
        
        taskIfScheduled = timer.scheduleTask(runnable, taskName, nextDelay);
        lastDelay = nextDelay;
        Log.debug(new StringBuffer("UaProgressiveDelay: task delayed for ").append(nextDelay).append(" ms.").toString());
    }
    
    //
    // Private helper methods. 
    //
    private void cancelIfScheduled() {
        if (taskIfScheduled != null) {
            taskIfScheduled.cancelIfNotAlreadyRun();
            taskIfScheduled = null;
        }
    }
    
}
