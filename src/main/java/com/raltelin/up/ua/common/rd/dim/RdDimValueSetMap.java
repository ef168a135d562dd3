package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.up.ua.common.util.collection.BoundedSortedIntSet;

/**
 * An aggregate of {@link RdDimValueSet} objects, one for each dimension in a
 * collection of dimensions.
 */
public final class RdDimValueSetMap
{
  /**
   * The collection of dimensions whose value sets are included in this
   * object. The first dimension's value set is at index zero in the array of
   * value sets, and so on.
   */
  private final RdDimList dimSet;
  
  /**
   * The ordered collections of dimension values for each dimension. The
   * first dimension's value set is at index zero in the array of value sets,
   * and so on.
   */
  private final RdDimValueSet[] dimValueSets;
  
  
  /**
   * Stores both arguments as given, without copying. dimValueSets must line up with dimSet by
   * position.
   */
  private RdDimValueSetMap(
    RdDimList dimSet, RdDimValueSet[] dimValueSets)
  {
    if (dimSet == null || dimValueSets == null) {
        throw new IllegalArgumentException();
    }
        
    this.dimSet = dimSet;
    this.dimValueSets = dimValueSets;
  }
  
  
  /**
   * Creates a <code>RdDimValueSetMap</code> from the mutable
   * dimension value sets that back a {@link Mutable} object.
   */
  static RdDimValueSetMap create(
    RdDimList dimSet, BoundedSortedIntSet[] mutableDimValueSets)
  {
    // One mutable set is required per dim, in the same order as dimSet.
    if (dimSet == null || mutableDimValueSets == null ||
      dimSet.getNumDims() != mutableDimValueSets.length)
    {
        throw new IllegalArgumentException();
    }
    
    RdDimValueSet[] dimValueSets =
      new RdDimValueSet[mutableDimValueSets.length];
    // Each RdDimValueSet copies the elements the mutable set holds now. Values added to the
    // mutable set later do not reach this map.
    for (int i = 0; i < dimValueSets.length; ++i) {
        dimValueSets[i] =
            new RdDimValueSet(
                dimSet.getDim(i), mutableDimValueSets[i]);
    }
    
    return new RdDimValueSetMap(dimSet, dimValueSets);
  }

  
    /**
     * Creates a <code>RdDimValueSetMap</code> with no elements.
     * Use a {@link RdDimValueSetMap.Mutable} to collect values.
     */
    public RdDimValueSetMap(RdDimList dimSet)
    {
    	super();
        
		if (dimSet == null) {
			throw new IllegalArgumentException();
		}
        
		this.dimSet = dimSet;
        final int numDims = dimSet.getNumDims();
        dimValueSets = new RdDimValueSet[numDims];
        for (int i = 0; i < numDims; ++i) {
            // Every dim starts with an empty value set.
            dimValueSets[i] = new RdDimValueSet(dimSet.getDim(i));
        }
    }

     
    /**
     * Gets the immutable collection of dimensions whose ordered dimension
     * value sets are collected in this map. The dimension value set of
     * <code>getDimList().getDim(i)</code> is accessible via
     * {@link #getDimValueSetIfAny(RdDim)}.
     */
    public final RdDimList getDimList() {
        return dimSet;
    }
    
    
    /**
     * Gets the immutable ordered collection of dimension values for the
     * specified dimension, or <code>null</code> if <code>dim</code> does
     * not exist in this map.
     * 
     * @param dim the dimension whose ordered dimension value collection is
     *            returned
     */
    public RdDimValueSet getDimValueSetIfAny(final RdDim dim) {
        final int dimIndexIfAny = dimSet.getIndexInList(dim);
        // A negative index means dim is not in dimSet.
        return dimIndexIfAny >= 0 ? dimValueSets[dimIndexIfAny] : null;
    }


    /**
     * Gets the immutable ordered collection of dimension values for the
     * specified dimension.
     * 
     * @param dim the dimension whose ordered dimension value collection is
     *            returned
     */
    public RdDimValueSet getDimValueSet(final RdDim dim) {
        final RdDimValueSet dimValueSet = getDimValueSetIfAny(dim);
        // This is the strict form of getDimValueSetIfAny: a missing dim throws instead of
        // returning null.
        if (dimValueSet == null)
            throw new IllegalArgumentException();
        return dimValueSet;
    }


    /**
     * Returns the projection of this dimension value set map onto newDimList.
     * Dims not in newDimList are dropped, and dims of newDimList that are not
     * in this map get an empty value set.
     *
     * @param newDimList The projection domain we are to project onto. It need
     *        not be a subset of this map's dim list.
     */
    public RdDimValueSetMap projectOntoDimSet(RdDimList newDimList)
    {
        final int newNumDims = newDimList.getNumDims();
        RdDimValueSet[] newDimValueSets = new RdDimValueSet[newNumDims];
        for (int i = 0; i < newNumDims; ++i) {
        	RdDim dim = newDimList.getDim(i);
        	// Value sets of shared dims are reused rather than copied. Dims that are new to this
        	// map get an empty set.
        	int indexInThisIfAny = dimSet.getIndexInListIfAny(dim);
        	newDimValueSets[i] =
        		indexInThisIfAny >= 0 ? dimValueSets[indexInThisIfAny] :
        		new RdDimValueSet(dim);    
        }
        
        // The result follows the order of newDimList, not this map's order.
        return new RdDimValueSetMap(newDimList, newDimValueSets);
    }    
    
    
  /**
     * Gets the ordered value sets for each dimension in the
     * intersection of this object's dimensions and <code>otherDimList</code>.
     * @param otherDimList This set need not be a subset of this object's
     * dimension set; only those dimensions in the intersection of its
     * dimensions and this object's dimension set are included in the result.
     */
  public RdDimValueSetMap projectOntoIntersectionWithDimSet(
    final RdDimList otherDimList)
  {
    final RdDimList newDimList = dimSet.getIntersectionWith(otherDimList);
    final int newNumDims = newDimList.getNumDims();
    final RdDimValueSet[] newDimValueSets =
      new RdDimValueSet[newNumDims];
    for (int i = 0; i < newNumDims; ++i) {
      final RdDim dim = newDimList.getDim(i);
      // Every dim in the intersection is in dimSet, so the index is always found here.
      final int indexInThis = 
      	dimSet.getIndexInList(dim);
      newDimValueSets[i] = dimValueSets[indexInThis];      
    }    
    return new RdDimValueSetMap(newDimList, newDimValueSets);
  }
  
  
  /**
   * Lists each dim id with its value indices. Example: "[a -> {1, 4}, b -> {2}]".
   */
  public String toString()
  {
  	final StringBuffer sb = new StringBuffer("[");
  	for (int i = 0, numDims = dimSet.getNumDims(); i < numDims; ++i) {
  		RdDim dim = dimSet.getDim(i);
  		sb.append(dim.getId() + " -> {");
  		RdDimValueSet dimValueSet = dimValueSets[i];
  		for (int j = 0, numValues = dimValueSet.getNumValues(); j < numValues; ++j)
  		{
  			sb.append(dimValueSet.getValueIndex(j) +
  				(j < numValues - 1 ? ", " : ""));
  		}
  		sb.append(i < numDims - 1 ? "}, " : "}");
  	}
  	sb.append("]");
  	return sb.toString();
  }
  
    /**
     * A mutable dimension value set map. Dimension values are added for the
     * dimensions of the set used to create this object.
     */
    public static final class Mutable {
        /**
         * The collection of dimensions whose value sets are included in this
         * object. The first dimension's value set is at index zero in the array of
         * value sets, and so on.
         */
        private final RdDimList dimSet;
        
        /**
         * The collections of dimension values for each dimension. The
         * first dimension's value set is at index zero in the array of value sets,
         * and so on.
         */
        private final BoundedSortedIntSet[] dimValueSets;
        
        /**
         * Initializes a map with the dimensions in <code>dimSet</code>.
         * @param dimSet the dimensions whose values are collected
         */
        public Mutable(RdDimList dimSet)
        {
    		// The set of dims is fixed at construction, and values can only be added for those
    		// dims.
    		if (dimSet == null) {
    			throw new IllegalArgumentException();
    		}
            
            this.dimSet = dimSet;
            final int numDims = dimSet.getNumDims();
            dimValueSets = new BoundedSortedIntSet[numDims];
            for (int i = 0; i < numDims; ++i) {
                // Each set is bounded by the dim's number of values, so added values must be value
                // indices within that count.
                dimValueSets[i] = new BoundedSortedIntSet(
            		dimSet.getDim(i).getNumValues());
            }
        }
    	
        public RdDimList getDimSet() {
            return dimSet;
        }
        
    	public BoundedSortedIntSet getDimValueSet(final RdDim dim) {
    		// dim must be in dimSet. The set returned is the live backing set, not a copy.
    		final int dimIndex = dimSet.getIndexInList(dim);
    		return dimValueSets[dimIndex];
    	}
    	
    	/**
    	 * The value should already be expressed as a dimension value index.
    	 */
    	public void addDimValue(final RdDim dim, final int dimValue) {
    		// Adds a value index, not a label. Adding a value that is already present goes to the
    		// sorted set as is.
    		dimValueSets[dimSet.getIndexInList(dim)].addElement(dimValue);
    	}
    	
    	public RdDimValueSetMap toDimValueSetMap() {
    		// Produces an immutable snapshot of the values collected so far.
    		return RdDimValueSetMap.create(getDimSet(), getDimValueSets());
    	}
    	
    	/**
    	 * Returns the backing array itself, which create() reads directly.
    	 */
    	BoundedSortedIntSet[] getDimValueSets() {
    		return dimValueSets;
    	}
    }    
}
