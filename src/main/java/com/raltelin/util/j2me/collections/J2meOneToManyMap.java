package com.raltelin.util.j2me.collections;

/**
 * A map in which each key can relate to multiple values.
 */
public final class J2meOneToManyMap {
    
    // fields
    private final J2meHashMap keyToListMap;
    
    public J2meOneToManyMap() {
        keyToListMap = new J2meHashMap();
    }
    
    /**
     * @param key may be null
     * @return the values for the given key or null if none
     */
    public WlArrayList get(final Object key) {
        return getListFor(key);
    }
    
    /**
     * Adds the given values to the given key's list of values.
     * Can be null on the key and the value.
     */
    public void add(final Object key, final Object value) {
        WlArrayList list = getListFor(key);
        if (list == null) {
            // A list is created on the first add for a key, with room for four values; later adds
            // grow it.
            list = new WlArrayList(4);
            keyToListMap.put(key, list);
        }
        list.add(value);
     }
    
    /**
     * Removes the given value from the list of values associated with the given key.
     * 
     * @param key may be null
     * @param value must not be null
     * @return the value removed or null if nothing was removed
     */
    public Object remove(final Object key, final Object value) {
        // Null values can be added but cannot be removed.
        if (value == null) {
            throw new IllegalArgumentException();
        }
        final WlArrayList list = getListFor(key);
        // A list emptied by removals stays in the map, so get can return an empty list rather than
        // null for that key.
        return (list == null) ? null : list.remove(value);
    }
    
    /**
     * Removes all of the values associated with this one-to-many map.
     */
    public void clear() {
        keyToListMap.clear();
    }
    
    // private utility methods
    
    /**
     * @param key
     * @return the values for the given key or null if none
     */ 
    private WlArrayList getListFor(final Object key) {
        return (WlArrayList) keyToListMap.get(key);
    }

}
