package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.mdd.MddServerBookmark;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;

/**
 * The defining <i>field</i> of a table config, 
 * namely
 * the relationship set joined, the primary column dimension if any,
 * the set of fixed dimensions,
 * the values selected for the fixed dimensions, and a label.  The other
 * fields of a table config {@link RdTableConfig} are computed from this
 * info.
 */
public final class RdTableConfigSpec {



	/**
	 * Label algorithm
	 */
	public static interface LabelAlgorithm {
		/**
		 * Unique ID of this algorithm.
		 */
		public String getAlgorithmId();
		/**
		 * Gets the table relationships and row dimensions computed by RdTableConfig, not the raw
		 * join list.
		 */
		public String computeLabel(
				RdRelList origRelSet, 
				RdDim primaryColDimIfAny,
				RdDimList origFixedDimList, 
				RdDimList origRowDimList);
	}


	/**
	 * Label algorithm that always returns the same label.
	 */
	public static final class ConstLabelAlgorithm implements LabelAlgorithm {

		private final String label;

		/**
		 * Construct.
		 * @param label the constant label
		 */
		public ConstLabelAlgorithm(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * {@link #LABEL_ALGORITHM_ID_PREFIX__CONST} followed by
		 * the constant label.
		 */
		public String getAlgorithmId() {
			// Two constant algorithms therefore have equal IDs exactly when their labels are
			// equal, and spec comparison goes by this ID. A null label gives "const: null".
			return LABEL_ALGORITHM_ID_PREFIX__CONST + label;
		}


		public String computeLabel(RdRelList joinRelSet,RdDim primaryColDimIfAny, RdDimList fixedDimSet, RdDimList rowDimSet) {
			return label; 
		}

	}

	public static final String LABEL_ALGORITHM_ID_PREFIX__CONST = "const: ";

	public static final String LABEL_ALGORITHM_ID__BOOKMARK = "bookmark";


	/**
	 * Label algorithm for this table.
	 */
	private final LabelAlgorithm labelAlgorithm;


	/**
	 * The relationship set joined.
	 */
	private final RdRelList relSet;

	/**
	 * The set of dimension in that relationship set.
	 */
	private final RdDimList relSetDimSet;



	/**
	 * The optional primary column dimension.
	 */
	private final RdDim primaryColDimIfAny;


	/**
	 * The fixed dimensions.
	 */
	private final RdDimList fixedDimSet;


	/**
	 * The dimension values selected for the fixed dimensions.
	 */
	private final RdDimValueSelMap.ReadOnly fixedDimValueSelMap;


	/**
	 * Construct a spec with a constant label string for this table
	 * config.
	 * @param label the constant label
	 * @param relSet not null
	 * @param primaryColDimIfAny optional
	 * @param fixedDimList not null
	 * @param fixedDimValueSelMap not null
	 */
	public RdTableConfigSpec(
			String label,
			RdRelList relSet,
			RdDim primaryColDimIfAny,
			RdDimList fixedDimList,
			RdDimValueSelMap.ReadOnly fixedDimValueSelMap) {
		this(new ConstLabelAlgorithm(label),relSet,primaryColDimIfAny,fixedDimList,fixedDimValueSelMap);
	}


	/**
	 * Construct a spec.
	 * @param labelAlgorithm not null
	 * @param relSet not null 
	 * @param primaryColDimIfAny optional
	 * @param fixedDimList not null
	 * @param fixedDimValueSelMap not null
	 */
	public RdTableConfigSpec(
			LabelAlgorithm labelAlgorithm,
			RdRelList relSet, 
			RdDim primaryColDimIfAny,
			RdDimList fixedDimList,
			RdDimValueSelMap.ReadOnly fixedDimValueSelMap) {
		if (labelAlgorithm == null || relSet == null || fixedDimList == null
				|| fixedDimValueSelMap == null) {
			throw new IllegalArgumentException();
		}
		this.labelAlgorithm = labelAlgorithm;
		this.relSet = relSet;
		// Computed once here, because the relation set is final.
		this.relSetDimSet = relSet.getDimList();
		this.primaryColDimIfAny = primaryColDimIfAny;
		this.fixedDimSet = fixedDimList;
		this.fixedDimValueSelMap = fixedDimValueSelMap;		
	}


	public LabelAlgorithm getLabelAlgorithm() {
		return labelAlgorithm;
	}


	public RdRelList getJoinRelList() {
		return relSet;
	}

	public RdDimList getDimsInJoinRel() {
		return relSetDimSet;
	}

	public RdDim getPrimaryColDimIfAny() {
		return primaryColDimIfAny;
	}

	public RdDimList getFixedDimList() {
		return fixedDimSet;
	}


	public RdDimList getRowDimList() {
		RdDimList allDims = getDimsInJoinRel();
		// The array size assumes every fixed dimension and the primary column dimension occur in
		// the join dimensions, and that the primary column dimension is not fixed. Otherwise the
		// size does not match the number of dimensions actually copied.
		int numRowDims = allDims.getNumDims() - fixedDimSet.getNumDims() -
		(primaryColDimIfAny==null? 0: 1);
		RdDim[] rowDims = new RdDim[numRowDims];
		int j = 0;
		for (int i = 0; i < allDims.getNumDims(); i++) {
			RdDim dim = allDims.getDim(i);
			if ( ! fixedDimSet.getContainsDim(dim) && ! dim.equals(primaryColDimIfAny)) {
				rowDims[j++] = dim;
			}
		}
		return RdDimList.fromDimArray(rowDims);
	}

	public int getNumTotalDims() {
		// Under that same assumption, this equals the number of join dimensions.
		return getFixedDimList().getNumDims() + getRowDimList().getNumDims()
		+ (primaryColDimIfAny == null ? 0 : 1);
	}


	public RdDimValueSelMap.ReadOnly getFixedDimValueSelMap() {
		return fixedDimValueSelMap;
	}

	public boolean getIsSameAs(RdTableConfigSpec other) {
		// A null other is rejected in the first call, before its map is read.
		return(getIsSameAsExceptForFixedDimValues(other) && fixedDimValueSelMap.getIsSameAs(other.fixedDimValueSelMap));
	}

	/**
	 * Same except possibly for the dimension values selected for the 
	 * fixed dimension set.
	 * @param other
	 */
	public boolean getIsSameAsExceptForFixedDimValues(RdTableConfigSpec other) {
		// Labels are compared by algorithm ID, never by the computed label text.
		return(other != null && labelAlgorithm.getAlgorithmId().equals(other.labelAlgorithm.getAlgorithmId())
				&& getIsSameAsExceptForLabelAndFixedDimValues(
						other.relSet, other.primaryColDimIfAny, other.fixedDimSet));
	}


	public boolean getIsSameAsExceptForLabelAndFixedDimValues(
			RdRelList otherRelSet,  RdDim otherPrimaryColDimIfAny,  RdDimList otherFixedDimSet) {
		return(otherRelSet != null && otherFixedDimSet != null
				&& relSet.getIsSameAs(otherRelSet)
				&& (primaryColDimIfAny == otherPrimaryColDimIfAny ||
						primaryColDimIfAny != null
						&& primaryColDimIfAny.getIsSameAs(otherPrimaryColDimIfAny))
						&& fixedDimSet.getIsSameAs(otherFixedDimSet));
	}

	/**
	 * Same table but no longer with illegal fixed dim value selections
	 * in those dimensions' fixed dimension value selection maps.
	 * @return not null, might be the same object it is called on.
	 */
	public RdTableConfigSpec reviseFixedDimValues() {
		// Rules for each fixed dimension: an in-range selection is kept. Otherwise the preferred
		// value is used, or 0 when there is none, or -1 when the dimension has no values. Example:
		// 3 values, selection 5, no preferred value (-1) gives 0.
		RdTableConfigSpec spec = this;
		final int numFixedDims = this.fixedDimSet.getNumDims();
		int[] newDimValueSels = new int[numFixedDims];
		boolean madeChange = false;
		for (int i = 0; i < numFixedDims; i++) {
			RdDim dim = this.fixedDimSet.getDim(i);
			final int numDimValues = dim.getNumValues();
			int oldSel = this.fixedDimValueSelMap.getDimValueSel(dim);
			int prefValueIfAny = dim.getPrefValueIfAny();
			if (oldSel >= 0 && oldSel < numDimValues) {
				prefValueIfAny = oldSel;
			} 
			else {
				if (numDimValues > 0) {
					if (prefValueIfAny < 0) {
						prefValueIfAny = 0;
					}
				} else {
					prefValueIfAny = -1;
				}
			}
			newDimValueSels[i] = prefValueIfAny;
			if (prefValueIfAny != oldSel) {
				madeChange = true;
			}
		}
		// A new spec is built only if some selection changed, so callers can detect "no change" by
		// identity.
		if (madeChange) {
			RdDimValueSelMap newDimValueSelMap = new RdDimValueSelMap(this.fixedDimSet);
			for (int i = 0; i < numFixedDims; i++) {
				newDimValueSelMap.setDimValueSel(this.fixedDimSet.getDim(i),newDimValueSels[i]);
			}
			spec = new RdTableConfigSpec(
					this.labelAlgorithm,
					this.relSet,
					this.primaryColDimIfAny,
					this.fixedDimSet,
					newDimValueSelMap.createReadOnly());
		}
		return spec;
	}




	/**
	 * Not a great hashCode.
	 */
	public int hashCode() {
		// Consistent with equals, since all specs share one hash; hashed collections put every
		// spec in one bucket.
		return 0;
	}


	public boolean equals(Object o) {
		return (o instanceof RdTableConfigSpec && getIsSameAs((RdTableConfigSpec) o));
	}


	// Static methods.

	/**
	 * Creates a {@link RdTableConfigSpec} using a {@link MddServerBookmark}.
	 */
	public static RdTableConfigSpec createFromBookmark(String label, MddServerBookmark bookmark) {		
		RdDimList fixedDimSet = bookmark.getFixedDimSet();
		RdDimValueSelMap fixedDimValueSelMap = new RdDimValueSelMap(fixedDimSet);
		int numFixedDims = fixedDimSet.getNumDims();
		for (int i = 0; i < numFixedDims; i++) {
			RdDim dim = fixedDimSet.getDim(i);
			// Copied as given; reviseFixedDimValues corrects out-of-range values later.
			int valueSel = bookmark.getDimValueSelForDim(dim);
			fixedDimValueSelMap.setDimValueSel(dim, valueSel);
		}
		return new RdTableConfigSpec(label,bookmark.getRelSet(),bookmark.getColumnDimension(), fixedDimSet,fixedDimValueSelMap.createReadOnly());
	}

}
