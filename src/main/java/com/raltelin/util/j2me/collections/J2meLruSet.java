package com.raltelin.util.j2me.collections;

/**
 * A Least Recently Used Set -- A set that bounds the number of items
 * it contains. When there is an attempt to add more items than this
 * bound, items are removed from the set based on how recently they
 * were added or inspected.
 */
public final class J2meLruSet {
    
    /**
     * Every element maps to this same value, and membership is tested by comparing against it. The
     * bounded map does the eviction.
     */
    private static final int MARKER = 1;
    
    // fields
    private final J2meIntValueLruMap lruMap;
    
    public J2meLruSet(final int maxSize) {
        lruMap = new J2meIntValueLruMap(maxSize);
    }
    
    public void add(final Object objectToAdd) {
        lruMap.put(objectToAdd, MARKER);
    }

    public boolean getContains(final Object objectToFind) {
        return (lruMap.get(objectToFind) == MARKER);
    }

    public int getSize() {
        return lruMap.getSize();
    }

}
