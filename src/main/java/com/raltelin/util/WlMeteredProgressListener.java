/*
 * Callback that receives read progress as the fraction of bytes still to read.
 */
package com.raltelin.util;

public interface WlMeteredProgressListener {
  
  /**
   * Called after each read that gets bytes, with bytes left divided by the total, falling to 0;
   * e.g. 25 of 100 left gives 0.25.
   */
  public void progressMade(float remaining);
  
}
