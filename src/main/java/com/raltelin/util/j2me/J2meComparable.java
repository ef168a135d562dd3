/*
 * Ordering contract for objects compared by J2meComparator.ForComparable.
 */
package com.raltelin.util.j2me;

public interface J2meComparable
{
    int compareTo(Object obj);
}
