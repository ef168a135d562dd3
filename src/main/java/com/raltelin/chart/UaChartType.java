/*
 * Defines a closed set of six chart-type constants. Each pairs a private Id (a name string and a
 * number) with a display name and a short name. All constructors are private, so these constants
 * are the only instances. Equality of both types rests only on the Id number.
 */
package com.raltelin.chart;

/**
 * UaChartType describes a type of UA chart.
 */
public final class UaChartType {

    /**
     * Reading Id's static fields here first initializes the Id class, so each id passed in is
     * non-null.
     */
    public static final UaChartType PIE_CHART = new UaChartType(Id.ID__PIE_CHART, "Pie Chart", "Pie");
    public static final UaChartType BAR_CHART = new UaChartType(Id.ID__BAR_CHART, "Bar Chart", "Bar");
    public static final UaChartType LINE_CHART = new UaChartType(Id.ID__LINE_CHART, "Line Chart", "Line");
    public static final UaChartType SCATTER_CHART = new UaChartType(Id.ID__SCATTER_CHART, "Scatter Chart", "Scatter");
    public static final UaChartType GLOBE_CHART = new UaChartType(Id.ID__GLOBE_CHART, "Globe Chart", "Globe");
    public static final UaChartType STACKED_BAR_CHART = new UaChartType(Id.ID__STACKED_BAR_CHART, "Stacked Bar Chart", "Stacked Bar");

    public final static class Id {
        private static final Id ID__PIE_CHART = new Id("pie-chart", 1);
        private static final Id ID__BAR_CHART = new Id("bar-chart", 2);
        private static final Id ID__LINE_CHART = new Id("line-chart", 3);
        private static final Id ID__SCATTER_CHART = new Id("scatter-chart", 4);
        private static final Id ID__GLOBE_CHART = new Id("globe-chart", 5);
        /**
         * Numbers 1 to 6 are distinct; since Id equality checks only the number, a new constant
         * reusing a number would equal an existing type.
         */
        private static final Id ID__STACKED_BAR_CHART = new Id("stacked-bar-chart", 6);
        
        private final String idName;
        private final int idNumber;
        
        private Id(final String idName, final int idNumber) {
            if (idName == null) throw new IllegalArgumentException();
            this.idName = idName;
            this.idNumber = idNumber;
        }
        
        public String getIdName() {
            return idName;
        }
        
        public int getIdNumber() {
            return idNumber;
        }
        
        // Object
        public int hashCode() { return idNumber; }
        public String toString() { return idName; }
        /**
         * The name is ignored, so new Id("x", 2) would equal ID__BAR_CHART.
         */
        public boolean equals(final Object other) {
            return (other instanceof Id) && ((Id)other).idNumber == idNumber;
        }
    }
    
    public UaChartType.Id getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }
    
    //-------------------------------------------------------------------------
    // Object
    
    public String toString() {
        return name;
    }
    
    public boolean equals(final Object other) {
        // Names and short names take no part; only matching Id numbers decide equality.
        return (other instanceof UaChartType) && ((UaChartType)other).id.equals(id);
    }
    
    //-------------------------------------------------------------------------
    // private implementation
    
    private final UaChartType.Id id;
    private final String name;
    private final String shortName;
    
    private UaChartType(final UaChartType.Id id, final String name, final String shortName) {
        // The short name is not checked and may be null.
        if (id == null || name == null) throw new IllegalArgumentException();
        this.id = id;
        this.name = name;
        this.shortName = shortName;
    }
}
