package com.raltelin.up.ua.common.log;

import com.raltelin.up.ua.common.util.UaDateFormat;

/**
 * A fixed-size record of timestamped messages about app behavior, where the
 * newest entries replace the oldest ones. It should not store passwords, etc.
 */
public final class UaRollingLog
{
    /**
     * capacity must be positive, since log takes positions modulo capacity.
     */
    public UaRollingLog(int capacity)
    {
        this.capacity = capacity;
        messages = new String[capacity];
        timestamps = new long[capacity];
        // Start out empty (nextPos == oldestPos)
        nextPos = 0;
        oldestPos = 0;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public synchronized void log(String message)
    {
        int pos = nextPos;
        messages[pos] = message;
        timestamps[pos] = System.currentTimeMillis();
        nextPos = (nextPos + 1) % capacity;
        // When the next slot meets the oldest, oldestPos steps ahead, but that slot's message
        // stays until overwritten; contentsToString relies on this.
        if (nextPos == oldestPos)
        {
            oldestPos = (oldestPos + 1) % capacity;
        }
    }

    /* Remove all log entries */
    public synchronized void clear()
    {
        oldestPos = 0;
        nextPos = 0;
        // Release the stored messages
        for (int i = 0; i < messages.length; i++)
        {
            messages[i] = null;
        }
    }

    /* True if we have nothing in the log */
    public synchronized boolean isEmpty()
    {
        return (oldestPos == nextPos);
    }

    /* Whether we're full */
    public synchronized boolean isFull()
    {
        // Also true one entry before any wrap: with capacity 4 and three entries, (3 + 1) % 4 == 0
        // == oldestPos.
        return (oldestPos == ((nextPos + 1) % capacity));
    }

    public synchronized String contentsToString()
    {
        if (!isEmpty())
        {
            StringBuffer b = new StringBuffer();
            int numEntries;
            if (oldestPos < nextPos)
            {
                numEntries = nextPos - oldestPos;
            }
            else
            { // Wrapped
                // Wrapped count, e.g. capacity 4 after four logs: nextPos 0 and oldestPos 1, so 0
                // + 4 + 1 - 1 = 4 entries.
                numEntries = nextPos + capacity + 1 - oldestPos;
            }
            int startingIterationPos;
            // Once the buffer is full, the slot at nextPos still holds the
            // oldest message, so start there
            if (isFull() && (messages[nextPos] != null))
            {
                // The null check separates a true wrap from the three-of-four case, where slot 3
                // is still empty.
                startingIterationPos = nextPos;
            }
            else
            {
                startingIterationPos = oldestPos;
            }

            for (int count=0; count < numEntries; count++)
            {
                int index = (startingIterationPos + count) % capacity;
                b.append(new UaDateFormat(timestamps[index]).formatTime(true, true))
                 .append(" ")
                 .append(messages[index])
                 .append('\n');
            }
            return b.toString();
        }
        else
        {
            return "The diagnostics log is empty.";
        }
    }

    /** Fields */

    private int oldestPos; // position of the first element on the queue
    private int nextPos; // next place to place a new message
    private final int capacity; // number of slots in the fixed-size array

    private final String[] messages;
    private final long[] timestamps; // the time when each element was added
}
