package com.raltelin.up.ua.common.interaction.data;

import com.raltelin.up.ua.common.util.ObjectUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class tracks all the data associated with the current state of an interaction. The main data
 * is the mapping of field path IDs (paths representing bean properties related to the interaction)
 * to their current values. This class also associates "transient" user data with the current
 * state of the interaction, kept per frame type.
 *
 */
public final class IxData
{
    /**
     * Not final because copyTransientValuesFrom replaces it.
     */
    private Hashtable userDataIfAny = new Hashtable();

    private final int sequenceNumber;

    private final long timestamp;

    private final FieldValueMap fieldValueMap;
    
    /**
     * May be null; kept as given.
     */
    private final Vector modifiersIfAny;
    
    /**
     * Holds per-key update sequence numbers as decimal strings; its own sequence number 0 is not
     * used for anything here.
     */
    private final FieldValueMap seqNumMap;

    public IxData(int updateSeqNum, long timestamp, FieldValueMap valueMap, Vector modifiers)
    {
        if (valueMap == null)
            throw new IllegalArgumentException();

        this.sequenceNumber = updateSeqNum;
        this.timestamp = timestamp;
        this.fieldValueMap = valueMap;
        modifiersIfAny = modifiers;
        seqNumMap = new FieldValueMap(0);
    }

    public int getSeqNum()
    {
        return sequenceNumber;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public FieldValueMap getFieldValueMap()
    {
        return fieldValueMap;
    }

    public Object lookup(FieldValueKey key)
    {
        return fieldValueMap.lookup(key);
    }

    public String setValue(FieldValueKey key, String value)
    {
        return (String)fieldValueMap.setValue(key, value);
    }
    
    /**
     * -1 means no number was recorded for this key.
     */
    public int getUpdateSeqNumberIfAny(FieldValueKey fieldValueKey)
    {
        String seqNumIfAny = (String) seqNumMap.lookup(fieldValueKey);
        return ((seqNumIfAny != null) ? Integer.parseInt(seqNumIfAny) : -1);
    }
    
    public void setSeqNumberAny(FieldValueKey fieldValueKey, int newSeqNum)
    {
        seqNumMap.setValue(fieldValueKey, String.valueOf(newSeqNum));
    }

    /**
     * Equality rests on the sequence number alone, ignoring values, timestamp and user data.
     */
    public final boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof IxData)
        {
            int globalSeqNum = ((IxData)object).getSeqNum();
            
            // Two IxData objects are equal when their sequence numbers match.
            if (globalSeqNum == sequenceNumber)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    public final int hashCode()
    {
        return sequenceNumber;
    }

    /**
     * A null argument counts as older; an equal sequence number counts as not older.
     */
    public boolean notOlderThan(IxData otherData)
    {
        return (otherData == null) || (sequenceNumber >= otherData.getSeqNum());
    }
    
    /**
     * Returns false if this data object has the same sequence number as <code>otherData</code>. Returns
     * true if this object has a higher sequence number or if <code>otherData</code> is null.
     * 
     * @param otherData An IxData object to compare this object to
     */
    public boolean isNewerThan(IxData otherData)
    {
        return (otherData == null) || (sequenceNumber > otherData.getSeqNum());
    }

    public String toString()
    {
        return fieldValueMap.toString();
    }
    
    /**
     * Retrieves the user data object corresponding to the given frame if it exists. If it does not
     * exist, a new user data object is created and returned.
     * 
     * @param frameTypeId The type ID of the frame
     * @return The associated user data object
     */
    public UserIxData getTransientValuesFor(String frameTypeId)
    {
        UserIxData result = (UserIxData) userDataIfAny.get(frameTypeId);
        if (result == null)
        {
            result = new UserIxData();
            userDataIfAny.put(frameTypeId, result);
        }
        return result;
    }
    
    /**
     * Replaces the current user data with that of another IxData object so that user-specific
     * data is not lost.
     * 
     * @param ixData The IxData object whose user data is taken over
     */
    public void copyTransientValuesFrom(IxData ixData)
    {
        // Shares the table rather than copying it, so frame data added later through either object
        // shows in both.
        userDataIfAny = ixData.userDataIfAny;
    }
    
    public Vector getModifiersIfAny()
    {
        return modifiersIfAny;
    }

    public static boolean same(IxData first, IxData second)
    {
        return ObjectUtil.refEquals(first, second);
    }
}
