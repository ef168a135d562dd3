package com.raltelin.up.ua.common.rd.dim;

import com.raltelin.up.ua.common.mdd.Tuple;
import com.raltelin.up.ua.common.rd.RdRelList;
import com.raltelin.up.ua.common.util.collection.BoundedSortedIntSet;
import com.raltelin.up.uam.data.UaFormattedValue;
import com.raltelin.up.uam.mdd.IndexedHash;
import com.raltelin.up.uam.mdd.IndexedTupleTree;
import com.raltelin.util.collection.WlCollectionFactory;

/** Used to hold a multidimensional SET of tuples. Typically, these tuples
  * represent a chunk of data in the multidimensional cube of all fields
  * of some joined relation.
  */
public final class RdTupleSet
{

	/** Returns a new empty tuple set. */
	public static RdTupleSet createEmpty()
	{
		// An empty dim list and empty tree arrays, so getIsEmpty is true and every iterator is the
		// empty kind.
		return new RdTupleSet( RdDimList.getEmpty(), new IndexedTupleTree( new int[] { }, "", new int[] { }));
	}
	/** Returns a new tuple set constructed from raw integer arrays.
	  * @param joinRelDimList dimensions in this set.
	  * @param treeInts integer data abstractly representing the tree.
	  * @param concatenatedTupleValues the character data of all values in the tree,
	  * concatenated together.
	  * @param tupleValueRefs list of string references into concatenatedTupleValues.
	  */
	public static RdTupleSet createFromInts( RdDimList joinRelDimList,
			int[] treeInts, String concatenatedTupleValues, int[] tupleValueRefs )
	{
		return new RdTupleSet( joinRelDimList, new IndexedTupleTree( treeInts, concatenatedTupleValues, tupleValueRefs ));
	}
	/** Returns a new tuple set constructed from an existing tuple tree.
	  */
	public static RdTupleSet createFromTupleTree( RdDimList joinRelDimList, IndexedTupleTree tupleTree )
	{
		return new RdTupleSet( joinRelDimList, tupleTree );
	}
	/** Private constructor. */
	private RdTupleSet( RdDimList joinRelDimList, IndexedTupleTree tupleTree )
	{
		if ( joinRelDimList == null || tupleTree == null )
		{
			throw new IllegalArgumentException();
		}
		this.joinRelDimList = joinRelDimList;
		this.tupleTree = tupleTree;
	}

	/** If true => empty set.
	  */
	public boolean getIsEmpty() {
		return tupleTree.isEmpty();
	}

	/** Returns the joined relation dim list for the tuple set. */
	public RdDimList getJoinRelDimList()
	{
		return joinRelDimList;
	}
	/** Fills formattedValue with the leaf value stored under the given tuple value id.
	  */
	public void getTupleValueFromTupleValueId(
		int tupleValueId, UaFormattedValue formattedValue
	)
	{
		tupleTree.getLeafValueFromTupleValueId( tupleValueId, formattedValue );
	}
	/** Creates new context that can be used to find tuples in this set.
	  * WARNING: Use context right away and then discard it.  Do not save it, since it may
	  * be reused for other tupel tree searches.
	  */
	public TupleValueSearchContext createTupleValueSearchContext()
	{
		return new TupleValueSearchContext();
	}
	/** Class that holds the information needed to repeatedly search for
	  * tuple values.  WARNING: The search state in here
	  * may or may not be valid between separate TupleValueSearchContext.findTupleValueIdIfAny
	  * calls to different tuple value sets.
	  */
	public final class TupleValueSearchContext
	{
		/** Create search context. */
		private TupleValueSearchContext()
		{
			// The subtree is built once and reused by every search; it stays null only when the
			// tree is empty or has no dims, the same test that findTupleValueIdIfAny checks before
			// touching it.
			final int numDims = joinRelDimList.getNumDims();
			// Build initial subtree node if necessary.
			if ( tupleTree.isEmpty() == false && numDims > 0 )
			{
				subtreeIfNonEmpty = tupleTree.createRootSubtree();
			}
			else
			{
				subtreeIfNonEmpty = null;
			}
		}
		
		/** Returns the tuple value id of the leaf value if any is found in
		  * the tuple set to match tmpDimValueSelMap.  Returns -1 if no such value is found.
		  * @param tmpDimValueSelMap temporary map being reused to hold the current set of dim value sels.
		  */
		public int findTupleValueIdIfAny( RdDimValueSelMap tmpDimValueSelMap )
		{
			int retTupleValueId = -1;
			final int numDims = joinRelDimList.getNumDims();
			if ( tupleTree.isEmpty() == false && numDims > 0 )
			{
				// Initialize context to root subtree.
				subtreeIfNonEmpty.reinitializeToReferenceRoot();
				
				// See if we can descend to a subtree for each tuple value that matches the
				// corresponding dim value sel for each level of the tree.
				for ( int treeLevel = 0 ; treeLevel < numDims - 1; ++treeLevel )
				{
					RdDim dim = joinRelDimList.getDim( treeLevel );
					
					// Try to update subtree to child if possible.
					int dimValueSel = tmpDimValueSelMap.getDimValueSel( dim );
					// The subtree passes itself as the target, so it is moved to the child in
					// place and no new subtree is made per level.
					boolean didFindValueSel = subtreeIfNonEmpty.attemptToUpdateSubtreeToChildForDimValueSel( dimValueSel, subtreeIfNonEmpty );
					if ( didFindValueSel == false ) // If no more child subtrees at this dim code...
					{
						return retTupleValueId; // ... It's safe to bail with -1.
					}
				}
				
				// Once we get here, we have to have a subtree with the right
				// arcs to the correct leaf, so we check the last leaf value.
				RdDim dim = joinRelDimList.getDim( numDims - 1 );
				int dimValueSel = tmpDimValueSelMap.getDimValueSel( dim );
				retTupleValueId = subtreeIfNonEmpty.getTupleValueIdIfAnyForDimValueSel( dimValueSel );
			}
			
			return retTupleValueId;
		}
		// Value of the subtree if non-empty.  Final.
		private final IndexedTupleTree.Subtree subtreeIfNonEmpty;
	}
	/** Abstract class that holds the reference to a tuple set and the ability to iterate
	  * over all tuples in a tuple set that might match a dimensional region in a cube.
	  */
	public abstract class TupleIterator
	{
		/** Returns true if there is another tuple to get. */
		public abstract boolean hasNext();
		/** Moves to the next tuple in the set. */
		public abstract void next();
		/** Returns the current cursor tuple.  If hasNext() returns true, then this will be a usable tuple.
		 * @return This will return the same cursor tuple for any of its subclasses.  However, between calls to
		 * next(), the value for the cursor is not guaranteed to be the same
		 * for all sublcasses in a given implementation.
		  */
		public abstract Tuple getCursorTuple();
		/** If this iterator was created for collecting relation dim values and has
		  * no matching tuples, then this will return an empty RdDimValueSetMap, if it wasn't null.
		  * Otherwise, it will return a map describing the set of dim values
		  * used in the relation.
		  */
		public abstract RdDimValueSetMap getCollectedDimValuesIfCollecting();
	}
	/** Returns a new tuple iterator over the tuples in this set.
	  * @param relSetToInclude relations whose matching tuples are returned.
	  * @param fixedDimValueMap dim values forced by dim indices in all tuples.
	  * @param collectDimValues If true, then data on the set of values in the tuple tree will be collected.
	  * getCollectedDimValuesIfCollecting will then return the dim value map.
	  */
	public TupleIterator createIterator( RdRelList relSetToInclude, RdDimValueMap.ReadOnly fixedDimValueMap, boolean collectDimValues )
	{
		// An empty tree needs its own iterator, because the non-empty iterator's constructor
		// throws on an empty tree.
		return tupleTree.isEmpty() ? (TupleIterator) new EmptyTupleTreeTupleIterator( collectDimValues ) :
									 (TupleIterator) new NonEmptyTupleTreeTupleIterator( relSetToInclude, fixedDimValueMap, collectDimValues );
	}
	/** Returns a new root subtree of the tuple tree; throws if the tree is empty. */
	IndexedTupleTree.Subtree createRootTupleTreeNodeOrThrowIfEmpty()
	{
		if ( tupleTree.isEmpty() )
		{
			throw new RuntimeException( "Attempt to get root node of empty tuple tree." );
		}
		return tupleTree.createRootSubtree();
	}
	// Dimensions of relation containment joined relation tuple set.
	private final RdDimList joinRelDimList;

	/** Tuple iterator that does not find any tuples. */
	private final class EmptyTupleTreeTupleIterator extends TupleIterator
	{
		/** Returns iterator over empty tuple set.
		  */
		private EmptyTupleTreeTupleIterator( boolean collectDimValues )
		{
			cursorTuple = new Tuple( outer, outer.joinRelDimList );
			// The collected map is empty when collecting, otherwise null, matching what the
			// non-empty iterator returns when it finds no values.
			emptyDimValueSetMapIfAny = collectDimValues ? new RdDimValueSetMap( outer.joinRelDimList ) : null;
		}

		@Override
		public boolean hasNext()
		{
			return false;
		}
		@Override
		public void next()
		{
			// An empty set has no tuples at all, so any call to next is an error here.
			throw new RuntimeException( "Attempt to get next tuple for empty tuple tree." );
		}
		@Override
		public Tuple getCursorTuple()
		{
			return cursorTuple;
		}
		@Override
		public RdDimValueSetMap getCollectedDimValuesIfCollecting() {
			return emptyDimValueSetMapIfAny;
		}
		private final Tuple cursorTuple;
		private final RdDimValueSetMap emptyDimValueSetMapIfAny;
		final RdTupleSet outer = RdTupleSet.this;
	}
	/** Tuple iterator that steps through tuples in a non-empty tuple set. */
	private final class NonEmptyTupleTreeTupleIterator extends TupleIterator
	{
		private NonEmptyTupleTreeTupleIterator( RdRelList relSetToInclude, RdDimValueMap.ReadOnly fixedDimValueMap, boolean collectDimValues )
		{
			if (   relSetToInclude == null || fixedDimValueMap == null
				|| outer.tupleTree.isEmpty() )
			{
				throw new IllegalArgumentException();
			}
			this.relSetToInclude = relSetToInclude;
			this.fixedDimValueMap = fixedDimValueMap;
			this.collectDimValues = collectDimValues;
			this.cursorTuple = new Tuple( outer, outer.joinRelDimList );
			final int numDims = outer.joinRelDimList.getNumDims();
			
			// Preallocate a subtree for each tree depth.
			curTreeNodesByDimIndex = new IndexedTupleTree.Subtree[ numDims ];
			for ( int curDimIndex = 0; curDimIndex < numDims; ++curDimIndex )
			{
				curTreeNodesByDimIndex[ curDimIndex ] = outer.tupleTree.createRootSubtree();
			}
			
			// Start at root node by doing a push.
			curIndexInJoinRelOrNegOne = -1;
			// The index starts at -1 and push increments it before storing, so this root lands in
			// slot 0, replacing the one preallocated above. This needs at least one dim, since
			// push writes slot 0 of an array sized numDims.
			push( outer.tupleTree.createRootSubtree() );
			
			// Create dimension value set array if we are collecting dimension values found in iterator.
			if ( collectDimValues )
			{
				dimValueSetsIfCollecting = new BoundedSortedIntSet[ numDims ];
				for ( int curDimIndex = 0; curDimIndex < numDims; curDimIndex++ )
				{
					RdDim dimInJoinRel = outer.joinRelDimList.getDim( curDimIndex );
					dimValueSetsIfCollecting[ curDimIndex ] = new BoundedSortedIntSet( dimInJoinRel.getNumValues() );
				}
			}
			else
			{
				dimValueSetsIfCollecting = null;
			}
		}
		
		@Override
		public boolean hasNext()
		{
			// Iteration is lazy: hasNext computes and holds the next tuple in cursorTuple until
			// next() marks it used. The intended order is hasNext(), then getCursorTuple(), then
			// next().
			computeNextIfNotComputed();
			return hasNextTuple;
		}
		@Override
		public void next()
		{
			computeNextIfNotComputed();
			if ( hasNextTuple )
			{
				// Flag next as having been gotten, so it will be recomputed next time through.
				haveComputedNext = false;
			}
			else
			{
				throw new RuntimeException( "Attempt to get next tuple from iterator, when none was available." );
			}
		}
		/** Returns the cursor tuple for the current tuple being referenced.
		  */
		@Override
		public Tuple getCursorTuple()
		{
			return cursorTuple;
		}
		@Override
		public RdDimValueSetMap getCollectedDimValuesIfCollecting()
		{
			// A new map is built from the sets on every call, so before iteration ends it holds
			// only the values walked so far.
			return dimValueSetsIfCollecting != null ? RdDimValueSetMap.create( outer.joinRelDimList, dimValueSetsIfCollecting ) : null;
		}
		/** Pushes state of the iterator so that the new subtree is descended to next.
		  */
		private void push( IndexedTupleTree.Subtree node )
		{
			// Make next tuple tree depth one longer and get node there.
			curTreeNodesByDimIndex[ ++this.curIndexInJoinRelOrNegOne ] = node;
			
			// Initialize the next subtree depth for iteration.
			final RdDim dim = outer.joinRelDimList.getDim( curIndexInJoinRelOrNegOne );
			final int fixedDimValueSelIfAny = this.fixedDimValueMap.getDimValueSel( dim );
					  // A fixed value sel >= 0 forces that value; otherwise -2 if an included relation has the dim, else -1.
			node.resetIterator( fixedDimValueSelIfAny >= 0 ? fixedDimValueSelIfAny : relSetToInclude.getContainsRelWithDim( dim ) ? -2 : -1, false );			
		}
		/** Computes the next value if any and sets flag indicating if it can be gotten.
		  */
		private void computeNextIfNotComputed()
		{
			if ( haveComputedNext == false )
			{
				haveComputedNext = true;
				// Keep computing for any relation until we get match for this one,
				// or else finish all tuples.
				do
				{
					// A walk step can stop at a leaf that no included relation matches; such
					// tuples are skipped here, so only matching tuples are exposed.
					computeNextForAnyRelation();
				}
				while ( hasNextTuple && relSetToInclude.getContainsRelMatchingTuple( cursorTuple ) == false );
			}
		}
		/** Computes the next value for any relation if any and sets flag indicating if it can be gotten.
		  */
		private void computeNextForAnyRelation()
		{
			// Once the walk has backed out past the root, the iterator stays exhausted on every
			// later call.
			if ( curIndexInJoinRelOrNegOne < 0 )
			{
				hasNextTuple = false;
			}
			else
			{
				final int numDims = outer.joinRelDimList.getNumDims();
				boolean noMoreTuples = false;
				boolean tupleFound = false;
				final RdDimValueSelMap tupleBufValueSelMap = cursorTuple.getDimValueSelMap();
				while ( noMoreTuples == false && tupleFound == false )
				{
					IndexedTupleTree.Subtree curNode = curTreeNodesByDimIndex[ curIndexInJoinRelOrNegOne ];
					if ( curNode.hasNext() )
					{
						int dimVal = curNode.getCurrentDimValue();
						// Each level writes its own dim, so when levels are popped and the walk
						// descends again, every deeper dim is rewritten before the next tuple is
						// found.
						tupleBufValueSelMap.setDimValueSel( outer.joinRelDimList.getDim( curIndexInJoinRelOrNegOne ), dimVal );
						
						// Compile stats on dimension values when collecting dim values.
						if ( collectDimValues && dimVal != -1 )
						{
							dimValueSetsIfCollecting[ curIndexInJoinRelOrNegOne ].addElement( dimVal );
						}
						
						// If we are at the final dim, get data value.
						if ( curIndexInJoinRelOrNegOne == numDims - 1 )
						{
							// Get tuple value in tree.
							int tupleValueId = curNode.getCurrentTupleValueIdAndAdvance();
							
							// Only set the tuple value if an included relation matches this tuple.
							if ( relSetToInclude.getContainsRelMatchingTuple( cursorTuple ) )
							{
								cursorTuple.setValue( tupleValueId );
							}
							tupleFound = true;
						}
						else
						{	// Else step down to the next level index.
							// The preallocated subtree for the next depth is filled with the
							// current child rather than a new one being created.
							IndexedTupleTree.Subtree subtree = curTreeNodesByDimIndex[ curIndexInJoinRelOrNegOne + 1 ];
							curNode.getCurrentSubtreeAndAdvance( subtree );
							push( subtree );
						}
					}
					else
					{	// Else back up to next tuple tree level.
						// This level is used up: back up one level and resume with that level's
						// next child.
						if ( --curIndexInJoinRelOrNegOne < 0 )
						{
							noMoreTuples = true;
						}
					}
				}
				hasNextTuple = tupleFound;
			}			
		}
	
		private final boolean collectDimValues;
		private final RdRelList relSetToInclude;
		private final RdDimValueMap.ReadOnly fixedDimValueMap;
		/** Cursor for current tuple value if any.
		  */
		private final Tuple cursorTuple;
		private int curIndexInJoinRelOrNegOne;
		private final IndexedTupleTree.Subtree[] curTreeNodesByDimIndex;
		private boolean hasNextTuple;
		private boolean haveComputedNext = false;
		private final BoundedSortedIntSet[] dimValueSetsIfCollecting;
		final RdTupleSet outer = RdTupleSet.this;
	}
	// Tree containing tuples.
	private final IndexedTupleTree tupleTree;

// Inner Classes.
	public static final class Factory
	{
		public Factory( RdDimList joinRelDimList, WlCollectionFactory collectionFactory )
		{
			if ( joinRelDimList == null || collectionFactory == null )
			{
				throw new IllegalArgumentException();
			}
			this.joinRelDimList = joinRelDimList;
			this.collectionFactory = collectionFactory;
			// With no dims, the root hash gets capacity 1.
			rootHash = createIndexedHash( joinRelDimList.getNumDims() > 0 ? joinRelDimList.getDim( 0 ) : null );
		}
		/** Adds tuple to set we're building.
		  * @param tupleParser Used to get value for tuple.
		  */
		public void addTuple( Tuple.Parser tupleParser )
		{
			final RdDimValueSelMap tupleDimValueMap = tupleParser.getDimValueSelMap();
			
			// Descend the tuple tree for all but the last dimension, adding new indexed
			// hashes as we need them.
			final int numDimsInJoinRel = joinRelDimList.getNumDims();
			// Every tuple must carry exactly the dims of the joined relation, because the tree
			// depth is fixed at numDims.
			if ( numDimsInJoinRel != tupleDimValueMap.getNumDimsInDomain() )
			{
				throw new IllegalArgumentException();
			}
			IndexedHash nextHash = rootHash;
			for ( int dimIndex = 0; dimIndex < numDimsInJoinRel; dimIndex++ )
			{
				final RdDim dim = joinRelDimList.getDim( dimIndex );
				IndexedHash curHash = nextHash;
				final int dimValueSel = tupleDimValueMap.getDimValueSel( dim );
				
				// Interior levels map a dim value sel to the hash for the next dim; only the last
				// level maps to the tuple's value object. Tuples that share leading values share
				// the same hashes.
				if ( dimIndex < numDimsInJoinRel - 1 )
				{
					nextHash = (IndexedHash) curHash.get( dimValueSel );
					if ( nextHash == null )
					{
						// Allocate new hash table if there isn't one for corresponding dim value.
						nextHash = createIndexedHash( joinRelDimList.getDim( dimIndex + 1 ) );
						curHash.put( dimValueSel, nextHash );
					}
				}
				else
				{	// On the last dim, add the value object.
					curHash.put( dimValueSel, tupleParser.getValueObjIfAny() );
				}
			}
		}
		/** Creates a tuple set from the data input so far. */
		public RdTupleSet createTupleSet()
		{
			// The tuple set is built over the hashes filled so far, starting from rootHash.
			return RdTupleSet.createFromTupleTree( joinRelDimList, new IndexedTupleTree( rootHash ));
		}
		/** Creates indexed hash table for this dimension. */
		private IndexedHash createIndexedHash( RdDim dimInJoinRelIfAny )
		{
			// Capacity is one more than the dim's value count, so a dim with 5 values gets 6
			// slots.
			final int capacity = dimInJoinRelIfAny != null ? dimInJoinRelIfAny.getNumValues() + 1 : 1;
			return new IndexedHash( capacity, collectionFactory );
		}
	
		private final RdDimList joinRelDimList;
		private final WlCollectionFactory collectionFactory;
		// Top-most level of indexed hash tree which removes duplicate values in row dimensions
		// from rows as we are adding them.
		private final IndexedHash rootHash;
	}
}
