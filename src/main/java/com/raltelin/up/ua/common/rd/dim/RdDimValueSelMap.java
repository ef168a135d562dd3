package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * A map from dimensions to dimension value selections.
 */
public final class RdDimValueSelMap
    extends RdDimValueOrSelValueMap
{
    /**
     * Initializes a map with the specified domain.
     * 
     * @param dimList the collection of {@link RdDim} objects that define this
     *        map's domain 
     */
    public RdDimValueSelMap(RdDimList dimList)
    {
        // Every selection starts as "no value", so a dim that is never set later has no selection.
        super(dimList);
        setAllDimValueSelsToNoValue();
    }

    /**
     * Initializes a map with the same domain and dim val sels as
     * <code>dimValueMap</code>.
     * 
     * @param dimValueMap the local domain of this map is set to the value
     *                    map's domain, and this map's value is set to the value
     *                    map's value
     */
    public RdDimValueSelMap(RdDimValueOrSelValueMap dimValueMap)
    {
        // The selections are cleared before the copy, so any dim the copy does not set stays at
        // "no value".
        super(dimValueMap.getDomainDimList());
        setAllDimValueSelsToNoValue();
        setAllDimValueSels(dimValueMap);
    }

    /**
     * Initializes a map with the same domain and dim val sels as
     * <code>dimValueMap</code>.
     * 
     * @param dimValueMap the local domain of this map is set to the value
     *                    map's domain, and this map's value is set to the value
     *                    map's value
     */
    public RdDimValueSelMap(final AbstractReadOnly dimValueMap)
    {
        // Same order as the constructor above: clear all selections first, then copy from the
        // read-only map.
        super(dimValueMap.getDomainDimList());
        setAllDimValueSelsToNoValue();
        setAllDimValueSels(dimValueMap);
    }

    /**
     * Gets whether this map has values for all and only the dimensions
     * specified by <code>relDimSet</code>.
     * 
     * @param relDimSet the dimension set to check against
     * @return true if this map has values for all the dimensions in
     *         <code>relDimSet</code> and no other dimensions
     */
    public boolean getHasValuesForAndOnlyForDims(RdDimList relDimSet) {
        // Equal counts together with containing every dim of relDimSet mean no other dim has a
        // value. Example: values for A and B with relDimSet {A} gives 2 != 1, so the result is
        // false.
        return relDimSet.getNumDims() == getNumDimsWithValues() &&
        getHasValuesForDims(relDimSet);
    }
    
    /**
     * Sets the dim val sel of <code>dim</code> to <code>dimValueSel</code>.
     * 
     * @param dim           <code>dim</code> must be in the domain of this map
     * @param newDimValueSel a dimension value selection
     */
    public void setDimValueSel(final RdDim dim, final int newDimValueSel)
    {
        pkgSetDimValueSel(dim, newDimValueSel);
    }

    /**
     * Sets all dimension value selections to the "no value" selection.
     */
    public void setAllDimValueSelsToNoValue()
    {
        pkgSetAllDimValueSelsToNoValue();
    }
    
    /**
     * Sets all dimension instance selections to be those in
     * <code>otherMap</code>.
     * <P>
     * This requires that the value selection for all dims in the local domain
     * of this map is found in <code>otherMap</code>.
     * 
     * @param otherMap because every dim in the local domain of this map must be
     *                 included in <code>otherMap</code>, the domain of
     *                 <code>otherMap</code> must be a superset of  the local
     *                 domain
     */
    public void setAllDimValueSels(RdDimValueOrSelValueMap otherMap)
    {
        pkgSetAllDimValueSels(otherMap);
    }
    
    /**
     * Sets all dimension instance selections to be those in
     * <code>otherMap</code>.
     * <P>
     * This requires that the value selection for all dims in the local domain
     * of this map is found in <code>otherMap</code>.
     * 
     * @param otherMap because every dim in the local domain of this map must be
     *                 included in <code>otherMap</code>, the domain of
     *                 <code>otherMap</code> must be a superset of the local
     *                 domain
     */
    public void setAllDimValueSels(
        final RdDimValueOrSelValueMap.AbstractReadOnly otherMap)
    {
        // Unwraps the read-only view so that the same copy path as the mutable overload is used.
        pkgSetAllDimValueSels(otherMap.pkgGetNestedMap());
    }
    
    /**
     * Set the dimension value selections from String values.
     * String values must be of the form "num".
     */
    public void setDimValueSelsFromStrings(String [] dimValueSelStrings) {
    	// Strings map by position to the dims in domain order, so the array length must equal the
    	// domain size. Otherwise IllegalArgumentException is thrown.
    	RdDimList dimList = getDomainDimList();
    	int numDims = dimList.getNumDims();
    	if (numDims != dimValueSelStrings.length) {
    		throw new IllegalArgumentException();
    	}
    	// Every string is parsed before any selection is set, so a bad string leaves the map
    	// unchanged.
    	int [] sels = new int[numDims];
    	for (int i = 0; i < numDims; ++i) {
    		try {
	    		// A null or non-numeric entry ends up as a RuntimeException that carries the parse
	    		// message. Example: {"3", "-1"} selects 3 for the first dim and -1 for the second.
	    		sels[i] = Integer.parseInt(dimValueSelStrings[i]);
    		} catch (Exception e) {
                throw new RuntimeException(
                    "Could not parse dimension value selections(" +
                    e.getMessage() + ").");
    		}
    	}
    	for (int i = 0; i < numDims; ++i) {
    		setDimValueSel(dimList.getDim(i), sels[i]);
    	}
    }

    /**
     * Projects this dim val sel map onto otherDimList by clearing the
     * selections of all dims in this map's domain that are not in
     * otherDimList.
     * @param otherDimList The projection domain we are to project onto.
     */
    public void projectOntoDims(RdDimList otherDimList) {
    	RdDimList thisDimList = getDomainDimList();
    	int thisNumDims = thisDimList.getNumDims();
    	for (int thisDimIndex = 0; thisDimIndex < thisNumDims; ++thisDimIndex) {
    		RdDim dim = thisDimList.getDim(thisDimIndex);
    		// Dims in otherDimList keep their selection. Dims that are only in otherDimList are
    		// ignored, since the loop walks this map's domain.
    		if (!otherDimList.getContainsDim(dim)) {
                // This is a dim that is not in otherDimList, so we need to
                // remove it.
                pkgSetDimValueSel(dim, -1);
    		}
    	}
    }

    /**
     * Creates a read-only dimension value map over the dims of this map that
     * have a selection, holding those selections as values.
     */
    @Override
    public RdDimValueMap.ReadOnly createReadOnlyDimValueMap() {
        // We add all dims not set as -1.
        RdDimList thisDomain = getDomainDimList();
        // Only dims with a selection >= 0 enter the value map. Any negative selection, including
        // -1, leaves the dim out.
        int thisNumDims = thisDomain.getNumDims();
        WlArrayList valueMapDimList = new WlArrayList(thisNumDims);
        for (int i = 0; i < thisNumDims; ++i) {
            RdDim dim = thisDomain.getDim(i);
            int sel = getDimValueSel(dim);
            if (sel >= 0) {
                valueMapDimList.add(dim);
            }
        }
        RdDimValueMap dimValueMap =
            new RdDimValueMap(RdDimList.fromDimList(valueMapDimList));
        // The values are copied from this map's selections for the dims that were kept.
        dimValueMap.setDimValues(this);
        return dimValueMap.createReadOnly();
    }

    /**
     * Creates a read-only view of this map.
     * @return the read-only map which uses this map as a nested object
     */
    public ReadOnly createReadOnly()
    {
        return new ReadOnly(this);
    }
    
    /**
     * Builds a new map over the same domain list, starting at "no value" through the constructor,
     * and then fills in this map's selections.
     */
    public RdDimValueSelMap cloneMap()
    {
        RdDimValueSelMap newMap =
            new RdDimValueSelMap(getDomainDimList());
        // copy this map's selections into the new map
        newMap.pkgSetIntersectDimValueSels(this, false);
        return newMap;
    }
    
    
    /**
     * A read-only view over a RdDimValueSelMap.
     */
    public static final class ReadOnly
        extends RdDimValueOrSelValueMap.AbstractReadOnly
    {
        /**
         * Private, so only createReadOnly wraps an existing map directly.
         */
        private ReadOnly(RdDimValueSelMap rdDimValueSelMap)
        {
            super(rdDimValueSelMap);
        }
        
        /**
         * Wraps a new selection map built from dimValueMap rather than dimValueMap itself.
         */
        public ReadOnly(RdDimValueMap dimValueMap) {
            super(new RdDimValueSelMap(dimValueMap));
        }

        /**
         * Like the constructor above, this wraps a newly built selection map.
         */
        public ReadOnly(RdDimValueMap.ReadOnly dimValueMap) {
            super(new RdDimValueSelMap(dimValueMap));
        }

        /**
         * A null argument gives false. Otherwise the two nested maps are compared.
         */
        public boolean getIsSameAs(ReadOnly other) {
            return other != null &&
                pkgGetNestedMap().pkgGetIsSameAs(other.pkgGetNestedMap());
        }

        /**
         * Need to notice the covariance.
         */
        public RdDimValueSelMap createMutableClone()
        {
            // Returns a new mutable map with the same domain and selections, built through the
            // AbstractReadOnly constructor.
            return new RdDimValueSelMap(this);
        }

        /**
         * Simply return the dim value map read only interface of the
         * identical nested object.
         */
        public RdDimValueMap.ReadOnly createReadOnlyDimValueMap() {
            // Delegates to the nested map, so dims without a selection are left out here as well.
            return pkgGetNestedMap().createReadOnlyDimValueMap();
        }
    }
}
