/*
 * Stores field values in two levels: an IntHashtable keyed by field path ID, whose entries are
 * Hashtables from FieldPathParams to value. setValue and lookup work through the two parts of a
 * FieldValueKey. scanEntries walks every stored entry and hands each one to an FvmScanner as a
 * path ID, its params and the value in string form. The two nested scanners use that walk to
 * render the map as a dataSet element (toLwElement, toString) and to copy one map into another
 * (populateFrom). extract and getImmediateExtensionsOfPath select entries by how their params
 * relate to given params. The sequence number given at construction is only carried into the
 * output and into extracted maps.
 */
package com.raltelin.up.ua.common.interaction.data;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.LwElement;
import com.raltelin.util.collection.IntEnumeration;
import com.raltelin.util.collection.IntHashtable;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;
import java.util.Hashtable;

public class FieldValueMap implements DataValueProvider
{
    private final int sequenceNumber;

    /**
     * Maps each path ID to a Hashtable from FieldPathParams to value. An inner table is created on
     * the first set for its path and is never removed, even when it becomes empty.
     */
    private final IntHashtable fieldPaths;

    public FieldValueMap(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;

        fieldPaths = Platform.getInstance().getCollections().createIntHashtable();
    }

    public final Object lookup(FieldValueKey key)
    {
        Object result = null;

        // A null key, an unknown path or a missing params entry each yield null.
        if (key != null)
        {
            int pathId = key.getFieldPath();
            Hashtable values = (Hashtable)fieldPaths.get(pathId);
            if (values != null)
            {
                result = values.get(key.getParams());
            }
        }

        return result;
    }

    public Object lookupWithNoParams(int fieldPathId)
    {
        Hashtable values = (Hashtable)fieldPaths.get(fieldPathId);
        // Reads only the entry stored under the NULL_PARAMS key of that path.
        return (values != null) ? values.get(FieldPathParams.NULL_PARAMS) : null;
    }

    public final Hashtable lookup(int fieldPathId)
    {
        // Returns the stored inner table itself, so changes a caller makes to it alter this map.
        // Returns null if the path has no table.
        return (Hashtable)fieldPaths.get(fieldPathId);
    }

    public Object setValue(FieldValueKey key, Object value)
    {
        Object o;

        // Returns the previous value for the key, or null if there was none. A null key changes
        // nothing.
        if (key == null)
        {
            o = null;
        }
        else
        {
            int pathId = key.getFieldPath();
            Hashtable values = (Hashtable)fieldPaths.get(pathId);

            // If no field path entry exists yet, create one.
            if (values == null)
            {
                values = new Hashtable();
                fieldPaths.put(pathId, values);
            }

            // Hashtable does not accept null values, so a null value removes the entry.
            o = (value == null) ? values.remove(key.getParams()) : values.put(key.getParams(), value);
        }

        return o;
    }
    
    public final LwElement toLwElement()
    {
        LwElement dataSet;
        
        try
        {
            // Builds the element by walking every entry through the scanner. Any exception is
            // logged and null is returned instead.
            LwWriterScanner scanner = new LwWriterScanner(sequenceNumber);
            scanEntries(scanner);
            dataSet = scanner.getDataSet();
        }
        catch (Exception e)
        {
            Log.error("Exception while serializing FieldValueMap to XML.", e);
            dataSet = null;
        }
        
        return dataSet;
    }

    public void scanEntries(FvmScanner scanner) throws Exception
    {
        for (IntEnumeration pathIdentifiers = fieldPaths.keys(); pathIdentifiers.hasMoreElements();)
        {
            int pathId = pathIdentifiers.nextElement();
            Hashtable values = (Hashtable)fieldPaths.get(pathId);

            // Each value is passed in its toString form, so scanners see strings whatever type was
            // stored.
            for (Enumeration paramEnum = values.keys(); paramEnum.hasMoreElements();)
            {
                FieldPathParams params = (FieldPathParams)paramEnum.nextElement();
                Object formattedValue = values.get(params);
                scanner.acceptFlattenedFvmEntry(pathId, params, formattedValue != null ? formattedValue.toString() : null);
            }
        }
    }
    
    /**
     * Called once per stored path-and-params pair during scanEntries. An exception thrown here
     * stops the walk and propagates out of scanEntries.
     */
    public interface FvmScanner
    {
        public void acceptFlattenedFvmEntry(int pathId, FieldPathParams params, String valueIfAny) throws Exception;
    }
    
    private static final class LwWriterScanner implements FvmScanner
    {
        private final LwElement dataSet;
        
        public LwWriterScanner(int sequenceNumber)
        {
            dataSet = new LwElement("dataSet");
            // The root element carries the sequence number as its seqNum attribute.
            dataSet.setAttribute("seqNum", Integer.toString(sequenceNumber));
        }

        /**
         * Each entry becomes an "e" child. f holds the path ID, v the value when present, and p
         * the comma form of the params unless they are NULL_PARAMS. For example, path 5, params
         * [1,2] and value "x" give f=5 v=x p=1,2.
         */
        public void acceptFlattenedFvmEntry(int pathId, FieldPathParams params, String valueIfAny)
        {
            LwElement data = new LwElement("e");
            data.setAttribute("f", Integer.toString(pathId));
            if (valueIfAny != null)
            {
                data.setAttribute("v", valueIfAny);
            }
            if (!params.empty())
            {
                data.setAttribute("p", params.toString());
            }
            dataSet.appendChild(data);
        }
        
        public LwElement getDataSet()
        {
            return dataSet;
        }
    }
    
    public void populateFrom(FieldValueMap source) throws Exception
    {
        Copier fvmCopier = new Copier(this);
        // Source entries are added to this map or overwrite its existing ones. Values arrive in
        // string form, so the copy holds strings even where the source held other types.
        source.scanEntries(fvmCopier);
    }
    
    private static final class Copier implements FvmScanner
    {
        private final FieldValueMap destination;
        
        public Copier(FieldValueMap destination)
        {
            if (destination == null)
            {
                throw new IllegalArgumentException();
            }
            this.destination = destination;
        }

        public void acceptFlattenedFvmEntry(int pathId, FieldPathParams params, String valueIfAny)
        {
            // A null value here would remove the destination's entry instead of storing one.
            destination.setValue(new FieldValueKey(pathId, params), valueIfAny);
        }
    }

    /**
     * Creates a new field value map to be used for extracting the values requested for a callback.
     * The values are extracted based on the specified path list and specified "sub-path", if any.
     * 
     * @param dataSourcePaths The list of paths to extract
     * @param originParams The "sub-path" of each extracted value
     * @return A new field value map consisting only of the requested values
     */
    public FieldValueMap extract(int[] dataSourcePaths, FieldPathParams originParams)
    {
        Log.debug("Gathering callback data.");
        // The result carries this map's sequence number.
        FieldValueMap result = new FieldValueMap(sequenceNumber);

        for (int i = 0; i < dataSourcePaths.length; i++)
        {
            int pathId = dataSourcePaths[i];
            Hashtable values = (Hashtable)fieldPaths.get(pathId);

            if (values == null)
            {
                Log.debug(new StringBuffer("No values found for field path ").append(pathId)
                        .toString());
            }
            else
            {
                for (Enumeration paramsEnum = values.keys(); paramsEnum.hasMoreElements();)
                {
                    FieldPathParams p = (FieldPathParams)paramsEnum.nextElement();
                    // Keeps an entry whose params share a common prefix with originParams, or when
                    // either of them is NULL_PARAMS. With originParams [2], entries under [2],
                    // [2,0] and NULL_PARAMS are kept, while [3,0] is not.
                    if (FieldPathParams.eitherIsPrefix(p, originParams))
                    {
                        // Values are cast to String, so a value of another type throws
                        // ClassCastException. Maps filled by populateFrom or IxData.setValue hold
                        // only strings.
                        String value = (String)values.get(p);
                        if (value != null)
                        {
                            result.setValue(new FieldValueKey(pathId, p), value);
                        }
                    }
                }
            }
        }

        return result;
    }
    
    public String[] getImmediateExtensionsOfPath(int fieldPath, FieldPathParams fieldParams)
    {
        String[] result;
        
        Hashtable mapForPath = (Hashtable)fieldPaths.get(fieldPath);
        if (mapForPath != null)
        {
            WlArrayList matchingParamsList = new WlArrayList(10);
            for (Enumeration paramsEnum = mapForPath.keys(); paramsEnum.hasMoreElements();)
            {
                FieldPathParams fpp = (FieldPathParams)paramsEnum.nextElement();
                // Collects only the direct children of fieldParams, which are one index longer.
                // For example, with [1], the keys [1,0]="a", [1,2]="c", [1,1]="b" and [1,1,0] give
                // {"a","b","c"} after sorting.
                if (fieldParams.parentOf(fpp))
                {
                    matchingParamsList.add(fpp);
                }
            }
            
            if (matchingParamsList.getIsEmpty())
            {
                result = new String[0];
            }
            else
            {
                FieldPathParams[] paramsArr = new FieldPathParams[matchingParamsList.getSize()];
                matchingParamsList.toArray(paramsArr);
                // All matches have the same length, which the comparator requires, and are ordered
                // by ascending last index.
                J2meCollectionUtils.sort(paramsArr, new FieldPathParams.MostFineGrainedIndexComparator());
                result = new String[paramsArr.length];
                for (int i = 0; i < result.length; i++)
                {
                    result[i] = (String)mapForPath.get(paramsArr[i]);
                }
            }            
        }
        else
        {
            // An unknown path gives an empty array rather than null, the same as a known path with
            // no children.
            result = new String[0];
        }
        
        return result;        
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }
    
    public String toString()
    {
        StringBuffer b = new StringBuffer(1024);
        LwElement e = toLwElement();
        e.appendContent(b);
        return b.toString();
    }
}
