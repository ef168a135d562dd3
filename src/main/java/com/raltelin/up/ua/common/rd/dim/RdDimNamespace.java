/*
 * Holds a fixed, indexed set of dimensions, a growing set of relations, and for each dimension an
 * array of preferred value indices that callers read and reorder. Factory.addDim collects
 * ProtoDims, then Factory.createDimState builds the namespace, giving each RdDim its position, and
 * returns a WithJoinRelFactory bound to it. That factory resolves dimension IDs into RdDimLists
 * and registers relations by ID. The set methods change preferred values and then call each
 * registered DimValueChangedListener with the dimension and the caller's source object.
 */
package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;

/**
 * Namespace that contains all dimensions and relations for a given data set.<br>
 * 
 * Instances of this class are not synchronized (threadsafe), so manual external synchronization
 * (e.g. via a mutex lock) must be used to ensure threadsafe access when necessary.
 */
public final class RdDimNamespace
{
	/**Dimension name for which the dimension is assumed to be the TOD.<br>*/
	private static final String DIM_NAME__TO_ASSUME_TOD = "wl-gen-row-index";
	
	/**Contains {@link DimValueChangedListener} elements.<br>*/
	private final WlArrayList												listenerList = new WlArrayList(8);
	
	/**
	 * Keys are dimension IDs; Factory.addDim drops repeated IDs, so each ID maps to exactly one
	 * RdDim.
	 */
	private final J2meHashMap												dimIdToDimMap = new J2meHashMap();
	/**
	 * A relation's position in this list equals the index passed to its RdRel constructor, because
	 * the current size is used as that index just before adding.
	 */
	private final WlArrayList												relList = new WlArrayList(16);
	private final J2meHashMap												relIdToRelMap = new J2meHashMap();
	
	/**
	 * Entry i is the RdDim created with index i, so getIndexInNs() of a dimension points back to
	 * its own slot here and in dimValues.
	 */
	private final RdDim[]													dimsInNs;
	/**
	 * Row i holds the preferred value indices of dimension i, most preferred first, with -1
	 * marking an unset slot; every row has length maxPrefValuesPerDim.
	 */
	private final int[][]													dimValues;
	
	private final J2meLogger										logIfSet;
	
	/**
	 * The order of protoDims fixes each dimension's index in the namespace.
	 */
	private RdDimNamespace(final ProtoDim[] protoDims, final int maxPrefValuesPerDim, final J2meLogger logIfAny)
	{
		super();
		
		if(protoDims == null) {
			throw new IllegalArgumentException();
	}
		this.logIfSet = logIfAny;
		final int numDsDims = protoDims.length;
		this.dimsInNs = new RdDim[numDsDims];
		for(int i = 0; i < numDsDims; i++) {
			final ProtoDim protoDim = protoDims[i];
			final String id = protoDim.id;
			final RdDim dim = protoDim.createRdDim(this, i);
			this.dimsInNs[i] = dim;
			this.dimIdToDimMap.put(id, dim);
		}
		this.dimValues = new int[numDsDims][];
		for(int i = 0; i < numDsDims; i++) {
			final int[] arrayForDim = new int[maxPrefValuesPerDim];
			this.dimValues[i] = arrayForDim;
		}
		//Initially no values have been set for any dims.
		if(numDsDims > 0) {
			final int[] forDim0 = this.dimValues[0];
			for(int i = 0; i < maxPrefValuesPerDim; i++) {
				forDim0[i] = -1;
		}
			for(int i = 1; i < numDsDims; i++) {
				System.arraycopy(forDim0, 0, this.dimValues[i], 0, maxPrefValuesPerDim);
	}
	}
	}
	
	/**
	 * Convenience factory method.<br>
	 */
	public static WithJoinRelFactory createEmptyWithJoinRelFactory()
	{
		// A namespace with no dimensions and no preference slots, so only relations over empty
		// dimension lists can be built from it.
		return new RdDimNamespace(new ProtoDim[0], 0, null).createWithJoinRelFactory();
	}
	
	public int getNumDimsInNs()
	{
		return this.dimsInNs.length;
	}
	
	public RdDim getDimByIndexInNs(final int indexInNs)
	{
		return this.dimsInNs[indexInNs];
	}
	
	public RdDim getDimIfAnyForId(final String dimId)
	{
		return (RdDim)this.dimIdToDimMap.get(dimId);
	}
	
	/**
	 * The array needs one entry per dimension. The result is the lowest-indexed TOD dimension
	 * whose entry is non-negative; for {-1, 4} with dimension 1 a TOD, dimension 1 is returned,
	 * and for {-1, -1} the result is null.
	 */
	public RdDim getTodIfInNs(final int[] indicesByIndexInNs)
	{
		if(indicesByIndexInNs.length != this.dimsInNs.length) {
			throw new IllegalArgumentException();
	}
		
		for(int i = 0; i < this.dimsInNs.length; i++){
			if(indicesByIndexInNs[i] >= 0 && this.dimsInNs[i].getIsTod()) {
				return this.dimsInNs[i];
		}
		}
		
		return null;
	}
	
	public int getNumRelsInNs()
	{
		return this.relList.getSize();
	}
	
	public RdRel getRelByIndexInNs(final int indexInNs)
	{
		final RdRel rel = (RdRel)this.relList.get(indexInNs);
		return rel;
	}
	
	public RdRel getRelIfAnyById(final String relId)
	{
		final RdRel rel = (RdRel)this.relIdToRelMap.get(relId);
		return rel;
	}
	
	/**
	 * Scans every slot, so asking for -1 gives true while any slot of that dimension is still
	 * unset.
	 */
	public boolean containsPrefValue(final RdDim dimInJoinRel, final int dimValueIndex)
	{
		final int indexInDs = dimInJoinRel.getIndexInNs();
		final int[] prefValueIndices = this.dimValues[indexInDs];
		for(int i = 0; i < prefValueIndices.length; i++) {
			if(prefValueIndices[i] == dimValueIndex) {
				return true;
		}
	}
		
		return false;
	}
	
	public int[] getPrefValueIfAnysForDimInJoinRel(final RdDim dimInJoinRel)
	{
		return this.getPrefValueIfAnysForDim(dimInJoinRel);
	}
	
	/**
	 * Returns the namespace's own row, so writes by the caller change the state without notifying
	 * listeners.
	 */
	public int[] getPrefValueIfAnysForDim(final RdDim dim)
	{
		final int[] prefVals = this.dimValues[dim.getIndexInNs()];
		return prefVals;
	}
	
	/**
	 * Batch version of {@link #getPrefValueIfAnyForDim(RdDim)}.<br>
	 */
	public int[] getPrefValueIfAnysForDimsInJoinRel(final RdDim[] dimInJoinRels)
	{
		final int[] prefVals = new int[dimInJoinRels.length];
		for(int i = 0; i < prefVals.length; i++) {
			// Each entry is slot 0 of the matching dimension's row, or -1 when that row is empty.
			prefVals[i] = this.getPrefValueIfAnyForDim(dimInJoinRels[i]);
	}
		return prefVals;
	}
	
	/**
	 * Returns the most preferred value index, or <code>-1</code> if no value has been set for a given dimension.<br>
	 * 
	 * Convenience method.<br>
	 */
	public int getPrefValueIfAnyForDim(final RdDim dim)
	{
		final int[] prefValues = this.dimValues[dim.getIndexInNs()];
		// A row is empty when maxPrefValuesPerDim is 0, which yields -1.
		return (prefValues == null || prefValues.length <= 0) ? -1 : prefValues[0];
	}
	
	public boolean getIsSameAs(final RdDimNamespace rhs)
	{
		// Identity comparison; two namespaces built from the same dimensions are still different.
		return (this == rhs);
	}
	
	public Enumeration getDimEnum()
	{
		return this.dimIdToDimMap.getValuesEnumeration();
	}
	
	public void addListener(final DimValueChangedListener listener)
	{
		if(listener == null) {
			throw new IllegalArgumentException();
	}
		
		// Registering the same listener again leaves a single entry, so it is notified once per
		// change.
		if(!this.listenerList.containsNonNullObject(listener)) {
			this.listenerList.add(listener);
	}
		}
	
	public void setMostPrefDimValueForJoinRel(final RdDim dimInJoinRel, final int newValueIndex, final Object source)
	{
		this.setMostPrefDimValue(dimInJoinRel, newValueIndex, source);
		}
	
	/**
	 * Moves the new index to the front and shifts the rest back one slot, dropping the last;
	 * {5,2,-1} with 7 becomes {7,5,2}. An argument of -1, an empty row or a value already in front
	 * changes nothing and notifies no one.
	 */
	public void setMostPrefDimValue(final RdDim dim, final int newValueIndex, final Object source)
	{
		if(newValueIndex == -1) {
			//No change.
			return;
		}
		final int[] prefValueIndices = this.getPrefValueIfAnysForDim(dim);
		if(prefValueIndices.length <= 0 || prefValueIndices[0] == newValueIndex) {
			//No change.
			return;
		}
		for(int i = prefValueIndices.length - 1; i >= 1; i--) {
			prefValueIndices[i] = prefValueIndices[i - 1];
		}
		prefValueIndices[0] = newValueIndex;
		this.notifyListeners(dim, source);
	}
	
	/**
	 * Sets the value at the given position among the preferred values of a dimension.<br>
	 * 
	 * Always notifies listeners.<br>
	 */
	public void setPreferredDimValue(final RdDim dimInJoinRel, final int newDimValueIndex,
		final int indexAmongPreferredValues, final Object source)
	{
		final RdDim dim = dimInJoinRel;
		
		final int indexInDs = dim.getIndexInNs();
		// indexAmongPreferredValues must lie in 0..maxPrefValuesPerDim-1, or the array access
		// throws; the value is not checked, so -1 can clear a slot.
		this.dimValues[indexInDs][indexAmongPreferredValues] = newDimValueIndex;
		this.notifyListeners(dim, source);
	}
	
	WithJoinRelFactory createWithJoinRelFactory()
	{
		return new WithJoinRelFactory();
	}
	
	/**
	 * Calls listeners in registration order; an exception from one is caught and logged when a
	 * logger is set, so later listeners still run.
	 */
	private void notifyListeners(final RdDim dim, final Object source)
	{
		final int numListeners = this.listenerList.getSize();
		for(int i = 0; i < numListeners; i++) {
			try{
				final DimValueChangedListener listener = (DimValueChangedListener)this.listenerList.get(i);
				listener.dimValueChanged(dim, source);
			}catch(final Exception e) {
				if(this.logIfSet != null) {
					this.logIfSet.warn("Dimension state listener threw exception.", e);
	}
	}
	}
	}
	
	/**
	 * Registered via {@link RdDimNamespace#addListener(DimValueChangedListener)}.<br>
	 */
	public static interface DimValueChangedListener
	{
		public void dimValueChanged(final RdDim dim, final Object source);
	}
	
	/**
	 * Not threadsafe.<br>
	 */
	public static final class Factory
	{
		/**
		 * IDs added so far, used to reject a repeated ID.
		 */
		private final J2meHashSet dimIdSet = new J2meHashSet();
		private final WlArrayList protoDimList = new WlArrayList(32);
		
		private final J2meLogger log;
		private final int maxPrefValuesPerDim;
		private final String todIdIfAny;
		
		public Factory(final String todIdIfAny, int maxPrefValuesPerDim,
			final J2meLogger log)
		{
			super();
			
			// A logger is required because addDim reports duplicates through it.
			if(log == null) {
				throw new IllegalArgumentException();
			}
				
			// A negative count becomes 1; zero is kept and gives empty preference rows, on which
			// setMostPrefDimValue does nothing and setPreferredDimValue throws.
			if(maxPrefValuesPerDim < 0) {
				maxPrefValuesPerDim = 1;
		}
						
			this.log = log;
			this.todIdIfAny = todIdIfAny;
			this.maxPrefValuesPerDim = maxPrefValuesPerDim;
	}
		
		public void addDim(final String id, String name, final int valuesFieldPath,
			final int numValuesFieldPath)
	{
			if( name == null)
				name = "?";
			
			// A dimension counts as TOD when its ID equals the given TOD ID or its name equals
			// DIM_NAME__TO_ASSUME_TOD exactly; a null name has already become "?".
			final boolean isTod = (this.todIdIfAny != null && this.todIdIfAny.equals(id))
				|| DIM_NAME__TO_ASSUME_TOD.equals(name);					
			
			final ProtoDim dim = new ProtoDim(id, name, valuesFieldPath, numValuesFieldPath,
				isTod);
			// On a repeated ID the first definition is kept, this one is discarded, and a warning
			// is logged.
			if(this.dimIdSet.contains(dim.id)) {
				this.log.warn(
					"Attempt to add the same data set dimension (" + dim.id + ") twice.");
			
	}
			else {
				this.dimIdSet.add(dim.id);
				this.protoDimList.add(dim);
			}
		}
		
		public WithJoinRelFactory createDimState()
		{
			// The order of addDim calls becomes the dimension indices; each call builds a new,
			// independent namespace.
			final ProtoDim[] dims = (ProtoDim[])this.protoDimList.toArray(new ProtoDim[this.protoDimList.getSize()]);
			final RdDimNamespace dimState = new RdDimNamespace(dims,
				this.maxPrefValuesPerDim, this.log);
			return dimState.createWithJoinRelFactory();
	}
	}
	
	/**
	 * Holds a dimension's data until the namespace exists, because RdDim needs both the namespace
	 * and its index.
	 */
	private static final class ProtoDim
	{
		private final String id;
		private final String name;
		private final int valuesFieldPath;
		private final int numValuesFieldPath;
		private final boolean isTod;
		
		private ProtoDim(final String id, final String name, final int valuesFieldPath,
			final int numValuesFieldPath, final boolean isTod)
		{
			super();
			
			if(id == null || name == null) {
				throw new IllegalArgumentException();
		}
			
			this.id = id;
			this.name = name;
			this.valuesFieldPath = valuesFieldPath;
			this.numValuesFieldPath = numValuesFieldPath;
			this.isTod = isTod;
			}
		
		private RdDim createRdDim(final RdDimNamespace dimState, final int indexInDs)
		{
			// isTod, fixed in Factory.addDim, selects RdDim.Tod; every other dimension becomes
			// RdDim.Disp.
			final RdDim rdi = this.isTod ? (RdDim) new RdDim.Tod(dimState, this.id, indexInDs,
				this.name, this.valuesFieldPath,
				this.numValuesFieldPath) : new RdDim.Disp(dimState, this.id, indexInDs, this.name,
				this.valuesFieldPath, this.numValuesFieldPath);
			return rdi;
		}
	}
	
	/**
	 * Inner class bound to its enclosing namespace; it is the only code that adds relations, and
	 * instances come only from createWithJoinRelFactory.
	 */
	public final class WithJoinRelFactory
	{
		final RdDimNamespace dimNamespace;
		
		private WithJoinRelFactory()
		{
			super();
		
			this.dimNamespace = RdDimNamespace.this;			
			}
		
		public RdDimNamespace getDimState()
		{
			return this.dimNamespace;
		}
		
		/**
		 * For a known ID the stored relation is returned only if its name and dimension list
		 * match; otherwise it throws. A new ID creates a relation indexed by the current relation
		 * count and registers it in both the list and the map.
		 */
		public RdRel getOrCreateRel(final String id, final String name, final RdDimList relDimSet)
			{
			if(id == null || name == null || relDimSet == null) {
				throw new IllegalArgumentException();
			}
			RdRel rel = this.dimNamespace.getRelIfAnyById(id);
			if(rel != null) {
				if(!(id.equals(rel.getId()))
					|| !(name.equals(rel.getName()))
					|| !(relDimSet.getIsSameAs(rel.getRelDimList()))) {
					throw new IllegalArgumentException("Attempt to get relation by ID ("
						+ name + "), but name or dimensions were not as expected.");
			}
			}
			else {
				rel = new RdRel(this, id, name, relDimSet,
					this.dimNamespace.relList.getSize());
				this.dimNamespace.relList.add(rel);
				this.dimNamespace.relIdToRelMap.put(id, rel);
		}
					return rel;
			}
			
		/**
		 * Keeps the order of the given IDs; one unknown ID makes the whole call throw.
		 */
		public RdDimList createListOfDimsInJoinRel(final String[] joinRelDimIds)
			{
				final RdDim[] dimsInJoinRel = new RdDim[joinRelDimIds.length];
				for(int i = 0; i < joinRelDimIds.length; i++) {
				final RdDim dim = this.dimNamespace.getDimIfAnyForId(joinRelDimIds[i]);
					if(dim == null) {
					throw new IllegalArgumentException(
						"Could not resolve reference to unknown dimension ID (" + joinRelDimIds[i]
							+ ").");
				}
					dimsInJoinRel[i] = dim;
			}
				return RdDimList.fromDimArray(dimsInJoinRel);
	}
		
		/**
		 * Delegates to completeList without consulting this namespace.
		 */
		public RdDimList createListOfDimsInRel(final RdDimList completeList, final String[] relDimIds)
			{
			return completeList.getDimsByIds(relDimIds);
		}
	}
}
