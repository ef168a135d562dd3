package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.ChartViewUtils;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

/**
 * An Animation that handles the transition from a Pie Chart to a Bar Chart, or vice versa.
 */
final class PieChartToOrFromBarChartAnimation extends AbstractPieChartAnimation {

    // state copied from the transition
    private final MddTransitionScreenModel.PieChartToOrFromBarChartTransitionScreenModel transition;
    private final long startTime;
    private final MddPieChartScreenModel pieChart;
    private final MddBarChartScreenModel barChart;
    private final int numSliceShapes;
    private final BarChartScrollState barChartScrollState;

    /*
     * constants for the second animation phase -- "unrolling" where the slices leave the pie area, leaving the
     * entirety of the circle line. initDegreesOfLeft/DegreesOfRightArc represent the the degrees of a reference
     * circle's arc represented by the left/right halves of the pie chart's circle (if split at 270deg).
     */
    private final int radiusFloor;
    private final int minArcAngle;
    private final int initDegreesOfLeftArc, initDegreesOfRightArc;

    // constants for the third animation phase -- "resizing of slices" where they grow tall and change color to match the
    // bar chart
    private static final long ANIMATION_TIME__BAR_RESIZING_PHASE = 200L;

    // constants for the fourth animation phase -- "other bars phase" where the other bars of the bar chart
    // animate in/out
    private static final long ANIMATION_TIME__BAR_CHART_PHASE_IN = 200L;

    // the bar chart's renderer, used to help the animation
    private final BarChartRenderer animationBarChartRenderer;

    // the specific bar that the pie chart's selected slice maps to within the bar chart
    private final int barIndex;

    /*
     * The slice colors before and after (thus interpolated between). Final slice color is the color of the barIndex
     * bar in the bar chart.
     */
    private final int[] sliceColors;
    private final int finalSliceShapeColor;

    // the width of a bar
    private final int widthBar;

    /*
     * State of the unrolled slices and of their target bars. The xUnrolledSliceLeftEdges and widthUnrolledSlices
     * arrays hold where each slice lies once the pie has been fully unrolled (before the base curve origin shift);
     * during the resizing phase each slice moves and grows linearly from there to the position and size of its bar.
     */
    private final float degreesUnrolledPerMillis;
    private final float baseCurveLengthPerDegree;
    private final int initXBaseCurveOrigin;
    private final int[] xUnrolledSliceLeftEdges;
    private final int[] widthUnrolledSlices;
    private final int[] xBarLefts;
    private final int[] heightBars;
    private final int maxWidthBaseCurveOriginShift;
    private final boolean doShiftBaseCurveOriginRightByUnrollingLeftArc;
    private final boolean doShiftBaseCurveOriginLeftByUnrollingRightArc;
    private final int finalBaseCurveOriginShift;

    // the y-coordinate of the "flat" segment (everything but the arcs) in the second phase of the animation
    // -- also the y-coordinate the pie reduces to if the animation goes in the reverse order
    private final int yFlatSegment;

    // the y-coordinate of the bar chart's horizontal rule
    // -- also the y-coordinate the slices' bottoms move to during the resizing phase
    private final int yHorizontalRule;

    // the time it takes the longer of the two arcs to unroll completely
    private final long durationUnrollingPhase;

    private final long durationPieDimmingPhase;
    private final long durationResizingPhase;
    private final long durationOtherBarsPhase;

    private final long animationDuration;

    private final int enclosingTitleAndFixedDimsHeight, nestedTitleAndFixedDimsHeight;

    /**
     * Constructs a new PieChartToOrFromBarChartAnimation.
     *
     * @param transition the transition between the pie chart and the bar chart
     * @param listenerIfAny an optional listener
     * @param animationContext the animation Context
     * @param renderParamsProvider the provider of the rendering parameters
     * @param pieChartRendererOld the renderer of the parent pie chart
     * @param barChartScrollState the scroll state of the bar chart
     * @param fontFamily the font family used by the bar chart
     */
    public PieChartToOrFromBarChartAnimation(
            MddTransitionScreenModel.PieChartToOrFromBarChartTransitionScreenModel transition,
            Animation.CompletionListener listenerIfAny, Animation.Context animationContext,
            AbstractChartRenderer.ParamsProvider renderParamsProvider, PieChartRenderer pieChartRendererOld,
            BarChartScrollState barChartScrollState, UaLlUiPlatform.FontFamily fontFamily) {

        super(listenerIfAny, animationContext, pieChartRendererOld);
        // A transition whose slice and bar counts disagree is rejected below as well.
        if (transition == null || renderParamsProvider == null || barChartScrollState == null) {
            throw new IllegalArgumentException();
        }

        this.transition = transition;
        this.startTime = transition.getStartTime();

        this.pieChart = transition.getPieChart();
        this.barChart = transition.getBarChart();

        this.animationBarChartRenderer = new BarChartRenderer(renderParamsProvider);
        animationBarChartRenderer.setFontFamily(fontFamily);
        this.barChartScrollState = barChartScrollState;
        // The caller's nextY is saved so it can be restored after both layouts. Each chart is laid
        // out with nextY set to its own title and fixed-dims height.
        final int finalNextY = renderParamsProvider.getNextY();
        setNextY(this.computeFixedDimsHeight(barChart));
        animationBarChartRenderer.layout(barChart);
        setNextY(0);

        this.numSliceShapes = pieChart.getNumSlices();

        // Slices and bars are matched by index in the arrays below, so their counts must be equal.
        if (numSliceShapes != barChart.getNumAbscissaDimValues()) {
            // no way can we animate this, because state isn't consistent within the objects now
            throw new IllegalArgumentException();
        }

        final int curPieChartNextY = this.computeFixedDimsHeight(pieChart);
        setNextY(curPieChartNextY);
        pieChartRendererOld.layout(pieChart);
        setNextY(finalNextY);

        this.radiusFloor = pieChartRendererOld.getPieRadiusFloor();
        this.minArcAngle = pieChartRendererOld.getMinArcAngle();

        this.yFlatSegment = pieChartRendererOld.getYPieCenter() + radiusFloor;
        this.yHorizontalRule = animationBarChartRenderer.getYHorizontalRule();

        // state that represents the nature of the "unrolling" effect (see the comments on the fields.)
        this.degreesUnrolledPerMillis = 0.36f; // 360 degrees per second
        // 0.017453292 is pi/180, so this is the arc length in pixels of one degree on a circle of
        // radius radiusFloor + 0.5. For a radius of 40 it is about 0.707 px, so the whole 360
        // degrees unrolls to about 254 px.
        this.baseCurveLengthPerDegree = 0.017453292f * (radiusFloor + 0.5f);

        // copy state from the slices
        final int zeroBasedNumFixedDims = pieChart.getNumFixedDims();
        // The selected value of the last fixed dimension picks the bar whose color and layout the
        // slices take on.
        this.barIndex = pieChart.getSelectedFixedDimValueIndex(zeroBasedNumFixedDims - 1);
        this.sliceColors = pieChartRendererOld.getSliceColors();
        this.finalSliceShapeColor = animationBarChartRenderer.getLegendColor(barIndex);

        this.initXBaseCurveOrigin = pieChartRendererOld.getXPieCenter();
        final int angleSplit = pieChart.getSliceStartingAngle(0);
        // Adding 360 before % keeps the result non-negative, since Java's % takes the sign of the
        // dividend. angleSplit 90 gives 180 degrees per side, and angleSplit 270 gives a left arc
        // of 0 and a right arc of 360.
        this.initDegreesOfLeftArc = ((270 - angleSplit) + 360) % 360;
        this.initDegreesOfRightArc = 360 - initDegreesOfLeftArc;

        // copy state from the bars, and compute where each slice lies once unrolled around the base curve origin
        this.widthBar = animationBarChartRenderer.getWidthBar();
        this.xUnrolledSliceLeftEdges = new int[numSliceShapes];
        this.widthUnrolledSlices = new int[numSliceShapes];
        this.xBarLefts = new int[numSliceShapes];
        this.heightBars = new int[numSliceShapes];
        for (int i = 0; i < numSliceShapes; i++) {
            final int curSliceStartAngle = pieChart.getSliceStartingAngle(i);
            final int curDegreesFromBaseCurveOrigin = ((curSliceStartAngle - 270) + 360) % 360;
            // Offsets from 270 degrees of less than the right arc's degrees lie right of the base
            // curve origin, and the rest are made negative to lie left of it. With angleSplit 90
            // (both arcs 180), a slice starting at 300 sits 30 degrees right, and one starting at
            // 200 sits 70 degrees left.
            final int curUnrolledDegreesFromBaseCurveOrigin = ((curDegreesFromBaseCurveOrigin >= initDegreesOfRightArc)
                    ? (curDegreesFromBaseCurveOrigin - 360) : curDegreesFromBaseCurveOrigin);
            final int curXUnrolledSliceLeftEdge = initXBaseCurveOrigin
                    + (int) (curUnrolledDegreesFromBaseCurveOrigin * baseCurveLengthPerDegree);

            final int curSliceSubtend = pieChart.getSliceSubtendedAngle(i);
            final int curXUnrolledSliceRightEdge = initXBaseCurveOrigin
                    + (int) ((curUnrolledDegreesFromBaseCurveOrigin + curSliceSubtend) * baseCurveLengthPerDegree);

            this.xUnrolledSliceLeftEdges[i] = curXUnrolledSliceLeftEdge;
            // The width is taken from two truncated edges rather than subtend *
            // baseCurveLengthPerDegree. This way, when one slice starts where the previous one
            // ends, the two share an edge with no gap or overlap.
            this.widthUnrolledSlices[i] = curXUnrolledSliceRightEdge - curXUnrolledSliceLeftEdge;

            this.xBarLefts[i] = animationBarChartRenderer.getXBarLeft(i, barIndex);
            this.heightBars[i] = animationBarChartRenderer.getBarHeight(i, barIndex);
        }

        /* Shift the base curve origin so that the center of the selected unrolled slice lines up with the center of
         * the selected bar, as far as the length of the arc being unrolled in that direction allows.
         */
        final int selectedSliceIndex = pieChart.getSelectedSliceIndex();
        final int xCenterSelectedBarSlot = xBarLefts[selectedSliceIndex] + (widthBar / 2);
        final int xCenterSelectedUnrolledSlice = xUnrolledSliceLeftEdges[selectedSliceIndex]
                + (widthUnrolledSlices[selectedSliceIndex] / 2);
        final int initFinalBaseCurveOriginShift = xCenterSelectedBarSlot - xCenterSelectedUnrolledSlice;
        if (initFinalBaseCurveOriginShift >= 0) {
            // A rightward shift is capped by the left arc's unrolled length, and a leftward one by
            // the right arc's, because the origin moves as that arc unrolls. With a left arc of 90
            // degrees at 0.707 px per degree, the cap is 63 px.
            final int maxShift = (int) (initDegreesOfLeftArc * baseCurveLengthPerDegree);
            this.finalBaseCurveOriginShift = Math.min(maxShift, initFinalBaseCurveOriginShift);
        } else {
            final int maxShift = (int) (initDegreesOfRightArc * baseCurveLengthPerDegree);
            this.finalBaseCurveOriginShift = Math.max(-maxShift, initFinalBaseCurveOriginShift);
        }

        this.maxWidthBaseCurveOriginShift = Math.abs(finalBaseCurveOriginShift);
        this.doShiftBaseCurveOriginRightByUnrollingLeftArc = (finalBaseCurveOriginShift > 0);
        this.doShiftBaseCurveOriginLeftByUnrollingRightArc = (finalBaseCurveOriginShift < 0);

        // compute the various different effect phases.
        final long msToUnrollLeftArcThenDrawFlatRight = (long) (initDegreesOfLeftArc / degreesUnrolledPerMillis);
        final long msToUnrollRightArcThenDrawFlatLeft = (long) (initDegreesOfRightArc / degreesUnrolledPerMillis);

        this.durationPieDimmingPhase = 100L;
        // Both arcs unroll at the same time, so the phase lasts as long as the longer one. At 0.36
        // degrees/ms, a 180/180 split takes 500 ms (total 1000 ms), and a 0/360 split takes 1000
        // ms (total 1500 ms).
        this.durationUnrollingPhase = Math.max(msToUnrollLeftArcThenDrawFlatRight, msToUnrollRightArcThenDrawFlatLeft);
        this.durationResizingPhase = ANIMATION_TIME__BAR_RESIZING_PHASE;
        this.durationOtherBarsPhase = ANIMATION_TIME__BAR_CHART_PHASE_IN;

        this.animationDuration = durationPieDimmingPhase + durationUnrollingPhase + durationResizingPhase
                + durationOtherBarsPhase;

        // stuff relating to the nested/enclosing chart's height
        if (transition.getIsPieToBar()) {
            this.enclosingTitleAndFixedDimsHeight = this.computeFixedDimsHeight(pieChart);
            this.nestedTitleAndFixedDimsHeight = this.computeFixedDimsHeight(barChart);
        } else {
            this.enclosingTitleAndFixedDimsHeight = this.computeFixedDimsHeight(barChart);
            this.nestedTitleAndFixedDimsHeight = this.computeFixedDimsHeight(pieChart);
        }
    }

    @Override
    public boolean paint(UaGraphicsContext g) {

        // determine the animation's current phase, or if it's finished.
        long timeSinceStart = (super.getLastPaintTime() - startTime);
        long virtualTimeSinceStart;

        // the end
        if (timeSinceStart >= animationDuration) {
            // Because painting stops at animationDuration, the forward direction never paints a
            // final fraction of exactly 1.
            return false;
        }

        // painting before the start time counts as the start
        if (timeSinceStart < 0L) {
            // Painting before the start time counts as time 0.
            timeSinceStart = 0L;
        }

        virtualTimeSinceStart = timeSinceStart;

        // possibly figure out if it's outbound
        if (!transition.getIsPieToBar()) {
            // In the bar-to-pie direction the virtual time runs backwards. At the start,
            // virtualTimeSinceStart equals animationDuration, so the last phase paints with
            // fraction 1 (the full bar chart). The pie dimming phase comes last.
            virtualTimeSinceStart = animationDuration - timeSinceStart;
        }

        if (virtualTimeSinceStart < durationPieDimmingPhase) {
            // in the pie dimming phase, the pie dims and the selected slice moves toward (or away from) the center
            final float animationFraction = (((float) virtualTimeSinceStart) / durationPieDimmingPhase);
            paintPieDimmingPhase(g, animationFraction);
        } else if ((virtualTimeSinceStart -=  durationPieDimmingPhase) < durationUnrollingPhase) {
            // in the unrolling phase, we remove slices from the pie, turning the arc into a flat line
            paintUnrollingPhase(g, virtualTimeSinceStart);
        } else if ((virtualTimeSinceStart -= durationUnrollingPhase) < durationResizingPhase) {
            /*
             * during the resizing phase, we "resize" the slices to the horizontal rule and change their colors
             */
            final float animationFraction = (((float) virtualTimeSinceStart) / durationResizingPhase);
            paintResizingPhase(g, animationFraction);
        } else {
            /*
             * during the other bars phase, we "grow" the rest of the bars up/down from the horizontal rule as needed
             */
            virtualTimeSinceStart -= durationResizingPhase;
            final float animationFraction = (((float) virtualTimeSinceStart) / durationOtherBarsPhase);
            paintOtherBarsPhase(g, animationFraction);
        }

        return true;
    }

    @Override
    public long getAnimationDuration() {
        return animationDuration;
    }

    /*
     * First animation phase -- moving the selected slice back toward the middle and dimming the pie chart.
     */
    private void paintPieDimmingPhase(UaGraphicsContext g, final float animationFraction) {
        final int maxSelectedSliceTranslationAmount = getChartRendererParamsProvider().getSmallMargin();
        // The selected slice's offset shrinks from the small margin at fraction 0 to none at
        // fraction 1.
        final int scheduledSelectedSliceTranslationAmount = (int) (maxSelectedSliceTranslationAmount
                * (1.0f - animationFraction));
        getPieChartRenderer().render(
                pieChart, g, 1.0f, (1 - animationFraction), scheduledSelectedSliceTranslationAmount, null, 0f);
    }

    /*
     * Second animation phase -- unrolling the pie chart: both arcs shrink as their slices are laid out along a flat
     * segment at the bottom of the pie, while the base curve origin shifts toward its final position.
     */
    private void paintUnrollingPhase(UaGraphicsContext g, final long timeSpentUnrolling) {
        // the number of degrees by which the pie slices have been unrolled
        final int degreesUnrolledSoFar = (int) (timeSpentUnrolling * degreesUnrolledPerMillis);
        // the number of degrees of the left arc still to be drawn
        final int degreesOfLeftArc = (degreesUnrolledSoFar < initDegreesOfLeftArc)
                ? (initDegreesOfLeftArc - degreesUnrolledSoFar) : 0;
        final int degreesOfRightArc = (degreesUnrolledSoFar < initDegreesOfRightArc)
                ? (initDegreesOfRightArc - degreesUnrolledSoFar) : 0;
        // the number of degrees to be drawn between the two arcs
        int degreesOfFlatSegment = 360 - degreesOfLeftArc - degreesOfRightArc;
        if (degreesOfFlatSegment < 0) {
            degreesOfFlatSegment = 0;
        }

        final int baseCurveOriginShiftSoFar = (int) (degreesUnrolledSoFar * baseCurveLengthPerDegree);
        // The origin moves at the unrolling speed until it reaches its final shift. At most one
        // direction flag is set, and with a shift of 0 the origin stays put.
        final int adjustedBaseCurveOriginShift = (baseCurveOriginShiftSoFar < maxWidthBaseCurveOriginShift)
                ? baseCurveOriginShiftSoFar : maxWidthBaseCurveOriginShift;
        final int xBaseCurveOrigin = initXBaseCurveOrigin
                + (doShiftBaseCurveOriginRightByUnrollingLeftArc ? adjustedBaseCurveOriginShift
                   : (doShiftBaseCurveOriginLeftByUnrollingRightArc) ? -adjustedBaseCurveOriginShift : 0);
        final int xFlatSegmentLeftEnd = xBaseCurveOrigin
                - (int) ((initDegreesOfLeftArc - degreesOfLeftArc) * baseCurveLengthPerDegree);
        final int xFlatSegmentRightEnd = xBaseCurveOrigin
                + (int) ((initDegreesOfRightArc - degreesOfRightArc) * baseCurveLengthPerDegree);
        final int widthFlatSegment = (xFlatSegmentRightEnd - xFlatSegmentLeftEnd);

        int firstSliceOfFlatSegmentIfAny = 0;

        if (degreesOfLeftArc > 0) {
            // The arc returns the last slice it reached, which may be only partly on the arc, so
            // the flat segment resumes from that slice. It stays 0 once the left arc has fully
            // unrolled.
            firstSliceOfFlatSegmentIfAny = drawLeftOrRightArc(g, true, xFlatSegmentLeftEnd,
                    yFlatSegment, degreesOfLeftArc);
        }

        if (degreesOfFlatSegment > 0) {
            drawFlatSegment(
                    g, xBaseCurveOrigin, xFlatSegmentLeftEnd, widthFlatSegment, yFlatSegment,
                    firstSliceOfFlatSegmentIfAny, degreesOfLeftArc, degreesOfFlatSegment);
        }

        if (degreesOfRightArc > 0) {
            drawLeftOrRightArc(g, false, xFlatSegmentRightEnd, yFlatSegment, degreesOfRightArc);
        }
    }

    /*
     * Third animation phase -- resizing of slices into the bars. Each unrolled slice moves and grows linearly to the
     * position and size of its bar while its color changes to the bar color, and the horizontal line below the slices
     * moves from the flat segment to the bar chart's horizontal rule.
     */
    private void paintResizingPhase(UaGraphicsContext g, final float animationFraction) {
        animationBarChartRenderer.drawVerticalRules(g, 1.0f);
        // This clip must stay paired with the popClip at the end of this method.
        animationBarChartRenderer.pushClipBetweenVerticalRules(g);

        // determine the yPos -- the flat segment is in motion as well during this phase.
        final int yPos = yFlatSegment + (int) ((yHorizontalRule - yFlatSegment) * animationFraction);

        // compute the extremities of the h-line, and draw the slices themselves
        int xLeftmostHLineEndpoint = getChartRendererParamsProvider().getCanvasWidth();
        int xRightmostHLineEndpoint = 0;
        for (int i = 0; i < numSliceShapes; i++) {
            // determine the x-extremities of the slice, starting with its unrolled position given the shift
            int curXLeftEdge = xUnrolledSliceLeftEdges[i] + finalBaseCurveOriginShift;

            int curWidthSlice = widthUnrolledSlices[i];

            // move position and width toward the bar's by the animation fraction
            curXLeftEdge += (int) ((xBarLefts[i] - curXLeftEdge) * animationFraction);

            curWidthSlice += (int) ((widthBar - curWidthSlice) * animationFraction);

            // determine the height of the slice
            final int curHeightSlice = radiusFloor + 1 + (int) ((heightBars[i] - radiusFloor - 1)
                    * animationFraction);

            // interpolate colors between slice's original color then the final slice shape color
            final int sliceColorOld = sliceColors[i % sliceColors.length];
            final int sliceColor = ChartViewUtils.computeInterpolatedColor(
                    sliceColorOld, finalSliceShapeColor, animationFraction);

            // draw the slice
            drawRectSliceShape(g, curXLeftEdge, curWidthSlice, yPos, curHeightSlice, sliceColor);

            // recompute the extreme values of the hrule
            final int curXRightEdge = curXLeftEdge + curWidthSlice - 1;

            if (curXLeftEdge < xLeftmostHLineEndpoint) {
                xLeftmostHLineEndpoint = curXLeftEdge;
            }
            if (curXRightEdge > xRightmostHLineEndpoint) {
                xRightmostHLineEndpoint = curXRightEdge;
            }
        }

        /*
         * if the hrule endpoints are meaningful (as opposed to their initial values), draw the hrule
         */
        if (xRightmostHLineEndpoint >= xLeftmostHLineEndpoint) {
            // interpolates gray with dark gray
            final int hLineColor = ChartViewUtils.computeInterpolatedColor(
                    -8355712, -13750738, animationFraction);
            g.setColor(hLineColor);
            g.drawLine(xLeftmostHLineEndpoint, yPos, xRightmostHLineEndpoint, yPos);
        }

        g.popClip();
    }

    /*
     * Fourth and final animation phase -- "animate in" the other bars of the bar chart, while the difference between
     * the heights of the nested and the enclosing chart's title and fixed dims shrinks to zero.
     */
    private void paintOtherBarsPhase(UaGraphicsContext g, final float animationFraction) {
        // The vertical offset between the two charts' header heights shrinks linearly to 0 as the
        // bars phase in.
        final int overallTitleSliceDeltaY = (int) (Math.abs(nestedTitleAndFixedDimsHeight
                - enclosingTitleAndFixedDimsHeight) * (1.0f - animationFraction));
        setNextY(overallTitleSliceDeltaY);
        animationBarChartRenderer.render(barChart, g, animationFraction, barIndex);
        // The scroll state is updated every frame, so it matches where the bar chart ends up.
        barChartScrollState.setScrollPosition(animationBarChartRenderer.getScrollPosition());
    }

    /*
     * Part of the second animation phase, the "unrolling" phase: draws what is left of the left or right arc of the
     * pie, rotated by the amount unrolled so far. Returns the index of the last slice drawn, or -1 if none.
     */
    private int drawLeftOrRightArc(UaGraphicsContext g, final boolean isLeftArc,
            int xFlatSegmentEnd, int yFlatSegment, int degreesOfArc) {

        // the diameter and position of the bounding box of the circle the arc is part of
        final int yArcCircle = radiusFloor * 2 + 1;
        // yArcCircle is the circle's diameter (2 * radiusFloor + 1). The box is centred
        // horizontally on the flat segment's end, and its top is one diameter above yFlatSegment.
        final int xArcCircle = xFlatSegmentEnd - radiusFloor;
        final int yArcCircle2 = yFlatSegment - yArcCircle;

        // general state about the arc to draw
        int iFirstSlice;    // the index of the first slice to draw from the arc
        int iNextSlice;     // the amount to add per iteration, 1 or -1 (next slice to examine)

        if (isLeftArc) {
            iFirstSlice = 0;
            iNextSlice = 1;
        } else {
            iFirstSlice = numSliceShapes - 1;
            iNextSlice = -1;
        }
        final int initDegreesOfArc = (isLeftArc ? initDegreesOfLeftArc : initDegreesOfRightArc);
        // The left arc is rotated forward by the amount unrolled and the right arc backward, so
        // each rolls toward its own end of the flat segment.
        final int effectiveStartAngleOfFirstSlice = (isLeftArc ? (initDegreesOfArc - degreesOfArc)
                : (degreesOfArc - initDegreesOfArc));

        // constants
        int selectedSliceIndex = pieChart.getSelectedSliceIndex();

        // loop variables
        int curStartPAngle, curVisibleSliceSubtend;
        int lastSliceDrawn = -1;

        int degreesLeftToDraw = degreesOfArc;
        int curSlice = iFirstSlice;

        // The left arc consumes slices from the first one upward and the right arc from the last
        // one downward. Each stops once its remaining degrees are spent.
        while (curSlice >= 0 && curSlice < numSliceShapes && degreesLeftToDraw > 0) {
            // gather pie slice data
            final int startPAngle = pieChart.getSliceStartingAngle(curSlice);
            final int endPAngle = pieChart.getSliceSubtendedAngle(curSlice);

            // rotate the slice's start angle by the amount unrolled so far
            curStartPAngle = ((startPAngle + effectiveStartAngleOfFirstSlice) + 360) % 360;
            curVisibleSliceSubtend = endPAngle;

            // determine the "visible" and "unvisible" arc degrees left to be drawn
            if (curVisibleSliceSubtend > degreesLeftToDraw) {
                /*
                 * for the right arc, draw the visible part at the end of the partially visible slice
                 */
                if (!isLeftArc) {
                    // Only the part of the right arc's partial slice nearest its end stays on the
                    // arc, because its start has already been laid flat.
                    curStartPAngle += (curVisibleSliceSubtend - degreesLeftToDraw);
                }

                curVisibleSliceSubtend = degreesLeftToDraw;
            }
            degreesLeftToDraw -= curVisibleSliceSubtend;

            // This is recorded even when the slice is too thin to paint, so that the flat segment
            // still continues from the slice the arc ended in.
            lastSliceDrawn = curSlice;

            // draw the slice, unless it is too thin to draw
            if (curVisibleSliceSubtend >= minArcAngle) {
                final int sliceColor = sliceColors[curSlice % sliceColors.length];
                final int sliceOutlineColor = (curSlice == selectedSliceIndex) ? -8355712 : -8355712;
                g.setColor(sliceColor);
                g.fillArc(xArcCircle, yArcCircle2, yArcCircle, yArcCircle, curStartPAngle, curVisibleSliceSubtend);
                g.setColor(sliceOutlineColor);
                g.drawArc(xArcCircle, yArcCircle2, yArcCircle, yArcCircle, curStartPAngle, curVisibleSliceSubtend);
            }

            curSlice += iNextSlice;
        }

        return lastSliceDrawn;
    }

    /*
     * Part of the second animation phase, the "unrolling" phase (see paintUnrollingPhase): draws the slices, or the
     * parts of them, that already lie on the flat segment between the two arcs.
     */
    private void drawFlatSegment(final UaGraphicsContext g, final int xLeastEdgeCurveOrigin,
            final int xLeastFlatEnd, final int lengthFlatCurve, final int yFlat, final int firstSliceFlat,
            final int amountToCutTheLeftOutOfTheRightOut, final int amountFlat) {
        final int angleSplit = pieChart.getSliceStartingAngle(0);
        // This equals initDegreesOfLeftArc.
        final int angleOfLeastEdgeCurveOrigin = ((270 - angleSplit) + 360) % 360;

        /*
         * draw the visible part of each slice along the flat segment, until the degrees of the flat segment are used up
         */
        int slicesLeft = amountFlat;

        int sliceIndex = firstSliceFlat;
        while (sliceIndex < numSliceShapes && slicesLeft > 0) {
            final int startPAngle = pieChart.getSliceStartingAngle(sliceIndex);
            final int endPAngle = pieChart.getSliceSubtendedAngle(sliceIndex);

            // the slice's start angle relative to the split of the pie
            final int startCAngle = ((startPAngle - angleSplit) + 360) % 360;

            // shift the left boundary of the slice rightward if part of it still belongs to the left arc
            int curEndCAngle = endPAngle;
            int curStartCAngle;
            // Slices whose start lies inside the still-drawn left arc are clipped to begin where
            // that arc ends. With 40 degrees left and a slice at 30 spanning 25, 15 degrees
            // starting at 40 are drawn flat.
            if (startCAngle < amountToCutTheLeftOutOfTheRightOut) {
                final int amountToClipSliceOfFlatCurve = amountToCutTheLeftOutOfTheRightOut - startCAngle;
                curStartCAngle = startCAngle + amountToClipSliceOfFlatCurve;
                curEndCAngle -= amountToClipSliceOfFlatCurve;
            } else {
                curStartCAngle = startCAngle;
            }

            // skip slices that lie entirely within the left arc
            if (curEndCAngle > 0) {
                // shift the right boundary of the slice leftward if it's going to run into the beginning of the the arc
                final int actualAmountToDrawForThisSlice;
                if (curEndCAngle > slicesLeft) {
                    final int distanceFromAtRightEndThatWeAreAllowedToDraw = slicesLeft;
                    actualAmountToDrawForThisSlice = distanceFromAtRightEndThatWeAreAllowedToDraw;
                } else {
                    actualAmountToDrawForThisSlice = curEndCAngle;
                }
                slicesLeft -= actualAmountToDrawForThisSlice;

                // from this, determine the left position
                final int changeInAngleFromLeftCAngleSub360 = curStartCAngle - angleOfLeastEdgeCurveOrigin;
                final int curXLeft = xLeastEdgeCurveOrigin
                        + (int) (changeInAngleFromLeftCAngleSub360 * baseCurveLengthPerDegree);

                // This keeps truncation from pushing a slice left of the flat segment.
                final int curActualXLeft = (curXLeft < xLeastFlatEnd) ? xLeastFlatEnd : curXLeft;

                final int curXRight = xLeastEdgeCurveOrigin
                        + (int) ((changeInAngleFromLeftCAngleSub360 + actualAmountToDrawForThisSlice)
                        * baseCurveLengthPerDegree);
                // The last slice drawn is snapped to the flat segment's right end, so truncation
                // leaves no gap before the right arc.
                final int curActualXRight = (curXRight <= (xLeastFlatEnd + lengthFlatCurve) && slicesLeft != 0)
                        ? curXRight : (xLeastFlatEnd + lengthFlatCurve);

                final int lengthFlatCurveForThisSlice = (curActualXRight - curActualXLeft);

                if (lengthFlatCurveForThisSlice > 0) {
                    final int sliceColor = sliceColors[sliceIndex % sliceColors.length];

                    // The rectangle is one pixel wider than the computed length, so it reaches the
                    // next slice's left edge.
                    drawRectSliceShape(g, curActualXLeft, lengthFlatCurveForThisSlice + 1, yFlat,
                            radiusFloor + 1, sliceColor);
                    // draw a gray line along the length of the flat segment
                    g.setColor(-8355712);
                    g.drawLine(curActualXLeft, yFlat, curActualXLeft + lengthFlatCurveForThisSlice - 1, yFlat);
                }
            }

            sliceIndex++;
        }
    }

    /*
     * Fills a slice shape as a rectangle whose bottom row is at yBottom.
     */
    private void drawRectSliceShape(UaGraphicsContext g, int xLeftEdge, int widthSlice, int yBottom,
            int heightSlice, int sliceColor) {
        g.setColor(sliceColor);
        // The top row is computed so that yBottom itself is the last filled row. For example,
        // yBottom 100 with height 10 fills rows 91 to 100.
        g.fillRect(xLeftEdge, (yBottom - heightSlice) + 1, widthSlice, heightSlice);
    }
}
