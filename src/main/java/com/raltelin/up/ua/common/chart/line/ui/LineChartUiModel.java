/*
 * Turns a LineChartData source into two views of each data set for drawing. The overview view
 * sorts points by x and maps them into a normalized space where the overall x and y extents span
 * -1 to +1. The detail view keeps only the points inside a movable window of that space and maps
 * them through a second transform. dataChanged rebuilds both views and the normalizing transform
 * when the source changes, while setDetailInOverviewArea and translateDataToDetailTransform move
 * the window and recompute which points fall inside it, and both paths notify the optional
 * Listener. A Hairline snaps to the detail points nearest a requested x using the shared binary
 * search over sorted x values.
 */
package com.raltelin.up.ua.common.chart.line.ui;

import com.raltelin.up.ua.common.chart.line.model.LineChartData;
import com.raltelin.up.ua.common.chart.mdd.ui.view.MddChartNavView;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.J2meIntArrayList;

/**
 * Model that extracts data from {@link LineChartData} and provides information about that data in the form needed by
 * the views in this package. Also has methods for updating state that should be updated from the views in this
 * package. Has the notion of a normalized data coordinate space that acts as an intermediate between the transformation
 * from "raw" data coordinates to view coordinates. Also calculates what data falls in the current range of the detail
 * (main) chart, and caches that information to speed later processing.
 */
public final class LineChartUiModel implements LineChartData.Listener {
  /* Commonly accessed data */
  private LineChartData data;
  /**
   * Reads detailDataSets from this model, so its snapped indices refer to positions within the
   * detail sets as they were when it last snapped.
   */
  private final Hairline hairline = new Hairline();
  /**
   * Refitted by dataChanged so that the smallest raw x and y map to -1 and the largest to +1.
   */
  private final Transform2d dataToNormDataTransform = new Transform2d();//raw data to normalized data space
  /**
   * Maps normalized x into detail coordinates, where the visible window spans -1 to +1; y passes
   * through unchanged because its scale stays 1 and its translation 0.
   */
  private final Transform2d normDataToDetailDataTransform = new Transform2d();
  private OverviewDataSet[] overviewDataSets = new OverviewDataSet[0];//data transformed to normalized data space
  /**
   * Parallel to overviewDataSets; entry i wraps the overview set of the same index.
   */
  private DetailDataSet[] detailDataSets = new DetailDataSet[0];//data in detail area only
  /**
   * Raw, not normalized, y extent over every point of every set; stays at the infinities when
   * there are no points.
   */
  private float minYValue, maxYValue;// all values are assumed to be rectangular
  /**
   * Indices of the sets holding the smallest and largest raw x, or -1 when no set has points.
   */
  private int minXDataSetIndex, maxXDataSetIndex;
  /**
   * Same as above but only over points inside the detail window; -1 when the window holds no
   * points.
   */
  private int minXDetailDataSetIndex, maxXDetailDataSetIndex;
  /* Other things */
  private MddChartNavView mddGraphicNavView;
  /**
   * May be null, in which case both notifications are skipped.
   */
  private Listener listenerIfSet;
  /**
   * Counts calls to refreshScreenModel, which caps how many are forwarded.
   */
  private int numerOfFailedAttemptsToShowLineChartView = 0;

  /**
   * Registers itself as the source's listener before computing anything, so later source changes
   * arrive through dataChanged.
   */
  public LineChartUiModel(MddChartNavView mddGraphicNavView, LineChartData data) {
    if (mddGraphicNavView == null || data == null) throw new IllegalArgumentException();
    this.mddGraphicNavView = mddGraphicNavView;
    this.data = data;
    data.setListener(this);
    dataChanged();
  }

  public Hairline getHairline() {
    return hairline;
  }

  public String getXAxisLabel() {
    return data.getXAxisLabel();
  }

  public String getYAxisLabel() {
    return data.getYAxisLabel();
  }

  public boolean getCanGetLabelForXValue() {
    return data.getHasLabelForXValues();
  }

  public boolean getCanGetLabelForYValue() {
    return data.getHasLabelForYValues();
  }

  public String getLabelForXValue(float value) {
    // The value is in normalized space, so it is mapped back to raw data before the source labels
    // it.
    return data.getLabelForXValue(dataToNormDataTransform.inverseTransformX(value));
  }

  public String getLabelForYValue(float value) {
    return data.getLabelForYValue(dataToNormDataTransform.inverseTransformY(value));
  }

  public Transform2d getDataToDetailTransform() {
    return normDataToDetailDataTransform;
  }

  public void translateDataToDetailTransform(float dx) {
    // dx is added after the scaling, so the window moves by -dx divided by the x scale in
    // normalized units; for scale 4 and dx 0.4 it moves left by 0.1. The visible points are always
    // recomputed.
    normDataToDetailDataTransform.translate(dx, 0);
    updateDetailData();
  }

  public float getXZeroValue() {
    // Where raw x = 0 lands in normalized space; for raw x from 10 to 30 this is -2.
    return dataToNormDataTransform.transformX(0);
  }

  public float getYZeroValue() {
    return dataToNormDataTransform.transformY(0);
  }

  public int getNumDataSets() {
    return data.getNumDataSets();
  }

  public DataSet getDataSetIfAny(int index) {
    // Out-of-range indices give null rather than throwing.
    return index >= 0 && index < overviewDataSets.length ? overviewDataSets[index] : null;
  }

  public DataSet getDetailDataSet(int index) {
    // No bounds check here, so an index outside the set count throws
    // ArrayIndexOutOfBoundsException.
    return detailDataSets[index];
  }

  public void setListener(Listener listener) {
    this.listenerIfSet = listener;
  }

  /**
   * The width argument acts as a half-width: after invert, x maps to (x - center) / width, so
   * [center - width, center + width] lands on -1 to +1. For center 0.25 and width 0.25, normalized
   * 0 and 0.5 become -1 and +1.
   */
  public void setDetailInOverviewArea(float detailInOverviewCenter, float detailInOverviewWidth) {
    // The previous values let an unchanged window skip the recomputation and the listener call.
    float oldX = normDataToDetailDataTransform.getX();
    float oldW = normDataToDetailDataTransform.getXScale();
    normDataToDetailDataTransform.setCenter(detailInOverviewCenter, 0);
    normDataToDetailDataTransform.setScale(detailInOverviewWidth, 1);
    normDataToDetailDataTransform.invert();
    float newX = normDataToDetailDataTransform.getX();
    float newW = normDataToDetailDataTransform.getXScale();
    if (oldX != newX || oldW != newW) updateDetailData();
  }

  public float getLowestYValue() {
    return minYValue;
  }

  public float getHighestYValue() {
    return maxYValue;
  }

  public int getLowestXDataSetIndex() {
    return minXDataSetIndex;
  }

  public int getHighestXDataSetIndex() {
    return maxXDataSetIndex;
  }

  public int getLowestXDetailDataSetIndex() {
    return minXDetailDataSetIndex;
  }

  public int getHighestXDetailDataSetIndex() {
    return maxXDetailDataSetIndex;
  }

  public int getNumFixedDims() {
    return data.getNumFixedDims();
  }

  public String getFixedDimName(int index) {
    return data.getFixedDimName(index);
  }

  public String getFixedDimValue(int index) {
    return data.getFixedDimValue(index);
  }

  /**
   * Same steps as the constructor, for swapping in another source.
   */
  public void setData(LineChartData data) {
    if (data == null) throw new IllegalArgumentException();
    this.data = data;
    data.setListener(this);
    dataChanged();
  }

  public boolean getShowLines() {
    return data.getShowLines();
  }

  public boolean getShowPoints() {
    return data.getShowPoints();
  }

  public void handleSelection() {
    mddGraphicNavView.handleSelection();
  }

  /**
   * Rebuilds every derived structure from the current source by sorting each set by x through an
   * index map, gathering raw extents and then fitting the normalizing transform.
   */
  public void dataChanged() {
    int numDataSets = data.getNumDataSets();
    overviewDataSets = new OverviewDataSet[numDataSets];
    detailDataSets = new DetailDataSet[numDataSets];
    float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
    float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
    int minXDataSetIndex = -1, maxXDataSetIndex = -1;
    for(int i = 0; i < numDataSets; i++) {
      LineChartData.DataSet dataSet = data.getDataSet(i);
      int numDataPoints = dataSet.getNumPoints();
      // indexMap[j] ends up holding the source index of the j-th smallest x.
      int[] indexMap = new int[numDataPoints];
      ArrayKey[] xValues = new ArrayKey[numDataPoints];
      for(int j = 0; j < numDataPoints; j++) {
        float y = dataSet.getPointY(j);
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
        xValues[j] = new ArrayKey(j, dataSet.getPointX(j));
      }
      // Sorting keys that carry their source index yields the x order without moving the source
      // data.
      J2meCollectionUtils.sort(xValues);
      for(int j = 0; j < numDataPoints; j++) {
        indexMap[j] = xValues[j].getIndex();
      }
      // Sets with no points leave the x extents and the min/max set indices untouched.
      if (numDataPoints > 0) {
        float localMinX = dataSet.getPointX(indexMap[0]);
        float localMaxX = dataSet.getPointX(indexMap[indexMap.length-1]);
        if (localMinX < minX) { minX = localMinX; minXDataSetIndex = i; }
        if (localMaxX > maxX) { maxX = localMaxX; maxXDataSetIndex = i; }
      }
      overviewDataSets[i] = new OverviewDataSet(dataSet, indexMap);
      // Constructing a DetailDataSet computes a window using the transform from before this call;
      // the later updateDetailData call recomputes it.
      detailDataSets[i] = new DetailDataSet(overviewDataSets[i]);
    }
    // Example: x from 10 to 30 gives center 20 and half-range 10, and after invert the transform
    // maps x to (x - 20) / 10, so 10 becomes -1 and 30 becomes +1.
    float centerX = (maxX + minX) / 2;
    float centerY = (maxY + minY) / 2;
    float scaleX = maxX - centerX;
    float scaleY = maxY - centerY;
    // If all x (or all y) values are equal, the half-range would be zero; using 1 keeps the
    // division finite and places that value at 0.
    if (scaleX == 0) scaleX = 1;
    if (scaleY == 0) scaleY = 1;
    this.minXDataSetIndex = minXDataSetIndex;
    this.maxXDataSetIndex = maxXDataSetIndex;
    this.maxYValue = maxY;
    this.minYValue = minY;
    dataToNormDataTransform.setCenter(centerX, centerY);
    dataToNormDataTransform.setScale(scaleX, scaleY);
    dataToNormDataTransform.invert();
    // Runs after the transform is refitted, so every window reflects the new normalization before
    // the listener hears of it.
    updateDetailData();
    if (listenerIfSet != null) listenerIfSet.dataChanged();
  }

  public void refreshScreenModel() {
    // With post-increment, the calls seeing counts 0 through 50, which are the first 51, are
    // forwarded; later calls only raise the counter.
    if (numerOfFailedAttemptsToShowLineChartView++ <= 50)
      mddGraphicNavView.screenModelChanged();
  }

  /**
   * Recomputes each detail set's window, then finds the sets holding the leftmost and rightmost
   * visible points from their first and last entries, which works because each set is sorted by x.
   */
  private void updateDetailData() {
    float minXValue = Float.POSITIVE_INFINITY, maxXValue = Float.NEGATIVE_INFINITY;
    int minXDataSetIndex = -1, maxXDataSetIndex = -1;
    for(int i = 0; i < detailDataSets.length; i++) {
      DetailDataSet dataSet = detailDataSets[i];
      dataSet.update();
      if (dataSet.getNumPoints() >= 1) {
        float localMinX = dataSet.getPointX(0);
        float localMaxX = dataSet.getPointX(dataSet.getNumPoints()-1);
        if (localMinX < minXValue) { minXValue = localMinX; minXDataSetIndex = i; }
        if (localMaxX > maxXValue) { maxXValue = localMaxX; maxXDataSetIndex = i; }
      }
    }
    this.maxXDetailDataSetIndex = maxXDataSetIndex;
    this.minXDetailDataSetIndex = minXDataSetIndex;
    if (listenerIfSet != null) listenerIfSet.detailDataChanged();
  }

  /**
   * Dynamic rounding returns the index whose x is nearest the goal.
   */
  private int binarySearch(DataSet dataSet, float goalValue) {
    return binarySearchImpl(dataSet, goalValue, 0);
  }

  private int binarySearchStaticRounding(DataSet dataSet, float goalValue, boolean roundUp) {
    return binarySearchImpl(dataSet, goalValue, roundUp ? 1 : -1);
  }

  /**
   * Narrows a bracket [min, max] over the sorted x values until they are adjacent, returning early
   * on an exact match. Example: for x = 0, 2, 5, 9 and goal 4 the loop ends with min 1 (x 2) and
   * max 2 (x 5); rounding down gives 1, rounding up gives 2, and dynamic rounding gives 2 because
   * 5 is nearer. A goal beyond either end leaves the bracket on the first or last pair. An empty
   * set starts max at -1, and the result is then -1 or 0.
   */
  private int binarySearchImpl(DataSet dataSet, float goalValue, int roundDirection) {
    int min = 0, current, max = dataSet.getNumPoints()-1;
    while(max - min > 1) {
      current = (min + max) / 2;
      float pointX = dataSet.getPointX(current);
      if (pointX == goalValue) return current;
      else if (pointX < goalValue) min = current;
      else max = current;
    }
    // Only reached with exactly one point, where min and max both start at 0.
    if (max == min) current = min;//only one point in our dataset
    else if (roundDirection == 0) {//dynamic rounding
      // A tie goes to max because the comparison is strict.
      boolean closerToMin = dataSet.getPointX(max)-goalValue > goalValue-dataSet.getPointX(min);//closer to max or min?
      current = closerToMin ? min : max;//what the user really wants is the point in the dataset closest to the value that
      // they selected, not the point just before the value that they selected
    }
    else current = roundDirection > 0 ? max : min;
    return current;
  }

  public interface Listener {
    /**
     * Data has changed somehow. Computed extents may have changed, a view may have to reorient itself, especially with
     * respect to the normalized data transform.
     */
    void dataChanged();

    /**
     * New detail data is available; time to repaint
     */
    void detailDataChanged();
  }

  /**
   * Tracks a vertical marker in detail coordinates and, once it has snapped, the detail points
   * lying exactly on it.
   */
  public final class Hairline {
    /**
     * Parallel arrays: entry k names set dataSetIndices[k] and point dataIndices[k] within that
     * detail set; both are empty when nothing is snapped.
     */
    private int[] dataIndices = new int[0];
    private int[] dataSetIndices = new int[0];
    private float position;//in detail data coordinates

    public int getNumValues() {
      return dataIndices.length;
    }

    public int getPointDataSetIndex(int index) {
      return dataSetIndices[index];
    }

    public int getPointDatumIndex(int index) {
      return dataIndices[index];
    }

    public float getPosition() {
      return position;
    }

    /**
     * Places the marker freely and forgets any snapped points.
     */
    public void setPosition(float hairlinePosition) {
      this.position = hairlinePosition;
      this.dataIndices = new int[0];
      this.dataSetIndices = new int[0];
    }

    /**
     * If the nearest data x is inside the visible window, the marker moves onto it; otherwise only
     * the raw position is stored and the previous point lists are kept.
     */
    public void setPositionToDataNear(float hairlinePosition) {
      this.position = hairlinePosition;
      snapToData();
    }

    private void snapToData() {
      // First pass finds the nearest x over all non-empty detail sets, compared by squared
      // distance.
      float closestDiffSquared = Float.POSITIVE_INFINITY, closestValue = Float.NEGATIVE_INFINITY;
      float goal = position;
      for(int i = 0; i < detailDataSets.length; i++) {
        DataSet dataSet = detailDataSets[i];
        if (dataSet.getNumPoints() != 0) {
          int closestIndex = binarySearch(dataSet, goal);
          float localClosestValue = dataSet.getPointX(closestIndex);
          float diff = localClosestValue - goal;
          float diffSquared = diff * diff;
          if (diffSquared < closestDiffSquared) {
            closestDiffSquared = diffSquared;
            closestValue = localClosestValue;
          }
        }
      }

      // Only an x within the visible -1 to +1 detail range is accepted; with no points at all
      // closestValue stays at negative infinity and also returns here.
      if (closestValue > +1 || closestValue < -1) return;
      this.position = closestValue;
      J2meIntArrayList newDataSetIndices = new J2meIntArrayList(detailDataSets.length);
      J2meIntArrayList newDataIndices = new J2meIntArrayList(detailDataSets.length);
      // Second pass: each set with a point at exactly that x contributes it, plus its equal-x
      // neighbours on both sides, so duplicate x values are all reported. Sets whose nearest x
      // differs are skipped.
      for(int i = 0; i < detailDataSets.length; i++) {
        DataSet dataSet = detailDataSets[i];
        if (dataSet.getNumPoints() == 0) continue;
        int closestIndex = binarySearch(dataSet, closestValue);
        if (dataSet.getPointX(closestIndex) != closestValue) continue;
        newDataSetIndices.add(i); newDataIndices.add(closestIndex);
        for(int j = closestIndex+1; j < dataSet.getNumPoints() && dataSet.getPointX(j) == closestValue; ) {
          newDataSetIndices.add(i); newDataIndices.add(j++);
        }
        for(int j = closestIndex-1; j >= 0 && dataSet.getPointX(j) == closestValue; ) {
          newDataSetIndices.add(i); newDataIndices.add(j--);
        }
      }
      this.dataSetIndices = newDataSetIndices.toArray();
      this.dataIndices = newDataIndices.toArray();
    }
  }//innerclass Hairline

  /**
   * Common read view over one data set, with points indexed in ascending x order in both
   * implementations.
   */
  public interface DataSet {

    String getLabel();

    int getNumPoints();

    float getPointX(int index);//in DataSets, getPointX and getPointY are returned in crosshair space (not data space)

    float getPointY(int index);

    String getPointXLabel(int index);

    String getPointYLabel(int index);

    float getYValueForX(float xValue);

    /**
     * Both fill methods copy points from bufferStartIndex onward, as x values only or as
     * interleaved x,y pairs, and return how many points were written.
     */
    int fillBufferXs(float[] dataBuffer, int bufferStartIndex);

    int fillBufferXYs(float[] dataBuffer, int bufferStartIndex);

    float getLeftX();//in DataSets, getRightX and getLeftX are returned in crosshair space (not data space)

    float getRightX();
  }

  /**
   * Exposes a source set in x-sorted order and maps each coordinate through
   * dataToNormDataTransform when read, so values follow the current transform.
   */
  private final class OverviewDataSet implements DataSet {
    private final LineChartData.DataSet data;
    private final int[] indexMap;//index map in the order of data.

    public OverviewDataSet(LineChartData.DataSet data, int[] indexMap) {
      if (data == null || indexMap== null) throw new IllegalArgumentException();
      this.data = data;
      this.indexMap = indexMap;
    }

    public String getLabel() {
      return data.getLabel();
    }

    public int getNumPoints() {
      return data.getNumPoints();
    }

    public float getPointX(int index) {
      index = indexMap[index];
      return dataToNormDataTransform.transformX(data.getPointX(index));
    }

    public float getPointY(int index) {
      index = indexMap[index];
      return dataToNormDataTransform.transformY(data.getPointY(index));
    }

    public String getPointXLabel(int index) {
      index = indexMap[index];
      return data.getPointXLabel(index);
    }

    public String getPointYLabel(int index) {
      index = indexMap[index];
      return data.getPointYLabel(index);
    }

    /**
     * Linear interpolation between the pair bracketing xValue, found by rounding down; at the last
     * point the final pair is used, and an x beyond either end is extrapolated from the end pair.
     * Example: points (0, 0) and (2, 4) give slope 2, so x = 1 yields 2.
     */
    public float getYValueForX(float xValue) {
      int lowIndex = LineChartUiModel.this.binarySearchStaticRounding(this, xValue, false);
      if (lowIndex == getNumPoints()-1) lowIndex--;
      float lowX = getPointX(lowIndex), highX = getPointX(lowIndex + 1);
      float lowY = getPointY(lowIndex), highY = getPointY(lowIndex + 1);
      float dx = highX - lowX, dy = highY - lowY;
      float m = dy / dx;
      float ret = (xValue - lowX) * m + lowY;
      return ret;
    }

    public int fillBufferXs(float[] dataBuffer, int bufferStartIndex) {
      // Capacity is the buffer length, clamped to the end of the set; a 4-slot buffer starting at
      // index 8 in a 10-point set copies 2 points.
      int endIndex = dataBuffer.length + bufferStartIndex;
      if (endIndex > data.getNumPoints()) endIndex = data.getNumPoints();
      for(int i = bufferStartIndex; i < endIndex; i++) {
        int index = indexMap[i];
        dataBuffer[i-bufferStartIndex] = data.getPointX(index);
      }
      int length = endIndex - bufferStartIndex;
      // Raw values are copied first and then normalized in place in one pass.
      dataToNormDataTransform.transformXs(dataBuffer, dataBuffer, length);
      return length;
    }

    public int fillBufferXYs(float[] dataBuffer, int bufferStartIndex) {
      // Each point takes two slots, so the buffer holds half its length in points.
      int endIndex = dataBuffer.length / 2 + bufferStartIndex;
      if (endIndex > data.getNumPoints()) endIndex = data.getNumPoints();
      for(int i = bufferStartIndex; i < endIndex; i++) {
        int baseIndex = (i-bufferStartIndex)*2;
        int index = indexMap[i];
        dataBuffer[baseIndex+0] = data.getPointX(index);
        dataBuffer[baseIndex+1] = data.getPointY(index);
      }
      int length = endIndex - bufferStartIndex;
      dataToNormDataTransform.transformXYs(dataBuffer, dataBuffer, length);
      return length;
    }

    /**
     * The overview always spans the whole normalized range.
     */
    public float getLeftX() {
      return -1;
    }

    public float getRightX() {
      return +1;
    }
  }//private class OverviewDataSet

  /**
   * A window onto an overview set: overview points startIndex through startIndex + length - 1,
   * re-mapped through normDataToDetailDataTransform.
   */
  private final class DetailDataSet implements DataSet {
    private final OverviewDataSet data;
    /**
     * After update, startIndex is -1 with length 0 when the window misses every point.
     */
    private int startIndex = -1, length = -1;

    public DetailDataSet(OverviewDataSet data) {
      if (data == null) throw new IllegalArgumentException();
      this.data = data;
      update();
    }

    public String getLabel() {
      return data.getLabel();
    }

    public int getNumPoints() {
      return length;
    }

    public float getPointX(int index) {
      return normDataToDetailDataTransform.transformX(data.getPointX(startIndex + index));
    }

    public float getPointY(int index) {
      return normDataToDetailDataTransform.transformY(data.getPointY(startIndex + index));
    }

    public String getPointXLabel(int index) {
      return data.getPointXLabel(startIndex + index);
    }

    public String getPointYLabel(int index) {
      return data.getPointYLabel(startIndex + index);
    }

    /**
     * Finds the window's edges in normalized space, rounds the left edge down and the right edge
     * up, so the kept points reach past both borders. Example: overview points -1, -0.5, 0, 0.5, 1
     * and a window from -0.25 to 0.25 give startIndex 1 and length 3.
     */
    private void update() {
      int newStartIndex = 0, newLength = 0;
      int numPoints = data.getNumPoints();
      // A single point is always kept whatever the window, and an empty set keeps length 0.
      if (normDataToDetailDataTransform != null && numPoints > 1) {
        float normMinValue = normDataToDetailDataTransform.inverseTransformX(-1);
        newStartIndex = LineChartUiModel.this.binarySearchStaticRounding(data, normMinValue, false);
        float normMaxValue = normDataToDetailDataTransform.inverseTransformX(+1);
        int newEndIndex = LineChartUiModel.this.binarySearchStaticRounding(data, normMaxValue, true);
        // The window lies wholly left or right of the data, so nothing is visible.
        if (data.getPointX(newEndIndex) < normMinValue || data.getPointX(newStartIndex) > normMaxValue) {
          newStartIndex = -1;
          newLength = 0;
        }
        else newLength = newEndIndex - newStartIndex + 1;
      }
      else if (numPoints == 1) newLength = 1;
      if (newStartIndex != startIndex || newLength != length) {
        startIndex = newStartIndex;
        length = newLength;
      }
    }

    /**
     * Same interpolation as the overview, but in detail coordinates.
     */
    public float getYValueForX(float xValue) {
      int lowIndex = LineChartUiModel.this.binarySearchStaticRounding(this, xValue, false);
      if (lowIndex == getNumPoints()-1) lowIndex--;//use last two points instead of crashing
      float lowX = getPointX(lowIndex), highX = getPointX(lowIndex + 1);
      float lowY = getPointY(lowIndex), highY = getPointY(lowIndex + 1);
      float dx = highX - lowX, dy = highY - lowY;
      float m = dy / dx;
      float ret = (xValue - lowX) * m + lowY;
      return ret;
    }

    public int fillBufferXs(float[] dataBuffer, int bufferStartIndex) {
      // Reads the overview from startIndex + bufferStartIndex, then maps the normalized values
      // into detail coordinates; the count is bounded by the buffer and the overview's end, not by
      // length.
      int length = data.fillBufferXs(dataBuffer, startIndex + bufferStartIndex);
      normDataToDetailDataTransform.transformXs(dataBuffer, dataBuffer, length);
      return length;
    }

    public int fillBufferXYs(float[] dataBuffer, int bufferStartIndex) {
      int length = data.fillBufferXYs(dataBuffer, startIndex + bufferStartIndex);
      normDataToDetailDataTransform.transformXYs(dataBuffer, dataBuffer, length);
      return length;
    }

    /**
     * Returned in normalized space as the overview x that maps to the window's left edge.
     */
    public float getLeftX() {
      return normDataToDetailDataTransform.inverseTransformX(-1);
    }

    public float getRightX() {
      return normDataToDetailDataTransform.inverseTransformX(+1);
    }
  }//private class DetailDataSet

  /**
   * Sort key pairing a raw x value with its source index; compares by x only, so equal x values
   * compare as 0.
   */
  private final class ArrayKey implements J2meCollectionUtils.J2meComparable {
    private final float value;
    private final int index;
    
    public ArrayKey(int index, float value) {
      this.index = index;
      this.value = value;
    }

    public int compareTo(Object other) {
      ArrayKey otherKey = (ArrayKey) other;
      return value == otherKey.getValue() ? 0 : value > otherKey.getValue() ? 1 : -1;
    }

    public int getIndex() {
      return index;
    }

    private float getValue() {
      return value;
    }

  }


}//public class LineChartUiModel
