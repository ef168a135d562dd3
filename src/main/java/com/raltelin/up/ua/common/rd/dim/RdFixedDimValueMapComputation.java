package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.uam.mdd.IndexedTupleTree;
import com.raltelin.up.uam.mdd.RdDimValueSelUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Expands a requested dimension value map against a tuple set. A specific
 * selection that is not present in the tuple set is replaced by the first
 * value found, and the values reachable under the selections are collected
 * per dimension. The computation is done when this object is created.
 */
public final class RdFixedDimValueMapComputation {
    private final RdTupleSet tupleSet;
    private final RdDimValueSelMap dimValueSelMap;
    private final RdDimValueSetMap.Mutable allowedDimValueSetMap;

    /**
     * nodes holds the subtrees of the level being processed, and next collects the subtrees for
     * the following level. The two lists are swapped after each level.
     */
    private WlArrayList nodes = new WlArrayList(100);

    private WlArrayList next = new WlArrayList(100);

    /**
     * Creates this temporary value map and performs the computation
     * immediately.
     *
     * @param tupleSet The tuple set to expand against.
     * @param relSet The rel set whose dims form the domain of the maps.
     * @param requestedDimValueMap The dim value map to be expanded.
     */
    public RdFixedDimValueMapComputation(
        RdTupleSet tupleSet,
        RdRelList relSet,
        RdDimValueMap.ReadOnly requestedDimValueMap) {
        if (tupleSet == null || relSet == null || requestedDimValueMap == null) {
            throw new IllegalArgumentException();
        }

        this.tupleSet = tupleSet;

        final RdDimList dimList = relSet.getDimList();

        dimValueSelMap = new RdDimValueSelMap(dimList);
        // The domain comes from relSet's dims, and the starting selections come from the requested
        // map.
        dimValueSelMap.setAllDimValueSels(requestedDimValueMap);

        allowedDimValueSetMap = new RdDimValueSetMap.Mutable(dimList);

        // With an empty tuple set, all selections are cleared and every allowed value set stays
        // empty.
        if (tupleSet.getIsEmpty()) {
            // Oops, we got nothing.
            dimValueSelMap.setAllDimValueSelsToNoValue();
        } else {
            //Now we traverse the tuple tree level by level, starting at the root.
            final IndexedTupleTree.Subtree rootNode =
                tupleSet.createRootTupleTreeNodeOrThrowIfEmpty();

            nodes.add(rootNode);

            final RdDimList tupleSetDimList =
                tupleSet.getJoinRelDimList();

            // One tree level is processed per dim of the tuple set's join relation, in that list's
            // order.
            for (int level = 0, numDims = tupleSetDimList.getNumDims(); level < numDims;
                ++level) {
                final RdDim curDim =
                    tupleSetDimList.getDim(level);
                select(curDim, level == numDims - 1);
            }
        }
    }

    /**
     * Returns the requested dim value map, with selections not found in the
     * tuple set replaced by values that were found.
     * @return A read-only value map of the dims that have a selection.
     */
    public RdDimValueMap.ReadOnly getBroadenedDimValueMap() {
        return dimValueSelMap.createReadOnlyDimValueMap();
    }

    /**
     * Returns the values per dim that were reached in the tuple set under
     * the selections.
     */
    public RdDimValueSetMap getAllowedDimValueSetMap() {
        return allowedDimValueSetMap.toDimValueSetMap();
    }

    /**
     * Applies the selection of <code>curDim</code> to the current level of
     * nodes and moves on to the next level.
     * @param curDim the dimension of the current tree level
     * @param isLastDim whether this is the last level of the tree
     */
    private void select(
        final RdDim curDim,
        final boolean isLastDim) {
        int selVal = dimValueSelMap.getDimValueSel(curDim);
        // Only a specific selection can be missing from the tree. Other selections are kept as
        // they are.
        if (RdDimValueSelUtils.getIsSpecifecSelection(selVal)) {
            //Check whether any node at this level has the selected value.
            boolean valueSelected = false;
            final int numTotalNodes = nodes.getSize();
            for (int n = 0; n < numTotalNodes; ++n) {
                final IndexedTupleTree.Subtree curNode =
                    (IndexedTupleTree.Subtree) nodes.get(n);

                if (curNode.getHasDimValue(selVal)) {
                    valueSelected = true;
                    break;
                }
            }
            if (!valueSelected) {
                // The selection is not present, so take the first value
                // found on any node instead.
                selVal = -1;
                // The first value found on any node replaces the selection. If the level has no
                // nodes, or no node yields a value, the selection becomes -1.
                for (int n = 0; n < numTotalNodes &&
                    selVal == -1; ++n) {
                    final IndexedTupleTree.Subtree curNode =
                        (IndexedTupleTree.Subtree) nodes.get(n);
                    selVal = curNode.getFirstNonNullValue();
                }
                dimValueSelMap.setDimValueSel(curDim, selVal);
            }
        }
        //Collect the allowed values at this level and compute the nodes
        //for the next level.
        addAllowedValues(curDim, isLastDim);
        
        // Swapping reuses both lists. next is emptied so that it is ready to collect the following
        // level.
        final WlArrayList temp = nodes;
        nodes = next;
        next = temp;
        next.clear();
    }

    private void addAllowedValues(final RdDim curDim,
        final boolean isLastDim) {
        final int numNodes = nodes.getSize();
        // Every value of every current node is recorded, including values other than the
        // selection. The selection only limits which subtrees are followed.
        for (int i = 0; i < numNodes; ++i) {
            final IndexedTupleTree.Subtree node =
                (IndexedTupleTree.Subtree) nodes.get(i);
            //Only subtrees under the selected value (or all subtrees if
            //there is no selection) are followed to the next level.
            final int prefVal = dimValueSelMap.getDimValueSel(curDim);

            node.
                resetIterator(-2,
                false);

            while (node.hasNext()) {
                final int currentDimValue = node.getCurrentDimValue();
                // Values of -1 are not recorded. Allowed values are recorded only for dims in
                // relSet's dim list.
                if (currentDimValue != -1 &&
                    allowedDimValueSetMap.getDimSet().
                    getContainsDim(curDim)) {
                    allowedDimValueSetMap.
                        addDimValue(curDim, currentDimValue);
                }

                if (isLastDim) {
                    // On the last level there is no next level, so this call only advances the
                    // iterator.
                    node.getCurrentTupleValueIdAndAdvance();
                } else {
                    // A new subtree object is made for every child, including children that are
                    // not kept, because getCurrentSubtreeAndAdvance also advances the iterator.
                    final IndexedTupleTree.Subtree nextSubtree =
                        tupleSet.createRootTupleTreeNodeOrThrowIfEmpty();

                    node.getCurrentSubtreeAndAdvance(nextSubtree);
                    // With no selection (-1) every child is followed. Otherwise only the child
                    // under the selected value is followed.
                    if (prefVal == -1 || currentDimValue == prefVal) {
                        final IndexedTupleTree.Subtree nextInnerNode =
                            nextSubtree;
                        next.add(nextInnerNode);
                    }
                }
            }
        }
    }
}
