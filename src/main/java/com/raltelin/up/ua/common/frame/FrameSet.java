package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * A collection of frame defintions that make up an ix,
 * or transient defintion of a frame set.
 */
public final class FrameSet {
    //BEGIN fields

    /**
     * Frame definitions that make up this frame set.
     */
    private final WlArrayList frameDefList;

    /**
     * The type of owner who owns the frame set, e.g. "class".
     */
    private String framesOwnerType;

    /**
     * The timestamp (in milliseconds) of when this frame was generated.
     */
    private final long timestamp;

    /**
     * The state of current SPI values after the completion of the action
     * responsible for this frame set.
     */
    private final RdDimNamespace dsDimState;

    /**
     * Id of the frame set, if any. 
     */
    private String frameSetId;

    /**
     * Whether this frame set may be edited in or represented to the user
     * using bookmark affordances.
     */
    private boolean supportsBookmarks = false;
    //END fields

    //BEGIN constructor

    /**
     * Constructs an empty frame set with the given owner, timestamp, and SPI
     * state.
     * 
     * @param numFrameDefsHint initial capacity of the frame definition list.
     * @param framesOwnerType the type of the owner of the frame set; must not
     *        be null.
     * @param timestamp time this frame was created.
     * @param dsDimState state of current select elements after last action
     *        that results in the frame; must not be null.
     */
    public FrameSet(int numFrameDefsHint, String framesOwnerType, long timestamp, RdDimNamespace dsDimState) {

        // Both are required because belongsToIxClass and getDsDimState rely on them. A null owner
        // type or null state fails fast with no message.
        if (framesOwnerType == null || dsDimState == null) {
            throw new IllegalArgumentException();
        }

        // numFrameDefsHint only sizes the initial list. The set still starts empty and grows as
        // definitions are added.
        this.frameDefList = new WlArrayList(numFrameDefsHint);

        this.framesOwnerType = framesOwnerType;
        this.timestamp = timestamp;
        this.dsDimState = dsDimState;
    }
    //END constructor

    //BEGIN API
    /**
     * Returns a <code>FrameDefinition</code> corresponding to the mode
     * if any, or null with none.
     *
     * @param currentModeIfAny a <code>String</code> containing the current
     *        mode if any.
     * @return <code>FrameDefinition</code> corresponding to current mode,
     *         or null if none.
     */
    public FrameDefinition getRootFrameDefFor(String currentModeIfAny) {
        // Scans from the end, so when several definitions are root for the mode, the one added
        // last wins.
        for (int i = frameDefList.getSize() - 1; i >= 0; --i) {
            FrameDefinition frameDef = (FrameDefinition)frameDefList.get(
                    i);

            if (frameDef.isRootForModeIfAny(currentModeIfAny)) {
                return frameDef;
            }
        }

        // Also reached when the set is empty.
        return null;
    }

    /**
     * Adds the given frame definition to this frame set.
     */
    public void addFrameDefinition(FrameDefinition frameDef) {
        // No duplicate check is made, so callers can use findMatchingDefinitionIfAny first to
        // reuse an existing entry.
        this.frameDefList.add(frameDef);
    }

    /**
     * @return The timestamp (in milliseconds) of when this frame was generated.     
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * @return Whether this frame set belongs to the class.
     */
    public boolean belongsToIxClass() {
        // Exact, case-sensitive match against the owner type passed to the constructor.
        return "class".equals(this.framesOwnerType);
    }

    /** @return The frame definitions that make up this frame set. */
    public WlArrayList getFrameDefinitions() {
        // This is the live list, so adding or removing through it changes this frame set.
        return this.frameDefList;
    }

    /**
     * Returns a frame definitions in the current frame set that
     * matches the frame defintions provided.
     */
    public FrameDefinition findMatchingDefinitionIfAny(FrameDefinition frameDef) {
        // A match needs the same mode, the same root status for that mode, and the same label. The
        // first such entry in insertion order is returned.
        final String ixnModeToMatch = frameDef.getIxnModeIfAny();
        final int numFrameDefs = this.frameDefList.getSize();
        for (int i = 0; i < numFrameDefs; ++i) {
            FrameDefinition existingFrameDef = (FrameDefinition)this.frameDefList.get(
                    i);
            if (ObjectUtil.refEquals(
                    ixnModeToMatch, existingFrameDef.getIxnModeIfAny()) &&
                    frameDef.isRootForModeIfAny(ixnModeToMatch) == existingFrameDef.isRootForModeIfAny(
                    ixnModeToMatch)) {
                if (ObjectUtil.refEquals(
                        existingFrameDef.getLabel(),
                        frameDef.getLabel())) {
                    return existingFrameDef;
                }
            }
        }

        return null;
    }

    /** Sets the id of the frame set.  */
    public void setFrameSetId(String frameSetId) {
        this.frameSetId = frameSetId;
    }

    /** @return The id of the frame set.  */
    public String getFrameSetId() {
        return this.frameSetId;
    }

    /**
     * Returns whether this frame set has a frame definitions with the given id.
     */
    public boolean hasFrameTypeWithId(String frameTypeId) {
        // frameTypeId must not be null, since equals is called on it.
        final int numFrameDefs = this.frameDefList.getSize();
        for (int i = 0; i < numFrameDefs; ++i) {
            FrameDefinition frameDef = (FrameDefinition)this.frameDefList.get(
                    i);
            if (frameTypeId.equals(frameDef.getFrameTypeId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return Returns the frame id of the frame with the given label.
     */
    public String getFrameIdForTitle(String frameTitle) {
        String frameId = null;
        final int numFrames = this.frameDefList.getSize();
        for (int i = 0; i < numFrames; ++i) {
            FrameDefinition frameDef = (FrameDefinition)this.frameDefList.get(
                    i);
            // Takes the first label match in list order. Returns null if there is no match, or if
            // the matching definition has no frame type id.
            if (ObjectUtil.refEquals(frameDef.getLabel(), frameTitle)) {
                frameId = frameDef.getFrameTypeId();
                break;
            }
        }

        return frameId;
    }

    /**
     * @return Whether this frame set may be edited in or represented to the
     *         user using bookmark affordances.
     */
    public boolean getSupportsBookmarks() {
        return supportsBookmarks;
    }

    /**
     * Sets whether this frame set may be edited in or represented to the
     * user using bookmark affordances.
     */
    public void setSupportsBookmarks(boolean bookmarkable) {
        this.supportsBookmarks = bookmarkable;
    }

    /**
     * @return the widget for the given field path id, or null if none.
     */
    public WidgetAdapter getWidgetForFieldPath(int pathId) {
        WidgetAdapter rootWidget = null;
        int numFrames = frameDefList.getSize();
        // Frames without an adapter are skipped. The first adapter in list order that knows the
        // path id wins.
        for (int i = 0; i < numFrames; ++i) {
            FrameDefinition frameDef = (FrameDefinition)frameDefList.get(i);
            FrameWidgetAdapter adapter = frameDef.getFrameAdapter();
            if (null != adapter) {
                rootWidget = adapter.getWidgetForFieldPath(pathId);
                if (null != rootWidget) { break; } 
            }
        }
        return rootWidget;
    }

    /**
     * Returns the select element state after the action that produces this frame set.
     *
     * @return <code>RdDimNamespace</code>
     */
    public RdDimNamespace getDsDimState() {
        return dsDimState;
    }
    //END API
}
