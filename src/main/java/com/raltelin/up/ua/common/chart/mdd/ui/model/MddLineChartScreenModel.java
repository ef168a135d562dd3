/*
 * Drives the line-chart screen of the chart navigation. Construction builds the line data from the
 * spec's fixed dims, x-axis dim and y-axis dim, and throws if the points are too flat to plot. A
 * change in a fixed dim value rebuilds all series and tells the data listener, if one is set.
 * Moving to another chart spec creates a screen model of the matching type and installs it in the
 * nav model.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.model;

import com.raltelin.chart.UaChartType;
import com.raltelin.chart.UaChartVisitor;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.UaChartUtils;
import com.raltelin.up.ua.common.chart.line.model.LineChartData;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.util.Log;

public final class MddLineChartScreenModel
    extends MddNonBadChartScreenModel
{
    /**
     * Caps the series count; y-axis dim values beyond the first twelve are dropped when the series
     * are built.
     */
    public static final int MAX_DATA_SERIES = 12;

    private final MddChartSpec.LineChart lineChartSpec;
    private final LineChartDataImpl lineChartData;

    public MddLineChartScreenModel( UaChartNavUiModel navUiModel,
                                    MddChartSpec.LineChart lineChartSpec,
                                    MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny,
                                    MddChartModel model )
        throws Exception
    {
        // The null check runs only after the superclass constructor has already received the spec.
        super( navUiModel, lineChartSpec, fvmToRdscMapSpecIfAny, model );

        if ( lineChartSpec == null )
            throw new IllegalArgumentException();

        // This must be assigned before the data is built, because LineChartDataImpl reads
        // lineChartSpec while computing its state.
        this.lineChartSpec = lineChartSpec;
        lineChartData = new LineChartDataImpl( MAX_DATA_SERIES );
        // Only the initial data is checked; later rebuilds after fixed dim changes skip this test.
        if ( !lineChartData.hasSufficientData() )
            throw new Exception( "Insufficient data for chart. Check chart configuration." );
    }

    public LineChartData getLineChartData()
    {
        return lineChartData;
    }

    public boolean getShowLines()
    {
        return lineChartSpec.getShowLines();
    }

    public boolean getShowPoints()
    {
        return lineChartSpec.getShowDataPoints();
    }

    public void accept( UaChartNavUiModel.ScreenModelVisitor visitor )
    {
        visitor.visit( this );
    }

    /**
     * Rebuilds the series for the new fixed dim selection, then notifies the listener.
     */
    protected void handleFixedDimValueSet()
    {
        lineChartData.handleFixedDimFilterUpdated();
    }

    /**
     * Fixed dim selections never lead to a transition screen in line charts.
     */
    protected UaChartNavUiModel.TransitionScreenModel getFixedDimTransitionScreenModelIfAny( int dimIndex, int valueIndex )
    {
        return null;
    }

    protected void setScreenModelForChartSubtype( final long time,
                                                  MddChartSpec.RdscChartSpec untypedNextChartSpec,
                                                  final MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny )
        throws Exception
    {
        // Dispatches on the next spec's concrete type so each chart kind gets its own screen
        // model, sharing this model's nav model and chart model.
        untypedNextChartSpec.accept( new UaChartVisitor()
        {
            public void visit( MddChartSpec.PieChart nextChart )
                throws Exception
            {
                setScreenModelForPieChartSpec( nextChart, fvmToRdscMapSpecIfAny );
            }

            public void visit( MddChartSpec.BarChart nextChart )
                throws Exception
            {
                setScreenModelForBarChartSpec( nextChart, fvmToRdscMapSpecIfAny );
            }

            public void visit( MddChartSpec.LineChart nextChart )
                throws Exception
            {
                setScreenModelForLineChartSpec( nextChart, fvmToRdscMapSpecIfAny );
            }
        } );
    }

    protected void setScreenModelForPieChartSpec( MddChartSpec.PieChart newPieChartSpec,
                                                  MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny )
        throws Exception
    {
        MddPieChartScreenModel newPieChart = new MddPieChartScreenModel( navUiModel, newPieChartSpec,
            fvmToRdscMapSpecIfAny, model );
        navUiModel.setScreenModel( newPieChart );
    }

    protected void setScreenModelForBarChartSpec( MddChartSpec.BarChart newBarChartSpec,
                                                  MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny )
        throws Exception
    {
        MddBarChartScreenModel newBarChart = new MddBarChartScreenModel( navUiModel, newBarChartSpec, fvmToRdscMapSpecIfAny,
            model );
        navUiModel.setScreenModel( newBarChart );

    }

    protected void setScreenModelForLineChartSpec( MddChartSpec.LineChart newLineChartSpec,
                                                   MddChartSpec.FvmToRdscMapSpec fvmToRdscMapSpecIfAny )
        throws Exception
    {
        // If the new model's constructor throws, for example on insufficient data, setScreenModel
        // is never reached and the current screen stays installed.
        MddLineChartScreenModel newLineChart = new MddLineChartScreenModel( navUiModel, newLineChartSpec,
            fvmToRdscMapSpecIfAny, model );
        navUiModel.setScreenModel( newLineChart );
    }

    // Implementation.

    private String getDimOrDimValueLabel( String dimId, String dimValueIfAny )
    {
        // A fixed dim value labels itself; without one the dim's label from the chart model is
        // used.
        return dimValueIfAny == null
                   ? model.getDimLabel( fvmToRdscMapSpecIfAny, dimId )
                   : dimValueIfAny;
    }

    /**
     * Holds the axis labels and series for the line chart. updateState replaces all of them
     * wholesale, so getters return whichever state the last rebuild produced.
     */
    private final class LineChartDataImpl
        implements LineChartData
    {
        private final int maxDataSeries;
        private DataSetImpl[] dataSeries;
        private String xAxisLabel;
        private String yAxisLabel;

        private Listener lineDataListenerIfAny = null;

        public LineChartDataImpl( int maxDataSeries )
        {
            if ( 1 > maxDataSeries )
                throw new IllegalArgumentException();
            this.maxDataSeries = maxDataSeries;
            // Building state here makes sure dataSeries is never null when hasSufficientData or
            // the getters run.
            updateState();
        }

        /**
         * Returns true once some later point differs from the first point in x and some point
         * differs from it in y; all series share that first point as reference. Example:
         * (0,5),(1,5) gives false, while (0,5),(1,7) gives true. With no points at all the result
         * is false.
         */
        private boolean hasSufficientData()
        {
            boolean foundPair = false;
            float x = 0;
            float y = 0;
            boolean found2Ys = false;
            boolean found2Xs = false;

            for ( int dsi = 0; dsi < dataSeries.length; ++dsi )
            {
                for ( int di = 0; di < dataSeries[dsi].getNumPoints(); ++di )
                {
                    if ( !foundPair )
                    {
                        x = dataSeries[dsi].getPointX( di );
                        y = dataSeries[dsi].getPointY( di );
                        foundPair = true;
                    }
                    else
                    {
                        if ( dataSeries[dsi].getPointX( di ) != x )
                        {
                            if ( found2Ys )
                                return true;
                            found2Xs = true;
                        }
                        if ( dataSeries[dsi].getPointY( di ) != y )
                        {
                            if ( found2Xs )
                                return true;
                            found2Ys = true;
                        }
                    }
                }
            }

            return false;
        }

        private void updateState()
        {
            // With a fixed x value, the x values are tuple values of the relation; otherwise they
            // are the x dim's own values, filtered by the fixed dims.
            String xAxisDimId = lineChartSpec.getXAxisDimId();
            String xAxisDimValueIfAny = lineChartSpec.getXAxisDimValueIfAny();
            // -1 is a placeholder. It is read only when a fixed x value exists, and the slot is
            // overwritten for every series below.
            int xAxisDimValueIndex = xAxisDimValueIfAny != null
                                         ? model.getDataModel().getDimValueIndex( xAxisDimId, xAxisDimValueIfAny )
                                         : -1;
            String yAxisDimId = lineChartSpec.getYAxisDimId();
            xAxisLabel = getDimOrDimValueLabel( xAxisDimId, xAxisDimValueIfAny );
            yAxisLabel = getDimOrDimValueLabel( yAxisDimId, null );

            // The combined arrays hold the fixed dims plus one axis dim and are used for tuple value requests;
            // the fixed dim arrays are used for dim value requests.

            int numFixedDims = lineChartSpec.getNumFixedDims();
            // Example: 2 fixed dims give combined arrays of length 3, and index 2 is the axis-dim
            // slot.
            String[] dimIds = new String[numFixedDims + 1];
            int[] dimValueIndices = new int[numFixedDims + 1];
            String[] fixedDimIds = new String[numFixedDims];
            int[] fixedDimValueIndices = new int[numFixedDims];

            for ( int i = 0; i < numFixedDims; ++i )
            {
                fixedDimIds[i] = lineChartSpec.getFixedDimId( i );
                fixedDimValueIndices[i] = getSelectedFixedDimValueIndex( i );
                dimIds[i] = fixedDimIds[i];
                dimValueIndices[i] = fixedDimValueIndices[i];
            }

            // The axis slot first holds the x dim, for the tuple request that yields the x values.
            dimIds[numFixedDims] = xAxisDimId;
            dimValueIndices[numFixedDims] = xAxisDimValueIndex;

            String[] xAxisValues = xAxisDimValueIfAny != null
                                       ? model.getDataModel()
                .getTupleValues( lineChartSpec.getRelationId(), dimIds, dimValueIndices )
                                       : getDimValues( xAxisDimId, fixedDimIds, fixedDimValueIndices );

            // Null means at least one x value is not numeric, and points then use their index as
            // x.
            float[] numericalXValuesIfAny = getNumericalXValuesIfAny( xAxisValues );

            MddChartDataModel.SelectableDimValueSet seriesDimValueSet =
                model.computeSelectableDimValueSet( yAxisDimId, lineChartSpec, fixedDimIds, fixedDimValueIndices );

            // Example: 15 selectable y values give 12 series.
            int numSeriesDimVals = Math.min( seriesDimValueSet.getNumDimValues(), maxDataSeries );
            dataSeries = new DataSetImpl[numSeriesDimVals];

            // The same arrays are reused with the axis slot switched to the y dim. Each
            // DataSetImpl fetches its tuple values in its constructor and keeps only the result,
            // not the arrays.
            dimIds[numFixedDims] = yAxisDimId;

            for ( int i = 0; i < numSeriesDimVals; ++i )
            {
                // Only the last index changes per series, so every series shares the fixed dim
                // values and differs only in its y dim value.
                dimValueIndices[numFixedDims] = seriesDimValueSet.getDimValueIndex( i );
                dataSeries[i] = new DataSetImpl( seriesDimValueSet.getDimValueLabel( i ),
                    dimIds, dimValueIndices, xAxisValues, numericalXValuesIfAny );
            }
        }

        /**
         * A single non-numeric value discards the whole array. Example: x values 1, 2 and a
         * non-numeric third give null, so points are placed at 0, 1, 2.
         */
        private float[] getNumericalXValuesIfAny( String[] xValues )
        {
            float[] numericalValues = new float[xValues.length];

            for ( int i = 0; i < xValues.length; ++i )
            {
                double asNumericalValue = UaChartUtils.getAsNumericalValue( xValues[i], true );
                if ( Double.isNaN( asNumericalValue ) )
                {
                    Log.debug( new StringBuffer().append( "Error getting numerical x-value for point with index (" ).append( i )
                                   .append( ")" ).toString() );
                    numericalValues = null;
                    break;
                }
                numericalValues[i] = (float) asNumericalValue;
            }

            return numericalValues;
        }

        public String getXAxisLabel()
        {
            return xAxisLabel;
        }

        public String getYAxisLabel()
        {
            return yAxisLabel;
        }

        public int getNumDataSets()
        {
            return dataSeries.length;
        }

        public DataSet getDataSet( int i )
        {
            return dataSeries[i];
        }

        /**
         * No custom value labels are offered; the label getters below return empty strings.
         */
        public boolean getHasLabelForXValues()
        {
            return false;
        }

        public boolean getHasLabelForYValues()
        {
            return false;
        }

        public String getLabelForXValue( float x )
        {
            return "";
        }

        public String getLabelForYValue( float y )
        {
            return "";
        }

        public void setListener( Listener listener )
        {
            lineDataListenerIfAny = listener;
        }

        public int getNumFixedDims()
        {
            return lineChartSpec.getNumFixedDims();
        }

        public String getFixedDimName( int fixedDimIndex )
        {
            return model.getDimLabel( fvmToRdscMapSpecIfAny, lineChartSpec.getFixedDimId( fixedDimIndex ) );
        }

        public String getFixedDimValue( int fixedDimIndex )
        {
            return getSelectedFixedDimValueLabel( fixedDimIndex );
        }

        public boolean getShowLines()
        {
            return lineChartSpec.getShowLines();
        }

        public boolean getShowPoints()
        {
            return lineChartSpec.getShowDataPoints();
        }

        // Implementation.

        private void handleFixedDimFilterUpdated()
        {
            // State is rebuilt before the listener is called, so the listener reads the new
            // series.
            updateState();
            if ( lineDataListenerIfAny != null )
                lineDataListenerIfAny.dataChanged();
        }

        private String[] getDimValues( String dimId, String[] fixedDimIds, int[] fixedDimValueIndices )
        {
            MddChartDataModel.DimValueList seriesDimValueList;

            // Scatter charts take x values from computeDimValues. Other chart types use the
            // selectable value set, the same kind of set that chooses the series.
            if ( lineChartSpec.getChartType() == UaChartType.SCATTER_CHART )
            {
                seriesDimValueList = model.getDataModel().computeDimValues( dimId, lineChartSpec, fixedDimIds, fixedDimValueIndices );
            }
            else
            {
                seriesDimValueList = model.getDataModel().computeSelectableDimValueSet( dimId, lineChartSpec, fixedDimIds, fixedDimValueIndices );
            }

            String[] dimValues = new String[seriesDimValueList.getNumDimValues()];

            for ( int i = 0; i < dimValues.length; ++i )
            {
                dimValues[i] = seriesDimValueList.getDimValueLabel( i );
            }

            return dimValues;
        }

        /**
         * One series: its y strings are fetched once at construction, while the x values and their
         * numeric form are the same arrays for every series.
         */
        private final class DataSetImpl
            implements LineChartData.DataSet
        {
            private final String dimValue;
            private final String[] tupleValues;
            private final String[] xAxisValues;
            private final float[] numericalXValuesIfAny;

            public DataSetImpl( String dimValue, String[] dimIds, int[] dimValueIndices, String[] xAxisValues, float[] numericalXValuesIfAny )
            {
                if ( dimValue == null || dimIds == null || dimValueIndices == null || xAxisValues == null )
                    throw new IllegalArgumentException();
                this.dimValue = dimValue;
                this.tupleValues =
                    model.getDataModel().getTupleValues( lineChartSpec.getRelationId(), dimIds, dimValueIndices );
                this.xAxisValues = xAxisValues;
                this.numericalXValuesIfAny = numericalXValuesIfAny;
            }

            public String getLabel()
            {
                return dimValue;
            }

            public int getNumPoints()
            {
                // The shorter array bounds the points. Example: 5 x values and 4 tuple values give
                // 4 points.
                return Math.min( xAxisValues.length, tupleValues.length );
            }

            public float getPointX( int pointIndex )
            {
                // Without numeric x values the index stands in, so point 3 is plotted at x 3.0.
                return numericalXValuesIfAny != null ? numericalXValuesIfAny[pointIndex] : pointIndex;
            }

            public float getPointY( int pointIndex )
            {
                float asFloat;
                // The y string is parsed on every call. A value that parses as NaN is logged and
                // plotted at 0, which also counts as a real y during the sufficiency check.
                double asNumericalValue = UaChartUtils.getAsNumericalValue( getPointYLabel( pointIndex ), false );
                if ( !Double.isNaN( asNumericalValue ) )
                    asFloat = (float) asNumericalValue;
                else
                {
                    Log.debug( new StringBuffer()
                                   .append( "Error getting y-value for point with index (" )
                                   .append( pointIndex ).append( ")" ).toString() );
                    asFloat = 0.0F;
                }
                return asFloat;
            }

            public String getPointXLabel( int pointIndex )
            {
                return xAxisValues[pointIndex];
            }

            public String getPointYLabel( int pointIndex )
            {
                return tupleValues[pointIndex];
            }
        }
    }
}
