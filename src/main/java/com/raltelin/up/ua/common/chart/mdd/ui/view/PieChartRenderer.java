package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.ChartViewUtils;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

final class PieChartRenderer extends AbstractChartRenderer implements PieChartRenderingState {
  private static final double DEGREES_TO_RADIANS = Math.PI / 180;

  private static final double THRESHOLD_FOR_RIGHT_SIDE_LABELS = 1.5;

  private static final int COLOR__PIE_VALUE_LABEL = 0xff71afc3;

  private static final int COLOR__PIE_LABEL_SELECTED = 0xff2e2e2e;

  private static final int COLOR__PIE_VALUE_LABEL_SELECTED = 0xff005d88;

  private static final int COLOR__PIE_LABEL = 0xff989898;

  private static final int COLOR__PIE_LABEL_CONNECTION = 0xffb8b8b8;

  private static final int COLOR__PIE_LABEL_CONNECTION_SELECTED = 0xff2e2e2e;

  private static final int COLOR__SHADOW = 0xffc8c8c8;

  public static final int COLOR__PIE_SLICE_OUTLINE_NON_SELECTED = 0xff808080;

  public static final int COLOR__PIE_SLICE_OUTLINE_SELECTED = 0xff808080;

  private static final int COLOR__SCREEN_BACKGROUND = 0xfff8f8f8;

  private static final int[][] COLOR__DIM_VALUE_FILLSS = ChartViewUtils.COLOR__DIM_VALUE_FILLSS;
  private static final int[][] COLOR__DIM_VALUE_OUTLINESS = ChartViewUtils.COLOR__DIM_VALUE_OUTLINESS;
  private static final int[][][] COLOR__DIM_VALUE_GRADIENTSSS = ChartViewUtils.COLOR__DIM_VALUE_GRADIENTSSS;

  private static final int PIE_SHADOW_RATIO = 50;

  private final UaMathUtils mathUtils;

  private MddPieChartScreenModel transitionChartIfAny;

  private MddPieChartScreenModel pieChart;
  private int selectedSliceIndex;
  private int offsetAngle;
  private int radialOffsetForSelected;
  private int backgroundColor;
  private float contrastWithBackground;
  private float nonSelectedSliceContrast;
  private float sliceLabelContrast;
  private float ratioOfGapToMaxGap;
  private float fracOfCircleCoveredByAllSlices;

  private boolean drawLabelsOnlyOnRight;

  private int numSlices;
  private int[] sliceColors;
  private int[] sliceOutlineColors;
  private int[][] sliceGradients;

  private int vertSpaceRemaining;
  private int marginTop;
  private int marginLeft;
  private int marginRight;
  private int pieRadiusFloor;
  private int pieSize;
  private int minArcAngle;

  private int xPieLeftEdge;
  private int xPieRightEdge;
  private int xPieCenter;
  private int yPieTopEdge;
  private int yPieCenter;

  private float[] anglesOfSliceMidpoints;
  private boolean[] sliceIsRightSlices;
  private int indexOfFirstRightSliceIfAny;
  private int indexOfFirstLeftSliceIfAny;
  private float distFromHorizontalOfFirstRightSlice;
  private float distFromHorizontalOfFirstLeftSlice;

  private int numLabeledRightSlices;
  private int[] indicesOfLabeledRightSlices;
  private int numLabeledLeftSlices;
  private int[] indicesOfLabeledLeftSlices;
  private int maxNumLabeledRightOrLeftSlices;

  public PieChartRenderer(ParamsProvider paramsProvider, UaMathUtils mathUtils) {
    super(paramsProvider);
    if (mathUtils == null) {
      throw new IllegalArgumentException();
    }
    this.mathUtils = mathUtils;
  }

  /**
   * Returns this renderer itself, so the state changes with every later layout or render.
   */
  public PieChartRenderingState getLastRenderingState() {
    return this;
  }

  /*
   * Getters.
   */
  public int getPieRadiusFloor() {
    return pieRadiusFloor;
  }

  @Override
  public int getXPieCenter() {
    return xPieCenter;
  }

  @Override
  public int getYPieCenter() {
    return yPieCenter;
  }

  @Override
  public int getOffsetAngle() {
    return offsetAngle;
  }

  @Override
  public float getSliceMidpointAngle(int sliceIndex) {
    return anglesOfSliceMidpoints[sliceIndex];
  }

  public int[] getSliceColors() {
    // Empty before the first layout; afterwards the palette row itself is returned.
    return (sliceColors == null ? new int[0] : sliceColors);
  }

  public int getMinArcAngle() {
    return minArcAngle;
  }

  public int getSliceIndexAtPointIfAny(final int x, final int y) {
    final int sliceRadius = pieRadiusFloor;
    final int selectedSliceRadius = pieRadiusFloor + getSmallMargin();
    final int xDist = x - xPieCenter;
    final int yDist = y - yPieCenter;
    final int sumDistSq = (xDist * xDist) + (yDist * yDist);
    // Points farther from the centre than pieRadiusFloor plus the small margin never hit a slice.
    // That margin equals getSelectedSliceOffset, the selected slice's shift.
    if (sumDistSq <= (selectedSliceRadius * selectedSliceRadius)) {
      final boolean isWithinPieRadius = sumDistSq <= (sliceRadius * sliceRadius);
      // 57.2957... is degrees per radian; negative results are moved into 0..360.
      double angle = 57.295780181884766d * mathUtils.atan2(-yDist, xDist);
      if (angle < 0d) {
        angle = 360d + angle;
      }
      // The first slice whose angle range contains the point wins.
      for (int sliceIndex = 0; sliceIndex < numSlices; ++sliceIndex) {
        if (getSliceContainsAngle(sliceIndex, angle)) {
          if (isWithinPieRadius || sliceIndex == selectedSliceIndex) {
            return sliceIndex;
          }
        }
      }
    }
    return -1;
  }

  public int getLabelAtPoint(final int x, final int y) {

    final int labelHeight = getLabelHeight();
    final int tinyMargin = getTinyMargin();
    final int smallMargin = getSmallMargin();
    // Same label gap as renderRightOrLeftLabels; points between the two label columns hit nothing.
    final int labelToPieDist = (3 * smallMargin) + (2 * tinyMargin);
    final int xRightLabelEdgeNextToPie = xPieRightEdge + labelToPieDist;
    final int xLeftLabelEdgeNextToPie = xPieLeftEdge - labelToPieDist;
    final int numLabels;
    final int[] indicesOfLabeledSlices;
    if (x < xLeftLabelEdgeNextToPie) {
      numLabels = numLabeledLeftSlices;
      indicesOfLabeledSlices = indicesOfLabeledLeftSlices;
    } else if (x > xRightLabelEdgeNextToPie) {
      numLabels = numLabeledRightSlices;
      indicesOfLabeledSlices = indicesOfLabeledRightSlices;
    } else {
      return -1;
    }
    // Also guards the division below against zero.
    if (numLabels <= 0) {
      return -1;
    }
    // The remaining height is split evenly into one row per label. Example: 300 px and 3 labels
    // give 100 px rows, and a 20 px label height puts each row's label 40 px below the row's top.
    final int vertSpacePerLabel = vertSpaceRemaining / numLabels;
    final int marginAboveEachLabel = (vertSpacePerLabel - labelHeight) / 2;
    final int yLabel = getNextY() + marginAboveEachLabel;
    if (y > yLabel) {
      final int index = (y - yLabel) / vertSpacePerLabel;
      if (index < numLabels) {
        return indicesOfLabeledSlices[index];
      }
    }
    return -1;
  }

  /*
   * Actual computation and rendering.
   */

  /**
   * Prepares this renderer to render this pie chart without an immediate rendering pass.
   * 
   * @param pieChart the pie chart to prepare to render
   */
  public void layout(final MddPieChartScreenModel pieChart) {
    // Uses the same settings as render(pieChart, graphics), so the getters and hit tests reflect
    // that layout without drawing.
    layout(pieChart, null, 0, pieChart.getSelectedSliceIndex(), 0, getSmallMargin(), COLOR__SCREEN_BACKGROUND, 1.0f,
        1.0f, 1.0f, 1.0f, 360, 1.0f);
  }

  /**
   * Renders the specified pie chart to the specified graphics context.
   * 
   * @param pieChart the pie chart to render
   * @param graphics the graphics context to render it to
   */
  public void render(final MddPieChartScreenModel pieChart, final UaGraphicsContext graphics) {
    render(pieChart, graphics, pieChart.getSelectedSliceIndex(), 0, getSelectedSliceOffset());
  }

  /**
   * Renders the specified pie chart at an offset angle to the specified graphics context.
   * 
   * @param pieChart the pie chart to render
   * @param graphics the graphics context to render it to
   * @param selectedSliceIndex the index of the slice rendered as selected if any
   * @param offsetAngle the offset angle to rotate the pie chart around its center as it is rendered
   * @param xOffsetForSelected an offset in pixels used for gently separating the selected slice from the rest of the
   *        pie (0 for no offset)
   */
  public void render(final MddPieChartScreenModel pieChart, final UaGraphicsContext graphics,
      final int selectedSliceIndex, final int offsetAngle, final int xOffsetForSelected) {
    render(pieChart, graphics, 0, selectedSliceIndex, offsetAngle, xOffsetForSelected, COLOR__SCREEN_BACKGROUND, 1.0f,
        1.0f, 1.0f, 1.0f, 360);
  }

  /**
   * Renders the specified pie chart to the specified graphics context, optionally with a pie chart for the selected
   * slice.
   * 
   * @param pieChart the pie chart to render
   * @param graphics the graphics context to render it to
   * @param nonSelectedSliceContrast the contrast to render non-selected slices with (1 is fully contrasting,
   *        0 is fade into background)
   * @param sliceLabelContrast the contrast to render slice labels and their connectors with (1 is fully contrasting,
   *        0 is fade into background)
   * @param radialOffsetForSelected an offset in pixels used for gently separating the selected slice from the rest of
   *        the pie (0 for no offset)
   * @param selectedSlicePieChart the pie chart to use for the selected slice if any (use null to not show one)
   * @param selectedSlicePieChartContrast the contrast to render the selected slice with (1 is fully contrasting,
   *        0 is fade into background)
   */
  public void render(final MddPieChartScreenModel pieChart, final UaGraphicsContext graphics,
      final float nonSelectedSliceContrast, final float sliceLabelContrast, final int radialOffsetForSelected,
      final MddPieChartScreenModel selectedSlicePieChart, final float selectedSlicePieChartContrast) {
    render(pieChart, graphics, 0, radialOffsetForSelected, COLOR__SCREEN_BACKGROUND, 1.0f, nonSelectedSliceContrast,
        sliceLabelContrast, 1.0f, 360);

    // This reads sliceColors and selectedSliceIndex as left by the layout of the render call
    // above, so it must follow that call. The sub-chart is then drawn shifted right by
    // radialOffsetForSelected, fading from the slice's colour, squeezed into the slice's subtended
    // angle, and without labels.
    if (selectedSlicePieChart != null) {
      final int selectedSliceColor;
      final int pieSubtendedAngle;
      // With no selection, slice 0's colour and angle are used.
      final int sliceIndex = (selectedSliceIndex < 0 ? 0 : selectedSliceIndex);
      selectedSliceColor = sliceColors[sliceIndex % sliceColors.length];
      pieSubtendedAngle = pieChart.getSliceSubtendedAngle(sliceIndex);
      // Render the actual full selected slice now to replace the non-selected one. Use no renderer offset because we
      // use a chart offset instead and everything is the same.
      render(selectedSlicePieChart, graphics, radialOffsetForSelected, 0, selectedSliceColor,
          selectedSlicePieChartContrast, 1.0f, 0f, // No slice labels.
          1.0f, pieSubtendedAngle);
    }
  }

  /**
   * Renders the specified pie chart with a gap to the specified graphics context.
   * 
   * @param pieChart the pie chart to render
   * @param graphics the graphics context to render it to
   * @param ratioOfGapToMaxGap how much of the gap to show; 0 for no gap, 1.0 for the full-size gap, or anything in
   *        between
   * @param pieSubtendedAngle the angle to subtend for the pie (eg if there are gaps, etc)
   * @param radialOffsetForSelected an offset in pixels used for gently separating the selected slice from the rest of
   *        the pie (0 for no offset)
   */
  public void render(final MddPieChartScreenModel pieChart, final UaGraphicsContext graphics,
      final float ratioOfGapToMaxGap, final int pieSubtendedAngle, final int radialOffsetForSelected) {
    render(pieChart, graphics, 0, radialOffsetForSelected, COLOR__SCREEN_BACKGROUND, 1.0f, 1.0f, 0.0f,
        ratioOfGapToMaxGap, pieSubtendedAngle);
  }

  /**
   * Lays out with newPieChart as the transition target, so slice angles interpolate from the old
   * chart (rotated by offsetAngle) to the new one. Labels sit at the interpolated midpoints and
   * take their text from the new chart when useNewChartLabels is set.
   */
  public void renderTransition(final MddPieChartScreenModel oldPieChart, final MddPieChartScreenModel newPieChart,
      final UaGraphicsContext graphics, final int selectedSliceIndex, final int offsetAngle,
      final float transitionProgress, final boolean useNewChartLabels, final float labelsAlpha) {
    layout(oldPieChart, newPieChart, 0, selectedSliceIndex, offsetAngle, getSelectedSliceOffset(),
        COLOR__SCREEN_BACKGROUND, 1.0f, 1.0f, 1.0f, 1.0f, 360, transitionProgress);
    // Render all shadows first, then the slices on top of them.
    for (int i = 0; i < numSlices; ++i) {
      renderSlice(graphics, i, true, transitionProgress);
    }
    for (int i = 0; i < numSlices; ++i) {
      renderSlice(graphics, i, false, transitionProgress);
    }
    if (sliceLabelContrast > 0.0f) {
      final UaLlUiPlatform.Font labelFont = getMediumLabelFont();
      final UaLlUiPlatform.Font valueFont = getSmallLabelFont();
      renderRightOrLeftLabels(graphics, labelFont, valueFont, true, useNewChartLabels, labelsAlpha);
      renderRightOrLeftLabels(graphics, labelFont, valueFont, false, useNewChartLabels, labelsAlpha);
    }
  }

  private void layout(final MddPieChartScreenModel pieChart, final MddPieChartScreenModel transitionChartIfAny,
      final int xPieOffset, final int selectedSliceIndex, final int offsetAngle, final int radialOffsetForSelected,
      final int backgroundColor, final float contrastWithBackground, final float nonSelectedSliceContrast,
      final float sliceLabelContrast, final float ratioOfGapToMaxGap, final int pieSubtendedAngle,
      final float transition) {
    this.transitionChartIfAny = transitionChartIfAny;
    this.pieChart = pieChart;
    this.selectedSliceIndex = selectedSliceIndex;
    this.offsetAngle = offsetAngle;
    this.radialOffsetForSelected = radialOffsetForSelected;
    this.backgroundColor = backgroundColor;
    this.contrastWithBackground = contrastWithBackground;
    this.nonSelectedSliceContrast = nonSelectedSliceContrast;
    this.sliceLabelContrast = sliceLabelContrast;
    this.ratioOfGapToMaxGap = ratioOfGapToMaxGap;
    // Fraction of the full circle the slices are squeezed into; 360 gives exactly 1, which turns
    // off the gap logic in renderSlice.
    this.fracOfCircleCoveredByAllSlices = ((pieSubtendedAngle == 360) ? 1.0f : ((float) pieSubtendedAngle) / 360f);

    this.numSlices = pieChart.getNumSlices();
    int numDistinctColors = numSlices;
    // Palette rows are indexed by colour count. Example: with 8 rows, 20 slices become 10 and then
    // 5, and slices reuse colours through the index modulo the row length. The loop ends only if
    // the palette has at least 2 rows, since (1 + 1) / 2 stays 1.
    while (numDistinctColors >= COLOR__DIM_VALUE_FILLSS.length) {
      // Halve the number of distinct colors until the palette has an entry for it.
      numDistinctColors = (numDistinctColors + 1) / 2;
    }
    this.sliceColors = COLOR__DIM_VALUE_FILLSS[numDistinctColors];
    this.sliceOutlineColors = COLOR__DIM_VALUE_OUTLINESS[numDistinctColors];
    this.sliceGradients = COLOR__DIM_VALUE_GRADIENTSSS[numDistinctColors];

    // Figure out how we're going to position the pie, labels on the right or right and left, etc.

    final int canvasWidth = getCanvasWidth();
    final int canvasHeight = getCanvasHeight();
    // Labels go only on the right unless the canvas is more than 1.5 times as wide as it is tall.
    // For example, 320x240 (360 >= 320) is right-only and 480x240 is two-sided.
    this.drawLabelsOnlyOnRight = (canvasHeight * THRESHOLD_FOR_RIGHT_SIDE_LABELS) >= canvasWidth;

    final int nextY = getNextY();

    this.vertSpaceRemaining = canvasHeight - nextY;

    // Right-only layouts size the pie from the width, two-sided ones from the height. The radius
    // is kept at least 1 even when the space is zero or negative.
    final int pieRadiusPossibilityToFillHeight = (int) (vertSpaceRemaining / 2.5d);
    final int pieRadiusPossibilityToFillWidth = (int) (canvasWidth / 3.5d);

    this.pieRadiusFloor = Math.max(1, (drawLabelsOnlyOnRight ? pieRadiusPossibilityToFillWidth
        : pieRadiusPossibilityToFillHeight));

    // The diameter is odd so the centre falls on a pixel. Example: radius 91 gives 183, a
    // circumference of about 575 px, so minArcAngle = ceil(2.5 * 360 / 575) = 2 degrees.
    this.pieSize = (pieRadiusFloor * 2) + 1;
    // The angle subtending about 2.5 pixels of the pie's circumference.
    this.minArcAngle = (int) Math.ceil(2.5d * (360d / (Math.PI * pieSize)));

    // Negative when the pie is taller than the remaining space, which happens with the width-based
    // radius and pushes the pie above getNextY.
    this.marginTop = (vertSpaceRemaining - pieSize) / 2;

    // Right-only pins the pie to the small left margin so the labels get the rest of the width;
    // otherwise the pie is centred.
    this.marginLeft = (drawLabelsOnlyOnRight ? getSmallMargin() : ((canvasWidth - pieSize) / 2));
    this.marginRight = canvasWidth - pieSize - marginLeft;

    this.xPieLeftEdge = marginLeft + xPieOffset;
    this.xPieCenter = xPieLeftEdge + pieRadiusFloor;
    this.xPieRightEdge = canvasWidth - marginRight + xPieOffset;
    this.yPieTopEdge = nextY + marginTop;
    this.yPieCenter = yPieTopEdge + pieRadiusFloor;

    // Determine midpoint angle and angle from right-center horizontal for each slice.

    this.anglesOfSliceMidpoints = new float[numSlices];
    this.sliceIsRightSlices = new boolean[numSlices];
    this.indexOfFirstRightSliceIfAny = -1;
    this.indexOfFirstLeftSliceIfAny = -1;
    for (int i = 0; i < numSlices; ++i) {
      computeSliceProperties(i, transition);
    }

    // Figure out which labels to draw (if any) and where.

    if (sliceLabelContrast > 0.0f) {
      maxNumLabeledRightOrLeftSlices = vertSpaceRemaining / (3 * getLabelHeight()); // Each label takes three label
      // heights.
      computeLabelsToRenderOnRightOrLeft(true);
      computeLabelsToRenderOnRightOrLeft(false);
    }
  }

  private void render(final MddPieChartScreenModel pieChart, final UaGraphicsContext graphics, final int xPieOffset,
      final int radialOffsetForSelected, int backgroundColor, float contrastWithBackground,
      float nonSelectedSliceContrast, float sliceLabelContrast, float ratioOfGapToMaxGap, int pieSubtendedAngle) {
    render(pieChart, graphics, xPieOffset, pieChart.getSelectedSliceIndex(), 0, radialOffsetForSelected,
        backgroundColor, contrastWithBackground, nonSelectedSliceContrast, sliceLabelContrast, ratioOfGapToMaxGap,
        pieSubtendedAngle);
  }

  private void render(final MddPieChartScreenModel pieChart, final UaGraphicsContext graphics, final int xPieOffset,
      final int selectedSliceIndex, final int offsetAngle, final int radialOffsetForSelected, int backgroundColor,
      float contrastWithBackground, float nonSelectedSliceContrast, float sliceLabelContrast,
      float ratioOfGapToMaxGap, int pieSubtendedAngle) {
    layout(pieChart, null, xPieOffset, selectedSliceIndex, offsetAngle, radialOffsetForSelected, backgroundColor,
        contrastWithBackground, nonSelectedSliceContrast, sliceLabelContrast, ratioOfGapToMaxGap, pieSubtendedAngle,
        1.0f);
    // Render all shadows first, then the slices on top of them.
    for (int i = 0; i < numSlices; ++i) {
      renderSlice(graphics, i, true, 1.0f);
    }
    for (int i = 0; i < numSlices; ++i) {
      renderSlice(graphics, i, false, 1.0f);
    }
    if (sliceLabelContrast > 0.0f) {
      final UaLlUiPlatform.Font labelFont = getMediumLabelFont();
      final UaLlUiPlatform.Font valueFont = getSmallLabelFont();
      renderRightOrLeftLabels(graphics, labelFont, valueFont, true, false, 1.0f);
      renderRightOrLeftLabels(graphics, labelFont, valueFont, false, false, 1.0f);
    }
  }

  /**
   * Renders a pie slice to the specified graphics context.
   * 
   * @param graphics the graphics context to render to
   * @param sliceIndex the index of the slice to render in the pie chart
   * @param isShadow true if shadow should be drawn; false otherwise
   * @param transition the progress from the old chart (0) to the new chart (1.0)
   */
  private void renderSlice(final UaGraphicsContext graphics, final int sliceIndex, final boolean isShadow,
      final float transition) {
    int startAngle = getSliceStartAngle(sliceIndex, transition);
    int subtendedAngle = getSliceSubtendedAngle(sliceIndex, transition);
    final int xPieLeft;
    final int yPieTop;
    final float midpointAngle = anglesOfSliceMidpoints[sliceIndex];
    // The selected slice is shifted radialOffsetForSelected pixels along its midpoint direction;
    // all other slices keep the pie's bounding box.
    if (sliceIndex == selectedSliceIndex) {
      final int xOffsetForSelected = (int) (radialOffsetForSelected * Math.cos(((float) DEGREES_TO_RADIANS)
          * midpointAngle));
      final int yOffsetForSelected = (int) (-radialOffsetForSelected * Math.sin(((float) DEGREES_TO_RADIANS)
          * midpointAngle));
      xPieLeft = xPieLeftEdge + xOffsetForSelected;
      yPieTop = yPieTopEdge + yOffsetForSelected;
    } else {
      xPieLeft = xPieLeftEdge;
      yPieTop = yPieTopEdge;
    }
    int sliceColor = sliceColors[sliceIndex % sliceColors.length];
    int sliceGradient1 = sliceGradients[sliceIndex % sliceGradients.length][0];
    int sliceGradient2 = sliceGradients[sliceIndex % sliceGradients.length][1];
    int outlineColor = sliceOutlineColors[sliceIndex % sliceOutlineColors.length];

    // Both fades move the colours towards backgroundColor, and for non-selected slices they apply
    // one after the other.
    if (contrastWithBackground < 1.0f) {
      sliceColor = ChartViewUtils.computeInterpolatedColor(backgroundColor, sliceColor, contrastWithBackground);
      sliceGradient1 = ChartViewUtils.computeInterpolatedColor(backgroundColor, sliceGradient1, contrastWithBackground);
      sliceGradient2 = ChartViewUtils.computeInterpolatedColor(backgroundColor, sliceGradient2, contrastWithBackground);
      outlineColor = ChartViewUtils.computeInterpolatedColor(backgroundColor, outlineColor, contrastWithBackground);
    }
    if (nonSelectedSliceContrast < 1.0f && sliceIndex != selectedSliceIndex) {
      sliceColor = ChartViewUtils.computeInterpolatedColor(backgroundColor, sliceColor, nonSelectedSliceContrast);
      sliceGradient1 = ChartViewUtils.computeInterpolatedColor(backgroundColor, sliceGradient1,
          nonSelectedSliceContrast);
      sliceGradient2 = ChartViewUtils.computeInterpolatedColor(backgroundColor, sliceGradient2,
          nonSelectedSliceContrast);
      outlineColor = ChartViewUtils.computeInterpolatedColor(backgroundColor, outlineColor, nonSelectedSliceContrast);
    }
    if (fracOfCircleCoveredByAllSlices < 1.0f) {
      // Falls back to slice 0 when no slice lies on the left side.
      final int edgeSliceIndex = (indexOfFirstLeftSliceIfAny >= 0 ? indexOfFirstLeftSliceIfAny : 0);
      final float edgeSliceMidpointAngle = anglesOfSliceMidpoints[edgeSliceIndex];
      final int edgeSliceStartAngle = (pieChart.getSliceStartingAngle(edgeSliceIndex) - offsetAngle + 360) % 360;
      // The angle that splits the slices squeezed from above from those squeezed from below: the far edge of the
      // left slice closest to the horizontal.
      int angleNearCCWLineOfTrueYZero = (edgeSliceMidpointAngle <= 180d ? edgeSliceStartAngle
          + pieChart.getSliceSubtendedAngle(edgeSliceIndex) : edgeSliceStartAngle);
      // A split at or below 0 is replaced by 180, which keeps the clockwise factor below from
      // dividing by zero.
      if (angleNearCCWLineOfTrueYZero <= 0) {
        angleNearCCWLineOfTrueYZero = 180;
      }
      angleNearCCWLineOfTrueYZero = angleNearCCWLineOfTrueYZero % 360;
      // With a full gap the clockwise factor maps angles 0..split onto 0..frac*180, and the
      // counter-clockwise factor maps split..360 onto 360-frac*180..360. The slices therefore
      // close up around 0 and the gap is centred on 180. Example: frac 0.5 and split 180 give both
      // factors 0.5, so 0..90 becomes 0..45 and 270..360 becomes 315..360. ratioOfGapToMaxGap
      // blends each factor linearly from 1 (no gap) to that value.
      final float cwLineReductionFactor = 1 - ratioOfGapToMaxGap + ratioOfGapToMaxGap
          * ((fracOfCircleCoveredByAllSlices * 180.0f) / angleNearCCWLineOfTrueYZero);
      final float ccwLineReductionFactor = 1 - ratioOfGapToMaxGap + ratioOfGapToMaxGap
          * ((fracOfCircleCoveredByAllSlices * 180.0f) / (360.0f - angleNearCCWLineOfTrueYZero));
      // A slice that runs through 0 has its end scaled by the clockwise factor, and its start
      // scaled by the counter-clockwise factor measured back from 360.
      if (startAngle + subtendedAngle > 360) {
        final int endAngle = (startAngle + subtendedAngle) % 360;
        final int reducedEndAngle = (int) Math.ceil(endAngle * cwLineReductionFactor);
        final int reducedStartAngle = 360 - (int) ((360 - startAngle) * ccwLineReductionFactor);
        final int reducedSubtendedAngle = (reducedEndAngle - reducedStartAngle + 360) % 360;
        startAngle = reducedStartAngle;
        subtendedAngle = reducedSubtendedAngle;
      } else if (midpointAngle <= angleNearCCWLineOfTrueYZero) {
        // The span is rounded up while the start is truncated down, so the rounded end never falls
        // short of the exact end and adjacent squeezed slices leave no hairline gaps.
        final int reducedSubtendedAngle = (int) Math.ceil(subtendedAngle * cwLineReductionFactor);
        final int reducedStartAngle = (int) (startAngle * cwLineReductionFactor);
        startAngle = reducedStartAngle;
        subtendedAngle = reducedSubtendedAngle;
      } else {
        // Slices past the split are anchored at their end, scaled back from 360, and the start is
        // derived from the reduced span.
        final int reducedSubtendedAngle = (int) Math.ceil(subtendedAngle * ccwLineReductionFactor);
        final int endAngle = (startAngle + subtendedAngle) % 360;
        final int reducedEndAngle = (360 - (int) ((360 - endAngle) * ccwLineReductionFactor));
        final int reducedStartAngle = (reducedEndAngle - reducedSubtendedAngle + 360) % 360;
        startAngle = reducedStartAngle;
        subtendedAngle = reducedSubtendedAngle;
      }
    }
    // Spans narrower than minArcAngle are drawn as three radial lines instead of an arc; a
    // negative span draws nothing.
    if (subtendedAngle >= minArcAngle) {
      final int angleOfTop = getAngleOfArcTop(startAngle, subtendedAngle);
      final int angleOfBottom = getAngleOfArcBottom(startAngle, subtendedAngle);
      // The gradient runs over the wedge's vertical extent, which can end at the centre line (see
      // getAngleOfArcTop).
      final int ySliceTop = yPieCenter - (int) (pieRadiusFloor * Math.sin(angleOfTop * DEGREES_TO_RADIANS));
      final int ySliceBottom = yPieCenter - (int) (pieRadiusFloor * Math.sin(angleOfBottom * DEGREES_TO_RADIANS));
      if (isShadow) {
        // The shadow is shifted down by pieSize / 50, e.g. 3 px for a 183 px pie and 0 px for a
        // pie under 50 px.
        final int shadowSize = pieSize / PIE_SHADOW_RATIO;
        graphics.setColor(COLOR__SHADOW);
        graphics.fillArc(xPieLeft, yPieTop + shadowSize, pieSize, pieSize, startAngle, subtendedAngle);
      } else {
        graphics.setColor(sliceColor);
        graphics.setLinearGradient(xPieLeft, ySliceTop, xPieLeft, ySliceBottom, sliceGradient1, sliceGradient2);
        graphics.fillArc(xPieLeft, yPieTop, pieSize, pieSize, startAngle, subtendedAngle);
        graphics.setColor(outlineColor);
        graphics.drawArc(xPieLeft, yPieTop, pieSize, pieSize, startAngle, subtendedAngle);
      }
    } else if (subtendedAngle >= 0) {
      // Too thin for an arc: draw lines from the center to the start, middle and end of the slice's edge.
      for (int i = 0; i < 3; ++i) {
        final int degreesToLineEndpoint;
        switch (i) {
        case 0:
          degreesToLineEndpoint = startAngle;
          break;
        case 1:
          degreesToLineEndpoint = (subtendedAngle / 2 + startAngle) % 360;
          break;
        case 2:
          degreesToLineEndpoint = (startAngle + subtendedAngle) % 360;
          break;
        default:
          degreesToLineEndpoint = startAngle;
        }
        final double radiansToLineEndpoint = degreesToLineEndpoint * ((float) DEGREES_TO_RADIANS);
        final int xSliceEdgePoint = pieRadiusFloor
            + xPieLeft
            + (int) ((pieRadiusFloor + 0.5d) * Math.cos(radiansToLineEndpoint) + 0.5d);
        final int ySliceEdgePoint = yPieCenter
            - (int) ((pieRadiusFloor + 0.5d) * Math.sin(radiansToLineEndpoint) + 0.5d);
        graphics.setColor(sliceColor);
        graphics.drawLine(pieRadiusFloor + xPieLeft, yPieCenter, xSliceEdgePoint, ySliceEdgePoint);
      }
    }
  }

  private void renderRightOrLeftLabels(final UaGraphicsContext graphics, final UaLlUiPlatform.Font labelFont,
      final UaLlUiPlatform.Font valueFont, final boolean isRight, final boolean useNewChartLabels,
      final float labelsAlpha) {
    final int screenWidth = getCanvasWidth();
    final int labelHeight = getLabelHeight();
    final int tinyMargin = getTinyMargin();
    final int smallMargin = getSmallMargin();
    final int numLabels;
    final int[] indicesOfLabeledSlices;
    if (isRight) {
      numLabels = numLabeledRightSlices;
      indicesOfLabeledSlices = indicesOfLabeledRightSlices;
    } else {
      numLabels = numLabeledLeftSlices;
      indicesOfLabeledSlices = indicesOfLabeledLeftSlices;
    }
    if (numLabels > 0) {
      final int minLabelMargin = 2 * smallMargin;
      int yLabelPrev = getNextY();
      final int labelToPieDist = (3 * smallMargin) + (2 * tinyMargin);

      // The connector runs from the label's near edge, to a point smallMargin outside the radial
      // end, to a point tinyMargin outside the pie edge along the slice's midpoint.
      final double radialConnectionPieEndRadius = pieRadiusFloor + 0.5d + tinyMargin;
      final double radialConnectionLabelEndRadius = radialConnectionPieEndRadius + smallMargin;
      int[] connectionXPts = new int[3];
      int[] connectionYPts = new int[3];

      MddPieChartScreenModel modelForLabels;
      // During a transition the label text can come from the new chart while the positions follow
      // the interpolated slices.
      if (useNewChartLabels && transitionChartIfAny != null) {
        modelForLabels = transitionChartIfAny;
      } else {
        modelForLabels = pieChart;
      }

      for (int i = 0; i < numLabels; ++i) {
        final int sliceIndex = indicesOfLabeledSlices[i];
        final String dimValueLabel = modelForLabels.getSliceDimValueLabel(sliceIndex);
        final String valueLabel = modelForLabels.getSliceValueLabel(sliceIndex);
        final int labelWidth = Math.max(labelFont.getTextWidth(dimValueLabel), valueFont.getTextWidth(valueLabel));
        final double midpointAngle = anglesOfSliceMidpoints[sliceIndex];
        // On the right side, label top left corner is at top left; on the left side, label top right corner
        // is used at top right.
        final double midpointRadians = midpointAngle * ((float) DEGREES_TO_RADIANS);
        final double cosMidpoint = Math.cos(midpointRadians);
        final double sinMidpoint = Math.sin(midpointRadians);
        final int xRadialConnectionLabelEnd = xPieCenter + (int) ((cosMidpoint * radialConnectionLabelEndRadius) + 0.5);
        final int yRadialConnectionLabelEnd = yPieCenter - (int) ((sinMidpoint * radialConnectionLabelEndRadius) + 0.5);
        final int xRadialConnectionPieEnd = xPieCenter + (int) ((cosMidpoint * radialConnectionPieEndRadius) + 0.5);
        final int yRadialConnectionPieEnd = yPieCenter - (int) ((sinMidpoint * radialConnectionPieEndRadius) + 0.5);
        // Compute the x of the edge of the label closest to the pie.
        int xConnectionLabelEnd;
        if (isRight) {
          // Right labels start at least labelToPieDist + tinyMargin past the pie, or farther out
          // if the radial point is farther. Left labels are fixed at labelToPieDist before the
          // pie.
          xConnectionLabelEnd = Math.max(xRadialConnectionLabelEnd, xPieRightEdge + labelToPieDist + tinyMargin);
        } else {
          xConnectionLabelEnd = xPieLeftEdge - labelToPieDist;
        }
        // Now see if it’s the selected label, and then offset the label from the pie accordingly.
        final int xSelectionOffset;
        if (sliceIndex == selectedSliceIndex) {
          xSelectionOffset = (int) (radialOffsetForSelected * cosMidpoint);
        } else {
          xSelectionOffset = 0;
        }
        // Compute the x of the label based on whether it’s on the right or the left side.
        int xLabel = xConnectionLabelEnd + xSelectionOffset + (isRight ? tinyMargin : -tinyMargin);
        // Now move the label so that it doesn't go past the edge of the screen.
        final int xLabelEnd = xLabel + (isRight ? labelWidth : -labelWidth);
        // A label that would cross the left margin is pulled back in. A label past the right edge
        // is pulled in while its connector stays right of the pie.
        if (!isRight && xLabelEnd < smallMargin) {
          xConnectionLabelEnd = Math.min(xRadialConnectionLabelEnd, smallMargin + labelWidth + tinyMargin
              - xSelectionOffset);
          xLabel = xConnectionLabelEnd + xSelectionOffset - tinyMargin;
        } else if (xLabelEnd + smallMargin > screenWidth) {
          xConnectionLabelEnd = Math.max(xRadialConnectionLabelEnd,
              Math.max(xPieRightEdge + smallMargin, screenWidth - smallMargin - labelWidth - tinyMargin
                  - xSelectionOffset));
          xLabel = xConnectionLabelEnd + xSelectionOffset + tinyMargin;
        }

        // Compute the y of the label based on whether its connection ends at the radial connection point.
        final int yLabel;
        // When the connector ends at the radial point the label is centred on it. Otherwise it is
        // moved from the pie-end point by half the radius times the midpoint's sine.
        if (xConnectionLabelEnd == xRadialConnectionLabelEnd) {
          yLabel = yRadialConnectionLabelEnd - (labelHeight / 2);
        } else {
          yLabel = yRadialConnectionPieEnd - (int) (pieRadiusFloor * sinMidpoint * 0.5) - (labelHeight / 2);
        }

        // Now see if it overlaps any other label in the right-side or left-side column.
        final int yLabelActual;
        // Labels stack at least minLabelMargin apart, so each label's y is at least the previous
        // bottom and y only grows down the column.
        if (yLabel - yLabelPrev < minLabelMargin) {
          if (i == 0) {
            // The first label may start at the top of the chart area.
            yLabelActual = yLabelPrev;
          } else {
            yLabelActual = yLabelPrev + minLabelMargin;
          }
        } else {
          yLabelActual = yLabel;
        }
        final int yLabelBottom = yLabelActual + (2 * labelHeight);
        final int yConnectionLabelEnd = yLabelActual + (labelHeight / 2);

        // Render the label if it fits.
        connectionXPts[0] = xConnectionLabelEnd + xSelectionOffset;
        // Every connector point shifts by the selected slice's horizontal offset.
        connectionXPts[1] = xRadialConnectionLabelEnd + xSelectionOffset;
        connectionXPts[2] = xRadialConnectionPieEnd + xSelectionOffset;
        connectionYPts[0] = yConnectionLabelEnd;
        connectionYPts[1] = yRadialConnectionLabelEnd;
        connectionYPts[2] = yRadialConnectionPieEnd;
        // Once a label's bottom reaches the bottom of the chart area, that label and every later one in the
        // column are skipped, because yLabelPrev still advances.
        if (yLabelBottom < getNextY() + vertSpaceRemaining) {
          int connectionColor = (sliceIndex == selectedSliceIndex ? COLOR__PIE_LABEL_CONNECTION_SELECTED
              : COLOR__PIE_LABEL_CONNECTION);
          int labelColor = (sliceIndex == selectedSliceIndex ? COLOR__PIE_LABEL_SELECTED : COLOR__PIE_LABEL);
          int valueLabelColor = (sliceIndex == selectedSliceIndex ? COLOR__PIE_VALUE_LABEL_SELECTED
              : COLOR__PIE_VALUE_LABEL);
          if (sliceLabelContrast < 1.0f) {
            connectionColor = ChartViewUtils.computeInterpolatedColor(backgroundColor, connectionColor,
                sliceLabelContrast);
            labelColor = ChartViewUtils.computeInterpolatedColor(backgroundColor, labelColor, sliceLabelContrast);
          }
          // labelsAlpha is applied after the contrast fade.
          graphics.setColor(ChartViewUtils.getColorWithAlpha(connectionColor, labelsAlpha));
          graphics.drawPathOutline(connectionXPts, connectionYPts, false);
          graphics.setFont(labelFont);
          graphics.setColor(ChartViewUtils.getColorWithAlpha(labelColor, labelsAlpha));
          drawLabelWithMargin(graphics, labelFont, ChartViewUtils.getColorWithAlpha(labelColor, labelsAlpha),
              dimValueLabel, xLabel, yLabelActual, isRight, screenWidth, smallMargin);
          drawLabelWithMargin(graphics, valueFont, ChartViewUtils.getColorWithAlpha(valueLabelColor, labelsAlpha),
              valueLabel, xLabel, yLabelActual + labelHeight, isRight, screenWidth, smallMargin);
        }

        yLabelPrev = yLabelBottom;
      }
    }

  }

  private void drawLabelWithMargin(UaGraphicsContext graphics, UaLlUiPlatform.Font labelFont, int labelColor,
      String label, int xLabel, int yLabel, boolean isRight, int screenWidth, int margin) {
    graphics.setFont(labelFont);
    graphics.setColor(labelColor);

    // Right labels anchor top-left and left labels top-right, so the text extends away from the
    // pie.
    if (isRight) {
      graphics.drawText(label, xLabel, yLabel, graphics.getLowLevelUiPlatform().getTextAnchorTopLeft());
    } else {
      graphics.drawText(label, xLabel, yLabel, graphics.getLowLevelUiPlatform().getTextAnchorTopRight());
    }
  }

  /*
   * State computation.
   */

  /**
   * Computes the midpoint angle of the slice and whether it is on the right side, and tracks the slice closest to the
   * horizontal on each side.
   * 
   * @param sliceIndex the index of the slice
   * @param transition the progress from the old chart (0) to the new chart (1.0)
   */
  private void computeSliceProperties(final int sliceIndex, final float transition) {
    float midpointAngle;
    final float distFromHorizontal;
    final int startAngle = getSliceStartAngle(sliceIndex, transition);
    final int subtendedAngle = getSliceSubtendedAngle(sliceIndex, transition);
    // A slice spanning the whole circle gets midpoint 0, the right-hand horizontal.
    if (subtendedAngle >= 360) {
      midpointAngle = 0.0f;
    } else {
      midpointAngle = startAngle + (subtendedAngle / 2.0f);
      if (midpointAngle >= 360.0f) {
        midpointAngle -= 360.0f;
      }
    }
    anglesOfSliceMidpoints[sliceIndex] = midpointAngle;

    // Angles are in degrees counter-clockwise from the right-hand horizontal, since x uses cos and
    // y uses -sin. Exactly 90 and 270 count as right and exactly 180 as left. distFromHorizontal
    // is the distance to 0/360 or to 180, e.g. midpoint 300 is on the right with distance 60.
    final boolean isRight;
    if (midpointAngle <= 90.0f) {
      isRight = true;
      distFromHorizontal = midpointAngle;
    } else if (midpointAngle >= 270.0f) {
      isRight = true;
      distFromHorizontal = 360.0f - midpointAngle;
    } else if (midpointAngle <= 180d) {
      isRight = false;
      distFromHorizontal = 180.0f - midpointAngle;
    } else {
      isRight = false;
      distFromHorizontal = midpointAngle - 180.0f;
    }
    sliceIsRightSlices[sliceIndex] = isRight;

    // Keeps the slice nearest the horizontal on each side; on a tie the lower index wins. This
    // relies on layout resetting both indices to -1 before the loop.
    if (isRight) {
      if (indexOfFirstRightSliceIfAny < 0 || distFromHorizontal < distFromHorizontalOfFirstRightSlice) {
        indexOfFirstRightSliceIfAny = sliceIndex;
        distFromHorizontalOfFirstRightSlice = distFromHorizontal;
      }
    } else {
      if (indexOfFirstLeftSliceIfAny < 0 || distFromHorizontal < distFromHorizontalOfFirstLeftSlice) {
        indexOfFirstLeftSliceIfAny = sliceIndex;
        distFromHorizontalOfFirstLeftSlice = distFromHorizontal;
      }
    }
  }

  private float getInterpolatedAngle(int paramA, int paramB, float transition) {
    // Linear interpolation, clamped to paramA at or below 0 and to paramB at or above 1.
    if (paramA == paramB || transition <= 0.0f) {
      return paramA;
    } else if (transition >= 1.0f) {
      return paramB;
    } else {
      final float transitionCoveredByA = paramA + (paramB - paramA) * transition;
      return transitionCoveredByA;
    }
  }

  /**
   * Returns the slice start angle for a slice at a specific transition progress between the current chart and the
   * transition chart if any.
   * 
   * @param sliceIndex the index of the slice
   * @param transition the progress from the old chart (0) to the new chart (1.0)
   * @return the start angle of the slice
   */
  private int getSliceStartAngle(final int sliceIndex, final float transition) {
    final int startAngle;
    // During a transition only the old chart is rotated by offsetAngle; the new chart's angle is
    // used as is. The start is floored and the span in getSliceSubtendedAngle is ceiled, so the
    // rounded slice covers the interpolated one.
    if (transitionChartIfAny != null) {
      startAngle = (int) Math.floor(getInterpolatedAngle((pieChart.getSliceStartingAngle(sliceIndex) - offsetAngle + 360) % 360,
          transitionChartIfAny.getSliceStartingAngle(sliceIndex), transition)) % 360;
    } else {
      startAngle = (pieChart.getSliceStartingAngle(sliceIndex) - offsetAngle + 360) % 360;
    }
    return startAngle;
  }

  private int getSliceSubtendedAngle(final int sliceIndex, final float transition) {
    final int subtendedAngle;
    if (transitionChartIfAny != null) {
      subtendedAngle = (int) Math.ceil(getInterpolatedAngle(pieChart.getSliceSubtendedAngle(sliceIndex),
          transitionChartIfAny.getSliceSubtendedAngle(sliceIndex), transition));
    } else {
      subtendedAngle = pieChart.getSliceSubtendedAngle(sliceIndex);
    }
    return subtendedAngle;
  }

  /**
   * Returns the distance in pixels by which the selected slice is offset from the rest of the pie.
   * 
   * @return the distance in pixels by which the selected slice is offset from the rest of the pie
   */
  private int getSelectedSliceOffset() {
    return getSmallMargin();
  }

  /**
   * Returns true if the specified slice contains the specified angle, false otherwise.
   * 
   * @return true if the specified slice contains the specified angle, false otherwise
   */
  private boolean getSliceContainsAngle(final int sliceIndex, final double angle) {
    final int startAngle = (pieChart.getSliceStartingAngle(sliceIndex) - offsetAngle + 360) % 360;
    final int subtendedAngle = pieChart.getSliceSubtendedAngle(sliceIndex);
    // Both ends are inclusive, so an angle on a shared edge goes to the lower-index slice.
    return (angle >= startAngle && angle <= startAngle + subtendedAngle);
  }

  /**
   * Returns the angle of the top of the arc specified using an angle measured counter-clockwise from horizontal.
   * 
   * @return the angle of the top of the arc specified using an angle measured counter-clockwise from horizontal
   */
  private int getAngleOfArcTop(final int startAngle, final int subtendedAngle) {
    // Wedges include the centre. The top is 90 when the arc passes through 90, and otherwise the
    // endpoint nearer 90. An endpoint in the lower half (180 or more) means the centre is the top,
    // which is returned as 0 because its sine is 0.
    int angleOfArcTop = 90;
    if (subtendedAngle < 360) {
      int endAngle = (startAngle + subtendedAngle);
      if (endAngle >= 360) {
        endAngle -= 360;
      }
      if (!(startAngle <= 90 && endAngle >= 90) && !(endAngle < startAngle && endAngle >= 90)) {
        final int startAngleDist;
        if (startAngle <= 270) {
          startAngleDist = (startAngle >= 90 ? (startAngle - 90) : (90 - startAngle));
        } else {
          // Past 270, the distance to 90 is measured through 0 as 450 - angle, e.g. 300 gives 150.
          startAngleDist = (450 - startAngle);
        }
        final int endAngleDist;
        if (endAngle <= 270) {
          endAngleDist = (endAngle >= 90 ? (endAngle - 90) : (90 - endAngle));
        } else {
          endAngleDist = (450 - endAngle);
        }
        angleOfArcTop = (startAngleDist < endAngleDist ? startAngle : endAngle);
        if (angleOfArcTop >= 180) {
          angleOfArcTop = 0;
        }
      }
    }
    return angleOfArcTop;
  }

  /**
   * Returns the angle of the bottom of the arc specified using an angle measured counter-clockwise from horizontal.
   * 
   * @return the angle of the bottom of the arc specified using an angle measured counter-clockwise from horizontal
   */
  private int getAngleOfArcBottom(final int startAngle, final int subtendedAngle) {
    // Mirror of getAngleOfArcTop: 270 when the arc passes through 270, and otherwise the endpoint
    // nearer 270. An endpoint in the upper half (180 or less) makes the centre the bottom, which
    // is returned as 0.
    int angleOfArcBottom = 270;
    if (subtendedAngle < 360) {
      int endAngle = (startAngle + subtendedAngle);
      if (!(startAngle <= 270 && endAngle >= 270)) {
        if (endAngle >= 360) {
          endAngle = endAngle % 360;
        }
        final int startAngleDist;
        if (startAngle >= 270) {
          startAngleDist = (startAngle - 270);
        } else if (startAngle <= 90) {
          // At or below 90, the distance to 270 is measured through 0 as angle + 90, e.g. 30 gives
          // 120.
          startAngleDist = (startAngle + 90);
        } else {
          startAngleDist = (270 - startAngle);
        }
        final int endAngleDist;
        if (endAngle >= 270) {
          endAngleDist = (endAngle - 270);
        } else if (endAngle <= 90) {
          endAngleDist = (endAngle + 90);
        } else {
          endAngleDist = (270 - endAngle);
        }
        angleOfArcBottom = (startAngleDist < endAngleDist ? startAngle : endAngle);
        if (angleOfArcBottom <= 180) {
          angleOfArcBottom = 0;
        }
      }
    }
    return angleOfArcBottom;
  }

  /**
   * Computes the labels to render on the right or on the left.
   */
  private void computeLabelsToRenderOnRightOrLeft(final boolean isRight) {
    int numLabeledSlices;
    int[] sortedIndicesOfLabeledSlices;
    // With labels only on the right, the left column is emptied rather than computed.
    if (drawLabelsOnlyOnRight && !isRight) {
      numLabeledSlices = 0;
      sortedIndicesOfLabeledSlices = new int[0];
    } else {
      final int[] indicesOfLabeledSlices = new int[numSlices];
      numLabeledSlices = 0;
      final int[] positionRelToFirstSlice = new int[numSlices];
      int numClockwiseSlices = 0;
      int numCounterClockwiseSlices = 0;

      // Labels grow outwards from the slice nearest the horizontal on this side, alternating one
      // step to index - 1 (treated as clockwise) and one step to index + 1. A direction stops at a
      // slice on the other side, at the opposite frontier, or at maxNumLabeledRightOrLeftSlices.
      // The first slice is always taken, even when the cap is 0.
      final int indexOfFirstSliceIfAny = (isRight ? indexOfFirstRightSliceIfAny : indexOfFirstLeftSliceIfAny);
      if (indexOfFirstSliceIfAny >= 0) {
        indicesOfLabeledSlices[numLabeledSlices] = indexOfFirstSliceIfAny;
        positionRelToFirstSlice[numLabeledSlices] = 0;
        ++numLabeledSlices;
        int mostClockwiseSoFar = indexOfFirstSliceIfAny;
        int mostCounterClockwiseSoFar = indexOfFirstSliceIfAny;
        int nextClockwiseIfAny;
        int nextCounterClockwiseIfAny;
        do {
          nextClockwiseIfAny = (mostClockwiseSoFar - 1 + numSlices) % numSlices;
          if (nextClockwiseIfAny == mostCounterClockwiseSoFar) {
            nextClockwiseIfAny = -1; // Wrapped around to the other end of the labeled slices.
          } else if (sliceIsRightSlices[nextClockwiseIfAny] == isRight
              && numLabeledSlices < maxNumLabeledRightOrLeftSlices) {
            indicesOfLabeledSlices[numLabeledSlices] = nextClockwiseIfAny;
            ++numClockwiseSlices;
            positionRelToFirstSlice[numLabeledSlices] = numClockwiseSlices;
            ++numLabeledSlices;
            mostClockwiseSoFar = nextClockwiseIfAny;
          } else {
            nextClockwiseIfAny = -1; // No more labels on this side to the clockwise.
          }
          nextCounterClockwiseIfAny = (mostCounterClockwiseSoFar + 1) % numSlices;
          if (nextCounterClockwiseIfAny == mostClockwiseSoFar) {
            nextCounterClockwiseIfAny = -1; // Wrapped around to the other end of the labeled slices.
          } else if (sliceIsRightSlices[nextCounterClockwiseIfAny] == isRight
              && numLabeledSlices < maxNumLabeledRightOrLeftSlices) {
            indicesOfLabeledSlices[numLabeledSlices] = nextCounterClockwiseIfAny;
            ++numCounterClockwiseSlices;
            positionRelToFirstSlice[numLabeledSlices] = -numCounterClockwiseSlices;
            ++numLabeledSlices;
            mostCounterClockwiseSoFar = nextCounterClockwiseIfAny;
          } else {
            nextCounterClockwiseIfAny = -1; // No more labels on this side to the counter-clockwise.
          }
        } while (nextClockwiseIfAny >= 0 || nextCounterClockwiseIfAny >= 0);
      }

      // Sort them in the proper visual order.

      sortedIndicesOfLabeledSlices = new int[numLabeledSlices];
      if (isRight) {
        for (int i = 0; i < numLabeledSlices; ++i) {
          // Shifting by numCounterClockwiseSlices puts the most counter-clockwise slice at 0.
          // Example: first slice 5, then 4 (position 1), 6 (-1) and 3 (2) give the order 6, 5, 4,
          // 3.
          final int newIndex = positionRelToFirstSlice[i] + numCounterClockwiseSlices;
          sortedIndicesOfLabeledSlices[newIndex] = indicesOfLabeledSlices[i];
        }
        numLabeledRightSlices = numLabeledSlices;
        indicesOfLabeledRightSlices = sortedIndicesOfLabeledSlices;
        // The right side returns here; the assignments after the branch are only for the left
        // side.
        return;
      } else {
        for (int i = 0; i < numLabeledSlices; ++i) {
          // The left side runs the other way round, so reverse the order.
          final int newIndex = (numLabeledSlices - 1) - (positionRelToFirstSlice[i] + numCounterClockwiseSlices);
          sortedIndicesOfLabeledSlices[newIndex] = indicesOfLabeledSlices[i];
        }
      }
    }
    numLabeledLeftSlices = numLabeledSlices;
    indicesOfLabeledLeftSlices = sortedIndicesOfLabeledSlices;
  }
}
