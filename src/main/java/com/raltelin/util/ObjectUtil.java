package com.raltelin.util;

public final class ObjectUtil {

	/** Checks references for equality: if the references are the same object, {@link Object#equals(Object)}
	 * is not invoked. Otherwise, if the first reference is null, false is returned; else the method
	 * returns one.equals(other).
	 * @param one an Object reference
	 * @param other another Object reference
	 * @return true iff both references are the same object, or they are equal per the first one's 
	 * equals() method; otherwise false
	 */
	public static final boolean refEquals(Object one, Object other) {
		boolean result = false;
		// Two nulls count as equal. A null first argument with a non-null second gives false.
		// Because the result comes from one.equals(other), swapping the arguments can change it.
		if (one == other) {
			result = true;
			// else
		} else if (one != null) {
			result = one.equals(other);
		}
		// else -- default result is false
		return result;
	}
	
	/** Determines the index of the given object in the given array; uses Object.equals() to compare.
	 * @param object non-null target Object.
	 * @param items array of objects.
	 * @return zero-based index of targetObject in the items array, or -1 if not found.
	 */
	public static final int determineIndexOf(final Object object, final Object[] items) {
		if (object == null || items == null) throw new IllegalArgumentException();

		int result = -1;
		final int len = items.length;
		for (int i = 0; i < len; i++) {
			// Null entries in items are passed to object.equals, not dereferenced. The first match
			// wins.
			if (object.equals(items[i])) {
				result = i;
				break;
			}
		}

		return result;
	}

}	// eof
