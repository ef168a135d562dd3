package com.raltelin.util.collection;

/**
 * A thread-safe implementation of IntHashtable.
 * 
 */

public class IntHashtableImpl implements IntHashtable
{

	// Implementation notes:
	//
	// The entries stored are kept in an array, linear probing is used.
	// 
	// All the public accesses are synchronized via a 'synchronized' modifier.
	//
	// This class does not maintain ordering or sorting of elements in any
	// way.


	/** The proportion of entryCount/capacity, beyond which table is grown. */
	private static final float FILL_FACTOR = (float) 0.75;

	/** When table is grown, capacity X is changed to X * GROWTH_FACTOR. */
	private static final float GROWTH_FACTOR = (float) 1.5;

	/** The proportion of entryCount/capacity, below which table is shrunk. */
	private static final float SHRINK_THRESHOLD = (float) 0.5;

	/** Initial capacity in entries if none or a non-positive one is given. */
	private static final int DEFAULT_INITIAL_CAPACITY = 10;

	/**
	 * The number of modifications to this table via the
	 * <code>put</code>, <code>remove</code> and <code>rehash</code>
	 * methods. This is useful for detecting modifications to this table
	 * during the use of an iterator, for example in the
	 * <code>IntEnumerationImpl</code>.
	 */
	private int modCount = 0;

	/** The number of entries in the hashtable. */
	private int entryCount = 0;

	/** The keys, stored parallel to the values. */

	private int[] keyArray;

	/** The values whose keys match those keys in the keyArray at the same
	 * index.
	 * Nulls are stored if a cell is currently empty or deleted. Null values
	 * are not allowed to be put in the table.
	 */

	private Object[] values;

	/** A bit mask with one bit per cell.
	 * If the bit is set, then the corresponding cell is non-empty.
	 * If the bit is not set, then the corresponding cell is empty.
	 * If the bit is set and the cell value is null, then the cell is deleted.
	 * Otherwise, it is non-empty.
	 */

	private int[] nonEmptyCellMarkers;


	/**
	 * <code>deletedCells</code> is the number of non-empty bits in that bitmask,
	 * for which the cell value is null.
	 * Cells whose values are null and whose bit is not set are the Empty cells.
	 */

	private int deletedCells = 0;


	/**
	 * Constructs a hashtable with given suggested initial capacity in
	 * entries.
	 */

	public IntHashtableImpl(int initialCapacityInEntries)
	{
		if (initialCapacityInEntries <= 0)
			initialCapacityInEntries = DEFAULT_INITIAL_CAPACITY;

		// Sized so the requested entries fit below FILL_FACTOR: 10 entries give (int)(10 / 0.75) +
		// 1 = 14 cells.
		int arrayCapacity = ((int) (initialCapacityInEntries / FILL_FACTOR)) + 1;

		keyArray = new int[arrayCapacity];
		values = new Object[arrayCapacity];

		// One marker bit per cell; the +1 covers a partial last word, so 14 cells use one int.
		nonEmptyCellMarkers = new int[(arrayCapacity >>> 5) + 1]; // 32 cells/int
		for(int i=0; i<nonEmptyCellMarkers.length; i++)
			nonEmptyCellMarkers[i] = 0; // cells are currently Empty
	}


	public IntHashtableImpl()
	{
		this(DEFAULT_INITIAL_CAPACITY);
	}


	public synchronized boolean containsKey(int key)
	{
		return find(key) != null;
	}


	public synchronized Object get(int key)
	{
		return find(key);
	}


	public synchronized IntEnumeration keys()
	{
		return new IntEnumerationImpl();
	}


	public synchronized void put(int key, Object value)
	{
		putInternal(key, value);
	}


	public synchronized Object remove(int key)
	{
		Object result = null;

		int cell = hash(key);

		if (!isNonEmptyCell(cell))
		{
			result = null;
		}
		else if (key == keyArray[cell])
		{
			result = deleteCell(cell);
		}
		else
		{
			int start = cell;
			for(cell=(cell+1)%keyArray.length; cell!=start; cell=(cell+1)%keyArray.length)
			{
				if (!isNonEmptyCell(cell))
					return null;

				if (keyArray[cell] == key)
				{
					result = deleteCell(cell);
					break;
				}
			}

			if (cell == start)
				throw new IllegalStateException("Impossible removal loop.");
		}

		return result;
	}


	public synchronized int size()
	{
		return entryCount;
	}


	private void putInternal(int key, Object value)
	{
		if (value == null)
			throw new IllegalArgumentException("Null entry value.");

		// Grow before hashing: a rehash replaces the arrays, so the cell must be computed against
		// the final table.
		modCount++;
		grow();

		int firstDeletedCell = -1;
		int cell = hash(key);

		if (!isNonEmptyCell(cell))
		{
			addToEmptyCell(cell, key, value);
		}
		else if (key == keyArray[cell])
		{
			if (values[cell] == null)
				reuseDeletedCell(cell, key, value);
			else
				replaceCellValue(cell, value);
		}
		else
		{
			// Remember the earliest deleted cell, but keep probing: the key may still be live
			// further along.
			if (isDeletedCell(cell))
				firstDeletedCell = cell;

			int start = cell;
			for(cell=(cell+1)%keyArray.length; cell!=start; cell=(cell+1)%keyArray.length)
			{
				if (!isNonEmptyCell(cell))
				{
					// The key is absent. Taking the earliest deleted cell keeps a live key ahead
					// of its deleted copies, as find requires.
					if (firstDeletedCell != -1)
						reuseDeletedCell(firstDeletedCell, key, value);
					else
						addToEmptyCell(cell, key, value);
					return;
				}

				if (key == keyArray[cell] && values[cell] != null) // cannot match deleted key & null values
				{
					replaceCellValue(cell, value);
					return;
				}

				if (firstDeletedCell == -1 && isDeletedCell(cell))
					firstDeletedCell = cell;
			}

			// Reachable only if no empty cell remains; grow keeps live plus deleted cells below
			// FILL_FACTOR of capacity.
			if (cell == start)
			{
				throw new IllegalStateException(
						"Impossible insertion loop with capacity " + capacity() + ", entryCount "
							+ entryCount + ", deletedCells " + deletedCells + ", key " + key + ", hashing to "
							+ start + ", that " + (isNonEmptyCell(start) ? "non-empty " : "empty ")
							+ (isDeletedCell(start) ? "deleted " : " ") + " cell containing key "
							+ keyArray[start] + ", modCount " + modCount
							+ ", with nonEmptyCellMarkers[0] " + Integer.toHexString(nonEmptyCellMarkers[0]));
			}
		}

	}


	/** Rehashes from the given arrays. */

	private void rehash(int[] oldKeys, Object[] oldVals, int[] oldNonEmptyCellMarkers)
	{
		for(int i=0; i < oldKeys.length; i++)
		{
			if (isNonEmptyCell(i, oldNonEmptyCellMarkers, oldKeys.length))
			{
				// Deleted cells are dropped, which is why deletedCells can be reset to zero first.
				if (oldVals[i] == null)
					continue;

				putInternal(oldKeys[i], oldVals[i]);
			}
		}
	}


	private void grow()
	{
		// Deleted cells count too, as they lengthen probe chains. With 14 cells, growth happens
		// when the 11th cell would be used.
		if (entryCount + deletedCells + 1 > FILL_FACTOR * (float) capacity())
		{
			int newCapacity = findNewCapacity(entryCount + 1);
			changeCapacityAndRehash(newCapacity);
		}
	}


	private void changeCapacityAndRehash(int newCapacity)
	{
		int[] oldKeys = keyArray;
		Object[] oldVals = values;
		int[] oldNonEmptyCells = nonEmptyCellMarkers;

		keyArray = new int[newCapacity];
		values = new Object[newCapacity];
		nonEmptyCellMarkers = new int[(newCapacity >>> 5) + 1]; // 32 cells/int

		for(int i=0; i<nonEmptyCellMarkers.length; i++)
			nonEmptyCellMarkers[i] = 0; // cells are currentlyEmpty

		// putInternal recounts entries during the rehash; the new table is at most half full, so
		// grow does not recurse.
		entryCount = 0;
		deletedCells = 0;
		modCount++;

		rehash(oldKeys, oldVals, oldNonEmptyCells);
	}


	private int findNewCapacity(int newEntryCount)
	{
		int newCapacity = (int) (newEntryCount * GROWTH_FACTOR / FILL_FACTOR);
		if (newCapacity < DEFAULT_INITIAL_CAPACITY)
			newCapacity = DEFAULT_INITIAL_CAPACITY;
		return newCapacity;
	}


	private void shrink()
	{
		// Under half full, shrink to twice the entries only if that is below 75% of capacity. 22
		// cells with 8 entries become 16; with 10 entries, 20 is too big.
		if (entryCount < SHRINK_THRESHOLD * (float) capacity())
		{
			int newCapacity = findNewCapacity(entryCount);
			if (newCapacity < FILL_FACTOR * (float) capacity())
				changeCapacityAndRehash(newCapacity);
		}
	}


	/** An IntEnumeration impl class. */

	private class IntEnumerationImpl implements IntEnumeration
	{
		final IntHashtableImpl owner = IntHashtableImpl.this;

		private int currIndex = 0;
		/**
		 * Snapshot of modCount. Any later put, removal of a live entry or rehash makes this
		 * enumeration throw.
		 */
		private final int modCount = IntHashtableImpl.this.modCount;


		IntEnumerationImpl()
		{
			skipEmptyAndDeleted();
		}


		public boolean hasMoreElements()
		{
			synchronized (owner)
			{
				if (modCount != owner.modCount)
					throw new RuntimeException("Table modified during iteration.");

				return currIndex >= 0;
			}
		}


		public int nextElement()
		{
			synchronized (owner)
			{
				if (modCount != owner.modCount)
					throw new RuntimeException("Table modified during iteration.");

				if (!(currIndex >= 0 && currIndex < owner.keyArray.length))
					throw new IllegalStateException("Enumeration exhausted before next()");

				int result = owner.keyArray[currIndex];
				currIndex++;

				skipEmptyAndDeleted();

				return result;
			}
		}


		private void skipEmptyAndDeleted()
		{
			for(; currIndex >= 0 && currIndex < owner.keyArray.length; currIndex++)
			{
				if (!owner.isNonEmptyCell(currIndex))
					continue;

				if (owner.values[currIndex] == null) // deleted key?
					continue;

				break;
			}

			if (currIndex == owner.keyArray.length)
				currIndex = -1;
		}
	}


	private int capacity()
	{
		return keyArray.length;
	}


	private int hash(int key)
	{
		// Java's % keeps the dividend's sign, so negative keys are shifted into range: -3 with 14
		// cells gives -3 + 14 = 11.
		int index = key % keyArray.length;

		if (index < 0)
			index += keyArray.length;

		return index;
	}


	private Object find(int key)
	{
		Object result = null;

		int cell = hash(key);

		if (!isNonEmptyCell(cell))
		{
			result = null;
		}
		else if (key == keyArray[cell])
		{
			result = values[cell];
		}
		else
		{
			int start = cell;
			for(cell=(cell+1)%keyArray.length; cell!=start; cell=(cell+1)%keyArray.length)
			{
				if (!isNonEmptyCell(cell))
					break;

				// A match ends the search even when the cell is deleted. put keeps live keys ahead
				// of deleted copies, so null means absent.
				if (key == keyArray[cell])
				{
					result = values[cell];
					break;
				}
			}
		}

		return result;
	}


	private boolean isNonEmptyCell(int cell, int[] markers, int capacity)
	{
		// Cell 37 is bit 5 of word 1. Out-of-range cells read as empty.
		return cell >= 0 && cell < capacity && (markers[cell>>>5] & (1<<(cell % 32))) != 0;
	}


	private boolean isNonEmptyCell(int cell)
	{
		return isNonEmptyCell(cell, nonEmptyCellMarkers, keyArray.length);
	}


	private void markNonEmptyCell(int cell) // bad name: deletions don't use this function
	{
		if (cell < 0 || cell >= keyArray.length)
			throw new IllegalArgumentException("Invalid cell index " + cell);
		nonEmptyCellMarkers[cell >>> 5] |= (1 << (cell % 32));
	}


	private boolean isDeletedCell(int cell)
	{
		return values[cell] == null && isNonEmptyCell(cell);
	}


	private void addToEmptyCell(int cell, int key, Object value)
	{
		keyArray[cell] = key;
		values[cell] = value;
		markNonEmptyCell(cell);
		entryCount++;
	}


	private void replaceCellValue(int cell, Object value)
	{
		if (values[cell] == null)
			entryCount++;

		values[cell] = value;
	}


	private void reuseDeletedCell(int cell, int key, Object value)
	{
		entryCount++;
		deletedCells--;
		keyArray[cell] = key;
		values[cell] = value;
	}


	private Object deleteCell(int cell)
	{
		Object result = values[cell];
		// The marker bit stays set, leaving a deleted cell that keeps later cells in the probe
		// chain reachable.
		values[cell] = null;

		if (result != null)
		{
			entryCount--;
			deletedCells++;
			modCount++;
			shrink();
		}

		return result;
	}
}
