package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.uam.data.UaFormattedValue;

/**
 * Represents joined relation data whose tuples are looked up by dimvalueselmap.
 */
public abstract class RdJoinRelData
{
    /**
     * Set once in the constructor, which rejects null.
     */
    private final RdDimList dimValueSelMapDomainForTupleLookup;
    
    /**
     * @param dimValueSelMapDomainForTupleLookup
     * The domain of the dimvalueselmap provided to findTupleValueIdIfAny when looking
     * for a tupleid.
     */
    RdJoinRelData(RdDimList dimValueSelMapDomainForTupleLookup)
    {
        if (dimValueSelMapDomainForTupleLookup == null)
        {
            throw new IllegalArgumentException();
        }
        
        this.dimValueSelMapDomainForTupleLookup = dimValueSelMapDomainForTupleLookup;
    }
    
    public final RdDimList getDimValueSelMapDomainForTupleLookup()
    {
        return dimValueSelMapDomainForTupleLookup;
    }
    
    public abstract RdTupleIterator createTupleIterator(RdRelList rels, RdDimValueMap.ReadOnly fixedDimValueMap);
    
    /**
     * @return
     * A tuple value id that is -1 if the tuple identified by the specified
     * dimvalueselmap is not known.
     */
    public abstract int findTupleValueIdIfAny(RdDimValueSelMap dimValueSelMap);
    
    public abstract void getFormattedValueForTupleValueId(UaFormattedValue fv, int tupleValueId);
        
    /**
     * Relation data with no tuples: every lookup misses, iteration yields nothing, and every value
     * is formatted as "?".
     */
    public static final class Empty extends RdJoinRelData
    {
        public Empty(RdDimList dimValueSelMapDomainForTupleLookup)
        {
            super(dimValueSelMapDomainForTupleLookup);
        }
        
        public void getFormattedValueForTupleValueId(UaFormattedValue fv, int tupleValueId)
        {
            // No tuple id is valid here, so any id, including -1, is shown as "?".
            fv.setValueAndFormat("?");
        }

        public int findTupleValueIdIfAny(RdDimValueSelMap fixedDimValueSelMap)
        {
            // -1 is the "not known" result that findTupleValueIdIfAny defines.
            return -1;
        }

        public RdTupleIterator createTupleIterator(RdRelList rels, RdDimValueMap.ReadOnly fixedDimValueMap)
        {   
            // There are no tuples to visit, whatever rels and fixedDimValueMap hold.
            return RdTupleIterator.Empty.getEmpty();
        }
    }
}
