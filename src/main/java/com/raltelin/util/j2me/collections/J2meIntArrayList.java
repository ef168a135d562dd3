/*
 * A growable list of primitive ints stored in an array. Only the first currentNumElements slots
 * are live. The array grows when an add would overflow it and never shrinks.
 */
package com.raltelin.util.j2me.collections;

public final class J2meIntArrayList {

    public J2meIntArrayList(int initialCapacity) {
        if (initialCapacity <= 0) {
            throw new IllegalArgumentException();
        }
        this.elements = new int[initialCapacity];
        this.currentNumElements = 0;
    }

    public void add(int element) {
        // Growth takes the larger of the needed size and double the capacity. For example, adding
        // a fifth element to a capacity of 4 allocates 8 slots.
        ensureCapacity(currentNumElements + 1);
        elements[currentNumElements++] = element;
    }

    public int getSize() {
        return currentNumElements;
    }

    public int get(int index) {
        checkIndex(index /*index*/);
        return elements[index];
    }

    public void clear() {
        // Only the count is reset, so capacity and old values in the array stay in place.
        currentNumElements = 0;
    }

    public void set(int index, int value) {
        checkIndex(index /*index*/);
        elements[index] = value;
    }

    public int remove(int index) {
        checkIndex(index /*index*/);
        int value = elements[index];
        // Later elements shift left by one, so removal cost grows with the number of elements
        // after index.
        for (int i = index; i < currentNumElements - 1; i++) {
            elements[i] = elements[i+1];
        }
        currentNumElements--;
        return value;
    }

    public boolean contains(int value) {
        return (find(value /*value*/) >= 0);
    }

    public int find(int value) {
        for (int i = 0, numItems = currentNumElements; i < numItems; i++) {
            if (value == elements[i]) {
                return i;
            }
        }
        return -1;
    }

    public int[] toArray() {
        int[] result = new int[currentNumElements];
        System.arraycopy(elements, 0, result, 0, currentNumElements);
        return result;
    }

    public void sort() {
        // Only the live count is passed along with the backing array.
        J2meCollectionUtils.sort(elements, currentNumElements);
    }

    private void checkIndex(int index) {
        if ((index < 0) || (index >= currentNumElements)) {
            throw new IndexOutOfBoundsException("Invalid index (" + index + "). List size(" + getSize() + ").");
        }
    }

    private void ensureCapacity(int minCapacity) {
        int currentCapacity = elements.length;
        if (minCapacity > currentCapacity) {
            int newCapacity = Math.max(minCapacity, 2*currentCapacity);
            int[] newList = new int[newCapacity];
            System.arraycopy(elements, 0, newList, 0, currentNumElements);
            elements = newList;
        }
    }

    private int[] elements;

    private int currentNumElements;

}
