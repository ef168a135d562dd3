/*
 * Read access to field values, either a whole field path or one key.
 */
package com.raltelin.up.ua.common.interaction.data;

import java.util.Hashtable;

public interface DataValueProvider
{
    public Hashtable lookup(int fieldPathId);
    
    public Object lookup(FieldValueKey fieldValueKey);
}
