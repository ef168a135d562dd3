/*
 * Flattens a tree of IndexedHash nodes into one int array plus a store of deduplicated value
 * strings, and walks that array through Subtree cursors. The first constructor lists source nodes
 * depth-first and lays each node out as a child count, its sorted keys, then one reference per
 * child, resolving nested nodes through a node-to-index map. A positive reference is the offset of
 * a child node; a negative one, -(4n+1) for the n-th leaf, names a value whose text sits in the
 * concatenated string and whose start, length and format sit in four ints. A Subtree holds a
 * movable offset and iterator state, and only reads the shared array.
 */
package com.raltelin.up.uam.mdd;

import com.raltelin.up.uam.data.ModifiedValue;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.util.collection.IntEnumeration;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Instances of this class are immutable.
 */
public final class IndexedTupleTree {

  public static final String EL__TUPLE_TREE = "tupleTree";
  public static final String EL__TUPLE_TREE_INDICES = "tupleTreeIndices";
  public static final String EL__TUPLE_VALUE_REFS = "tupleValueRefs";
  public static final String EL__TUPLE_VALUES_STRING = "tupleValuesString";

  public static final String ATT__LENGTH = "length";

  /**
   * Each child costs one key int and one reference int, on top of the node's single count int.
   */
  private static final int NUM_TREE_INTS_PER_CHILD = 2;

  /**
   * Layout per node at offset o with n children: [o]=n, [o+1..o+n]=sorted keys,
   * [o+n+1..o+2n]=child references. The root is at 0, and nested nodes get positive offsets
   * because they follow their parent in depth-first order.
   */
  final int[] treeInts;

  private final OptimizedTupleValueStore tupleValueStore;

  public IndexedTupleTree(IndexedHash rootSrcNode) {
    // Create a depth-first list of source nodes.
    IndexedHash[] srcNodes = createSrcNodeArray(rootSrcNode);
    // Maps each source node to its depth-first position, so a nested node found as a value can be
    // turned into its offset.
    J2meHashMap srcNodeToIndexMap = new J2meHashMap();
    int i;
    for (i = 0; i < srcNodes.length; ++i) {
      srcNodeToIndexMap.put(srcNodes[i], new Integer(i));
    }

    // Compute the offset in the tree ints for each destination node.
    int[] destNodeOffsets = computeDestNodeOffsets(srcNodes);

    // Allocate the tree ints.
    int numTreeInts = computeNumTreeInts(srcNodes, destNodeOffsets);
    this.treeInts = new int[numTreeInts];

    // Insert the tuples in the destination.
    int tupleValueCounter = 0;
    // Identical value strings share one start index, so each distinct string is appended only
    // once.
    J2meHashMap tupleValueToConcatStartIndex = new J2meHashMap();
    StringBuffer concatenatedValues = new StringBuffer();
    // List of TupleValueRef's.
    WlArrayList tupleValueRefList = new WlArrayList(100);

    for (int srcNodeIndex = 0; srcNodeIndex < srcNodes.length; ++srcNodeIndex) {
      IndexedHash srcNode = srcNodes[srcNodeIndex];
      int destNodeOffset = destNodeOffsets[srcNodeIndex];
      // Sorting lets Subtree locate a key by binary search over the node's key range.
      int[] keys = computeSortedKeysArray(srcNode);

      // Initialize the number of children.
      treeInts[destNodeOffset] = srcNode.size();

      int childRef;
      for (int key = 0; key < keys.length; ++key) {
        // Insert the key.
        treeInts[destNodeOffset + 1 + key] = keys[key];
        // Insert the child reference.
        Object val = srcNode.get(srcNode.getDimValue(keys[key]));
        // Nested nodes become positive offsets; any other value is treated as a leaf, either a
        // plain String or a ModifiedValue carrying a format code.
        if (val instanceof IndexedHash) {
          Integer childSrcNodeIndexObj = (Integer) srcNodeToIndexMap.get(val);
          if (childSrcNodeIndexObj == null) {
            throw new IllegalStateException("Inconsistent index.");
          }
          int childSrcNodeIndex = childSrcNodeIndexObj.intValue();
          childRef = destNodeOffsets[childSrcNodeIndex];
        } else {
          TupleValueRef tupleValRef;
          // The value is a tuple value.  Append it to the concatenated strings.
          if (val instanceof String) {
            String tval = (String) val;
            int valIndex = addTupleValueToConcatenation(tval, tupleValueToConcatStartIndex, 
                concatenatedValues);
            tupleValRef = new TupleValueRef(valIndex, tval.length());
          } else {
            ModifiedValue mval = (ModifiedValue) val;
            String tval = mval.toString();
            int valIndex = addTupleValueToConcatenation(tval, tupleValueToConcatStartIndex, 
                concatenatedValues);
            tupleValRef = new TupleValueRef(valIndex, tval.length(), mval.getFormatting());
          }
          tupleValueRefList.add(tupleValRef);
          // Leaf n gets reference -(4n+1): n=0 gives -1, n=2 gives -9. Negating and subtracting
          // one yields 4n, the start of its four ints in the value-reference array.
          childRef = -(tupleValueCounter * 4 + 1);
          ++tupleValueCounter;
        }
        // References follow all keys, so child k's reference sits n slots after its key.
        treeInts[destNodeOffset + 1 + key + keys.length] = childRef;
      }
    }

    // Create the tuple value references array (4 ints per reference).
    int[] tupleValRefs = new int[tupleValueRefList.getSize() * 4];
    for (i = 0; i < tupleValueRefList.getSize(); ++i) {
      TupleValueRef tupleValRef = (TupleValueRef) tupleValueRefList.get(i);
      int pos = i * 4;
      // The order start, length, format indicator, format code matches the reads in
      // OptimizedTupleValueStore.getTupleValue.
      tupleValRefs[pos] = tupleValRef.getValueStartIndex();
      tupleValRefs[pos + 1] = tupleValRef.getValueLength();
      tupleValRefs[pos + 2] = tupleValRef.getFormatIndicator();
      tupleValRefs[pos + 3] = tupleValRef.getFormatCode();
    }
    
    this.tupleValueStore = new OptimizedTupleValueStore(tupleValRefs, concatenatedValues.toString());
  }

  /**
   * Rebuilds a tree from arrays laid out as the first constructor produces them; the arrays are
   * kept as given.
   */
  public IndexedTupleTree(int[] treeInts,
                          String concatenatedTupleValues,
                          int[] tupleValueRefs) {
    this.treeInts = treeInts;
    this.tupleValueStore = new OptimizedTupleValueStore(tupleValueRefs, concatenatedTupleValues);
  }

  public static final IndexedTupleTree createEmpty() {
    // A zero-length int array is what isEmpty tests and what createRootSubtree rejects.
    return new IndexedTupleTree(new int[0], "", new int[0]);
  }

  public boolean isEmpty() {
    return treeInts.length == 0;
  }

  /**
   * The root node always starts at offset 0.
   */
  public Subtree createRootSubtree() {
    if (isEmpty()) {
      throw new IllegalArgumentException("Cannot create subtree for empty tuple tree.");
    }
    return new Subtree(0);
  }

  /**
   * Returns the internal array itself, the same one all Subtree cursors read.
   */
  public int[] getTreeInts() {
    return treeInts;
  }

  OptimizedTupleValueStore getTupleValueStore() {
    return tupleValueStore;
  }

  /**
   * tupleValueId is the positive form 4n+1 returned by the Subtree lookups; it is negated back
   * into a reference for the store.
   */
  public final void getLeafValueFromTupleValueId(int tupleValueId, UaFormattedValue formattedValue) {
    if (tupleValueId <= 0) {
      throw new IllegalArgumentException();
    }
    int negativeTupleValueIndex = -tupleValueId;
    tupleValueStore.getTupleValue(negativeTupleValueIndex, formattedValue);
  }

  /**
   * All internal members of this class will reference this array by including an offset into the 
   * array.
   */
  public final class Subtree {

    final IndexedTupleTree tree = IndexedTupleTree.this;
    /**
     * Offset of this node's count int; reinitialize changes it, so one Subtree can be reused as a
     * cursor moving down the tree.
     */
    private int tupleTreeOffset;

    /**
     * Selection given to resetIterator: ALL_DIM_VALUES or one specific dimension value.
     */
    private int filter;
    private boolean skipNullDimValue;
    /**
     * Index of the current child; -1 until resetIterator, and equal to the child count once the
     * walk is over.
     */
    private int iterChildIndex = -1;

    Subtree(int tupleTreeOffset) {
      this.tupleTreeOffset = tupleTreeOffset;
    }


    /**
     * Must be called before hasNext or the get-and-advance methods, because reinitialize leaves
     * the index at -1.
     */
    public final void resetIterator(int filter, boolean skipNullDimVal) {
      this.filter = filter;
      this.skipNullDimValue = skipNullDimVal;
      
      this.iterChildIndex = 0;
      
      // All values: walk children in key order, stepping past child 0 when it is the no-value
      // child and nulls are skipped; its key is 0, so among non-negative keys it sorts first.
      if (filter == RdDimValueSelUtils.ALL_DIM_VALUES) {
        iterChildIndex = 0;
        if (skipNullDimVal && getCurrentDimValue() == RdDimValueSelUtils.NO_DIM_VALUE) {
          ++iterChildIndex;
        }
      } else {
        // Specific value: start at its child if present. Otherwise fall back to child 0 when that
        // is the no-value child and nulls are not skipped, else start exhausted at the child
        // count.
        iterChildIndex = findKeyOffsetInTreeInts(filter) - (tupleTreeOffset + 1);
        if (iterChildIndex < 0) {
          iterChildIndex = skipNullDimValue ||
                           tree.treeInts[tupleTreeOffset] <= 0 ||
                           getChildDimValue(0) != RdDimValueSelUtils.NO_DIM_VALUE ?
                           tree.treeInts[tupleTreeOffset] : 0;
        }
      }
    }

    public final boolean hasNext() {
      return iterChildIndex >= 0 && iterChildIndex < tree.treeInts[tupleTreeOffset];
    }

    public final void getCurrentSubtreeAndAdvance(Subtree subtreeToUpdate) {
      if ((iterChildIndex < 0) || (iterChildIndex >= tree.treeInts[tupleTreeOffset])) {
        throw new IllegalStateException("Invalid call to get child value reference.");
      }
      
      // Only a positive reference is a child node offset; zero or below means a leaf.
      int resultIndex = getChildValueRef(iterChildIndex);
      if (resultIndex <= 0) {
        throw new RuntimeException("Attempt to get subtree of indexed tuple tree, but a tuple " +
                                   "value was found instead.");
      }
      // The passed Subtree is moved rather than a new one created, and its iterator is cleared, so
      // the caller must reset it before iterating.
      subtreeToUpdate.reinitialize(resultIndex);
      advanceIterChildIndex();
    }

    public final int getCurrentTupleValueIdAndAdvance() {
      if ((iterChildIndex < 0) || (iterChildIndex >= tree.treeInts[tupleTreeOffset])) {
        throw new IllegalStateException("Invalid call to get child value reference.");
      }
      int negativeTupleValueIndex = getChildValueRef(iterChildIndex);
      if (negativeTupleValueIndex >= 0) {
        throw new RuntimeException("Attempt to get tuple value of indexed tuple tree, but a " +
                                   "subtree was found instead.");
      }
      advanceIterChildIndex();
      // Negating -(4n+1) gives the id 4n+1 that getLeafValueFromTupleValueId accepts.
      int tupleValueId = -negativeTupleValueIndex;
      if (tupleValueId <= 0) {
        throw new RuntimeException();
      }
      return tupleValueId;
    }

    /**
     * Throws IllegalArgumentException when the index is out of range, for example before
     * resetIterator or after the last child.
     */
    public final int getCurrentDimValue() {
      return getChildDimValue(iterChildIndex);
    }

    /**
     * Returns false when no child has exactly dimValueSel; unlike the iterator, there is no
     * fallback to the no-value child.
     */
    public boolean attemptToUpdateSubtreeToChildForDimValueSel(int dimValueSel, 
                                                               Subtree subtreeToUpdate) {
      if (subtreeToUpdate == null) {
        throw new IllegalArgumentException();
      }
    
      boolean updated;
      int childIndexIfAny = findChildIndexIfAnyForDimValueSel(dimValueSel);
      if (childIndexIfAny < 0) {
        updated = false;
      } else {
        int childValueRef = getChildValueRef(childIndexIfAny);
        if (childValueRef < 0) {
          throw new RuntimeException("Attempt to find child which was a subtree, but child was " +
                                     "not a subtree.");
        }
        subtreeToUpdate.reinitialize(childValueRef);
        updated = true;
      }
      return updated;
    }

    /**
     * Returns -1 when no child matches; otherwise the positive id 4n+1.
     */
    public int getTupleValueIdIfAnyForDimValueSel(int dimValueSel) {
      int tupleValueId;
      int childIndexIfAny = findChildIndexIfAnyForDimValueSel(dimValueSel);
      if (childIndexIfAny < 0) {
        tupleValueId = -1;
      } else {
        int childValueRef = getChildValueRef(childIndexIfAny);
        if (childValueRef >= 0) {
          throw new RuntimeException("Attempt to find child which was a tuple value, but child was not a tuple value.");
        }
        tupleValueId = -childValueRef;
      }      
      return tupleValueId;
    }

    public boolean getHasDimValue(int dimValue) {
      return findKeyOffsetInTreeInts(dimValue) >= 0;
    }

    /**
     * @return first non null dimension value, or RdDimValueSelUtils.NO_DIM_VALUE if
     *  all dimension values are RdDimValueSelUtils.NO_DIM_VALUE.
     */
    public int getFirstNonNullValue() {
      int result = RdDimValueSelUtils.NO_DIM_VALUE;
      for (int i = 0; i < tree.treeInts[tupleTreeOffset]; ++i) {
        int childDimValue = getChildDimValue(i);
        if (childDimValue != RdDimValueSelUtils.NO_DIM_VALUE) {
          result = childDimValue;
          break;
        }
      }
      return result;
    }

    public void reinitializeToReferenceRoot() {
      reinitialize(0);
    }

    private void advanceIterChildIndex() {
      // With a specific filter at most two children are visited: the matched one, then child 0 if
      // it is the no-value child, nulls are not skipped and the match was not child 0 already.
      // Every other case jumps to the child count, ending the walk.
      iterChildIndex = (filter == RdDimValueSelUtils.ALL_DIM_VALUES ? 
                        iterChildIndex + 1 : 
                        (skipNullDimValue || 
                         iterChildIndex == 0 || 
                         getChildDimValue(0) != RdDimValueSelUtils.NO_DIM_VALUE) ?
                        tree.treeInts[tupleTreeOffset] :
                        0);
    }

    /**
     * Turns an absolute key offset into a child index; a node at offset 10 with the key found at
     * 12 gives child 1.
     */
    private int findChildIndexIfAnyForDimValueSel(int dimValueSel) {
      int keyOffsetInTreeInts = findKeyOffsetInTreeInts(dimValueSel);
      return (keyOffsetInTreeInts >= 0 ? 
              keyOffsetInTreeInts - (tupleTreeOffset + 1) :
              -1);
    }
    
    private int findKeyOffsetInTreeInts(int dimValue) {
      // Keys hold dimension value plus one, so NO_DIM_VALUE (-1) is stored as 0; the range covers
      // exactly this node's keys at offset+1 through offset+n.
      return MddCollectionUtils.intBinarySearch(
          tree.treeInts, 
          dimValue + 1, 
          tupleTreeOffset + 1, 
          tupleTreeOffset + tree.treeInts[tupleTreeOffset]);
    }

    // Returns RdDimValueSelUtils.NO_DIM_VALUE for no value
    private int getChildDimValue(int childIndex) {
      if (childIndex < 0 || childIndex >= tree.treeInts[tupleTreeOffset]) {
        throw new IllegalArgumentException("Child index " + childIndex + "out of bounds.");
      }
      // Undoes the plus-one key encoding.
      return tree.treeInts[tupleTreeOffset + 1 + childIndex] - 1;
    }

    private int getRelChildValueIndex(int childIndex) {
      if (childIndex < 0 || childIndex >= tree.treeInts[tupleTreeOffset]) {
        throw new IllegalArgumentException("Child index " + childIndex + "out of bounds.");
      }
      // Relative to offset+1, references start n slots after the keys; child 1 of a 3-child node
      // is read at offset+1+4.
      return tree.treeInts[tupleTreeOffset] + childIndex;
    }

    private int getChildValueRef(int childIndex) {
      return tree.treeInts[tupleTreeOffset + 1 + getRelChildValueIndex(childIndex)];
    }

    /**
     * Clears iterator state, so a moved cursor must be reset before it iterates the new node.
     */
    private Subtree reinitialize(int tupleTreeOffset) {
      this.tupleTreeOffset = tupleTreeOffset;
      this.filter = 0;
      this.skipNullDimValue = false;
      this.iterChildIndex = -1;
      return this;
    }

  }


  /**
   * Collects nodes in depth-first pre-order, so each node precedes its descendants and child
   * offsets always exceed their parent's.
   */
  private IndexedHash[] createSrcNodeArray(IndexedHash root) {
    WlArrayList srcNodes= new WlArrayList(100);
    addSrcNodeDescendantsToList(root, srcNodes);
    return (IndexedHash[]) srcNodes.toArray(new IndexedHash[srcNodes.getSize()]);
  }

  private void addSrcNodeDescendantsToList(IndexedHash srcNode, WlArrayList srcNodeList) {
    srcNodeList.add(srcNode);
    // -2 is the value of RdDimValueSelUtils.ALL_DIM_VALUES; only nested IndexedHash children are
    // recursed into, leaf values are passed over here.
    srcNode.resetIterator(-2, false);
    while (srcNode.hasNext()) {
      Object childObj = srcNode.next();
      if (childObj instanceof IndexedHash) {
        addSrcNodeDescendantsToList((IndexedHash) childObj, srcNodeList);
      }
    }
  }

  private int[] computeDestNodeOffsets(IndexedHash[] srcNodes) {
    int[] offsets = new int[srcNodes.length];
    int currOffset = 0;
    for (int i = 0; i < srcNodes.length; ++i) {
      offsets[i] = currOffset;
      // Example: nodes with 2, 0 and 1 children get offsets 0, 5 and 6.
      currOffset += 1 + srcNodes[i].size() * NUM_TREE_INTS_PER_CHILD;
    }
    return offsets;
  }

  private int computeNumTreeInts(IndexedHash[] srcNodes, int[] destNodeOffsets) {
    // Total size is the last node's offset plus its own 1+2n ints; the list always holds at least
    // the root. With child counts 2, 0 and 1 this gives 6+3=9.
    return destNodeOffsets[destNodeOffsets.length - 1] + 
           1 + 
           srcNodes[srcNodes.length - 1].size() * NUM_TREE_INTS_PER_CHILD;
  }

  private int[] computeSortedKeysArray(IndexedHash srcNode) {
    int[] result = new int[srcNode.size()];
    IntEnumeration keys = srcNode.keys();
    // Expects keys() to yield exactly size() entries, the length of result.
    for (int i = 0; keys.hasMoreElements(); ++i) {
      result[i] = keys.nextElement();
    }
    MddCollectionUtils.intSort(result);
    return result;
  }

  private int addTupleValueToConcatenation(String tupleVal,
                                           J2meHashMap tupleValueToConcatStartIndex,
                                           StringBuffer concatenatedValues) {
    int startIndex;
    Integer startIndexIfAny = (Integer) tupleValueToConcatStartIndex.get(tupleVal);
    if (startIndexIfAny != null) {
      startIndex = startIndexIfAny.intValue();
    } else {
      // Start index counts characters in the concatenation built so far.
      startIndex = concatenatedValues.length();
      concatenatedValues.append(tupleVal);
      tupleValueToConcatStartIndex.put(tupleVal, new Integer(startIndex));
    }
    return startIndex;
  }


  /**
   * Builder-side record of one leaf, later flattened into four ints per value.
   */
  private static final class TupleValueRef {

    // Value length is in characters.
    private final int valueStartIndex;
    private final int valueLength;
    private final int formatIndicator;
    private final int formatCode;

    private TupleValueRef(int valueStartIndex, int valueLength) {
      this.valueStartIndex = valueStartIndex;
      this.valueLength = valueLength;
      // -1 marks a plain value, which getTupleValue passes to the single-argument
      // setValueAndFormat.
      this.formatIndicator = -1;
      this.formatCode = 0;
    }

    private TupleValueRef(int valueStartIndex, int valueLength, int formatCode) {
      this.valueStartIndex = valueStartIndex;
      this.valueLength = valueLength;
      // -2 marks a ModifiedValue, whose format code later yields emphasis and color.
      this.formatIndicator = -2;
      this.formatCode = formatCode;
    }

    public int getValueStartIndex() {
      return valueStartIndex;
    }

    public int getValueLength() {
      return valueLength;
    }

    public int getFormatIndicator() {
      return formatIndicator;
    }

    public int getFormatCode() {
      return formatCode;
    }

  }


  /**
   * Instances of this class are immutable.
   */
  static final class OptimizedTupleValueStore {

    /**
     * Four ints per leaf: start, length, format indicator, format code; the code is read only for
     * indicator -2.
     */
    private final int[] tupleValueRefs;
    private final String concatenatedTupleValues;

    OptimizedTupleValueStore(int[] tupleValueRefs,
                             String concatenatedTupleValues) {
      this.tupleValueRefs = tupleValueRefs;
      this.concatenatedTupleValues = concatenatedTupleValues;
    }

    public void getTupleValue(int negativeIndex, UaFormattedValue formattedValue) {
      if (negativeIndex >= 0) {
        throw new IllegalArgumentException();
      }
      // Turns reference -(4n+1) into 4n; -5 becomes 4, the start of the second leaf's ints.
      int index = (-negativeIndex) - 1;
      
      // Value start index is in characters.
      int valStart = tupleValueRefs[index];
      int valLength = tupleValueRefs[index + 1];
      int formatIndicator = tupleValueRefs[index + 2];

      String value = concatenatedTupleValues.substring(valStart, valStart + valLength);
      switch (formatIndicator) {
        case -1 :
          formattedValue.setValueAndFormat(value);
          break;
        case -2 :
          int formatCode = tupleValueRefs[index + 3];
          boolean isEmphasized = ModifiedValue.getIsEmphasizedFromFormatCode(formatCode);
          int color = ModifiedValue.getColorFromFormatCode(formatCode);
          formattedValue.setValueAndFormat(value, isEmphasized, color);
          break;
        default :
          throw new IllegalStateException("Unknown format indicator (" + formatIndicator + ").");
      }
    }

    int[] getTupleValueRefs() {
      return tupleValueRefs;
    }

    String getConcatenatedTupleValues() {
      return concatenatedTupleValues;
    }

  }
}
