/*
 * Describes a report view as relations, an optional column dimension, a list of fixed dimensions
 * and, per fixed dimension id, a value label. Instances come either from parsed bookmark XML or
 * from createAny, and getDimValueSelForDim turns a stored label back into a value index of a
 * dimension.
 */
package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
  * A bookmark describing the relations, column dimension and fixed dimension
  * values of a report, as parsed from the server's bookmark XML.
  * @see MddNodeBookmark
  * @see MddXmlUtils
  */
  
public final class MddServerBookmark 
    {
    private final String name;
    private final RdRelList relSet;
    private final RdDim columnDimension;
    private final RdDimList fixedDimSet;
    private final J2meHashMap dimIdToValueLabelMap;
        
    public MddServerBookmark(String name, RdRelList relSet, RdDim columnDimension, 
                          RdDimList fixedDimSet, J2meHashMap dimIdToValueLabelMap) 
        {
        // Only the fixed dimension list is checked; name, relations, column dimension and label
        // map may be null.
        if (fixedDimSet == null)
            {
            throw new IllegalArgumentException();
            }
        this.name = name;
        this.relSet = relSet;
        this.columnDimension = columnDimension;
        this.fixedDimSet = fixedDimSet;
        this.dimIdToValueLabelMap = dimIdToValueLabelMap;
        }
    
    /**
     * Creates a bookmark from the definition alone: all but the last two dimensions
     * are fixed at a default value label, and the last dimension is the column dimension.
     */
    public static MddServerBookmark createAny(String label, MddDefinition mddDef)
        {
        // For 4 dimensions the loop fixes dimensions 0 and 1 at the label "Default Value",
        // dimension 3 becomes the column dimension, and dimension 2 is neither fixed nor the
        // column.
        int numDims = mddDef.getNumDims();
        J2meHashMap dimIdToDimValueMap = new J2meHashMap();
        WlArrayList fixedDimList = new WlArrayList(10);
        for (int i = 0; i < numDims - 2; i++)
            {
            RdDim dim = mddDef.getDim(i);
            fixedDimList.add(dim);
            dimIdToDimValueMap.put(dim.getId(), "Default Value");
            }
        RdDim[] fixedDims = (RdDim[]) fixedDimList.toArray(new RdDim[fixedDimList.getSize()]);
        RdDimList fixedDimSet = RdDimList.fromDimArray(fixedDims);
        RdDim colDim = mddDef.getDim(numDims - 1);
        return new MddServerBookmark(label, mddDef.getRelSet(), colDim, fixedDimSet, dimIdToDimValueMap);
        }
    
    /**
     * Returns -1 when no label is stored for the dimension's id; otherwise the label's index,
     * replaced by 0 when it lies outside 0..numValues-1, or by -1 if the dimension has no values.
     * For a label resolving to 7 on a 5-value dimension the result is 0.
     */
    public int getDimValueSelForDim(RdDim dim)
    {
        int valueSel = -1;
        String valueLabelIfAny = (String)dimIdToValueLabelMap.get(dim.getId());
        if(valueLabelIfAny != null)
        {
            valueSel = dim.getDimValueSelForLabel(valueLabelIfAny);
            int numDimValues = dim.getNumValues();
            if (valueSel < 0 || valueSel >= numDimValues)
                {
                valueSel = (numDimValues > 0) ? 0 : -1;
                }   
        }
        return valueSel;
    }
        
    public RdRelList getRelSet() 
        {  return this.relSet;  }

    public RdDim getColumnDimension()
        { return this.columnDimension;  }

    public RdDimList getFixedDimSet()
        { return this.fixedDimSet; }

    public String getName()
        { return this.name;  }

    /**
     * Returns the same list as getRelSet.
     */
    public RdRelList getTables()
        { return this.relSet; }
    }
