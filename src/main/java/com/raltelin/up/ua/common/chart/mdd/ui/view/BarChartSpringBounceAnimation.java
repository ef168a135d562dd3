/*
 * Springs a bar chart back into range after an overscroll. Over 0.6 s the scroll position eases
 * from its start toward maxScrollPos if it began beyond it, or toward 0 otherwise, slowing as it
 * nears the end. The run ends on the frame drawn at the final position.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;

final class BarChartSpringBounceAnimation extends Animation {

  private static final float BOUNCE_TIME = 0.6f;

  private final int maxScrollPos;

  private final int initialPosition;

  private final MddBarChartScreenModel screenModel;

  private final BarChartRenderer renderer;

  private final long startTime;

  public BarChartSpringBounceAnimation(final MddBarChartScreenModel screenModel, final BarChartRenderer barChartRenderer, final CompletionListener listenerIfAny,
      final Context animationContext, final int initialScrollPos, final int maxScrollPos) {
    super(listenerIfAny, animationContext);
    this.renderer = barChartRenderer;
    this.screenModel = screenModel;
    this.startTime = System.currentTimeMillis();
    this.initialPosition = initialScrollPos;
    this.maxScrollPos = maxScrollPos;
  }

  @Override
  public long getAnimationDuration() {
    final double seconds = BOUNCE_TIME;
    return Math.round(seconds * 1000);
  }

  @Override
  protected boolean paint(final UaGraphicsContext uaGraphics) {
    final long curTime = System.currentTimeMillis();
    float diffT = BOUNCE_TIME - ((curTime - startTime) / 1000f);
    if (diffT < 0) {
      diffT = 0f;
    }
    // Square of the remaining time fraction: with start 500, max 400 and 0.3 s left, the factor is
    // 0.25 and the position is 400 + 100 * 0.25 = 425.
    final float factorT = diffT * diffT / (BOUNCE_TIME * BOUNCE_TIME);
    final int curPos = (int) (initialPosition > maxScrollPos ? maxScrollPos + (initialPosition - maxScrollPos) * factorT : initialPosition * factorT);
    renderer.render(screenModel, uaGraphics, curPos);
    // Once the remaining time is clamped to 0, the final position has just been drawn and this
    // returns false.
    return diffT != 0;
  }

}
