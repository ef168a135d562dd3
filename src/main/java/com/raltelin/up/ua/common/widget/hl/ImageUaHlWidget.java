/*
 * Abstract labeled widget that shows an image supplied by a subclass through getImageIfAny and
 * sizes its value area around that image. The constructor keeps the theme attributes and builds a
 * formatter only when the spec carries a format spec. setOnScreen creates an
 * ImageOnScreenComponent whose image attributes depend on how deeply the widget sits in bordered
 * containers. That component is held in onScreenComponentIfAny until its setOffScreenImpl clears
 * it, and it writes the focus flag back into the outer widget.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.UaFieldFixedFormatter;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.up.uit.api.UiFieldFormatter;

public abstract class ImageUaHlWidget extends LabeledUaHlWidget {

    /**
     * Non-null only between setOnScreen and the component's setOffScreenImpl, so
     * getLabeledOnScreenComponentIfAny returns null while the widget is off screen.
     */
    private ImageOnScreenComponent onScreenComponentIfAny;
    /**
     * Written only by ImageOnScreenComponent.setHasFocus; getHasFocus just reports the last value
     * set there.
     */
    private boolean hasFocus = false;
    private boolean isEnabled = true;
    private UaThemeAttrs themeAttrs;
    private final UiFieldFormatter formatterIfAny;

    public ImageUaHlWidget(Toolkit.SimpleWidgetSpec spec, UaTheme theme) {
        super(spec, theme, false, false, true);

        this.themeAttrs = theme.getAttrs();

        final UiFieldFormatSpec uiFormatSpecIfAny = spec.getFormatSpecIfAny();
        // Null when the spec has no format spec, so callers of getFormatterIfAny must handle null.
        this.formatterIfAny = uiFormatSpecIfAny != null ? new UiFieldFormatter(uiFormatSpecIfAny, new UaFieldFixedFormatter()) : null;
    }

    public final boolean getEnablement() {
        return isEnabled;
    }

    public final void setEnablement(boolean enable) {
        this.isEnabled = enable;
    }

    public boolean getHasFocus() {
        return hasFocus;
    }

    public UiFieldFormatter getFormatterIfAny() {
        return formatterIfAny;
    }

    protected abstract UaLlUiPlatform.Image getImageIfAny();

    LabeledUaHlWidget.LabeledOnScreenComponent getLabeledOnScreenComponentIfAny() {
        return onScreenComponentIfAny;
    }

    protected final WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parent) {
        // Each call replaces the previous component, and the image attributes are looked up now,
        // so they follow the nesting level at the moment the widget goes on screen.
        onScreenComponentIfAny = new ImageOnScreenComponent(parent, getImageFieldAttrs());
        return onScreenComponentIfAny;
    }

    private UaThemeAttrs.ForImage getImageFieldAttrs() {
        return this.themeAttrs.getForImage(
                AbstractUaHlWidget.getNestingLevelInBorderedContainers(this));
    }

    public final class ImageOnScreenComponent extends LabeledOnScreenComponent {

        private final UaThemeAttrs.ForImage imageAttrs;

        public ImageOnScreenComponent(ContainerUaMlWidget parent, UaThemeAttrs.ForImage imageAttrs) {
            super(parent, new ImageRenderer(ImageUaHlWidget.this, imageAttrs, themeAttrs));
            this.imageAttrs = imageAttrs;
        }

        protected void setOffScreenImpl() {
            onScreenComponentIfAny = null;
        }

        protected void layoutMlWidgetsIfAny(int x, int y, int w, int h) {
        }

        protected int getPreferredWidthOfValueView(int w, int firstLineOffset) {
            final UaLlUiPlatform.Image imageIfAny = getImageIfAny();
            final int prefWidth;
            if (imageIfAny == null) {
                prefWidth = 0;
            } else {
                final int hPadding = imageAttrs.getHorizontalPadding();
                // Image width plus horizontal padding on both sides, capped at w: width 100 and
                // padding 4 give 108, which is reduced to 80 when w is 80; with no image the width
                // is 0.
                prefWidth = imageIfAny.getWidth() + (hPadding << 1);
                if (w < prefWidth) {
                    return w;
                }
            }
            return prefWidth;
        }

        protected int getPreferredHeightOfValueView(int w, int firstLineOffset, int h) {
            final UaLlUiPlatform.Image imageIfAny = getImageIfAny();
            final int prefHeight;
            if (imageIfAny == null) {
                prefHeight = 0;
            } else {
                final int vPadding = imageAttrs.getVerticalPadding();
                int imageHeight = imageIfAny.getHeight();
                // A wider image is scaled down keeping its aspect ratio, multiplying before
                // dividing to limit integer rounding: a 200x100 image in w 150 gives 100*150/200 =
                // 75, then twice the vertical padding is added.
                if (imageIfAny.getWidth() > w) {
                    imageHeight = imageIfAny.getHeight() * w / imageIfAny.getWidth();
                }
                prefHeight = imageHeight + (vPadding << 1);
            }
            return prefHeight;
        }

        protected final int[] getScrollPostionsIfAny(int height) {
            // Passes the vertical padding and a third of the given height, e.g. 30 for a height of
            // 90.
            return getScrollPostionsIfAny(
                    height,
                    imageAttrs.getVerticalPadding(),
                    height / 3
            );
        }

        protected void setHasFocus(boolean hasFocus) {
            ImageUaHlWidget.this.hasFocus = hasFocus;
        }
    }

}
