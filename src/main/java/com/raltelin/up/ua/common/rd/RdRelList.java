/*
 * Represents an immutable set of relations from one namespace, kept in two forms: an array of the
 * rels in namespace order, and an array mapping each namespace index to that rel's position in the
 * first array, or -1 when it is absent. The factory methods validate their input and build the
 * mapping. The private constructor checks the mapping and uses it to fetch the rels from the
 * namespace and union their dims. Membership tests read the mapping directly. Union, intersection
 * and complement walk both mappings index by index to build a new one, and empty results reuse a
 * shared empty instance.
 */
package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.mdd.Tuple;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;

public final class RdRelList {
    /**
     * Predicate used by getRelsSatisfying; returning true keeps the rel.
     */
    public static interface Filter {
        public boolean getIncludeRel(RdRel rel);
    }

    private static final RdRelList EMPTY = new RdRelList();
    private static final int SET_OP__UNION = 0;
    private static final int SET_OP__INTERSECTION = 1;
    private static final int SET_OP__COMPLEMENT_WITH_RESPECT_TO = 2;
    
    /**
     * Indexed by a rel's index in the namespace and holds its position in rels, or -1. Its length
     * is the namespace's rel count, except in the empty list, where it is zero, which is why
     * lookups check bounds first.
     */
    private final int[] relIndexIfIncludedsByIndexInNs;
    private final RdRel[] rels;

    /**
     * Union of the dim lists of all rels, computed once in the constructor.
     */
    private final RdDimList dimSet;

    public static RdRelList getEmpty() { return EMPTY; }

    /**
     * Rejects a null array, null elements, or rels from more than one namespace. Duplicates
     * collapse, and the result is ordered by namespace index, not input order: rels at namespace
     * indices 3, 1, 3 in a namespace of 4 give the mapping [-1, 0, -1, 1]. An empty array yields
     * the shared empty list.
     */
    public static RdRelList fromRelArray(RdRel[] rels) {
        if (rels == null || J2meArrayUtils.containsNull(rels)) {
            throw new IllegalArgumentException();
        }
        
        int numRels = rels.length;

        if (numRels > 0) {
            RdDimNamespace rdNamespace = rels[0].getRdNamespace();
            for (int i = 1; i < numRels; ++i) {
                if (!rdNamespace.getIsSameAs(rels[i].getRdNamespace())) {
                    throw new IllegalArgumentException();
                }
            }
    
            final int numRelsInNs = rdNamespace.getNumRelsInNs();
            
            int[] indicesByIndexInNs = new int[numRelsInNs];
            J2meArrayUtils.fillInt(indicesByIndexInNs, -1);

            // Mark included rels first, then number them in namespace order.
            for (int i = 0; i < numRels; ++i) {
                // Any non-negative marker works here, since the real positions are assigned by the
                // next loop.
                indicesByIndexInNs[rels[i].getIndexInNs()] = 1;
            }

            int distinctRelCount = 0;
            for (int i = 0; i < numRelsInNs; ++i) {
                if (indicesByIndexInNs[i] >= 0) {
                    indicesByIndexInNs[i] = distinctRelCount++;
                }
            }

            return new RdRelList(rdNamespace, indicesByIndexInNs);
        }
        else {
            return EMPTY;
        }
    }
    /**
     * Converts the list to an array and applies the same checks as fromRelArray.
     */
    public static RdRelList fromRelList(WlArrayList relList) {
        return fromRelArray((RdRel[]) relList.toArray(new RdRel[relList.getSize()]));
    }
    public static RdRelList fromRel(RdRel rel) {
        return fromRelArray(new RdRel[] { rel });
    }

    public int getNumRels() { return rels.length; }
    public boolean getIsEmpty() { return rels.length <= 0; }

    public RdRel getRel(int indexInList) { return rels[indexInList]; }
    /**
     * Returns the rel's position in this list, or -1. A null rel gives -1, but a rel from another
     * namespace throws unless this list is empty. The bounds check covers the empty list, whose
     * mapping has length zero.
     */
    public int getIndexInListIfAny(RdRel relIfAny) {
        if (relIfAny == null) { return -1; }

        validateCompatibilityWith(relIfAny);

        
        final int indexInNs = relIfAny.getIndexInNs();
        return (indexInNs >= relIndexIfIncludedsByIndexInNs.length) ?
            -1 :
            relIndexIfIncludedsByIndexInNs[indexInNs];
    }
    /**
     * Linear scan comparing names through ObjectUtil.refEquals; returns the first match's
     * position, or -1.
     */
    public int getIndexInListIfAny(final String relName) {
        for (int i = 0; i < rels.length; ++i) {
            if (ObjectUtil.refEquals(relName, rels[i].getName())) {
                return i;
            }
        }

        return -1;
    }
    public boolean getContainsRel(RdRel relIfAny) { return getIndexInListIfAny(relIfAny) >= 0; }
    
    public String[] getRelNames() {
        String[] relNames = new String[rels.length];
        for (int i = 0; i < rels.length; ++i) {
            relNames[i] = rels[i].getName();
        }
        return relNames;
    }

    public J2meHashSet getRelIdsSet() {
        J2meHashSet relationIdSet = new J2meHashSet();
        for (int relidx = 0; relidx < getNumRels(); relidx++) {
            relationIdSet.add(getRel(relidx).getId());
        }
        return relationIdSet;
    }

    /**
     * Resolves the id through the namespace of the first rel, then keeps the result only if this
     * list contains it. A null id or an empty list gives null.
     */
    public RdRel getRelByIdIfAny(String relIdIfAny) {
        RdRel relIfAny = null;
        
        if (relIdIfAny != null) {
            RdDimNamespace namespace = getRdNamespaceIfNonEmpty();
            if (namespace != null) {
                relIfAny = namespace.getRelIfAnyById(relIdIfAny);
                if (!getContainsRel(relIfAny)) {
                    relIfAny = null;
                }
            }
        }
        
        return relIfAny;
    }
    /**
     * Unlike getIndexInListIfAny(String), this compares names with equals and returns the rel
     * itself.
     */
    public RdRel getFirstRelWithNameIfAny(final String relName) {
        RdRel rel;
        for (int i = 0; i < rels.length; ++i) {
            if ((rel = rels[i]).getName().equals(relName)) {
                return rel;
            }
        }
        
        return null;
    }
    
    /**
     * Checks rels in namespace order, so the first match is the one with the lowest namespace
     * index.
     */
    public RdRel getFirstRelMatchingTupleIfAny(Tuple tuple) {
        RdRel rel;
        for (int i = 0; i < rels.length; ++i) {
            if (tuple.getMatchesRel((rel = rels[i]))) {
                return rel;
            }
        }
        
        return null;
    }
    public boolean getContainsRelMatchingTuple(Tuple tuple) { return getFirstRelMatchingTupleIfAny(tuple) != null; }
    
    public RdDimList getDimList() { return dimSet; }
    public boolean getContainsRelWithDim(RdDim dim) { return dimSet.getContainsDim(dim); }

    public RdRelList getUnionWith(RdRelList other) { return getResultOfSetOp(SET_OP__UNION, other); }
    public RdRelList getIntersectionWith(RdRelList other) { return getResultOfSetOp(SET_OP__INTERSECTION, other); }

    /**
     * This returns the rel list consisting of elements of the
     * param that are not in this rel list.
     */
    public RdRelList getComplementWithRespectTo(RdRelList other) { return getResultOfSetOp(SET_OP__COMPLEMENT_WITH_RESPECT_TO, other); }
    
    /**
     * Keeps only the rels whose own dims all lie in the given list; the parameter hides the dimSet
     * field. Returns this same instance when every rel qualifies, and the shared empty list when
     * none do.
     */
    public RdRelList getSubsetWithAllDimsIn(RdDimList dimSet) {
        RdRelList list = this;
        
        WlArrayList relList = new WlArrayList(rels.length);

        for (int i = 0; i < rels.length; ++i) {
            RdRel rel = rels[i];
            RdDimList relDimSet = rel.getRelDimList();
            if (relDimSet.getIsSubsetOf(dimSet)) {
                relList.add(rel);
            }
        }
        
        int numMatchingRels = relList.getSize();
        return (numMatchingRels == rels.length) ?
            list :
            ((numMatchingRels <= 0) ?
                EMPTY :
                fromRelList(relList));
    }
    /**
     * Same shape as getSubsetWithAllDimsIn, but keeps the rels that share at least one dim with
     * the given list.
     */
    public RdRelList getSubsetContainingAtLeastOneDimIn(RdDimList dimSet) {
        RdRelList list = this;
        
        WlArrayList relList = new WlArrayList(rels.length);

        for (int i = 0; i < rels.length; ++i) {
            RdRel rel = rels[i];
            RdDimList relDimSet = rel.getRelDimList();
            if (relDimSet.getHasNonEmptyIntersectionWith(dimSet)) {
                relList.add(rel);
            }
        }
        
        int numMatchingRels = relList.getSize();
        return (numMatchingRels == rels.length) ?
            list :
            ((numMatchingRels <= 0) ?
                EMPTY :
                fromRelList(relList));
    }
    
    /**
     * Unlike the subset methods, this always builds a new list through fromRelList, even when
     * every rel passes. If no rel passes, the result is the empty list.
     */
    public RdRelList getRelsSatisfying(Filter filter) {
        WlArrayList relList = new WlArrayList(rels.length);
        for (int i = 0; i < rels.length; ++i) {
        	RdRel rel = rels[i];
            if (filter.getIncludeRel(rel)) {
                relList.add(rel);
            }
        }
        return RdRelList.fromRelList(relList);
    }

    /**
     * Because rels is always in namespace order, the order of input given to the factory methods
     * does not change this comparison, equals or hashCode.
     */
    public boolean getIsSameAs(RdRelList other) { return J2meArrayUtils.equals(rels, other.rels); }
    /**
     * An empty list is a subset of anything. When other is non-empty, a rel from a different
     * namespace makes getContainsRel throw.
     */
    public boolean getIsSubsetOf(final RdRelList other) {
        for (int i = 0; i < rels.length; ++i) {
            if (!other.getContainsRel(rels[i])) {
                return false;
            }
        }
        return true;
    }
    
    public final String toString() { return J2meArrayUtils.toString(rels); }
    public final int hashCode() { return J2meArrayUtils.hashCode(rels); }
    public final boolean equals(Object o) {
        return (o instanceof RdRelList) &&
            J2meArrayUtils.equals(((RdRelList) o).rels, rels);
    }
    
    /**
     * Builds the shared empty instance with zero-length arrays and an empty dim list.
     */
    private RdRelList() {
        relIndexIfIncludedsByIndexInNs = new int[0];
        rels = new RdRel[0];
        dimSet = RdDimList.getEmpty();
    }
    /**
     * Keeps the given mapping array itself rather than a copy.
     */
    private RdRelList(RdDimNamespace rdNamespace, int[] relIndexIfIncludedsByIndexInNs) {
        if (rdNamespace == null || relIndexIfIncludedsByIndexInNs == null) {
            throw new IllegalArgumentException();
        }
        this.relIndexIfIncludedsByIndexInNs = relIndexIfIncludedsByIndexInNs;

        int relCount = 0;
        for (int indexInNs = 0; indexInNs < relIndexIfIncludedsByIndexInNs.length; ++indexInNs) {
            int relIndexIfIncluded = relIndexIfIncludedsByIndexInNs[indexInNs];
            
            if (relIndexIfIncluded < 0) {
                continue;
            }

            // Non-negative entries must read 0, 1, 2 and so on in namespace order, so [-1, 0, -1,
            // 1] passes and [1, -1, 0] throws; this leaves rels without gaps.
            if (relIndexIfIncluded != relCount) {
                throw new IllegalArgumentException();
            }

            ++relCount;
        }

        rels = new RdRel[relCount];
        
        RdDimList rebuiltRdDimList = RdDimList.getEmpty();
        for (int indexInNs = 0; indexInNs < relIndexIfIncludedsByIndexInNs.length; ++indexInNs) {
            int relIndexIfIncluded = relIndexIfIncludedsByIndexInNs[indexInNs];
            
            if (relIndexIfIncluded < 0) {
                continue;
            }

            // Rels are fetched from the namespace by index rather than taken from the caller, and
            // their dims are folded into dimSet.
            RdRel rel = rdNamespace.getRelByIndexInNs(indexInNs);
            rels[relIndexIfIncluded] = rel;
            rebuiltRdDimList = rebuiltRdDimList.getUnionWith(rel.getRelDimList());
        }
        dimSet = rebuiltRdDimList;
    }

    private RdDimNamespace getRdNamespaceIfNonEmpty() { return (rels.length > 0) ? rels[0].getRdNamespace() : null; }
    
    /**
     * Throws for a null rel, or for a rel from a different namespace when this list is non-empty.
     * Returns the rel's namespace for use by the caller.
     */
    private RdDimNamespace validateCompatibilityWith(RdRel other) {
        if (other == null) {
            throw new IllegalArgumentException();
        }

        RdDimNamespace otherNamespace = other.getRdNamespace();

        if (!getIsEmpty()) {
            RdDimNamespace thisNamespace = getRdNamespaceIfNonEmpty();
            if (!otherNamespace.getIsSameAs(thisNamespace)) {
                throw new IllegalArgumentException("Attempt to mix two relations from different namespaces.");
            }
        }

        return otherNamespace;
    }
    
    private RdRelList getResultOfSetOp(int op, RdRelList other) {
        if (other == null) {
            throw new IllegalArgumentException();
        }
        
        final boolean thisIsEmpty = getIsEmpty();
        final boolean otherIsEmpty = other.getIsEmpty();
        
        // With either side empty, no mapping is walked and no namespace check runs. Union returns
        // the other side, intersection returns empty, and complement returns other unless other is
        // empty.
        if (thisIsEmpty || otherIsEmpty) {
            switch (op) {
                case SET_OP__UNION:
                    return otherIsEmpty ? this : other;
                    
                case SET_OP__INTERSECTION:
                    return EMPTY;    

                case SET_OP__COMPLEMENT_WITH_RESPECT_TO:
                    return otherIsEmpty ? EMPTY : other;

                default:
                    throw new IllegalArgumentException();
            }
            
        }

        // Checks that both lists share a namespace, using the first rel of other.
        RdDimNamespace namespace = validateCompatibilityWith(other.rels[0]);
        final int numRelsInNs = namespace.getNumRelsInNs();
        
        int[] newIndicesByIndexInNs = new int[numRelsInNs];

        int includedCount = 0;
        // Example with a namespace of 5 rels, this at indices {1, 3} and other at {3, 4}: union
        // numbers indices 1, 3, 4 as 0, 1, 2; intersection numbers index 3 as 0; complement
        // numbers index 4 as 0, giving [-1, -1, -1, -1, 0].
        for (int indexInNs = 0; indexInNs < numRelsInNs; ++indexInNs) {
            final boolean isInThis = (indexInNs < relIndexIfIncludedsByIndexInNs.length) && (relIndexIfIncludedsByIndexInNs[indexInNs] >= 0);
            final boolean isInOther = (indexInNs < other.relIndexIfIncludedsByIndexInNs.length) && (other.relIndexIfIncludedsByIndexInNs[indexInNs] >= 0);

            boolean doInclude;
            switch (op) {
                case SET_OP__UNION:
                    doInclude = isInThis || isInOther;
                    break;

                case SET_OP__INTERSECTION:
                    doInclude = isInThis && isInOther;
                    break;

                case SET_OP__COMPLEMENT_WITH_RESPECT_TO:
                    doInclude = !isInThis && isInOther;
                    break;

                default:
                    throw new IllegalArgumentException();
            }
            
            if (doInclude) {
                newIndicesByIndexInNs[indexInNs] = includedCount++;
            }
            else {
                newIndicesByIndexInNs[indexInNs] = -1;
            }
        }

        // An intersection with no common rels, or a complement where other adds nothing new, falls
        // back to the shared empty list.
        return (includedCount > 0) ?
            createFromRelIndicesByIndexInNs(namespace, newIndicesByIndexInNs) :
            RdRelList.getEmpty();
    }
    
    /**
     * Requires the mapping to span the whole namespace. A mapping with no included entry yields
     * the shared empty list instead of a new instance.
     */
    private static RdRelList createFromRelIndicesByIndexInNs(RdDimNamespace rdNamespace, int[] indicesByIndexInNs) {
        if (rdNamespace == null) {
            throw new IllegalArgumentException();
        }

        final int numRelsInNs = rdNamespace.getNumRelsInNs();
        if (indicesByIndexInNs.length != numRelsInNs) {
            throw new IllegalArgumentException();
        }

        boolean foundRel = false;
        for (int indexInNs = 0; indexInNs < numRelsInNs; ++indexInNs) {
            if (indicesByIndexInNs[indexInNs] >= 0) {
                foundRel = true;
                break;
            }
        }

        return foundRel ?
            new RdRelList(rdNamespace, indicesByIndexInNs) :
            RdRelList.getEmpty();
    }
}
