/*
 * Runs processValue over an index range in blocks of ten, with a timer step between blocks. start
 * calls onStart and runs the first block; each block that stops short of the end schedules the
 * next on the UaTimer with a delay of 10, and the block that reaches the end calls onFinish once.
 * finish runs whatever is left synchronously.
 */
package com.raltelin.up.ua.common.util;

import com.raltelin.up.ua.common.platform.UaTimer;

public abstract class LongComputation {
    private static final int NUM_ROWS_TO_TEST_PER_BLOCK = 10;

    private final class ScheduleRunnable implements Runnable {
        public void run() {
            runNextBlock();
        }
    }

    private final ScheduleRunnable scheduleRunnable = new ScheduleRunnable();

    private int nextRowToTest = 0;

    private int onePastLastIndex = 0;

    private boolean isStarted = false;

    private boolean isFinished = false;

    private final UaTimer timer;

    /**
     * The range is [firstIndex, firstIndex + size); with size 0, start calls onStart and then
     * onFinish without calling processValue.
     */
    public LongComputation(final int firstIndex, final int size, UaTimer timer) {
        if (timer == null) {
            throw new IllegalArgumentException();
        }
        this.nextRowToTest = firstIndex;
        this.onePastLastIndex = firstIndex + size;
        this.timer = timer;
    }

    public final void start() {
        if (!isStarted) {
            isStarted = true;
            onStart();
            runNextBlock();
        }
    }

    protected final void finish() {
        // start first makes sure onStart has run; the remaining indices then run at once, and a
        // timer task scheduled earlier finds isFinished set and returns without work.
        if (!isFinished) {
            // Safe, since onFinish won't be called twice.
            this.start();
            runBlock(nextRowToTest, onePastLastIndex);
        }
    }

    private final void runNextBlock() {
        final int firstRow = nextRowToTest;
        final int numRows = onePastLastIndex;
        // With firstIndex 0 and size 25, the blocks are 0 to 9, 10 to 19 and 20 to 24; the third
        // reaches onePastLastIndex and finishes.
        final int lastRow = Math.min(nextRowToTest + NUM_ROWS_TO_TEST_PER_BLOCK, numRows);
        runBlock(firstRow, lastRow);
    }

    private final void runBlock(final int firstIndex, final int lastIndex) {
        for (int i = firstIndex; i < lastIndex && !isFinished; i++) {
            // Advanced before processValue, so a finish call from inside processValue resumes at
            // the next index instead of repeating this one.
            nextRowToTest = i + 1;
            processValue(i);
        }
        if (isFinished) {
            return;
        }
        nextRowToTest = lastIndex;
        if (lastIndex != onePastLastIndex) {
            // Continue with the next block after a short delay
            timer.scheduleTask(scheduleRunnable, "Continue long computation", 10L);
        } else if (!isFinished) {
            isFinished = true;
            onFinish();
        }
    }

    protected abstract void onStart();

    protected abstract void onFinish();

    protected abstract void processValue(final int intValue);

}
