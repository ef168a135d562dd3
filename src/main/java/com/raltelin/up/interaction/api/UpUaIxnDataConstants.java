package com.raltelin.up.interaction.api;

/**
* <p>Constants related to UA interaction data.</p>
*/
public interface UpUaIxnDataConstants {
	
	/**
	 * The values do not follow declaration order. NORMAL is 0 and FINE is 1.
	 */
	public interface Severity {
		public static final int FINE = 1;
		public static final int NORMAL = 0;
		public static final int WARNING = 3;
		public static final int CRITICAL = 5;
	}
	
	/**
	* Minimum/maximum priorities for notifications that are offered by the UA
	*/
	public interface KpiPriority {
		/**
		 * Both bounds are inclusive.
		 */
		public static final int MIN = 1;
		public static final int MAX = 10;
	}

} // constants
