package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;
import com.raltelin.up.ua.common.util.CommaSeparatedValues;
import com.raltelin.up.uam.data.UaFormattedValue;

/**
 * A <i>tuple</i> of a {@link RdTupleSet}: a selection of one value per
 * dimension, plus an optional reference to the tuple's data value.
 * @see RdTupleSet
 * @see RdDimValueSelMap
 */

public final class Tuple  
    {
    /**
     * A single scratch object that every getValueString call writes into, so that no new one is
     * allocated per call.
     */
    private final UaFormattedValue tmpFormattedValue = new UaFormattedValue();
    private boolean haveTupleValue = false;
    /**
     * Meaningful only once haveTupleValue is true; the flag, not a -1 check, records whether a
     * value exists.
     */
    private int tupleValueIdIfSet = -1;
    private final RdTupleSet tupleSet;
    private final RdDimValueSelMap dimValueSelMap;

    /**
     * Creates a new instance that indexes the given dimensions.
     * @param joinRelDimList the dimension list
     */

    public Tuple(RdTupleSet tupleSet, RdDimList joinRelDimList) 
        {
        if (tupleSet == null || joinRelDimList == null) 
            {  throw new IllegalArgumentException();  }

        this.tupleSet = tupleSet;
        this.dimValueSelMap = new RdDimValueSelMap(joinRelDimList);
        }

    /**
     * Returns the map describing the set of dimension values associated with the tuple.
     */
    public RdDimValueSelMap getDimValueSelMap() 
        {  return dimValueSelMap;  }

    /**
     * Returns the ID associated with the tuple's data value.
     */
     public int getTupleValueId()
        {
        // Throws if setValue has never been called on this tuple.
        if (!haveTupleValue)
            { throw new RuntimeException("Attempted to get value from tuple, but tuple had no value."); }
        return tupleValueIdIfSet;
        }
        
    public void getTupleValue(UaFormattedValue formattedValue)
        {
        int tupleValueId = getTupleValueId();
        tupleSet.getTupleValueFromTupleValueId(tupleValueId, formattedValue);
        }

    
    public String getValueString() 
        {
        String s;
        // A tuple without a value prints "?" instead of throwing, unlike getTupleValueId.
        if (!this.haveTupleValue) 
            { s = "?"; }
        else 
            {
            this.tupleSet.getTupleValueFromTupleValueId(tupleValueIdIfSet, tmpFormattedValue);
            s = tmpFormattedValue.getValue();
            }
        return s;
        }
    
    public int getDimValueSel(RdDim dimInJoinRel) 
        {  return dimValueSelMap.getDimValueSel(dimInJoinRel);  }
    
    public boolean getMatchesRel(RdRel rel)
        { return dimValueSelMap.getHasValuesForAndOnlyForDims(rel.getRelDimList()); }
        
    /**
     * There is no way to clear the value; once it is set, later calls only replace the ID.
     */
    public void setValue(int tupleValueId)
        {  
        this.haveTupleValue = true;
        this.tupleValueIdIfSet = tupleValueId;
        }
    
    public int getNumIndices() 
        {  return dimValueSelMap.getNumDimsInDomain();  }
    
    public String toString() 
        {
        String dimValueSelectionString = dimValueSelMap.toString();
        return new StringBuffer(dimValueSelectionString).
            append(" = ").
            append(getValueString()).
            toString();
        }
    
    /** 
     * A helper that parses a <i>comma-separated dimension value selection string</i> into
     * a reusable dimension value selection map.
     */
    
    public static final class Parser 
        {
        /**
         * Typed as Object because the caller passes a plain string, a ModifiedValue, or null.
         */
        private Object valueIfAny;
        
        private final CommaSeparatedValues parser;
        private final RdDimValueSelMap dimValueSelMap;
        
    	public Parser(RdDimList dimSet) 
            {
            // Sized to expect one comma-separated field per dimension in dimSet.
            parser = new CommaSeparatedValues(dimSet.getNumDims());
            dimValueSelMap = new RdDimValueSelMap(dimSet);
            }

        public RdDimValueSelMap getDimValueSelMap()
            {
            return dimValueSelMap;
            }

        public Object getValueObjIfAny()
            {
            return valueIfAny;
            }
        
        /**
         * Each call overwrites the shared selection map and value, so results from the previous
         * parse must be used before calling again.
         */
        public void parse(String newDimValueSelsString, Object newTupleValue)
            {
            String[] dimValueSelStrings = parser.parse(newDimValueSelsString);
            dimValueSelMap.setDimValueSelsFromStrings(dimValueSelStrings);
            this.valueIfAny = newTupleValue;
            }
    	}
    }
