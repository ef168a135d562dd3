/*
 * Maps int dim values to objects, storing each one under the key dim value plus one, so the null
 * dim value -1 lands on key 0. A cursor set by resetIterator walks either all entries or one
 * filtered entry. hasNext, next and getCurrentDimValue share that cursor's state, so resetIterator
 * must be called before them. Unless it is skipped, the null dim value entry comes first in the
 * full walk and second, after the filtered entry, in the filtered one.
 */
package com.raltelin.up.uam.mdd;

import com.raltelin.util.collection.IntEnumeration;
import com.raltelin.util.collection.IntHashtable;
import com.raltelin.util.collection.WlCollectionFactory;

public final class IndexedHash  {
	private final IntHashtable hashTable;
	private Object iterator; // either an IntEnumeration of the keys or an Integer; null when exhausted
	/**
	 * Key that the next call to next returns.
	 */
	private int currentKeyValue;
	private int filter;
	private boolean skipNullDimValue;

	/**
	 * @param size  the expected size (not used by the created table)
	 */
	public IndexedHash(final int size, final WlCollectionFactory collFactory) {
		this.hashTable = collFactory.createIntHashtable();
	}

	public final void put(final int dimValue, final Object object) {
		hashTable.put(dimValue+1, object);
	}

	public final Object get(final int dimValue) {
		return hashTable.get(dimValue+1);
	}

	/**
	 * Returns the dim value of the first key in enumeration order that is not the null dim value,
	 * or -1 if there is none.
	 */
	public final int getFirstNonNullValue()  {
		int result = -1;
		for (IntEnumeration keysEnum=hashTable.keys(); keysEnum.hasMoreElements(); ) {
			result = keysEnum.nextElement()-1;
			if (result!=-1) {
				break;
			}
		}
		return result;
	}

	private int getInitialKeyValue() {
		int result = 0;
		// If a null dim value entry exists and is not skipped, key 0 is returned first and the
		// enumeration is left untouched; otherwise key 0 is passed over.
		if (skipNullDimValue || get(-1)==null) {
			IntEnumeration intEnum = (IntEnumeration)iterator;
			if (intEnum.hasMoreElements()) {
				result = intEnum.nextElement();
				if (result==0) {
					if (intEnum.hasMoreElements()) {
						result = intEnum.nextElement();
					}
					else {
						iterator = null;
					}
				}
			}
			else {
				iterator = null;
			}
		}
		return result;
	}

	/**
	 * @param filter -2 to iterate over all dim values, otherwise the single
	 * dim value to return (followed by the null dim value unless skipped)
	 */
	public final void resetIterator(final int filter, final boolean skipNullDimValue) {
		this.filter = filter;
		this.skipNullDimValue = skipNullDimValue;

		if (filter==-2) {
			this.iterator = this.hashTable.keys();
			currentKeyValue = getInitialKeyValue();
		}
		else {
			this.iterator = new Integer(filter+1);
			currentKeyValue = this.filter+1;
		}

	}

	public final boolean hasNext() {
		return iterator!=null;
	}

	public final Object next() {
		Object result = hashTable.get(currentKeyValue);
		if (iterator instanceof Integer) {
			// Stops after the filtered entry when the null dim value is skipped, was itself the
			// filter, or has no entry.
			if (skipNullDimValue || ((Integer)iterator).intValue()==0 || hashTable.get(0)==null) {
				iterator = null;
			}
			else {
				// the null dim value (key 0) is returned next
				iterator = new Integer(0);
				currentKeyValue = 0;
			}
		}
		else if (iterator instanceof IntEnumeration){
			IntEnumeration keysEnum = (IntEnumeration)this.iterator;
			if (keysEnum.hasMoreElements()) {
				currentKeyValue = keysEnum.nextElement();
				if (currentKeyValue==0) {
					if (keysEnum.hasMoreElements()) {
						currentKeyValue = keysEnum.nextElement();
					}
					else {
						this.iterator = null;
					}
				}
			}
			else {
				iterator = null;
			}
		}
		return result;
	}

	public final int getCurrentDimValue() {
		if (hasNext()) {
			return currentKeyValue-1;
		}
		else {
			throw new IllegalStateException("Invalid call to getCurrentDimValue.");
		}
	}

	int size() {
		return hashTable.size();
	}
	IntEnumeration keys() {
		return hashTable.keys();
	}

	int getDimValue(final int key) {
		return key-1;
	}
}
