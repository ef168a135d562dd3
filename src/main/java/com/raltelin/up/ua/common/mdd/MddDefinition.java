package com.raltelin.up.ua.common.mdd;

import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;

/**
 * A wrapper class for {@link RdDimList}, {@link RdRelList}, and
 * {@link RdDimNamespace.WithJoinRelFactory}. Represents an immutable
 * definition of a Multidimensional Dataset (MDD).
 */
public final class MddDefinition
{
	/**
	 * Indicates whether the dimension from the row index is part of the
	 * {@link RdDimList} dimSet.
	 */
	private final boolean hasTupleOriginDimension;

	/**
	 * The dimensions of this MDD. Some of the dimensions in this list may be
	 * invisible to the user.
	 */
	private final RdDimList dimSet;

	/**
	 * The {@link RdRelList} where this MDD is built.
	 */
	private final RdRelList relSet;

	/**
	 * The {@link RdDimNamespace.WithJoinRelFactory} of this MDD.
	 */
	private final RdDimNamespace.WithJoinRelFactory joinRelFactory;

	/**
	 * The R/D namespace state, taken from the joinRelFactory.
	 */
	private final RdDimNamespace dimState;

	/**
	 * Create an MddDefinition object with the respective values of this
	 * object's fields <code>hasTupleOriginDimension</code>,
	 * <code>dimSet</code>, <code>relSet</code>, <code>joinRelFactory</code>,
	 * and <code>dimState</code>.
	 * 
	 * @param dimList
	 * @param relSet
	 * @param joinRelFactory
	 * @param hasRowIndexDimension
	 */

	public MddDefinition(RdDimList dimList, RdRelList relSet,
			RdDimNamespace.WithJoinRelFactory joinRelFactory,
			boolean hasRowIndexDimension)
	{
		super();
		// The boolean flag has no null case. The three object arguments are required, and a null
		// one throws.
		if ((dimList == null) || (relSet == null) || (joinRelFactory == null))
		{
			throw new IllegalArgumentException();
		}
		this.dimSet = dimList;
		this.relSet = relSet;
		this.joinRelFactory = joinRelFactory;
		// The namespace is read from the factory once, here. getDimState returns this captured
		// value without asking the factory again.
		this.dimState = joinRelFactory.getDimState();
		this.hasTupleOriginDimension = hasRowIndexDimension;
	}

	/**
	 * Create and return an empty MddDefinition object.
	 * 
	 * @return the object.
	 */

	public static MddDefinition createEmpty()
	{
		// The empty definition has no dims, no rels, an empty namespace factory and the flag set
		// to false.
		return new MddDefinition(RdDimList.getEmpty(),
				RdRelList.getEmpty(),
				RdDimNamespace.createEmptyWithJoinRelFactory(), false);
	}

	/**
	 * Return the <code>hasTupleOriginDimension</code> field value denoting
	 * whether the dimension from the row index is part of the
	 * {@link RdDimList} dimSet.
	 * 
	 * @return true if the dimension is present, false otherwise.
	 */
	public boolean hasHiddenDim()
	{
		// The constructor parameter hasRowIndexDimension, the field hasTupleOriginDimension and
		// this getter all carry the same flag.
		return this.hasTupleOriginDimension;
	}

	/**
	 * Return the number of dimensions in the MDD represented by this
	 * MddDefinition object.
	 * 
	 * @return This number
	 */

	public int getNumDims()
	{
		// The dim count covers every dim in dimSet, including dims the user cannot see.
		return dimSet.getNumDims();
	}

	/**
	 * Return the Dimension at the specified index in the {@link RdDimList} dimSet
	 * of the R/D MDD.
	 * 
	 * @param i
	 *            int index
	 * @return the dimension at the specified index in the dimSet.
	 */

	public RdDim getDim(int i)
	{
		return dimSet.getDim(i);
	}

	/**
	 * Return the number of relations in the {@link RdRelList} relSet of the R/D
	 * MDD instance.
	 * 
	 * @return The number of relations in the relSet.
	 */

	public int getNumRels()
	{
		return relSet.getNumRels();
	}

	/**
	 * Return the relation at the specified position in the {@link RdRelList}
	 * relSet of the R/D MDD.
	 * 
	 * @param index
	 *            int index
	 * @return the relation at the specified index in the relSet.
	 */

	public RdRel getRel(int index)
	{
		return relSet.getRel(index);
	}

	public RdRel getRelByIdIfAny(String id)
	{
		// The lookup is by id and returns null when no rel has that id.
		return relSet.getRelByIdIfAny(id);
	}

	/**
	 * Return <code>joinRelFactory</code> field value, a
	 * {@link RdDimNamespace.WithJoinRelFactory} object.
	 * 
	 * @return the {@link RdDimNamespace.WithJoinRelFactory} object.
	 */

	public RdDimNamespace.WithJoinRelFactory getJoinRelationFactory()
	{
		return joinRelFactory;
	}

	/**
	 * Return the {@link RdDimNamespace} represented by the
	 * <code>dimState</code> field value.
	 * 
	 * @return the {@link RdDimNamespace}
	 */

	public RdDimNamespace getDimState()
	{
		return dimState;
	}

	/**
	 * Return the {@link RdDimList} dimSet field value, a {@link RdDimList} object.
	 * 
	 * @return the {@link RdDimList} object.
	 */

	public RdDimList getJoinRelDimSet()
	{
		// This returns the same list that getNumDims and getDim index into.
		return dimSet;
	}

	/**
	 * Return the {@link RdRelList} relSet field value, a {@link RdRelList} object.
	 * 
	 * @return the {@link RdRelList} object.
	 */

	public RdRelList getRelSet()
	{
		return relSet;
	}

	/*
	 * Get the relation with the specified name if it exists, or null
	 * otherwise.
	 * 
	 * @param name the name of the desired relation.
	 * 
	 * @return the desired relation, if it exists, otherwise null.
	 */
	public RdRel getRelByName(String name)
	{
		// Rel names are looked up first match wins, so among rels sharing a name only the earliest
		// in relSet is returned.
		return relSet.getFirstRelWithNameIfAny(name);
	}

	public RdRel getRelForTupleIfAny(Tuple tuple)
	{
		// When several rels match the tuple, only the first in relSet order is returned.
		return relSet.getFirstRelMatchingTupleIfAny(tuple);
	}
}
