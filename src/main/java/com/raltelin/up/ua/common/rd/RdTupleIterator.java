package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;

import java.util.NoSuchElementException;

/**
 * Tuple iterator.
 */
public abstract class RdTupleIterator {


	/**
	 * One reference object is moved by the iterator. Its contents change on each advance, so read
	 * them before advancing again.
	 */
	public static interface TupleRef {

		/**
		 * Get this tuple's relationship
		 * @throws NoSuchElementException if this tuple not defined
		 */
		public RdRel getRel();

		/**
		 * Store in the given map the dimension value selections
		 * that are selected by this tuple.
		 * 
		 * @param m the map the value selections are stored in
		 * @throws NoSuchElementException if this tuple not defined
		 */
		public void getDimValueSels(RdDimValueSelMap m);

	}

	
	/**
	 * The tuple reference advanced by this iterator.
	 */
	private final TupleRef tupleRef;


	/**
	 * Construct an iterator.
	 * @param tupleRef not null
	 */
	RdTupleIterator(TupleRef tupleRef) {
		if (tupleRef == null) {
			throw new IllegalArgumentException();
		}
		this.tupleRef = tupleRef;
	}


	public final TupleRef getTupleRef() {
		return tupleRef;
	}


	/**
	 * Advance the tuple reference to the next tuple.
	 * @throws NoSuchElementException if there is no next tuple
	 */
	public abstract void advanceTupleRefToNextTuple();


	/**
	 * Returns true if the iterator has more elements.  That is, if 
	 * {@link #advanceTupleRefToNextTuple()} does what it is supposed to.
	 */
	public abstract boolean hasNextTuple();


	/**
	 * Empty tuple iterator.
	 *
	 */
	static final class Empty extends  RdTupleIterator {

		/**
		 * A single shared instance; it has no state to vary.
		 */
		private static final Empty empty = new Empty();

		private Empty() {
			// This reference never points at a tuple, so every read throws.
			super(new RdTupleIterator.TupleRef() {
				
				public RdRel getRel() {
					throw new NoSuchElementException();
				}

				public void getDimValueSels(RdDimValueSelMap m) {
					throw new NoSuchElementException();
				}
				
			});
		}

		public boolean hasNextTuple() {
			return false;
		}

		public void advanceTupleRefToNextTuple() {
			throw new NoSuchElementException();
		}

		static Empty getEmpty() {
			return empty;
		}


	}
	
}
