/*
 * Runs delayed tasks on one background thread: each scheduled task inserts itself into a priority
 * queue ordered by due time and wakes that thread, which sleeps until the earliest task is due,
 * removes it and passes a cancelable wrapper of its runnable to the supplied TaskConsumer. The
 * queue object is also the lock and wait/notify monitor guarding the shutdown flag, the id counter
 * and the queue contents, so scheduling, canceling and shutdown from other threads all synchronize
 * on it. Optionally the thread logs, at a fixed interval, how many tasks it handed off. After
 * startShutdown the queue is emptied, the thread exits and new schedules throw.
 */
package com.raltelin.util.j2me;

import com.raltelin.util.j2me.collections.J2mePriorityQueue;

public final class J2meTimer {

    /**
     * Extra milliseconds added to each timed wait so the thread wakes after the due time of a task
     * or status line rather than just before it, which would only lead to another short wait.
     */
    private static final long WAIT_MARGIN = 10;

    private final J2meLogger log;
    private final TaskConsumer taskConsumer;
    /**
     * Status logging interval in milliseconds; zero or negative turns status logging off.
     */
    private final long timeBetweenStatusLoggingIfAny;
    /**
     * Guarded by taskQueue; read and incremented once per Task so each gets a distinct id, used in
     * toString.
     */
    private long nextTaskId = 0;
    private boolean haveShutdown = false;
    /**
     * This and the counter below are only read or written on the timer thread, so they are kept
     * outside the lock.
     */
    private long timeLastLoggedStatus = -1;
    private int numTasksRunSinceLastLoggedStatus = 0;
    private final J2mePriorityQueue taskQueue;

    private J2meTimer(J2meLogger log, TaskConsumer taskConsumer, long timeBetweenStatusLoggingIfAny) {
        if (log == null || taskConsumer == null) {
            throw new IllegalArgumentException();
        }
        this.log = log;
        this.taskConsumer = taskConsumer;
        this.timeBetweenStatusLoggingIfAny = timeBetweenStatusLoggingIfAny;

        // Orders tasks earliest due time first. Run times are never negative (Task clamps overflow
        // to Long.MAX_VALUE), so the difference of two cannot overflow and its sign gives the
        // order.
        this.taskQueue = new J2mePriorityQueue(new J2meComparator() {
            public int compare(Object first, Object second) {
                final Task firstTask = (Task) first;
                final Task secondTask = (Task) second;
                final long timeDiff = (firstTask.getNextRunTime() - secondTask.getNextRunTime());
                return (timeDiff == 0) ? 0 : ((timeDiff < 0) ? -1 : 1);
            }
        });

        final Runnable runnable = new Runnable() {
            public void run() {
                processTasksUntilShutdown();
            }
        };
        // The thread is started before the constructor returns, so tasks can be scheduled as soon
        // as start hands back the timer.
        new Thread(runnable, "J2ME Timer").start();
    }

    public static J2meTimer start(
            J2meLogger log,
            TaskConsumer taskConsumer,
            long timeBetweenStatusLoggingIfAny)
    {
        return new J2meTimer(log, taskConsumer, timeBetweenStatusLoggingIfAny);
    }

    /**
     * Only the first call clears pending tasks and wakes the timer thread, which then sees
     * haveShutdown and returns null; later calls only log. Runnables already handed to the
     * consumer are not touched.
     */
    public void startShutdown() {
        log.debug("Initiating timer shutdown.");
        synchronized (taskQueue) {
            if (!haveShutdown) {
                haveShutdown = true;
                taskQueue.clear();
                taskQueue.notifyAll();
            }
        }
    }

    /**
     * Negative delays are treated as zero. The Task constructor queues the task itself and throws
     * a RuntimeException if the timer has already shut down.
     */
    public Task scheduleTask(Runnable runnable, String taskName, long delay) {
        final long nonNegativeDelay = (delay < 0) ? 0 : delay;
        final long currentTime = System.currentTimeMillis();
        return new Task(runnable, taskName, currentTime, nonNegativeDelay);
    }

    private void processTasksUntilShutdown() {
        log.info("Timer thread started.");
        timeLastLoggedStatus = System.currentTimeMillis();
        boolean doContinue = true;
        while (doContinue) {
            // A Throwable is logged and the loop keeps going with doContinue still true; only a
            // null from waitForTaskToRunOrShutdown ends it.
            try {
                doContinue = processTask();
            }
            catch (final Throwable t) {
                log.error("Exception while processing timer task.", t);
            }
        }
        log.info("Timer thread has shut down.");
    }

    private boolean processTask() {
        final Task taskToRun = waitForTaskToRunOrShutdown();
        final boolean doContinue;
        if (taskToRun == null) {
            doContinue = false;
        }
        else {
            taskToRun.runNowOrLater();
            ++numTasksRunSinceLastLoggedStatus;
            doContinue = true;
        }
        return doContinue;
    }

    /**
     * Returns the next due task, already removed from the queue, or null once shut down. Status
     * logging is checked on every pass, so it still happens while no task is due.
     */
    private Task waitForTaskToRunOrShutdown() {
        while (true) {
            final long currentTime = System.currentTimeMillis();

            long timeUntilNextLogStatusIfAny = computeTimeUntilNextLogStatusIfAny(currentTime);
            // The helper clamps at zero, so zero means the interval has elapsed; -1 means logging
            // is off.
            if (timeBetweenStatusLoggingIfAny > 0 && timeUntilNextLogStatusIfAny <= 0) {
                log.info(
                        "Timer processed " + numTasksRunSinceLastLoggedStatus +
                                " in last " + (currentTime - timeLastLoggedStatus) + "ms.");

                // Update tracking accordingly.
                timeLastLoggedStatus = currentTime;
                numTasksRunSinceLastLoggedStatus = 0;
                // Recomputed after the reset, this gives the full interval again.
                timeUntilNextLogStatusIfAny = computeTimeUntilNextLogStatusIfAny(currentTime);
            }

            synchronized (taskQueue) {
                final Task firstTaskIfAny;
                if (haveShutdown) {
                    firstTaskIfAny = null;
                }
                else {

                    final J2mePriorityQueue.Node firstTaskNodeIfAny = taskQueue.getFirstNodeIfAny();

                    firstTaskIfAny = (firstTaskNodeIfAny != null) ? (Task) firstTaskNodeIfAny.getValue() : null;
                    final long nextRunTimeIfAny = (firstTaskIfAny != null) ? firstTaskIfAny.getNextRunTime() : -1;
                    final long timeToWaitForTaskIfAny;
                    // Empty queue: 0, which Object.wait treats as waiting until notified; -1 below
                    // marks a task that is due.
                    if (firstTaskNodeIfAny == null) {
                        timeToWaitForTaskIfAny = 0;
                    }
                    else {
                        if (nextRunTimeIfAny <= currentTime) {
                            timeToWaitForTaskIfAny = -1;
                        }
                        else {
                            timeToWaitForTaskIfAny = nextRunTimeIfAny - currentTime + WAIT_MARGIN;
                        }
                    }

                    if (timeToWaitForTaskIfAny < 0) {
                        firstTaskNodeIfAny.removeFromQueue();
                    }
                    else {
                        final long timeToWait;
                        // Example with logging every 1000 ms, last log at 5000, now 5400 and a
                        // task due at 5900: task wait 510, log wait 600 + 10 = 610, so it waits
                        // 510. With logging off the task wait is used as is, including 0 for an
                        // indefinite wait.
                        if (timeUntilNextLogStatusIfAny < 0) {
                            timeToWait = timeToWaitForTaskIfAny;
                        }
                        else if (timeToWaitForTaskIfAny == 0) {
                            timeToWait = timeUntilNextLogStatusIfAny + WAIT_MARGIN;
                        }
                        else {
                            timeToWait = Math.min(WAIT_MARGIN + timeUntilNextLogStatusIfAny, timeToWaitForTaskIfAny);
                        }
                        try {
                            taskQueue.wait(timeToWait);
                        }
                        catch (final InterruptedException e) {
                            // Ignored; the loop re-checks the queue.
                        }
                        // Woken by notify, timeout or interrupt; every case loops to recheck the
                        // clock, the shutdown flag and the queue head.
                        continue;
                    }
                }
                return firstTaskIfAny;
            }
        }
    }

    /**
     * Milliseconds until the next status line, never below zero, or -1 when logging is off.
     */
    private long computeTimeUntilNextLogStatusIfAny(long currentTime) {
        return (timeBetweenStatusLoggingIfAny > 0)
                ? Math.max((timeLastLoggedStatus + timeBetweenStatusLoggingIfAny - currentTime), 0)
                : -1;
    }

    /**
     * Receives each due task's runnable on the timer thread and may run it there or elsewhere;
     * anything it throws is logged for that task and does not stop the timer.
     */
    public static interface TaskConsumer {
        void runNowOrLater(Runnable runnable, String taskName) throws Exception;
    }

    /**
     * Lets a cancel that arrives after the hand-off to the consumer still keep the client runnable
     * from running; volatile makes the flag set on another thread visible to whichever thread runs
     * it.
     */
    private static final class CancelableRunnable implements Runnable {

        private volatile boolean canceled = false;
        private final Runnable clientRunnable;

        public CancelableRunnable(Runnable clientRunnable) {
            this.clientRunnable = clientRunnable;
        }

        public void run() {
            if (!canceled) {
                clientRunnable.run();
            }
        }

        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Inner class: constructing one queues it on the enclosing timer, so construction is
     * scheduling.
     */
    public final class Task {

        private final CancelableRunnable runnable;
        private final String taskName;
        private final long nextRunTime;
        private final long taskId;
        private final J2mePriorityQueue.Node queueNode;

        private Task(Runnable runnable, String taskName, long currentTime, long delay) {
            if (runnable == null || taskName == null) {
                throw new IllegalArgumentException();
            }
            // If the sum passes Long.MAX_VALUE it wraps negative and is clamped to Long.MAX_VALUE,
            // so the task is due in the far future.
            long nextRunTime = currentTime + delay;
            if (nextRunTime < 0) {
                nextRunTime = Long.MAX_VALUE;
            }

            this.runnable = new CancelableRunnable(runnable);
            this.taskName = taskName;
            this.nextRunTime = nextRunTime;
            try {
                // Shutdown check, id assignment and insertion share one lock, so nothing is added
                // after startShutdown clears the queue; notifyAll lets the timer thread shorten
                // its wait if this task is now first.
                synchronized (taskQueue) {
                    if (haveShutdown) {
                        throw new RuntimeException(
                                "Attempt to schedule task (" + taskName + ") after timer had shut down.");
                    }
                    this.taskId = nextTaskId++;
                    this.queueNode = taskQueue.add(this);
                    taskQueue.notifyAll();
                }
            }
            catch (final RuntimeException e) {
                // Logged here, then rethrown so the caller of scheduleTask sees the failure.
                log.error("Exception scheduling task (" + taskName + ").", e);
                throw e;
            }
        }

        public long getNextRunTime() {
            return nextRunTime;
        }

        /**
         * Returns removeFromQueue's result, meaning the task was still queued. Before shutdown the
         * wrapper is canceled either way, so a task already handed off but not yet run skips the
         * client runnable while this returns false. After shutdown nothing changes and false is
         * returned.
         */
        public boolean cancelIfNotAlreadyRun() {
            synchronized (taskQueue) {
                final boolean removedFromQueue;
                if (haveShutdown) {
                    removedFromQueue = false;
                }
                else {
                    removedFromQueue = queueNode.removeFromQueue();
                    if (removedFromQueue) {
                        // Wakes the timer thread so it recomputes its wait from the new queue
                        // head.
                        taskQueue.notifyAll();
                    }
                    runnable.cancel();
                }
                return removedFromQueue;
            }
        }

        public String toString() {
            return "timer task #" + taskId + " (" + taskName + ")";
        }

        /**
         * Runs only on the timer thread after the task has left the queue; failures are logged so
         * one bad task cannot end the loop.
         */
        private void runNowOrLater() {
            try {
                taskConsumer.runNowOrLater(runnable, taskName);
            }
            catch (final Throwable t) {
                log.error("Exception while consuming " + this + ".", t);
            }
        }
    }
}
