package com.raltelin.up.ua.common.rd.dim;

/**
 * A dimension that can be displayed inside a join relation.
 */
public interface RdDispDimInJoinRel {
    /**
     * Returns the user visible string label for this dimension.
     */
    public String getLabel();

    /**
     * Returns the user readable label for <code>valueIndex</code>
     * 
     * @param valueIndex dimension value index of value whose label is to be
     * found
     * @return the user readable label corresponding to <code>valueIndex</code>
     */
    public String getValueLabel(int valueIndex);

    /**
     * Compares this dimension with other. What counts as the same is left to each implementation.
     */
    public boolean getIsSameAs(RdDispDimInJoinRel other);
}
