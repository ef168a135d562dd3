package com.raltelin.up.ua.common.chart.mdd.ui.model;

import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel.ScreenModel;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel.TransitionScreenModel;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel.TransitionVisitor;

/**
 * Screenmodel representing a transition from a chart to another chart. All
 * MddTransitionScreenModel instances must be immutable.
 */
public abstract class MddTransitionScreenModel {
    /**
     * Bar-to-bar transition that also carries whether the switch is from stacked to grouped. The
     * chart roles come from the base class.
     */
    public static final class BarChartToOrFromNestedTransitionScreenModel extends BarChartTransitionScreenModel {
        private final boolean isStackedToGrouped;

        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param oldBarChart
         *            the initial chart that is transitioned to the new chart in
         *            this transition.
         * @param newBarChart
         *            the final chart of this transition.
         * @param isStackedToGrouped
         *            if the new chart is a grouped bar chart; otherwise, false.
         * @throws IllegalArgumentException
         *             if either of the chart parameters is null.
         */
        public BarChartToOrFromNestedTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddBarChartScreenModel oldBarChart, final MddBarChartScreenModel newBarChart,
                final boolean isStackedToGrouped) {
            super(navUiModel, startTime, oldBarChart, newBarChart);
            this.isStackedToGrouped = isStackedToGrouped;
        }

        @Override
        public void acceptTransitionVisitor(final TransitionVisitor visitor) {
            visitor.visit(this);
        }

        public boolean getIsStackedToGrouped() {
            return isStackedToGrouped;
        }
    }

    /**
     * Bar-to-bar transition where the two charts differ only in selection. Its own class lets
     * visitors tell it apart from other bar transitions.
     */
    public static final class BarChartSelectionTransitionScreenModel extends BarChartTransitionScreenModel {
        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param oldBarChart
         *            the initial chart that is transitioned to the new chart in
         *            this transition.
         * @param newBarChart
         *            the final chart of this transition.
         * @throws IllegalArgumentException
         *             if either of the chart parameters is null.
         */
        public BarChartSelectionTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddBarChartScreenModel oldBarChart, final MddBarChartScreenModel newBarChart) {
            super(navUiModel, startTime, oldBarChart, newBarChart);
        }

        @Override
        public void acceptTransitionVisitor(final TransitionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Holds the old and new bar charts; both are final references, but the charts they point to
     * can still change. The accessors are final so subclasses cannot swap the roles.
     */
    public abstract static class BarChartTransitionScreenModel extends TransitionScreenModel {
        private final MddBarChartScreenModel oldBarChart;
        private final MddBarChartScreenModel newBarChart;

        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param oldBarChart
         *            the initial chart that is transitioned to the new chart in
         *            this transition.
         * @param newBarChart
         *            the final chart of this transition.
         * @throws IllegalArgumentException
         *             if either of the chart parameters is null.
         */
        public BarChartTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddBarChartScreenModel oldBarChart, final MddBarChartScreenModel newBarChart) {
            super(navUiModel, startTime);
            // Checked after the superclass constructor has run, so a null chart still fails, but
            // only once the base is built.
            if (oldBarChart == null || newBarChart == null) {
                throw new IllegalArgumentException();
            }
            this.oldBarChart = oldBarChart;
            this.newBarChart = newBarChart;
        }

        @Override
        public final ScreenModel getUntypedNewScreenModel() {
            return newBarChart;
        }

        @Override
        public final MddNonBadChartScreenModel getOldChart() {
            return oldBarChart;
        }

        @Override
        public final MddNonBadChartScreenModel getNewChart() {
            return newBarChart;
        }

        @Override
        abstract public void acceptTransitionVisitor(TransitionVisitor visitor);
    }

    /**
     * Used when a fixed-dim value changes. MddPieChartScreenModel passes its unchanged self as the
     * old chart and a snapshot holding the new value as the new one.
     */
    public static final class PieChartFixedDimTransitionScreenModel extends PieChartTransitionScreenModel {
        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param oldPieChart
         *            the initial chart that is transitioned to the new chart in
         *            this transition.
         * @param newPieChart
         *            the final chart of this transition.
         * @throws IllegalArgumentException
         *             if either of the chart parameters is null.
         */
        public PieChartFixedDimTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddPieChartScreenModel oldPieChart, final MddPieChartScreenModel newPieChart) {
            super(navUiModel, startTime, oldPieChart, newPieChart);
        }

        @Override
        public void acceptTransitionVisitor(final TransitionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Used when only the selected slice changes. MddPieChartScreenModel passes a snapshot as the
     * old chart and its live self as the new one.
     */
    public static final class PieChartSelectionTransitionScreenModel extends PieChartTransitionScreenModel {
        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param oldPieChart
         *            the initial chart that is transitioned to the new chart in
         *            this transition.
         * @param newPieChart
         *            the final chart of this transition.
         * @throws IllegalArgumentException
         *             if either of the chart parameters is null.
         */
        public PieChartSelectionTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddPieChartScreenModel oldPieChart, final MddPieChartScreenModel newPieChart) {
            super(navUiModel, startTime, oldPieChart, newPieChart);
        }

        @Override
        public void acceptTransitionVisitor(final TransitionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Pie-to-bar or bar-to-pie transition, with isPieToBar deciding which chart is old and which
     * is new.
     */
    public static final class PieChartToOrFromBarChartTransitionScreenModel extends TransitionScreenModel {
        private final MddPieChartScreenModel pieChart;
        private final MddBarChartScreenModel barChart;
        private final boolean isPieToBar;

        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param pieChart
         *            the chart that is transitioned from/to in this transition.
         * @param barChart
         *            the chart that is transitioned to/from in this
         *            transition.
         * @param isPieToBar
         *            true if transitioning from pieChart to barChart; false, if
         *            transitioning from barChart to pieChart.
         * @throws IllegalArgumentException
         *             if either pieChart or barChart are null.
         */
        public PieChartToOrFromBarChartTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddPieChartScreenModel pieChart, final MddBarChartScreenModel barChart, final boolean isPieToBar) {
            super(navUiModel, startTime);
            if (pieChart == null || barChart == null) {
                throw new IllegalArgumentException();
            }
            this.pieChart = pieChart;
            this.barChart = barChart;
            this.isPieToBar = isPieToBar;
        }

        @Override
        public void acceptTransitionVisitor(final TransitionVisitor visitor) {
            visitor.visit(this);
        }

        public MddPieChartScreenModel getPieChart() {
            return pieChart;
        }

        public MddBarChartScreenModel getBarChart() {
            return barChart;
        }

        public boolean getIsPieToBar() {
            return isPieToBar;
        }

        @Override
        public MddNonBadChartScreenModel getOldChart() {
            // Must stay the mirror of getNewChart and getUntypedNewScreenModel, or the roles would
            // disagree.
            return isPieToBar ? pieChart : barChart;
        }

        @Override
        public final MddNonBadChartScreenModel getNewChart() {
            return isPieToBar ? barChart : pieChart;
        }

        @Override
        public ScreenModel getUntypedNewScreenModel() {
            return isPieToBar ? barChart : pieChart;
        }
    }

    /**
     * Transition between a pie chart and the chart nested within it, in either direction.
     */
    public static final class PieChartToOrFromNestedTransitionScreenModel extends PieChartTransitionScreenModel {
        private final boolean newChartIsNestedChart;

        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param oldPieChart
         *            the initial chart that is transitioned to the new chart in
         *            this transition.
         * @param newPieChart
         *            the final chart of this transition.
         * @param newChartIsNestedChart
         *            if true, the new pie chart is the nested outer chart; if false,
         *            the old pie chart is the nested outer chart.
         * @throws IllegalArgumentException
         *             if either of the chart parameters is null.
         */
        public PieChartToOrFromNestedTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddPieChartScreenModel oldPieChart, final MddPieChartScreenModel newPieChart,
                final boolean newChartIsNestedChart) {
            // MddPieChartScreenModel passes a snapshot with freshly computed starting angles as
            // the old chart.
            super(navUiModel, startTime, oldPieChart, newPieChart);
            this.newChartIsNestedChart = newChartIsNestedChart;
        }

        @Override
        public void acceptTransitionVisitor(final TransitionVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * @return True if the new pie chart is the nested outer chart; false,
         *         otherwise.
         */
        public boolean getNewChartIsNestedChart() {
            return newChartIsNestedChart;
        }
    }

    /**
     * Holds the old and new pie charts; both are final references, but the charts they point to
     * can still change. The accessors are final so subclasses cannot swap the roles.
     */
    public abstract static class PieChartTransitionScreenModel extends TransitionScreenModel {
        private final MddPieChartScreenModel oldPieChart;
        private final MddPieChartScreenModel newPieChart;

        /**
         * @param navUiModel
         *            cannot be null.
         * @param startTime
         *            the time at which the transition starts.
         * @param oldPieChart
         *            the initial chart that is transitioned to the new chart in
         *            this transition.
         * @param newPieChart
         *            the final chart of this transition.
         * @throws IllegalArgumentException
         *             if either of the chart parameters is null.
         */
        public PieChartTransitionScreenModel(final UaChartNavUiModel navUiModel, final long startTime,
                final MddPieChartScreenModel oldPieChart, final MddPieChartScreenModel newPieChart) {
            super(navUiModel, startTime);
            // Checked after the superclass constructor has run, so a null chart is rejected only
            // once the base is built.
            if (oldPieChart == null || newPieChart == null) {
                throw new IllegalArgumentException();
            }
            this.oldPieChart = oldPieChart;
            this.newPieChart = newPieChart;
        }

        @Override
        public final ScreenModel getUntypedNewScreenModel() {
            return newPieChart;
        }

        @Override
        public final MddNonBadChartScreenModel getOldChart() {
            return oldPieChart;
        }

        @Override
        public final MddNonBadChartScreenModel getNewChart() {
            return newPieChart;
        }

        @Override
        abstract public void acceptTransitionVisitor(TransitionVisitor visitor);
    }
}
