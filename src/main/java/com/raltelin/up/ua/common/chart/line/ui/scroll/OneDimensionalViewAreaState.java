package com.raltelin.up.ua.common.chart.line.ui.scroll;

/**
 * Describes the view area that Pinch and Scroll trackers operate on.
 */
public final class OneDimensionalViewAreaState {
   
   // the maximum width the view can go is the entire dataspace
   private static final float MAX_WIDTH = 2.0f;
      
   // the minimum width the view can go
   private static final float MIN_WIDTH = 0.0001f;
   
   // dataspace starts from -1 to 1
   private static final float MIN_POSITION = -1.0f;
   
   // dataspace starts from -1 to 1
   private static final float MAX_POSITION = 1.0f;
   
   // values within an small difference of one another are considered equal
   // this is compared against the squared difference of two values
   private static final float EQUALITY_THRESHOLD = 0.0001f;
   
   private float center = 0;
   /**
    * The initial view covers the whole dataspace: center 0 and width 2 span -1 to 1.
    */
   private float width = 2;
   
   public OneDimensionalViewAreaState() {
      // nothing to do
   }

   
   /**
    * @param time time of the request.
    * @return center position of view. Returns are only required to be valid for the time being.
    * Any access at another point in time require a new call to this method.
    */
   public float getCenter(long time) {
      // The time is ignored and the stored value is returned.
      return center;
   }
   
   /**
    * @param position next center position of view.
    */
   public void setCenter(float position) {
      // There is no clamping here; the trackers keep the center and width within the dataspace
      // bounds before setting them.
      center = position;
   }
   
   /**
    * @param time time of the request.
    * @return width of view in dataspace units.
    */
   public float getWidth(long time) {
      return width;
   }
   
   /**
    * @param width next width of view.
    */
   public void setWidth(float width) {
      this.width = width;
   }
   
   public float getWidth() {
      // Passes 0 as the time, which getWidth(long) ignores.
      return getWidth(0);
   }
   
   public float getCenter() {
      return getCenter(0);
   }
   
   /**
    * @return the MAX_WIDTH, which is the width of the entire dataspace.
    */
   public float getMaxWidth() {
      return MAX_WIDTH;
   }
   
   /**
    * @return the MIN_WIDTH which is the smallest allowable width for the view.
    */
   public float getMinWidth() {
      return MIN_WIDTH;
   }
   
   /**
    * @return the start of the dataspace.
    */
   public float getMinPosition() {
      return MIN_POSITION;
   }
   
   /**
    * @return the end of the dataspace.
    */
   public float getMaxPosition() {
      return MAX_POSITION;
   }
   
   /**
    * @return the threshold below which differences between two positions are ignored.
    * The value represents the **squared** difference of those two positions.
    */
   public float getEqualityThreshold() {
      // The threshold is squared, so 0.0001 ignores position differences up to 0.01.
      return EQUALITY_THRESHOLD;
   }
   
}
