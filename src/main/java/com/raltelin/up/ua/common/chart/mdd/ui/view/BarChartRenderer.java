/*
 * Computes pixel geometry for a scrollable bar chart from a MddBarChartScreenModel and the canvas
 * size, then paints the legend, the shaded area below the horizontal rule, grouped or stacked bars
 * with value labels, the abscissa labels, and the scroll indicator with its two triangles. layout
 * stores every coordinate and width in instance fields. draw, the hit-test methods, the public
 * getters and RenderState only read those fields, so a layout (direct or through a render method)
 * must run before any of them. setFontFamily must be called before layout because every font comes
 * from that family. For animations, layout also takes a second model and target sizes, and draw
 * blends current and target values by a phase constant and a progress between 0 and 1.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.ChartViewUtils;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

/**
 * Renders and handles hit-testing for a {@link MddBarChartScreenModel}.
 * <p>
 * Each call to {@link #layout(MddBarChartScreenModel, int)} and
 * {@link #render(MddBarChartScreenModel, UaGraphicsContext, float, int)} modifies the values of the layout fields.
 */
final class BarChartRenderer extends AbstractChartRenderer {
    /**
     * Sentinel compared by equality in layout: when passed as the scroll position, layout computes
     * a scroll that centres the selected bar set instead of using the given value.
     */
    public final static int SCROLL_POS__NONE = -0x80000000;

    /**
     * draw and the interpolation helpers only test phase >= 0, so this value or any other negative
     * phase means no transition and the plain layout values are used.
     */
    public static int TRANSITION_PHASE__NONE = -1;
    /**
     * Phase in which every bar of a set is drawn at one x, interpolated from the set's current
     * position to its target position, while the horizontal rule moves towards its target.
     */
    public static int TRANSITION_PHASE__MOVE_BAR_STACKS = 0;
    /**
     * Phase in which geometry already sits at the target values and only the segment selected for
     * moving slides horizontally, while the horizontal rule stays at its target.
     */
    public static int TRANSITION_PHASE__MOVE_SEGMENT_X = 1;
    /**
     * Phase in which the segments stacked above the moved one sink by the moved segment's height
     * as progress goes from 0 to 1.
     */
    public static int TRANSITION_PHASE__MOVE_STACK_Y = 2;
    /**
     * Phase in which bar widths, set widths, segment heights, height scale and rule position are
     * all blended linearly between the current and the new model.
     */
    public static int TRANSITION_PHASE__CHANGE_BAR_SIZES = 100;

    /**
     * Caps both the bars per abscissa value and the data series taken from the model, so items
     * past this count are neither laid out nor drawn. It also bounds numLegendItems, which indexes
     * the colour tables.
     */
    private final static int MAX_LEGEND_ITEMS = 12;
    /**
     * Rotation in degrees for abscissa labels when the chart has a single legend item. layout and
     * drawBarsAndAbscissaLabels scale it down to 0 as the progress rises to 1.
     */
    private final static int LABEL_ANGLE = 35;

    /**
     * Data Series Colors (Fill or Foreground) - Solids ONLY
     */
    private static final int[][] COLOR__DIM_VALUE_FILLSS = ChartViewUtils.COLOR__DIM_VALUE_FILLSS;

    /**
     * Gradient colors for the data series fills.
     */
    private static final int[][][] COLOR__DIM_VALUE_GRADIENTSSS = ChartViewUtils.COLOR__DIM_VALUE_GRADIENTSSS;

    private static final int COLOR__BAR_COLOR_KEY_OUTLINE = 0xff80_8080;
    private final static int COLOR__DIM_VALUE_LABEL = 0xff__00_00_00; // black
    private final static int COLOR__BAR_SEGMENT_LABEL = 0xff__00_00_00; // black
    private final static int COLOR__BAR_SHADOW = -1427708186;
    private final static int COLOR__BAR_SHADOW_GRADIENT_START = -231657167;
    private final static int COLOR__BAR_SHADOW_GRADIENT_END = 217248498;
    private final static int COLOR__BAR_ABSCISSA_AREA = -1313281;
    private final static int COLOR__BAR_ABSCISSA_AREA_GRADIENT_START = -984065;
    private final static int COLOR__BAR_ABSCISSA_AREA_GRADIENT_END = -2628113;
    private final static int COLOR__BAR_ABSCISSA_LABEL = -6776680;
    private final static int COLOR__BAR_ABSCISSA_LABEL_SELECTED = -13750738;
    private final static int COLOR__BAR_GRAPH_CONTAINER = 0xff00_00_00; // black
    private final static int COLOR__BAR_SCROLL_TRIANGLE_DISABLED = 12632256;
    private final static int COLOR__BAR_SCROLL_INDICATOR = -11429197;
    private final static int COLOR__BAR_SCROLL_TRIANGLE_ENABLED = COLOR__BAR_SCROLL_INDICATOR;

    /**
     * Start colour for every contrast fade: elements that are not highlighted are interpolated
     * from this colour towards their own colour by contrastOfNonPieElements.
     */
    private static final int COLOR__SCREEN_BACKGROUND = -460552;

    private final static int COLOR__SHADOW = -1313281;
    private final static int COLOR__SHADOW_GRADIENT_START = -577662575;
    private final static int COLOR__SHADOW_GRADIENT_END = 1156772594;

    /**
     * Model of the most recent layout. Every draw, hit-test and height method reads it, so it is
     * null until layout has run once.
     */
    private MddBarChartScreenModel barChart;
    /**
     * Model being animated towards, or null. Heights, label text and target scales come from it
     * only while a transition phase is active.
     */
    private MddBarChartScreenModel newBarChartIfTransitioning;

    /**
     * Bars per abscissa value, capped at MAX_LEGEND_ITEMS. These are drawn side by side inside one
     * bar set.
     */
    private int numBars;
    /** total number of stacks, located along abscissa (horizontal) axis */
    private int numAbscissaDimValues;
    /**
     * Segments stacked in each bar, capped at MAX_LEGEND_ITEMS. When it is more than one, legend
     * entries and segment colours follow the series. Otherwise they follow the bar index.
     */
    private int numDataSeries;
    /** number of key items -- every series is represented if there is more than one, otherwise every bar dim value */
    private int numLegendItems;
    /**
     * Top of the legend rows, a small margin below the y returned by getNextY.
     */
    private int yBarLabelTop;

    /**
     * Top-left corner of each legend item's colour box, filled by layoutLegend. The pair of arrays
     * is reallocated only when the legend item count changes.
     */
    private int[] xBarDimValueLabels;
    private int[] yBarDimValueLabels;

    /**
     * y just past the last legend row. The bar area starts a small margin below it.
     */
    private int yBarLabelBottom;
    private int xLeftBoundBarLabel;
    private int widthBarLabelArea;
    private int xLeftEdge;
    private int xRightEdge;
    /**
     * Left of the bar area, one pixel inside the left edge so the left vertical rule is not
     * painted over. Bar positions, hit tests and clips all start here.
     */
    private int xBarArea;
    private int widthBarArea;
    private int yBarAreaTop;
    private int xLeftTriangleLeft;
    private int widthTriangle;
    private int heightTriangle;
    private int xRightTriangleLeft;
    private int heightScrollBar;
    private int heightAbscissaLabelArea;
    private int heightBarLabels;
    /**
     * Total width of all bar sets plus separations, never less than widthBarArea. The maximum
     * scroll position is this width minus widthBarArea.
     */
    private int widthScrollable;
    /**
     * Value to animate widthScrollable towards. When no target is given, layout copies the value
     * from the previous layout before recomputing it, so interpolation starts from the old width.
     */
    private int widthScrollableTarget;
    private int widthScrollIndicator;
    /**
     * Target widths of a bar set, the gap between sets, the gap between bars and a single bar. A
     * negative argument to layout keeps each one at the value from the previous layout.
     */
    private int widthBarSetTarget;
    private int widthBarSetSepTarget;
    private int widthBarSepTarget;
    private int widthBarTarget;
    private int widthBarSetSep;

    private int yAbscissaLabelAreaTop;
    private int yScrollBarTop;

    private int yScrollBarMiddle;
    private int yTriangleMiddle;
    private int yTriangleTop;
    private int yTriangleBottom;
    private int heightBarArea;
    /**
     * First row below the horizontal rule. Negative segments stack downward from here.
     */
    private int yNegativeBarAreaTop;
    /** number of pixels per unit of relative bar height */
    private float pixelsPerUnitRelBarHeight;
    /** target value of {@link #pixelsPerUnitRelBarHeight}, to be interpolated */
    private float pixelsPerUnitRelBarHeightTarget;
    private int yVertRuleTop;
    private int heightBarAreaPlusAbscissaLabelArea;
    private int heightHalfScrollBarRoundedUp;

    private int sizeBarDimValueLabelBox;
    private int widthBarDimValueLabelBoxSeparation;
    /**
     * y of the horizontal rule (zero line) for the current model. Positive segments grow upward
     * from it.
     */
    private int yHorizontalRule;
    /**
     * Rule position for the new model during a transition. It equals yHorizontalRule when there is
     * no new model or no target height.
     */
    private int yHorizontalRuleTarget;
    /**
     * Colour rows picked from the shared tables by the legend item count, so the palette depends
     * on how many items are shown. Bars and legend index them by series or bar index.
     */
    private int[] legendColors;
    private int[][] legendGradientColors;
    /**
     * Source of every font used here. The font getters dereference it without a check, so it must
     * be set before layout or drawing.
     */
    private UaLlUiPlatform.FontFamily fontFamilyIfSet;

    /**
     * Position in the abscissa list whose dimension value matches the model's selected one. If
     * none matches, it keeps the value from the previous layout.
     */
    private int selectedBarSetIndex;
    private int widthBarSetPlusSep;
    private int widthBarSet;
    private int widthBar;
    private int widthBarSep;
    private int widthScrollBar;

    /**
     * Pixel offset of the scrollable content to the left. Every bar x subtracts it.
     */
    private int scrollPosition;

    /**
     * One instance is reused. Its getters read the live fields, so it always reports the latest
     * layout rather than a snapshot.
     */
    private final RenderState renderState = new RenderState();

    public BarChartRenderer(AbstractChartRenderer.ParamsProvider paramsProvider)
    {
        super(paramsProvider);
    }

    public void setFontFamily(UaLlUiPlatform.FontFamily fontFamily)
    {
        fontFamilyIfSet = fontFamily;
    }

    public RenderState getLastRenderStateIfAny()
    {
        return renderState;
    }

    public int getScrollPosition()
    {
        return scrollPosition;
    }

    public int getWidthScrollable()
    {
        return widthScrollable;
    }

    public int getWidthBarSetPlusSeparation()
    {
        return widthBarSetPlusSep;
    }

    public int getYHorizontalRule()
    {
        return yHorizontalRule;
    }

    /**
     * The modulo wraps any non-negative index into the palette, for example index 4 with three
     * colours gives colour 1. A negative index gives a negative remainder and fails on the array
     * access.
     */
    public int getLegendColor(final int legendIndex)
    {
        return legendColors[legendIndex % legendColors.length];
    }

    /**
     * Same wrapping as getLegendColor. Each returned row holds the start and end colours of a
     * vertical gradient.
     */
    public int[] getLegendGradientColors(final int legendIndex)
    {
        return legendGradientColors[legendIndex % legendGradientColors.length];
    }


    public int getWidthBar()
    {
        return widthBar;
    }

    public int getWidthBarSep()
    {
        return widthBarSep;
    }

    public int getWidthBarSet()
    {
        return widthBarSet;
    }

    public int getWidthBarSetSep()
    {
        return widthBarSetSep;
    }

    public int getHeightBarArea()
    {
        return heightBarArea;
    }

    /**
     * Left x of a bar on screen. The set offset uses the slot width plus half a separation, minus
     * the scroll. For example, with xBarArea 1, slot 50, separation 10, scroll 0, bar 12 and bar
     * gap 3, set 2 bar 1 gives 1+100+5+15 = 121.
     */
    public int getXBarLeft(final int abscissaDimValueIndex, final int barIndex)
    {
        var xBar = xBarArea + widthBarSetPlusSep * abscissaDimValueIndex + widthBarSetSep / 2 - scrollPosition;

        xBar += (widthBarSep + widthBar) * barIndex;

        return xBar;
    }

    /**
     * Adds the signed relative heights of all segments before taking the absolute value. Positive
     * and negative segments therefore cancel: +3 and -1 give 2 units, then ceil(pixels per unit ×
     * 2). Uses the current model and scale only, not any transition blend.
     */
    public int getBarHeight(final int abscissaDimValueIndex, final int barIndex)
    {
        double relBarHeight = 0;
        for (int j = 0; j < numDataSeries; ++j)
        {
            relBarHeight += barChart.getBarSegmentHeight(abscissaDimValueIndex, barIndex, j);
        }
        return (int)Math.ceil(pixelsPerUnitRelBarHeight * Math.abs(relBarHeight));
    }

    /**
     * Absolute pixel height of one segment, rounded up, so any non-zero segment is at least one
     * pixel tall.
     */
    public int getBarSegmentHeight(final int abscissaDimValueIndex, final int barIndex, final int dataSeriesIndex)
    {
        float relBarHeight = (float)barChart.getBarSegmentHeight(abscissaDimValueIndex, barIndex, dataSeriesIndex);
        return (int)Math.ceil(pixelsPerUnitRelBarHeight * Math.abs(relBarHeight));
    }

    /**
     * Returns -1 if point is not in range.
     */
    public int getAbscissaDimValueIndexAtPointIfAny(final int x, final int y)
    {
        // Both ranges are inclusive, so the far edge pixel of the bar area still counts as inside.
        if (x < xBarArea || x > xBarArea + widthBarArea)
        {
            return -1;
        }
        else if (y < yBarAreaTop || y > yBarAreaTop + heightBarArea)
        {
            return -1;
        }
        else
        {
            // Only sets that may be visible are tested, which bounds the loop by what fits on
            // screen rather than by the whole data size.
            var numSetsOffscreenLeft = computeNumSetsOffscreenLeft( widthBarSetPlusSep);
            var numSetsOffscreenRight = computeNumSetsOffscreenRight( widthBarSetPlusSep, widthScrollable);

            for (int i = numSetsOffscreenLeft; i < numAbscissaDimValues - numSetsOffscreenRight; ++i)
            {
                // Same left x as getXBarLeft for bar 0. A point in the separation between sets
                // matches no set and falls through to -1.
                var xBar = xBarArea + widthBarSetPlusSep * i + widthBarSetSep / 2 - scrollPosition;

                // The bounds are inclusive and use the full set width, so a click on the gap
                // between bars of one set still selects that set.
                if (x >= xBar && x <= xBar + widthBarSet)
                {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Returns the index of the bar set whose rotated abscissa label, or the area above it, contains the point, or -1.
     */
    public int getLabelOrAboveAtPoint(final int x, final int y)
    {
        // Always tests against labels rotated by LABEL_ANGLE and the matching font, whatever angle
        // the last layout used.
        var labelHeight = getLabelHeight();

        var font = getAbscissaLabelFont( LABEL_ANGLE);
        var angle = Math.PI * LABEL_ANGLE / 180.0;
        var cos = Math.cos( angle);
        var sin = Math.sin( angle);

        var numSetsOffscreenLeft = computeNumSetsOffscreenLeft( widthBarSetPlusSep);
        var numSetsOffscreenRight = computeNumSetsOffscreenRight( widthBarSetPlusSep, widthScrollable);

        // Every label is treated as centred vertically in the abscissa label strip, matching
        // centreY in drawBarsAndAbscissaLabels.
        final var yCenter = yAbscissaLabelAreaTop + heightAbscissaLabelArea / 2;

        final double dy = y - yCenter;

        for (int i = numSetsOffscreenLeft; i < numAbscissaDimValues - numSetsOffscreenRight; ++i)
        {
            var label = barChart.getAbscissaDimValueLabel( i);
            var textWidth = font.getTextWidth( label);

            // Horizontal centre of the whole slot for set i, that is its set width plus
            // separation, shifted by the scroll.
            var xCenter = xBarArea + widthBarSetPlusSep * i + widthBarSetPlusSep / 2 - scrollPosition;

            final double dx = x - xCenter;
            // Rotates the offset from the label centre into the label's own frame. tx runs along
            // the text and ty across it, and ty grows when the point lies above the centre. For
            // example, a point straight above the centre with dy = -10 at 35° gives tx ≈ -5.7 and
            // ty ≈ 8.2.
            final double tx = dx * cos - dy * sin;
            final double ty = -(dy * cos) - dx * sin;


            // A hit is either inside the rotated text box (half width by half height around the
            // centre) or beyond the label's upper side within one set width horizontally, so the
            // column above a label also selects it.
            if ((Math.abs( tx) < textWidth / 2 && Math.abs( ty) < labelHeight / 2) ||
                    (ty > labelHeight / 2 && Math.abs( dx) < widthBarSet))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * The clip spans the full canvas height between the bar area's sides. Callers must pop it
     * themselves.
     */
    public void pushClipBetweenVerticalRules(final UaGraphicsContext graphics)
    {
        graphics.pushClip( xBarArea, 0, widthBarArea, getCanvasHeight());
    }


    /**
     * Convenience form: lets layout choose the scroll and draws at full contrast.
     */
    public void render(final MddBarChartScreenModel barChart, final UaGraphicsContext graphics)
    {
        render( barChart, graphics, SCROLL_POS__NONE);
    }

    /**
     * Always re-centres on the selected set because the scroll sentinel is passed. The given
     * contrast fades every bar and legend item except the highlighted bar index.
     */
    public void render(final MddBarChartScreenModel barChart, final UaGraphicsContext graphics,
                       final float contrastOfNonPieElements, final int highContrastBarIndex)
    {
        layout( barChart, SCROLL_POS__NONE);
        draw( graphics, contrastOfNonPieElements, highContrastBarIndex, false, 1.0f);
    }

    public void render(final MddBarChartScreenModel barChart, final UaGraphicsContext graphics,
                       final int updatedScrollPositionIfAny)
    {
        // With a real scroll position the given value is used as is, with no clamping to the
        // scrollable range.
        layout( barChart, updatedScrollPositionIfAny);
        draw( graphics, 1.0f, 0, false, 1.0f);
    }

    /**
     * @param transitionPhase TRANSITION_PHASE__* constant
     * @param segmentToMoveIfAny specifies the zero-indexed segment to animate moving to top of stack, -1 for no movement
     */
    public void renderNestedTransition(final MddBarChartScreenModel stackedBarChart,
                                       final MddBarChartScreenModel groupedBarChart,
                                       final int widthBarTargetIfAny, final int widthBarSepTargetIfAny,
                                       final int widthBarSetTargetIfAny, final int widthBarSetSepTargetIfAny,
                                       final int heightBarAreaTargetIfAny, final int widthScrollableTargetIfAny,
                                       final UaGraphicsContext graphics, final int updatedScrollPositionIfAny,
                                       final int transitionPhase, final float progress, final int segmentToMoveIfAny)
    {
        // Any non-negative phase counts as a transition. Value and total labels are drawn with
        // alpha 0 until it ends.
        var isTransition = transitionPhase >= 0;

        // labels are hidden while transitioning
        var labelsAlpha = isTransition ? 0.0f : 1.0f;

        // The target widths and height feed interpolation in draw. The stacked chart is the
        // current model and the grouped chart is the target.
        layout( stackedBarChart, groupedBarChart, updatedScrollPositionIfAny, widthBarTargetIfAny, widthBarSepTargetIfAny,
                widthBarSetTargetIfAny, widthBarSetSepTargetIfAny, heightBarAreaTargetIfAny, widthScrollableTargetIfAny,
                progress);

        draw( graphics, 1.0f, 0, false, labelsAlpha, transitionPhase, progress, segmentToMoveIfAny);
    }

    public void renderSelectionTransition(final MddBarChartScreenModel oldBarChart,
            final MddBarChartScreenModel newBarChartIfAny,
            final UaGraphicsContext graphics, final int scrollPositionIfAny, final int transitionPhase,
            final float transitionProgress, final boolean useNewChartLabels, final float labelsAlpha)
    {
        // No target sizes are passed, so widths keep their previous-layout values and only heights
        // and the rule move with the new model.
        layout( oldBarChart, newBarChartIfAny, scrollPositionIfAny,
                transitionProgress);

        // No segment is marked for moving. labelsAlpha and useNewChartLabels let the caller fade
        // between the old and new labels.
        draw( graphics, 1.0f, 0, useNewChartLabels, labelsAlpha, transitionPhase, transitionProgress, -1);
    }

    /** Lays out the bar chart without rendering it. */
    public void layout(final MddBarChartScreenModel barChart)
    {
        layout( barChart, SCROLL_POS__NONE);
    }

    public void layout(final MddBarChartScreenModel barChart, final int scrollPositionIfAny)
    {
        // Progress 1 with no new model means no transition. It also turns the single-legend label
        // rotation, LABEL_ANGLE × (1 - progress), into 0, so labels are measured horizontally.
        layout( barChart, null, scrollPositionIfAny, 1.0f);
    }

    public void layout(final MddBarChartScreenModel barChart, final MddBarChartScreenModel newBarChartIfAny,
            final int scrollPositionIfAny, final float transitionProgress)
    {
        // Negative target arguments (-1 for the four widths and the height, -2 for the scrollable
        // width) all mean keep the current value, since layout only tests for values below 0.
        layout( barChart, newBarChartIfAny, scrollPositionIfAny, -1, -1, -1, -1, -1, -2, transitionProgress);
    }

    /**
     * @param barChart chart whose contents are currently rendered on screen
     * @param newBarChartIfTransitioning the chart that we are transitioning to, or null if no transition
     * @param scrollPositionIfAny the scroll position to use, or {@link #SCROLL_POS__NONE} to let the method choose
     */
    public void layout(final MddBarChartScreenModel barChart,
            final MddBarChartScreenModel newBarChartIfTransitioning,
            final int scrollPositionIfAny, final int widthBarTargetIfAny, final int widthBarSepTargetIfAny,
            final int widthBarSetTargetIfAny, final int widthBarSetSepTargetIfAny, final int heightBarAreaTargetIfAny,
            final int widthScrollableTargetIfAny, final float progress)
    {
        // The model is required because almost every later step reads it.
        if (barChart == null)
        {
            throw new IllegalArgumentException();
        }

        this.barChart = barChart;
        this.newBarChartIfTransitioning = newBarChartIfTransitioning;

        // These defaults read widthBar and the other fields before this method overwrites them
        // below. The targets therefore hold the previous layout's sizes, and that order must be
        // kept.
        widthBarTarget = widthBarTargetIfAny < 0 ? widthBar : widthBarTargetIfAny;
        widthBarSepTarget = widthBarSepTargetIfAny < 0 ? widthBarSep : widthBarSepTargetIfAny;
        widthBarSetTarget = widthBarSetTargetIfAny < 0 ? widthBarSet : widthBarSetTargetIfAny;
        widthBarSetSepTarget = widthBarSetSepTargetIfAny < 0 ? widthBarSetSep : widthBarSetSepTargetIfAny;
        widthScrollableTarget = widthScrollableTargetIfAny < 0 ? widthScrollable : widthScrollableTargetIfAny;

        var tinier = getTinyMargin();
        var tiny = getSmallMargin();

        // Counts are capped here, so loops over bars and series never exceed the colour tables'
        // range. numLegendItems, and so the palette row, is at most MAX_LEGEND_ITEMS.
        numBars = Math.min( barChart.getNumBarsPerAbscissaDimValue(), MAX_LEGEND_ITEMS);
        numAbscissaDimValues = barChart.getNumAbscissaDimValues();
        numDataSeries = Math.min( barChart.getNumDataSeries(), MAX_LEGEND_ITEMS);
        numLegendItems = (numDataSeries > 1) ? numDataSeries : numBars;
        legendColors = COLOR__DIM_VALUE_FILLSS[numLegendItems];
        legendGradientColors = COLOR__DIM_VALUE_GRADIENTSSS[numLegendItems];

        // Scroll triangles are one medium margin tall. The abscissa label strip is later kept at
        // least this tall so the triangles fit inside it.
        heightTriangle = getMediumMargin();


        // width of an equilateral triangle of the given height, halved
        widthTriangle = (int)(heightTriangle / 1.732f) / 2;
        // Triangles sit a tiny margin inside each canvas edge, vertically centred in the abscissa
        // label strip.
        xLeftTriangleLeft = tinier;
        xRightTriangleLeft = getCanvasWidth() - tinier - widthTriangle;

        xLeftEdge = 0;
        xRightEdge = getCanvasWidth() - 1;

        // The legend spans the canvas width minus a small margin on each side. Rows wrap within
        // widthBarLabelArea.
        xLeftBoundBarLabel = xLeftEdge + tiny;
        widthBarLabelArea = xRightEdge - tiny - xLeftBoundBarLabel;

        // Inclusive pixel span between the edges minus a tiny margin on each side.
        widthScrollBar = (xRightEdge - xLeftEdge) - tinier * 2 + 1;

        xBarArea = xLeftEdge + 1;
        widthBarArea = xRightEdge - xLeftEdge - 1;

        sizeBarDimValueLabelBox = getLabelHeight();

        // Legend rows begin a small margin below getNextY.
        yBarLabelTop = getNextY() + tiny;

        // With a legend shown, the side rules start at the middle of the first row's colour boxes.
        // Otherwise they start at the legend top.
        if (barChart.getShowBarKey())
        {
            yVertRuleTop = yBarLabelTop + sizeBarDimValueLabelBox / 2;
        }
        else
        {
            yVertRuleTop = yBarLabelTop;
        }

        // Arrays are kept between layouts of the same size, so layoutLegend overwrites every slot
        // instead of allocating each frame.
        if (xBarDimValueLabels == null || xBarDimValueLabels.length != numLegendItems)
        {
            xBarDimValueLabels = new int[numLegendItems];
            yBarDimValueLabels = new int[numLegendItems];
        }

        // Must follow the assignment of yBarLabelTop, widthBarLabelArea, sizeBarDimValueLabelBox
        // and the arrays, all of which layoutLegend reads.
        yBarLabelBottom = layoutLegend();
        yBarAreaTop = yBarLabelBottom + tiny;
        heightScrollBar = tinier;

        // An odd height leaves a single middle row. For example 4 becomes 5, and
        // heightHalfScrollBarRoundedUp = 5/2+1 = 3 then places yScrollBarMiddle on that row.
        if (heightScrollBar % 2 == 0)
        {
            heightScrollBar += 1;
        }

        var axisMargin = tinier;

        var minAbscissaLabelAreaHeight = heightTriangle;

        // Remaining vertical space after the legend, two axis margins, the scroll bar and a bottom
        // margin. It is clamped at 0 so very short canvases do not produce negative heights.
        heightBarAreaPlusAbscissaLabelArea = getCanvasHeight() - yBarAreaTop - axisMargin - axisMargin - heightScrollBar - tinier;

        if (heightBarAreaPlusAbscissaLabelArea < 0)
        {
            heightBarAreaPlusAbscissaLabelArea = 0;
        }

        // Starts with a third of the space for the labels, then shrinks it to the rotated text
        // height and grows it to the triangle height. The minimum is applied last, so it wins when
        // the two conflict.
        heightAbscissaLabelArea = heightBarAreaPlusAbscissaLabelArea / 3;

        // animated rotation of the abscissa labels (back to horizontal as the transition progresses)
        int labelRotationAngle;
        // Only a single-item chart rotates its labels. Multi-item charts keep them horizontal.
        if (numLegendItems == 1)
        {
            labelRotationAngle = (int)(LABEL_ANGLE - LABEL_ANGLE * progress);
        }
        else
        {
            labelRotationAngle = 0;
        }

        var font = getAbscissaLabelFont( labelRotationAngle);
        var angle = Math.PI * labelRotationAngle / 180.0;
        var cos = Math.cos( angle);
        var sin = Math.sin( angle);

        var selectedAbscissaDimValueIndex = barChart.getSelectedAbscissaDimValueIndex();
        MddChartDataModel.DimValueList abscissaDimValueList = barChart.getAbscissaDimValueList();

        var maxLabelWidth = 0;

        // One pass finds the selected set's position and the widest abscissa label at the rotation
        // used here.
        for (int i = 0; i < numAbscissaDimValues; ++i)
        {
            if (abscissaDimValueList.getDimValueIndex( i) == selectedAbscissaDimValueIndex)
            {
                selectedBarSetIndex = i;
            }

            var label = abscissaDimValueList.getDimValueLabel( i);
            var textWidth = font.getTextWidth( label);

            if (textWidth > maxLabelWidth)
            {
                maxLabelWidth = textWidth;
            }
        }

        // Height of the rotated label's bounding box, w·sin + h·cos, rounded. For example, 100 px
        // wide and 20 px tall at 35° gives 57.36 + 16.38 + 0.5 → 74.
        var maxRotTextHeight = (int)(maxLabelWidth * sin + font.getHeight() * cos + 0.5);

        if (heightAbscissaLabelArea > maxRotTextHeight)
        {
            heightAbscissaLabelArea = maxRotTextHeight;
        }

        if (heightAbscissaLabelArea < minAbscissaLabelAreaHeight)
        {
            heightAbscissaLabelArea = minAbscissaLabelAreaHeight;
        }

        // The bar area takes whatever the label strip leaves of the combined height.
        heightBarArea = heightBarAreaPlusAbscissaLabelArea - heightAbscissaLabelArea;

        // Headroom above the tallest bar reserved for total labels. It is subtracted from the
        // drawable height in the scale and rule calculations.
        heightBarLabels = getMediumMargin() + tiny;

        // Vertical stacking below the bars: axis margin, label strip, axis margin, scroll bar. The
        // triangles are centred in the label strip.
        yAbscissaLabelAreaTop = yBarAreaTop + heightBarArea + axisMargin;
        yScrollBarTop = yAbscissaLabelAreaTop + heightAbscissaLabelArea + axisMargin;
        heightHalfScrollBarRoundedUp = heightScrollBar / 2 + 1;
        yScrollBarMiddle = yScrollBarTop + heightHalfScrollBarRoundedUp;
        yTriangleMiddle = yAbscissaLabelAreaTop + heightAbscissaLabelArea / 2;
        yTriangleTop = yTriangleMiddle - heightTriangle / 2;
        yTriangleBottom = yTriangleTop + heightTriangle - 1;

        // Widths are measured with the fonts fetched with -1 as the rotation argument, not the
        // angle used in drawing.
        var fontBarValueLabel = getBarLabelFont( -1);
        var fontBarsetLabel = getAbscissaLabelFont( -1);

        int maxBarSetLabelWidth = 0;
        int maxBarValueLabelWidth = 0;

        // Finds the widest segment or total value label and the widest abscissa label over every
        // set, bar and series, so bars can be sized to fit them.
        for (int m = 0; m < numAbscissaDimValues; ++m)
        {
            for (int b = 0; b < numBars; ++b)
            {
                for (int g = 0; g < numDataSeries; ++g)
                {
                    var label = barChart.getBarSegmentLabel( m, b, g);
                    var width = fontBarValueLabel.getTextWidth( label);

                    if (width > maxBarValueLabelWidth)
                    {
                        maxBarValueLabelWidth = width;
                    }
                }

                var label = barChart.getBarTotalLabel( m, b);
                var width = fontBarValueLabel.getTextWidth( label);

                if (width > maxBarValueLabelWidth)
                {
                    maxBarValueLabelWidth = width;
                }
            }

            var width = fontBarsetLabel.getTextWidth( barChart.getAbscissaDimValueLabel( m));

            if (width > maxBarSetLabelWidth)
            {
                maxBarSetLabelWidth = width;
            }
        }

        // Bar sizes are multiples of the small margin. For example, a margin of 12 gives preferred
        // bar 18, max bar 36, preferred bar gap 8 and max bar gap 12. The integer divisions round
        // down.
        int preferredWidthBar = tiny * 3 / 2, maxWidthBar = tiny * 3, preferredWidthBarSep = tiny * 2 / 3, maxWidthBarSep = tiny,
                aWidthBar, preferredGap = tinier;

        // widen the bars so that the value labels fit
        if (maxBarValueLabelWidth + preferredGap > preferredWidthBar)
        {
            preferredWidthBar = Math.min( maxBarValueLabelWidth + preferredGap, maxWidthBar);
        }

        widthBar = preferredWidthBar;
        widthBarSep = preferredWidthBarSep;
        widthBarSet = calculateWidthBarSet( numBars, widthBar, widthBarSep);

        // widen the bars and their separation until the bar set labels have room
        if (numBars > 0 && maxBarSetLabelWidth + preferredGap > widthBarSet)
        {
            widthBarSep = maxWidthBarSep;
            aWidthBar = (maxBarSetLabelWidth + preferredGap - (numBars - 1) * widthBarSep) / numBars;
            widthBar = Math.min( aWidthBar, maxWidthBar);
            widthBarSet = calculateWidthBarSet( numBars, widthBar, widthBarSep);
        }

        // Sets are kept at least one preferred gap plus one bar width apart.
        var minWidthBarSetSep = preferredWidthBarSep + widthBar;

        var minWidthScrollable = numAbscissaDimValues * (widthBarSet + minWidthBarSetSep);
        int numBarSetsOnScreen;

        // How many sets fit at the minimum spacing. With no sets or no bars, nothing is placed and
        // the minimum separation is used.
        if (numAbscissaDimValues > 0 && numBars > 0)
        {
            if (minWidthScrollable <= widthBarArea)
            {
                numBarSetsOnScreen = numAbscissaDimValues;
            }
            else
            {
                numBarSetsOnScreen = widthBarArea / (widthBarSet + minWidthBarSetSep);
            }
        }
        else
        {
            numBarSetsOnScreen = 0;
        }

        // The leftover width is spread as separation between the on-screen sets, capped at three
        // quarters of a set width. For example, area 600 with four sets of 100 gives (600-400)/4 =
        // 50, below the cap of 75.
        var maxWidthBarSetSep = widthBarSet * 3 / 4;

        if (numBarSetsOnScreen <= 0)
        {
            widthBarSetSep = minWidthBarSetSep;
        }
        else
        {
            var widthBarSetsOnScreen = numBarSetsOnScreen * widthBarSet;

            widthBarSetSep = Math.min( (widthBarArea - widthBarSetsOnScreen) / numBarSetsOnScreen, maxWidthBarSetSep);
        }

        widthBarSetPlusSep = widthBarSet + widthBarSetSep;
        // Never less than the bar area, so the maximum scroll position is zero or positive.
        widthScrollable = Math.max( widthBarSetPlusSep * numAbscissaDimValues, widthBarArea);
        // Indicator length in proportion to the visible fraction. drawChartControls recomputes its
        // own width for drawing.
        widthScrollIndicator = widthScrollBar * widthBarArea / widthScrollable;

        // put the selected bar set in the center of the bar area
        var numBarSetsLeftOfScreen =
                Math.min( numAbscissaDimValues - numBarSetsOnScreen, Math.max( 0, selectedBarSetIndex - numBarSetsOnScreen / 2));
        scrollPosition = scrollPositionIfAny == SCROLL_POS__NONE ?
                Math.min( widthScrollable - widthBarArea, Math.max( 0, widthBarSetPlusSep * numBarSetsLeftOfScreen)) :
                scrollPositionIfAny;

        // Target scale and rule move only when both a new model and a target bar area height are
        // given. Otherwise they equal the current values, and interpolating towards them changes
        // nothing.
        double totalBarRange = barChart.getMaxBarRange();
        double totalBarRangeTarget = (newBarChartIfTransitioning != null) ? newBarChartIfTransitioning.getMaxBarRange() : totalBarRange;

        pixelsPerUnitRelBarHeight = calculatePixelsPerUnitRelBarHeight( totalBarRange, heightBarArea, heightBarLabels);
        pixelsPerUnitRelBarHeightTarget = (newBarChartIfTransitioning != null && heightBarAreaTargetIfAny >= 0)
                ? calculatePixelsPerUnitRelBarHeight( totalBarRangeTarget, heightBarAreaTargetIfAny, heightBarLabels)
                : pixelsPerUnitRelBarHeight;

        yHorizontalRule = calculateYHorizontalRule( yBarAreaTop, heightBarArea, heightBarLabels, barChart.getMaxBarHeight(), totalBarRange);
        yHorizontalRuleTarget = (newBarChartIfTransitioning != null && heightBarAreaTargetIfAny >= 0)
                ? calculateYHorizontalRule( yBarAreaTop, heightBarAreaTargetIfAny, heightBarLabels, newBarChartIfTransitioning.getMaxBarHeight(),
                totalBarRangeTarget)
                : yHorizontalRule;
        // Negative bars start on the row just below the rule.
        yNegativeBarAreaTop = yHorizontalRule + 1;
    }

    /**
     * The rule sits below the label headroom at the share of the drawable height that maxBarHeight
     * takes of the total range. For example, a drawable height of 200, max 3 and range 4 give 150.
     * The positive area is at least one pixel.
     */
    private int calculateYHorizontalRule(int yBarAreaTop, int heightBarArea, int heightBarLabels, double maxBarHeight, double totalBarRange)
    {
        var heightPositiveBarArea = (int)((heightBarArea - heightBarLabels) * (maxBarHeight / totalBarRange));

        if ( heightPositiveBarArea <= 0 )
        {
            heightPositiveBarArea = 1;
        }

        return yBarAreaTop + heightBarLabels + heightPositiveBarArea;
    }

    /**
     * MOVE_BAR_STACKS and CHANGE_BAR_SIZES blend linearly towards the target rule. The two segment
     * phases snap to it. No phase uses the current rule.
     */
    private int getYHorizontalRule(int transitionPhase, float transitionProgress)
    {
        if (transitionPhase >= 0)
        {
            if (transitionPhase == TRANSITION_PHASE__MOVE_BAR_STACKS || transitionPhase == TRANSITION_PHASE__CHANGE_BAR_SIZES)
            {
                return (int)(yHorizontalRule * (1.0f - transitionProgress) + yHorizontalRuleTarget * transitionProgress);
            }
            else if (transitionPhase == TRANSITION_PHASE__MOVE_SEGMENT_X || transitionPhase == TRANSITION_PHASE__MOVE_STACK_Y)
            {
                return yHorizontalRuleTarget;
            }
        }

        return yHorizontalRule;
    }

    /**
     * Gives the drawable height above the label headroom as the scale when the range exceeds
     * 0.0001, and 1 for an empty or near-zero range.
     */
    private float calculatePixelsPerUnitRelBarHeight(double totalBarRange, int heightBarArea, int heightBarLabels)
    {
        return totalBarRange > 0.0001 ? (float)(heightBarArea - heightBarLabels) : 1.0f;
    }

    /**
     * The third argument is the gap between bars inside a set. For example, 3 bars of 10 with gaps
     * of 2 give 2×2 + 3×10 = 34, and zero bars give 0.
     */
    private int calculateWidthBarSet(int numBars, int widthBar, int widthBarSetSep)
    {
        return numBars > 0 ? (numBars - 1) * widthBarSetSep + numBars * widthBar : 0;
    }

    /** @return y right after legend */
    private int layoutLegend()
    {
        var tinier = getTinyMargin();

        widthBarDimValueLabelBoxSeparation = tinier;

        var yPos = yBarLabelTop;
        var xPos = xLeftBoundBarLabel;

        // Without a legend every item is parked at the start point and no height is consumed, so
        // the bar area begins at the legend top.
        if (!barChart.getShowBarKey())
        {
            for (int i = 0; i < numLegendItems; ++i)
            {
                xBarDimValueLabels[i] = xPos;
                yBarDimValueLabels[i] = yPos;
            }

            return yPos;
        }

        boolean isNewRow = true;
        int widthLeftInRow = widthBarLabelArea;
        int widthKeyItemSeparation = sizeBarDimValueLabelBox;
        // Row height is the taller of the label and the box, plus a tiny margin.
        int heightRow = Math.max( getLabelHeight() + tinier, sizeBarDimValueLabelBox + tinier);

        for (int i = 0; i < numLegendItems; ++i)
        {
            final String s;

            if (numDataSeries > 1)
            {
                s = barChart.getDataSeriesKeyLabel( i);
            }
            else
            {
                s = barChart.getBarKeyLabel( i);
            }

            var widthLabel = getMediumLabelFont().getTextWidth( s);
            var widthKeyItem = sizeBarDimValueLabelBox + widthBarDimValueLabelBoxSeparation + widthLabel;

            if (!isNewRow)
            {
                widthKeyItem += widthKeyItemSeparation;
            }

            // Only items after the first in a row can wrap, so an item wider than the whole row is
            // still placed alone on its row.
            if (widthKeyItem > widthLeftInRow && !isNewRow)
            {
                // finish row
                isNewRow = true;
                xPos = xLeftBoundBarLabel;
                widthLeftInRow = widthBarLabelArea;

                // start row
                yPos += heightRow;
            }

            if (!isNewRow)
            {
                // The gap before an item is added to xPos here, while widthKeyItem already counted
                // it when it was reduced from widthLeftInRow.
                xPos += widthKeyItemSeparation;
            }

            xBarDimValueLabels[i] = xPos;
            yBarDimValueLabels[i] = yPos;

            // add box(color), label, and white-space
            xPos += sizeBarDimValueLabelBox + widthLabel + widthBarDimValueLabelBoxSeparation;
            widthLeftInRow -= widthKeyItem;
            isNewRow = false;
        }

        // Adds the last row's height, so the returned y lies below every placed item. With no
        // items the start y is returned.
        yPos = numLegendItems > 0 ? yPos + heightRow : yPos;

        return yPos;
    }

    private void draw(final UaGraphicsContext graphics, final float contrastOfNonPieElements,
                      final int highContrastBarIndex, final boolean useNewChartLabels, final float labelsAlpha)
    {
        // Non-transition draw: phase -1 with progress 1 and no segment to move.
        draw( graphics, contrastOfNonPieElements, highContrastBarIndex, useNewChartLabels, labelsAlpha, -1, 1.0f, -1);
    }

    /**
     * @param transitionPhase one of TRANSITION_PHASE__* constants
     * @param transitionProgress value between 0 and 1, 0 meaning "beginning of the animation" and 1, "at the end of the animation"
     * @param selectedSegmentToSlideIfAny specifies which segment (data series) to animate moving to its new position at the top of the column
     */
    private void draw(final UaGraphicsContext graphics, final float contrastOfNonPieElements,
                      final int highContrastBarIndex, final boolean useNewChartLabels, final float labelsAlpha, final int transitionPhase,
                      float transitionProgress, final int selectedSegmentToSlideIfAny)
    {
        // Progress is clamped to [0, 1], so every blend stays between the current and target
        // values.
        if (transitionProgress < 0)
        {
            transitionProgress = 0;
        }

        if (transitionProgress > 1.0f)
        {
            transitionProgress = 1.0f;
        }

        // Painting order matters: legend, the shaded area under the rule, bars and labels, then
        // scroll controls, each drawn over the previous.
        if (barChart.getShowBarKey())
        {
            drawLegend( graphics, contrastOfNonPieElements, highContrastBarIndex);
        }

        drawGraphContainer( graphics, contrastOfNonPieElements, transitionPhase, transitionProgress);

        drawBarsAndAbscissaLabels( graphics, contrastOfNonPieElements, highContrastBarIndex, useNewChartLabels,
                labelsAlpha, transitionPhase, transitionProgress, selectedSegmentToSlideIfAny);
        drawChartControls( graphics, contrastOfNonPieElements);

        fireChartRendered();
    }

    private void drawLegend(final UaGraphicsContext graphics, final float contrastOfNonPieElements,
                            final int highContrastBarIndex)
    {
        // Centres the label text vertically beside its colour box.
        var heightLabelOffsetFromBox = (sizeBarDimValueLabelBox - getLabelHeight()) / 2;

        // Clips to the legend's horizontal extent so labels past the row width are cut off.
        graphics.pushClip( xLeftBoundBarLabel, yBarLabelTop, widthBarLabelArea, getCanvasHeight());
        graphics.setFont( getMediumLabelFont());

        for (int i = 0; i < numLegendItems; ++i)
        {
            var color = legendColors[i];
            var gradientColor1 = legendGradientColors[i][0];
            var gradientColor2 = legendGradientColors[i][1];
            var colorKeyOutline = COLOR__BAR_COLOR_KEY_OUTLINE;
            var labelColor = COLOR__DIM_VALUE_LABEL;

            // Items are faded towards the background unless their legend index equals
            // highContrastBarIndex or the contrast is 1.
            if (i != highContrastBarIndex && contrastOfNonPieElements != 1.0f)
            {
                color = ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, color, contrastOfNonPieElements);
                gradientColor1 =
                        ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, gradientColor1, contrastOfNonPieElements);
                gradientColor2 =
                        ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, gradientColor2, contrastOfNonPieElements);
                colorKeyOutline =
                        ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, colorKeyOutline, contrastOfNonPieElements);
                labelColor =
                        ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, labelColor, contrastOfNonPieElements);
            }

            // draw the color box
            graphics.setColor( color);

            var gradientStartX = xBarDimValueLabels[i];
            var gradientStartY = yBarDimValueLabels[i];
            var gradientEndX = xBarDimValueLabels[i];
            var gradientEndY = yBarDimValueLabels[i] + sizeBarDimValueLabelBox;

            // The gradient runs vertically across the box. fillRect then uses it together with the
            // plain colour set just before.
            graphics.setLinearGradient( gradientStartX, gradientStartY, gradientEndX, gradientEndY, gradientColor1, gradientColor2);
            graphics.fillRect( xBarDimValueLabels[i],
                    yBarDimValueLabels[i],
                    sizeBarDimValueLabelBox,
                    sizeBarDimValueLabelBox
            );

            graphics.setColor( colorKeyOutline);
            graphics.drawRect( xBarDimValueLabels[i],
                    yBarDimValueLabels[i],
                    sizeBarDimValueLabelBox,
                    sizeBarDimValueLabelBox
            );

            // draw the label
            var xTextPos = xBarDimValueLabels[i] + sizeBarDimValueLabelBox + widthBarDimValueLabelBoxSeparation;
            var yTextPos = yBarDimValueLabels[i] + heightLabelOffsetFromBox;
            var s = (numDataSeries > 1) ? barChart.getDataSeriesKeyLabel( i) : barChart.getBarKeyLabel( i);

            graphics.setColor( labelColor);
            graphics.drawText( s, xTextPos, yTextPos, graphics.getLowLevelUiPlatform().getTextAnchorTopLeft());
        }

        graphics.popClip();
    }

    /**
     * Not called by draw, so callers draw the side rules separately. Each rule runs from
     * yVertRuleTop down to the scroll bar's middle row.
     */
    public void drawVerticalRules(final UaGraphicsContext graphics, float contrast)
    {
        int color = COLOR__DIM_VALUE_LABEL;

        if (contrast != 1.0f)
        {
            color = ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, color, contrast);
        }

        graphics.setColor( color);

        // vertical lines: left and right sides
        graphics.drawLine( xLeftEdge, yVertRuleTop, xLeftEdge, yScrollBarMiddle);
        graphics.drawLine( xRightEdge, yVertRuleTop, xRightEdge, yScrollBarMiddle);
    }

    private void drawGraphContainer(final UaGraphicsContext graphics, float contrastOfNonPieElements, int phase,
                                    float transitionProgress)
    {
        var graphContainerColor = COLOR__BAR_GRAPH_CONTAINER;

        if (contrastOfNonPieElements != 1.0f)
        {
            graphContainerColor =
                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, graphContainerColor, contrastOfNonPieElements);
        }

        // Fills from the row below the (possibly animated) rule to the canvas bottom, behind the
        // abscissa labels and the scroll bar.
        final var yTopOfGradient = getYHorizontalRule( phase, transitionProgress) + 1;
        final var heightOfGradient = getCanvasHeight() - yTopOfGradient;

        final var gradientStartColor = COLOR__BAR_ABSCISSA_AREA_GRADIENT_START;
        final var gradientEndColor = COLOR__BAR_ABSCISSA_AREA_GRADIENT_END;

        var baseColor = COLOR__BAR_ABSCISSA_AREA;

        graphics.setColor( baseColor);


        graphics.setLinearGradient( xBarArea, yTopOfGradient, xBarArea, yTopOfGradient + heightOfGradient, gradientStartColor, gradientEndColor);

        graphics.fillRect( xBarArea, yTopOfGradient, widthBarArea, heightOfGradient);
    }

    private void drawChartControls(final UaGraphicsContext graphics, float contrastOfNonPieElements)
    {
        var indicatorColor = COLOR__BAR_SCROLL_INDICATOR;

        // The indicator position and length are fractions of the scrollable width applied to the
        // scroll track, which is the bar area minus a tiny margin on each side.
        var fractionOffsetToLeftMostPosition = scrollPosition / (float)widthScrollable;

        // the length of the scroll bar indicator is the portion of the
        // screen width that is visible
        final var fractionOffsetToRightMostPosition = widthBarArea / (float)widthScrollable;
        var tinier = getTinyMargin();
        var heightIndicator = heightScrollBar;
        var xScrollArea = xBarArea + tinier;
        var widthScrollArea = widthBarArea - tinier * 2;
        // Length is at least the bar height, so the round ends still show, and at most the track.
        // For example, 600 of 2000 visible on a 588 track gives 176.
        var widthIndicator = Math.min( widthScrollArea,
                Math.max( heightIndicator, (int)(widthScrollArea * fractionOffsetToRightMostPosition)));

        // Rounded-up offset into the track, clamped so the indicator's right end stays a tiny
        // margin inside the right edge. It is then clamped so it never starts left of the track.
        int xScrollIndicator = Math.min( (int)Math.ceil( widthScrollArea * fractionOffsetToLeftMostPosition) + xScrollArea,
                xRightEdge - widthIndicator - tinier);

        if (xScrollIndicator < xScrollArea)
        {
            xScrollIndicator = xScrollArea;
        }

        // The left triangle is disabled at scroll 0 or less. The right one is disabled when the
        // indicator touches the track's right end.
        var allTheWayLeft = scrollPosition <= 0;
        var allTheWayRight = xScrollIndicator + widthIndicator >= xRightEdge - tinier;

        // the triangles are disabled when scrolled all the way to their side
        int leftTriangleColor = allTheWayLeft ? COLOR__BAR_SCROLL_TRIANGLE_DISABLED : COLOR__BAR_SCROLL_TRIANGLE_ENABLED;
        int rightTriangleColor = allTheWayRight ? COLOR__BAR_SCROLL_TRIANGLE_DISABLED : COLOR__BAR_SCROLL_TRIANGLE_ENABLED;

        if (contrastOfNonPieElements != 1.0f)
        {
            indicatorColor =
                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, indicatorColor, contrastOfNonPieElements);
            leftTriangleColor =
                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, leftTriangleColor, contrastOfNonPieElements);
            rightTriangleColor =
                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, rightTriangleColor, contrastOfNonPieElements);
        }

        graphics.setColor( indicatorColor);
        // the height and width of the corner arcs are the same so that the endcaps are round
        graphics.fillRoundRect( xScrollIndicator, yScrollBarTop + 1, widthIndicator, heightIndicator, heightIndicator, heightIndicator);

        graphics.setColor( leftTriangleColor);
        // The left triangle points left, with its apex at xLeftTriangleLeft. The right triangle
        // mirrors it with its apex one triangle width to the right.
        graphics.fillTriangle( xLeftTriangleLeft, yTriangleMiddle, xLeftTriangleLeft + widthTriangle, yTriangleTop,
                xLeftTriangleLeft + widthTriangle, yTriangleBottom);
        graphics.setColor( rightTriangleColor);
        graphics.fillTriangle( xRightTriangleLeft + widthTriangle, yTriangleMiddle, xRightTriangleLeft, yTriangleTop, xRightTriangleLeft,
                yTriangleBottom);
    }

    private void drawBarsAndAbscissaLabels(final UaGraphicsContext graphics, final float contrastOfNonPieElements,
                                           final int highContrastBarIndex, final boolean useNewChartLabels, final float labelsAlpha,
                                           final int phase, final float transitionProgress, final int segmentToMoveIfAny)
    {
        var lineHeight = getLabelHeight();

        var shadowWidth = getTinyMargin() / 2;

        int labelRotationAngle;

        // The same rotation rule as in layout, so label heights measured there match what is drawn
        // here.
        if (numLegendItems == 1)
        {
            labelRotationAngle = (int)(LABEL_ANGLE - LABEL_ANGLE * transitionProgress);
        }
        else
        {
            labelRotationAngle = 0;
        }

        var drawRotatedLabels = labelRotationAngle > 0;
        var font = getAbscissaLabelFont( labelRotationAngle);
        var angle = Math.PI * labelRotationAngle / 180.0;
        var cos = Math.cos( angle);
        var sin = Math.sin( angle);

        // During a selection transition the caller can draw segment labels from the new model
        // while bars still use the current geometry.
        MddBarChartScreenModel modelForLabels;

        if (useNewChartLabels && newBarChartIfTransitioning != null)
        {
            modelForLabels = newBarChartIfTransitioning;
        }
        else
        {
            modelForLabels = barChart;
        }

        // Width of each bar (segment column), possibly blended towards widthBarTarget.
        int widthSegment = getWidthBarSegment( phase, transitionProgress);

        // Bars rest on the rule, which may be animating. A shadow strip one small margin tall is
        // painted just below it.
        var yBottomOfBars = getYHorizontalRule( phase, transitionProgress);
        var yTopOfGradient = yBottomOfBars + 1;
        var heightOfGradient = getSmallMargin();

        graphics.setColor( COLOR__SHADOW);

        graphics.setLinearGradient( xBarArea, yTopOfGradient, xBarArea, yTopOfGradient + heightOfGradient, COLOR__SHADOW_GRADIENT_START,
                COLOR__SHADOW_GRADIENT_END);

        graphics.fillRect( xBarArea, yTopOfGradient, widthBarArea, heightOfGradient);

        // the +1 keeps the horizontal rule visible
        graphics.pushClip( xBarArea, yBarAreaTop, widthBarArea, heightBarArea + 1);

        // Set width, separation and scrollable width are blended by phase. They decide which sets
        // are visible and where abscissa labels go, while bar x positions below use the plain
        // layout values.
        var widthBarSetCurrent = interpolateTransitionValue( phase, transitionProgress, widthBarSet, widthBarSetTarget);
        var widthBarSetSepCurrent = interpolateTransitionValue( phase, transitionProgress, widthBarSetSep, widthBarSetSepTarget);
        var widthBarSetPlusSeparation = widthBarSetCurrent + widthBarSetSepCurrent;
        var widthScrollableCurrent = interpolateTransitionValue( phase, transitionProgress, widthScrollable, widthScrollableTarget);

        var numSetsOffscreenLeft = computeNumSetsOffscreenLeft( widthBarSetPlusSeparation);
        var numSetsOffscreenRight = computeNumSetsOffscreenRight( widthBarSetPlusSeparation, widthScrollableCurrent);

        for (int m = numSetsOffscreenLeft; m < numAbscissaDimValues - numSetsOffscreenRight; ++m)
        {
            // Left x of set m from the non-blended widths. Without a transition this equals
            // getXBarLeft(m, 0).
            var xBarSet = getBarPosX( xBarArea, widthBarSet, widthBarSetSep, scrollPosition, m);
            var xBarSetTarget = xBarSet;

            // bars within a set are drawn from right to left
            var xBar = widthBarSet + xBarSet - widthSegment;

            // xBar starts at the rightmost bar slot and steps left by one gap plus one bar width
            // at the end of each pass.
            for (int b = numBars - 1; b >= 0; --b)
            {
                // In this phase xBar does not depend on b, so every bar of the set is drawn at one
                // x that slides from the set's left towards its target, and the bars merge into a
                // single column.
                if (phase == TRANSITION_PHASE__MOVE_BAR_STACKS)
                {
                    xBarSetTarget =
                            getBarPosX( xBarArea, widthBarSetTarget, widthBarSetSepTarget, scrollPosition, m) - widthBarSepTarget / 2;

                    // source minus target interpolated by progress
                    xBar = xBarSet - (int)((xBarSet - xBarSetTarget) * transitionProgress);
                }
                else if (phase == TRANSITION_PHASE__MOVE_SEGMENT_X || phase == TRANSITION_PHASE__MOVE_STACK_Y)
                {
                    xBarSetTarget =
                            getBarPosX( xBarArea, widthBarSetTarget, widthBarSetSepTarget, scrollPosition, m) - widthBarSepTarget / 2;
                    xBar = xBarSetTarget;
                }

                // Each bar keeps two running baselines: positive segments stack up from the rule
                // and negative ones stack down from the row below it. barMinY records the highest
                // top for placing the total label.
                var barBaseY = yBottomOfBars;
                var baseYNegative = yNegativeBarAreaTop;
                var barMinY = Integer.MAX_VALUE;

                var labelColor = COLOR__DIM_VALUE_LABEL;

                // draw bars, first bottom segment, then stacking each new segment on top of the previous.
                for (int k = numDataSeries - 1; k >= 0; --k)
                {
                    // Signed pixel height, already blended for the phase. Its sign picks the
                    // stacking direction before the absolute value is taken.
                    var relHeight = getHeightBarSegment( m, b, k, phase, transitionProgress, segmentToMoveIfAny);
                    var isNegativeSegment = relHeight < 0;

                    relHeight = Math.abs( relHeight);

                    // Zero-height or zero-width segments are not drawn and do not move the
                    // baselines.
                    if (relHeight > 0 && widthSegment > 0)
                    {
                        // Segments below the moved index stay at the set's target x. The moved one
                        // slides towards its own slot during MOVE_SEGMENT_X. All others sit at
                        // their slot, which is computed by treating the series index as a bar
                        // position with zero scroll.
                        if (phase == TRANSITION_PHASE__MOVE_SEGMENT_X || phase == TRANSITION_PHASE__MOVE_STACK_Y)
                        {
                            var xBarTarget = getBarPosX( xBarSetTarget, widthBarTarget, widthBarSepTarget, 0, k);

                            if (k < segmentToMoveIfAny)
                            {
                                xBar = xBarSetTarget;
                            }
                            else if (k == segmentToMoveIfAny && phase == TRANSITION_PHASE__MOVE_SEGMENT_X)
                            {
                                // the segment being moved slides to its target x position
                                xBar = (int)(xBarSetTarget - (xBarSetTarget - xBarTarget) * transitionProgress);
                            }
                            else
                            {
                                xBar = xBarTarget;
                            }
                        }

                        int barY;

                        if (isNegativeSegment)
                        {
                            barY = baseYNegative;
                        }
                        else
                        {
                            barY = barBaseY - relHeight;
                        }

                        // In the segment phases, segments stacked above the moved one sink by its
                        // pixel height times progress during MOVE_STACK_Y. Segments at or after
                        // the moved index are drawn from the rule itself. With no moved segment
                        // (-1), every index qualifies.
                        if (phase == TRANSITION_PHASE__MOVE_SEGMENT_X || phase == TRANSITION_PHASE__MOVE_STACK_Y)
                        {
                            if (k < segmentToMoveIfAny &&
                                    phase == TRANSITION_PHASE__MOVE_STACK_Y)
                            {
                                double movedSegmentHeight =
                                        barChart.getBarSegmentHeight( m, b, segmentToMoveIfAny);

                                barY += (int)(Math.ceil( pixelsPerUnitRelBarHeight * movedSegmentHeight) * transitionProgress);
                            }
                            else if (k >= segmentToMoveIfAny)
                            {
                                if (isNegativeSegment)
                                {
                                    barY = yNegativeBarAreaTop;
                                }
                                else
                                {
                                    barY = yBottomOfBars - relHeight;
                                }
                            }
                        }

                        barMinY = barY < barMinY ? barY : barMinY;

                        // Colour follows the series when there are several, otherwise the bar.
                        // This matches the legend's item order.
                        final int keyIndex = numDataSeries > 1 ? k : b;
                        int baseColor = legendColors[keyIndex];

                        var gradientStartColor = legendGradientColors[keyIndex][0];
                        var gradientEndColor = legendGradientColors[keyIndex][1];

                        // The outline and label colours are mixes of black and the segment's own
                        // colour. The label colour takes labelsAlpha, so it is invisible while
                        // labels are hidden.
                        var borderColor =
                                ChartViewUtils.computeInterpolatedColor( COLOR__DIM_VALUE_LABEL, baseColor, 0.75f);

                        labelColor = ChartViewUtils.getColorWithAlpha(
                                ChartViewUtils.computeInterpolatedColor( COLOR__DIM_VALUE_LABEL, baseColor, 0.4f), labelsAlpha);

                        // Fading compares the bar index b with highContrastBarIndex, so all
                        // segments of the highlighted bar stay at full colour.
                        if (b != highContrastBarIndex && contrastOfNonPieElements != 1.0f)
                        {
                            baseColor =
                                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, baseColor, contrastOfNonPieElements);
                            gradientStartColor =
                                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, gradientStartColor, contrastOfNonPieElements);
                            gradientEndColor =
                                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, gradientEndColor, contrastOfNonPieElements);
                            borderColor =
                                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, borderColor, contrastOfNonPieElements);
                        }

                        { // shadow
                            // Shadow strip just right of the segment, half a tiny margin wide,
                            // offset one row down.
                            int xShadow = xBar + widthSegment;
                            int yShadow = barY + 1;

                            graphics.setColor( COLOR__BAR_SHADOW);
                            graphics.setLinearGradient( xShadow, yShadow, (xShadow + shadowWidth), yShadow, COLOR__BAR_SHADOW_GRADIENT_START,
                                    COLOR__BAR_SHADOW_GRADIENT_END);

                            graphics.fillRect( xShadow, yShadow, shadowWidth, relHeight);
                        }

                        { // main bar
                            graphics.setColor( baseColor);
                            graphics.setLinearGradient( xBar, barY, xBar, barY + relHeight, gradientStartColor, gradientEndColor);
                            graphics.fillRect( xBar, barY, widthSegment, relHeight);
                        }

                        {
                            graphics.setColor( borderColor);
                            graphics.drawRect( xBar, barY, widthSegment, relHeight);
                        }

                        // labels for stacked segments
                        if (numDataSeries > 1)
                        {
                            var barSegmentLabel = modelForLabels.getBarSegmentLabel( m, b, k);

                            drawBarLabel( graphics, barSegmentLabel, xBar, barY, widthSegment, relHeight, true,
                                    true, getSegmentLabelFont( labelRotationAngle), labelColor);
                        }

                        // Outside the segment phases each drawn segment raises (or lowers) its
                        // baseline by its own height. In those phases only segments up to the
                        // moved index advance it, using their unblended height, so the segments
                        // above stack on the moved one.
                        if (phase != TRANSITION_PHASE__MOVE_SEGMENT_X && phase != TRANSITION_PHASE__MOVE_STACK_Y)
                        {
                            if (isNegativeSegment)
                            {
                                baseYNegative += relHeight;
                            }
                            else
                            {
                                barBaseY -= relHeight;
                            }
                        }
                        else if (k <= segmentToMoveIfAny)
                        {
                            // Phase -1 skips every blend and gives the height from the current
                            // model at the current scale.
                            int segmentHeight = getHeightBarSegment( m, b, k, -1, transitionProgress, segmentToMoveIfAny);

                            if (segmentHeight < 0)
                            {
                                baseYNegative -= segmentHeight;
                            }
                            else
                            {
                                barBaseY -= segmentHeight;
                            }
                        }
                    }
                }

                var barTotalLabel = barChart.getBarTotalLabel( m, b);

                int labelLeft;

                // Rotated totals are shifted left of the bar's centre by three quarters of a line
                // height. Horizontal totals start at the bar's left edge and are centred by
                // drawBarLabel.
                if (drawRotatedLabels)
                {
                    labelLeft = xBar + widthSegment / 2 - 3 * lineHeight / 4;
                }
                else
                {
                    labelLeft = xBar;
                }

                // The total sits one small margin above the highest segment. If no segment was
                // drawn, barMinY stays Integer.MAX_VALUE and the label is placed far below the
                // clip.
                int labelTop = barMinY - getSmallMargin();

                // Stacked charts draw totals in the fixed segment-label colour. Single-series
                // charts reuse the tinted colour of the last segment drawn.
                if (numDataSeries > 1)
                {
                    labelColor = COLOR__BAR_SEGMENT_LABEL;
                }

                int totalLabelColor = ChartViewUtils.getColorWithAlpha( labelColor, labelsAlpha);

                // The total must fit within one bar width and one line height, or drawBarLabel
                // draws nothing.
                drawBarLabel( graphics, barTotalLabel, labelLeft, labelTop, widthSegment, lineHeight, !drawRotatedLabels, false,
                        getBarLabelFont( labelRotationAngle), totalLabelColor);

                // Moves to the next bar slot on the left. In the stacking phases the next pass
                // overwrites xBar anyway.
                xBar -= widthBarSep + widthSegment;
            }
        }

        // draw the horizontal rule
        graphics.setColor( COLOR__BAR_ABSCISSA_LABEL_SELECTED);
        // The rule is drawn after the bars, so it stays visible over their bottoms, and before the
        // clip is popped.
        graphics.drawLine( xBarArea, yBottomOfBars, xBarArea + widthBarArea - 1, yBottomOfBars);

        graphics.popClip();

        // clip to abscissa label region
        graphics.pushClip( xBarArea, yAbscissaLabelAreaTop, widthBarArea, heightAbscissaLabelArea);
        var anchorTopLeft = graphics.getLowLevelUiPlatform().getTextAnchorTopLeft();

        int labelColor = COLOR__BAR_ABSCISSA_LABEL;
        int labelSelectedColor = COLOR__BAR_ABSCISSA_LABEL_SELECTED;

        if (contrastOfNonPieElements != 1.0f)
        {
            labelColor =
                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, labelColor, contrastOfNonPieElements);
            labelSelectedColor =
                    ChartViewUtils.computeInterpolatedColor( COLOR__SCREEN_BACKGROUND, labelSelectedColor, contrastOfNonPieElements);
        }

        // draw abscissa labels

        graphics.setColor( labelColor);
        graphics.setFont( font);

        // Every abscissa label is centred in the label strip and shifted down by half its rotated
        // span so the rotated text stays centred.
        final var centerY = yAbscissaLabelAreaTop + heightAbscissaLabelArea / 2;

        for (int m = numSetsOffscreenLeft; m < numAbscissaDimValues - numSetsOffscreenRight; ++m)
        {
            final String barSetLabel = barChart.getAbscissaDimValueLabel( m);
            int textWidth = font.getTextWidth( barSetLabel);
            int centerXTextPos = getBarSetLeftX( m, widthBarSetCurrent, widthBarSetSepCurrent, scrollPosition);
            // Rotated width of the text and of the slot. The narrower one is used, so a long label
            // is centred as if it were only as wide as the slot.
            int rotTextWidth = (int)(textWidth * cos + lineHeight * sin + 0.5);
            int availTextWidth = (int)(widthBarSetPlusSeparation * cos + lineHeight * sin + 0.5);
            // For example, a set 60 wide with rotated text 40 moves the start right by 10.
            centerXTextPos += (widthBarSetCurrent - Math.min( rotTextWidth, availTextWidth)) / 2;

            var centerYTextPos = centerY + (int)((textWidth * sin) / 2.0 - (lineHeight * cos) / 2.0 + 0.5);

            var xLabelBase = centerXTextPos + 1;
            var yLabelBase = centerYTextPos + 1;

            // The selected set's label is drawn darker than the others.
            graphics.setColor( m == selectedBarSetIndex ? labelSelectedColor : labelColor);

            if (drawRotatedLabels)
            {
                graphics.drawText( barSetLabel, xLabelBase, yLabelBase, anchorTopLeft);
            }
            else
            {
                // Horizontal labels are cut to the slot width. Rotated labels are drawn whole and
                // only clipped by the strip.
                UaTheme.drawTruncatedText( graphics, barSetLabel, xLabelBase, yLabelBase, widthBarSetPlusSeparation);
            }
        }

        graphics.popClip();
    }

    /**
     * Blends linearly in the two sizing phases, snaps to the target in the segment phases and
     * returns the source otherwise. For example, 40 towards 20 at progress 0.25 gives 40 - (int)5
     * = 35.
     */
    private int interpolateTransitionValue(final int phase, final float progress, int srcValue, final int targetValue)
    {
        if (phase == TRANSITION_PHASE__MOVE_BAR_STACKS || TRANSITION_PHASE__CHANGE_BAR_SIZES == phase)
        {
            srcValue -= (int)((srcValue - targetValue) * progress);
        }
        else if (phase == TRANSITION_PHASE__MOVE_SEGMENT_X || phase == TRANSITION_PHASE__MOVE_STACK_Y)
        {
            srcValue = targetValue;
        }

        return srcValue;
    }

    /** left of centered label area */
    private int getBarSetLeftX(final int barSetIndex, final int widthBarSetCurrent, final int widthBarSepCurrent,
                               int scrollPosition)
    {
        var widthBarSetPlusSeparation = widthBarSetCurrent + widthBarSepCurrent;

        int halfSep = widthBarSepCurrent / 2;
        var xBase = xBarArea + halfSep;
        var unscrolledX = xBase + barSetIndex * widthBarSetPlusSeparation - scrollPosition;

        return unscrolledX;
    }

    /**
     * Signed pixel height of one segment. In CHANGE_BAR_SIZES both the value and the scale blend,
     * for example 0.5→0.25 and 200→100 at progress 0.5 give ceil(0.375 × 150) = 57. Math.ceil
     * rounds negative heights towards zero.
     */
    private int getHeightBarSegment(final int barSetIndex, final int barIndex, final int segmentIndex,
                                    final int phase, final float transitionProgress, final int segmentToMoveIfAny)
    {
        var relHeight = barChart.getBarSegmentHeight( barSetIndex, barIndex, segmentIndex);
        var pixelsPerUnitRelPosBarHeight = this.pixelsPerUnitRelBarHeight;

        if (newBarChartIfTransitioning != null && phase >= 0)
        {
            if (phase == TRANSITION_PHASE__CHANGE_BAR_SIZES)
            {
                var relHeight2 = newBarChartIfTransitioning.getBarSegmentHeight( barSetIndex, barIndex, segmentIndex);

                relHeight = relHeight * (1.0f - transitionProgress) + relHeight2 * transitionProgress;
                pixelsPerUnitRelPosBarHeight = (1.0f - transitionProgress) * pixelsPerUnitRelPosBarHeight +
                        pixelsPerUnitRelBarHeightTarget * transitionProgress;
            }
            else if (phase == TRANSITION_PHASE__MOVE_SEGMENT_X || phase == TRANSITION_PHASE__MOVE_STACK_Y)
            {
                var barSetIndex2 = (barIndex + 1) * barSetIndex;

                final var relHeight2 =
                        newBarChartIfTransitioning.getBarSegmentHeight( barSetIndex2, segmentIndex, 0);

                // In the segment phases the moved segment blends towards its new value and scale.
                // Segments after it take the new value and target scale outright. Those before it
                // keep the current value.
                if (segmentToMoveIfAny == segmentIndex && phase == TRANSITION_PHASE__MOVE_SEGMENT_X)
                {
                    relHeight = relHeight * (1.0f - transitionProgress) + relHeight2 * transitionProgress;
                    pixelsPerUnitRelPosBarHeight = (1.0f - transitionProgress) * pixelsPerUnitRelPosBarHeight +
                            pixelsPerUnitRelBarHeightTarget * transitionProgress;
                }
                else if (segmentIndex >= segmentToMoveIfAny)
                {
                    relHeight = relHeight2;
                    pixelsPerUnitRelPosBarHeight = pixelsPerUnitRelBarHeightTarget;
                }
            }
        }

        return (int)Math.ceil( pixelsPerUnitRelPosBarHeight * relHeight);
    }

    /**
     * Width changes only during a transition with a different target. The sizing phases blend, for
     * example 20→10 at progress 0.3 gives 17, and the segment phases use the target.
     */
    private int getWidthBarSegment(final int phase, final float transitionProgress)
    {
        var widthBar = this.widthBar;

        if (newBarChartIfTransitioning != null && phase >= 0 && this.widthBar != widthBarTarget)
        {
            if (phase == TRANSITION_PHASE__MOVE_BAR_STACKS || TRANSITION_PHASE__CHANGE_BAR_SIZES == phase)
            {
                widthBar = (int)(this.widthBar * (1.0f - transitionProgress) + widthBarTarget * transitionProgress);
            }
            else // move stack, move segment
            {
                widthBar = widthBarTarget;
            }
        }

        return widthBar;
    }

    /**
     * Draws the label only if the font height and the text width both fit the given box. Otherwise
     * the label is silently skipped. Each flag centres the label along one axis.
     */
    private void drawBarLabel(final UaGraphicsContext graphics, final String label, final int left, final int top,
                              final int width, final int height, final boolean horizontallyCentered,
                              final boolean verticallyCentered, final UaLlUiPlatform.Font labelFont, final int labelColor)
    {
        var lineheight = labelFont.getHeight();

        var labelWidth = labelFont.getTextWidth( label);

        if (lineheight <= height && labelWidth <= width)
        {
            var xLabel = horizontallyCentered ? left + (width - labelWidth) / 2 : left;
            var yLabel = verticallyCentered ? top + (height - lineheight) / 2 : top;

            graphics.setFont( labelFont);
            graphics.setColor( labelColor);

            graphics.drawText( label, xLabel, yLabel, graphics.getLowLevelUiPlatform().getTextAnchorTopLeft());
        }
    }

    /**
     * Left x of set n: n slots of set width plus separation, half a separation in from the area's
     * left, minus the scroll.
     */
    private int getBarPosX(final int xBarArea, final int widthBarSet, final int widthBarSetSep, final int scrollPosition,
                           final int abscissaDimValueIndex)
    {
        return (widthBarSet + widthBarSetSep) * abscissaDimValueIndex + xBarArea + widthBarSetSep / 2 -
                scrollPosition;
    }

    /**
     * Whole slots hidden past the right edge. For example, a 2000 scrollable width, 700 scroll,
     * 600 area and 100 per slot give (2000-1300)/100 = 7. Flooring counts a partly visible set as
     * visible, and scrolling past the end is clamped to 0.
     */
    private int computeNumSetsOffscreenRight(final int widthBarSetPlusSep, final int widthScrollable)
    {
        int presumedNumSetsOffScreen;

        if (widthBarSetPlusSep > 0)
        {
            presumedNumSetsOffScreen = (widthScrollable - (scrollPosition + widthBarArea)) / widthBarSetPlusSep;
        }
        else
        {
            presumedNumSetsOffScreen = 0;
        }

        if (presumedNumSetsOffScreen < 0)
        {
            presumedNumSetsOffScreen = 0; // >= 0
        }
        else if (presumedNumSetsOffScreen > numAbscissaDimValues)
        {
            presumedNumSetsOffScreen = numAbscissaDimValues;
        }

        return presumedNumSetsOffScreen;
    }

    /**
     * Whole slots scrolled past the left edge. For example, a 700 scroll with 100 per slot gives
     * 7. A negative scroll is clamped to 0.
     */
    private int computeNumSetsOffscreenLeft(final int widthBarSetPlusSep)
    {
        int presumedNumSetsOffScreen;

        if (widthBarSetPlusSep > 0)
        {
            presumedNumSetsOffScreen = Math.min( scrollPosition / widthBarSetPlusSep, numAbscissaDimValues);
        }
        else
        {
            presumedNumSetsOffScreen = 0;
        }

        if (presumedNumSetsOffScreen < 0)
        {
            presumedNumSetsOffScreen = 0; // >= 0
        }
        else if (presumedNumSetsOffScreen > numAbscissaDimValues)
        {
            presumedNumSetsOffScreen = numAbscissaDimValues;
        }

        return presumedNumSetsOffScreen;
    }

    /**
     * Bar and segment value labels use the tiny label font's height, while abscissa labels use the
     * medium one.
     */
    private int getBarLabelFontHeight()
    {
        return getTinyLabelFont().getHeight();
    }

    // fonts
    private UaLlUiPlatform.Font getBarLabelFont(final int rotationAngleIfAny)
    {
        // Bar total and segment labels share the same plain font, at the rotation passed in.
        return fontFamilyIfSet.getPlainFont( getBarLabelFontHeight(), rotationAngleIfAny);
    }

    private UaLlUiPlatform.Font getSegmentLabelFont(final int rotationAngleIfAny)
    {
        return fontFamilyIfSet.getPlainFont( getBarLabelFontHeight(), rotationAngleIfAny);
    }

    private UaLlUiPlatform.Font getAbscissaLabelFont(final int rotationAngleIfAny)
    {
        // Abscissa labels are bold at the medium label height. The rotation argument lets the
        // platform return a rotated font.
        return fontFamilyIfSet.getBoldFont( getMediumLabelFont().getHeight(), rotationAngleIfAny);
    }

    /**
     * Describes the position of the bar area and the scrolling of the last layout.
     */
    public final class RenderState
    {
        private final BarChartRenderer renderer = BarChartRenderer.this;

        public int getXBarAreaLeft()
        {
            return renderer.xBarArea;
        }

        public int getXBarAreaRight()
        {
            return renderer.xRightEdge - 1;
        }

        public int getYBarAreaTop()
        {
            return renderer.yBarAreaTop;
        }

        public int getYBarAreaBottom()
        {
            // Bottom is taken as one row below the top of the scroll bar, which includes the
            // abscissa label strip.
            return renderer.yScrollBarTop + 1;
        }

        public int getScrollPosition()
        {
            return renderer.scrollPosition;
        }

        public int getMaxScrollPosition()
        {
            // Never negative after a layout, because widthScrollable is at least widthBarArea.
            return renderer.widthScrollable - renderer.widthBarArea;
        }
    }
}
