package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

/**
 * Widget whose content is drawn by a painter.
 */
public interface CanvasUaMlWidget extends UaMlWidget {

  /**
   * Replaces the painter that draws this widget's content.
   */
  public void setPainter(UaLlUiPlatform.Painter painter);
}
