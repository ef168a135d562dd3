/*
 * Keeps the editable state of a table's chart configuration screen: one state per column, the
 * label column, the slice values column, the show-points flag and the vertical axis label. The
 * constructor reads the column names and numeric flags from the table content once. It then copies
 * an existing chart's settings through setFromChart and falls back to a valid label column. Every
 * change to a column state or to the label column goes through rationalizeIncludedColumns before
 * the optional View is told, so the included and slice-values rules hold between calls.
 * createNewChartSpec reads the finished state into a new chart spec.
 */
package com.raltelin.up.ua.common.chart.fvm.ui.model;

import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.chart.mdd.model.MddChartSpec.BarChart;
import com.raltelin.chart.mdd.model.MddChartSpec.DimValueInclusionRule;
import com.raltelin.chart.mdd.model.MddChartSpec.FvmToRdscMapSpec;
import com.raltelin.chart.mdd.model.MddChartSpec.LineChart;
import com.raltelin.chart.mdd.model.MddChartSpec.PieChart;
import com.raltelin.chart.mdd.model.MddChartSpec.RdscChartSpec;
import com.raltelin.up.ua.common.chart.UaChartConfigScreenUiModel;
import com.raltelin.up.ua.common.chart.UaChartFrameUiModel.CommonChartConfigParams;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaTableColDataSource;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meIntArrayList;

/**
 * Holds the editable state behind the chart configuration screen for a table. One column gives
 * the slice labels, bar groups or X axis values; every other column is included in the chart
 * (numeric columns only), offered as a value the user selects (a fixed dimension of the chart),
 * or excluded. At least one column stays included. Charts are made on the table's flat-data
 * relation, with the included columns as the values of the column dimension.
 */
public final class FvmChartConfigUiModel implements UaChartConfigScreenUiModel
{
   /**
    * Stored states per column. Whether a column counts as included also needs it to be numeric and
    * not the label column (see getIsColumnIncluded).
    */
   private static final int INCLUDED = 0;
   private static final int USER_SELECTED = 1;
   private static final int EXCLUDED = 2;

   /** Label of the column dimension (the vertical axis) when none was given. */
   private static final String DEFAULT_COLUMN_DIMENSION_LABEL = "Values";

   private final UaChartType chartType;
   private final String[] columnNames;
   private final boolean[] columnIsNumeric;
   /**
    * Raw states. While a column is the label column, its stored state is ignored but kept, so it
    * takes effect again once another label column is chosen.
    */
   private final int[] columnStates;
   private int labelColumnIndexIfAny = -1;
   /**
    * Either -1 (no column is included) or an included column, after each
    * rationalizeIncludedColumns call. Only createNewChartSpec for pie charts reads it.
    */
   private int sliceValuesColumnIndexIfAny = -1;
   private boolean showPoints;
   private String yAxisLabelIfAny = null;

   /**
    * Null until setView is called; the fire methods then do nothing.
    */
   private View viewIfAny = null;

   /**
    * Numeric columns start included and the others excluded; an initial chart then sets the label
    * column, its fixed dimensions (user selected) and its included columns. No events fire during
    * construction.
    */
   public FvmChartConfigUiModel(UaChartType chartType, UaChartSpec initChartIfAny, TableWidgetAdapter tableWidget)
   {
      if (chartType == null || tableWidget == null)
         throw new IllegalArgumentException();
      this.chartType = chartType;
      final UaTableColDataSource[] cols = tableWidget.getTableContent().getAllAvailableColDataSources();
      columnNames = new String[cols.length];
      columnIsNumeric = new boolean[cols.length];
      columnStates = new int[cols.length];
      for (int i = 0; i < cols.length; ++i) {
         columnNames[i] = cols[i].getLabel();
         final int typeId = cols[i].getTypeId();
         columnIsNumeric[i] = typeId == UaTableColDataSource.TYPE_ID__NUMERIC || typeId == UaTableColDataSource.TYPE_ID__PERCENT;
         columnStates[i] = columnIsNumeric[i] ? INCLUDED : EXCLUDED;
      }
      if (initChartIfAny != null)
         setFromChart(initChartIfAny);
      // After setFromChart the label column may be -1, numeric on a non-XY chart, or user
      // selected, and so not an option. It then becomes the first option, or -1 when there is
      // none.
      final int[] labelOptions = getLabelOptionColumns();
      if (!J2meArrayUtils.containsInt(labelOptions, labelColumnIndexIfAny))
         labelColumnIndexIfAny = labelOptions.length > 0 ? labelOptions[0] : -1;
      // Runs after the label column is settled, because the label column never counts as included.
      rationalizeIncludedColumns();
   }

   public UaChartType getChartType()
   {
      return chartType;
   }

   public boolean getIsXyChart()
   {
      return UaChartType.LINE_CHART.equals(chartType) || UaChartType.SCATTER_CHART.equals(chartType);
   }

   public boolean getIsLineChart()
   {
      return UaChartType.LINE_CHART.equals(chartType);
   }

   public boolean getShowPoints()
   {
      return showPoints;
   }

   public void setShowPoints(boolean showPoints)
   {
      this.showPoints = showPoints;
   }

   public String getYAxisLabelIfAny()
   {
      return yAxisLabelIfAny;
   }

   public void setYAxisLabel(String yAxisLabel)
   {
      this.yAxisLabelIfAny = yAxisLabel;
   }

   public String getColumnName(int columnIndex)
   {
      return columnNames[columnIndex];
   }

   public boolean getIsColumnNumeric(int columnIndex)
   {
      return columnIsNumeric[columnIndex];
   }

   public boolean getIsColumnIncluded(int columnIndex)
   {
      // A numeric label column whose stored state is INCLUDED still returns false here.
      return columnIndex != labelColumnIndexIfAny && columnIsNumeric[columnIndex] && columnStates[columnIndex] == INCLUDED;
   }

   public boolean getIsColumnUserSelected(int columnIndex)
   {
      // Unlike inclusion, this does not require a numeric column, so text columns can be fixed
      // dimensions.
      return columnIndex != labelColumnIndexIfAny && columnStates[columnIndex] == USER_SELECTED;
   }

   /**
    * Every column but the label column appears as a row.
    */
   public int getNumColumnsAppearingAsRowsInTable()
   {
      // The row table shows all columns except the label column.
      return labelColumnIndexIfAny >= 0 ? columnNames.length - 1 : columnNames.length;
   }

   public int getIndexForSelectedRow(int rowIndex)
   {
      // Maps a row back to its column by skipping the label column. Example: with label column 2,
      // rows 0 and 1 are columns 0 and 1, and row 2 is column 3.
      return (labelColumnIndexIfAny >= 0 && rowIndex >= labelColumnIndexIfAny) ? rowIndex + 1 : rowIndex;
   }

   public void setColumnIsIncluded(int columnIndex)
   {
      // A text column keeps its state, but the view is still refreshed so it shows the unchanged
      // state again.
      if (columnIsNumeric[columnIndex])
         setColumnState(columnIndex, INCLUDED);
      else
         fireColumnsChanged();
   }

   public void setColumnIsUserSelected(int columnIndex)
   {
      setColumnState(columnIndex, USER_SELECTED);
   }

   public void setColumnIsExcluded(int columnIndex)
   {
      setColumnState(columnIndex, EXCLUDED);
   }

   public String[] getColumnNamesForSliceLabelOrBarGroupOrXColumnDropdown()
   {
      return getColumnNames(getLabelOptionColumns());
   }

   public int getSliceLabelBarGroupOrLineXColumnIndex()
   {
      return labelColumnIndexIfAny;
   }

   public int getSliceLabelOrBarGroupOrXColumnDropdownIndexForColumnIndex(int columnIndex)
   {
      return J2meArrayUtils.searchLinear(getLabelOptionColumns(), columnIndex);
   }

   public int getColumnIndexForSliceLabelOrBarGroupOrXColumnDropdownIndex(int dropdownIndex)
   {
      final int[] labelOptions = getLabelOptionColumns();
      return dropdownIndex >= 0 && dropdownIndex < labelOptions.length ? labelOptions[dropdownIndex] : -1;
   }

   /**
    * The old label column becomes a row again; the new one leaves the rows. Out-of-range or
    * unchanged indices are ignored.
    */
   public void setSelectedSliceBarGroupOrLineXColIndexIfAny(int columnIndex)
   {
      if (columnIndex >= 0 && columnIndex < columnNames.length && columnIndex != labelColumnIndexIfAny) {
         labelColumnIndexIfAny = columnIndex;
         // Must run before the events. The new label column may have been the only included column
         // or the slice values column. Example: if column 3 was the only one included and becomes
         // the label, the first other numeric column gets included.
         rationalizeIncludedColumns();
         fireTableChanged();
         fireSliceValuesDropDownChanged();
      }
   }

   /**
    * The slice values are taken from one of the included columns.
    */
   public String[] getColumnNamesForSliceValueDropdown()
   {
      return getColumnNames(getIncludedColumns());
   }

   public int getSliceValuesColumnIndexIfAny()
   {
      return sliceValuesColumnIndexIfAny;
   }

   public int getSliceValueDropdownIndexForColumnIndex(int columnIndex)
   {
      return J2meArrayUtils.searchLinear(getIncludedColumns(), columnIndex);
   }

   public int getColumnIndexForSliceValueDropdownIndex(int dropdownIndex)
   {
      final int[] included = getIncludedColumns();
      return dropdownIndex >= 0 && dropdownIndex < included.length ? included[dropdownIndex] : -1;
   }

   public void setSliceValuesColumnIndexIfAny(int columnIndex)
   {
      // A column that is not currently included is ignored, and no event fires.
      if (getIsIncludedColumnIndex(columnIndex))
         sliceValuesColumnIndexIfAny = columnIndex;
   }

   public void setView(View configView)
   {
      viewIfAny = configView;
   }

   /**
    * The user-selected columns become the chart's fixed dimensions. Included columns are the
    * values of the column dimension, kept by an inclusion rule; a pie chart keeps only its slice
    * values column. The column dimension is labelled with the vertical axis label.
    */
   public UaChartSpec createNewChartSpec(CommonChartConfigParams chartConfigParams) throws Exception
   {
      final String chartId = chartConfigParams.getChartId();
      final String drillDownChartIdIfAny = chartConfigParams.getDrillDownChartIdIfAny();
      final String chartName = chartConfigParams.getChartName();
      if (chartName == null || chartName.trim().length() <= 0)
         throw new Exception("Specify a chart name.");
      final int[] included = getIncludedColumns();
      // The label column is -1 only when no label option exists. The included list is empty only
      // when no numeric column other than the label column exists.
      if (labelColumnIndexIfAny < 0 || included.length == 0)
         throw new Exception("Chart settings were incomplete.");
      final String labelDimId = FvmToRdscMapSpec.getDimensionIdFromColumn(labelColumnIndexIfAny);
      final String colDimId = FvmToRdscMapSpec.COLUMN_DIMENSION_ID;
      final String relationId = FvmToRdscMapSpec.FD_RELATION_ID;
      // Fixed dimension ids come out in column order.
      final J2meIntArrayList fixedColumns = new J2meIntArrayList(columnNames.length + 1);
      for (int i = 0; i < columnNames.length; ++i) {
         if (getIsColumnUserSelected(i))
            fixedColumns.add(i);
      }
      final String[] fixedDimIds = new String[fixedColumns.getSize()];
      for (int i = 0; i < fixedDimIds.length; ++i)
         fixedDimIds[i] = FvmToRdscMapSpec.getDimensionIdFromColumn(fixedColumns.get(i));
      final String[] includedNames = getColumnNames(included);
      RdscChartSpec newChart;
      if (UaChartType.PIE_CHART.equals(chartType)) {
         // sliceValuesColumnIndexIfAny is a valid included column here, because included is not
         // empty and every change to the states or the label column runs
         // rationalizeIncludedColumns.
         final DimValueInclusionRule[] rules = { new DimValueInclusionRule(colDimId, false,
               new String[] { columnNames[sliceValuesColumnIndexIfAny] }) };
         // The column dimension is added as a fixed dimension of the pie; its rule leaves only the
         // slice values column to pick.
         final String[] pieFixedDimIds = new String[fixedDimIds.length + 1];
         System.arraycopy(fixedDimIds, 0, pieFixedDimIds, 0, fixedDimIds.length);
         pieFixedDimIds[fixedDimIds.length] = colDimId;
         newChart = new PieChart(chartId, chartName, relationId, pieFixedDimIds, drillDownChartIdIfAny, rules, labelDimId);
      }
      else {
         final DimValueInclusionRule[] rules = { new DimValueInclusionRule(colDimId, false, includedNames) };
         // Both bar types use the same constructor; they differ only in which argument positions
         // get the column and label dimensions.
         if (UaChartType.BAR_CHART.equals(chartType)) {
            newChart = new BarChart(chartId, chartName, relationId, fixedDimIds, drillDownChartIdIfAny, rules,
                  colDimId, labelDimId, null, false);
         }
         else if (UaChartType.STACKED_BAR_CHART.equals(chartType)) {
            newChart = new BarChart(chartId, chartName, relationId, fixedDimIds, drillDownChartIdIfAny, rules,
                  labelDimId, null, colDimId, false);
         }
         else if (getIsXyChart()) {
            // A scatter chart always shows its points; showPoints matters only for line charts.
            newChart = new LineChart(chartId, chartName, relationId, fixedDimIds, labelDimId, null, colDimId, rules,
                  getIsLineChart(), showPoints || UaChartType.SCATTER_CHART.equals(chartType), drillDownChartIdIfAny);
         }
         else
            throw new Exception("Invalid chart type (" + chartType + ") selected.");
      }
      // A null or blank label falls back to DEFAULT_COLUMN_DIMENSION_LABEL.
      final String colDimLabel = yAxisLabelIfAny != null && yAxisLabelIfAny.trim().length() > 0
            ? yAxisLabelIfAny : DEFAULT_COLUMN_DIMENSION_LABEL;
      return new UaChartSpec(newChart, new FvmToRdscMapSpec(colDimLabel));
   }

   /**
    * Copies an existing chart's settings into the column states. Callers must still check the
    * label column, which may be -1 or not a valid option afterwards.
    */
   private void setFromChart(UaChartSpec initChart)
   {
      final RdscChartSpec chart = initChart.getRdscChartSpec();
      final FvmToRdscMapSpec mapSpecIfAny = initChart.getFvmToRdscMapSpecIfAny();
      if (mapSpecIfAny != null)
         yAxisLabelIfAny = mapSpecIfAny.getColumnDimensionLabel();
      final String labelDimId;
      // The label dimension is the pie's slice dimension, the bar group dimension when there is
      // one (otherwise the bar dimension), or the line's X axis dimension.
      if (chart instanceof PieChart)
         labelDimId = ((PieChart)chart).getSliceDimId();
      else if (chart instanceof BarChart) {
         final BarChart barChart = (BarChart)chart;
         labelDimId = barChart.getBarGroupDimIdIfAny() != null ? barChart.getBarGroupDimIdIfAny() : barChart.getBarDimId();
      }
      else if (chart instanceof LineChart) {
         labelDimId = ((LineChart)chart).getXAxisDimId();
         showPoints = ((LineChart)chart).getShowDataPoints();
      }
      else
         labelDimId = null;
      // An id that names no column of this table gives -1.
      labelColumnIndexIfAny = getColumnIndexIfAny(labelDimId);
      final int numFixedDims = chart.getNumFixedDims();
      for (int i = 0; i < numFixedDims; ++i) {
         // Fixed dimensions become user selected, including text columns and any id out of range
         // is skipped.
         final int columnIndex = getColumnIndexIfAny(chart.getFixedDimId(i));
         if (columnIndex >= 0)
            columnStates[columnIndex] = USER_SELECTED;
      }
      final DimValueInclusionRule ruleIfAny = MddChartModel.findDimValueRuleForDimIfAny(chart, FvmToRdscMapSpec.COLUMN_DIMENSION_ID);
      // Only a rule that excludes by default is read; otherwise the starting states, with numeric
      // columns included, stay as they are.
      if (ruleIfAny != null && !ruleIfAny.getDefaultIsToIncludeDimValue()) {
         final int numValues = ruleIfAny.getNumDimValues();
         final String[] ruleValues = new String[numValues];
         for (int i = 0; i < numValues; ++i)
            ruleValues[i] = ruleIfAny.getDimValue(i);
         for (int i = 0; i < columnNames.length; ++i) {
            // Text columns and columns already made user selected keep their states.
            if (!columnIsNumeric[i] || columnStates[i] == USER_SELECTED)
               continue;
            final boolean isListed = J2meArrayUtils.contains(ruleValues, columnNames[i]);
            if (chart instanceof PieChart) {
               // A pie keeps only its slice values column; the other numeric columns stay offered.
               if (isListed && sliceValuesColumnIndexIfAny < 0)
                  sliceValuesColumnIndexIfAny = i;
            }
            else
               columnStates[i] = isListed ? INCLUDED : EXCLUDED;
         }
      }
   }

   private void setColumnState(int columnIndex, int newState)
   {
      // The last included column cannot leave the chart.
      final boolean isLastIncluded = getIsColumnIncluded(columnIndex) && getIncludedColumns().length == 1;
      // The label column's stored state cannot change while it is the label column. Events still
      // fire, so the view shows the refused change undone.
      if (!isLastIncluded && columnIndex != labelColumnIndexIfAny)
         columnStates[columnIndex] = newState;
      rationalizeIncludedColumns();
      fireColumnsChanged();
   }

   /**
    * Makes sure one column is included, if any numeric column other than the label column exists,
    * and that the slice values column is an included one.
    */
   private void rationalizeIncludedColumns()
   {
      // Example: with label column 0 and numeric columns 1 and 2 both excluded, column 1 becomes
      // included.
      if (getIncludedColumns().length == 0) {
         for (int i = 0; i < columnNames.length; ++i) {
            if (columnIsNumeric[i] && i != labelColumnIndexIfAny) {
               columnStates[i] = INCLUDED;
               break;
            }
         }
      }
      // Also covers the -1 starting value and a slice column that was just excluded or turned into
      // the label column.
      if (!getIsIncludedColumnIndex(sliceValuesColumnIndexIfAny)) {
         final int[] included = getIncludedColumns();
         sliceValuesColumnIndexIfAny = included.length > 0 ? included[0] : -1;
      }
   }

   private boolean getIsIncludedColumnIndex(int columnIndex)
   {
      return columnIndex >= 0 && columnIndex < columnNames.length && getIsColumnIncluded(columnIndex);
   }

   private int[] getIncludedColumns()
   {
      final J2meIntArrayList included = new J2meIntArrayList(columnNames.length + 1);
      for (int i = 0; i < columnNames.length; ++i) {
         if (getIsColumnIncluded(i))
            included.add(i);
      }
      return included.toArray();
   }

   /**
    * Columns that can label slices, group bars or give X values: the non-numeric columns (all
    * columns for XY charts, or when there is no other), minus those the user selects values of.
    */
   private int[] getLabelOptionColumns()
   {
      boolean hasNonNumeric = false;
      for (int i = 0; i < columnNames.length; ++i)
         hasNonNumeric = hasNonNumeric || !columnIsNumeric[i];
      // Example: in a table of only numeric columns, a bar chart offers every column, so a label
      // column can still be chosen.
      final boolean allowNumeric = getIsXyChart() || !hasNonNumeric;
      final J2meIntArrayList options = new J2meIntArrayList(columnNames.length + 1);
      for (int i = 0; i < columnNames.length; ++i) {
         // getIsColumnUserSelected is false for the label column itself, so the current label
         // column stays an option even if its stored state is USER_SELECTED.
         if ((allowNumeric || !columnIsNumeric[i]) && !getIsColumnUserSelected(i))
            options.add(i);
      }
      return options.toArray();
   }

   private String[] getColumnNames(int[] columnIndices)
   {
      final String[] names = new String[columnIndices.length];
      for (int i = 0; i < columnIndices.length; ++i)
         names[i] = columnNames[columnIndices[i]];
      return names;
   }

   private int getColumnIndexIfAny(String dimIdIfAny)
   {
      final int columnIndex = dimIdIfAny != null ? FvmToRdscMapSpec.getColumnFromDimensionId(dimIdIfAny) : -1;
      // Ids outside this table's columns give -1.
      return columnIndex >= 0 && columnIndex < columnNames.length ? columnIndex : -1;
   }

   private void fireColumnsChanged()
   {
      // A column state change can alter the label options (user-selected columns leave them) and
      // the included columns, so all three parts of the view are refreshed.
      fireTableChanged();
      if (viewIfAny != null)
         viewIfAny.sliceLabelOrBarGroupOrLineXColumnDropDownChanged();
      fireSliceValuesDropDownChanged();
   }

   private void fireTableChanged()
   {
      if (viewIfAny != null)
         viewIfAny.tableChanged();
   }

   private void fireSliceValuesDropDownChanged()
   {
      // Only pie charts have the slice values drop-down.
      if (viewIfAny != null && UaChartType.PIE_CHART.equals(chartType))
         viewIfAny.sliceValuesDropDownChanged();
   }

   /**
    * Called after the model's state changes; the view reads the new state back from the model.
    */
   public interface View
   {
      public void tableChanged();

      public void sliceLabelOrBarGroupOrLineXColumnDropDownChanged();

      public void sliceValuesDropDownChanged();
   }
}
