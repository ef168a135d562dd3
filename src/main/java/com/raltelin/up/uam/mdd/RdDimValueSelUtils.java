/*
 * Encodes a dimension-value selection as one int: 0 and up picks a specific value, -1 means no
 * value, -2 means all values, with checks over single selections and arrays of them.
 */
package com.raltelin.up.uam.mdd;

public final class RdDimValueSelUtils {

  public static final int NO_DIM_VALUE = -1;
  public static final int ALL_DIM_VALUES = -2;

  private RdDimValueSelUtils() {
    // No instantiation.
  }

  public static boolean getIsSpecifecSelection(int dimValueSel) {
    return dimValueSel >= 0;
  }

  public static boolean getIsNoValueSelection(int dimValueSel) {
    return dimValueSel == RdDimValueSelUtils.NO_DIM_VALUE;
  }

  public static boolean getAreAllNoValueSelection(int[] dimValueSels) {
    // Passing -1 excludes no position, since loop indices start at 0; an empty array yields true.
    return getAreAllNoValueSelectionExcept(dimValueSels, -1);
  }
  
  public static boolean getAreAllNoValueSelectionExcept(int[] dimValueSels,int excludedIndexIfAny) {
    boolean allNoValue = true;
    for(int i = 0; i < dimValueSels.length; ++i) {
      if(i == excludedIndexIfAny) {
        continue;
      }
      if(RdDimValueSelUtils.NO_DIM_VALUE != dimValueSels[i]) {
        allNoValue = false;
        break;
      }
    }
    return allNoValue;
  }

}
