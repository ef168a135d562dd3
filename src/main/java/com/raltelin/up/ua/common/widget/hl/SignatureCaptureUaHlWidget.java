/*
 * Captures a hand-drawn signature as touch points and returns it as a Base64-encoded image. The
 * outer widget owns two parallel point lists and the storage width and height those points were
 * recorded against. The inner on-screen component adds a drawing canvas and a clear button to its
 * parent container. It records touches into the lists and converts between storage and current
 * coordinates using ratios set in layout. getText paints those points into an image sized to the
 * current on-screen component and encodes the image bytes.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ClassUtil;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.LwUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.UaMlWidget;
import com.raltelin.up.ua.common.widget.theme.ImageGraphicsContext;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.collection.WlIntArrayList;
import com.raltelin.util.encode.Base64;

public final class SignatureCaptureUaHlWidget extends NotLabeledUaHlWidget implements Toolkit.Text {
    /**
     * Paints and records strokes for the outer widget. Ratios convert touch coordinates into the
     * storage frame when recording and back to screen coordinates when painting.
     */
    private final class OnScreenComponent extends NotLabeledUaHlWidget.NotLabeledOnScreenComponent
            implements UaLlUiPlatform.Painter, UaInputUtils.TouchInputListener {
        final SignatureCaptureUaHlWidget signatureWidget = SignatureCaptureUaHlWidget.this;
        private static final int CLEAR_BUTTON_H_SIZE = 25;
        private static final int CLEAR_BUTTON_V_SIZE = 35;
        private static final int CLEAR_BUTTON_PADDING = 10;
        private static final int LINE_WIDTH = 3;
        /**
         * Storage size divided by current size. For example, a signature stored at width 300 and
         * shown at width 150 gives 2.0, so stored x 100 paints at 50 and a touch at x 50 is stored
         * as 100.
         */
        private double widthRatio = 1.0, heightRatio = 1.0;

        private LwUaMlWidget canvasWidget, clearButton;

        OnScreenComponent(ContainerUaMlWidget parent) {
            super(parent);
            this.canvasWidget = parent.addLwCanvasWidget();
            this.canvasWidget.setPainter(this);
            this.canvasWidget.setTouchListener(this);
            this.clearButton = parent.addLwCanvasWidget();
            CanvasButtonHandler buttonHandler = new CanvasButtonHandler();
            this.clearButton.setPainter(buttonHandler);
            this.clearButton.setSelectionHandler(buttonHandler);
            // The current size becomes the storage frame only while no points exist, so points
            // already captured keep the frame they were recorded in.
            if (signatureWidget.xPoints.getSize() == 0) {
                signatureWidget.storageWidth = this.getWidth();
                signatureWidget.storageHeight = this.getHeight();
            }
            this.setEnablement(signatureWidget.isEnabled);
        }

        /**
         * paint ignores its position and size arguments and draws from the context origin at the
         * context's own size, so the whole image is filled.
         */
        public void drawToContext(UaGraphicsContext g) {
            paint(g, this.getX(), this.getY(), g.getWidth(), g.getHeight());
        }

        public int getPreferredWidth(int availableWidth) {
            return availableWidth;
        }

        public int getPreferredHeight(int availableWidth, int availableHeight) {
            // The canvas takes one third of the available height.
            return availableHeight / 3;
        }

        public void paint(UaGraphicsContext g, int x, int y, int width, int height) {
            SignatureCaptureUaHlWidget scThis = signatureWidget;
            WlIntArrayList yPoints = scThis.yPoints;
            WlIntArrayList xPoints = scThis.xPoints;
            // Both lists always grow and shrink together, so the x count also indexes the y list.
            final int numPoints = xPoints.getSize();
            int[] localYPoints = yPoints.toArray();
            int[] localXPoints = xPoints.toArray();

            final double widthRatio = this.widthRatio;
            final double heightRatio = this.heightRatio;

            int contextW = g.getWidth();
            int contextH = g.getHeight();
            g.pushClip(0, 0, contextW, contextH);

            // An opaque white fill erases the previous frame and gives the encoded image a white
            // background.
            g.setColor(0xFF_FF_FF_FF);
            g.fillRect(0, 0, contextW, contextH);

            g.setStrokeWidth(LINE_WIDTH);
            g.setColor(0xFF_00_00_00);
            int newLineStartIdx;
            int lineLength;
            // Strokes are separated by -1 entries, which are skipped here
            for (int i = 0; i < numPoints; i = newLineStartIdx + 1) {
                newLineStartIdx = i;
                lineLength = 0;
                while (newLineStartIdx < numPoints && localXPoints[newLineStartIdx] != -1) {
                    ++lineLength;
                    ++newLineStartIdx;
                }
                if (lineLength != 0) {
                    // A one-point stroke, such as a tap, would not show as a path, so a dot of
                    // diameter LINE_WIDTH is centred on it: 3 / 2 is 1, so the dot spans x - 1 to
                    // x + 1.
                    if (lineLength == 1) {
                        int uiX = (int) (localXPoints[i] / widthRatio);
                        int uiY = (int) (localYPoints[i] / heightRatio);
                        g.fillArc(uiX - (LINE_WIDTH / 2), uiY - (LINE_WIDTH / 2), LINE_WIDTH, LINE_WIDTH, 0, 360);
                    }
                    // Each stroke's points are copied into screen coordinates and drawn as one
                    // open path.
                    int[] lineXPoints = new int[lineLength];
                    int[] lineYPoints = new int[lineLength];

                    for (int j = i; j < newLineStartIdx; ++j) {
                        int uiX = (int) (localXPoints[j] / widthRatio);
                        int uiY = (int) (localYPoints[j] / heightRatio);
                        lineXPoints[j - i] = uiX;
                        lineYPoints[j - i] = uiY;
                    }
                    g.drawPathOutline(lineXPoints, lineYPoints, false);
                }
            }
            g.popClip();
        }

        /**
         * States 0 and 2 close the current stroke and restore vertical scrolling on every
         * ancestor, returning before any point is recorded. State 1 disables that scrolling so
         * dragging draws instead of scrolling, then records the point. State 3 only records the
         * point. Other states just repaint.
         */
        public boolean handleTouch(int state, boolean outsideComponent, int uiX, int uiY, long when) {
            switch (state) {
            case 0:
            case 2:
                // A marker is added only after a point, so repeated end events never add duplicate
                // -1 entries or empty strokes.
                if (signatureWidget.xPoints.getSize() > 0
                        && signatureWidget.xPoints.get(signatureWidget.xPoints.getSize() - 1) != -1) {
                    signatureWidget.xPoints.add(-1);
                    signatureWidget.yPoints.add(-1);
                    signatureWidget.fireValueChangedEvent();
                }
                ContainerUaHlWidget parent = (ContainerUaHlWidget) signatureWidget.getParentContainerIfAny();
                while (parent != null) {
                    parent.getLlContainerWidget().setIsVerticallyScrollable(true);
                    parent = (ContainerUaHlWidget) parent.getParentContainerIfAny();
                }
                invalidate();
                return true;

            case 1:
                parent = (ContainerUaHlWidget) signatureWidget.getParentContainerIfAny();
                while (parent != null) {
                    parent.getLlContainerWidget().setIsVerticallyScrollable(false);
                    parent = (ContainerUaHlWidget) parent.getParentContainerIfAny();
                }
                break;

            case 3:
                break;

            default:
                invalidate();
                return true;
            }
            if (super.getEnablement()) {
                // Multiplying by the ratio maps a touch into the storage frame, and the int cast
                // truncates the result. When disabled, touches still change scrolling and repaint
                // but store no points.
                signatureWidget.xPoints.add((int) (uiX * widthRatio));
                signatureWidget.yPoints.add((int) (uiY * heightRatio));
            }
            invalidate();
            return true;
        }

        @Override
        protected void setOffScreenImpl() {
            // Dropping the widget's reference makes getOnScreenComponentIfAny return null and
            // stops setEnablement from forwarding.
            signatureWidget.onScreenComponentIfAny = null;
        }

        @Override
        protected UaMlWidget getMlWidget() {
            return this.canvasWidget;
        }

        @Override
        protected void layout() {
            // With no points, the frame resets to the current size. Otherwise the ratios are
            // derived from it: a storage size of 320 by 100 laid out at 160 by 50 gives ratios of
            // 2.0 and 2.0.
            if (signatureWidget.xPoints.getSize() == 0) {
                signatureWidget.storageWidth = this.getWidth();
                signatureWidget.storageHeight = this.getHeight();
                widthRatio = 1.0;
                heightRatio = 1.0;
            } else {
                widthRatio = (double) signatureWidget.storageWidth / (double) this.getWidth();
                heightRatio = (double) signatureWidget.storageHeight / (double) this.getHeight();
            }

            // The canvas covers the whole component, and the clear button is framed over its
            // top-right corner.
            this.canvasWidget.setFrame(this.getX(), this.getY(), this.getWidth(), this.getHeight());

            int buttonHSize = CLEAR_BUTTON_H_SIZE;
            int buttonVSize = CLEAR_BUTTON_V_SIZE;
            int buttonPadding = CLEAR_BUTTON_PADDING;
            // The clear button sits 10 pixels in from the top-right corner. With width 320, it is
            // placed at x 285 (plus the component's x) with a size of 25 by 35.
            this.clearButton.setFrame(this.getX() + this.getWidth() - buttonHSize - buttonPadding, this.getY() + buttonPadding, buttonHSize, buttonVSize);
        }

        protected void setHasFocus(boolean hasFocus) {
        }

        protected String toString(final String indent) {
            StringBuffer result = new StringBuffer(String.valueOf(indent));
            result.append(boundsToString());
            result.append(" ");
            result.append(ClassUtil.getSimpleName(this.getClass()));
            result.append(" (\"");
            result.append(signatureWidget.getLabelIfNonEmpty());
            result.append("\")");
            return result.toString();
        }

        /**
         * Besides emptying the points, the current size becomes the new storage frame so later
         * touches record at a ratio of 1.
         */
        private void clearScreen() {
            signatureWidget.xPoints.clear();
            signatureWidget.yPoints.clear();
            signatureWidget.storageWidth = this.getWidth();
            signatureWidget.storageHeight = this.getHeight();
            widthRatio = 1.0;
            heightRatio = 1.0;
            invalidate();
        }

        /**
         * Selection by pointer or key clears the signature when enabled. Down and up only switch
         * the pressed colour and repaint.
         */
        private final class CanvasButtonHandler implements UaInputUtils.SelectionHandler, UaLlUiPlatform.Painter {
            final OnScreenComponent onScreen = OnScreenComponent.this;
            private boolean isDown = false;

            public void onPointerSelect() {
                if (this.onScreen.getEnablement()) {
                    this.onScreen.clearScreen();
                }
            }

            public void onKeySelect() {
                if (this.onScreen.getEnablement()) {
                    this.onScreen.clearScreen();
                }
            }

            public void onDown(int uiX, int uiY) {
                if (this.onScreen.getEnablement()) {
                    isDown = true;
                    this.onScreen.invalidate();
                }
            }

            public void onUp(int uiX, int uiY) {
                if (this.onScreen.getEnablement()) {
                    isDown = false;
                    this.onScreen.invalidate();
                }
            }

            public boolean getIsDown() {
                return isDown;
            }

            /**
             * Draws an X inset by one pixel, red while pressed and black otherwise. A 25 by 35
             * button gets lines from (1,1) to (24,34) and from (1,34) to (24,1).
             */
            public void paint(UaGraphicsContext g, int uiX, int uiY, int boundsWidth, int boundsHeight) {
                final int buffer = 1;

                g.setStrokeWidth(LINE_WIDTH);
                if (isDown) {
                    g.setColor(0xFF_FF_00_00);
                } else {
                    g.setColor(0xFF_00_00_00);
                }
                int maxX = g.getWidth() - buffer;
                int maxY = g.getHeight() - buffer;
                g.drawLine(buffer, buffer, maxX, maxY);
                g.drawLine(buffer, maxY, maxX, buffer);
            }
        }
    }

    private final UaLlUiPlatform platform;
    /**
     * Parallel lists of coordinates in the storage frame, where index i in both lists is one
     * point. A -1 in both lists ends a stroke.
     */
    private WlIntArrayList xPoints = new WlIntArrayList(100);
    private WlIntArrayList yPoints = new WlIntArrayList(100);
    /**
     * Size of the component when the current point set began. It starts at 1 and is replaced by
     * the component size before any point is stored.
     */
    private int storageWidth = 1, storageHeight = 1;
    private OnScreenComponent onScreenComponentIfAny;
    /**
     * Kept on the outer widget so an on-screen component created later takes this value in its
     * constructor.
     */
    private boolean isEnabled = true;

    public SignatureCaptureUaHlWidget(Toolkit.WidgetSpec spec, UaTheme theme, UaLlUiPlatform platform) {
        super(spec, theme);
        this.platform = platform;

    }

    protected AbstractUaHlWidget.WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parent) {
        this.onScreenComponentIfAny = new OnScreenComponent(parent);
        return this.onScreenComponentIfAny;
    }

    public AbstractUaHlWidget.WidgetOnScreenComponent getOnScreenComponentIfAny() {
        return this.onScreenComponentIfAny;
    }

    /**
     * Renders the strokes through the platform into an image of the on-screen component's current
     * size, then Base64-encodes the resulting bytes. It reads that component without a check.
     */
    public String getText() {
        int signatureWidth = this.onScreenComponentIfAny.getWidth();
        int signatureHeight = this.onScreenComponentIfAny.getHeight();
        ImageGraphicsContext context = platform.getImageGraphicsContext(signatureWidth, signatureHeight);

        this.onScreenComponentIfAny.drawToContext(context.getDrawable());
        String imageEncoded = Base64.encodeBytes(context.getBytes(), false);
        return imageEncoded;
    }

    /**
     * Only null or empty text has an effect, and it clears both point lists. Non-empty text leaves
     * the signature as it is. The storage size is not reset and nothing is repainted here.
     */
    public void setText(String text) {
        if (ObjectUtil.isNullOrEmpty(text)) {
            xPoints.clear();
            yPoints.clear();
        }
    }

    public boolean getEnablement() {
        return isEnabled;
    }

    /**
     * Stores the flag and forwards it to the on-screen component only while one exists.
     */
    public void setEnablement(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if (this.onScreenComponentIfAny != null) {
            this.onScreenComponentIfAny.setEnablement(this.isEnabled);
        }
    }

    /**
     * The widget contributes no menu actions.
     */
    public void addActionsToList(UaMenuActionList list, Toolkit.Widget descendantWithFocus) {
    }

}
