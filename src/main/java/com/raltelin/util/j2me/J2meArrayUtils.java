/*
 * Static helpers for arrays: null-aware toString, hash and equality, shallow and nested copies,
 * edits that return resized copies, int set operations, linear and binary search, and an in-place
 * quicksort driven by J2meComparator. Most methods either return a new array and leave their input
 * untouched, or fill or reorder the passed array in place. Null handling varies per method: some
 * return null or "null", others throw IllegalArgumentException. The int set operations and remove
 * build on searchLinear, and union relies on J2meCollectionUtils.sort to order its copies before
 * merging them.
 */
package com.raltelin.util.j2me;

import com.raltelin.util.ObjectUtil;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;

public final class J2meArrayUtils
{
    /**
     * True for null as well as for a zero-length array, so callers need no separate null check.
     */
    public static boolean isEmptyOrNull(final Object[] objs)
    {
        return objs == null || objs.length == 0;
    }

    /**
     * Renders as "[a, b, c]", writing "null" for null elements and returning the string "null" for
     * a null array. Elements use their own toString, so a nested array prints its identity text
     * rather than its contents.
     */
    public static String toString(final Object[] objs)
    {
        if (objs != null)
        {
            final StringBuffer buf = new StringBuffer();
            buf.append("[");
            for (int i = 0; i < objs.length; i++)
            {
                if (i > 0)
                {
                    buf.append(", ");
                }
                final Object obj = objs[i];
                buf.append(obj != null ? obj.toString() : "null");
            }
            buf.append("]");
            return buf.toString();
        }
        else
        {
            return "null";
        }
    }

    public static String toString(int[] ints)
    {
        if (ints != null)
        {
            final StringBuffer buf = new StringBuffer();
            buf.append("[");
            for (int i = 0; i < ints.length; ++i)
            {
                if (i > 0)
                {
                    buf.append(", ");
                }
                buf.append(ints[i]);
            }
            buf.append("]");
            return buf.toString();
        }
        else
        {
            return "null";
        }
    }

    /**
     * Same format as the int version; each value goes through Double.toString, so 1 prints as
     * "1.0".
     */
    public static String toString(double[] doubles)
    {
        if (doubles != null)
        {
            final StringBuffer buf = new StringBuffer();
            buf.append("[");
            for (int i = 0; i < doubles.length; ++i)
            {
                if (i > 0)
                {
                    buf.append(", ");
                }
                buf.append(Double.toString(doubles[i]));
            }
            buf.append("]");
            return buf.toString();
        }
        else
        {
            return "null";
        }
    }

    /**
     * Combines element hashes with XOR, adding each element's index so that position contributes;
     * a null element contributes just its index. Null and empty arrays both hash to 0, and {null,
     * null} hashes to 0 ^ 1 = 1.
     */
    public static int hashCode(final Object[] objs)
    {
        int code;
        if (objs == null)
        {
            code = 0;
        }
        else
        {
            code = 0;
            for (int i = 0; i < objs.length; i++)
            {
                final Object obj = objs[i];
                code ^= (obj != null ? obj.hashCode() + i : i);
            }
        }
        return code;
    }

    /**
     * Two nulls are equal, and one null never equals an array. Otherwise lengths must match and
     * every pair must pass ObjectUtil.refEquals. The loop stops at the first mismatch, so success
     * is detected by i having reached the length.
     */
    public static boolean equals(final Object[] firsts, final Object[] seconds)
    {
        boolean result = false;
        if (firsts == null || seconds == null)
        {
            result = (firsts == seconds);
        }
        else if (firsts.length == seconds.length)
        {
            int i;
            for (i = 0; i < firsts.length; i++)
            {
                if (!ObjectUtil.refEquals(firsts[i], seconds[i])) break;
            }
            result = i == firsts.length;
        }
        return result;
    }

    /**
     * Unlike the Object[] overload, a null argument here throws IllegalArgumentException instead
     * of being compared by identity.
     */
    public static boolean equals(final int[] firsts, final int[] seconds)
    {
        boolean result = false;
        if (firsts == null || seconds == null)
        {
            throw new IllegalArgumentException();
        }
        else if (firsts.length == seconds.length)
        {
            int i;
            for (i = 0; i < seconds.length; ++i)
            {
                if (firsts[i] != seconds[i])
                {
                    break;
                }
            }
            result = i == seconds.length;
        }
        return result;
    }

    /**
     * Shallow copy: the new array holds the same String references, and null in gives null out.
     */
    public static String[] cloneStrings(final String[] strs)
    {
        String[] newStrs;
        if (strs == null)
        {
            newStrs = null;
        }
        else
        {
            newStrs = new String[strs.length];
            System.arraycopy(strs, 0, newStrs, 0, strs.length);
        }
        return newStrs;
    }

    public static int[] cloneInts(final int[] ints)
    {
        int[] newInts;
        if (ints == null)
        {
            newInts = null;
        }
        else
        {
            newInts = new int[ints.length];
            System.arraycopy(ints, 0, newInts, 0, ints.length);
        }
        return newInts;
    }

    /**
     * Copies only the first length elements, so it doubles as truncation. A length larger than the
     * source throws IllegalArgumentException, and a negative length fails when the array is
     * allocated. difference, intersection and union use it to trim their scratch arrays.
     */
    public static int[] cloneInts(int[] ints, int length)
    {
        int[] newInts;
        if (ints == null)
        {
            newInts = null;
        }
        else if (length > ints.length)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            newInts = new int[length];
            System.arraycopy(ints, 0, newInts, 0, length);
        }
        return newInts;
    }

    public static float[] cloneFloats(final float[] floats)
    {
        float[] newFloats;
        if (floats == null)
        {
            newFloats = null;
        }
        else
        {
            newFloats = new float[floats.length];
            System.arraycopy(floats, 0, newFloats, 0, floats.length);
        }
        return newFloats;
    }

    public static double[] cloneDoubles(final double[] doubles)
    {
        double[] newDoubles;
        if (doubles == null)
        {
            newDoubles = null;
        }
        else
        {
            newDoubles = new double[doubles.length];
            System.arraycopy(doubles, 0, newDoubles, 0, doubles.length);
        }
        return newDoubles;
    }

    /**
     * Copies each row through cloneStrings, so the row arrays are new but the strings are shared;
     * null rows stay null and ragged row lengths are kept.
     */
    public static String[][] cloneStringss(final String[][] strss)
    {
        String[][] newStrss;
        if (strss == null)
        {
            newStrss = null;
        }
        else
        {
            newStrss = new String[strss.length][];
            for (int i = 0; i < strss.length; i++)
            {
                newStrss[i] = cloneStrings(strss[i]);
            }
        }
        return newStrss;
    }

    public static double[][] cloneDoubless(final double[][] doubless)
    {
        double[][] newDoubless;
        if (doubless == null)
        {
            newDoubless = null;
        }
        else
        {
            newDoubless = new double[doubless.length][];
            for (int i = 0; i < doubless.length; i++)
            {
                newDoubless[i] = cloneDoubles(doubless[i]);
            }
        }
        return newDoubless;
    }

    /**
     * Builds on cloneStringss one level up; cloneDoublesss likewise nests cloneDoubless, copying
     * every array level down to the primitive values.
     */
    public static String[][][] cloneStringsss(final String[][][] strsss)
    {
        String[][][] newStrsss;
        if (strsss == null)
        {
            newStrsss = null;
        }
        else
        {
            newStrsss = new String[strsss.length][][];
            for (int i = 0; i < strsss.length; i++)
            {
                newStrsss[i] = cloneStringss(strsss[i]);
            }
        }
        return newStrsss;
    }

    public static double[][][] cloneDoublesss(final double[][][] doublesss)
    {
        double[][][] newDoublesss;
        if (doublesss == null)
        {
            newDoublesss = null;
        }
        else
        {
            newDoublesss = new double[doublesss.length][][];
            for (int i = 0; i < doublesss.length; i++)
            {
                newDoublesss[i] = cloneDoubless(doublesss[i]);
            }
        }
        return newDoublesss;
    }

    /**
     * Requires two non-null arrays of equal length and copies all elements in order; any mismatch
     * throws IllegalArgumentException before anything is written.
     */
    public static void copyAll(final Object[] source, final Object[] dest)
    {
        if (source == null || dest == null || source.length != dest.length)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            System.arraycopy(source, 0, dest, 0, dest.length);
        }
    }

    /**
     * Copies as many leading elements as the shorter array holds and leaves the rest of dest
     * untouched; for lengths 5 and 3, only indices 0 to 2 are written.
     */
    public static void copyLongestPrefix(final Object[] source, final Object[] dest)
    {
        if (source == null || dest == null)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            final int minLength = Math.min(source.length, dest.length);
            if (minLength > 0)
            {
                System.arraycopy(source, 0, dest, 0, minLength);
            }
        }
    }

    /**
     * Returns a new array without the listed positions, keeping order: src {a,b,c,d,e} with
     * indices {3,1} gives {a,c,e}. The result length is src.length minus the index count, so the
     * indices are expected to be distinct and to lie within src. Each position is checked with
     * searchLinear, costing one scan of the index list per element.
     */
    public static Object[] remove(final Object[] src, final int[] indicesToRemove)
    {
        final int dstLen = src.length - indicesToRemove.length;
        if (dstLen < 0) throw new IllegalArgumentException();

        final Object[] dst = new Object[dstLen];
        int j = 0;
        for (int i = 0; i < src.length; i++)
        {
            if (searchLinear(indicesToRemove, i) < 0)
            {
                dst[j++] = src[i];
            }
        }
        return dst;
    }

    /**
     * Copies at most sliceLength strings starting at sliceStart, clipped at the end of source. A
     * null or empty source, a negative length or a start outside source throws
     * IllegalArgumentException.
     */
    public static String[] slice(final String[] source, final int sliceLength, final int sliceStart,
                                 final String truncationMarkerStrIfAny)
    {
        if (source == null || source.length == 0 || sliceLength < 0 || sliceStart >= source.length || sliceStart < 0)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            String[] slice;
            if (sliceLength == 0)
            {
                slice = new String[0];
            }
            else
            {
                // sliceEnd is the inclusive last index copied; for five elements a to e, start 1
                // and length 3, it is 1 - 1 + min(3, 4) = 3, so b, c and d are taken.
                final int sliceEnd = sliceStart - 1 + Math.min(sliceLength, source.length - sliceStart);
                slice = new String[sliceEnd - sliceStart + 1];
                System.arraycopy(source, sliceStart, slice, 0, slice.length);
                // When a marker is given and the slice has at least three entries, its first or
                // last entry is overwritten by the marker if any non-null string lies before or
                // after the slice in source. In the example above, both ends qualify and the
                // result is marker, c, marker.
                if (truncationMarkerStrIfAny != null && slice.length > 2)
                {
                    boolean removedFromFront = false;
                    // The flag ends the scan at the first non-null element found.
                    for (int i = 0; i < sliceStart && !removedFromFront; ++i)
                    {
                        if (source[i] != null)
                        {
                            slice[0] = truncationMarkerStrIfAny;
                            removedFromFront = true;
                        }
                    }
                    boolean removedFromBack = false;
                    for (int i = source.length - 1; i > sliceEnd && !removedFromBack; --i)
                    {
                        if (source[i] != null)
                        {
                            slice[slice.length - 1] = truncationMarkerStrIfAny;
                            removedFromBack = true;
                        }
                    }
                }
            }
            return slice;
        }
    }

    /**
     * Returns a copy one element longer with newElement last; the input array is not changed, so
     * callers must keep the returned array.
     */
    public static int[] append(int[] src, int newElement)
    {
        if (src == null)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            final int[] newInts = new int[src.length + 1];
            System.arraycopy(src, 0, newInts, 0, src.length);
            newInts[newInts.length - 1] = newElement;
            return newInts;
        }
    }

    /**
     * Both arrays must be non-null; the result holds arr1's bytes followed by arr2's.
     */
    public static byte[] concatBytes(final byte[] arr1, final byte[] arr2)
    {
        final byte[] joined = new byte[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, joined, 0, arr1.length);
        System.arraycopy(arr2, 0, joined, arr1.length, arr2.length);
        return joined;
    }

    /**
     * Keeps the elements of first that do not occur in second, in their original order and with
     * duplicates kept: first={1,2,2,3} and second={2} give {1,3}. The clone serves as scratch
     * space, filled from the front and then trimmed to len.
     */
    public static int[] difference(final int[] first, final int[] second)
    {
        int[] copyA = cloneInts(first);
        int len = 0;
        for (int i = 0; i < first.length; ++i)
        {
            if (searchLinear(second, first[i]) < 0)
            {
                copyA[len++] = first[i];
            }
        }
        return cloneInts(copyA, len);
    }

    /**
     * Same scheme as difference with the test inverted: {1,2,2,3} against {2,5} gives {2,2}.
     */
    public static int[] intersection(final int[] first, final int[] second)
    {
        final int[] copyA = cloneInts(first);
        int len = 0;
        for (int i = 0; i < first.length; ++i)
        {
            if (searchLinear(second, first[i]) >= 0)
            {
                copyA[len++] = first[i];
            }
        }
        return cloneInts(copyA, len);
    }

    /**
     * Sorts copies of both inputs, merges them as in merge sort, then drops adjacent repeats, so
     * the result is ascending and free of duplicates.
     */
    public static int[] union(final int[] a, final int[] b)
    {
        final int[] sortedA = cloneInts(a);
        final int[] sortedB = cloneInts(b);
        J2meCollectionUtils.sort(sortedA);
        J2meCollectionUtils.sort(sortedB);

        final int[] merged = new int[sortedA.length + sortedB.length];
        int i = 0;
        int j = 0;
        int k = 0;
        while (i < sortedA.length && j < sortedB.length)
        {
            if (sortedA[i] < sortedB[j])
            {
                merged[k++] = sortedA[i++];
            }
            else
            {
                merged[k++] = sortedB[j++];
            }
        }
        while (i < sortedA.length)
        {
            merged[k++] = sortedA[i++];
        }
        while (j < sortedB.length)
        {
            merged[k++] = sortedB[j++];
        }

        final int[] union = new int[merged.length];
        // lastInsertedValue starts at 0, so without the idx == 0 test a leading 0 would be skipped
        // as if already inserted. Example: a={3,1} and b={1,2} merge to {1,1,2,3} and reduce to
        // {1,2,3}.
        int lastInsertedValue = 0;
        int unionLen = 0;
        for (int idx = 0; idx < merged.length; ++idx)
        {
            final int value = merged[idx];
            if (value != lastInsertedValue || idx == 0)
            {
                union[unionLen++] = value;
                lastInsertedValue = value;
            }
        }
        return cloneInts(union, unionLen);
    }

    /**
     * A null array throws IllegalArgumentException; otherwise every element is overwritten with
     * value, and fillInt works the same way.
     */
    public static void fillBoolean(boolean[] booleanArray, boolean value)
    {
        if (booleanArray == null)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            for (int i = 0; i < booleanArray.length; ++i)
            {
                booleanArray[i] = value;
            }
        }
    }

    public static void fillInt(int[] values, int value)
    {
        if (values == null)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            for (int i = 0; i < values.length; ++i)
            {
                values[i] = value;
            }
        }
    }

    /**
     * Counts the true entries; null throws IllegalArgumentException and an empty array gives 0.
     */
    public static int computeNumTrueValues(boolean[] values)
    {
        if (values == null)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            int count = 0;
            for (int i = 0; i < values.length; ++i)
            {
                if (values[i]) count++;
            }
            return count;
        }
    }

    /**
     * Works because computeIndexInArrayIfAny matches null elements through its identity test.
     */
    public static boolean containsNull(final Object[] objs)
    {
        return contains(objs, null);
    }

    public static boolean contains(final Object[] objs, final Object obj)
    {
        return computeIndexInArrayIfAny(objs, obj) >= 0;
    }

    public static boolean containsInt(final int[] ints, final int intValue)
    {
        return searchLinear(ints, intValue) >= 0;
    }

    /**
     * Returns the first index whose element is the same reference as obj or equal by obj.equals,
     * or -1 if none matches. A null array gives -1, and a null obj matches only null elements.
     */
    public static int computeIndexInArrayIfAny(final Object[] objs, final Object obj)
    {
        int index = -1;
        if (objs != null)
        {
            for (int i = 0; i < objs.length; i++)
            {
                if (obj == objs[i] || (obj != null && obj.equals(objs[i])))
                {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * An index outside the array, or a null array, returns the input array itself rather than a
     * copy. Otherwise the elements before and after the index are copied in two parts: removing
     * index 1 from {a,b,c} copies a, then copies c to position 1.
     */
    public static String[] removeString(final String[] strs, final int indexToRemove)
    {
        final String[] newStrs;
        if (strs == null || indexToRemove < 0 || indexToRemove >= strs.length)
        {
            newStrs = strs;
        }
        else
        {
            newStrs = new String[strs.length - 1];
            if (indexToRemove > 0)
            {
                System.arraycopy(strs, 0, newStrs, 0, indexToRemove);
            }
            // Skipped when the last element is removed, since nothing follows it.
            if (indexToRemove < newStrs.length)
            {
                System.arraycopy(strs, indexToRemove + 1, newStrs, indexToRemove, (newStrs.length - indexToRemove));
            }
        }
        return newStrs;
    }

    /**
     * Removes only the first equal string; if none matches, the input array is returned unchanged.
     */
    public static String[] removeString(final String[] strs, final String str)
    {
        final int indexOfStr = computeIndexInArrayIfAny(strs, str);
        return indexOfStr >= 0 ? removeString(strs, indexOfStr) : strs;
    }

    /**
     * strs must be non-null; str may be null and lands at index 0.
     */
    public static String[] prependString(final String str, final String[] strs)
    {
        final String[] newStrs = new String[strs.length + 1];
        newStrs[0] = str;
        System.arraycopy(strs, 0, newStrs, 1, strs.length);
        return newStrs;
    }

    /**
     * @return the index of the given element in the given array, or -1 if not found
     */
    public static int searchLinear(final int[] ints, final int numToFind)
    {
        // ints must be non-null; with duplicates, the first matching index is returned.
        int result = -1;
        for (int i = 0; i < ints.length; i++)
        {
            if (numToFind == ints[i])
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Compares with ObjectUtil.refEquals rather than equals and, unlike computeIndexInArrayIfAny,
     * requires a non-null array.
     */
    public static int searchLinear(final Object[] objs, final Object objToFind)
    {
        int result = -1;
        for (int i = 0; i < objs.length; i++)
        {
            if (ObjectUtil.refEquals(objs[i], objToFind))
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Searches the whole array; for an empty one, end becomes -1 and the loop never runs, giving
     * -1.
     */
    public static int binarySearch(final int[] array, final int toFind)
    {
        return binarySearch(array, 0, array.length - 1, toFind);
    }

    /**
     * @return the index of the given element in the given array, or -1 if not found
     */
    public static int binarySearch(final int[] array, final int start, final int end, final int toFind)
    {
        int result = -1;
        // Searches the inclusive range start..end, which must be sorted ascending; with repeated
        // values, any matching index may be returned. Example: searching {1,3,5,7} for 5 probes
        // mid 1 (3 < 5), then mid 2, and returns 2.
        if (start < 0 || end >= array.length)
        {
            throw new IllegalArgumentException("Invalid bounds (" + start + ", " + end +
                    ") for array of length (" + array.length + ")");
        }
        else
        {
            int lower = start;
            int upper = end;
            while (lower <= upper)
            {
                // Halving the difference instead of summing the bounds keeps the midpoint from
                // overflowing int for large indices.
                final int mid = lower + ((upper - lower) >> 1);
                if (toFind > array[mid])
                {
                    lower = mid + 1;
                }
                else if (toFind < array[mid])
                {
                    upper = mid - 1;
                }
                else
                {
                    result = mid;
                    break;
                }
            }
        }
        return result;

    }

    /**
     * Float overload with the same inclusive bounds and probing; values are compared with the
     * float relational operators.
     */
    public static int binarySearch(final float[] array, float toFind)
    {
        return binarySearch(array, 0, array.length - 1, toFind);
    }

    /**
     * @return the index of the given element in the given array, or -1 if not found
     */
    public static int binarySearch(final float[] array, final int start, final int end, float toFind)
    {
        int result = -1;
        if (start < 0 || end >= array.length)
        {
            throw new IllegalArgumentException("Invalid bounds (" + start + ", " + end +
                    ") for array of length (" + array.length + ")");
        }
        else
        {
            int lower = start;
            int upper = end;
            while (lower <= upper)
            {
                final int mid = lower + ((upper - lower) >> 1);
                if (toFind > array[mid])
                {
                    lower = mid + 1;
                }
                else if (toFind < array[mid])
                {
                    upper = mid - 1;
                }
                else
                {
                    result = mid;
                    break;
                }
            }
        }
        return result;

    }

    /**
     * Orders elements with String.compareTo, so every element must be a non-null String.
     */
    public static void sortStrings(String[] strings)
    {
        sort(strings, new J2meComparator.ForString());
    }

    /**
     * Elements must implement J2meComparable, since ForComparable casts the first argument of each
     * comparison.
     */
    public static void sort(Object[] objs)
    {
        sort(objs, new J2meComparator.ForComparable());
    }

    /**
     * Sorts the whole array in place; the relative order of elements that compare equal may
     * change.
     */
    public static void sort(Object[] objs, J2meComparator comparator)
    {
        if (objs == null || comparator == null)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            quicksort(objs, comparator, 0, objs.length);
        }
    }

    /**
     * Every element must be non-null, as intValue is called on each.
     */
    public static int[] unboxInts(Integer[] integers)
    {
        final int[] ints = new int[integers.length];
        for (int i = 0; i < ints.length; i++)
        {
            ints[i] = integers[i].intValue();
        }
        return ints;
    }

    /**
     * Sorts objs[first..oneAfterLast) in place. The middle element is swapped to first as pivot,
     * then two cursors move inward, swapping pairs until everything <= pivot sits left of
     * everything > pivot.
     */
    private static void quicksort(final Object[] objs, final J2meComparator comparator,
                                  int first, int oneAfterLast)
    {
        while (oneAfterLast - first > 1)
        {
            final int initPivotIndex = first + (oneAfterLast - first) / 2;
            final Object pivot = objs[initPivotIndex];
            objs[initPivotIndex] = objs[first];
            objs[first] = pivot;
            int nextLeft = first + 1;
            int nextRight = oneAfterLast - 1;
            while (true)
            {
                while (nextLeft <= nextRight && comparator.compare(objs[nextLeft], pivot) <= 0)
                {
                    ++nextLeft;
                }
                while (nextLeft <= nextRight && comparator.compare(objs[nextRight], pivot) > 0)
                {
                    --nextRight;
                }
                if (nextLeft > nextRight)
                {
                    // The pivot is swapped into the last slot of the <= region, where it is
                    // already in its final position and is excluded from both halves.
                    final int largestIndexWithValLessEqPivot = nextLeft - 1;
                    objs[first] = objs[largestIndexWithValLessEqPivot];
                    objs[largestIndexWithValLessEqPivot] = pivot;
                    final int leftOneAfterLast = largestIndexWithValLessEqPivot;
                    final int rightFirst = nextLeft;
                    final int leftSize = leftOneAfterLast - first;
                    final int rightSize = oneAfterLast - rightFirst;
                    // Recursing into the smaller part and looping on the larger keeps recursion
                    // depth to about log2 of the length, even for bad pivots.
                    if (leftSize <= rightSize)
                    {
                        quicksort(objs, comparator, first, leftOneAfterLast);
                        first = rightFirst;
                    }
                    else
                    {
                        quicksort(objs, comparator, rightFirst, oneAfterLast);
                        oneAfterLast = leftOneAfterLast;
                    }
                    // break leaves the partition loop; the outer while then continues on the
                    // narrowed range.
                    break;
                }
                else
                {
                    final Object tmp = objs[nextLeft];
                    objs[nextLeft] = objs[nextRight];
                    objs[nextRight] = tmp;
                }
            }
        }
    }

}
