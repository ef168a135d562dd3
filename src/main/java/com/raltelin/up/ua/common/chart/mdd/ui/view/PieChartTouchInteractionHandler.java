package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.platform.llui.UaTouchEventHistory;

/**
 * Turns touch down, move, up and click events into rotation of one pie chart. It selects the slice
 * that ends up at the target angle and hands offset, snap and spin animations to the controls. The
 * current state moves between stopped, dragging, snapping and spinning.
 */
final class PieChartTouchInteractionHandler {
  public interface Controls {
    Animation.Context getAnimationContext();
    void redraw();
    PieChartRotationState getChartRotationState(MddPieChartScreenModel pieChartModel);
    void setChartAnimation(MddPieChartScreenModel pieChartModel, Animation animationIfAny);
  }

  private static final int STATE__STOPPED = 0;
  private static final int STATE__DRAGGING = 1;
  private static final int STATE__ANIMATING_SNAP = 2;
  private static final int STATE__ANIMATING_SPIN = 3;

  /**
   * Constant angular deceleration used by the spin and click formulas. It is negative, so -2 *
   * D_THETA is positive.
   */
  private static final float D_THETA = -0.005F;
  /**
   * A release speed at or above this magnitude starts a spin. Below it, the chart snaps to the
   * slice under the release angle.
   */
  private static final float U_THETA_MIN = 4F;
  
  private final UaMathUtils mathUtils = Platform.getInstance().getMathUtils();
  private final UaTouchEventHistory touchEventHistory = new UaTouchEventHistory();
  private final MddPieChartScreenModel pieChartModel;
  private final PieChartRenderer pieChartRenderer;
  private final Controls controls;
  private final PieChartRotationState rotationState;
  private final Animation.CompletionListener animationCompletionListener;
  private PieChartRenderingState lastRenderingState;
  private double theta;
  private int currentState;
  private long lastUpEventTime;

  private double theta0, thetaTarget, uTheta;

  public PieChartTouchInteractionHandler(MddPieChartScreenModel pieChartModel,
      PieChartRenderer pieChartRenderer, Controls controls) {
    if (pieChartModel == null || pieChartRenderer == null || controls == null) {
      throw new IllegalArgumentException();
    }
    this.pieChartModel = pieChartModel;
    this.pieChartRenderer = pieChartRenderer;
    this.controls = controls;
    rotationState = controls.getChartRotationState(pieChartModel);
    animationCompletionListener = new PieChartAnimationCompletionListener();
    lastRenderingState = pieChartRenderer.getLastRenderingState();
    theta = 0;
    currentState = STATE__STOPPED;
    // -1 means no up event has been handled yet.
    lastUpEventTime = -1;

    // Keep track of the rendering state after each rendering.
    this.pieChartRenderer.setListener(new PieChartRenderListener());
  }

  /**
   * Copy constructor.
   *
   * @param sourceScroller the source scroller
   */
  public PieChartTouchInteractionHandler(PieChartTouchInteractionHandler sourceScroller) {
    pieChartModel = sourceScroller.pieChartModel;
    pieChartRenderer = sourceScroller.pieChartRenderer;
    controls = sourceScroller.controls;
    rotationState = sourceScroller.rotationState;
    animationCompletionListener = sourceScroller.animationCompletionListener;
    theta = sourceScroller.theta;
    currentState = sourceScroller.currentState;
    lastUpEventTime = sourceScroller.lastUpEventTime;
    lastRenderingState = pieChartRenderer.getLastRenderingState();

    // Keep track of the rendering state after each rendering.
    this.pieChartRenderer.setListener(new PieChartRenderListener());
  }

  public void processDownEvent(int x, int y, long timeMillis) {
    touchEventHistory.handleDownEvent(x, y, timeMillis);
    // With a single slice there is nothing to rotate between, so no offset animation starts. The
    // handler still enters the dragging state.
    if(pieChartModel.getNumSlices() > 1) {
      // Pick up the current rotation and animate the selected slice's offset back to zero.
      theta = rotationState.getRotationAngle();
      PieChartSliceOffsetAnimation offsetAnimation = new PieChartSliceOffsetAnimation(
          animationCompletionListener,
          controls.getAnimationContext(), pieChartModel, pieChartRenderer, rotationState,
          rotationState.getSelectedSliceOffset(), 0, System.currentTimeMillis());
      controls.setChartAnimation(pieChartModel, offsetAnimation);
      controls.redraw();
    }
    currentState = STATE__DRAGGING;
  }

  public void processMoveEvent(int x, int y, long timeMillis) {
    if (currentState == STATE__DRAGGING) {
      // Update pie chart angle based on angle between last position and current position.
      int lastDownPositionX = touchEventHistory.getMostRecentTouchEventX();
      int lastDownPositionY = touchEventHistory.getMostRecentTouchEventY();
      double thetaOffset = getAngleBetweenPoints(lastDownPositionX, lastDownPositionY, x, y);
      if (thetaOffset != 0) {
        // The offset lies in [-180, 180] and theta in [0, 360), so one wrap is enough to bring the
        // sum back into range.
        theta = getPositiveConstrainedAngle(theta + thetaOffset);
      }
    }
    touchEventHistory.handleMoveEvent(x, y, timeMillis);
    if (pieChartModel.getNumSlices() > 1) {
      // Deselect any slice while the user is rotating the chart.
      pieChartModel.setSelectedSliceIndex(-1);
    }
    // The stored rotation is truncated to whole degrees.
    rotationState.setRotationAngle((int) theta);
    controls.redraw();
  }

  public void processUpEvent(int x, int y, long timeMillis) {
    // Nothing to do until the pie chart has been rendered.
    if (lastRenderingState == null) {
      return;
    }

    // If we aren't dragging, we can't start anything meaningful.
    if (currentState != STATE__DRAGGING) {
      return;
    }

    // Compute the point at which we stopped, and the direction for delta-theta.
    theta0 = theta;
    uTheta = touchEventHistory.getAngularVelocity(
        lastRenderingState.getXPieCenter(), lastRenderingState.getYPieCenter());
    boolean isPositiveVelocity = uTheta > 0;

    // Identify where we were when the user let go.
    int nearestSlice = getContainingSlice(theta0);
    // A release angle inside no slice ends handling here, and the state stays dragging.
    if (nearestSlice < 0) {
      return;
    }

    // If we are moving fast enough, start in the spin animation state.
    if (Math.abs(uTheta) >= U_THETA_MIN) {
      // Change states.
      currentState = STATE__ANIMATING_SPIN;

      // Compute the ending angle and find the slice in that position.
      double thetaEnd = getPositiveConstrainedAngle(theta0 + (isPositiveVelocity ? 1 : -1) *
          ((uTheta * uTheta / (-2 * D_THETA)) % 360));
      int endingSlice = getContainingSlice(thetaEnd);
      // An animation starts only if the landing slice differs from the selected one. Otherwise the
      // state is spinning but no animation is set.
      if (endingSlice >= 0 && endingSlice != pieChartModel.getSelectedSliceIndex()) {
        // Compute the theta target position and theta velocity.
        thetaTarget = getPositiveConstrainedAngle(0.5 *
            pieChartModel.getSliceSubtendedAngle(endingSlice) +
            pieChartModel.getSliceStartingAngle(endingSlice));
        // This inverts the stopping-distance formula. It gives the initial speed that comes to
        // rest exactly thetaTarget - theta0 degrees later.
        uTheta = Math.sqrt(-2 * D_THETA * (thetaTarget - theta0));

        // Select the ending slice and start spinning towards it.
        pieChartModel.setSelectedSliceIndex(endingSlice);
        PieChartInertialRotationAnimation rotationAnimation =
            new PieChartInertialRotationAnimation(animationCompletionListener,
                controls.getAnimationContext(), pieChartModel, pieChartRenderer, rotationState,
                lastRenderingState.getOffsetAngle(),
                thetaTarget, uTheta, isPositiveVelocity ? D_THETA : -D_THETA, 
                System.currentTimeMillis());
        controls.setChartAnimation(pieChartModel, rotationAnimation);
        controls.redraw();
      }
    }

    // If we aren't moving fast enough, start in the snap animation state.
    else {
      // Change states.
      currentState = STATE__ANIMATING_SNAP;

      // Compute the target angle and target angle velocity.
      thetaTarget = (int) getPositiveConstrainedAngle(0.5 * 
          pieChartModel.getSliceSubtendedAngle(nearestSlice) +
          pieChartModel.getSliceStartingAngle(nearestSlice));
      uTheta = Math.sqrt(2 * D_THETA * (thetaTarget - theta0));

      // Select the nearest slice and snap to it.
      if (nearestSlice != pieChartModel.getSelectedSliceIndex()) {
        pieChartModel.setSelectedSliceIndex(nearestSlice);

        PieChartSnapToSliceRotationAnimation snapAnimation =
            new PieChartSnapToSliceRotationAnimation(
                animationCompletionListener,
                controls.getAnimationContext(), pieChartModel, pieChartRenderer, rotationState,
                lastRenderingState.getOffsetAngle(), thetaTarget, System.currentTimeMillis());
        controls.setChartAnimation(pieChartModel, snapAnimation);
        controls.redraw();
      }
    }

    lastUpEventTime = timeMillis;
  }

  public void processClickEvent(int x, int y, long timeMillis) {
    // If we have clicked on a label, we've effectively clicked in the wedge that the label
    // represents. Otherwise identify the wedge the user clicked in.
    int targetWedge = pieChartRenderer.getLabelAtPoint(x, y);
    double angle;
    // -1 means no label was hit, so the wedge is found from the click's angle relative to the
    // current rotation.
    if (targetWedge == -1) {
      angle = getPositiveConstrainedAngle(theta - getAngleForPoint(x, y));
      targetWedge = getContainingSlice(angle);
    } else {
      angle = getPositiveConstrainedAngle(
          0.5 * pieChartModel.getSliceSubtendedAngle(targetWedge) +
          pieChartModel.getSliceStartingAngle(targetWedge));
    }
    // Rejects both a click outside every slice (-1) and a label index outside the model's slices.
    if (targetWedge < 0 || targetWedge >= pieChartModel.getNumSlices()) {
      return;
    }

    // Compute the initial theta, theta target position and theta velocity.
    theta0 = theta;
    thetaTarget = getPositiveConstrainedAngle(0.5 * 
        pieChartModel.getSliceSubtendedAngle(targetWedge) +
        pieChartModel.getSliceStartingAngle(targetWedge));
    uTheta = Math.sqrt(-2 * D_THETA * getPositiveConstrainedAngle(thetaTarget - theta0));

    // Select the clicked slice and rotate towards it.
    if (targetWedge != pieChartModel.getSelectedSliceIndex()) {
      pieChartModel.setSelectedSliceIndex(targetWedge);
      PieChartInertialRotationAnimation rotationAnimation =
          new PieChartInertialRotationAnimation(animationCompletionListener,
              controls.getAnimationContext(), pieChartModel, pieChartRenderer, rotationState,
              lastRenderingState.getOffsetAngle(),
              thetaTarget, uTheta, (angle < 180) ? D_THETA : -D_THETA, System.currentTimeMillis());
      controls.setChartAnimation(pieChartModel, rotationAnimation);
      controls.redraw();
    }
  }

  private double getAngleForPoint(float x, float y) {
    // Radians to degrees.
    return mathUtils.atan2(y - lastRenderingState.getYPieCenter(),
        x - lastRenderingState.getXPieCenter()) * 57.295780181884766;
  }

  private double getPositiveConstrainedAngle(double angle) {
    // Only one wrap is applied, so inputs must lie in [-360, 720) to come back within [0, 360).
    if (angle >= 0 && angle < 360) {
      return angle;
    }
    if (angle < 0) {
      return angle + 360;
    } else {
      return angle - 360;
    }
  }

  private double getAngleBetweenPoints(float x1, float y1, float x2, float y2) {
    // The angles returned by getAngleForPoint are absolute, so their difference must be
    // wrapped into [-180, 180] to get the relative angle between the two points.
    double angle1 = getAngleForPoint(x1, y1);
    double angle2 = getAngleForPoint(x2, y2);
    double angleOffset = angle2 - angle1;
    // For example, moving from 170 to -170 degrees across the atan2 seam gives -340, which wraps
    // to 20.
    if (angleOffset > 180) {
      angleOffset -= 360;
    } else if (angleOffset < -180) {
      angleOffset += 360;
    }
    return angleOffset;
  }

  private int getContainingSlice(double angle) {
    for (int i = 0, numSlices = pieChartModel.getNumSlices(); i < numSlices; ++i) {
      // Generate angle bounds for slice.
      double sliceMidAngle = theta + lastRenderingState.getSliceMidpointAngle(i);
      double sliceSubtendedHalfAngle = pieChartModel.getSliceSubtendedAngle(i) / (double) 2;
      double sliceStartAngle =
          getPositiveConstrainedAngle(sliceMidAngle - sliceSubtendedHalfAngle);
      double sliceEndAngle =
          getPositiveConstrainedAngle(sliceMidAngle + sliceSubtendedHalfAngle);

      // A wrapping slice, for example mid 10 with span 40, gives start 350 and end 30. Because end
      // is less than start, the else branch tests both pieces.
      if (sliceEndAngle >= sliceStartAngle) {
        if (angle >= sliceStartAngle && angle <= sliceEndAngle) {
          return i;
        }
      }

      // Special case for slices that span 360 degrees and 0 degrees (that is, they
      // span sliceStartAngle to 360 degrees and 0 degrees to sliceEndAngle).
      else {
        if (angle < sliceEndAngle && angle >= 0) {
          return i;
        }
        if (angle >= sliceStartAngle && angle <= 360) {
          return i;
        }
      }
    }
    return -1;
  }

  private final class PieChartAnimationCompletionListener implements
      Animation.CompletionListener {
    @Override
    public void animationCompleted() {
      // Every animation this handler starts shares this listener, so any completion clears the
      // chart's animation.
      controls.setChartAnimation(pieChartModel, null);
    }
  }

  /**
   * Listener interested in future renderings of our pie chart. This allows us to keep our
   * state up to date versus what is last on screen.
   */
  private final class PieChartRenderListener implements AbstractChartRenderer.Listener {
    @Override
    public void chartRendered() {
      // Refreshes the pie center, offset angle and slice midpoints that hit testing and velocity
      // depend on.
      lastRenderingState = pieChartRenderer.getLastRenderingState();
    }
  }
}
