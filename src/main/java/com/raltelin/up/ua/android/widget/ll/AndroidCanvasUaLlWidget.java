/*
 * Adapts an Android View to the platform-neutral canvas widget. An inner View subclass does the
 * Android work: its onDraw binds the current Canvas to a shared drawable and asks the painter to
 * repaint the clipped area. Key events are turned into UaInputUtils keys and five-way navigation
 * calls, and touches go to an AndroidTouchEventHandler. setFrame both lays out the view and
 * resizes the drawable. The painter and listeners are mutable fields that the inner view reads at
 * event time, so replacing them takes effect on the next event or draw.
 */
package com.raltelin.up.ua.android.widget.ll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidUaLlUiPlatform;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ll.CanvasUaLlWidget;

/**
 * Android implementation of CanvasUaLlWidget.
 */
public final class AndroidCanvasUaLlWidget implements CanvasUaLlWidget, AndroidUaLlWidget {


    /* Immutable state. */

    private final EncapsulatedView view;

    /**
     * A view that has not been laid out has all bounds at zero, so the drawable starts at 0 by 0
     * until setFrame gives it a real size.
     */
    private final AndroidUaLlUiPlatform.AndroidDrawable androidDrawable;

    /* Mutable state. */

    private UaLlUiPlatform.Painter painterIfAny;

    private UaInputMechanism.KeyInputListener keyListenerIfSet;

    private UaInputMechanism.FiveWayNavInputListener fiveWayNavListenerIfSet;

    public AndroidCanvasUaLlWidget(AbstractMainApplication mainApplication) {


        view = new EncapsulatedView(mainApplication);

        androidDrawable =
                new AndroidUaLlUiPlatform.AndroidDrawable.Default(
                        view.getRight() - view.getLeft(),
                        view.getBottom() - view.getTop(),
                        mainApplication
                );

        androidDrawable.setUsesAlpha(true);

    }

    @Override
    public View getAndroidView() {

        return view;
    }

    @Override
    public void setFrame(int x, int y, int width, int height) {

        // The drawable is resized before the view is laid out, so the draw that follows uses the
        // new size.
        androidDrawable.setWidth(width);
        androidDrawable.setHeight(height);

        // layout takes right and bottom edges: x 5 with width 100 gives right 105.
        view.layout(x, y, x + width, y + height);

    }

    public void setScrollOffset(int x, int y) {

    }

    /**
     * Scrolling is not applied to this view, so the offset is always 0.
     */
    public int getScrollY() {

        return 0;
    }

    @Override
    public void invalidate(int x, int y, int width, int height) {

        // Converts width and height to edges in the same way as setFrame.
        view.invalidate(x, y, x + width, y + height);

    }

    @Override
    public final void setPainter(UaLlUiPlatform.Painter painter) {

        this.painterIfAny = painter;
    }

    @Override
    public void dispose() {
        // The view is only hidden. The key handlers check for VISIBLE, so a disposed widget stops
        // consuming keys.
        view.setVisibility(View.GONE);
    }

    public final int getWidth() {

        return view.getWidth();
    }

    public final int getHeight() {

        return view.getHeight();
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append(AndroidCanvasUaLlWidget.class.getSimpleName());
        sb.append(" - (");
        sb.append(view.getLeft());
        sb.append(", ");
        sb.append(view.getTop());
        sb.append(") [");
        sb.append(getWidth());
        sb.append("x");
        sb.append(getHeight());
        sb.append("]");

        return sb.toString();

    }

    /**
     * Encapsulating <code>View</code> subclass (<code>CanvasUaLlWidget</code> does not
     * extend the Android dependent <code>View</code> class).
     */
    private final class EncapsulatedView extends View {
        /**
         * Reused for every draw, so onDraw allocates nothing.
         */
        private final Rect tmpRect = new Rect();
        private final AndroidTouchEventHandler touchEventHandler;

        EncapsulatedView(final Context context) {

            super(context);

            this.touchEventHandler = new AndroidTouchEventHandler(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            // A hidden or gone view returns false, letting the event pass on to other handlers.
            if (getVisibility() != View.VISIBLE)
                return false;

            // If there is an registered listener and the event is a key down corresponding to a
            // key listener input we're interested in, then inform the listener about the event
            // and consume it.
            if (keyListenerIfSet != null) {

                // Only the menu key is reported on key down. Every other key returns false here
                // and is handled, if at all, in onKeyUp.
                switch (keyCode) {

                    case KeyEvent.KEYCODE_MENU:
                        keyListenerIfSet.handleKeyDown(UaInputUtils.KEY__MENU);
                        return true;

                    default:
                        return false;
                }

            } else {

                return false;

            }

        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {

            if (getVisibility() != View.VISIBLE)
                return false;

            // Back is handled on release, not on press.
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                // The back key is reported to the key listener, if any, as escape and is
                // always consumed.
                if (keyListenerIfSet != null) {

                    keyListenerIfSet.handleKeyDown(UaInputUtils.KEY__ESC);

                }
                return true;
            }

            // The first argument is the row change and the second the column change: up gives (-1,
            // 0), right gives (0, +1).
            if (fiveWayNavListenerIfSet == null) {
                return false;
            }

            switch (keyCode) {

                case KeyEvent.KEYCODE_DPAD_UP:
                    fiveWayNavListenerIfSet.handleNavigation(-1, 0);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    fiveWayNavListenerIfSet.handleNavigation(+1, 0);
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    fiveWayNavListenerIfSet.handleNavigation(0, -1);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    fiveWayNavListenerIfSet.handleNavigation(0, +1);
                    return true;

                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    fiveWayNavListenerIfSet.handleSelection();
                    return true;


                // Menu was already reported on key down, so its release is consumed without a
                // second notification.
                case KeyEvent.KEYCODE_MENU:
                    return true;

                default:
                    return false;

            }
        }

        @Override
        public boolean onTouchEvent(final MotionEvent motionEvent) {
            // The handler's return value decides whether the touch is consumed.
            return touchEventHandler.onTouchEvent(motionEvent);
        }

        @Override
        protected void onDraw(final Canvas drawingCanvas) {

            // The field is read once, so the null check and the paint call use the same painter.
            UaLlUiPlatform.Painter renderer = painterIfAny;
            if (renderer == null)
                return;

            androidDrawable.setDrawingCanvas(drawingCanvas);

            // Paint the whole view when the clip bounds are empty.
            drawingCanvas.getClipBounds(tmpRect);
            // Otherwise only the dirty area is repainted. Clip bounds from (10, 20) to (50, 60)
            // give paint(drawable, 10, 20, 40, 40).
            if (tmpRect.isEmpty()) {

                renderer.paint(androidDrawable, 0, 0, getWidth(), getHeight());

            } else {

                renderer.paint(
                        androidDrawable,
                        tmpRect.left, tmpRect.top,
                        tmpRect.width(), tmpRect.height()
                );

            }

            // The painter must pop every clip it pushes. Leftover clips are popped first so the
            // drawable starts empty on the next draw, and then the Error is thrown.
            if (androidDrawable.getClipStackDepth() != 0) {
                while (androidDrawable.getClipStackDepth() > 0)
                    androidDrawable.popClip();
                throw new Error("Clip stack not empty after draw.");
            }
        }
    }

}
