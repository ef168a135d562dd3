/*
 * Backs a chart-configuration screen for multidimensional data. It holds the user's choices of
 * relation, bar or pie-slice dimension, bar grouping and series dimensions, line X and Y axes and
 * per-dimension value inclusion, and turns them into a chart spec. The constructor seeds these
 * choices from an optional existing chart. The relation and bar setters then pass through
 * rationalizeChartSettings, which rebuilds the relation's dimension lists and replaces choices
 * that no longer fit. Index-based getters and setters translate between positions in the lists the
 * View shows and the dimension ids kept internally. The fire methods notify an attached View, and
 * createNewChartSpec validates the state and builds a bar, pie or line chart.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.model;

import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.chart.mdd.model.MddChartSpec.BarChart;
import com.raltelin.chart.mdd.model.MddChartSpec.DimValueInclusionRule;
import com.raltelin.chart.mdd.model.MddChartSpec.LineChart;
import com.raltelin.chart.mdd.model.MddChartSpec.PieChart;
import com.raltelin.chart.mdd.model.MddChartSpec.RdscChartSpec;
import com.raltelin.up.ua.common.chart.UaChartConfigScreenUiModel;
import com.raltelin.up.ua.common.chart.UaChartFrameUiModel.CommonChartConfigParams;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.mdd.RdRel;
import com.raltelin.up.ua.common.mdd.Tuple;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.rd.dim.RdDimValueMap;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;
import com.raltelin.util.text.NumberParser;

import java.util.Hashtable;

/**
 * Choices are stored as dimension ids rather than indexes, so they survive a rebuild of the option
 * lists. Each id array is paired with a name array of the same length and order, and the two are
 * always recomputed together.
 */
public final class MddChartConfigUiModel implements UaChartConfigScreenUiModel
{
   /**
    * Caps how many values the last relation dimension may have for each value to be offered as its
    * own line X-axis option. It is also the initial capacity of that option list.
    */
   private static final int MAX_DIM_VALUES_TYPED_DIM = 10;
   
   private final UaChartType chartType;
   private final MddWidgetController mddWidget;
   private final NumberParser numberParser;
   
   private final String[] relationIds;
   private final String[] relationNames;
   /**
    * Index into relationIds and relationNames, or -1 when nothing is chosen;
    * rationalizeChartSettings resets it to 0 whenever relations exist.
    */
   private int relationIndexIfAny = -1;
   
   /**
    * Ids and labels of the chosen relation's dimensions, aligned by index; they are filled by
    * computeRelationDims and stay empty while no relation is chosen.
    */
   private String[] relationDimIds = new String[0];
   private String[] relationDimNames = new String[0];
   /**
    * Bar and pie charts share this field: it holds either the bar dimension or the slice
    * dimension.
    */
   private String barOrSliceDimIdIfAny = null;
   /**
    * Grouping candidates are the relation dimensions minus the bar dimension and the series
    * dimension; a null group id means no grouping.
    */
   private String[] allowedBarGroupDimIds = new String[0];
   private String[] allowedBarGroupDimNames = new String[0];
   private String barGroupDimIdIfAny = null;
   /**
    * Series candidates are the relation dimensions minus the bar dimension and the group
    * dimension; a null series id means no series.
    */
   private String[] allowedBarSeriesDimIds = new String[0];
   private String[] allowedBarSeriesDimNames = new String[0];
   private String barSeriesDimIdIfAny = null;
   /**
    * Inclusion choices are keyed by dimension id, so choices made for one relation are kept while
    * the user switches relations.
    */
   private final ChartDimValueInclusionModel dimValueInclusionModel = new ChartDimValueInclusionModel();
   /**
    * Dimension whose value labels are listed for inclusion toggling; dimValues holds those labels,
    * and the selected index is -1 only when the list is empty.
    */
   private String dimValueDimIdIfAny = null;
   private String[] dimValues = new String[0];
   private int selectedDimValueIndexIfAny = -1;
   /**
    * X-axis options in relation dimension order, mixing whole dimensions with single values of a
    * dimension; the names array is aligned with it.
    */
   private DimOrDimValue[] lineAxisDimOrDimValues = new DimOrDimValue[0];
   private boolean showPoints;
   private String[] lineAxisDimOrDimValueNames = new String[0];
   /**
    * The X axis may be a whole dimension or one value of a dimension, while the Y axis is always a
    * whole dimension.
    */
   private DimOrDimValue lineXAxisDimOrValIfAny = null;
   private String lineYAxisDimIdIfAny = null;
   
   /**
    * Optional listener; while it is null, every fire method drops its event.
    */
   private View configViewIfAny = null;
   
   public MddChartConfigUiModel(UaChartType chartType, RdscChartSpec initChartIfAny, MddWidgetController mddWidget, NumberParser numberParser)
   {
      // All three collaborators are required, while the initial chart and the MDD definition may
      // be absent; without a definition there are no relations.
      if (chartType == null || mddWidget == null || numberParser == null)
         throw new IllegalArgumentException();
      this.chartType = chartType;
      this.mddWidget = mddWidget;
      this.numberParser = numberParser;
      MddDefinition mddDef = mddWidget.getMddDefinition();
      final int numRelation = mddDef != null ? mddDef.getNumRels() : 0;
      relationIds = new String[numRelation];
      relationNames = new String[numRelation];
      for (int i = 0; i < numRelation; ++i) {
         RdRel table = mddDef.getRel(i);
         relationIds[i] = table.getId();
         relationNames[i] = table.getName();
      }
      if (initChartIfAny != null) {
         // If the saved chart's relation no longer exists this yields -1, and
         // rationalizeChartSettings then falls back to the first relation and replaces dimension
         // ids that do not belong to it.
         relationIndexIfAny = J2meArrayUtils.computeIndexInArrayIfAny(relationIds, initChartIfAny.getRelationId());
         if (initChartIfAny instanceof BarChart) {
            BarChart barChart = (BarChart)initChartIfAny;
            barOrSliceDimIdIfAny = barChart.getBarDimId();
            barGroupDimIdIfAny = barChart.getBarGroupDimIdIfAny();
            barSeriesDimIdIfAny = barChart.getBarSeriesDimIdIfAny();
         }
         else if (initChartIfAny instanceof PieChart) {
            PieChart pieChart = (PieChart)initChartIfAny; 
            barOrSliceDimIdIfAny = pieChart.getSliceDimId();
            barGroupDimIdIfAny = relationDimIds.length > 0 ? relationDimIds[0] : null;
            barSeriesDimIdIfAny = relationDimIds.length > 1 ? relationDimIds[1] : null;
                  }
         else if (initChartIfAny instanceof LineChart) {
             LineChart lineChart = (LineChart) initChartIfAny;
             // A saved line chart's X axis may name a single dimension value instead of the whole
             // dimension, so both parts are kept.
             lineXAxisDimOrValIfAny = new DimOrDimValue(lineChart.getXAxisDimId(), 
                   lineChart.getXAxisDimValueIfAny());
             lineYAxisDimIdIfAny = lineChart.getYAxisDimId();
             showPoints = lineChart.getShowDataPoints();
            barGroupDimIdIfAny = relationDimIds.length > 0 ? relationDimIds[0] : null;
            barSeriesDimIdIfAny = relationDimIds.length > 1 ? relationDimIds[1] : null;
         }
         else {
            barOrSliceDimIdIfAny = relationDimIds.length > 0 ? relationDimIds[relationDimIds.length - 1] : null;
            barGroupDimIdIfAny = barOrSliceDimIdIfAny;
         }
         // Inclusion rules are copied for every chart type, including types not handled by the
         // branches above.
         dimValueInclusionModel.setFromChart(initChartIfAny);
      }
      else {
         relationIndexIfAny = -1;
         barOrSliceDimIdIfAny = null;
         barGroupDimIdIfAny = null;
         barSeriesDimIdIfAny = null;
      }
      // This runs before any View can be attached, and it fires no events, so the initial state is
      // consistent without notifications.
      rationalizeChartSettings();
   }
   
   public UaChartType getChartType()
   {
      return chartType;
   }
   
   public int getRelationIndexIfAny()
   {
      return relationIndexIfAny;
   }
   
   public String[] getRelationNames()
   {
      return J2meArrayUtils.cloneStrings(relationNames);
   }
   
   public String[] getRelationDimNames()
   {
      return J2meArrayUtils.cloneStrings(relationDimNames);
   }
   
   /**
    * The currently selected axis dimension is one of the relation dimensions.
    */
   public int getBarDimIndexIfAny()
   {
      return J2meArrayUtils.computeIndexInArrayIfAny(relationDimIds, barOrSliceDimIdIfAny);
   }

   /**
    * Only the relation dimensions other than the bar dimension and the bar 
    * series dimension are available for the bar grouping dimension.
    */
   public String[] getAllowedBarGroupDimNames()
   {
      return J2meArrayUtils.cloneStrings(allowedBarGroupDimNames);
   }
   
   /**
    * Note that this is the index into the allowed bar group dimension array.
    */
   public int getBarGroupDimIndexIfAny()
   {
      return J2meArrayUtils.computeIndexInArrayIfAny(allowedBarGroupDimIds, barGroupDimIdIfAny);
   }   
   
   public String[] getAllowedBarSeriesDimNames()
   {
      return J2meArrayUtils.cloneStrings(allowedBarSeriesDimNames);
   }

   public int getBarSeriesDimIndexIfAny()
   {
      // The result indexes allowedBarSeriesDimIds, not relationDimIds, and is -1 when no series is
      // chosen.
      return J2meArrayUtils.computeIndexInArrayIfAny(allowedBarSeriesDimIds, barSeriesDimIdIfAny);
   }

   // The pie slice dimension shares its setting with the bar dimension.
   public int getPieSliceDimIndexIfAny()
   {
      return getBarDimIndexIfAny();
   }
   
   public int getDimValueDimIndexIfAny() 
   {
      // The result is an index into relationDimIds, the same list the bar dimension index uses.
      return J2meArrayUtils.computeIndexInArrayIfAny(relationDimIds, dimValueDimIdIfAny);
   }
   
   public int getNumDimValues()
   {
      return dimValues.length;
   }
   
   public String getDimValue(int dimValueIndex)
   {
      // There is no bounds check; the index must lie in the range 0 to getNumDimValues() minus 1.
      return dimValues[dimValueIndex];
   }
   
   public String[] getDimValues()
   {
      return J2meArrayUtils.cloneStrings(dimValues);
   }

   public boolean getDimValueIsIncluded(int dimValueIndex)
   {
      // Inclusion is looked up by value label, because dimValues holds labels. A dimension with no
      // inclusion entry reports every value as included.
      return dimValueInclusionModel.getDimValueIsIncluded(dimValueDimIdIfAny, dimValues[dimValueIndex]); 
   }
   
   public int getSelectedDimValueIndexIfAny()
   {
      return selectedDimValueIndexIfAny;
   }
	
   /**
    * Fixed dimensions are those on neither axis. For example, with dimensions A, B, C, X on A and
    * Y on C, removing index 0 gives B, C; the Y index then shifts from 2 to 1, and removing it
    * leaves B.
    */
   private String[] getLineFixedDimIds() {
      int xIndex = lineXAxisDimOrValIfAny == null ? -1 :
         J2meArrayUtils.computeIndexInArrayIfAny(relationDimIds, lineXAxisDimOrValIfAny.getDimId());
      int yIndex = getLineYAxisDimIndexIfAny();
      String[] fixedDimIds = J2meArrayUtils.removeString(relationDimIds, xIndex);
      // Removing the X dimension first moves every later dimension down one place, so a Y index
      // past it must be decremented before the second removal.
      if (xIndex < yIndex)
         --yIndex;
      return J2meArrayUtils.removeString(fixedDimIds, yIndex);
   }

   public String[] getLineAxisDimOrDimValueNames() {
      return J2meArrayUtils.cloneStrings(lineAxisDimOrDimValueNames);
	}

   public int getLineXAxisDimIndexIfAny() {
	   // This index is a position in the mixed axis option list, not in relationDimIds, so it
	   // differs from the dimension index whenever value entries come earlier in that list.
	   return lineXAxisDimOrValIfAny == null ? -1 :
	      J2meArrayUtils.computeIndexInArrayIfAny(lineAxisDimOrDimValues, lineXAxisDimOrValIfAny);
	}
   
   public int getLineYAxisDimIndexIfAny() {
      // Unlike the X axis, the Y index is a position in relationDimIds.
      return lineYAxisDimIdIfAny == null ? -1 :
         J2meArrayUtils.computeIndexInArrayIfAny(relationDimIds, lineYAxisDimIdIfAny);
   }
   
	/**
	 * Line and scatter charts share the X/Y axis settings and the value-list rule in
	 * rationalizeChartSettings.
	 */
	public boolean getIsXYChart() {
	   return UaChartType.LINE_CHART.equals(chartType) ||
		      UaChartType.SCATTER_CHART.equals(chartType);
	}
	
	public void setView(View configView) {
      // Passing null detaches the view, and later changes then notify nobody.
      configViewIfAny = configView;
   }
   
   public void setRelationIndex(int newIndex)
   {
      // Out-of-range or unchanged indexes are ignored. Settings are rationalized before the event
      // so the view reads lists that are already consistent.
      if (newIndex >= 0 && newIndex < relationIds.length && newIndex != relationIndexIfAny) {
         relationIndexIfAny = newIndex;
         rationalizeChartSettings();
         fireRelationChanged();
      }
   }
   
   public void setBarDimIndex(int newIndex)
   {
      if (newIndex >= 0 && newIndex < relationDimIds.length) {
         final String newBarDimId = relationDimIds[newIndex];
         if (!ObjectUtil.refEquals(newBarDimId, barOrSliceDimIdIfAny)) {
            barOrSliceDimIdIfAny = newBarDimId;
            rationalizeChartSettings();
            // Only the option list that the current chart type shows is announced: bar charts show
            // grouping and stacked bar charts show series. Other chart types get no event here.
            if (UaChartType.BAR_CHART.equals(chartType))
               fireBarGroupDimensionOptionsChangd();
            else if (UaChartType.STACKED_BAR_CHART.equals(chartType)) {
               fireBarSeriesDimensionOptionsChangd();
            }
         }
      }
   }
   
   public void setBarGroupDimIndexIfAny(int newIndexIfAny)
   {
      // Any negative index clears the grouping, while an index past the end is ignored. No event
      // is fired, even though rationalizeChartSettings recomputes the allowed series list from the
      // new group.
      if (newIndexIfAny < allowedBarGroupDimIds.length) {
         final String s = (newIndexIfAny >= 0) ? allowedBarGroupDimIds[newIndexIfAny] : null;
         if (!ObjectUtil.refEquals(s, barGroupDimIdIfAny)) {
            barGroupDimIdIfAny = s;
            rationalizeChartSettings();
         }
      }
   }

   public void setBarSeriesDimIndexIfAny(int newIndexIfAny)
   {
      // Mirrors setBarGroupDimIndexIfAny: negative clears the series, too-large is ignored, and
      // only the allowed group list is recomputed.
      if (newIndexIfAny < allowedBarSeriesDimIds.length) {
         final String s = (newIndexIfAny >= 0) ? allowedBarSeriesDimIds[newIndexIfAny] : null;
         if (!ObjectUtil.refEquals(s, barSeriesDimIdIfAny)) {
            barSeriesDimIdIfAny = s;
            rationalizeChartSettings();
         }
      }
   }
   
   public void setPieSliceDimIndex(int newIndex)
   {
      // The slice shares its field with the bar dimension; on a pie chart the change fires no
      // event because the type is neither bar nor stacked bar.
      setBarDimIndex(newIndex);
   }
   
   public void setDimValueDimIndex(int newDimIndexIfAny) 
   {
      // Any out-of-range index, negative included, clears the dimension, which empties the value
      // list.
      if (newDimIndexIfAny < 0 || newDimIndexIfAny >= relationDimIds.length)
         newDimIndexIfAny = -1;
      final String newDimIdIfAny = newDimIndexIfAny >= 0 ? relationDimIds[newDimIndexIfAny] : null;
      if (!ObjectUtil.refEquals(dimValueDimIdIfAny, newDimIdIfAny)) {
         dimValueDimIdIfAny = newDimIdIfAny;
         // Values are recomputed before the event. The selected index is kept if it still fits the
         // new list, otherwise it resets to 0.
         recomputeDimValuesAndValueSelection();
         fireDimValuesChanged();
      }
   }
   
   public void setDimValueIndex(int newDimValueIndexIfAny)
   {
      // Out-of-range indexes clear the selection; no event is fired for a selection change.
      if (newDimValueIndexIfAny < 0 || newDimValueIndexIfAny >= dimValues.length)
         newDimValueIndexIfAny = -1;
      if (selectedDimValueIndexIfAny != newDimValueIndexIfAny) {
         selectedDimValueIndexIfAny = newDimValueIndexIfAny;
      }
   }
   
   public void setLineXAxisDimOrValIndex(int newIndex) {
	   // Out-of-range indexes are ignored.
	   if (newIndex >= 0 && newIndex < lineAxisDimOrDimValues.length) {
	      final DimOrDimValue newDimOrDimValue = lineAxisDimOrDimValues[newIndex]; 
		   if (!ObjectUtil.refEquals(newDimOrDimValue, lineXAxisDimOrValIfAny)) {
			   lineXAxisDimOrValIfAny = newDimOrDimValue;
		      // The option list and its names are rebuilt before the view is told to re-read the
		      // line options.
		      recomputePossibleLineAxisDimOrDimValues();
			   fireLineOptionsChanged();	
		   }
	   }   
   }
   
   public void setLineYAxisDimIndex(int newIndex) {
      // The Y axis is chosen from the full relation dimension list, not from the mixed X-axis
      // option list.
      if (newIndex >= 0 && newIndex < relationDimIds.length) {
         final String newDimId = relationDimIds[newIndex]; 
         if (!ObjectUtil.refEquals(newDimId, lineYAxisDimIdIfAny)) {
            lineYAxisDimIdIfAny = newDimId;
            recomputePossibleLineAxisDimOrDimValues();
            fireLineOptionsChanged();
         }
      }
   }
   
   public void toggleDimValueIsIncluded(int dimValueIndex)
   {
      // Toggles the value at this position of the currently listed dimension, then notifies the
      // view so it can redraw the inclusion marks.
      if (dimValueIndex >= 0 && dimValueIndex < dimValues.length) {
         dimValueInclusionModel.toggleDimValueIsIncluded(dimValueDimIdIfAny, dimValues[dimValueIndex]);
         fireDimValuesChanged();
      }
   }
  
   public boolean getShowPoints() {
	   return showPoints;   
   }
   
   public void setShowPoints(boolean showPoints) {
	   // Stored as is; for scatter charts createNewChartSpec shows points regardless of this flag.
	   this.showPoints = showPoints;   
   }
   
   public boolean getIsLineChart() {
	   return chartType == UaChartType.LINE_CHART;	   
   }
   
   @Override
   public UaChartSpec createNewChartSpec(CommonChartConfigParams chartConfigParams) throws Exception
   {
      // The checks run in a fixed order (relation, chart name, bar dimension), so the first
      // failing one sets the message the user sees.
      if (relationIndexIfAny < 0 || relationIndexIfAny > relationIds.length) {
         throw new Exception("Select a valid data set.");
      }
      final String relationId = relationIds[relationIndexIfAny];
      final String chartId = chartConfigParams.getChartId();
      final String drillDownChartIdIfAny = chartConfigParams.getDrillDownChartIdIfAny();
      final String chartName = chartConfigParams.getChartName();
      if (chartName == null || chartName.trim().length() <= 0) {
         throw new Exception("Specify a chart name.");
      }
      final int barOrSliceDimIndex = getBarDimIndexIfAny();
      // Every chart type requires a bar or slice dimension. rationalizeChartSettings sets one
      // whenever the relation has dimensions, so this fails for a relation without dimensions.
      if (barOrSliceDimIndex < 0)
         throw new Exception("Chart settings were incomplete.");
      // Rules are produced only for the current relation's dimensions; choices for other
      // relations' dimensions stay in the model but are left out of the spec.
      DimValueInclusionRule[] dimValueInclusionRules = dimValueInclusionModel.getRules(relationDimIds);
      RdscChartSpec newChart;
      if (UaChartType.BAR_CHART.equals(chartType) || UaChartType.STACKED_BAR_CHART.equals(chartType)) {
         // With dimensions A, B, C, bar C, group B and series A, all three are removed and the
         // fixed dimension list is empty.
         final String[] fixedDimIds
            = J2meArrayUtils.removeString(
                  J2meArrayUtils.removeString(
                        J2meArrayUtils.removeString(relationDimIds, barOrSliceDimIdIfAny),
                        barGroupDimIdIfAny),
                        barSeriesDimIdIfAny);
         newChart = new BarChart(chartId, chartName, relationId, fixedDimIds, drillDownChartIdIfAny, 
               dimValueInclusionRules, barOrSliceDimIdIfAny, 
               barGroupDimIdIfAny, barSeriesDimIdIfAny, false);
      }
      else if (UaChartType.PIE_CHART.equals(chartType)) {
         final String[] fixedDimIds = J2meArrayUtils.removeString(relationDimIds, barOrSliceDimIdIfAny);
         newChart = new PieChart(chartId, chartName, relationId, fixedDimIds, 
               drillDownChartIdIfAny, dimValueInclusionRules, barOrSliceDimIdIfAny);
      }
      else if (UaChartType.LINE_CHART.equals(chartType) ||
               UaChartType.SCATTER_CHART.equals(chartType)) {
         // The X dimension is removed even when the axis is a single value of it; that value is
         // passed separately below.
         final String[] fixedDimIds = getLineFixedDimIds();
         // Passing the bar check implies the relation has dimensions, and rationalizeChartSettings
         // then leaves a non-null X axis. The first flag is true only for line charts, and the
         // second is forced true for scatter charts.
         newChart = new LineChart(chartId, chartName, relationId, fixedDimIds, 
               lineXAxisDimOrValIfAny.getDimId(), lineXAxisDimOrValIfAny.getDimValueIfAny(),
               lineYAxisDimIdIfAny, dimValueInclusionRules, chartType == UaChartType.LINE_CHART, 
               showPoints || chartType == UaChartType.SCATTER_CHART,  
               drillDownChartIdIfAny);
      }
      else
         throw new Exception("Invalid chart type (" + chartType +") selected.");
                              
      return new UaChartSpec(newChart, null);
   }
   
   /**
    * Each fire helper forwards to the matching View callback only when a view is attached.
    */
   private void fireRelationChanged()
   {
      if (configViewIfAny != null)
         configViewIfAny.relationChanged();
   }
   
   private void fireBarGroupDimensionOptionsChangd()
   {
      if (configViewIfAny != null)
         configViewIfAny.barGroupDimensionOptionsChanged();
   }
   
   private void fireBarSeriesDimensionOptionsChangd()
   {
      if (configViewIfAny != null)
         configViewIfAny.barSeriesDimensionOptionsChanged();
   }

   private void fireDimValuesChanged()
   {
      if (configViewIfAny != null)
         configViewIfAny.dimValuesChanged();
   }
   
   private void fireLineOptionsChanged()
   {
      if (configViewIfAny != null)
         configViewIfAny.lineOptionsChanged();
   }

   private void computeRelationDims()
   {  
      MddDefinition mddDef = mddWidget.getMddDefinition();
      // Without a definition or a valid relation, both arrays become empty, and
      // rationalizeChartSettings then clears the dimension choices that depend on them.
      if (mddDef == null || relationIndexIfAny < 0 || relationIndexIfAny >= relationIds.length) {
         relationDimIds = new String[0];
         relationDimNames = new String[0];
      }
      else {
         RdDimList dimList = mddDef.getRel(relationIndexIfAny).getRelDimList();
         int numDims = dimList.getNumDims();
         relationDimIds = new String[numDims];
         relationDimNames = new String[numDims];
         for (int i = 0; i < numDims; ++i) {
            relationDimIds[i] = dimList.getDim(i).getId();
            relationDimNames[i] = dimList.getDim(i).getLabel();
         }  
      }
   }

/**
 * Given the currently selected dimension for putting bars on, the remaining
 * relation dimensions (besides this bar dimension and the bar series 
 * dimension) are available for grouping.
 */
   private void computeAllowedBarGroupDims()
   {
      // The bar dimension is removed by index from both arrays so ids and names stay aligned. The
      // series dimension is then located and removed within the shortened list.
      final int barOrSliceDimIndex = J2meArrayUtils.computeIndexInArrayIfAny(relationDimIds, barOrSliceDimIdIfAny);
      if (barOrSliceDimIndex < 0) {
         allowedBarGroupDimIds = new String[0];
         allowedBarGroupDimNames = new String[0];
      }
      else {
         allowedBarGroupDimIds = J2meArrayUtils.removeString(relationDimIds, barOrSliceDimIndex);
         allowedBarGroupDimNames = J2meArrayUtils.removeString(relationDimNames, barOrSliceDimIndex);
         int barSeriesDimIndex = J2meArrayUtils.computeIndexInArrayIfAny(allowedBarGroupDimIds, barSeriesDimIdIfAny);
         allowedBarGroupDimIds = J2meArrayUtils.removeString(allowedBarGroupDimIds, barSeriesDimIndex);
         allowedBarGroupDimNames = J2meArrayUtils.removeString(allowedBarGroupDimNames, barSeriesDimIndex);
      }
   }

/**
 * Similar to computeAllowedBarGroupDims(). 
 */
   private void computeAllowedBarSeriesDims()
   {
      // Same as the group computation, except that the group dimension is excluded instead of the
      // series dimension.
      final int barOrSliceDimIndex = J2meArrayUtils.computeIndexInArrayIfAny(relationDimIds, barOrSliceDimIdIfAny);
      if (barOrSliceDimIndex < 0) {
         allowedBarSeriesDimIds = new String[0];
         allowedBarSeriesDimNames = new String[0];
      }
      else {
         allowedBarSeriesDimIds = J2meArrayUtils.removeString(relationDimIds, barOrSliceDimIndex);
         allowedBarSeriesDimNames = J2meArrayUtils.removeString(relationDimNames, barOrSliceDimIndex);
         int barGroupDimIndex = J2meArrayUtils.computeIndexInArrayIfAny(allowedBarSeriesDimIds, barGroupDimIdIfAny);
         allowedBarSeriesDimIds = J2meArrayUtils.removeString(allowedBarSeriesDimIds, barGroupDimIndex);
         allowedBarSeriesDimNames = J2meArrayUtils.removeString(allowedBarSeriesDimNames, barGroupDimIndex);
      }
   }

/**
 * @internal Does not fire events.
 */
   private void rationalizeChartSettings()
   {
      // An invalid index falls back to the first relation, or to -1 when no relation exists.
      if (relationIndexIfAny < 0 || relationIndexIfAny >= relationIds.length) {
         relationIndexIfAny = relationIds.length > 0 ? 0 : -1;
      }
      computeRelationDims();
      // Bar and stacked bar charts default each dimension choice to the last dimension of its
      // list; other chart types default to the first.
      final boolean chooseMostFineGrainedDim
         = UaChartType.BAR_CHART.equals(chartType) ||
           UaChartType.STACKED_BAR_CHART.equals(chartType);
      boolean changedBarOrSliceDim = false;
      // changedBarOrSliceDim records whether the bar dimension was replaced; only then are a null
      // group and a null series filled with defaults.
      if (!J2meArrayUtils.contains(relationDimIds, barOrSliceDimIdIfAny)) {
         changedBarOrSliceDim = true;
         barOrSliceDimIdIfAny
            = (relationDimIds.length > 0)
            ? chooseMostFineGrainedDim
               ? relationDimIds[relationDimIds.length - 1]
               : relationDimIds[0]
            : null;
      }
      computeAllowedBarGroupDims();
      if (!J2meArrayUtils.contains(allowedBarGroupDimIds, barGroupDimIdIfAny)) {
         // A null group kept under an unchanged bar dimension means the user chose no grouping, so
         // it is left null rather than defaulted.
         if (barGroupDimIdIfAny != null || changedBarOrSliceDim) {
            barGroupDimIdIfAny
               = (allowedBarGroupDimIds.length > 0)
               ? chooseMostFineGrainedDim
                  ? allowedBarGroupDimIds[allowedBarGroupDimIds.length - 1]
                  : allowedBarGroupDimIds[0]
               : null;
         }
      }
      // Computed after the group is settled, so the series candidates already exclude the final
      // group dimension.
      computeAllowedBarSeriesDims();
      if (!J2meArrayUtils.contains(allowedBarSeriesDimIds, barSeriesDimIdIfAny)) {
         if (barSeriesDimIdIfAny != null || changedBarOrSliceDim) {
            barSeriesDimIdIfAny
               = (allowedBarSeriesDimIds.length > 0)
               ? chooseMostFineGrainedDim
                  ? allowedBarSeriesDimIds[allowedBarSeriesDimIds.length - 1]
                  : allowedBarSeriesDimIds[0]
               : null;
         }
      }
      // Recomputed because the series may have just changed. For example, with dimensions A, B, C
      // on a fresh bar chart, the bar becomes C, the group B and the series A, and this pass drops
      // A from the group list.
      computeAllowedBarGroupDims();
      // Defaults follow the same last-or-first rule as the bar dimension.
      if (!J2meArrayUtils.contains(relationDimIds, dimValueDimIdIfAny)) {
         dimValueDimIdIfAny
            = (relationDimIds.length > 0)
            ? chooseMostFineGrainedDim
               ? relationDimIds[relationDimIds.length - 1]
               : relationDimIds[0]
            : null;
      }
      
      // The option list must be rebuilt before the X axis is looked up in it.
      recomputePossibleLineAxisDimOrDimValues();
      int lineXAxisDimIndex = getLineXAxisDimIndexIfAny();  
      if (lineXAxisDimIndex < 0 || lineXAxisDimIndex >= lineAxisDimOrDimValues.length) {
         // Falls back to the whole first dimension, never to a single value.
         lineXAxisDimOrValIfAny = relationDimIds.length > 0 ? new DimOrDimValue(relationDimIds[0], null) : null;
      }
      int lineYAxisDimIndex = getLineYAxisDimIndexIfAny();
      if (lineYAxisDimIndex < 0 || lineYAxisDimIndex >= relationDimIds.length) {
         // Falls back to the last dimension.
         lineYAxisDimIdIfAny = relationDimIds.length > 0 ? relationDimIds[relationDimIds.length - 1] : null;
      }
      // For line and scatter charts, the value list always follows the Y dimension, replacing any
      // choice made through setDimValueDimIndex until this method runs again.
      if (getIsXYChart())
         dimValueDimIdIfAny = lineYAxisDimIdIfAny;
      
      // Runs last because dimValueDimIdIfAny may have been changed by the steps above.
      recomputeDimValuesAndValueSelection();
   }
   
   private String[] computeDimValues(String dimIdIfAny)
   {
      String[] values;
      if (dimIdIfAny == null)
         values = new String[0];
      else {
         // Labels come from the definition's dimension state, looked up by id, rather than from
         // the relation's own dimension list.
         final RdDimNamespace dimMap = mddWidget.getMddDefinition().getDimState();
         final RdDim dim = dimMap.getDimIfAnyForId(dimIdIfAny);
         if (dim == null)
            values = new String[0];  // defensive
         else {
            int numValues = dim.getNumValues();
            values = new String[numValues];
            for (int i = 0; i < numValues; ++i) {
               String valueLabelIfAny = dim.getValueLabelIfAny(i);
               // A missing label is shown as "?". Because inclusion is keyed by label, unlabeled
               // values share one inclusion state.
               values[i] = (valueLabelIfAny != null) ? valueLabelIfAny.toString() : "?" /* safeguard */;
            }
         }
      }
      return values;
   }
   
   private void recomputeDimValuesAndValueSelection()
   {
      dimValues = computeDimValues(dimValueDimIdIfAny);
      // Switching dimensions keeps the selected position when it still fits; for example, index 4
      // on a dimension with 3 values resets to 0.
      if (selectedDimValueIndexIfAny < 0 || selectedDimValueIndexIfAny >= dimValues.length) {
         selectedDimValueIndexIfAny = dimValues.length > 0 ? 0 : -1;
      }
   }
   
   private void recomputePossibleLineAxisDimOrDimValues() {
      lineAxisDimOrDimValues = computePossibleLineAxisDimOrDimValues();
      lineAxisDimOrDimValueNames = new String[lineAxisDimOrDimValues.length];
      // Names are computed now, while relationDimNames matches relationDimIds, because getName
      // reads those arrays.
      for (int i = 0; i < lineAxisDimOrDimValueNames.length; ++i)
         lineAxisDimOrDimValueNames[i] = lineAxisDimOrDimValues[i].getName();
   }
   
   /**
    * The result is in dimension index order (i.e. with regards to relationDimIds).
    */
   private DimOrDimValue[] computePossibleLineAxisDimOrDimValues() {
      MddDefinition mddDef = mddWidget.getMddDefinition();
      if (mddDef != null) {
         // Relation dimensions missing from the join dimension set get no entry at all.
         final WlArrayList dimOrDimValueList = new WlArrayList(MAX_DIM_VALUES_TYPED_DIM);
         final RdDimList dimensionList = mddDef.getJoinRelDimSet();
         for (int i = 0; i < relationDimIds.length; ++i) {
            final RdDim dimension = dimensionList.getDimByIdIfAny(relationDimIds[i]);
            if (dimension != null) { 
               if (getIsTypedDimension(dimension, i)) {
                  dimOrDimValueList.add(new DimOrDimValue(dimension.getId(), null));
               }
               // For example, with relation dimensions Region and Quarter, where Quarter has 4
               // values, the options are Region, Quarter, then one entry per Quarter value such as
               // "Quarter: Q1".
               if (getHasTypedDimValues(dimension, i)) {
                  int numDimValues = dimension.getNumValues();
                  for (int dimValIndex = 0; dimValIndex < numDimValues; ++dimValIndex) {
                     dimOrDimValueList.add(new DimOrDimValue(
                           dimension.getId(), dimension.getValueLabelString(dimValIndex)));
                  }
               }
            }
         }
         final DimOrDimValue[] axisDimOrDimValues = new DimOrDimValue[dimOrDimValueList.getSize()];
         return (DimOrDimValue[])dimOrDimValueList.toArray(axisDimOrDimValues);
      }
      else
         return new DimOrDimValue[0];
   }
   
   /**
    * Non-static inner class, so getName reads the outer model's current dimension arrays each time
    * it is called.
    */
   private final class DimOrDimValue {

      private String dimId;
      private String dimValueIfAny;
      
      public DimOrDimValue(String dimId, String dimValueIfAny) {
         // The dimension id is required; a null value means the entry stands for the whole
         // dimension.
         if (dimId == null)
            throw new IllegalArgumentException();
         this.dimId = dimId;
         this.dimValueIfAny = dimValueIfAny;
      }
      
      public String getDimId() {
         return dimId;
      }
      
      public String getDimValueIfAny() {
         return dimValueIfAny;
      }
      
      public String getName() {
         int dimIndex = J2meArrayUtils.computeIndexInArrayIfAny(relationDimIds, dimId);
         String dimName = dimIndex < 0 ? "" : relationDimNames[dimIndex];  // defensive
         if (dimValueIfAny != null) {
            // For example, a value Q1 of dimension Quarter is named "Quarter: Q1".
            dimName += ": " + dimValueIfAny;
         }
         return dimName;
      }
      
      public boolean equals(Object other) {
         // Two entries are equal when they name the same dimension and the same value, or both
         // name the whole dimension.
         return other instanceof DimOrDimValue &&
                ((DimOrDimValue)other).dimId.equals(dimId) &&
                ObjectUtil.refEquals(dimValueIfAny, ((DimOrDimValue)other).dimValueIfAny);
      }
   }
   
   private boolean getHasNumericalTuples(RdDim dimension, int dimValIndex) {
      MultidimDataSet joinRelData = mddWidget.getMds();
      RdDimValueMap dimValueMap = new RdDimValueMap(RdDimList.fromDim(dimension));
      dimValueMap.setDimValue(dimension, dimValIndex);
      RdTupleSet.TupleIterator tupleIterator = 
         joinRelData.iterator(mddWidget.getMddDefinition().getRelSet(), 
               dimValueMap.createReadOnly());
      Tuple cursorTuple = tupleIterator.getCursorTuple();
      while (tupleIterator.hasNext()) {
         if (Double.isNaN(numberParser.parseDouble(cursorTuple.getValueString())))
            return false;
      }
      return true;
   }
   

   private boolean getIsTypedDimension(RdDim dimension, int dimIdIndex) {
      // Always true, so every relation dimension found in the join set gets a whole-dimension
      // entry.
      return true;  
   }
   
   private boolean getHasTypedDimValues(RdDim dimension, int dimIdIndex) {
      // Only the last relation dimension can offer single values, and only when it has at most
      // MAX_DIM_VALUES_TYPED_DIM of them.
      return dimIdIndex == relationDimIds.length - 1 && 
      dimension.getNumValues() <= MAX_DIM_VALUES_TYPED_DIM;
   }
   
   /**
    * A dimension without an entry counts as including all its values. Toggling removes entries
    * that return to the default, so stored entries are normally non-default.
    */
   private static final class ChartDimValueInclusionModel
   {
      private final Hashtable dimIdToSingleDimModel = new Hashtable();
      
      public void setFromChart(RdscChartSpec chart)
      {
         final int numDimValueInclusionRules = chart.getNumDimValueInclusionRules(); 
         for (int i = 0; i < numDimValueInclusionRules; ++i) {
            DimValueInclusionRule rule = chart.getDimValueInclusionRule(i);
            SingleDimValueInclusionModel newModel = new SingleDimValueInclusionModel(rule);
            // A later rule for the same dimension replaces an earlier one.
            dimIdToSingleDimModel.put(newModel.getDimId(), newModel);
         }
      }
      
      public boolean getDimValueIsIncluded(String dimId, String dimValue) 
      {
         // A null dimension, a null value or a missing entry all count as included.
         boolean isIncluded = true;
         if (dimId != null && dimValue != null) {
            SingleDimValueInclusionModel singleDimModelIfAny = getSingleDimModelIfAny(dimId);
            if (singleDimModelIfAny != null)
               isIncluded = singleDimModelIfAny.getDimValueIsIncluded(dimValue);
         }
         return isIncluded;
      }
      
      public DimValueInclusionRule[] getRules(String[] dimIds)
      {
         // Rules follow the order of the given ids; entries for dimensions not in that list are
         // skipped.
         final WlArrayList ruleList = new WlArrayList(3);
         for (int i = 0; i < dimIds.length; ++i) {
            SingleDimValueInclusionModel singleDimModelIfAny = getSingleDimModelIfAny(dimIds[i]);
            // Entries with default settings would add nothing to the chart, so no rule is created
            // for them.
            if (singleDimModelIfAny != null && !singleDimModelIfAny.getHasDefaultSettings()) {
               DimValueInclusionRule rule = singleDimModelIfAny.createRule(); 
               ruleList.add(rule);
            }
         }
         return (DimValueInclusionRule[])ruleList.toArray(new DimValueInclusionRule[ruleList.getSize()]);
      }
      
      public void toggleDimValueIsIncluded(String dimId, String dimValue)
      {
         if (dimId != null && dimValue != null) {
            SingleDimValueInclusionModel singleDimModelIfAny = getSingleDimModelIfAny(dimId);
            if (singleDimModelIfAny == null) {
               singleDimModelIfAny = new SingleDimValueInclusionModel(dimId);
               // The entry is created on first toggle. For example, excluding X and then including
               // it again empties the set, and the entry is removed.
               dimIdToSingleDimModel.put(dimId, singleDimModelIfAny);
            }
            singleDimModelIfAny.toggleDimValueIsIncluded(dimValue);
            if (singleDimModelIfAny.getHasDefaultSettings())
               dimIdToSingleDimModel.remove(dimId);
         }
      }
      
      private SingleDimValueInclusionModel getSingleDimModelIfAny(String dimId)
      {
         return dimId != null ? (SingleDimValueInclusionModel)dimIdToSingleDimModel.get(dimId) : null;
      }
      
   }
   
   /**
    * The meaning of the set depends on the default flag: when the default is to include, it holds
    * excluded values; otherwise it holds the only included values.
    */
   private static final class SingleDimValueInclusionModel
   {
      private final String dimId;
      private boolean defaultIsToIncludeDimValue = true;
      private final J2meHashSet excludedOrIncludedDimValueSet = new J2meHashSet();

      private SingleDimValueInclusionModel(String dimId)
      {
         if (dimId == null)
            throw new IllegalArgumentException();
         this.dimId = dimId;
      }
      
      private SingleDimValueInclusionModel(DimValueInclusionRule rule)
      {
         dimId = rule.getDimId();
         // A rule may carry an exclude default, in which case its listed values are the included
         // ones.
         this.defaultIsToIncludeDimValue = rule.getDefaultIsToIncludeDimValue(); 
         final int numDimValues = rule.getNumDimValues();
         for (int i = 0; i < numDimValues; ++i) {
            excludedOrIncludedDimValueSet.add(rule.getDimValue(i));
         }
      }
      
      public String getDimId()
      {
         return dimId;
      }
      
      public boolean getDimValueIsIncluded(String dimValue)
      {
         // A null value has nothing to look up in the set, so it gets the default.
         if (dimValue == null)
            return defaultIsToIncludeDimValue;
         boolean valueIsInSet = excludedOrIncludedDimValueSet.contains(dimValue);
         // For example, with default include and set {X}: X is in the set and is reported
         // excluded, while Y is not and is reported included. With default exclude, the result is
         // the set membership itself.
         if (defaultIsToIncludeDimValue)
            valueIsInSet = !valueIsInSet;
         return valueIsInSet;
      }
      
      public boolean getHasDefaultSettings()
      {
         // An empty set with an exclude default means every value is excluded, so it does not
         // count as default.
         return excludedOrIncludedDimValueSet.size() <= 0 && defaultIsToIncludeDimValue;
      }
      
      public DimValueInclusionRule createRule()
      {
         String[] dimValues
            = (String[])excludedOrIncludedDimValueSet.toArray(new String[excludedOrIncludedDimValueSet.size()]); 
         return new DimValueInclusionRule(dimId, defaultIsToIncludeDimValue, dimValues);
      }
      
      public void toggleDimValueIsIncluded(String dimValue)
      {
         if (dimValue != null) {
            // Flipping set membership flips the value's inclusion in both modes.
            boolean removedValue = excludedOrIncludedDimValueSet.remove(dimValue);
            if (!removedValue)
               excludedOrIncludedDimValueSet.add(dimValue);
         }
      }
   }
   
   /**
    * Listener implemented by the configuration screen; each callback names which option lists it
    * should re-read from this model.
    */
   public interface View
   {
      public void allDimensionOptionsChanged();
      
      public void relationChanged();
      
      public void barGroupDimensionOptionsChanged();
      
      public void barSeriesDimensionOptionsChanged();
      
      public void dimValuesChanged();
      
      public void lineOptionsChanged();
   }
}
