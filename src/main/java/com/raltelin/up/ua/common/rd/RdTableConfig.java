package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Class storing <i>computed</i> information about a table config spec,
 * or the <i>derived fields</i> of a table config spec.
 * It is computed from a given table config spec.
 */
public final class RdTableConfig {



	/**
	 * The table config spec this table config is for.
	 */
	private final RdTableConfigSpec spec;

	/**
	 * The join relationships, except those whose dimensions
	 * are all fixed.
	 */
	private final RdRelList tableRelList;

	/**
	 * The relationships to accommodate that have no displayable
	 * row dimension.
	 */
	private final RdRelList relRowTreeRels;

  /**
   * The table relationships that are not in {@link #relRowTreeRels}.
   */
  private final RdRelList mixedRowTreeRels;

	/**
	 * The column relationships.
	 */
	private final RdRelList colRelConstraintList;

	/**
	 * The row dimensions.
	 */
	private final RdDimList rowDimList;

	/**
	 * The column dimensions.
	 */
	private final RdDimList colDimList;

  /**
   * A map from the table relationships in {@link #relRowTreeRels} to the
   * subset of row dimensions in those relationships.
   */
	private final RdRelToObjMap relRowTreeRelToRowTreeDimSet;


  /**
   * The manual row tree dimensions, i.e., the set intersection of {@link #rowDimList} and
   * {@link #mixedRowTreeRels}'s {@link RdRelList#getDimList() dimension list}.
   */
  private final RdDimList mixedRowTreeDims;

  /**
   * The label computed for this table.
   */
	private final String label;


	/**
	 * Private constructor.  See {@link #create}.
	 * @param spec must not be null
	 * @param tableRelList must not be null
	 * @param relRowTreeRels must not be null
	 * @param colRelConstraintList must not be null
	 * @param rowDimList must not be null
	 * @param colDimList must not be null
	 */
	private RdTableConfig(
			RdTableConfigSpec spec,
			RdRelList tableRelList,
			RdRelList relRowTreeRels,
			RdRelList colRelConstraintList,
			RdDimList rowDimList,
			RdDimList colDimList) {
		// All six inputs are required; the derived fields below are computed from them right away,
		// so a null would fail later anyway.
		if (spec == null || tableRelList == null || relRowTreeRels == null
				|| colRelConstraintList == null || rowDimList == null
				|| colDimList == null) {
			throw new IllegalArgumentException();
		}
		this.spec = spec;
		this.tableRelList = tableRelList;
		this.relRowTreeRels = relRowTreeRels;
    // Table relationships that are not in relRowTreeRels: the receiver's elements are removed from
    // the argument list.
    this.mixedRowTreeRels = relRowTreeRels.getComplementWithRespectTo(tableRelList);
		this.colRelConstraintList = colRelConstraintList;
		this.rowDimList = rowDimList;
		this.colDimList = colDimList;
		// Keys are only the relationships in relRowTreeRels; getRelRowTreeDims rejects any other
		// relationship.
		this.relRowTreeRelToRowTreeDimSet = new RdRelToObjMap();
		{
			int numRels = relRowTreeRels.getNumRels();
			for (int i = 0; i < numRels; i++) {
				RdRel rel = relRowTreeRels.getRel(i);
				// May be empty when the relationship has no row dimensions.
				RdDimList rowTreeDimSet = rowDimList.getIntersectionWith(rel.getRelDimList());
				relRowTreeRelToRowTreeDimSet.put(rel, rowTreeDimSet);
			}
		}
		// Row dimensions used by the mixed-row-tree relationships.
		this.mixedRowTreeDims = rowDimList.getIntersectionWith(mixedRowTreeRels.getDimList());
		// Computed last, once all inputs are checked. It is passed the table relationships, not
		// the full join list.
		this.label = spec.getLabelAlgorithm().computeLabel(tableRelList,spec.getPrimaryColDimIfAny(), spec.getFixedDimList(), rowDimList);
	}


	/**
	 * Computes a table config from the given spec.
	 * @param spec must not be null
	 * @return a new instance of this class.
	 */
	public static RdTableConfig create(
			RdTableConfigSpec spec) {
		RdDimList fixedDimList = spec.getFixedDimList();
		RdRelList joinRelList = spec.getJoinRelList();
		// Relationships whose dimensions are all fixed; the others
		// form the table.
		RdRelList fieldRelList = joinRelList.getSubsetWithAllDimsIn(fixedDimList);
		RdRelList tableRelList = fieldRelList.getComplementWithRespectTo(joinRelList);
		RowAndColComputation rowAndColComputation = new RowAndColComputation(
				fixedDimList, 
				tableRelList,
				spec.getPrimaryColDimIfAny());		
		RdRelList rowRelList = rowAndColComputation.rowRelSet;
		RdRelList colRelList = rowAndColComputation.colRelSet;
		return new RdTableConfig(spec, tableRelList,
				rowRelList, 
				colRelList, 
				rowAndColComputation.rowDimSet,
				rowAndColComputation.colDimSet);
	}
	
	/**
	 * Get the table config spec this tables config is for.
	 * @return not null
	 */
	public RdTableConfigSpec getSpec() {
		return spec;
	}

	public String getLabel() {
		return label;
	}


	public RdDimList getFixedDimSet() {
		return spec.getFixedDimList();
	}


	public RdDimValueSelMap.ReadOnly getFixedDimValueSelMap() {
		return spec.getFixedDimValueSelMap();
	}

	/**
	 * Convenience method that returns the primary column dimension,
	 * if any, from the spec.
	 */
	public RdDim getPrimaryColDimIfAny() {
		return spec.getPrimaryColDimIfAny();
	}

	public RdRelList getJoinRelSet() {
		return spec.getJoinRelList();
	}


	/**
	 * The join relationships, except those whose dimensions are all fixed.
	 */
	public RdRelList getTableRelList() {
		return tableRelList;
	}

	public RdRelList getRelRowTreeRels() {
		return relRowTreeRels;
	}
	
  public RdRelList getMixedRowTreeRels() {
    return mixedRowTreeRels;
  }

	public RdRelList getColRelConstraintList() {
		return colRelConstraintList;
	}

	public RdDimList getRowDimSet() {
		return rowDimList;
	}

	/**
	 * Only valid for a relationship in getRelRowTreeRels(); any other relationship throws
	 * IllegalArgumentException.
	 */
	public RdDimList getRelRowTreeDims(RdRel rel) {
		RdDimList rowTreeDimSet = (RdDimList) relRowTreeRelToRowTreeDimSet.get(rel);
		if (rowTreeDimSet == null) {
			throw new IllegalArgumentException();
		}
		return rowTreeDimSet;
	}
	
	/**
	 * Dimensions used by the manual-row-tree relationships (the intersection of all the manual row tree
	 * relationships' dimensions with the row dims)
	 */
	public RdDimList getMixedRowTreeDims() {
	  return mixedRowTreeDims;
	}


	public RdDimList getColDimList() {
		return colDimList;
	}


	/**
	 * Same table but no longer with illegal fixed dim value selections
	 * in those dimensions' fixed dimension value selection maps.
	 * @return not null, might be the same object it is called on.
	 */
	public RdTableConfig reviseFixedDimValues() {
		RdTableConfigSpec newSpec = spec.reviseFixedDimValues();
		// Revising only changes the fixed value selections. The relationship lists, fixed
		// dimensions and primary column dimension stay the same, so the derived lists are reused
		// instead of being recomputed. An unchanged spec returns this same object.
		return (spec != newSpec ? new RdTableConfig(
				newSpec,
				this.tableRelList,
				this.relRowTreeRels,
				this.colRelConstraintList,
				this.rowDimList,
				this.colDimList) : this);
	}

	public boolean getIsSameAs(RdTableConfig other) {
		return other != null && spec.getIsSameAs(other.spec);
	}


	/**
	 * Must agree with equals, which compares only the spec; the derived fields follow from it.
	 */
	public int hashCode() {
		return spec.hashCode();
	}


	public boolean equals(Object o) {
		return (o instanceof RdTableConfig && getIsSameAs((RdTableConfig) o));
	}



	/**
	 * Splits the unfixed table dimensions into row and column dimensions, along with the
	 * relationships each side must accommodate.
	 */
	private static final class RowAndColComputation {



		private RdDimList rowDimSet;
		private RdRelList rowRelSet;
		private RdDimList colDimSet;
		private RdRelList colRelSet;




		/**
		 * Computes the column and row classifications for the table
		 * relationships with respect to fixed and unfixed dimensions
		 * and the primary column dimension, if any.
		 * @param fixedDimSet the fixed dimensions
		 * @param tableRelSet the table relationships
		 * @param primaryColDimIfAny optional primary column dimension
		 */
		private RowAndColComputation(
				RdDimList fixedDimSet,
				RdRelList tableRelSet,
				RdDim primaryColDimIfAny) {
			// Unfixed dimensions of the table relationships.
			RdDimList tableDimSet = fixedDimSet.getComplementWithRespectTo(tableRelSet.getDimList());
			// Repeat until the column relationships no longer change and
			// no further column dimension is needed.
			RdRelList hasTodAsOnlyTableDimRelSet = getRelsWithTodAsOnlyTableDim(tableRelSet,tableDimSet);
			// Column dimensions start as just the primary column dimension, if any. Each pass only
			// adds to them.
			colDimSet = RdDimList.getEmpty();
			if (primaryColDimIfAny != null) {
				colDimSet = colDimSet.getWithAddedDim(primaryColDimIfAny);
			}
			colRelSet = RdRelList.getEmpty();
			while (true) {
				RdRelList hasColDimRelSet = tableRelSet.getSubsetContainingAtLeastOneDimIn(colDimSet);
				// Relationships touching a column dimension, relationships whose only unfixed
				// dimension is TOD, and the current column relationships.
				RdRelList toAccommodateRelSet = hasColDimRelSet.getUnionWith(hasTodAsOnlyTableDimRelSet).getUnionWith(colRelSet);
				rowDimSet = 
					colDimSet.getComplementWithRespectTo(toAccommodateRelSet.getDimList().getIntersectionWith(tableDimSet));	
				rowRelSet = getRelsHavingNoDisplayableRowDims(toAccommodateRelSet,rowDimSet);
				RdRelList newColRelSet = getRelsWithAllTableDimsInSet(tableRelSet,tableDimSet,rowDimSet);
				boolean colRelSetChanged = ( ! colRelSet.equals(newColRelSet));
				colRelSet = newColRelSet;
				// Column relationships not yet accommodated each need a column dimension.
				RdRelList remainingRelSet = toAccommodateRelSet.getComplementWithRespectTo(tableRelSet);
				RdRelList needColDimRelSet = colRelSet.getComplementWithRespectTo(remainingRelSet);
				// A relationship picked here has no column dimension, or it would be in
				// hasColDimRelSet. Each added dimension is therefore new, so colDimSet grows by at
				// least one on every such pass. TOD-only relationships never reach this point,
				// because they are always accommodated.
				RdDimList addlColDimSet = forEachRelGetMostFineGrainedTableDimOtherThanTod(needColDimRelSet,tableDimSet);
				colDimSet = colDimSet.getUnionWith(addlColDimSet);
				// Stop only when a full pass changes neither the column relationships nor the
				// column dimensions.
				if (! colRelSetChanged && addlColDimSet.getNumDims()==0) {
					break;
				}
			}
		}

	}


	/**
	 * Get the relationships with the dimension 'tod' as the only table
	 * dimension.
	 */
	private static RdRelList getRelsWithTodAsOnlyTableDim(RdRelList origRelList, final RdDimList tableDimList) {
		RdRelList.Filter filter = new RdRelList.Filter() {
			public boolean getIncludeRel(RdRel rel) {
				RdDimList tableDimsInRelList = tableDimList.getIntersectionWith(rel.getRelDimList());
				// Exactly one unfixed dimension, and it is TOD.
				return (tableDimsInRelList.getNumDims() == 1 && tableDimsInRelList.getContainsTod());
			}
		};
		return origRelList.getRelsSatisfying(filter);
	}


	private static RdRelList getRelsHavingNoDisplayableRowDims(RdRelList origRelList, final RdDimList rowDimList) {
		RdRelList.Filter filter = new RdRelList.Filter() {
			public boolean getIncludeRel(RdRel rel) {
				RdDimList relRowDimList = rowDimList.getIntersectionWith(rel.getRelDimList());
				// Also true when the relationship has no row dimensions at all.
				return ! relRowDimList.getContainsDisplayableDim();
			}
		};
		return origRelList.getRelsSatisfying(filter);
	}


	private static RdRelList getRelsWithAllTableDimsInSet(RdRelList origRelList, final RdDimList tableDimSet, final RdDimList otherDimSet) {
		RdRelList.Filter filter = new RdRelList.Filter() {
			public boolean getIncludeRel(RdRel rel) {
				RdDimList tableDimsInRel = rel.getRelDimList().getIntersectionWith(tableDimSet);
				// A relationship with no table dimensions qualifies, since the empty set is a
				// subset of any set.
				return tableDimsInRel.getIsSubsetOf(otherDimSet);
			}
		};
		return origRelList.getRelsSatisfying(filter);
	}


	/**
	 * For each relationship in the list, returns its most fine-grained
	 * table dimension other than TOD.
	 * @throws IllegalArgumentException if a relationship has no such dimension
	 */
	private static RdDimList forEachRelGetMostFineGrainedTableDimOtherThanTod(RdRelList relList, RdDimList tableDimSet) {
		int numRels = relList.getNumRels();
		WlArrayList dimList = new WlArrayList(numRels);
		for (int i = 0; i < numRels; i++) {
			RdRel rel = relList.getRel(i);
			RdDimList relTableDimList = rel.getRelDimList().getIntersectionWith(tableDimSet);
			RdDim dimIfAny = relTableDimList.getMostFineGrainedDimOtherThanTodIfAny();
			if (dimIfAny == null) {
				throw new IllegalArgumentException(
						"A relation " + rel + " has no dimension, other than TOD, that"
						+ " is a table dimension.");
			}
			dimList.add(dimIfAny);
		}
		// A typed array is needed so the result can be cast to RdDim[].
		RdDim[] dims = (RdDim[]) dimList.toArray(new RdDim[dimList.getSize()]);
		return RdDimList.fromDimArray(dims);
	}

}
