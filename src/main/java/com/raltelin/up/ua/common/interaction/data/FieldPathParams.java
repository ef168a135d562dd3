/*
 * Holds an ordered list of integer indices that, together with a field path ID, identifies one
 * value in a FieldValueMap. Instances compare and hash by their indices, so they serve as keys in
 * the per-path tables of FieldValueMap. They convert to and from a comma-separated text form and a
 * persistence record. Static helpers compare two lists by their common prefix and derive shortened
 * copies or copies with the last index replaced. A nested comparator orders lists of equal length
 * by their last index. NULL_PARAMS is the shared empty list, and NO_CHANGE is a marker that same()
 * accepts against anything.
 */
package com.raltelin.up.ua.common.interaction.data;

import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.util.j2me.J2meComparator;

public final class FieldPathParams
{
    /**
     * Compared by reference in same(), where it matches any original params.
     */
    public static final FieldPathParams NO_CHANGE = new FieldPathParams(new int[] {-7777});
    
    /**
     * Shared empty instance. empty() and eitherIsPrefix test for it by reference, so a separately
     * built zero-length instance does not count as empty there. fromString("") and
     * truncateToLength(0) return this instance.
     */
    public static final FieldPathParams NULL_PARAMS = new FieldPathParams(new int[0]);
    
    private final int[] indices;
    
    public FieldPathParams(int[] indices)
    {
        if (indices == null) throw new IllegalArgumentException("Indicies can not be null");
        // The array is kept, not copied. Later changes to the caller's array, or a call to
        // replaceLastIndex, change this instance and its hash code.
        this.indices = indices;
    }
    
    public FieldPathParams(int index)
    {
        this(new int[] {index});
    }
    
    public FieldPathParams(FieldPathParams prefix, int indexToAppend)
    {
        // Builds a new array one longer than the prefix and leaves the prefix untouched, e.g.
        // prefix [3,1] with 4 gives [3,1,4].
        int oldLength = prefix.indices.length;
        this.indices = new int[oldLength + 1];
        System.arraycopy(prefix.indices, 0, this.indices, 0, oldLength);
        indices[indices.length - 1] = indexToAppend;
    }
    
    public boolean empty()
    {
        return this == NULL_PARAMS;
    }

    public int getLastIndex()
    {
        // Throws ArrayIndexOutOfBoundsException on an empty list.
        return indices[indices.length - 1];
    }

    public boolean parentOf(FieldPathParams child)
    {
        // True only when the child is exactly one index longer and agrees on every index of this
        // list. For example, [2] is the parent of [2,7] but not of [3,7] or [2,7,1]. The empty
        // list is the parent of any one-index list.
        boolean result = indices.length == child.indices.length - 1;
            
        if (result)
        {
            for (int i = 0; i < indices.length; i++)
            {
                if (indices[i] != child.indices[i]) return false;
            }
        }
        
        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        
        if (object instanceof FieldPathParams)
        {
            FieldPathParams other = (FieldPathParams)object;
            // Array comparison is delegated to ObjectUtil.areArraysEqual, and hashCode below is
            // derived only from the indices.
            result = ObjectUtil.areArraysEqual(indices, other.indices);
        }
        return result;
    }

    public int hashCode()
    {
        int result = 0;
        
        if (indices != null)
        {
            for (int i = 0; i < indices.length; i++)
            {
                // Polynomial hash over the indices: [1,2] gives 1*37+2 = 39, and the empty list
                // gives 0.
                result = result*37 + indices[i]; 
            }
        }
        
        return result;
    }

    public String toString()
    {
        // Produces the form that fromString reads back, e.g. [4,0,2] gives "4,0,2" and the empty
        // list gives an empty string.
        StringBuffer b = new StringBuffer(indices.length*2);
        
        for (int i = 0; i < indices.length; i++)
        {
            b.append(indices[i]);
            if (i != indices.length - 1) b.append(",");
        }
        
        return b.toString();
    }
    
    public static FieldPathParams fromString(String text)
    {
        FieldPathParams result;
        
        // The empty string maps back to the shared NULL_PARAMS, mirroring what toString gives for
        // the empty list.
        if ("".equals(text)) 
        {
            result = NULL_PARAMS;
        }
        else
        {
            // Expect comma-separated sequence of ints.
            int[] indices = new int[16];
            int numIndices = 0;
            int searchPos = 0;
            int totalLength = text.length();
            
            while (true)
            {
                // Each pass takes the text up to the next comma, or to the end when no comma is
                // left; for "4,0,2" the pieces are "4", "0" and "2".
                int commaIndex = text.indexOf(',', searchPos);
                if (commaIndex < 0) commaIndex = totalLength;
                
                String numberStr = text.substring(searchPos, commaIndex);
                
                // Integer.parseInt throws NumberFormatException for any piece that is not a plain
                // integer, including the empty piece left by a doubled or trailing comma.
                int number = Integer.parseInt(numberStr);
                
                indices[numIndices++] = number;
                searchPos = commaIndex + 1;
                
                // Stops after the piece that ran to the end of the text.
                if (commaIndex >= totalLength) break;
            }
            
            // Resize indices array from the default max size of 16 to numIndices.
            int[] actualIndices = new int[numIndices];
            System.arraycopy(indices, 0, actualIndices, 0, numIndices);
            indices = actualIndices;
            
            result = new FieldPathParams(indices);
        }

        return result;
    }
        
    public static boolean same(FieldPathParams newParams, FieldPathParams original)
    {
        // NO_CHANGE matches anything; otherwise identity or content equality decides. A null
        // newParams passes only when original is also null.
        return NO_CHANGE == newParams ? true : (newParams == original) ? true : newParams.equals(original);
    }
    
    public static boolean eitherIsPrefix(FieldPathParams p1, FieldPathParams p2)
    {
        boolean result = true;
        
        if ((p1 != NULL_PARAMS) && (p2 != NULL_PARAMS)) // both being null is an acceptable case
        {            
            boolean mismatch = false;
            // Compares only the common length, so [1,2] and [1,2,5] count as prefixes of each
            // other while [1,3] and [1,2,5] do not.
            for (int i = 0; (i < p1.indices.length) && (i < p2.indices.length); i++)
            {
                if (p1.indices[i] != p2.indices[i])
                {
                    mismatch = true;
                    break;
                }
            }
            
            if (mismatch)
                result = false;
        }
        
        return result;
    }
    
    /**
     * 
     * @param params Will not be modified
     * @param lastParamValue The value to put in place of the last index
     */
    public static FieldPathParams createReplacingLastIndex(FieldPathParams params, int lastParamValue)
    {
        // Copies before replacing so the given params, which may be a key in a table, stays
        // unchanged; e.g. [4,5] with 9 gives a new [4,9].
        if ((params.indices == null) || (params.indices.length == 0))
            throw new IllegalArgumentException("Params must be of length >0");
        
        int[] copiedIndices = new int[params.indices.length];
        System.arraycopy(params.indices, 0, copiedIndices, 0, params.indices.length);
        FieldPathParams result = new FieldPathParams(copiedIndices);
        result.indices[params.indices.length - 1] = lastParamValue;
        return result;
    }

    public void replaceLastIndex(int lastParamValue)
    {
        // Mutates this instance in place, unlike createReplacingLastIndex, so its hash code
        // changes too.
        indices[indices.length - 1] = lastParamValue;   
    }
    
    public FieldPathParams truncateToLength(int paramsLength)
    {
        if (paramsLength < 0) throw new IllegalArgumentException("Negative params length");
        // Zero length returns the shared NULL_PARAMS so the result still counts as empty(). A
        // length above the current one throws ArrayIndexOutOfBoundsException.
        if (paramsLength == 0) return FieldPathParams.NULL_PARAMS;
        
        int[] truncIndicies = new int[paramsLength];
        
        for (int i = 0; i < paramsLength; i++)
            truncIndicies[i] = indices[i];
        
        return new FieldPathParams(truncIndicies);
    }

    public void writeTo(PersistenceRecordWriter recordWriter) throws Exception
    {
        // Only the index array is stored. readFrom always builds a new instance, so a read-back
        // empty list is not the NULL_PARAMS instance.
        recordWriter.writeIntArray(indices);
    }
    
    public static FieldPathParams readFrom(PersistenceRecordReader recordReader) throws Exception
    {
        return new FieldPathParams(recordReader.readIntArray());
    }

    public static final class MostFineGrainedIndexComparator implements J2meComparator
    {
        public int compare(Object o1, Object o2)
        {
            if ((!(o1 instanceof FieldPathParams)) || (!(o2 instanceof FieldPathParams)))
            {
                throw new IllegalArgumentException();
            }
            
            FieldPathParams p1 = (FieldPathParams)o1;
            FieldPathParams p2 = (FieldPathParams)o2;
            
            // Orders by ascending last index, e.g. [1,2] sorts before [1,5].
            int[] indices1 = p1.indices;
            int[] indices2 = p2.indices;
            
            // Only lists of the same length may be compared. getImmediateExtensionsOfPath meets
            // this because all children of one parent share a length.
            if (indices1.length != indices2.length)
            {
                throw new IllegalArgumentException();
            }
            
            // Empty params have no last index and compare as equal.
            return (indices1.length == 0) ? 0 : p1.getLastIndex() - p2.getLastIndex();
        }
    }
}
