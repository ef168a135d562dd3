package com.raltelin.up.ua.common.chart.line.ui.scroll;

/**
 * Implements direct control of a panel that lies on the data.
 * The user's finger(s) control the panel.
 * 
 * An anchor that ends up too far off the panel is deactivated.
 */
public final class PanelScrollTracker implements ScrollTracker {
   private static final float LOW_THRESHOLD = 0f/2f - 0.2f/2f;
   private static final float HIGH_THRESHOLD = 0f/2f + 0.2f/2f;
   private float lowAnchorOnPanel = 0;
   private float highAnchorOnPanel = 0;
   
   private boolean lowAnchorActive = false;
   private boolean highAnchorActive = false;
   
   private final OneDimensionalViewAreaState state;
   
   /**
    * 
    * @param pinchAndScrollState provides access to current state and requires notifications of actions to be applied.
    */
   public PanelScrollTracker(OneDimensionalViewAreaState pinchAndScrollState) {
      if (pinchAndScrollState == null) {
         throw new IllegalArgumentException();
      }
      state = pinchAndScrollState; 
   }
   
   // lower limit for twice a position on the panel, with a margin scaled by the width
   private float getLowBoundary(float width)
   {
      // A panel position p lies on the panel when 2p is in [-1, 1]. The 0.1/width margin amounts
      // to 0.05 position units past either edge at any width: with width 0.5 the bound is -1.2,
      // reached 0.05 left of the left edge. Width must be nonzero.
      return -0.1f / width - 1.0f;
   }
   
   // upper limit for twice a position on the panel, with a margin scaled by the width
   private float getHighBoundary(float width)
   {
      return 0.1f / width + 1.0f;
   }
   
   @Override
   public void startDrag(long time, float position) {
      final float width = state.getWidth();
      // This is the fraction of the width measured from the center; -0.5 and 0.5 are the panel's
      // edges.
      final float positionOnPanel = (position - state.getCenter()) / width;
      
      // Presses beyond the margin are ignored and leave the anchor inactive.
      if (2*positionOnPanel < getLowBoundary(width) || 2*positionOnPanel > getHighBoundary(width))
      {
         return;
      }
      
      lowAnchorOnPanel = positionOnPanel;
      lowAnchorActive = true;
   }
   
   @Override
   public void dragChanged(long time, float position) {
      
      // a drag may follow a pinch, so we auto-transition to drag mode
      if (highAnchorActive)
      {
         lowAnchorActive = true;
         highAnchorActive = false;
         // The high finger's panel position becomes the drag anchor.
         lowAnchorOnPanel = highAnchorOnPanel;
      }
      
      // if there's no active anchor at all, we do a sloppy version of starting a drag
      if (!lowAnchorActive) {
         // startDrag may reject the position, so each move retries it; a finger sliding onto the
         // panel picks the panel up.
         startDrag(time, position);
         return;
      }
      
      // cache some values; they won't change during a drag
      final float width = state.getWidth();
      final float eq = state.getEqualityThreshold();
      // These bounds on the center keep the whole panel inside the dataspace.
      final float minp = state.getMinPosition() + width/2;
      final float maxp = state.getMaxPosition() - width/2;
      
      // update view position so that the anchor remains under finger
      final float centerSolution = position - lowAnchorOnPanel*width;
      
      final float usedCenter;
      // now we figure out where the center of the view should be
      // if it would put the view out of bounds, clamp to the boundary and re-anchor
      if (centerSolution < minp) {
         usedCenter = minp;
      }
      else if (centerSolution > maxp) {
         usedCenter = maxp;
      }
      else {
         // When the center is not clamped, the anchor keeps its panel position exactly.
         state.setCenter(centerSolution);
         return;
      }
      
      // When clamped, the finger lies at a different panel position. Past the margin the anchor is
      // dropped; otherwise it moves there, unless the shift is within the threshold.
      final float centerSolutionDiff = ((position - usedCenter) / width) - lowAnchorOnPanel;
      if (centerSolutionDiff*centerSolutionDiff > eq) {
         final float pos_on_panel = (position - usedCenter) / width;
         
         // if the position is too far off the panel, deactivate the anchor;
         // any further attempts to use it need release and re-press
         if (2*pos_on_panel > getHighBoundary(width) || 2*pos_on_panel < getLowBoundary(width)) {
            lowAnchorActive = false;
         }
         else {
            lowAnchorOnPanel = pos_on_panel;
         }
      }
      
      state.setCenter(usedCenter);
   }
   
   @Override
   public void endDrag(long time) {
      lowAnchorActive = false;
      highAnchorActive = false;
   }
   
   @Override
   public void startPinch(long time, float s, float e) {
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
      
      final float center = state.getCenter();
      final float width = state.getWidth();
      
      // positions on assumed panel where fingers were pressed
      final float startPosOnPanel = (startPos - center) / width;
      final float endPosOnPanel = (endPos - center) / width;
      
      final float ll_boundary = getLowBoundary(width);
      final float ul_boundary = getHighBoundary(width);
      
      // Each finger is checked against the margin for the current width. With only one finger
      // valid, a drag on that finger runs instead, and an anchor still active from an earlier drag
      // is kept rather than restarted.
      final boolean s_invalid = 2*startPosOnPanel < ll_boundary || 2*startPosOnPanel > ul_boundary;
      final boolean e_invalid = 2*endPosOnPanel < ll_boundary || 2*endPosOnPanel > ul_boundary;
      
      // both would be bad
      if (s_invalid && e_invalid) {
         // abort
         return;
      }
      else if (s_invalid){
         // redux with just e
         dragChanged(time, endPos);
         return;
      }
      else if (e_invalid) {
         // redux with just s
         dragChanged(time, startPos);
         return;
      }
      
      lowAnchorOnPanel = startPosOnPanel;
      highAnchorOnPanel = endPosOnPanel;
      
      lowAnchorActive = true;
      highAnchorActive = true;
   }
   
   @Override
   public void pinchChanged(final long time, final float s, final float e) {
      
      // if we don't have an active pinch, start a new pinch
      if (!lowAnchorActive || !highAnchorActive) {
         // With either anchor inactive, including one dropped below, the next move re-runs
         // startPinch with both fingers.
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
      final float minWidth = state.getMinWidth();
      final float eq = state.getEqualityThreshold();
      final float maxWidth = state.getMaxWidth();
      
      // the new width is current pinch width divided by the distance between the anchors on the panel
      float usedWidth = (endPos - startPos) / (highAnchorOnPanel-lowAnchorOnPanel);
      
      // if the new width is a larger than the maximum allowed or allowed at this point, clip to max
      final float distToRight = (maxp - center)*2;
      // These are doubled because usedWidth here is a full width, which may not exceed twice the
      // current center's distance to the nearer edge. For example, fingers 0.4 apart over anchors
      // at -0.25 and 0.25 give a width of 0.4 / 0.5 = 0.8.
      final float distToLeft = (center - minp)*2;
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
      
      final float leftAnchorOnNew = lowAnchorOnPanel*usedWidth;
      final float rightAnchorOnNew = highAnchorOnPanel*usedWidth;
      float usedCenter;
      
      // first we try to keep the left point anchored as it was previously
      final float centerSolution = startPos - leftAnchorOnNew;
      
      // if there's no satisfactory center solution, then we anchor on the right instead
      final float minCenter = minp + usedWidth/2;
      // Uses usedWidth/2 here because the width is a full width, unlike the half width in
      // DataScrollTracker.
      final float maxCenter = maxp - usedWidth/2;
      
      if (centerSolution < minCenter || centerSolution > maxCenter) {
         final float rightSolution = endPos - rightAnchorOnNew; 
         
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
      
      // These margins use the new width, since the anchors are checked against the resized panel.
      final float ll = getLowBoundary(usedWidth);
      final float ul = getHighBoundary(usedWidth);
      
      // given the center, we check both anchors to make sure they are where we expect them to be
      final float left_pos_on_panel = (startPos - usedCenter) / usedWidth;
      
      // if the change of anchor location is too tiny, we consider these points the same and keep our anchor there
      if ((left_pos_on_panel-lowAnchorOnPanel)*(left_pos_on_panel-lowAnchorOnPanel) > eq) {
         // if the left's new position is too far off the panel, deactivate the anchor;
         // any further attempts to use it need release and re-press
         if (2*left_pos_on_panel > ul || 2*left_pos_on_panel < ll) {
            lowAnchorActive = false;
         }
         else {
            lowAnchorOnPanel = left_pos_on_panel;
         }
      }
      
      final float right_pos_on_panel = (endPos - usedCenter) / usedWidth;
      
      // if the change of anchor location is too tiny, we consider these points the same and keep our anchor there
      if ((right_pos_on_panel-highAnchorOnPanel)*(right_pos_on_panel-highAnchorOnPanel) > eq) {
         // if the right's new position is too far off the panel, deactivate the anchor;
         // any further attempts to use it need release and re-press
         if (2*right_pos_on_panel > ul || 2*right_pos_on_panel < ll) {
            highAnchorActive = false;
         }
         else {
            highAnchorOnPanel = right_pos_on_panel;
         }
      }
      
      state.setCenter(usedCenter);
      // Stored without doubling, since usedWidth is already the full width.
      state.setWidth(usedWidth);
   }
   
   @Override
   public void endPinch(long time) {
      lowAnchorActive = false;
      highAnchorActive = false;
   }
   
}
