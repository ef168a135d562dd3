/*
 * Defines a reference that pairs a platform frame with a type tag and a dispose hook, plus a small
 * list type for holding such references. ForIxn adds access to an interaction and its field path
 * parameters. ForIxnNoDef stores these three values, rejects nulls, and makes dispose do nothing.
 * ForChart, ForRowDetails and ForErrorIxn differ only in the string getType returns, and ForChart
 * always passes NULL_PARAMS.
 */
package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * A reference to a Kiosk Widget frame. It holds a reference to a platform UI frame and to an Interaction
 * that represents the server-side UI model that drives it.
 */
public interface UaFrameRef {

    String getType();

    UaUiPlatformFrame getPlatformFrame();

    void dispose();

    final class List {

        /**
         * Backed by an untyped list with an initial size of two. The casts in get and remove hold
         * because add accepts only UaFrameRef.
         */
        private final WlArrayList frames = new WlArrayList(2);

        public boolean getIsEmpty() {
            return frames.getIsEmpty();
        }

        public int getSize() {
            return frames.getSize();
        }

        public UaFrameRef get(int i) {
            return (UaFrameRef)frames.get(i);
        }

        public UaFrameRef remove(int i) {
            return (UaFrameRef)frames.remove(i);
        }

        public void add(UaFrameRef ref) {
            frames.add(ref);
        }

        public void clear() {
            frames.clear();
        }
    }

    interface ForIxn extends UaFrameRef {

        UaIxn getInteraction();

        FieldPathParams getFpParams();
    }

    abstract class ForIxnNoDef implements ForIxn {

        private final UaUiPlatformFrame platformFrame;
        private final UaIxn ixn;
        private final FieldPathParams params;

        public ForIxnNoDef(UaUiPlatformFrame platformFrame, UaIxn ixn, FieldPathParams params) {
            // The non-short-circuit | evaluates all three checks, and any single null rejects
            // construction.
            if (platformFrame == null | ixn == null | params == null) {
                throw new IllegalArgumentException();
            }
            this.platformFrame = platformFrame;
            this.ixn = ixn;
            this.params = params;
        }

        public final UaUiPlatformFrame getPlatformFrame() {
            return platformFrame;
        }

        public final UaIxn getInteraction() {
            return ixn;
        }

        public final FieldPathParams getFpParams() {
            return params;
        }

        public abstract String getType();

        /**
         * Final and empty, so subclasses cannot add cleanup, and the referenced frame and
         * interaction are left untouched.
         */
        public final void dispose() {
            // no op
        }
    }

    final class ForChart extends ForIxnNoDef {

        public ForChart(UaIxn ixn, UaUiPlatformFrame platformFrame) {
            // Charts carry no field path parameters, so the shared NULL_PARAMS constant satisfies
            // the base constructor's non-null check.
            super(platformFrame, ixn, FieldPathParams.NULL_PARAMS);
        }

        public String getType() {
            return "chart";
        }
    }

    final class ForRowDetails extends ForIxnNoDef {

        public ForRowDetails(UaUiPlatformFrame platformFrame, UaIxn ixn, FieldPathParams fpParams) {
            super(platformFrame, ixn, fpParams);
        }

        public String getType() {
            return "rowDetails";
        }
    }

    final class ForErrorIxn extends ForIxnNoDef {

        public ForErrorIxn(UaUiPlatformFrame platformFrame, UaIxn ixn, FieldPathParams fpParams) {
            super(platformFrame, ixn, fpParams);
        }

        public String getType() {
            return "errorIxn";
        }
    }
}
