package com.raltelin.util.j2me.collections;

import com.raltelin.util.ObjectUtil;

/**
 * <p>Array based list. This implementation is an array list which means it
 * is most efficient to insert at the end of the list. Inserting at other
 * points at the list involves "shifting" the values between that point and
 * the end.</p>
 * <p>This implementation preallocates an array of a given size and at least
 * doubles its capacity whenever it is exceeded.</p>
 */
public final class WlArrayList {

    // fields
   /** the backing array */
    private Object[] elements;

    /** current number of elements in list -- tracks size not capacity */
    private int size;

    /** initial capacity for this array */
    private final int initialCapacity;

    /**
     * Construct an empty ArrayList with the specified initial capacity.
     *
     * @param initialCapacity int required initial capacity (won't grow unless
     *        exceeded).
     */
    public WlArrayList(final int initialCapacity) {
        this.initialCapacity = initialCapacity;
        // A negative capacity fails here with NegativeArraySizeException.
        this.elements = new Object[initialCapacity];
        this.size = 0;
    }

    /**
     * Appends the specified element to the end of this list.
     */ 
    public void add(final Object elementToAdd) {
        ensureSize(size + 1);
        elements[size++] = elementToAdd;
    }

    /**
     * Adds the values from the other list to this list (so it "grows"
     * by the size of the other list.
     *
     * @param other required
     */
    public void addAll(final WlArrayList other) {
        if (other == null) {
            throw new IllegalArgumentException();
        }
        // Only the first other.size slots are copied. Adding a list to itself works because the
        // source array reference is taken before this list may grow.
        addElements(other.elements, other.size);
    }

    /**
     * Adds the values from the given array to this list (so it "grows"
     * by the length of the array.
     * 
     * @param otherElements required
     */
    public void addAll(final Object[] otherElements) {
        // Reading length here means a null array throws NullPointerException before addElements
        // checks it.
        addElements(otherElements, otherElements.length);
    }

    /**
     * Adds the given values.
     * 
     * @param newElements
     * @param numElementsToAdd
     */
    public void addElements(final Object[] newElements, final int numElementsToAdd) {
        if (newElements == null 
            || numElementsToAdd < 0 
            || numElementsToAdd > newElements.length)
        {
            throw new IllegalArgumentException();
        }
        // Growing happens before copying, so the whole batch lands with one arraycopy.
        ensureSize(size + numElementsToAdd);
        System.arraycopy(newElements, 0, elements, size, numElementsToAdd);
        size += numElementsToAdd;
    }

    /**
     * Insert new value at specified location by shifting all existing
     * elements from index to the end one position down. 
     * @param newValue value to insert.
     * @param index int location to store element to (can use add() to put
     *        it at the end)
     */
    public void insertAt(final Object newValue, final int index) {
        // An index equal to size is allowed and behaves as add.
        if (index < 0 || index > size) {
            throw new IllegalArgumentException();
        } else {
            ensureSize(size + 1);
            if (index < size) {
                // arraycopy handles overlapping ranges, so shifting right within the same array
                // keeps every element.
                System.arraycopy(elements, index, elements, index + 1, size - index);
            }
            elements[index] = newValue;
            ++size;
        }
    }

    /**
     * @return the number of elements in the list (NOT capacity)
     */
    public int getSize() {
        return size;
    }

    /**
     * @return true if list is empty (has size == 0), otherwise false
     */
    public boolean getIsEmpty() {
        return size == 0;
    }

    /**
     * Returns the element at the specified position in this list.
     * @param index index of element to return
     */
    public Object get(final int index) {
        checkRange(index);
        return elements[index];
    }

    /**
     * Replaces the element at the specified position in this list with
     * the specified element.
     */
    public void set(final int index, final Object element) {
        checkRange(index);
        elements[index] = element;
    }

    /**
     * @param nonNullObject not null
     * @return whether or not this list contains the given object
     */
    public boolean containsNonNullObject(final Object nonNullObject) {
        return find(nonNullObject) != -1;
    }

    /**
     * @param nonNullObject not null
     * @return index of the given object or -1 if not found
     */
    public int find(final Object nonNullObject) {
        if (nonNullObject == null) {
            throw new IllegalArgumentException();
        }
        int i = 0;
        int foundIndex = -1;
        for (int numItems = elements.length; i < numItems; i++) {
            if (ObjectUtil.refEquals(nonNullObject, elements[i])) {
                foundIndex = i;
                // With duplicates, the first matching index is returned.
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Removes the element from the list and shifts all the elements
     * after it down.
     * @param nonNullObjectToRemove not null
     * @return the removed object or null
     */
    public Object remove(final Object nonNullObjectToRemove) {
        if (nonNullObjectToRemove == null) {
            throw new IllegalArgumentException();
        }
        final int index = find(nonNullObjectToRemove);
        return (index >= 0) ? remove(index) : null;
    }

    /**
     * Removes the element at the specified position in this list, then
     * all the elements after it are shifted down.
     */ 
    public Object remove(final int index) {
        checkRange(index);
        final Object oldValue = elements[index];
        // For example, with size 5, removing index 1 shifts 3 elements down.
        final int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        // The vacated last slot is nulled so the list keeps no reference to the removed tail
        // value.
        elements[--size] = null;
        return oldValue;
    }

    /**
     * Clears the list to have length zero; if the list has grown, the
     * capacity is reset to the initial capacity.
     */
    public void clear() {
        // A grown array is replaced, returning capacity to the initial size; otherwise the used
        // slots are nulled in place.
        if (elements.length == initialCapacity) {
            for (int i = 0; i < size; i++)
                elements[i] = null;
        } else {
            elements = new Object[initialCapacity];
        }
        size = 0;
    }

    /**
     * Returns an array containing the elements in this list in proper sequence.
     */
    public Object[] toArray(final Object[] array) {
        // The array length must match size exactly.
        if (array == null || array.length != size) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(elements, 0, array, 0, size);
        return array;
    }

    // private utility methods

    /**
     * Ensures that list is capable of holding the given "size"
     */
    private void ensureSize(final int neededSize) {
        if (elements.length < neededSize) {
            // For example, capacity 4 needing 5 grows to 8, while needing 24 grows to 24. A zero
            // capacity goes straight to the needed size.
            final int newSize = Math.max(neededSize, 2 * elements.length);
            final Object[] newList = new Object[newSize];
            System.arraycopy(elements, 0, newList, 0, size);
            elements = newList;
        }
    }

    /**
     * Checks that the given index is within range of the number of elements.
     */
    private void checkRange(final int index) {
        // Only the upper bound is checked here; a negative index fails in the array access itself
        // with ArrayIndexOutOfBoundsException.
        if (index >= size) {
            throw new IndexOutOfBoundsException(
                "Index: " + index + ", Size: " + size);
        }
    }

}
