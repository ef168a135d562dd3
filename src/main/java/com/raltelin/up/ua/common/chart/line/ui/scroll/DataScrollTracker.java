package com.raltelin.up.ua.common.chart.line.ui.scroll;

/**
 * Implements direct control of the point on the data that the user is looking at.
 * Anchors are kept in data space, so the data under the user's finger(s) follows the finger(s).
 */
public final class DataScrollTracker implements ScrollTracker {
   private float leftAnchorOnData = 0;
   private float rightAnchorOnData = 0;
   
   private boolean leftAnchorActive = false;
   private boolean rightAnchorActive = false;
   
   private final OneDimensionalViewAreaState state;
   
   /**
    * 
    * @param pinchAndScrollState provides access to current state and requires notifications of actions to be applied.
    */
   public DataScrollTracker(OneDimensionalViewAreaState pinchAndScrollState) {
      if (pinchAndScrollState == null) {
         throw new IllegalArgumentException();
      }
      state = pinchAndScrollState; 
   }
   
   @Override
   public void startDrag(long time, float position) {
      // Maps a view-relative position to data: -1 is the view's left edge and 1 its right. With
      // width 1 and center 0.5, position -1 gives 0 and position 1 gives 1.
      leftAnchorOnData = (state.getWidth() / 2) * (position) + state.getCenter(); 
      leftAnchorActive = true;
   }
   
   @Override
   public void dragChanged(long time, float position) {
      
      // a drag may follow a pinch, so we auto-transition to drag mode
      if (rightAnchorActive) {
         // The data point held by the right finger becomes the drag anchor.
         leftAnchorActive = true;
         rightAnchorActive = false;
         leftAnchorOnData = rightAnchorOnData;
      }
      
      // if there's no active anchor at all, we do a sloppy version of starting a drag
      if (!leftAnchorActive) {
         startDrag(time, position);
         return;
      }
      
      // cheaply cache some values; they won't change during a drag
      final float eq = state.getEqualityThreshold();
      final float hwidth = (state.getWidth() / 2);
      // These bounds on the center keep the whole view inside the dataspace; a width of 0.5 allows
      // centers from -0.75 to 0.75.
      final float minp = state.getMinPosition() + hwidth;
      final float maxp = state.getMaxPosition() - hwidth;
      
      // This is the center that puts the anchored data point back under the finger.
      final float leftAnchorAtNewPosition = leftAnchorOnData - position*hwidth;
      
      float usedCenter;
      // now we figure out where the center of the view should be
      if (leftAnchorAtNewPosition < minp) {
         usedCenter = minp;
      }
      else if (leftAnchorAtNewPosition > maxp) {
         usedCenter = maxp;
      }
      else {
         usedCenter = leftAnchorAtNewPosition;
      }
      
      // After clamping, the finger sits over a different data point. Re-anchor to it so reversing
      // direction moves the view at once. Shifts up to 0.01 (squared, within the threshold) keep
      // the old anchor.
      final float unusedLeftAnchor = usedCenter + position*hwidth;
      final float leftAnchorDiff = unusedLeftAnchor - leftAnchorOnData;
      if (leftAnchorDiff*leftAnchorDiff > eq) {
         leftAnchorOnData = unusedLeftAnchor;
      }
      
      state.setCenter(usedCenter);
   }
   
   @Override
   public void endDrag(long time) {
      leftAnchorActive = false;
      rightAnchorActive = false;
   }
   
   @Override
   public void startPinch(long time, float s, float e) {
      final float startPos;
      final float endPos;
      // Anchors are paired with fingers by order, not identity: the left anchor always takes the
      // smaller position.
      if (s < e) {
         startPos = s;
         endPos = e;
      }
      else {
         startPos = e;
         endPos = s;
      }
      
      final float hwidth = (state.getWidth() / 2);
      final float center = state.getCenter();
      
      leftAnchorOnData = startPos*hwidth + center;
      rightAnchorOnData = endPos*hwidth + center;
      leftAnchorActive = true;
      rightAnchorActive = true;
   }
   
   @Override
   public void pinchChanged(final long time, final float s, final float e) {
      
      // if we don't have an active pinch, start a new pinch
      if (!leftAnchorActive || !rightAnchorActive) {
         startPinch(time, s, e);
         return;
      }
      
      // order start and end positions
      final float startPos;
      final float endPos;
      if (s < e) {
         startPos = s;
         endPos = e;
      }
      else {
         startPos = e;
         endPos = s;
      } 
      
      // cache rarely-changing values
      final float center = state.getCenter();
      final float minp = state.getMinPosition();
      final float maxp = state.getMaxPosition();
      final float eq = state.getEqualityThreshold();
      // These are half widths, like usedWidth below: 1 and 0.00005.
      final float maxWidth = state.getMaxWidth()/2;
      final float minWidth = state.getMinWidth()/2;
      
      final float leftPanel = leftAnchorOnData;
      final float rightPanel = rightAnchorOnData;
      
      // the new width is the distance between the anchors divided by current pinch width
      float usedWidth = (rightPanel - leftPanel)
                      / (endPos - startPos);
      
      // if the new width is a larger than the maximum allowed or allowed at this point, clip to max
      final float distToRight = (maxp - center);
      final float distToLeft = (center - minp);
      // The half width may not exceed the current center's distance to the nearer dataspace edge;
      // at center 0.5 it is capped at 0.5.
      final float edgeDist = distToRight < distToLeft ? distToRight : distToLeft;
      
      float usedMax = maxWidth;
      if (edgeDist <= maxWidth) {
         usedMax = edgeDist;
      }
      
      // figure out which max to use, and if necessary clip to min
      if (usedWidth > usedMax) {
         usedWidth = usedMax;
      }
      else if (usedWidth < minWidth) {
         usedWidth = minWidth;
      }
      
      final float leftAnchorOnNew = startPos*usedWidth;
      final float rightAnchorOnNew = endPos*usedWidth;
      
      float usedCenter;
      
      // first we try our best to keep the left point anchored as it was previously
      final float centerSolution = leftPanel - leftAnchorOnNew;
      
      // if there's no satisfactory center solution, then we anchor on the right instead
      final float minCenter = minp + usedWidth;
      // usedWidth is a half width, so these bounds keep the resized view inside the dataspace.
      final float maxCenter = maxp - usedWidth;
      
      if (centerSolution < minCenter || centerSolution > maxCenter) {
         final float rightSolution = rightPanel - rightAnchorOnNew;
         
         // if the new center is still in bounds, use it, otherwise anchor on edges as we would with a drag
         if (rightSolution < minCenter) {
            usedCenter = minCenter;
         }
         else if (rightSolution > maxCenter) {
            usedCenter = maxCenter;
         }
         else {
            usedCenter = rightSolution;
         }
      }
      // a good solution exists, use it
      else {
         usedCenter = centerSolution;
      }
      
      // given the center, we check both anchors to make sure they are where we expect them to be
      final float unusedLeftAnchor = usedCenter + leftAnchorOnNew;
      // When the center was clamped, both anchors move to the data now under the fingers, unless
      // the shift is within the equality threshold.
      final float leftAnchorDiff = unusedLeftAnchor - leftPanel;
      if (leftAnchorDiff*leftAnchorDiff > eq) {
         leftAnchorOnData = unusedLeftAnchor;
      }
      
      final float unusedRightAnchor = usedCenter + rightAnchorOnNew;
      final float rightAnchorDiff = unusedRightAnchor - rightPanel;
      if (rightAnchorDiff*rightAnchorDiff > eq) {
         rightAnchorOnData = unusedRightAnchor;
      }
      
      state.setCenter(usedCenter);
      // The stored width is the full width, twice the half width computed here.
      state.setWidth(usedWidth*2);
   }
   
   @Override
   public void endPinch(long time) {
      leftAnchorActive = false;
      rightAnchorActive = false;
   }
   
}
