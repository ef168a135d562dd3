package com.raltelin.util.collection;

/**
 * A J2me equivalent to the JDK's <code>java.util.Hashtable</code>, but for
 * primitive int keys.
 * 
 */

public interface IntHashtable
{
	boolean containsKey(int key);

	Object get(int key);

	IntEnumeration keys();

	/**
	 * Implementations may reject null values; IntHashtableImpl throws IllegalArgumentException.
	 */
	void put(int key, Object value);

	Object remove(int key);

	int size();
}
