package com.raltelin.util.collection;

/**
 * A J2me equivalent to the JDK's <code>java.util.Enumeration</code>, but for
 * primitive int enumerations.
 *
 */

public interface IntEnumeration
{
	boolean hasMoreElements();

	/**
	 * Check hasMoreElements first; implementations may throw once elements run out.
	 */
	int nextElement();
}
