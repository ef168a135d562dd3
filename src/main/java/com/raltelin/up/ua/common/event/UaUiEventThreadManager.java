/*
 * Batches work for the UI thread: callers add runnables to a shared list, and one composite
 * runnable goes on the platform queue only when the list goes from empty to non-empty. When the
 * platform runs that composite, it takes a snapshot of the whole list under the lock, clears it,
 * and runs each entry outside the lock. Every entry is wrapped in a CancelableRunnable that
 * carries a rising id, so a caller can cancel it before its batch runs.
 */
package com.raltelin.up.ua.common.event;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.J2meTimer;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class UaUiEventThreadManager implements J2meTimer.TaskConsumer {

    private final Runnable compositeRunnable;
    /**
     * This list also serves as the lock for itself and for nextRunnableId, so any read or change
     * of either must happen inside synchronized (runnableList).
     */
    private final WlArrayList runnableList = new WlArrayList(16);

    private long nextRunnableId = 0;

    private final J2meLogger log;
    private final Provider fullyEncapsulatedPlatformQueueProvider;

    public UaUiEventThreadManager(J2meLogger logger, Provider fullyEncapsulatedPlatformQueueProvider) {
        if (logger == null || fullyEncapsulatedPlatformQueueProvider == null) {
            throw new IllegalArgumentException();
        }
        this.log = logger;
        this.fullyEncapsulatedPlatformQueueProvider = fullyEncapsulatedPlatformQueueProvider;
        this.compositeRunnable = new Runnable() {
            public void run() {
                invokeQueuedRunnables();
            }
        };
    }

    public void scheduleOnUiThread(Runnable runnable, String runnableName) {
        if (runnable == null || runnableName == null) {
            throw new IllegalArgumentException();
        }
        // A runnable that is already cancelable is queued as it is, so the caller's handle to it
        // can still cancel it; any other runnable gets a new wrapper.
        scheduleOnUiThread(
                (runnable instanceof CancelableRunnable) ?
                        (CancelableRunnable) runnable :
                            new CancelableRunnable(runnable, runnableName));
    }
    
    public void scheduleOnUiThread(CancelableRunnable runnable) {
        boolean needToScheduleEventOnPlatformQueue;
        synchronized (runnableList) {
            runnable.setRunnablId(nextRunnableId++);
            // The check comes before the add: a non-empty list means a composite is already
            // waiting on the platform queue and will pick up this entry. For example, three calls
            // made before a drain cause one invokeLater call, not three.
            needToScheduleEventOnPlatformQueue = runnableList.getIsEmpty();
            runnableList.add(runnable);
        }
        
        if (needToScheduleEventOnPlatformQueue) {
            // This is called outside the lock, so the platform provider never runs while
            // runnableList is held.
            fullyEncapsulatedPlatformQueueProvider.invokeLater(compositeRunnable);
        }
    }

    /* (non-Javadoc)
     * @see com.raltelin.util.j2me.J2meTimer.TaskConsumer#runNowOrLater(java.lang.Runnable, java.lang.String)
     */
    public void runNowOrLater(Runnable task, String taskName) throws Exception {
        scheduleOnUiThread(task, taskName);
    }

    private void invokeQueuedRunnables() {
        try {
            final Runnable[] runnables;
            synchronized (runnableList) {
                // Taking a snapshot and clearing the list means that runnables scheduled while
                // this batch runs go into a new batch, which then triggers its own invokeLater.
                runnables = (Runnable[])runnableList.toArray(new Runnable[runnableList.getSize()]);
                runnableList.clear();
            }
            // Each entry is a CancelableRunnable, which catches its own client's exceptions, so
            // one failing entry does not stop the rest of the batch.
            for (int i = 0; i < runnables.length; i++) {
                runnables[i].run();
            }
        } catch (final Throwable t) {
            log.error("Exception while invoking queued runnables.", t);
        }
    }
    
    public static interface Provider {
        /**
         * Arranges for <code>runnable</code> to be executed on the UI event thread by the UI platform.
         */
        public void invokeLater(Runnable runnable); 
    }
    
    public static final class CancelableRunnable implements Runnable {
        
        private final String runnableName;
        private final Runnable clientRunnable;

        private boolean canceled = false;
        /**
         * This stays -1 until the manager queues the runnable; toString shows it, e.g. "runnable
         * #-1 (name)".
         */
        private long runnableIdIfSet = -1l;
        
        public CancelableRunnable(Runnable aRunnable, String aRunnableName) {
            if (aRunnable == null || aRunnableName == null) {
                throw new IllegalArgumentException();
            }
            clientRunnable = aRunnable;
            runnableName = aRunnableName;
        }

        public void run() {
            // Cancelling only has effect when it happens before the batch reaches this runnable;
            // once the batch has reached it, it runs to completion.
            if (!canceled) {
                try {
                    clientRunnable.run();
                } catch (final Throwable t) {
                    Log.error(
                            new StringBuffer("Exception invoking ").
                            append(this).
                            append(" on UI thread.").
                            toString(),
                            t);
                }
            }
        }
        
        public String toString() {
            return new StringBuffer("runnable #")
                    .append(runnableIdIfSet)
                    .append(" (").append(runnableName).append(")")
                    .toString();
        }
        
        public void cancel() {
            this.canceled = true;
        }

        private void setRunnablId(long newRunnableId) {
            runnableIdIfSet = newRunnableId;
        }
    }
}
