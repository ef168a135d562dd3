/*
 * Scrolls a bar chart after a fling at a fixed deceleration. Each paint computes the position from
 * the time since construction using constant-acceleration formulas, clamps it to 0..maxScrollPos,
 * renders at it and updates the velocity. The run ends when the speed drops to 10 or below, the
 * velocity changes sign, or the position reaches either bound.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

final class BarChartInertialSlideAimation extends Animation {

  private static final float DECELERATION = 400;

  private final int initialScrollPosition;

  private final MddBarChartScreenModel screenModel;

  private final BarChartRenderer renderer;

  private final long startTime;

  private final int maxScrollPos;

  private final float initialVelocity;

  private final float decleration;

  private float velocity;

  public BarChartInertialSlideAimation(final MddBarChartScreenModel screenModel, final BarChartRenderer barChartRenderer, final CompletionListener listenerIfAny,
      final Context animationContext, final int initialScrollPos, final int maxScrollPos, final float initialVelocity) {

    super(listenerIfAny, animationContext);
    this.renderer = barChartRenderer;
    this.screenModel = screenModel;
    this.startTime = System.currentTimeMillis();
    this.initialScrollPosition = initialScrollPos;
    this.maxScrollPos = maxScrollPos;
    this.initialVelocity = initialVelocity;
    velocity = initialVelocity;
    // Acceleration opposes the fling: an initial velocity of 800 gets -400, so velocity reaches 0
    // after 2 s; zero velocity gets +400.
    this.decleration = initialVelocity > 0 ? -DECELERATION : DECELERATION;
  }

  @Override
  public long getAnimationDuration() {
    // No fixed length; only paint returning false ends it.
    return Long.MAX_VALUE;
  }

  public float getVelocity() {
    return velocity;
  }

  @Override
  protected boolean paint(final UaGraphicsContext uaGraphics) {
    /**
     * x(t) = x0 - v0*t - 1/2 * a * t * t
     */
    final long curTime = System.currentTimeMillis();
    final float diffT = (curTime - startTime) / 1000f;
    // Start 1000, velocity 800, acceleration -400: at t = 1 s the position is 1000 - 800 + 200 =
    // 400, so positive velocity lowers the scroll position.
    int curPos = (int) (initialScrollPosition - initialVelocity * diffT - diffT * diffT * decleration / 2f);
    if (curPos < 0) {
      curPos = 0;
    } else if (curPos > maxScrollPos) {
      curPos = maxScrollPos;
    }
    renderer.render(screenModel, uaGraphics, curPos);
    /**
     * v = v0 + a*t
     */
    velocity = initialVelocity + decleration * diffT;
    // With zero initial velocity neither sign test holds, so the first paint ends the animation.
    return Math.abs(velocity) > 10 && curPos > 0 && curPos < maxScrollPos && (initialVelocity > 0 && velocity > 0 || initialVelocity < 0 && velocity < 0);
  }

}
