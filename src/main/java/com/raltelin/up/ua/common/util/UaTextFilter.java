package com.raltelin.up.ua.common.util;

import com.raltelin.util.j2me.collections.J2meCollectionUtils;

/**
 * Maps stored data values to what the user sees and to keys for comparing two fields.
 */
public interface UaTextFilter {
    
    /**
     * Returns an appropriate J2meComparable object to use when atom values
     * are compared in the generic case of two arbitrary fields.
     */
    public J2meCollectionUtils.J2meComparable getComparable(String dataValue);
    
    /**
     * Returns the end user facing value of a specific XML node value.
     */
    public String filterValue(String xmlValue);
}
