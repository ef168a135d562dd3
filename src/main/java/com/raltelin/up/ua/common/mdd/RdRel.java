/*
 * Models a relation as an id, a name, a dimension list and a position in its namespace, with
 * equality defined by the id plus that position. hashCode uses only the id, which stays consistent
 * with equals because equal relations always share an id.
 */
package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;

/**
 * A relation: a named set of dimensions within a {@link RdDimNamespace}.
 * @see RdDimNamespace
 * @see RdDim
 */

public final class RdRel 
    {
    private final RdDimNamespace namespace;
    private final String id;
    private final String name;
    private final RdDimList relDimList;
    private final int indexInNs;
    
	public RdRel(RdDimNamespace.WithJoinRelFactory joinRelFactory, String id, String relName, RdDimList relDimList, 
                 int indexInNs) 
        {
    	if (joinRelFactory == null || id == null || relName == null || relDimList == null || indexInNs < 0) 
            {  throw new IllegalArgumentException();  }

        // The namespace is taken from the factory's getDimState and kept, but it takes no part in
        // equality or hashing.
        this.namespace = joinRelFactory.getDimState();
        this.id = id;
        this.name = relName;
    	this.relDimList = relDimList;
    	this.indexInNs = indexInNs;
        }


    public RdDimNamespace getRdNamespace()
        {
        return namespace;
        }

    public String getId() 
        {  return id;  }

    public String getName() 
        {  return name;  }

    public int getIndexInNs() 
        {  return indexInNs;  }

    public int getNumDims() 
        {  return relDimList.getNumDims();  }
    
    public RdDimList getRelDimList() 
        {  return relDimList;  }

    public boolean hasDimension(RdDim dimInJoinRel)
        {
        return relDimList.getContainsDim(dimInJoinRel);
        }
        
    /**
     * Tests whether the given relation has the same id and namespace index as this one.
     */
     
    public boolean getIsSameAs(RdRel other) 
        {
        // Names are ignored, so relations with equal ids and indices but different names compare
        // equal; a null argument raises NullPointerException here, while equals screens it out
        // through instanceof.
        return id.equals(other.id)
            && this.indexInNs == other.indexInNs;
        }

	/**
	 * Produces "r1 (Sales )" for id r1 and name Sales, with a space before the closing
	 * parenthesis.
	 */
	@Override
    public String toString() 
		{  return new StringBuffer(id).append(" (").append(name).append(" )").toString();  }
    
    public int hashCode()
        { return id.hashCode(); }

    public boolean equals(Object o) 
        {  return (o instanceof RdRel) && getIsSameAs((RdRel)o);  }

    public static RdRel[] cloneArray(RdRel[] origRels)
        {
        // The copy is shallow: the new array holds the same RdRel objects.
        RdRel[] newRels = new RdRel[origRels.length];
        System.arraycopy(origRels, 0, newRels, 0, origRels.length);
        return newRels;
        }
    }
