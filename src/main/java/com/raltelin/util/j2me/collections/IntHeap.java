/*
 * Fixed-capacity max-heap of ints in an array, using 1-based positions internally where position p
 * sits at index p-1 with children at indexes 2p-1 and 2p. add sifts the new value up toward the
 * root; removeLargest moves the last value to the root and sifts it down.
 */
package com.raltelin.util.j2me.collections;

public final class IntHeap {

    private final int[] heap;
    private int size = 0;

    public IntHeap(int capacity) {
        this.heap = new int[capacity];
    }

    public void add(int value) {
        // The array never grows; adding past capacity throws ArrayIndexOutOfBoundsException.
        heap[size++] = value;
        heapUp(heap, size);
    }

    public int removeLargest() {
        // Expects a non-empty heap.
        final int retVal = heap[0];
        heap[0] = heap[--size];
        heapify(heap, 1, size);
        return retVal;
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Sifts the value at 1-based position i down within the first j elements, swapping it with its
     * larger child until neither child is larger.
     */
    private static void heapify(int[] array, int i, int j) {
        final int highChildIndex = i * 2;
        final int lowChildIndex = highChildIndex - 1;
        final int iIndex = i - 1;
        if (lowChildIndex < j &&
                (array[iIndex] < array[lowChildIndex] ||
                        (highChildIndex < j && array[iIndex] < array[highChildIndex])))
        {
            final int childIndex = (highChildIndex < j && array[lowChildIndex] < array[highChildIndex])
                    ? highChildIndex
                    : lowChildIndex;
            final int temp = array[iIndex];
            array[iIndex] = array[childIndex];
            array[childIndex] = temp;
            heapify(array, childIndex + 1, j);
        }
    }

    private static void heapUp(int[] array, int i) {
        if (i > 1) {
            final int iIndex = i - 1;
            // The parent of 1-based position i is i/2, e.g. positions 6 and 7 both map to position
            // 3, index 2.
            final int parentIndex = (i / 2) - 1;
            if (array[iIndex] > array[parentIndex]) {
                final int temp = array[iIndex];
                array[iIndex] = array[parentIndex];
                array[parentIndex] = temp;
                heapUp(array, parentIndex + 1);
            }
        }
    }
}
