/*
 * Sorting helpers for arrays and enumerations: an insertion sort from an Enumeration into a
 * WlArrayList, in-place ascending heap sorts for Object, float and int arrays, and a median that
 * heap-sorts only as far as it needs. The heap code uses 1-based positions i (array index i-1)
 * whose children are 2i and 2i+1 within the first j elements; buildHeap sifts down every parent
 * from len/2 to 1, then each round swaps the maximum to the end of the shrinking heap.
 * J2meComparable and its two implementations supply natural ordering through a shared comparator.
 */
package com.raltelin.util.j2me.collections;

import com.raltelin.util.j2me.J2meComparator;

import java.util.Enumeration;

public final class J2meCollectionUtils {

    /**
     * Holds no state, so one instance serves every call.
     */
    private static final J2meComparator COMPARATOR_FOR_COMPARABLE = new ComparableComparator();

    /**
     * Insertion sort with O(n squared) comparisons; each element goes before the first existing
     * element it is not greater than, so equal elements end in reverse arrival order.
     */
    public static final WlArrayList sort(Enumeration e, J2meComparator comparator) {
        final WlArrayList result = new WlArrayList(8);
        while (e.hasMoreElements()) {
            insertSorted(e.nextElement(), result, comparator);
        }
        return result;
    }

    /**
     * Uses in-place heap sort algorithm.
     */
    public static void sort(Object[] array, J2meComparator c) {
        final int len = array.length;
        buildHeap(array, c);
        // After the round for i, the largest of the first i elements sits at index i-1; the loop
        // stops at 2 because the single element left is already in place.
        for (int i = len; i >= 2; i--) {
            final Object temp = array[0];
            array[0] = array[i - 1];
            array[i - 1] = temp;
            heapify(array, 1, i - 1, c);
        }
    }

    /**
     * Uses in-place heap sort algorithm.
     */
    public static void sort(float[] array) {
        final int len = array.length;
        buildHeap(array);
        for (int i = len; i >= 2; i--) {
            final float temp = array[0];
            array[0] = array[i - 1];
            array[i - 1] = temp;
            heapify(array, 1, i - 1);
        }
    }

    /**
     * Uses in-place heap sort algorithm.
     */
    public static void sort(int[] values) {
        sort(values, values.length);
    }

    /**
     * Uses in-place heap sort algorithm.
     */
    public static void sort(int[] values, int len) {
        buildHeap(values, len);
        for (int i = len; i >= 2; i--) {
            final int temp = values[0];
            values[0] = values[i - 1];
            values[i - 1] = temp;
            heapify(values, 1, i - 1);
        }
    }

    public static void sort(J2meComparable[] comparables) {
        sort(comparables, COMPARATOR_FOR_COMPARABLE);
    }

    /**
     * Uses in-place heap sort algorithm.
     *
     * @param values non-empty
     */
    public static int getMedian(int[] values) {
        // Reorders values in place as a side effect.
        int result;
        final int length = values.length;
        if (length == 0) {
            throw new IllegalArgumentException();
        }
        else if (length == 1) {
            result = values[0];
        }
        else if (length == 2) {
            // Integer division truncates toward zero, e.g. 3 and 4 give 3, and -3 and -4 give -3.
            result = (values[0] + values[1]) / 2;
        }
        else {
            final int medianHigh = length / 2;
            final int medianLow = (length % 2 == 0) ? medianHigh - 1 : medianHigh;

            // Perform heap sort, stopping at medianHigh since we only want the median.
            buildHeap(values, length);
            // The rounds fix indexes length-1 down to medianHigh-1, which covers both median
            // indexes. E.g. length 6: medianHigh 3, medianLow 2, rounds i=6..3 fix indexes 5..2;
            // length 5: rounds i=5..2 fix indexes 4..1, including median index 2.
            for (int i = length; i >= medianHigh; i--) {
                final int temp = values[0];
                values[0] = values[i - 1];
                values[i - 1] = temp;
                heapify(values, 1, i - 1);
            }
            result = (length % 2 == 0)
                    ? (values[medianLow] + values[medianHigh]) / 2
                    : values[medianHigh];
        }
        return result;
    }

    private static void buildHeap(Object[] array, J2meComparator c) {
        final int len = array.length;
        for (int i = len / 2; i >= 1; i--) {
            heapify(array, i, len, c);
        }
    }

    private static void buildHeap(float[] array) {
        final int len = array.length;
        for (int i = len / 2; i >= 1; i--) {
            heapify(array, i, len);
        }
    }

    private static void buildHeap(int[] values) {
        buildHeap(values, values.length);
    }

    private static void buildHeap(int[] values, int len) {
        for (int i = len / 2; i >= 1; i--) {
            heapify(values, i, len);
        }
    }

    /**
     * Sifts position i down; i*2 <= j means a left child exists and i*2 < j a right one. A parent
     * equal to its children stays put.
     */
    private static void heapify(Object[] array, int i, int j, J2meComparator c) {
        if (i * 2 <= j && (
                c.compare(array[i - 1], array[i * 2 - 1]) < 0 ||
                        (i * 2 < j && c.compare(array[i - 1], array[i * 2]) < 0)))
        {
            final int i1;
            // The right child is taken only if strictly greater than the left, so ties go left.
            if (i * 2 < j && c.compare(array[i * 2 - 1], array[i * 2]) < 0) {
                i1 = i * 2 + 1;
            }
            else {
                i1 = i * 2;
            }
            final Object temp = array[i - 1];
            array[i - 1] = array[i1 - 1];
            array[i1 - 1] = temp;
            heapify(array, i1, j, c);
        }
    }

    private static void heapify(float[] array, int i, int j) {
        if (i * 2 <= j && (
                array[i - 1] < array[i * 2 - 1] ||
                        (i * 2 < j && array[i - 1] < array[i * 2])))
        {
            final int i1;
            if (i * 2 < j && array[i * 2 - 1] < array[i * 2]) {
                i1 = i * 2 + 1;
            }
            else {
                i1 = i * 2;
            }
            final float temp = array[i - 1];
            array[i - 1] = array[i1 - 1];
            array[i1 - 1] = temp;
            heapify(array, i1, j);
        }
    }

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

    private static void insertSorted(Object object, WlArrayList list, J2meComparator c) {
        int insertAt = 0;
        boolean foundPosition = false;
        while (insertAt < list.getSize() && !foundPosition) {
            final Object object2 = list.get(insertAt);
            // Stops at the first element for which compare is zero or negative, so the new object
            // goes ahead of equals.
            if (c.compare(object, object2) > 0) {
                ++insertAt;
            }
            else {
                foundPosition = true;
            }
        }
        list.insertAt(object, insertAt);
    }

    public static interface J2meComparable {
        int compareTo(Object other);
    }

    public static final class LongComparable implements J2meComparable {

        private final long value;

        public LongComparable(long value) {
            this.value = value;
        }

        public int compareTo(Object other) {
            // Any argument that is not a LongComparable, including null, makes this one compare as
            // smaller.
            return !(other instanceof LongComparable) ? -1
                    : (value < ((LongComparable) other).value ? -1 : (value == ((LongComparable) other).value ? 0 : 1));
        }
    }

    public static final class StringComparable implements J2meComparable {

        private final String valueIfAny;

        public StringComparable(String valueIfAny) {
            this.valueIfAny = valueIfAny;
        }

        /**
         * Null sorts before any string and two nulls are equal; an argument that is not a
         * StringComparable leaves the result at -1.
         */
        public int compareTo(Object other) {
            int result = -1;
            if (other instanceof StringComparable) {
                final StringComparable otherComparable = (StringComparable) other;
                if (this.valueIfAny == null) {
                    if (otherComparable.valueIfAny == null) {
                        result = 0;
                    }
                }
                else if (otherComparable.valueIfAny == null) {
                    result = 1;
                }
                else {
                    result = this.valueIfAny.compareTo(otherComparable.valueIfAny);
                }
            }
            return result;
        }
    }

    /**
     * Only the first argument is cast; the second is passed to compareTo unchanged.
     */
    private static final class ComparableComparator implements J2meComparator {
        public int compare(Object first, Object second) {
            return ((J2meComparable) first).compareTo(second);
        }
    }
}
