/*
 * Supplies the Android collection implementations: each call builds and returns a fresh instance,
 * so no queue or table is ever shared between callers through this factory.
 */
package com.raltelin.up.ua.android.collection;

import com.raltelin.util.collection.BoundedQueue;
import com.raltelin.util.collection.IntHashtable;
import com.raltelin.util.collection.IntHashtableImpl;
import com.raltelin.util.collection.SynchronizedBoundedQueue;
import com.raltelin.util.collection.WlCollectionFactory;

/**
 * {@link WlCollectionFactory} implementations for the Android platform.
 *
 */
public final class AndroidCollectionFactory implements WlCollectionFactory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.raltelin.util.collection.WlCollectionFactory#
	 * createBoundedQueue()
	 */
	@Override
    public BoundedQueue createBoundedQueue() {
		// A new queue is created on every call; nothing is cached.
		return new SynchronizedBoundedQueue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.raltelin.util.collection.WlCollectionFactory#
	 * createIntHashtable()
	 */
	@Override
    public IntHashtable createIntHashtable() {
		return new IntHashtableImpl();
	}

}
