package com.raltelin.util;

public final class NumberUtils {

	/** A reimplementation of Double.compare(). Semantics of compare(double, double)
	 * are: 
	 * <li> If val1 < val2, this method returns a value less than zero.
	 * <li> If val1 > val2, this method returns a value greater than zero.
	 * <li> NaN is treated as greater than any other value and equal to NaN.
	 * <li> Otherwise, this method returns zero.
	 */
	public static int compare(double val1,double val2) {
		// NaN fails all three comparisons and so reaches the NaN checks. Unlike Double.compare,
		// 0.0 and -0.0 compare equal here.
		int result = 0;
		if (val1 > val2) {
      result = 1;    
      // else
		} else if (val2 > val1) {
			result = -1;
		} else if (val1 == val2){
			result = 0;
		} else if (Double.isNaN(val1)){
			if (Double.isNaN(val2)){
				result = 0;
			} else {
				result = 1;
			}
		} else if (Double.isNaN(val2)){
			result = -1;
		}

		return result;
	}

}
/* eof */
