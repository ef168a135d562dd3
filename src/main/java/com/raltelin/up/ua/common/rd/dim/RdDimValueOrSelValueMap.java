package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * Maps a set of dimensions to dimension value selections.<br>
 * 
 * Not synchronized (threadsafe).<br>
 * 
 * @see RdDimValueMap
 * @see RdDimValueMap.ReadOnly
 */
public abstract class RdDimValueOrSelValueMap
{
	private final RdDimList								dimList;
	
	/**Selected dimension values, or <code>-1</code> if a dimension was not specified.<br>*/
	private final int[]										dimValueSels;
	
	RdDimValueOrSelValueMap(final RdDimList dimList)
		{
		super();
		
		if(dimList == null) {
			throw new IllegalArgumentException();
		}
		
		this.dimList = dimList;
		this.dimValueSels = new int[dimList.getNumDims()];
		this.pkgSetAllDimValueSelsToNoValue();
		}
	
	/**
	 * Creates a read-only view into this map instance.<br>
	 * 
	 * Note that the returned {@link RdDimValueMap.ReadOnly} is <b>not necessarily</b> immutable, because reading from it
	 * may (but is not guaranteed to) reflect (potentially intermediate) changes to the contents of this map-version.<br>
	 * 
	 * Thus, this method does not create any actual cloned, immutable data.<br>
	 * 
	 * @return Read-only view into this instance.<br>
	 */
	public abstract RdDimValueMap.ReadOnly createReadOnlyDimValueMap();
	
	public final RdDimList getDomainDimList()
					{
		return this.dimList;
					}
					
	/**
	 * Convenience method.<br>
	 */
	public final int getNumDimsInDomain()
	{
				return this.dimList.getNumDims();
	}
	
	/**
	 * Convenience method.<br>
	 * 
	 * @param dim
	 *       Must not be <code>null</code>.<br>
	 * @return Selected value index or <code>-1</code>.<br>
	 * @see #getDomainDimList()
	 */
	public final int getDimValueSel(final RdDim dim)
	{
		final int indexIfAny = this.dimList.getIndexInListIfAny(dim);
		// Dimensions outside the domain read as -1, the same as an unset value.
		final int selectedValueIndex = (indexIfAny >= 0) ? this.dimValueSels[indexIfAny] : -1;
		return selectedValueIndex;
	}
	
	/**
	 * Looks up the selected value by dimension ID.<br>
	 * 
	 * @see #getDimValueSel(RdDim)
	 */
	public final int getDimValueSel(final String dimId)
			{
		// Linear scan by ID; the first match wins and an unknown ID gives -1.
		for(int i = 0; i < this.dimList.getNumDims(); i++) {
			final RdDim dim = this.dimList.getDim(i);
			if(dim.getId().equals(dimId)) {
				return this.getDimValueSel(dim);
			}
	}
		return -1;
	}
	
					/**
	 * Returns <code>true</code> if and only if this map is not missing a value for any of the given dimensions.<br>
	 * 
	 * The given other dimensions must belong to the same dimension namespace.
	 * 
	 * @param otherDimList
	 *       Dimension list for which to check.
	 * @return <code>true</code> if and only if this map is not missing a value for any of the given dimensions.<br>
	 */
	public final boolean getHasValuesForDims(final RdDimList otherDimList)
					{
		final int otherNumDims = otherDimList.getNumDims();
		for(int otherDimIndex = 0; otherDimIndex < otherNumDims; otherDimIndex++){
			// Every dimension must belong to the same namespace as this map's dimensions,
			// otherwise IllegalArgumentException; an empty list always gives true.
			final RdDim dim = otherDimList.dims[otherDimIndex];
			
			//Inlined version of RdDimList#getIndexInListIfAny.
			final int indexIfAny;
			// A null dimension, or an empty domain here, counts as missing a value, so the result
			// is false.
			if(dim != null && this.dimList.dims.length > 0) {
				
				final RdDimNamespace dimState;
				if(this.dimList.dims.length > 0) {
					dimState = this.dimList.dims[0].dimState;
				}
				else {
					dimState = null;
				}
				
				if(dimState != dim.dimState) {
					throw new IllegalArgumentException();
				}
				// Maps the namespace index to the position in this list; a dimension outside the
				// list gives a negative index there and so counts as missing.
				indexIfAny = this.dimList.dimIndicesByIndexInNs[dim.indexInDs];
			}
			else {
				indexIfAny = -1;
			}
			
			final int selectedValueIndex = (indexIfAny >= 0) ? this.dimValueSels[indexIfAny] : -1;
			if(selectedValueIndex < 0) {
				return false;
			}
				}
			return true;
	}
	
	public final int getNumDimsWithValues()
	{
				int count = 0;
		for(int i = 0; i < this.dimValueSels.length; i++) {
					// Counts only values >= 0; -1 marks an unset dimension.
					if(this.dimValueSels[i] >= 0) {
				count++;
			}
	}
		return count;
	}
	
	/**
	 * Convenience method.<br>
	 * 
	 * @return The coarsest dimension in the {@link #getDomainDimList() sequence} that has a value, or <code>null</code>
	 *         if none of the dimensions have a value.<br>
	 */
	public final RdDim computeCoarsestDimWithValueIfAny()
	{
		// Returns the first dimension in list order with a value >= 0, so the list order decides
		// what is coarsest.
		for(int i = 0; i < this.dimValueSels.length; i++) {
			final int dimValueSel = this.dimValueSels[i];
			if(dimValueSel >= 0) {
				final RdDim coarsestDimWithValue = this.dimList.getDim(i);
				return coarsestDimWithValue;
	}
						}
		return null;
					}
					
	/**
	 * Convenience method.<br>
	 * 
	 * @return The finest dimension in the {@link #getDomainDimList() sequence} that has a value, or <code>null</code>
	 *         if none of the dimensions have a value.<br>
	 */
	public final RdDim computeFinestDimWithValueIfAny()
	{
		for(int i = this.dimValueSels.length - 1; i >= 0; i--) {
			final int dimValueSel = this.dimValueSels[i];
			if(dimValueSel >= 0) {
				final RdDim finestDimWithValue = this.dimList.getDim(i);
				return finestDimWithValue;
			}
		}
		return null;
	}
	
	/**
	 * Sets dimension value.<br>
	 * 
	 * @param dim
	 * @param newDimValue
	 *       Non-negative dimension value.<br>
	 */
	public final void setDimValue(final RdDim dim, final int newDimValue)
	{
		// Only values >= 0 are accepted here; unsetting is done through pkgSetDimValueSel with -1.
		if(newDimValue < 0) {
			throw new IllegalArgumentException();
		}
		this.pkgSetDimValueSel(dim, newDimValue);
	}
	
	/**
	 * Returns the map contents in the form {KeyReprString = ValueReprString}.<br>
	 */
					public final String toString()
					{
		// Produces e.g. "{Region = 2, Year = -1}", with -1 showing an unset dimension.
		final StringBuffer buf = new StringBuffer(16);
		
		buf.append("{");
		for(int i = 0; i < this.dimValueSels.length; i++) {
			if(i > 0) {
				buf.append(", ");
			}
			final RdDim dim = this.dimList.getDim(i);
			buf.append(dim.getLabel());
			buf.append(" = ");
			buf.append(Integer.toString(this.dimValueSels[i]));
					}
		buf.append("}");
		
		return buf.toString();
			}
	
	final boolean pkgGetIsSameAs(final RdDimValueOrSelValueMap rhs)
					{
		// Equal only when the dimension lists match and every selection is equal position by
		// position.
		if(!this.dimList.getIsSameAs(rhs.dimList)) {
						return false;
					}
		if(!J2meArrayUtils.equals(this.dimValueSels, rhs.dimValueSels)) {
					return false;
					}
		
					return true;
		}
		
		/**
	 * @param dim
	 *       Must not be <code>null</code>.<br>
	 * @param newDimValueSel
	 *       A valid selection, or <code>-1</code> if the dimension value should be unset.<br>
	 * @throws IllegalArgumentException
	 *        If <code>dim</code> does not belong to this object's {@link #getDomainDimList() domain}.<br>
	 * @see #getDomainDimList()
	 */
	final void pkgSetDimValueSel(final RdDim dim, final int newDimValueSel)
	{
		final int indexIfAny = this.dimList.getIndexInListIfAny(dim);
		// A dimension outside the domain is rejected instead of being ignored.
		if(indexIfAny < 0) {
			throw new IllegalArgumentException();
	}
		this.dimValueSels[indexIfAny] = newDimValueSel;
	}
	
	/**
	 * Sets all matching dimension value selections based on a given map and optional condition.<br>
	 * 
	 * @param rhs
	 * @param onlyForSelectedValues
	 *       Whether to set dimension values only where a dimension in <code>rhs</code> has a selected value.<br>
	 */
	final void pkgSetIntersectDimValueSels(final RdDimValueOrSelValueMap rhs, final boolean onlyForSelectedValues)
	{
		final int rhsNumDims = rhs.dimList.getNumDims();
		
		for(int rhsDimIndex = 0; rhsDimIndex < rhsNumDims; rhsDimIndex++) {
			final RdDim rhsDim = rhs.dimList.getDim(rhsDimIndex);
			final int rhsSel;
			// Dimensions of rhs outside this domain are skipped; with onlyForSelectedValues false,
			// a -1 in rhs clears the value here.
			final int thisDimIndexIfAny = this.dimList.getIndexInListIfAny(rhsDim);
			if(thisDimIndexIfAny >= 0) {
				rhsSel = rhs.dimValueSels[rhsDimIndex];
				if(!onlyForSelectedValues || rhsSel >= 0) {
					this.dimValueSels[thisDimIndexIfAny] = rhsSel;
}
	}
	}
	}
	
	/**
	 * No other operations must be in progress on this object.<br>
	 */
	final void pkgSetAllDimValueSelsToNoValue()
{
		for(int i = 0; i < this.dimValueSels.length; i++) {
			this.dimValueSels[i] = -1;
	}
	}
	
	/**
	 * More convenient variant of {@link #pkgSetIntersectDimValueSels(RdDimValueOrSelValueMap, boolean)}.<br>
	 * 
	 * @see #pkgSetIntersectDimValueSels(RdDimValueOrSelValueMap, boolean)
	 */
	final void pkgSetAllDimValueSels(final RdDimValueOrSelValueMap rhs)
	{
		final int numDimsInThisList = this.dimList.getNumDims();
		// Every slot is overwritten: dimensions absent from rhs become -1, e.g. domain [A, B] with
		// rhs {B = 4} gives {A = -1, B = 4}.
		for(int thisInDimIndex = 0; thisInDimIndex < numDimsInThisList; thisInDimIndex++) {
			final RdDim inDim = this.dimList.getDim(thisInDimIndex);
			
			final int dimIndexInRhsIfAny = rhs.dimList.getIndexInListIfAny(inDim);
			this.dimValueSels[thisInDimIndex] = (dimIndexInRhsIfAny >= 0) ? rhs.dimValueSels[dimIndexInRhsIfAny] : -1;
	}
	}
	
	/**
	 * Simple template for read-only views of {@link RdDimValueOrSelValueMap}.<br>
	 */
	public static abstract class AbstractReadOnly
	{
		private final RdDimValueOrSelValueMap map;
		
		AbstractReadOnly(final RdDimValueOrSelValueMap map)
			{
			super();
			
			if(map == null) {
				throw new IllegalArgumentException();
			}
			
			this.map = map;
			}
		
		public RdDimList getDomainDimList()
		{
			return this.map.getDomainDimList();
		}
		
		/**
		 * Convenience method.<br>
		 * 
		 * @param dim
		 * @return See {@link RdDimValueOrSelValueMap#getDimValueSel(RdDim)}.
		 */
		public int getDimValueSel(final RdDim dim)
			{
			return this.map.getDimValueSel(dim);
			}
		
		/**
		 * @return Non-cloned version.<br>
		 */
		final RdDimValueOrSelValueMap pkgGetNestedMap()
		{
			return this.map;
	}
	}
}
