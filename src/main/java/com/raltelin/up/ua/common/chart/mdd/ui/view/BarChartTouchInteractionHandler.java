package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaTouchEventHistory;

/**
 * <p>
 * Handles touch interaction with a bar chart. Bar charts scroll horizontally
 * and "bounce off" the scroll limits when dragged beyond them.
 * </p>
 * 
 * <p>
 * Scroll positions are tracked as if the user could always drag before the
 * first bar or beyond the last bar; positions outside the range 0 to the
 * maximum scroll position are brought back with a spring bounce.
 * </p>
 * 
 * state transition diagram:
 * <ul>
 * <li>START: IdleState</li>
 * <li>IdleState on touch -> FingerFollowingWithinRangeState or
 * FingerFollowingOutsideRangeState depending on whether the chart is within
 * its scroll limits</li>
 * <li>FingerFollowingWithinRangeState: finger moves outside the scroll limits
 * -> FingerFollowingOutsideRangeState</li>
 * <li>FingerFollowingOutsideRangeState: finger moves back within the scroll
 * limits -> FingerFollowingWithinRangeState</li>
 * <li>any finger following state: finger up -> InertialScrollState if within
 * the scroll limits, otherwise SpringBounceState</li>
 * <li>SpringBounceState -> IdleState: animation completed; finger touch ->
 * finger following state</li>
 * <li>InertialScrollState -> IdleState: animation completed or too little
 * velocity to slide; finger touch -> finger following state</li>
 * </ul>
 */
final class BarChartTouchInteractionHandler {

    //------------------------------------------------------------------------------------------------
    /**
     * Callbacks to the view that displays the chart.
     */
    public static interface Controls {
        public void setChartAnimation(MddBarChartScreenModel barChartModel, Animation animation);
        public Animation.Context getAnimationContext();
        public BarChartScrollState getChartScrollState(MddBarChartScreenModel barChartModel);
        public void redraw();
    }
    
    /** Keeps the scroll state in sync with the last rendered chart. */
    private final class BarChartRenderListener implements AbstractChartRenderer.Listener {
        @Override
        public void chartRendered() {
            lastRenderState = barChartRenderer.getLastRenderStateIfAny();
            chartScrollState.setScrollPosition(lastRenderState.getScrollPosition());
        }
    }
    
    private final MddBarChartScreenModel barChartModel;
    private final BarChartRenderer barChartRenderer;
    private final Controls controls;
    private final BarChartScrollState chartScrollState;
    private final UaTouchEventHistory touchEventHistory;
    
    private State curState;
    private BarChartRenderer.RenderState lastRenderState;
    
    private final State idleState = new IdleState();
    private final FingerFollowingState fingerFollowOutsideState = new FingerFollowingOutsideRangeState();
    private final FingerFollowingState fingerFollowingWithinState = new FingerFollowingWithinRangeState();
    private final State inertialScrollState = new InertialScrollState();
    private final State springBounceState = new SpringBounceState();
    
    public BarChartTouchInteractionHandler(
        MddBarChartScreenModel barChartModel, BarChartRenderer barChartRenderer, Controls controls) {
        if (barChartModel == null || barChartRenderer == null) throw new IllegalArgumentException();
        this.barChartModel = barChartModel;
        this.barChartRenderer = barChartRenderer;
        this.controls = controls;
        
        // Get control of the scroll state from the controls, touch event history.
        chartScrollState = controls.getChartScrollState(barChartModel);
        touchEventHistory = new UaTouchEventHistory();
        
        curState = idleState;
        
        lastRenderState = barChartRenderer.getLastRenderStateIfAny();
        barChartRenderer.setListener(new BarChartRenderListener());
    }
    
    private static interface State {
        public void enterState();
        public void handleDownEvent(int x, int y, long eventTime);
        public void handleMoveEvent(int x, int y, long eventTime);
        public void handleUpEvent(int x, int y, long eventTime);
    }
    
    //------------------------------------------------------------------------------------------------
    public void handleDownEvent(int x, int y, long eventTime) {
        touchEventHistory.handleDownEvent(x, y, eventTime);
        if (isEventWithinChartRect(x, y)) {
            curState.handleDownEvent(x, y, eventTime);
        }
    }
    
    //------------------------------------------------------------------------------------------------
    public void handleMoveEvent(int x, int y, long eventTime) {
        touchEventHistory.handleMoveEvent(x, y, eventTime);
        if (isEventWithinChartRect(x, y)) {
            curState.handleMoveEvent(x, y, eventTime);
        } else {
            curState.handleUpEvent(x, y, eventTime);
        }
    }
    
    //------------------------------------------------------------------------------------------------
    public void handleUpEvent(int x, int y, long eventTime) {
        touchEventHistory.handleUpEvent(x, y, eventTime);
        curState.handleUpEvent(x, y, eventTime);
    }
    
    //------------------------------------------------------------------------------------------------
    private void transitionTo(State nextState) {
        curState = nextState;
        nextState.enterState();
    }
    
    /**
     * Hit test against the bar area of the last render, with both edges inclusive.
     */
    private boolean isEventWithinChartRect(int eventX, int eventY) {
        return eventX >= lastRenderState.getXBarAreaLeft()
            && eventX <= lastRenderState.getXBarAreaRight()
            && eventY >= lastRenderState.getYBarAreaTop()
            && eventY <= lastRenderState.getYBarAreaBottom();
    }
    
    /**
     * In range means 0 to the rendered maximum scroll position, both inclusive. Drags beyond this
     * range are allowed but damped.
     */
    private boolean isChartWithinScrollLimits() {
        int curScrollPos = chartScrollState.getScrollPosition();
        return curScrollPos >= 0 && curScrollPos <= lastRenderState.getMaxScrollPosition();
    }
    
    private int getMaxScrollPosition() {
        return lastRenderState.getMaxScrollPosition();
    }
    
    //------------------------------------------------------------------------------------------------
    private final class IdleState extends NoFingerDownState {
        @Override
        public void enterState() {
        }
     }
    
    //------------------------------------------------------------------------------------------------
    private abstract class NoFingerDownState implements State {
        @Override
        public final void handleMoveEvent(int x, int y, long eventTime) {
            controls.setChartAnimation(barChartModel, null);
            transitionToFingerFollowingState();
        }
        
        @Override
        public final void handleUpEvent(int x, int y, long eventTime){
            // and we are done (if for some reason we are out of chart, whatever)
        }
        
        @Override
        public final void handleDownEvent(int x, int y, long eventTime) {
            // Stop any running bounce or slide so it does not fight the finger.
            controls.setChartAnimation(barChartModel, null);
            transitionToFingerFollowingState();
        }
        
        @Override
        public abstract void enterState();
        
        private final void transitionToFingerFollowingState() {
            transitionTo(isChartWithinScrollLimits() ? fingerFollowingWithinState : fingerFollowOutsideState);
        }
    }
    
    //------------------------------------------------------------------------------------------------
    private abstract class FingerFollowingState implements State {
        
        /** Minimum pixels that must be moved to get a new event. */
        private static final int minDeltaX = 1;
        
        private int lastMoveEventX;
        private int firstMoveEventX;
        private int firstScrollPos;
        private int lastPaintedScrollPos;
        
        @Override
        public final void enterState() {
            // Taken from the touch history, which already holds the event that caused this
            // transition.
            lastPaintedScrollPos = chartScrollState.getScrollPosition();
            lastMoveEventX = touchEventHistory.getMostRecentTouchEventX();
            
            firstMoveEventX = lastMoveEventX;
            firstScrollPos = lastPaintedScrollPos;
        }
        
        /** Should already be in finger down state. No action to be taken. */
        @Override
        public final void handleDownEvent(int x, int y, long eventTime) {
        }
        
        /** 
         * Finger lifted: slide on if within the scroll limits, otherwise
         * bounce back into range.
         */
        @Override
        public final void handleUpEvent(int x, int y, long eventTime) {
            // InertialScrollState may find too little velocity and go straight to idle.
            transitionTo(isChartWithinScrollLimits() ? inertialScrollState : springBounceState);
        }
        
        /**
         * The scroll position moves opposite to the finger: dragging right lowers the scroll
         * position. Redraw and state checks happen only when the position actually changes.
         */
        @Override
        public final void handleMoveEvent(int xTouch, int y, long eventTime) {
            
            // find out how far the pointer moved since the last event
            if (Math.abs(xTouch - lastMoveEventX) > minDeltaX) {
                lastMoveEventX = xTouch;
                
                // compute the new position
                int newScrollPos = computeNewScrollPosition(xTouch);
                if (newScrollPos != lastPaintedScrollPos) {
                    lastPaintedScrollPos = newScrollPos;
                    chartScrollState.setScrollPosition(newScrollPos);
                    controls.redraw();
                    // Runs after the new position is stored, so the range check sees it.
                    checkStateChangeAfterMove();
                }
            }
        }
        
        protected abstract int computeNewScrollPosition(int xMove);
        protected abstract void checkStateChangeAfterMove();
        protected final int getFirstMoveEventX() { return firstMoveEventX; }
        protected final int getFirstScrollPos() { return firstScrollPos; }
    }
    
    //----------------------------------------------------------------------------------------------------
    /**
     * The chart follows the finger one-to-one; leaving the scroll limits
     * switches to the outside range state.
     */
    private final class FingerFollowingWithinRangeState extends FingerFollowingState {

        /**
         * The new position is computed relative to the scroll position and
         * finger position at the start of this state.
         */
        @Override
        protected int computeNewScrollPosition(int xMove) {
            // One-to-one, for example: first scroll position 100, first finger x 50, finger now at
            // 80 gives 100 - 30 = 70.
            return getFirstScrollPos() - (xMove - getFirstMoveEventX());
        }
        
        @Override
        protected void checkStateChangeAfterMove() {
            if (!isChartWithinScrollLimits()) {
                transitionTo(fingerFollowOutsideState);
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------------
    private final class FingerFollowingOutsideRangeState extends FingerFollowingState {
        /** Divisor that dampens the finger movement while scrolled beyond the limits. */
        private static final int SLIPPAGE = 2;
        
        @Override
        protected int computeNewScrollPosition(int xMove) {
            // Half speed beyond the limits. A 30 pixel drag moves the chart 15. Integer division
            // truncates toward zero, so -7 becomes -3.
            return getFirstScrollPos() - ((xMove - getFirstMoveEventX()) / SLIPPAGE);
        }
        
        @Override
        protected void checkStateChangeAfterMove() {
            if (isChartWithinScrollLimits()) {
                transitionTo(fingerFollowingWithinState);
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------------
    private final class SpringBounceState extends NoFingerDownState implements Animation.CompletionListener {
        @Override
        public void enterState() {
            int initialScrollPos = chartScrollState.getScrollPosition();
            
            Animation animation = new BarChartSpringBounceAnimation(
                barChartModel,
                barChartRenderer,
                this,
                controls.getAnimationContext(),
                initialScrollPos,
                getMaxScrollPosition());
            
            // This state is passed as the completion listener, so animationCompleted() fires when
            // the bounce ends.
            controls.setChartAnimation(barChartModel, animation);
        }
        
        @Override
        public void animationCompleted() {
            controls.setChartAnimation(barChartModel, null);
            
            transitionTo(idleState);
        }
    }
    
    //----------------------------------------------------------------------------------------------------
    private final class InertialScrollState extends NoFingerDownState implements Animation.CompletionListener {
        
        private BarChartInertialSlideAimation animationIfAny = null;
        
        @Override
        public void enterState() {
            int initialScrollPos = chartScrollState.getScrollPosition();
            float initialVelocity = touchEventHistory.getHorizontalVelocity();

            // too little velocity for an inertial slide: go straight to idle
            if (Math.abs(initialVelocity) <= 10.0f) {
                transitionTo(idleState);
            } else {
                animationIfAny = new BarChartInertialSlideAimation(
                    barChartModel,
                    barChartRenderer,
                    this,
                    controls.getAnimationContext(),
                    initialScrollPos,
                    getMaxScrollPosition(),
                    initialVelocity);
                
                controls.setChartAnimation(barChartModel, animationIfAny);
            }
        }
        
        @Override
        public void animationCompleted() {
            controls.setChartAnimation(barChartModel, null);
            
            // the slide is over: drop the animation if it still had speed and return to idle
            if (animationIfAny != null && Math.abs(animationIfAny.getVelocity()) > 10.0f) {
                animationIfAny = null;
                transitionTo(idleState);
            }  else {
                transitionTo(idleState);
            }
        }
    }
}
