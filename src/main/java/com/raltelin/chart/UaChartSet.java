package com.raltelin.chart;

import com.raltelin.chart.mdd.model.MddChartSpec.FvmToRdscMapSpec;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.j2me.J2meArrayUtils;

import java.util.Date;

/**
 * UaChartSet contains a set of charts.
 */
public final class UaChartSet {
    
    /**
     * Uses the current time as the creation time.
     */
    public UaChartSet(final FvmToRdscMapSpec flatTableMddSpecIfAny, final UaChartSpec[] charts, final boolean isPrimaryViewForIxn) {
        this(flatTableMddSpecIfAny, charts, new Date(), isPrimaryViewForIxn);
    }
    
    /**
     * Creates a UaChartSet.
     * @param flatTableMddSpecIfAny the MDD spec for the flat table, if any; may be <code>null</code> 
     * @param charts the charts 
     * @param creationTime the creation time
     * @param isPrimaryViewForIxn whether this chart set is the primary view
     */
    public UaChartSet(final FvmToRdscMapSpec flatTableMddSpecIfAny, final UaChartSpec[] charts, final Date creationTime,
                      final boolean isPrimaryViewForIxn
    ) {
        // charts may be empty but not null. The flat table spec may be null, and creationTime is
        // not checked.
        if (charts == null) throw new IllegalArgumentException();
        this.flatTableMddSpecIfAny = flatTableMddSpecIfAny;
        // Copies the array so later changes to the caller's array do not affect this set. The
        // chart objects themselves are shared.
        this.charts = cloneCharts(charts);
        this.creationTime = creationTime;
        this.isPrimaryViewForIxn = isPrimaryViewForIxn;
    }
    
    /**
     * Returns the MDD spec for the flat table, if any.
     * @return An MDD spec, or <code>null</code>
     */
    public FvmToRdscMapSpec getFlatTableMddSpecIfAny() {
        return flatTableMddSpecIfAny;
    }
    
    /**
     * Returns the number of charts in this set.
     * @return A number of charts 
     */
    public int getNumCharts() {
        return charts.length;
    }
    
    /**
     * Returns a chart.
     * @param i the chart's index
     * @return A chart
     */
    public UaChartSpec getChart(final int i) {
        // Throws ArrayIndexOutOfBoundsException outside 0 to getNumCharts() - 1.
        return charts[i];
    }

    public boolean getIsPrimaryViewForIxn() {
        return isPrimaryViewForIxn;
    }
    
    // Object
    
    public int hashCode() {
        // Leaves out creation time and the primary-view flag. Sets that are equal still hash
        // alike, because the fields hashed here are all compared in equals.
        int hash = 0;
        if (flatTableMddSpecIfAny != null) hash ^= flatTableMddSpecIfAny.hashCode();
        hash ^= J2meArrayUtils.hashCode(charts);
        return hash;
    }
    
    public boolean equals(final Object o) {
        boolean equal = false;
        if (o instanceof UaChartSet) {
            final UaChartSet other = (UaChartSet)o;
            // Creation time is ignored, so two sets that differ only in when they were created are
            // equal.
            if (other.isPrimaryViewForIxn == isPrimaryViewForIxn &&
                ObjectUtil.refEquals(flatTableMddSpecIfAny, other.flatTableMddSpecIfAny) &&
                J2meArrayUtils.equals(charts, other.charts)
            ) {
                equal = true;
            }
        }
        return equal;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    //-------------------------------------------------------------------------
    // private implementation
    
    private final FvmToRdscMapSpec flatTableMddSpecIfAny;
    private final UaChartSpec[] charts;
    private final Date creationTime;
    private final boolean isPrimaryViewForIxn;
    
    private static UaChartSpec[] cloneCharts(final UaChartSpec[] oldCharts) {
        UaChartSpec[] newCharts;
        if (oldCharts == null) {
            newCharts = null;
        } else { 
            newCharts = new UaChartSpec[oldCharts.length];
            System.arraycopy(oldCharts, 0, newCharts, 0, oldCharts.length);
        }
        return newCharts;
    }
}
