/*
 * A growable list of ints kept as an array plus a count, where only the first size cells hold live
 * elements. Adding grows the array as needed, removing shifts later elements left to keep order,
 * and clear or trimSize only lower the count.
 */
package com.raltelin.util.collection;

import com.raltelin.util.j2me.collections.J2meCollectionUtils;

/**
 * A growable array of ints. This is very similar to
 * <code>java.util.ArrayList</code>.
 *
 */

public final class WlIntArrayList
{
	private int[] ints;
	private int size;


	public WlIntArrayList(int suggestedInitialCapacity)
	{
		if (suggestedInitialCapacity < 0)
			throw new IllegalArgumentException();

		// Capacity is never below 8, so a request of 0 still allocates 8 cells.
		ints = new int[Math.max(suggestedInitialCapacity, 8)];
		size = 0;
	}


	public void add(int element)
	{
		ensureSpaceForAtLeastOneMoreElement();
		ints[size++] = element;
	}


	public void add(Integer element)
	{
		// Unboxes the value, so a null Integer throws NullPointerException.
		add(element.intValue());
	}


	public void addIfNotExists(int element)
	{
		if (getFirstIndexOf(element) < 0)
			add(element);
	}


	public void remove(int index)
	{
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException();

		for(int i=index; i<size-1; i++)
			ints[i] = ints[i+1];

		size--;
	}


	public int getSize()
	{
		return size;
	}


	public int get(int index)
	{
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("" + index);
		return ints[index];
	}


	public void clear()
	{
		size = 0;
	}


	public void trimSize(int newSize)
	{
		if (newSize < size)
			size = newSize;
	}


	public void set(int index, int value)
	{
		ints[index] = value;
	}


	public void sort()
	{
		// Passing size limits the sort to live elements, not spare capacity.
		J2meCollectionUtils.sort(ints, size);
	}


	public int getFirstIndexOf(int n)
	{
		int i=0;
		for(; i<size; i++)
			if (ints[i] == n)
				return i;

		return -1;
	}


	public int[] toArray()
	{
		int[] newInts = new int[size];
		System.arraycopy(ints, 0, newInts, 0, size);
		
		return newInts;
	}


	public static WlIntArrayList fromArray(int[] array)
	{
		WlIntArrayList list = new WlIntArrayList(array.length);
		for(int i=0; i< array.length; i++)
			list.add(array[i]);
		return list;
	}


	private void ensureSpaceForAtLeastOneMoreElement()
	{
		if (ints.length <= size)
		{			
			// Doubles below 16384 cells (8 becomes 16), then grows by half (16384 becomes 24576).
			int[] newInts = new int[ints.length < 16384 ? ints.length * 2 : ints.length * 3 / 2];		
			System.arraycopy(ints, 0, newInts, 0, size);
			ints = newInts;
		}
	}
}
