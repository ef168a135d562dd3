/*
 * Adapts an RdTupleSet to the RdJoinRelData contract. Formatted-value lookup delegates to the set,
 * and tuple-id search delegates to one search context that the set creates when this object is
 * built. Tuple iteration wraps the set's own iterator. The TupleRef built for that iterator keeps
 * the cursor tuple object fetched once at construction and never swaps it, so getRel and
 * getDimValueSels read whatever state the set's iterator leaves in that object after each next().
 */
package com.raltelin.up.ua.common.rd;

import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.mdd.Tuple;
import com.raltelin.up.ua.common.rd.dim.RdDimValueMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;
import com.raltelin.up.uam.data.UaFormattedValue;

final public class RdTupleSetJoinRelData extends RdJoinRelData {
    final private RdTupleSet tupleSet;
    final private RdTupleSet.TupleValueSearchContext tupleValueSearchContext;

    public RdTupleSetJoinRelData( RdTupleSet tupleSet ) {
        // The ternary keeps the required super call from failing on null, so a null set reaches
        // the IllegalArgumentException on the next line instead.
        super( ( tupleSet == null ? null : tupleSet.getJoinRelDimList() ));
        if ( tupleSet == null ) throw new IllegalArgumentException();
        this.tupleSet = tupleSet;
        // One search context is created per instance and reused by every findTupleValueIdIfAny
        // call, so those calls share its state.
        this.tupleValueSearchContext = tupleSet.createTupleValueSearchContext();
    }

    // -----------------------------------------------
    // -- METHODS (PUBLIC)
    // -----------------------------------------------

    @Override
    public void getFormattedValueForTupleValueId( UaFormattedValue outFormattedValue, int tupleValueId ) {
        this.tupleSet.getTupleValueFromTupleValueId( tupleValueId, outFormattedValue );
    }

    @Override
    public int findTupleValueIdIfAny( RdDimValueSelMap tmpDimValueSelMap ) {
        return this.tupleValueSearchContext.findTupleValueIdIfAny( tmpDimValueSelMap );
    }

    @Override
    public RdTupleIterator createTupleIterator( RdRelList relSet, RdDimValueMap.ReadOnly fixedDimValueMap ) {
        // relSet is used twice: the set's iterator receives it together with fixedDimValueMap, and
        // the TupleRef uses it to map each cursor tuple back to its relation.
        return ( new RdTupleIteratorImpl( relSet, this.tupleSet.createIterator( relSet, fixedDimValueMap, false )));
    }

    // -----------------------------------------------
    // -- INNER CLASSES
    // -----------------------------------------------

    final private class RdTupleIteratorImpl extends RdTupleIterator {
        final private RdTupleSet.TupleIterator tupleSetIterator;

        private RdTupleIteratorImpl( RdRelList relSet, RdTupleSet.TupleIterator tupleSetIterator ) {
            // With a null iterator the ternary passes a null tuple, so TupleRefImpl's own check
            // throws IllegalArgumentException before the check below is reached.
            super( new TupleRefImpl( relSet, ( tupleSetIterator == null ? null : tupleSetIterator.getCursorTuple() )));
            if ( tupleSetIterator == null ) throw new IllegalArgumentException();
            this.tupleSetIterator = tupleSetIterator;
        }

        @Override
        public boolean hasNextTuple() {
            return this.tupleSetIterator.hasNext();
        }

        @Override
        public void advanceTupleRefToNextTuple() {
            // The return of next() is ignored; the TupleRef keeps the same tuple object and sees
            // the advance only through that object's state.
            this.tupleSetIterator.next();
        }
    }

    final private class TupleRefImpl implements RdTupleIterator.TupleRef {
        private final RdRelList relSet;
        private final Tuple cursorTuple;

        private TupleRefImpl( RdRelList relSet, Tuple cursorTuple ) {
            if ( relSet == null || cursorTuple == null ) throw new IllegalArgumentException();
            this.relSet = relSet;
            this.cursorTuple = cursorTuple;
        }

        @Override
        public RdRel getRel() {
            // The first relation in relSet that matches the current cursor tuple wins; when none
            // matches, an unchecked exception is thrown rather than returning null.
            RdRel relIfAny = this.relSet.getFirstRelMatchingTupleIfAny( this.cursorTuple );
            if ( relIfAny == null ) throw (new RuntimeException("Asked to get relation for tuple, but tuple did not correspond to a relation."));
            return (relIfAny);
        }

        @Override
        public void getDimValueSels( RdDimValueSelMap dimValueSelMap ) {
            // Every selection in the caller's map is overwritten from the cursor tuple's current
            // selections.
            dimValueSelMap.setAllDimValueSels( this.cursorTuple.getDimValueSelMap());
        }
    }
}
