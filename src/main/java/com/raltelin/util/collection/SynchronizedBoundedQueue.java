package com.raltelin.util.collection;

/**
 * A bounded queue implementation via a fixed size array and with the
 * necessary synch'ing and notification so that enqueueing blocks when the
 * queue is full.
 *
 */

public final class SynchronizedBoundedQueue implements BoundedQueue
{
	private static final int MAX_SIZE = 32;

	private BoundedQueue.Listener listener;
	private final Object sync = new Object();

	private int head=0;	// dequeue pos.
	private int tail=0;	// enqueue pos.

	private final Object[] queue = new Object[MAX_SIZE];


	private final boolean isFull()
	{
		// One slot always stays empty so that full and empty differ; at most 31 objects fit.
		return head == (tail + 1) % MAX_SIZE;
	}


	private boolean isEmpty()
	{
		return head == tail;
	}


	/**
	 * Enqueues the given object. If this queue is full, then this method
	 * will block for the given period of time, or until an object is
	 * dequeued, whichever comes first. If the queue is still full after
	 * having waited (including in the case where no wait was done), then
	 * the object is discarded.
	 *
	 * @param object the object to enqueue
	 * @param maxWaitPeriod 0 to wait infinitely, otherwise the maximum milliseconds to wait.
	 *
	 * @see com.raltelin.util.collection.BoundedQueue#enqueue(java.lang.Object, long)
	 */

	public void enqueue(Object object, long maxWaitPeriod) throws InterruptedException
	{
		// Null is rejected because dequeue and peek return null to mean empty.
		if (object == null)
			throw new IllegalArgumentException();

		boolean added = false;
		synchronized (sync)
		{
			// This waits only once; any notifyAll on sync, such as from performNotifyAll, ends it
			// early. A zero period waits without limit.
			if (isFull())
				sync.wait(maxWaitPeriod);

			if (!isFull())
			{
				queue[tail] = object;
				// Wraps 31 to 0.
				tail = ++tail % MAX_SIZE;
				added = true;
			}

			// Wakes threads waiting in dequeue or peekAndWait.
			sync.notifyAll();
		}

		// Called outside the lock, so listener work does not hold up other queue users.
		if (added)
			fireObjectEnqueued();
	}


	/**
	 * Enqueues the given object. If this queue is full, then this method
	 * does not add the item to the queue and otherwise does absolutely nothing.
	 *
	 * @param object the object to enqueue
	 *
	 * @return If this queue is full, then <code>false</code> is returned,
	 *	otherwise <code>true</code> is returned.
	 *
	 * @see com.raltelin.util.collection.BoundedQueue#enqueueNoWait(java.lang.Object)
	 */

	public boolean enqueueNoWait(Object object)
	{
		if (object == null)
			throw new IllegalArgumentException();

		boolean result;
		synchronized (sync)
		{
			result = isFull() ? false : true;
			if (result)
			{
				queue[tail] = object;
				tail = ++tail % MAX_SIZE;
				sync.notifyAll();
			}
		}

		// The listener fires only when the object was added.
		if (result)
			fireObjectEnqueued();

		return result;
	}


	private void fireObjectEnqueued()
	{
		if (listener != null)
			listener.objectEnqueued();
	}


	/**
	 * If this queue is not empty, then the first object is dequeued and
	 * is returned.
	 * If the queue is empty, then this method blocks for the given period of
	 * time, or until an object is enqueued, whichever comes first.
	 * If the queue is still empty after this wait (including in the case where
	 * no wait was done), then <code>null</code> is returned.
	 * @param maxWaitPeriod 0 to wait infinitely, otherwise the maximum milliseconds to wait.
	 *
	 * @see com.raltelin.util.collection.BoundedQueue#dequeue(long)
	 */

	public Object dequeue(long maxWaitPeriod) throws InterruptedException
	{
		synchronized (sync)
		{
			if (isEmpty())
				sync.wait(maxWaitPeriod);

			return isEmpty() ? null : internalDequeueNoWait();
		}
	}


	/**
	 * If this queue is not empty, then the first object is dequeued and
	 * is returned. <code>null</code> is returned if the queue was empty.
	 *
	 * @see com.raltelin.util.collection.BoundedQueue#dequeueNoWait()
	 */

	public Object dequeueNoWait()
	{
		synchronized (sync)
		{
			return isEmpty() ? null : internalDequeueNoWait();
		}
	}


	/**
	 * If this queue is not empty, then the first object is returned without
	 * removing it from the queue.
	 * If the queue is empty, then this method blocks for the given period of
	 * time, or until an object is enqueued, whichever comes first.
	 * If the queue is still empty after this wait (including in the case where
	 * no wait was done), then <code>null</code> is returned.
	 *
	 * @param maxWaitPeriod 0 to wait infinitely, otherwise the maximum milliseconds to wait.
	 *
	 * @see com.raltelin.util.collection.BoundedQueue#peekAndWait(long)
	 */

	public Object peekAndWait(long maxWaitPeriod) throws InterruptedException
	{
		synchronized (sync)
		{
			if (isEmpty())
				sync.wait(maxWaitPeriod);

			return isEmpty() ? null : queue[head];
		}
	}


	/**
	 * If this queue is not empty, then the first object is returned without
	 * removing it from the queue. <code>null</code> is returned if the queue
	 * was empty.
	 *
	 * @see com.raltelin.util.collection.BoundedQueue#peek()
	 */

	public Object peek()
	{
		synchronized (sync)
		{
			return isEmpty() ? null : queue[head];
		}
	}


	/**
	 * If this is Not empty, then a snapshot array of the items in the queue
	 * is returned. The item at index 0 is the next-to-be-dequeued item.
	 * If this queue is Empty, then <code>null</code> is returned.
	 *
	 * @see com.raltelin.util.collection.BoundedQueue#getItemsSnapshotIfNotEmpty()
	 */

	public Object[] getItemsSnapshotIfNotEmpty()
	{
		synchronized (sync)
		{
			if (!isEmpty())
			{
				int numItems = tail - head;
				// In the wrapped case, head 30 and tail 2 give 2 - 30 + 32 = 4 items.
				if (numItems < 0)
					numItems += MAX_SIZE;
				final Object[] items = new Object[numItems];

				int index = head;
				for(int iItem=0; iItem<numItems; iItem++)
					items[iItem] = queue[index++ % MAX_SIZE];

				return items;
			}
			else
				return null;
		}
	}


	private Object internalDequeueNoWait()
	{
		// N.B.: Does not do any check of whether this is empty.

		Object result = queue[head];
		// Drops the reference so the queue does not keep dequeued objects reachable.
		queue[head] = null;
		head = ++head % MAX_SIZE;
		// Wakes enqueuers blocked on a full queue.
		sync.notifyAll();

		return result;
	}


	/**
	 * Performs <code>notifyAll()</code> on the internal synch object.
	 */

	public void performNotifyAll()
	{
		synchronized (sync)
		{
			sync.notifyAll();
		}
	}


	public boolean getIsEmpty()
	{
		synchronized (sync)
		{
			// This works only because null objects are never enqueued; peek re-enters the same
			// lock.
			return peek() == null;
		}
	}


	/**
	 * Resets this queue to an empty, unadded-to queue.
	 */

	public void reset()
	{
		synchronized (sync)
		{
			head = tail = 0;
			for(int i=0; i<queue.length; i++)
				queue[i] = null;
		}
	}


	/**
	 * @see com.raltelin.util.collection.BoundedQueue#setListener(com.raltelin.util.collection.BoundedQueue.Listener)
	 */
	public final void setListener(BoundedQueue.Listener listener)
	{
		// Only one listener is kept; a new call replaces it, and null stops notifications.
		this.listener = listener;
	}
}
