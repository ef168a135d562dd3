package com.raltelin.util.collection;

/**
 * A factory for creating collections.
 *
 */

public interface WlCollectionFactory
{
	IntHashtable createIntHashtable();

	/**
	 * Returned as BoundedQueue, whose interface has no reset method.
	 */
	BoundedQueue createBoundedQueue();
}
