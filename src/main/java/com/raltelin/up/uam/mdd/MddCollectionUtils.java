/*
 * Static int-array helpers for the indexed tuple tree: a binary search over an inclusive index
 * range of sorted ints, and an in-place ascending heap sort.
 */
package com.raltelin.up.uam.mdd;

public class MddCollectionUtils {

  /**
   * Searches sortedArr between lower and upper (inclusive); returns the index of value,
   * or a negative value if it is not found.
   */
  public static int intBinarySearch(int[] sortedArr, 
                                    int value, 
                                    int lower, 
                                    int upper) {
    if (sortedArr == null || sortedArr.length == 0) {
      return -1;
    }
    int test;
    // The midpoint rounds up; it is set before the loop so an empty range still returns
    // -(lower+1).
    int mid = lower + (upper - lower + 1) / 2;
    while (lower <= upper) {
      mid = lower + (upper - lower + 1) / 2;
      test = value - sortedArr[mid];
      if (test < 0) {
        upper = mid - 1;
      } else if (test > 0) {
        lower = mid + 1;
      } else {
        return mid;
      }
    }
    // -(mid+1) is at most -1, so every miss is negative; it is based on the last probed index.
    return -(mid + 1);
  }  

  public static void intSort(int[] array) {
    int len = array.length;

    intBuildHeap(array);

    // Each pass swaps the heap's largest element to the end, then sifts the new root down over the
    // shrunken heap, leaving ascending order.
    for (int i = len; i >= 2; i--) {
      int temp = array[0];
      array[0] = array[i-1];
      array[i-1] = temp;

      intHeapify(array, 1, i-1);
    }
  }
 
  
  private static void intBuildHeap(int[] array) {
    int len = array.length;
  
    // Heap indices are 1-based: node i has children 2i and 2i+1, stored at array[2i-1] and
    // array[2i].
    for (int i = len / 2; i >= 1; i--) {
      intHeapify(array, i, len);
    }
  }


  private static void intHeapify(int[] array, int i, int j) {
    // Sifts node i down within heap size j, swapping it with its larger child while that child is
    // bigger.
    if (i * 2 <= j && (array[i-1] < array[i*2-1] || (i*2 < j && array[i-1] < array[i*2]))) {
      int i2 = (i*2 < j && array[i*2-1] < array[i*2]) ? i*2+1 : i*2;
      
      int temp = array[i-1];
      array[i-1] = array[i2-1];
      array[i2-1] = temp;

      intHeapify(array, i2, j);
    }
  }

}
