package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.rd.RdJoinRelData;
import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.rd.RdTupleSetJoinRelData;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueMap;
import com.raltelin.up.ua.common.rd.dim.RdFixedDimValueMapComputation;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;

/**
 * A multidimensional data set: a {@link RdTupleSet} together with the
 * {@link MddDefinition} it belongs to.
 * @see RdTupleSet
 * @see Tuple
 * @see RdTupleSetJoinRelData
 * @see RdFixedDimValueMapComputation
 */

public final class MultidimDataSet 
    {
    private final MddDefinition mddDef;
    private final RdTupleSet tupleSet;
 
    /**
     * Private so instances come only from the factories; both arguments must be non-null.
     */
    private MultidimDataSet(MddDefinition mddDef, RdTupleSet tupleSet) 
        {
        if (mddDef == null || tupleSet == null) 
            {  throw new IllegalArgumentException();  }
        
        this.mddDef = mddDef;
        this.tupleSet = tupleSet;
        }

    public static MultidimDataSet createFromTupleSet(MddDefinition mddDef, RdTupleSet tupleSet) 
        { return new MultidimDataSet(mddDef, tupleSet);  }
    
    /**
     * The set is built with an empty tuple set, so its iterators yield no tuples.
     */
    public static MultidimDataSet createEmpty(MddDefinition mddDef) 
        { return new MultidimDataSet(mddDef, RdTupleSet.createEmpty()); }
    
    /**
     * Comes from the tuple set rather than from the definition.
     */
    public RdDimList getJoinRelDims() 
        {  return tupleSet.getJoinRelDimList();  }
    
    public RdTupleSet.TupleIterator iterator(RdRel relToInclude, RdDimValueMap.ReadOnly fixedDimValueMap) 
        { return iterator(RdRelList.fromRel(relToInclude), fixedDimValueMap); }

    /**
     * @param relSetToInclude relations to iterate; must be a subset of the definition's relations
     * @param fixedDimValueMap selections for the fixed dimensions
     * @return a tuple iterator
     */

    public RdTupleSet.TupleIterator iterator(RdRelList relSetToInclude, RdDimValueMap.ReadOnly fixedDimValueMap) 
        {
        // A relation set that is not a subset of the definition's relations is rejected with
        // IllegalArgumentException, and so is a null argument.
        if (relSetToInclude == null || fixedDimValueMap == null ||
            !relSetToInclude.getIsSubsetOf(mddDef.getRelSet())) 
            {  throw new IllegalArgumentException();  }

        return tupleSet.createIterator(relSetToInclude, fixedDimValueMap, false);
        }
    
    /**
     * Creates a computation of the dimension values allowed for the given relation
     * and dimension value map.
     */
    
    public RdFixedDimValueMapComputation selectAllowedDimValues
        (RdRel rel, RdDimValueMap.ReadOnly dimValueMap) {
        return new RdFixedDimValueMapComputation(tupleSet, RdRelList.fromRel(rel), dimValueMap);
    }

    /**
     * Unlike iterator, this overload does not check relSet against the definition's relations.
     */
    public RdFixedDimValueMapComputation selectAllowedDimValues
        (RdRelList relSet, RdDimValueMap.ReadOnly dimValueMap) {
        return new RdFixedDimValueMapComputation(tupleSet, relSet, dimValueMap);
    }
    
    public RdJoinRelData createJoinRelData() 
        { return new RdTupleSetJoinRelData(tupleSet); }

    public MddDefinition getMddDef()
        {
        return this.mddDef;
        }
    };
