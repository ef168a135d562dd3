package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.up.ua.common.util.collection.BoundedSortedIntSet;
import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * An immutable collection of value indices of a particular dimension level.
 */
public final class RdDimValueSet
{
	/**
	 * The dimension level whose values are collected in this set.
	 */
	private final RdDim dim;
	
	/**
	 * Dimension value indices in the order of the source set, indexed from
	 * 0 to (size of set - 1).
	 */
	private final int[] dimValueIndices;

	/**
	 * Maps each dimension value index to its position in dimValueIndices,
	 * or -1 if the value is not in this set.
	 */
	private final int[] indexInSetIfAnys;
	
	/**
	 * Creates a <code>RdDimValueSet</code> from an existing mutable
	 * {@link BoundedSortedIntSet}, typically from a <code>RdDimValueSetMap</code>. 
	 * @param dim the dimension level whose values are collected in this set
	 * @param mutableDimValueSet the values we are to copy to index our new set
	 *                           of dim values
	 */
	RdDimValueSet(final RdDim dim, final BoundedSortedIntSet mutableDimValueSet)
	{
		// Both arguments are required. A null argument throws before any field is set.
		if (dim == null || mutableDimValueSet == null) {
			throw new IllegalArgumentException();
		}

		this.dim = dim;
        final int numValues = mutableDimValueSet.getNumElements();
        dimValueIndices = new int[numValues];
        // The values keep the order in which the source set hands them out.
        mutableDimValueSet.toArray(dimValueIndices, 0);       
        // The largest index sets the size of the reverse lookup table. Negative indices are
        // rejected because they cannot index that table.
        int maxDimValueIndexSoFarIfAny = -1;
    	for (int i = 0; i < numValues; ++i) {
    		final int dimValueIndex = dimValueIndices[i];
    		if (dimValueIndex < 0) {
    			throw new IllegalArgumentException("Negative dimension value index.");
    		}
    		if (dimValueIndex > maxDimValueIndexSoFarIfAny) {
    			maxDimValueIndexSoFarIfAny = dimValueIndex;
    		}
    	}
    	// Example: values {5, 2} give a table of length 6, which is [-1, -1, 1, -1, -1, 0]. An
    	// empty set gives a length-0 table, so every lookup returns -1.
    	indexInSetIfAnys = maxDimValueIndexSoFarIfAny >= 0 ?
    		new int[maxDimValueIndexSoFarIfAny + 1] : new int[0];
    	J2meArrayUtils.fillInt(indexInSetIfAnys, -1);
    	for (int i = 0; i < numValues; ++i) {
    		final int dimValueIndex = dimValueIndices[i];
    		// A value that already has a non-negative entry is a repeat, and repeats are rejected.
    		if (indexInSetIfAnys[dimValueIndex] >= 0) {
    			throw new IllegalArgumentException("Repeated dimension value index.");
    		}
    		indexInSetIfAnys[dimValueIndex] = i;
    	}
	}
    
    
	/**
	 * Creates a <code>RdDimValueSet</code> with no elements. 
	 * @param dim  the dimension level whose values are collected in this set
	 */
	RdDimValueSet(final RdDim dim)
	{
		if (dim == null) {
			throw new IllegalArgumentException();
		}
        
		this.dim = dim;
        // Empty tables make every lookup in this set return -1.
        this.indexInSetIfAnys = new int[0];
        this.dimValueIndices = new int[0];
	}

	
    /**
     * Gets the dimension level whose values are collected in this set.
     */
    public RdDim getDim() { 
    	return dim;
    }
    
    
    /**
     * Gets the number of dimension values in this set. 
     */
    public int getNumValues() {   
    	return dimValueIndices.length;
    }
    
    
    /**
     * Gets the dimension value index of the <code>i</code>th
     * value in this set (starting at zero, as usual).
     */
    public int getValueIndex(final int i) {   
    	// There is no range check. An index outside 0..getNumValues()-1 throws
    	// ArrayIndexOutOfBoundsException.
    	return dimValueIndices[i];
    }
    
    
    /**
     * Gets the label of the <code>i</code>th value in this set.
     * @see #getValueIndex(int) for more about the indexing scheme
     */
    public String getValueLabel(final int i) {
    	return dim.getValueLabelIfAny(dimValueIndices[i]);
    	
    }
    
    
    /**
     * Gets the array of all dimension value labels in this set.
     * @see #getValueIndex(int) for more about the indexing scheme
     */
    public String[] getValueLabels() {
    	final int numValues = getNumValues();
    	final String labels[] = new String[numValues];
    	for (int i = 0; i < numValues; ++i) {
    		labels[i] = getValueLabel(i);
    	}
    	return labels;
    }

    
    /**
     * Returns the dimension value selection for the dim value that is at
     * <code>indexOfDimValueInSetIfAny</code> in this set, or -1 if
     * <code>indexOfDimValueInSetIfAny</code> is out of range.
     */
    public int getDimValueSelFromIndexInSetIfAny(
    	final int indexOfDimValueInSetIfAny)
    {
    	// Indices out of range return -1 instead of throwing.
    	return indexOfDimValueInSetIfAny >= 0 &&
    		indexOfDimValueInSetIfAny < dimValueIndices.length ?
    		dimValueIndices[indexOfDimValueInSetIfAny] :
    		-1;
    }

    
    /**
     * Returns the index in this set of the dimension value selection.
     * If <code>dimValueSel</code> is out of range, or is not found in this
     * set, -1 is returned.
     */
    public int getIndexInSetIfAnyForDimValueSel(final int dimValueSel) {
    	// Negative values, values above the largest index, and gaps all give -1. Example: for {5,
    	// 2}, a selection of 3 gives -1 and a selection of 5 gives 0.
    	return dimValueSel >= 0 && dimValueSel < indexInSetIfAnys.length ?
    		indexInSetIfAnys[dimValueSel] : -1;
    }
}
