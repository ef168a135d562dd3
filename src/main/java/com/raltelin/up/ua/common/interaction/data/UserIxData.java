package com.raltelin.up.ua.common.interaction.data;

import com.raltelin.up.ua.common.util.ObjectUtil;

import java.util.Hashtable;

public final class UserIxData
{
    private final Hashtable map;
    
    /**
     * Set at construction, so wasUpdatedAfter is true for any earlier timestamp even when nothing
     * changed.
     */
    private long lastChangeTimestamp;
    
    public UserIxData()
    {
        map = new Hashtable();
        lastChangeTimestamp = System.currentTimeMillis();
    }
    
    /**
     * Puts an object in the user data map for the associated key. If there is a current value and
     * it is not equal (according to <code>ObjectUtil.refEquals</code>) to the specified value, a
     * data changed marker is set.
     * 
     * @param key The key for the object
     * @param value The new value
     */
    public final void put(Object key, Object value)
    {
        // Storing a key for the first time does not count as a change. Hashtable rejects a null
        // key or value.
        Object previous = map.put(key, value);
        if ((previous != null) && !ObjectUtil.refEquals(previous, value))
        {
            dataChanged();
        }
    }
    
    public final void putArray(Object key, int[] value)
    {
        Object previous = map.put(key, value);
        // Only a previous int[] is compared; replacing any other value with an array never marks a
        // change.
        if ((previous != null) && (previous instanceof int[]))
        {
            if (!ObjectUtil.areArraysEqual((int[])previous, value))
            {
                dataChanged();
            }
        }
    }
    
    public Object get(Object key)
    {
        return map.get(key);
    }

    public boolean wasUpdatedAfter(long someTimestamp)
    {
        // Strict comparison: a change in the same millisecond as someTimestamp is not reported.
        return lastChangeTimestamp > someTimestamp;
    }
    
    private final void dataChanged()
    {
        lastChangeTimestamp = System.currentTimeMillis();
    }
}
