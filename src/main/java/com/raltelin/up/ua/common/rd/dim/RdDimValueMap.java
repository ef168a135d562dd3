package com.raltelin.up.ua.common.rd.dim;

public final class RdDimValueMap extends RdDimValueOrSelValueMap
{
	public RdDimValueMap()
	{
		this(RdDimList.getEmpty());
	}
	
	public RdDimValueMap(final RdDimList dimList)
	{
		super(dimList);
	}
		
	public boolean getIsSameAs(final RdDimValueMap rhs)
	{
		return super.pkgGetIsSameAs(rhs);
	}
	
	/**
	 * Sets intersecting dimension values.<br>
	 */
	public void setDimValues(final RdDimValueOrSelValueMap rhs)
	{
		// Copies only values >= 0 for dimensions in both domains; an unset value in rhs does not
		// clear a value here.
		super.pkgSetIntersectDimValueSels(rhs, true);
	}
	
	/**
	 * Convenience method.<br>
	 * 
	 * Sets intersection of dimensions with values.<br>
	 */
	public void setDimValues(final ReadOnly rhs)
	{
		super.pkgSetIntersectDimValueSels(rhs.pkgGetNestedMap(), true);
	}
	
	/**
	 * Returns a read-only view of this map.<br>
	 * 
	 * @return A <b>NEW INSTANCE</b> of {@link ReadOnly} wrapping this instance.<br>
	 */
	public ReadOnly createReadOnlyDimValueMap()
	{
		return this.createReadOnly();
	}
	
	/**
	 * @return A <b>NEW INSTANCE</b> of {@link ReadOnly} wrapping this instance.<br>
	 */
	public ReadOnly createReadOnly()
	{
		return new ReadOnly(this);
	}
	
	/**
	 * Returns a new map with the same domain and dimension values as this instance.<br>
	 */
	public RdDimValueMap cloneMap()
	{
		// The clone has the same domain list object and receives every value >= 0 from this map.
		final RdDimValueMap newMap = new RdDimValueMap(this.getDomainDimList());
		newMap.setDimValues(this);
		return newMap;
	}
	
	/**
	 * Wraps the map rather than copying it, so later changes to the wrapped map show through.
	 */
	public static final class ReadOnly extends RdDimValueOrSelValueMap.AbstractReadOnly
	{
		private final RdDimValueMap nestedMap;
		
		/**
		 * Constructs a read-only map with no contents.<br>
		 * 
		 * Convenience constructor.<br>
		 */
		public ReadOnly()
		{
			// Wraps a new map over the empty dimension list.
			this(new RdDimValueMap());
		}
		
		private ReadOnly(final RdDimValueMap nestedMap)
		{
			super(nestedMap);
			
			if(nestedMap == null) {
				throw new IllegalArgumentException();
			}
			
			this.nestedMap = nestedMap;
		}
			
		/**
		 * Convenience method.<br>
		 */
		public boolean getIsSameAs(final ReadOnly rhs)
		{
			// A null rhs gives false; otherwise the domains and every stored selection are
			// compared.
			return (rhs != null && this.pkgGetNestedMap().pkgGetIsSameAs(rhs.pkgGetNestedMap()));
		}
		
		/**
		 * Creates a new dimension value map.<br>
		 * 
		 * @param dimSet
		 *       Set of dimensions to intersect with this map's domain.<br>
		 * @return A <b>NEW INSTANCE</b> of {@link RdDimValueMap}.<br>
		 * @see #createMutable()
		 */
		public RdDimValueMap getProjectionOntoIntersectionWith(final RdDimList dimSet)
		{
			final RdDimList dimSetIntersection = this.nestedMap.getDomainDimList()
				.getIntersectionWith(dimSet);
			// The new map's domain is the intersection, so dimensions outside this domain are left
			// out.
			final RdDimValueMap newDimValueMap = new RdDimValueMap(dimSetIntersection);
			newDimValueMap.setDimValues(this.pkgGetNestedMap());
			return newDimValueMap;
		}

		/**
		 * @return A <b>NEW INSTANCE</b> with cloned data from this instance.<br>
		 */
		public RdDimValueMap createMutable()
		{
			return this.nestedMap.cloneMap();
		}
	}
}
