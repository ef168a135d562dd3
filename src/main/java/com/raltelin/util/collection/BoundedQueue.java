package com.raltelin.util.collection;

/**
 * A bounded queue, where enqueueing a new object on a full queue will result in
 * blocking until the queue becomes not-full because an object has been
 * dequeued.
 *
 */

public interface BoundedQueue
{
	/**
	 * This interface can be used to register for notifications to when objects
	 * are enqueued this queue.
	 */

	interface Listener
	{
		/**
		 * @see Listener
		 */

		void objectEnqueued();
	}


	/**
	 * Enqueues the given object. If this queue is full, then this method
	 * will block for the given period of time, or until an object is
	 * dequeued, whichever comes first. If the queue is still full after
	 * having waited (including in the case where no wait was done), then
	 * the object is discarded.
	 */

	void enqueue(Object object, long maxWaitPeriod) throws InterruptedException;


	/**
	 * Never blocks. Returns false and adds nothing when the queue is full; unlike enqueue, the
	 * caller learns whether the object was kept.
	 */
	boolean enqueueNoWait(Object object);

	/**
	 * If this queue is not empty, then the first object is dequeued and
	 * is returned.
	 * If the queue is empty, then this method blocks for the given period of
	 * time, or until an object is enqueued, whichever comes first.
	 * If the queue is still empty after this wait (including in the case where
	 * no wait was done), then <code>null</code> is returned.
	 */

	Object dequeue(long maxWaitPeriod) throws InterruptedException;


	/**
	 * If this queue is not empty, then the first object is dequeued and
	 * is returned. <code>null</code> is returned if the queue was empty.
	 */

	Object dequeueNoWait();


	/**
	 * If this queue is not empty, then the first object is returned without
	 * removing it from the queue.
	 * If the queue is empty, then this method blocks for the given period of
	 * time, or until an object is enqueued, whichever comes first.
	 * If the queue is still empty after this wait (including in the case where
	 * no wait was done), then <code>null</code> is returned.
	 */

	Object peekAndWait(long maxWaitPeriod) throws InterruptedException;


	/**
	 * If this queue is not empty, then the first object is returned without
	 * removing it from the queue. <code>null</code> is returned if the queue
	 * was empty.
	 */

	Object peek();


	/**
	 * If this is Not empty, then a snapshot array of the items in the queue
	 * is returned. The item at index 0 is the next-to-be-dequeued item.
	 * If this queue is Empty, then <code>null</code> is returned.
	 *
	 * @see #getIsEmpty
	 */

	Object[] getItemsSnapshotIfNotEmpty();


	/**
	 * Performs <code>notifyAll()</code> on the internal synch object. This may
	 * be used by the user of this queue to notify any threads blocked on this
	 * queue to do so early, for example because acting upon an object retrieved
	 * from this queue eventually causes those threads to wish to stop waiting.
	 *
	 */

	void performNotifyAll();


	/**
	 * Returns true if this queue does not have any objects in it.
	 */

	boolean getIsEmpty();


	/**
	 * Registers to be notified of changes in this queue.
	 */

	void setListener(Listener listener);
}
