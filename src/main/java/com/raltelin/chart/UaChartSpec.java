package com.raltelin.chart;

import com.raltelin.chart.mdd.model.MddChartSpec.FvmToRdscMapSpec;
import com.raltelin.chart.mdd.model.MddChartSpec.RdscChartSpec;
import com.raltelin.util.ObjectUtil;

/**
 * UaChartSpec defines the parameters used for creating a UA chart dataset.
 */
public final class UaChartSpec {

    /**
     * Creates a new UaChartSpec.
     * @param rdscChartSpec a chart spec 
     * @param fvmToRdscMapSpecIfAny a flat table MDD spec, if any; may be null 
     */
    public UaChartSpec(final RdscChartSpec rdscChartSpec, final FvmToRdscMapSpec fvmToRdscMapSpecIfAny) {
        // The chart spec is required. The flat table spec may be null.
        if (rdscChartSpec == null) throw new IllegalArgumentException();
        this.rdscChartSpec = rdscChartSpec;
        this.fvmToRdscMapSpecIfAny = fvmToRdscMapSpecIfAny;
    }
    
    /**
     * Returns this chart's underlying RDSC chart spec.
     * @return A chart spec 
     */
    public RdscChartSpec getRdscChartSpec() {
        return rdscChartSpec;
    }
    
    /**
     * Returns the flat table MDD spec for this chart, if any.
     * @return Returns a flat table MDD spec if any; <code>null</code> otherwise  
     */
    public FvmToRdscMapSpec getFvmToRdscMapSpecIfAny() {
        return fvmToRdscMapSpecIfAny;
    }
    
    //-------------------------------------------------------------------------
    // Object

    public boolean equals(final Object o) {
        boolean isEqual = false;
        if (o instanceof UaChartSpec) {
            final UaChartSpec other = (UaChartSpec)o;
            // Both parts must match. The flat table specs, either of which may be null, are
            // compared through ObjectUtil.refEquals.
            isEqual = 
                rdscChartSpec.equals(other.rdscChartSpec) &&
                ObjectUtil.refEquals(fvmToRdscMapSpecIfAny, other.fvmToRdscMapSpecIfAny)    
                ;
        }
        return isEqual;
    }

    public int hashCode() {
        return 31 * rdscChartSpec.hashCode() +
            (fvmToRdscMapSpecIfAny == null ? 0 : fvmToRdscMapSpecIfAny.hashCode());
    }
    
    //-------------------------------------------------------------------------
    // private implementation
    
    private final RdscChartSpec rdscChartSpec;
    private final FvmToRdscMapSpec fvmToRdscMapSpecIfAny;
}
