/*
 * Paints an image widget. When the widget has focus it first draws a theme highlight over the
 * whole area. It then draws the widget's image, if there is one, centred horizontally and moved
 * down by the theme's vertical padding.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;

final class ImageRenderer implements UaLlUiPlatform.Painter {
  private final ImageUaHlWidget imageUaHlWidget;
  private final UaThemeAttrs.ForImage imageAttrs;
  private final UaThemeAttrs themeAttrs;

  ImageRenderer(ImageUaHlWidget imageUaHlWidget, UaThemeAttrs.ForImage imageAttrs, UaThemeAttrs themeAttrs) {
    this.imageUaHlWidget = imageUaHlWidget;
    this.imageAttrs = imageAttrs;
    this.themeAttrs = themeAttrs;
  }

  public void paint(UaGraphicsContext gc, int x, int y, int width, int height) {
    if (this.imageUaHlWidget.getIsVisible()) {
      int w = gc.getWidth();
      int h = gc.getHeight();
      UaThemeAttrs.ForImage attrs = this.imageAttrs;
      if (this.imageUaHlWidget.getHasFocus()) {
        UaTheme.drawHighlight(gc, this.themeAttrs, 0, 0, w, h, attrs.getFocusColor(), attrs.getFocusColorGradientTop(), attrs.getFocusColorGradientBottom(), null);
      }

      UaLlUiPlatform.Image image = this.imageUaHlWidget.getImageIfAny();
      if (image != null) {
        // Example: width 100 with a 60-wide image gives 20; a 140-wide image gives -20, which is
        // clamped to 0 so the image is left-aligned.
        int imageX = (w - image.getWidth()) >> 1;
        int imageY = attrs.getVerticalPadding();

        if (imageX < 0)
          imageX = 0;
        // The image is given the area to the right of and below its origin.
        UaTheme.drawImage(gc, image, imageX, imageY, w - imageX, h - imageY);
      }
    }
  }
}
