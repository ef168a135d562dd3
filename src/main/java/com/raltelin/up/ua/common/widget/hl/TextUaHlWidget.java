/*
 * A read-only text widget that stores its own text and enablement. Only while it is placed on
 * screen does it own a lightweight canvas in the parent container; that canvas paints the text
 * through the theme's read-only text field renderer. The multi-line text helper asks the theme for
 * its font each time it needs one, using the widget's nesting level in bordered containers.
 * setOnScreen builds the on-screen component, which takes over the current enablement. Its layout
 * step lines the text up at the component width before framing the canvas. setOffScreenImpl drops
 * the reference again.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.UaFieldFixedFormatter;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaMultiLineText;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uit.api.UiFieldFormatter;

public final class TextUaHlWidget extends NotLabeledUaHlWidget implements Toolkit.Text {
    private final UaMultiLineText multiLineText;
    private OnScreenComponent onScreenComponentIfAny;
    private String text;
    private boolean isEnabled = true;
    private final UiFieldFormatter formatterIfAny;

    public TextUaHlWidget(final Toolkit.TextWidgetSpec spec, UaTheme theme) {
        super(spec, theme);
        // A null label becomes the empty string, so text starts out non-null.
        this.text = (spec.getLabel() != null) ? spec.getLabel() : "";
        // The font is supplied through a provider that is queried on demand rather than captured
        // here, so it follows the current theme and nesting level.
        this.multiLineText = new UaMultiLineText(new UaThemeAttrs.ForFont.Provider() {
            public UaThemeAttrs.ForFont getAttrs() {
                return getUaTheme().getAttrs().getForTextField(AbstractUaHlWidget.getNestingLevelInBorderedContainers(TextUaHlWidget.this)).getLabelFont();
            }
        });
        // A formatter is built only for a non-editable field that has a format spec; in every
        // other case the field stays null.
        this.formatterIfAny = (spec.getFormatSpecIfAny() != null && !spec.getIsEditable()) ? new UiFieldFormatter(spec.getFormatSpecIfAny(), new UaFieldFixedFormatter()) : null;
    }

    public void setEnablement(boolean enablement) {
        // Only a real change is stored and forwarded. While off screen the value is just kept, and
        // OnScreenComponent's constructor applies it later.
        if (isEnabled != enablement) {
            isEnabled = enablement;
            if (onScreenComponentIfAny != null) {
                onScreenComponentIfAny.setEnablement(enablement);
            }
        }
    }

    public final void addActionsToList(UaMenuActionList actionList, Toolkit.Widget descendantWithFocus) {
        getActionProvider().addActionsToList(actionList, descendantWithFocus);
    }

    /**
     * Returns null whenever the widget is not on screen.
     */
    public WidgetOnScreenComponent getOnScreenComponentIfAny() {
        return onScreenComponentIfAny;
    }

    public boolean getEnablement() {
        return isEnabled;
    }

    protected WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget mlParent) {
        onScreenComponentIfAny = new OnScreenComponent(mlParent);
        return onScreenComponentIfAny;
    }

    public String getText() {
        return text;
    }

    /**
     * Only stores the string; the on-screen component reads it on its next layout or
     * preferred-size query.
     */
    public void setText(String stringValue) {
        this.text = stringValue;
    }

    private UaThemeAttrs.ForTextField getTextFieldAttrs() {
        return getUaTheme().getAttrs().getForTextField(getNestingLevelInBorderedContainers(TextUaHlWidget.this));
    }

    private final class TextFieldRenderer implements UaLlUiPlatform.Painter {
        final TextUaHlWidget widget = TextUaHlWidget.this;
        /**
         * The x, y, width and height arguments are ignored; the renderer is given the graphics
         * context's own size. A hidden widget paints nothing.
         */
        public void paint(UaGraphicsContext gc, int x, int y, int width, int height) {
            if (widget.getIsVisible()) {
                UaThemeAttrs.ForTextField attrs = widget.getTextFieldAttrs();
                widget.getUaTheme().getRenderer().drawReadOnlyTextField(gc, attrs , attrs.getLabelFont(), widget.getUaTheme().getAttrs(), null, 
                        widget.multiLineText, gc.getWidth(), gc.getHeight(), false, null);
            }
        }
    }

    private final class OnScreenComponent extends NotLabeledOnScreenComponent {
        final TextUaHlWidget widget = TextUaHlWidget.this;
        private final LwUaMlWidget canvasWidget;

        OnScreenComponent(ContainerUaMlWidget mlWidgetContainer) {
            super(mlWidgetContainer);
            this.canvasWidget = mlWidgetContainer.addLwCanvasWidget();
            canvasWidget.setPainter(new TextFieldRenderer());
            // Applies the enablement that may have been set while the widget was off screen.
            setEnablement(widget.isEnabled);
        }

        public int getPreferredHeight(int hmax, int wmax) {
            // A hidden widget asks for zero height.
            return widget.getIsVisible() ? widget.multiLineText.getPreferredHeight(hmax, 0, widget.text, -1, false) : 0;
        }

        public int getPreferredWidth(int hmax) {
            // The preferred width is the width needed to fit the text on a single line, and it
            // does not depend on visibility.
            return widget.multiLineText.getRequiredWidthForNumLines(hmax, 0, widget.text, 1, false);
        }

        protected final UaMlWidget getMlWidget() {
            return canvasWidget;
        }

        protected final void layout() {
            // The renderer draws the multi-line text as laid out here, so lines must be rebuilt
            // for the current width before the canvas frame changes.
            widget.multiLineText.updateLineLayout(getWidth(), 0, widget.text, -1, false);
            canvasWidget.setFrame(getX(), getY(), getWidth(), getHeight());
        }

        protected void setOffScreenImpl() {
            // Clearing the back reference makes later setEnablement calls only store the value.
            widget.onScreenComponentIfAny = null;
        }

        protected final String toString(String prefix) {
            String name = new StringBuffer().append(prefix).append(boundsToString()).append(" ").append(getClass().getName()).append(" (\"").append(widget.text).append("\")").toString();
            return name;
        }
    }
}
