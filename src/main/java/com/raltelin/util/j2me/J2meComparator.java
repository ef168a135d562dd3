/*
 * Two-argument ordering used by J2meArrayUtils.sort, with adapters for Strings and for
 * J2meComparable objects; both cast their arguments, so other types throw ClassCastException.
 */
package com.raltelin.util.j2me;

public interface J2meComparator
{
    int compare(Object obj1, Object obj2);

    public static final class ForString implements J2meComparator
    {
        public int compare(Object obj1, Object obj2)
        {
            return ((String) obj1).compareTo((String) obj2);
        }
    }

    public static final class ForComparable implements J2meComparator
    {
        public int compare(Object obj1, Object obj2)
        {
            return ((J2meComparable) obj1).compareTo(obj2);
        }
    }
}
