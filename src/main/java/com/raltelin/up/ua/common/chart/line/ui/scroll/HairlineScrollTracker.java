package com.raltelin.up.ua.common.chart.line.ui.scroll;

/**
 * Implements direct control of a hairline that lies on the data.
 * If a pinch is attempted, the hairline follows the first finger's position.
 * There is no actual "zooming" in or out on the data.
 */
public final class HairlineScrollTracker implements ScrollTracker {
   private float anchorOnPanel = 0;
   
   private boolean anchorActive = false;
   
   private final OneDimensionalViewAreaState state;
   
   /**
    * 
    * @param pinchAndScrollState provides access to current state and requires notifications of actions to be applied.
    */
   public HairlineScrollTracker(OneDimensionalViewAreaState pinchAndScrollState) {
      if (pinchAndScrollState == null) {
         throw new IllegalArgumentException();
      }
      state = pinchAndScrollState; 
   }
   
   @Override
   public void startDrag(long time, float position) {
      // This is the finger's offset from the center, not scaled by width, so the hairline moves
      // one-for-one with the finger.
      final float positionOnPanel = position - state.getCenter();
      
      anchorOnPanel = positionOnPanel;
      anchorActive = true;
   }
   
   @Override
   public void dragChanged(long time, float position) {
      
      // if there's no active anchor at all, we do a sloppy version of starting a drag
      if (!anchorActive) {
         startDrag(time, position);
         return;
      }
      
      // cache some rarely-changing values
      final float eq = state.getEqualityThreshold();
      final float minp = state.getMinPosition();
      final float maxp = state.getMaxPosition();
      
      // update view position so that line remains under finger
      final float centerSolution = position - anchorOnPanel;
      
      // The center itself is limited to the dataspace, with no margin for width. A center already
      // past the maximum keeps following the finger; the lower bound has no such exception.
      final float usedCenter;
      // now we figure out where the center of the view should be
      // if it would put the view out of bounds, clamp to the boundary and re-anchor
      if (centerSolution < minp) {
         usedCenter = minp;
      }
      else if (centerSolution > maxp) {
         if (state.getCenter() <= maxp) {
            usedCenter = maxp;
         }
         else {
            state.setCenter(centerSolution);
            return;
         }
      }
      else {
         state.setCenter(centerSolution);
         return;
      }
      
      // Re-anchor to the finger's offset from the clamped center when it moved by more than the
      // threshold.
      final float actualCenterSolution = position - usedCenter;
      final float actualAnchorDiff = actualCenterSolution - anchorOnPanel;
      if (actualAnchorDiff*actualAnchorDiff > eq) {
         anchorOnPanel = actualCenterSolution;
      }
      
      state.setCenter(usedCenter);
   }
   
   @Override
   public void endDrag(long time) {
      anchorActive = false;
   }
   
   @Override
   public void startPinch(long time, float s, float e) {
      // Only the first position is used; e is ignored and is not sorted against s.
      startDrag(time, s);
   }
   
   @Override
   public void pinchChanged(final long time, final float s, final float e) {
      dragChanged(time, s);
   }
   
   @Override
   public void endPinch(long time) {
      endDrag(time);
   }
   
}
