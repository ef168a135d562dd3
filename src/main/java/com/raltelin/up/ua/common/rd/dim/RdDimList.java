/*
 * Represents a set of dims drawn from one RdDimNamespace, kept in namespace order, through two
 * views: dims holds the members by list position, and dimIndicesByIndexInNs maps each namespace
 * index to a list position or -1. Each non-empty list is built by filling such an index array and
 * passing it to createFromDimIndicesByIndexInNs. That method returns the shared empty Disp when
 * nothing is included, and otherwise picks WithTod or Disp according to whether the namespace
 * reports a tod among the included dims. The empty list has no namespace, so most operations
 * settle empty operands first and compare namespaces only when both sides have dims. No method
 * here changes a list after construction; the set, add and remove operations return other lists.
 */
package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

public abstract class RdDimList {
	
	// for each dim of the namespace: its index in this list, or -1 if it isn't included.
	final int[] dimIndicesByIndexInNs;
	
	/**
	 * Members by list position, in namespace order: entry i is the namespace dim whose entry in
	 * dimIndicesByIndexInNs is i; both arrays have length zero only in the shared empty list.
	 */
	final RdDim[] dims;
	
	final public RdDim getDim(final int indexInList) {
		return this.dims[indexInList];
	}
	/**
	 * Looks the id up in the namespace of the first member, then drops the match unless this list
	 * holds it; on the empty list there is no namespace, so the result is null.
	 */
	final public RdDim getDimByIdIfAny(final String soughtId) {
		final RdDimNamespace dimState = this.dims.length > 0 ? this.dims[0].dimState : null;
		RdDim result = dimState != null ? dimState.getDimIfAnyForId(soughtId) : null;
		if (!this.getContainsDim(result)) result = null;
		return result;
	}
	
	final public boolean getContainsDim(final RdDim maybe) {
		final boolean result = 0 <= this.getIndexInListIfAny(maybe);
		return result;
	}
		   
	/**
	 * Used only for the shared empty Disp; with zero-length arrays it has no namespace, which is
	 * why callers check for dims before reading dims[0].dimState.
	 */
	private RdDimList() { this.dims = new RdDim[0]; this.dimIndicesByIndexInNs = new int[0]; }

	/**
	 * Keeps the given index array itself rather than a copy. For example, over four namespace dims
	 * [-1, 0, -1, 1] is accepted and gives dims of namespace dims 1 and 3, while [1, 0] or [0, 2]
	 * throws; the second pass fills dims from the namespace.
	 */
	private RdDimList(final RdDimNamespace ns, final int[] dimIndicesByIndexInNs) {
		if (null == ns || null == dimIndicesByIndexInNs) throw new IllegalArgumentException();
		this.dimIndicesByIndexInNs = dimIndicesByIndexInNs;
		final int numDimsInNs = ns.getNumDimsInNs();
		if (dimIndicesByIndexInNs.length != numDimsInNs) throw new IllegalArgumentException();
		// included dims must be numbered consecutively from 0, in namespace order.
		int numIncluded = 0;
		for (int indexInNs = 0; indexInNs < numDimsInNs; indexInNs++) {
			final int indexIfIncluded = dimIndicesByIndexInNs[indexInNs];
			if (indexIfIncluded >= 0) {
				if (indexIfIncluded != numIncluded) throw new IllegalArgumentException();
				numIncluded += 1;
			}
		}
		this.dims = new RdDim[numIncluded];
		for (int indexInNs = 0; indexInNs < numDimsInNs; indexInNs++) {
			final int indexIfIncluded = dimIndicesByIndexInNs[indexInNs];
			if (indexIfIncluded >= 0) this.dims[indexIfIncluded] = ns.getDimByIndexInNs(indexInNs);
		}
	}

	/**
	 * Returns -1 for null or for any dim on the empty list; otherwise it requires the very same
	 * namespace object as the first member, else it throws, and reads the position straight from
	 * dimIndicesByIndexInNs via the dim's indexInDs.
	 */
	final public int getIndexInListIfAny(final RdDim toFind) {
		final int result;
		if (null == toFind || 0 >= this.dims.length) result = -1;
		else {
			final RdDimNamespace dimState = this.dims.length > 0 ? this.dims[0].dimState : null;
			if (dimState != toFind.dimState) throw new IllegalArgumentException();
			result = this.dimIndicesByIndexInNs[toFind.indexInDs];
		}
		return result;
	}
	
	final public int getIndexInList(final RdDim toFind) { // be it found, else death.
		final int result = this.getIndexInListIfAny(toFind);
		if (0 > result) throw new IllegalArgumentException();
		return result;
	}
	final public int getNumDims() { return this.dims.length; }

	/**
	 * False whenever either list is empty, before any namespace check; otherwise both must share
	 * the same namespace object, and the scan stops at the first namespace index included in both.
	 */
	final public boolean getHasNonEmptyIntersectionWith(final RdDimList maybeNew) {
		if (null == maybeNew) throw new IllegalArgumentException();
		boolean result = false;
		if (null != this.dims && this.dims.length > 0 && null != maybeNew.dims && maybeNew.dims.length > 0) {
			if ((this.dims[0].dimState) != (maybeNew.dims[0].dimState)) throw new IllegalArgumentException();
			for (int indexInDs = 0; indexInDs < this.dimIndicesByIndexInNs.length; indexInDs++) {
				if (this.dimIndicesByIndexInNs[indexInDs] >= 0 && maybeNew.dimIndicesByIndexInNs[indexInDs] >= 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	final public RdDimList getUnionWith(final RdDimList maybeNew) { return this.getResultOfSetOp(SET_OP__UNION, maybeNew); }
	final public RdDimList getIntersectionWith(final RdDimList maybeNew) { return this.getResultOfSetOp(SET_OP__INTERSECTION, maybeNew); }
	/**
	 * Gives the dims of universe that are not in this list, not the reverse.
	 */
	final public RdDimList getComplementWithRespectTo(final RdDimList universe) { return this.getResultOfSetOp(SET_OP__COMPLEMENT_WITH_RESPECT_TO, universe); }
	final public boolean getIsEmpty() { return 0 >= this.dims.length; }
	
	/**
	 * Besides the identity shortcut, an empty list counts as a subset of any list, whatever its
	 * namespace.
	 */
	final public boolean getIsSubsetOf(final RdDimList maybeEnclosing) { return this == maybeEnclosing || this.getIsSubsetOfOrSameAs(maybeEnclosing, true); }
	/**
	 * Compares membership per namespace index, so distinct lists with the same dims of the same
	 * namespace are the same, as are two empty lists.
	 */
	final public boolean getIsSameAs(final RdDimList maybeSame) { return this == maybeSame || this.getIsSubsetOfOrSameAs(maybeSame, false); }
	
	/**
	 * Scans back from the last position and returns the first member that is not the tod, cast to
	 * RdDim.Disp; since dims are in namespace order this is the non-tod member with the highest
	 * namespace index, or null for an empty list or one holding only the tod.
	 */
	final public RdDim.Disp getMostFineGrainedDimOtherThanTodIfAny() {
		RdDim.Disp result = null;
		for (int indexInList = this.dims.length - 1; indexInList >= 0; indexInList --) {
			final RdDim dim = this.dims[indexInList];
			if (dim.getIsTod()) continue;
			result = (RdDim.Disp)dim;
			break;
		}
		return result;
	}
	/**
	 * Same scan from the first position, giving the non-tod member with the lowest namespace
	 * index.
	 */
	final public RdDim.Disp getMostCoarseGrainedDimOtherThanTodIfAny() {
		RdDim.Disp result = null;
		for (int indexInList = 0; indexInList < this.dims.length; indexInList ++) {
			final RdDim dim = this.dims[indexInList];
			if (dim.getIsTod()) continue;
			result = (RdDim.Disp)dim;
			break;
		}
		return result;
	}
	
	/**
	 * The tod does not count: a list holding only the tod yields false, as does the empty list.
	 */
	public final boolean getContainsDisplayableDim() {
		final boolean result;
		final int numDims = this.dims.length;
		if (this.getContainsTod()) result = numDims > 1;
		else result = numDims > 0;
		return result;
	}
	/**
	 * -1 without a tod; otherwise its position, which exists because WithTod checks at
	 * construction that its tod is included.
	 */
	public final int getIndexOfTodIfAny() { final RdDim todIfAny = this.getTodIfInSet(); return null != todIfAny ? this.getIndexInList(todIfAny) : -1; }
	public final boolean getContainsTod() { return null != this.getTodIfInSet(); }
	/**
	 * A Disp returns itself and a WithTod returns the subset it computed at construction.
	 */
	public final Disp getWithTodRemoved() { return this.getDispDimSet(); }
	/**
	 * Both operations return this unchanged when membership would not change.
	 */
	final public RdDimList getWithAddedDim(final RdDim toAdd) { return this.getWithAddedOrRemovedDim(toAdd, true); }
	final public RdDimList getWithRemovedDim(final RdDim toRemove) { return this.getWithAddedOrRemovedDim(toRemove, false); }
	
	/**
	 * Each id must name a member of this list, or an exception naming the id and list is thrown;
	 * the result goes through fromDimList, so it follows namespace order rather than the order of
	 * relDimIds, and repeated ids collapse.
	 */
	public final RdDimList getDimsByIds(String[] relDimIds) {
		if (null == relDimIds) throw new IllegalArgumentException();
		final RdDimList result;
		if (relDimIds.length > 0) {
			final WlArrayList dimTmp = new WlArrayList(relDimIds.length);
			for (int k = 0; k < relDimIds.length; k++) {
				RdDim foundDim = this.getDimByIdIfAny(relDimIds[k]);
				if (null == foundDim)
						throw new IllegalArgumentException(
								"Could not find dimension with ID (" + relDimIds[k] + ") in list (" + this + ").");
				dimTmp.add(foundDim);
			}
			result = RdDimList.fromDimList(dimTmp);
		}
		else result = RdDimList.getEmpty();
		return result;
	}
	
	final public String toString() {
		final String result = J2meArrayUtils.toString(this.dims);
		return result;
		
	}
	final public int hashCode() {
		final int result = J2meArrayUtils.hashCode(this.dims);
		return result;
	}
	/**
	 * Equality ignores the concrete subclass and rests on J2meArrayUtils.equals over the dims
	 * arrays, matching hashCode, which hashes the same array.
	 */
	final public boolean equals(final Object maybe) {
		final boolean result =
			this == maybe ||
			(
					null != maybe &&
					maybe instanceof RdDimList &&
					J2meArrayUtils.equals(((RdDimList)maybe).dims, this.dims)
			);
		return result;
	}
	
	/**
	 * Selectors for getResultOfSetOp; any other value throws there.
	 */
	final private static int SET_OP__UNION = 0;
	final private static int SET_OP__INTERSECTION = 1;
	final private static int SET_OP__COMPLEMENT_WITH_RESPECT_TO = 2;
	final private RdDimList getResultOfSetOp(final int setOp, final RdDimList utherParm) {
		if (null == utherParm) throw new IllegalArgumentException();
		final boolean thisIsEmpty = this.getNumDims() <= 0;
		final boolean utherIsEmpty = utherParm.getNumDims() <= 0;
		
		final RdDimList result;
		// Empty operands are settled without a namespace check and may return an operand itself:
		// union returns the non-empty side, intersection is empty, and the complement is the whole
		// universe when this is empty and empty when the universe is.
		if (thisIsEmpty || utherIsEmpty) {
			switch (setOp) {
				case SET_OP__UNION: {
					result = !utherIsEmpty ? utherParm : this;
					break;
				}
				case SET_OP__INTERSECTION: {
					result = RdDimList.getEmpty();
					break;
				}
				case SET_OP__COMPLEMENT_WITH_RESPECT_TO: {
					result = !utherIsEmpty ? utherParm : RdDimList.getEmpty();
					break;
				}
				default: throw new IllegalArgumentException();
			}
		}
		else {
			// Both sides have dims here, so their namespaces must match and ns is not null.
			final boolean nssVerify = this.getNsIsCompatibleWithOtherNs(utherParm);
			if (!nssVerify) throw new IllegalArgumentException();
			final RdDimNamespace ns = this.dims.length > 0 ? this.dims[0].dimState : null;
			final int numDimsInNs = ns.getNumDimsInNs(); // NOTZ: same as the length of both lists' index arrays.
			final int[] newDimIndicesByIndexInNs = new int[numDimsInNs];
			int numIncluded = 0;
			// Example over four namespace dims with this = {0, 2} and uther = {1, 2}: union gives
			// [0, 1, 2, -1], intersection [-1, -1, 0, -1] and complement [-1, 0, -1, -1];
			// positions are numbered as members are met, keeping the consecutive order the
			// constructor demands.
			for (int indexInNs = 0; indexInNs < numDimsInNs; indexInNs++) {
				final boolean isInThis = this.dimIndicesByIndexInNs[indexInNs] >= 0;
				final boolean isInUther = utherParm.dimIndicesByIndexInNs[indexInNs] >= 0;
				final boolean isInResult;
				switch (setOp) {
					case SET_OP__UNION: {
						isInResult = isInThis || isInUther;
						break;
					}
					case SET_OP__INTERSECTION: {
						isInResult = isInThis && isInUther;
						break;
					}
					case SET_OP__COMPLEMENT_WITH_RESPECT_TO: {
						isInResult = !isInThis && isInUther;
						break;
					}
					default: throw new IllegalArgumentException();
				}
				if (isInResult) {
					numIncluded += 1;
					newDimIndicesByIndexInNs[indexInNs] = numIncluded - 1;
				}
				else newDimIndicesByIndexInNs[indexInNs] = -1;
			}
			result = numIncluded > 0 ? RdDimList.createFromDimIndicesByIndexInNs(ns, newDimIndicesByIndexInNs) : RdDimList.getEmpty();
		}
		return result;
	}
	
	/**
	 * Throws for null or for a dim whose namespace differs from this list's; an empty list accepts
	 * any dim.
	 */
	private RdDimList getWithAddedOrRemovedDim(final RdDim toAddOrRemove, final boolean add) {
		RdDimList result;
		if (null == toAddOrRemove || !this.getNsIsCompatibleWithOtherNs(toAddOrRemove))
				throw new IllegalArgumentException();
		// Adding to an empty list goes through fromDim because there is no namespace to rebuild
		// from, and removing the only member gives the shared empty list.
		if (add) {
			if (this.getContainsDim(toAddOrRemove)) result = this;
			else if (0 >= this.getNumDims()) result = RdDimList.fromDim(toAddOrRemove);
			else {
				result = null; // recalc below
			}
		}
		else { // remove
			if (!this.getContainsDim(toAddOrRemove)) result = this;
			else if (1 >= this.getNumDims()) result = RdDimList.getEmpty();
			else {
				result = null; // recalc below
			}
		}
		// Rebuilds the index array with only the given dim's namespace index flipped, renumbering
		// members in order; for example removing namespace dim 1 from [0, 1, 2] gives [0, -1, 1].
		if (null == result) {
			RdDimNamespace ns = this.dims.length > 0 ? this.dims[0].dimState : null;
			int totalNumDims = ns.getNumDimsInNs();
			final int[] newDimIndicesByIndexInNs = new int[totalNumDims];
			int numIncluded = 0;
			final int indexToAddOrRemove = toAddOrRemove.getIndexInNs();
			for (int ii = 0; ii < totalNumDims; ii++) {
				final boolean isInThis = this.dimIndicesByIndexInNs[ii] >= 0;
				final boolean isImpactOfInputDim = ii == indexToAddOrRemove;
				final boolean includeImpactsPostOp;
				if (add) {
					if (isInThis || isImpactOfInputDim) includeImpactsPostOp = true;
					else includeImpactsPostOp = false;
				}
				else {
					if (isInThis && !isImpactOfInputDim) includeImpactsPostOp = true;
					else includeImpactsPostOp = false;
				}
				final int resultIndexInNs;
				if (includeImpactsPostOp) {
					resultIndexInNs = numIncluded;
					numIncluded += 1;
				}
				else resultIndexInNs = -1;
				newDimIndicesByIndexInNs[ii] = resultIndexInNs;
			}
			result = numIncluded > 0 ? RdDimList.createFromDimIndicesByIndexInNs(ns, newDimIndicesByIndexInNs) : RdDimList.getEmpty();
		}
		return result;
	}
	
	/**
	 * The first block settles an empty side: for a subset, an empty this is true and an empty
	 * parent otherwise false; for sameness, both must be empty.
	 */
	private boolean getIsSubsetOfOrSameAs(final RdDimList maybeParent, final boolean subset) {
		if (null == maybeParent) throw new IllegalArgumentException();
		boolean result = true;
		
		final int myNumDims = this.getNumDims();
		final int maybeParentNumDims = maybeParent.getNumDims();
		if (subset) {
			if (myNumDims <= 0) ;
			else if (maybeParentNumDims <= 0) result = false;
		}
		else {
			if (myNumDims <= 0) result = maybeParentNumDims <= 0;
			else if (maybeParentNumDims <= 0) result = false;
		}
		// an empty list is decided above without comparing namespaces.
		if (!result || myNumDims <= 0) ;
		else {
			if (!this.getNsIsCompatibleWithOtherNs(maybeParent)) throw new IllegalArgumentException();
			final RdDimNamespace ns = this.dims.length > 0 ? this.dims[0].dimState : null;
			final int numDimsInNs = ns.getNumDimsInNs();
			for (int indexInNs = 0; indexInNs < numDimsInNs; indexInNs++) {
				final boolean isInThis = this.dimIndicesByIndexInNs[indexInNs] >= 0;
				final boolean isInMaybeParent = maybeParent.dimIndicesByIndexInNs[indexInNs] >= 0;
				final boolean breakOut;
				// A subset fails at the first index in this but not in the parent; sameness fails
				// at the first index where membership differs.
				if (subset) {
					if (!isInThis) breakOut = false;
					else if (isInMaybeParent) breakOut = false;
					else breakOut = true;
				}
				else breakOut = isInThis != isInMaybeParent;
				if (breakOut) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	/**
	 * An empty list on either side is compatible with anything; otherwise the first members'
	 * namespaces are compared with getIsSameAs.
	 */
	private boolean getNsIsCompatibleWithOtherNs(final RdDimList other) {
		boolean result;
		
		if (other.getNumDims() <= 0) result = true;
		else {
			result = this.getNsIsCompatibleWithOtherNs(other.dims[0]);
		}
		return result;
	}
	private boolean getNsIsCompatibleWithOtherNs(final RdDim other) {
		boolean result;

		// easy relations
		final int myNumDims = this.getNumDims();
		if (myNumDims <= 0) result = true;
		else {
			final RdDim mine = this.dims[0];
			result = mine.dimState.getIsSameAs(other.dimState);
		}
		return result;
	}
	
	/**
	 * Checks only the array length here; the numbering is checked by the constructor.
	 */
	final private static RdDimList createFromDimIndicesByIndexInNs(
			final RdDimNamespace ns,
			final int[] dimIndicesByIndexInNs
			) {
		if (null == ns) throw new IllegalArgumentException();
		
		final RdDimList result;
		
		{
			final int numDimsInNs = ns.getNumDimsInNs();
			if (dimIndicesByIndexInNs.length != numDimsInNs) throw new IllegalArgumentException();
		}
		
		final int numDimsInNs = ns.getNumDimsInNs();
		boolean foundIncludedDim = false;
		{
			for (int indexInNs = 0; indexInNs < numDimsInNs; indexInNs++) {
				if (dimIndicesByIndexInNs[indexInNs] >= 0) {
					foundIncludedDim = true;
					break;
				}
			}
		}
		
		if (!foundIncludedDim) result = RdDimList.getEmpty();
		else {
			// The namespace decides from the index array whether a tod is among the included dims,
			// which picks the subclass.
			final RdDim tod = ns.getTodIfInNs(dimIndicesByIndexInNs);
			if (null != tod) {
				result = new RdDimList.WithTod(ns, dimIndicesByIndexInNs);
			}
			else {
				result = new RdDimList.Disp(ns, dimIndicesByIndexInNs);
			}
		}
		
		return result;
	}
	
	/**
	 * Input order is ignored and duplicates collapse: each member is marked with 1 in a -1-filled
	 * array, then marks are renumbered in namespace order. For example [d3, d1, d3] over four
	 * namespace dims marks [-1, 1, -1, 1] and renumbers to [-1, 0, -1, 1]. Each dim must share the
	 * first one's namespace.
	 */
	public static RdDimList fromDimArray(final RdDim[] iHopeRdDimsWerePassedIn) {
		if (null == iHopeRdDimsWerePassedIn || J2meArrayUtils.containsNull(iHopeRdDimsWerePassedIn)) throw new IllegalArgumentException();
		
		final RdDimList result;
		final int numDims = iHopeRdDimsWerePassedIn.length;
		if (iHopeRdDimsWerePassedIn.length <= 0) result = RdDimList.getEmpty();
		else {
			final RdDim first = iHopeRdDimsWerePassedIn[0];
			if (null == first) throw new IllegalArgumentException();
			final RdDimNamespace ns = first.dimState;
			final int numDimsInNs = ns.getNumDimsInNs();
			final int[] newDimIndexInNsIfIncludedByIndexInNs = new int[numDimsInNs];
			J2meArrayUtils.fillInt(newDimIndexInNsIfIncludedByIndexInNs, -1);
			// mark the included dims first, then number them in namespace order.
			for (int ii = 0; ii < numDims; ii++) {
				final RdDim toAdd = iHopeRdDimsWerePassedIn[ii];
				final boolean nssVerify = ns.getIsSameAs(toAdd.dimState);
				if (!nssVerify) throw new IllegalArgumentException();
				final int indexInNs = toAdd.getIndexInNs();
				newDimIndexInNsIfIncludedByIndexInNs[indexInNs] = 1;
			}
			int nextDimIndexInThisList = 0;
			for (int k = 0; k < numDimsInNs; k++) {
				if (newDimIndexInNsIfIncludedByIndexInNs[k] >= 0) {
					newDimIndexInNsIfIncludedByIndexInNs[k] = nextDimIndexInThisList;
					nextDimIndexInThisList += 1;
				}
			}
			result = RdDimList.createFromDimIndicesByIndexInNs(ns, newDimIndexInNsIfIncludedByIndexInNs);
		}
			
		return result;
	}
	/**
	 * An empty collection gives the shared empty list; otherwise fromDimArray's rules apply.
	 */
	public static RdDimList fromDimList(final WlArrayList dims) {
		final RdDimList result;
		final int numDims = dims.getSize();
		if (numDims <= 0) result = RdDimList.getEmpty();
		else {
			final RdDim[] dimTmp = (RdDim[])dims.toArray(new RdDim[numDims]);
			result = RdDimList.fromDimArray(dimTmp);
		}
		return result;
	}
	/**
	 * Wrapping the dim in an array sends a null through fromDimArray's checks.
	 */
	public static RdDimList fromDim(final RdDim maybe) {
		return RdDimList.fromDimArray(new RdDim[] { maybe });
	}
	
	/**
	 * One shared instance serves every empty result.
	 */
	public static final RdDimList getEmpty() { return Disp.EMPTY; }

	public abstract Disp getDispDimSet();
	public abstract RdDim getTodIfInSet();

	/**
	 * A list whose getTodIfInSet is always null; getDimAsDisp casts a member to RdDim.Disp.
	 */
	public static final class Disp extends RdDimList {
		public RdDim.Disp getDimAsDisp(final int indexInList) { return (RdDim.Disp)this.getDim(indexInList); }
		
		public RdDimList.Disp getDispDimSet() { return this; }

		public RdDim getTodIfInSet() { return null; }
	
		final private static RdDimList.Disp EMPTY = new RdDimList.Disp();
		private Disp() { super(); }
		private Disp(
				final RdDimNamespace ns, 
				final int[] dimIndexInNsIfIncludedByIndexInNs
				) {
			super(ns, dimIndexInNsIfIncludedByIndexInNs);
			if (this.getContainsTod()) throw new IllegalArgumentException();
		}
	}

	/**
	 * A list holding the namespace's tod, with the tod-free subset cached.
	 */
	public static final class WithTod extends RdDimList {
		final private RdDim tod;
		final private RdDimList.Disp dispDimSet;
	
		public RdDimList.Disp getDispDimSet() { return this.dispDimSet; }
		public RdDim getTodIfInSet() { return this.tod; }

		private WithTod(
				final RdDimNamespace ns, 
				final int[] dimIndexInNsIfIncludedByIndexInNs
				) {
			super(ns, dimIndexInNsIfIncludedByIndexInNs);
			if (null == ns) throw new IllegalArgumentException();
			// Asks the namespace again for the tod and requires it to be included in this list.
			this.tod = ns.getTodIfInNs(dimIndexInNsIfIncludedByIndexInNs);
			if (null == tod || dimIndexInNsIfIncludedByIndexInNs[tod.getIndexInNs()] < 0) throw new IllegalArgumentException();
			// Runs after super has filled dims and the index array, which getWithRemovedDim reads;
			// when the tod is the only member this yields the shared empty Disp.
			this.dispDimSet = (RdDimList.Disp)this.getWithRemovedDim(tod);
		}
	}

}
