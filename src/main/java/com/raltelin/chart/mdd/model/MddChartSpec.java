/*
 * Holds the chart specifications for an MDD. An abstract base spec keeps what every chart shares:
 * its id, name and relation id, the fixed dimensions, the dimension-value inclusion rules and an
 * optional drill-down target. Three concrete specs add their own dimension ids: line or scatter,
 * pie, and bar or stacked bar. Each concrete spec hands itself to a visitor through accept.
 * Equality works in two steps: the base compares the shared fields first, and then asks the
 * subclass to compare its own fields. A separate small spec maps flat-data column positions to
 * dimension ids, which are decimal strings.
 */
package com.raltelin.chart.mdd.model;

import com.raltelin.chart.UaChartType;
import com.raltelin.chart.UaChartVisitor;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Serves only as a namespace for the nested spec types and the shared rule-array copy helper, and
 * its private constructor keeps it from being instantiated.
 */
public final class MddChartSpec {
    public static final boolean DEFAULT_IS_INCLUDE_DIM_VALUES = true;

    private MddChartSpec() {
        // no external instantiation
    }

    /**
     * Carries only the column dimension label, while its static helpers convert between a column
     * position and a dimension id in both directions.
     */
    public static final class FvmToRdscMapSpec {
        public static final String FD_RELATION_ID = "flat-data";
        public static final String ROW_DIMENSION_ID = "row-dimension";
        public static final String COLUMN_DIMENSION_ID = "column-dimension";

        private final String colDimLabel;

        public FvmToRdscMapSpec(final String colDimLabel) {
            // A null label is rejected here, so hashCode and equals can dereference colDimLabel
            // without any null check.
            if (colDimLabel == null) throw new IllegalArgumentException();

            this.colDimLabel = colDimLabel;
        }

        /**
         * The column index becomes its decimal string, e.g. 3 gives "3" and -2 gives "-2".
         */
        public static String getDimensionIdFromColumn(final int column_index) {
            return Integer.toString(column_index);
        }

        /**
         * Reverses getDimensionIdFromColumn, so "3" gives 3. A non-numeric id such as
         * "row-dimension", or a null id, makes Integer.parseInt throw NumberFormatException, and
         * the method then returns -1. A numeric id such as "-5" parses to -5, not -1.
         */
        public static int getColumnFromDimensionId(final String dim_id) {
            int column_index = -1;
            try {
                final int dim_num = Integer.parseInt(dim_id);
                column_index = dim_num;
            } catch (final NumberFormatException nfEx) {
                // leave default value
            }

            return column_index;
        }

        public String getColumnDimensionLabel() {
            return colDimLabel;
        }

        // Object methods
        public int hashCode() {
            // Equality depends on the label alone, so hashing the label keeps equal specs
            // consistent.
            return colDimLabel.hashCode();
        }

        public boolean equals(final Object otherObj) {
            boolean equal;
            if (!(otherObj instanceof FvmToRdscMapSpec)) equal = false;
            else {
                final FvmToRdscMapSpec other = (FvmToRdscMapSpec) otherObj;
                equal = other.colDimLabel.equals(colDimLabel);
            }

            return equal;
        }
    }

    /**
     * Subclasses pass every shared field to the private constructor through super, and they must
     * supply the chart type, the subtype equality check and the list of referenced dimension ids.
     */
    public static abstract class RdscChartSpec {
        private final String chartId;
        private final String chartName;
        private String drillDownChartIdIfAny;
        private final String relationId;
        private final String[] fixedDimIds;
        private final DimValueInclusionRule[] dimValueInclusionRules;

        /**
         * This is the only constructor that validates its input. The drill-down id and the rule
         * array may be null, but chart id, name, relation id and fixed dimension ids may not.
         */
        private RdscChartSpec(final String chart_id, final String chart_name, final String relation_id, final String[] fixed_dim_ids, final String drill_down_chart_id_if_any, final DimValueInclusionRule[] dim_value_inclusion_rules) {
            if ((chart_id == null) || (chart_name == null) || (relation_id == null) || (fixed_dim_ids == null)) {
                throw new IllegalArgumentException();
            }

            this.chartId = chart_id;
            this.chartName = chart_name;
            this.drillDownChartIdIfAny = drill_down_chart_id_if_any;
            this.relationId = relation_id;
            this.fixedDimIds = J2meArrayUtils.cloneStrings(fixed_dim_ids);
            // A null rule array becomes an empty one, so getNumDimValueInclusionRules returns 0
            // rather than failing. A non-null array is copied into a new array, so later writes to
            // the caller's array do not reach this spec.
            this.dimValueInclusionRules = ((dim_value_inclusion_rules != null) ? MddChartSpec.cloneDimValueInclusionRules(dim_value_inclusion_rules) : new DimValueInclusionRule[0]);
        }

        // conveniance constructor
        RdscChartSpec(final String chart_id, final String chart_name, final String relation_id, final String[] fixed_dim_ids, final String drill_down_chart_id_if_any, final DimValueInclusionRule[] dim_value_inclusion_rules,
                      final RdscChartSpec copyRef) {
            this(chart_id, chart_name, relation_id, fixed_dim_ids, drill_down_chart_id_if_any, dim_value_inclusion_rules);
        }

        // if this chart spec belongs to an MDD, then this relation id should
        // reference one of the MDD's RDSC relations
        public final String getRelationId() { return relationId; }

        public final int getNumFixedDims() { return fixedDimIds.length; }

        // get the dimension id of the i-th fixed dimension; dimension id of the
        // underlying dimension in the relation referenced by this chart's
        // RDSC/relation
        public final String getFixedDimId(final int i) { return fixedDimIds[i]; }

        /**
         * Valid indexes run from 0 to getNumDimValueInclusionRules() - 1, and any other index
         * throws ArrayIndexOutOfBoundsException. The same range rule holds for getFixedDimId with
         * getNumFixedDims.
         */
        public int getNumDimValueInclusionRules() { return dimValueInclusionRules.length; }

        public DimValueInclusionRule getDimValueInclusionRule(final int i) { return dimValueInclusionRules[i]; }

        public final String getChartId() {
            return chartId;
        }

        public final String getChartName() {
            return chartName;
        }

        // if any, then it must be a reference to an RDSC of a chart that is
        // defined on another MDD (i.e., it must be a valid chart RDSC for an MDD
        // that is defined on another MDD). If this chart is a chart spec for an
        // MDD, then it must be a chart RDSC associated with the same MDD. null if
        // no target
        public final String getDrillDownChartIdIfAny() { return drillDownChartIdIfAny; }

        /**
         * This is the only mutable field of the spec. It takes part in equals but not in hashCode,
         * so changing it leaves the hash unchanged.
         */
        public void setDrillDownChartIdIfAny(final String chartIdIfAny) {
            drillDownChartIdIfAny = chartIdIfAny;
        }

        public abstract UaChartType getChartType();

        /**
         * The result depends on the subclass's getChartType, so for line and bar specs the name
         * follows the flags or dimensions given at construction.
         */
        public final String getChartTypeName() {
            return getChartType().getShortName();
        }

        /**
         * Each subclass implements this as visitor.visit(this), so the visitor overload matching
         * the concrete spec class is the one that runs.
         */
        public abstract void accept(UaChartVisitor visitor) throws Exception;

        // Object methods
        public final int hashCode() {
            // Equal specs always share a chart id, so hashing on the id alone stays consistent
            // with equals.
            return chartId.hashCode();
        }

        public final boolean equals(final Object o) {
            boolean equal = false;
            if (o instanceof RdscChartSpec) {
                final RdscChartSpec other = (RdscChartSpec) o;

                // The scalar fields are checked first, and the arrays and subtype fields only when
                // those match. Comparing getChartType() means a line spec and a scatter spec never
                // compare equal, even when every other field agrees.
                final boolean props_eq = (chartId.equals(other.chartId)) && (chartName.equals(other.chartName)) && (relationId.equals(other.relationId)) && (getChartType().equals(other.getChartType())) && (ObjectUtil.refEquals(drillDownChartIdIfAny, other.drillDownChartIdIfAny));
                if (props_eq) {
                    if ((J2meArrayUtils.equals(fixedDimIds, other.fixedDimIds)) && (J2meArrayUtils.equals(dimValueInclusionRules, other.dimValueInclusionRules)) && (chartSubtypePropsEquals(other))) {
                        equal = true;
                    }
                }
            }

            return equal;
        }

        /**
         * Implementations must return false unless other is the same concrete class. Only the
         * subclass's own fields need checking, because the shared ones have already been compared.
         */
        protected abstract boolean chartSubtypePropsEquals(final RdscChartSpec other);

        /**
         * Implementations list the chart's own dimension ids first and then the fixed dimension
         * ids in order, without removing duplicates.
         */
        public abstract String[] getReferencedDimIds();
    }

    /**
     * Restricts which values of one dimension a chart uses, pairing a default inclusion decision
     * with a list of exceptions.
     */
    public static final class DimValueInclusionRule {
        private final String dimId;
        private final boolean defaultIsToIncludeDimValue;
        private final String[] dimValues;

        public DimValueInclusionRule(final String dim_id, final boolean default_is_to_include_dim_value, final String[] dim_values) {
            // An empty value array is allowed. With include-by-default it keeps every value of the
            // dimension; otherwise it keeps none.
            if ((dim_id == null) || (dim_values == null)) {
                throw new IllegalArgumentException();
            }

            this.dimId = dim_id;
            this.defaultIsToIncludeDimValue = default_is_to_include_dim_value;
            this.dimValues = J2meArrayUtils.cloneStrings(dim_values);
        }

        // dim id of any dimension within an RDSC relation referenced by this
        // mdd chart
        public String getDimId() {
            return dimId;
        }

        // whether to include (by default) any dimension value of this dimension
        // that is not explicity excluded by this inclusion rule spec
        public boolean getDefaultIsToIncludeDimValue() {
            return defaultIsToIncludeDimValue;
        }

        public int getNumDimValues() {
            return dimValues.length;
        }

        // returns the i-th dim value to be used as a rule
        // note: when defaultIsToIncludeDimValue, then this is a list of values
        // that are not included; otherwise this is a list of values that are
        // included
        public String getDimValue(final int i) {
            return dimValues[i];
        }

        public int hashCode() {
            // Hashing on dimId alone means two rules for the same dimension with different values
            // share a hash code but are not equal.
            return dimId.hashCode();
        }

        public boolean equals(final Object o) {
            boolean equal = false;
            if (o instanceof DimValueInclusionRule) {
                final DimValueInclusionRule other = (DimValueInclusionRule) o;

                if ((this.dimId.equals(other.dimId)) && (this.defaultIsToIncludeDimValue == other.defaultIsToIncludeDimValue) && (J2meArrayUtils.equals(dimValues, other.dimValues))) {
                    equal = true;
                }
            }

            return equal;
        }
    }

    // copies references, not actual contents
    public static DimValueInclusionRule[] cloneDimValueInclusionRules(final DimValueInclusionRule[] old_rules) {
        final DimValueInclusionRule[] new_rules;
        if (old_rules == null) {
            new_rules = null;
        }
        else {
            new_rules = new DimValueInclusionRule[old_rules.length];
            System.arraycopy(old_rules, 0, new_rules, 0, old_rules.length);
        }
        return new_rules;
    }

    /**
     * One spec covers both line and scatter charts, and the showLines flag decides which chart
     * type it reports.
     */
    public static final class LineChart extends RdscChartSpec {
        private final UaChartType chartType;
        private final String xAxisDimId;
        private final String xAxisDimValueIfAny;
        private final String yAxisDimId;
        private final boolean showLines;
        private final boolean showDataPoints;

        public LineChart(final String chart_id, final String chart_name, final String relation_id, final String[] fixed_dim_ids, final String x_axis_dim_id, final String x_axis_dim_value_if_any, final String y_axis_dim_id,
                         final DimValueInclusionRule[] dim_value_inclusion_rules, final boolean show_lines, final boolean show_data_points, final String drill_down_chart_id_if_any) {
            super(chart_id, chart_name, relation_id, fixed_dim_ids, drill_down_chart_id_if_any, dim_value_inclusion_rules);
            if ((x_axis_dim_id == null) || (y_axis_dim_id == null)) throw new IllegalArgumentException();

            // The chart type is fixed here: show_lines true gives LINE_CHART and false gives
            // SCATTER_CHART. show_data_points has no effect on the type.
            chartType = show_lines ? UaChartType.LINE_CHART : UaChartType.SCATTER_CHART;
            xAxisDimId = x_axis_dim_id;
            xAxisDimValueIfAny = x_axis_dim_value_if_any;
            yAxisDimId = y_axis_dim_id;
            showLines = show_lines;
            showDataPoints = show_data_points;
        }

        public void accept(final UaChartVisitor visitor) throws Exception {
            visitor.visit(this);
        }

        public UaChartType getChartType() {
            return chartType;
        }

        // dim id of a dimension within an RDSC relation referenced by this mdd chart
        public String getXAxisDimId() {
            return xAxisDimId;
        }

        // if not null, must be a DIMENSION value - must have a parent hierarchy
        // prefix consistent with this chart's X-Axis dim id
        public String getXAxisDimValueIfAny() {
            return xAxisDimValueIfAny;
        }

        // dim id of measure dim within an RDSC relation referenced by this mdd chart
        public String getYAxisDimId() {
            return yAxisDimId;
        }

        public boolean getShowLines() {
            return showLines;
        }

        public boolean getShowDataPoints() {
            return showDataPoints;
        }

        // RdscChartSpec methods
        protected boolean chartSubtypePropsEquals(final RdscChartSpec other) {
            boolean equal = false;
            if (other instanceof LineChart) {
                final LineChart otherChart = (LineChart) other;
                // The x-axis dimension value may be null, so it is compared through
                // ObjectUtil.refEquals. The two axis dimension ids were checked non-null in the
                // constructor, so equals is called on them directly.
                if ((xAxisDimId.equals(otherChart.xAxisDimId)) && (ObjectUtil.refEquals(xAxisDimValueIfAny, otherChart.xAxisDimValueIfAny)) && (yAxisDimId.equals(otherChart.yAxisDimId)) && (showLines == otherChart.showLines) && (showDataPoints == otherChart.showDataPoints)) {
                    equal = true;
                }
            }

            return equal;
        }

        /**
         * The order is x axis, y axis, then the fixed dimensions. For example, x "t", y "m" and
         * fixed ["r", "s"] give ["t", "m", "r", "s"]. xAxisDimValueIfAny is left out because it
         * holds a dimension value, not a dimension id.
         */
        public String[] getReferencedDimIds() {
            final int num_fixed_dims = getNumFixedDims();
            // The initial capacity equals the final count: the two axes plus the fixed dimensions.
            final WlArrayList dim_id_list = new WlArrayList(num_fixed_dims + 2);
            dim_id_list.add(xAxisDimId);
            dim_id_list.add(yAxisDimId);

            for (int i = 0; i < num_fixed_dims; ++i) {
                dim_id_list.add(getFixedDimId(i));
            }

            String[] dim_ids = new String[dim_id_list.getSize()];
            return (String[]) dim_id_list.toArray(dim_ids);
        }
    }

    /**
     * Always reports PIE_CHART, and its one required field is the slice dimension id.
     */
    public static final class PieChart extends RdscChartSpec {
        private final String sliceDimId;

        public PieChart(final String chart_id, final String chart_name, final String relation_id, final String[] fixed_dim_ids, final String drill_down_chart_id_if_any, final DimValueInclusionRule[] dim_value_inclusion_rules,
                        final String slice_dim_id) {
            super(chart_id, chart_name, relation_id, fixed_dim_ids, drill_down_chart_id_if_any, dim_value_inclusion_rules);
            if (slice_dim_id == null) throw new IllegalArgumentException();

            sliceDimId = slice_dim_id;
        }

        public void accept(final UaChartVisitor visitor) throws Exception {
            visitor.visit(this);
        }

        public UaChartType getChartType() {
            return UaChartType.PIE_CHART;
        }

        // dim id of a dimension within an RDSC relation referenced by this mdd chart
        public String getSliceDimId() {
            return sliceDimId;
        }

        // RdscChartSpec methods
        protected boolean chartSubtypePropsEquals(final RdscChartSpec other) {
            boolean equal = false;
            if (other instanceof PieChart) {
                equal = sliceDimId.equals(((PieChart) other).sliceDimId);
            }

            return equal;
        }

        /**
         * The slice dimension comes first and the fixed dimensions follow, so slice "p" with fixed
         * ["a", "b"] gives ["p", "a", "b"].
         */
        public String[] getReferencedDimIds() {
            final WlArrayList dim_id_list = new WlArrayList(5);
            dim_id_list.add(sliceDimId);
            final int num_fixed_dims = getNumFixedDims();
            for (int i = 0; i < num_fixed_dims; ++i) {
                dim_id_list.add(getFixedDimId(i));
            }

            String[] dim_ids = new String[dim_id_list.getSize()];
            dim_id_list.toArray(dim_ids);

            return dim_ids;
        }
    }

    /**
     * The bar dimension is required, while the group and series dimensions are optional. Whether a
     * series dimension is set decides between a plain and a stacked bar chart.
     */
    public static final class BarChart extends RdscChartSpec {
        private final String barDimId;
        private final String barGroupDimIdIfAny;
        private final String barSeriesDimIdIfAny;
        private final boolean preferHiddenAbscissaDimValueLabel;

        public BarChart(final String chart_id, final String chart_name, final String relation_id, final String[] fixed_dim_ids, final String drill_down_chart_id_if_any, final DimValueInclusionRule[] dim_value_inclusion_rules,
                        final String bar_dim_id, final String bar_group_dim_id_if_any, final String bar_series_dim_id_if_any, final boolean prefer_hidden_abscissa_dim_value_label) {
            super(chart_id, chart_name, relation_id, fixed_dim_ids, drill_down_chart_id_if_any, dim_value_inclusion_rules);
            // Only the bar dimension is validated here. A null group or series id is kept and
            // means that dimension is absent.
            if (bar_dim_id == null) throw new IllegalArgumentException();

            barDimId = bar_dim_id;
            barGroupDimIdIfAny = bar_group_dim_id_if_any;
            barSeriesDimIdIfAny = bar_series_dim_id_if_any;
            preferHiddenAbscissaDimValueLabel = prefer_hidden_abscissa_dim_value_label;
        }

        public void accept(final UaChartVisitor visitor) throws Exception {
            visitor.visit(this);
        }

        public UaChartType getChartType() {
            // The type is worked out on every call: a series id such as "s" gives
            // STACKED_BAR_CHART, and null gives BAR_CHART. A group id alone does not change the
            // type.
            return (barSeriesDimIdIfAny != null) ? UaChartType.STACKED_BAR_CHART : UaChartType.BAR_CHART;
        }

        public String getBarDimId() {
            return barDimId;
        }

        public String getBarGroupDimIdIfAny() {
            return barGroupDimIdIfAny;
        }

        public String getBarSeriesDimIdIfAny() {
            return barSeriesDimIdIfAny;
        }

        // if true, then when the X-axis offset is small enough that it appears
        // that we are zoomed in on a particular dimension value, then we omit
        // the dimension value label from the X-axis and instead show the item
        // labels (usually the values of the attributes in the level
        // immediately below the level to which the previously-displayed
        // dimension value belongs)
        public boolean getPreferHiddenAbscissaDimValueLabel() {
            return preferHiddenAbscissaDimValueLabel;
        }

        // RdscChartSpec methods
        protected boolean chartSubtypePropsEquals(final RdscChartSpec o) {
            boolean equal = false;
            if (o instanceof BarChart) {
                final BarChart other = (BarChart) o;
                // All three dimension ids go through ObjectUtil.refEquals, including barDimId,
                // which the constructor already guarantees is non-null.
                if ((ObjectUtil.refEquals(barDimId, other.barDimId)) && (ObjectUtil.refEquals(barGroupDimIdIfAny, other.barGroupDimIdIfAny)) && (ObjectUtil.refEquals(barSeriesDimIdIfAny, other.barSeriesDimIdIfAny)) && (preferHiddenAbscissaDimValueLabel == other.preferHiddenAbscissaDimValueLabel)) {
                    equal = true;
                }
            }

            return equal;
        }

        /**
         * Null optional dimensions are skipped and the rest keep their order: bar, group, series,
         * then the fixed dimensions. For example, bar "b", no group, series "s" and fixed ["f"]
         * give ["b", "s", "f"].
         */
        public String[] getReferencedDimIds() {
            final WlArrayList dim_id_list = new WlArrayList(5);
            dim_id_list.add(barDimId);
            if (barGroupDimIdIfAny != null) dim_id_list.add(barGroupDimIdIfAny);
            if (barSeriesDimIdIfAny != null) dim_id_list.add(barSeriesDimIdIfAny);

            final int num_fixed_dims = getNumFixedDims();
            for (int i = 0; i < num_fixed_dims; ++i) {
                dim_id_list.add(getFixedDimId(i));
            }

            String[] dim_ids = new String[dim_id_list.getSize()];
            dim_id_list.toArray(dim_ids);

            return dim_ids;
        }
    }
}
