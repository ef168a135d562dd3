package com.raltelin.up.ua.common.chart.line.ui.scroll;

/**
 * This interface resembles the pinch and scroll tracking part of a larger state machine.
 * Within that larger state machine, implementations of this interface manage the anchor behaviour for panning and pinching.
 * The larger state machine handles the actual detection of touches and movements by invoking the implementing
 * methods as necessary.
 * 
 * Implementations provide differing styles of pinch and scroll anchoring.
 */
public interface ScrollTracker {
   
   /**
    * One finger started a drag at position s.
    * 
    * @param time time of the action.
    * @param s initial location of action, positional range normalised to a range of [-1, 1] for entire data space.
    */
   void startDrag(long time, float s);
   
   /**
    * One finger moved from the start of drag to another position s in a continuous action that has not ended yet. This finger started dragging previously.
    * 
    * @param time time of the action.
    * @param s location of current position for this, the continuous action, positional range normalised to a range of [-1, 1] for entire data space.
    */
   void dragChanged(long time, float s);
   
   /**
    * One finger which started a drag is no longer being pressed in the service of a continuous action.
    * 
    * @param time time of the action.
    */
   void endDrag(long time);
   
   /**
    * Two fingers started a pinch at the positions s and e.
    * 
    * @param time time of the action.
    * @param s initial location of action, positional range normalised to a range of [-1, 1] for entire data space.
    * @param e initial location of action, positional range normalised to a range of [-1, 1] for entire data space.
    */
   void startPinch(long time, float s, float e);
   
   /**
    * Two fingers moved from pinch start locations to another set of positions in a continuous action that has not ended yet.
    * 
    * @param time time of the action.
    * @param s location of current position for this, the continuous action, positional range normalised to a range of [-1, 1] for entire data space.
    * @param e location of current position for this, the continuous action, positional range normalised to a range of [-1, 1] for entire data space.
    */
   void pinchChanged(long time, float s, float e);
   
   /**
    * Two fingers which started a pinch are no longer being pressed in the service of a continuous action.
    * 
    * @param time time of the action.
    */
   void endPinch(long time);
}
