package com.raltelin.up.ua.android.widget.ll;

import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidUaLlUiPlatform;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;

/**
 * Implementation of ContainerUaLlWidget for UA for Android.
 * <p>
 * For efficient rendering inside the scroll container, the high-level Painter output is recorded into a ring of
 * "content slices", and only those slices that need rendering are redrawn.
 */
public final class AndroidContainerUaLlWidget implements ContainerUaLlWidget, AndroidUaLlWidget {

    /**
     * Interface to listen to layout events on containers. This is only for special-case usage, do NOT use this
     * lightly.
     */
    public interface LayoutEventListener {
        /**
         * Called after a layout pass of the scroll view in which its size or position changed.
         */
        void handleLayout();
    }

    private static final String LL_CONTAINER_TAG = "LL_CONTAINER";

    /**
     * This is the number of independent slices we keep around.
     */
    private static final int MAX_SLICES = 10;

    /**
     * This indicates how many of the slices are visible at any given time... The
     * other ones represent potential future slices in the area the user might scroll
     * to.
     */
    private static final int VISIBLE_SLICES = 5;

    /**
     * Shared by all instances and read only to number them; ids start at 0 and appear only in
     * toString() output.
     */
    private static long INSTANCE_COUNTER = 0;
    private final AndroidNestableScrollView scrollView;
    private final AbstractMainApplication mainApplication;
    private final ScrollingContent scrollingContent;
    private final String hlNestingLevel;
    private final long uniqueId;
    private boolean isDisposed;
    private boolean isVerticallyScrollable = true;
    private boolean isHorizontallyScrollable = false;
    private boolean isVerticallyScrollableChanged;
    private boolean isHorizontallyScrollableChanged;
    private LayoutEventListener layoutEventListenerIfAny;

    /**
     * Content size as last set by setContentSize().
     */
    private int contentWidth;
    private int contentHeight;
    private UaLlUiPlatform.Painter painterIfAny;
    private ScrollListener scrollListenerIfAny;
    private UaInputMechanism.FiveWayNavInputListener fiveWayNavInputListenerIfAny;
    private UaInputMechanism.KeyInputListener keyInputListenerIfAny;

    public AndroidContainerUaLlWidget(AbstractMainApplication mainApplication, String label,
            int hlNestingLevel) {
        this.mainApplication = mainApplication;
        this.scrollView = new ContainerNestableScrollView(mainApplication, hlNestingLevel, label);

        // Post-increment, so the first container gets id 0.
        uniqueId = INSTANCE_COUNTER++;
        scrollingContent = new ScrollingContent(mainApplication, hlNestingLevel);
        this.hlNestingLevel = Integer.toString(hlNestingLevel);

        // The scroll view's only child is scrollingContent; child widgets are added to
        // scrollingContent, never to the scroll view.
        scrollView.addView(scrollingContent);
        scrollView.setScrollbarFadingEnabled(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        /*
         * Prevent the scroll view from scrolling when scrolling is disabled.
         */
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes the touch, so the scroll view never handles it while both
            // directions are disabled. With either direction enabled, the event goes on to normal
            // scrolling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !isVerticallyScrollable && !isHorizontallyScrollable;
            }
        });
        // Start as "changed" so the first onLayout() of the scroll view checks whether a resize is
        // needed.
        this.isVerticallyScrollableChanged = true;
        this.isHorizontallyScrollableChanged = true;
    }

    public void setLayoutEventListener(LayoutEventListener layoutEventListener) {
        this.layoutEventListenerIfAny = layoutEventListener;
    }

    // -------------------------------------------------------------------
    // ContainerUaLlWidget implementation.
    // -------------------------------------------------------------------

    // TODO: z-ordering.
    @Override
    public void addChildWidget(UaLlWidget llWidget) {
        // Modal widgets such as dialogs have no view to place in the container, so they are
        // skipped without error.
        if (llWidget instanceof AndroidUaLlModalWidget) {
            return; // Nothing to do.
        }
        // This also rejects null, since instanceof is false for null.
        if (!(llWidget instanceof AndroidUaLlWidget)) {
            throw new IllegalArgumentException("Widget (" + llWidget + ") is not an AndroidUaLlWidget.");
        }

        AndroidUaLlWidget androidLlWidget = (AndroidUaLlWidget) llWidget;

        scrollingContent.addView(androidLlWidget.getAndroidView());
    }

    @Override
    public void removeChildWidget(UaLlWidget llWidget) {
        if (llWidget instanceof AndroidUaLlModalWidget) {
            return; // Nothing to do.
        }
        // Reached only for non-modal widgets; null is rejected here. A non-null widget that is not
        // an AndroidUaLlWidget fails at the cast below with ClassCastException.
        if (llWidget == null) {
            throw new IllegalArgumentException();
        }
        AndroidUaLlWidget androidLlWidget = (AndroidUaLlWidget) llWidget;
        // Removing a view whose parent is another container only logs a warning; nothing is
        // removed.
        if (androidLlWidget.getAndroidView().getParent() != scrollingContent) {
            Log.w(LL_CONTAINER_TAG,
                    "Attempt to remove low-level widget from low-level container other than its parent.");
        } else {
            scrollingContent.removeView(androidLlWidget.getAndroidView());
        }
    }

    @Override
    public int getScrollX() {
        return scrollView.getScrollX();
    }

    @Override
    public int getScrollY() {
        return scrollView.getScrollY();
    }

    @Override
    public boolean getIsVerticallyScrollable() {
        return this.isVerticallyScrollable;
    }

    @Override
    public boolean getIsHorizontallyScrollable() {
        return this.isHorizontallyScrollable;
    }

    @Override
    public void invalidate(int left, int top, int width, int height) {
        // Turns off drawing caches before invalidating, so that the invalidation repaints instead
        // of reusing a cached bitmap.
        setRedrawingProperties();
        // The scroll view takes an exclusive right/bottom edge.
        scrollView.invalidate(left, top, left + width, top + height);
        // scrollingContent gets an inclusive bottom edge so only the slices the region touches are
        // marked. Example: top 0, height 100, slice height 100 gives bottom 99, which marks slice
        // 0 only and not slice 1.
        scrollingContent.invalidate(left, top, left + width - 1, top + height - 1);
    }

    @Override
    public void setIsVerticallyScrollable(boolean isVerticallyScrollable) {
        // XOR records whether the value really changed since the last call. Once set, the flag
        // stays set until onLayout() consumes it.
        this.isVerticallyScrollableChanged |= this.isVerticallyScrollable ^ isVerticallyScrollable;
        /*
         * If scrolling is disabled, prevent the parent scrollView from scrolling us.
         */
        scrollView.requestDisallowInterceptTouchEvent(!isVerticallyScrollable);
        this.isVerticallyScrollable = isVerticallyScrollable;
    }

    @Override
    public void setIsHorizontallyScrollable(boolean isHorizontallyScrollable) {
        this.isHorizontallyScrollableChanged = this.isHorizontallyScrollable ^ isHorizontallyScrollable;
        this.isHorizontallyScrollable = isHorizontallyScrollable;
    }

    @Override
    public void setScrollOffset(int x, int y) {
        // Assumption: scrollView is the root "height"-imposing scroll view.
        scrollView.smoothScrollTo(x, y);
    }

    // TODO: Use the invalidate() API to avoid calling invalidate on entire contents every
    // time.
    @Override
    public void setContentSize(int contentWidth, int heightContentSoFar) {
        // Largest scroll offset that still fills the viewport. Example: content 1000, viewport 400
        // gives maxY 600. Content no taller than the viewport gives 0.
        int maxY = heightContentSoFar > scrollView.getHeight() ? heightContentSoFar - scrollView.getHeight() : 0;
        this.contentWidth = contentWidth;
        this.contentHeight = heightContentSoFar;
        // Lays out scrollingContent directly at the origin with the new size.
        scrollingContent.layout(0, 0, contentWidth, contentHeight);
        if (scrollView.getScrollY() > maxY) {
            // Clamp at once, keeping X, so a shrunk content never leaves the view scrolled past
            // its end.
            scrollView.scrollTo(scrollView.getScrollX(), maxY);
        }
    }

    @Override
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListenerIfAny = scrollListener;
    }

    public void setRoundedContentClip(int topLeftRadius, int topRightRadius, int bottomLeftRadius,
            int bottomRightRadius) {
        /*
         * Not implemented in Android.
         */
    }

    // -------------------------------------------------------------------
    // ModalUaLlWidget implementation.
    // -------------------------------------------------------------------

    @Override
    public final void showMenu(final Action[] uaActions) {
        // Show the menu later through the event thread manager.
        Platform.getInstance().getEventThreadManager().invokeLater(new Runnable() {
            @Override
            public void run() {
                mainApplication.getWlMainActivity().showMenu(uaActions);
            }
        }, "AndroidGraphicsFrameShowMenu");
    }

    // -------------------------------------------------------------------
    // AndroidUaLlWidget implementation.
    // -------------------------------------------------------------------

    @Override
    public View getAndroidView() {
        return scrollView;
    }

    // -------------------------------------------------------------------
    // UaLlWidget implementation.
    // -------------------------------------------------------------------

    @Override
    public final void setPainter(UaLlUiPlatform.Painter painter) {
        this.painterIfAny = painter;
    }

    @Override
    public void dispose() {
        // Dispose only sets the flag; repeated calls do nothing.
        if (isDisposed) {
            return;
        }
        isDisposed = true;
    }

    @Override
    public void setFrame(int left, int top, int width, int height) {
        scrollView.layout(left, top, left + width, top + height);
    }

    /**
     * @return true if the device has a touch screen.
     */
    @Override
    public boolean getHasTouchInput() {
        return this.mainApplication.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * @return true if the device has a touch screen.
     */
    @Override
    public boolean getHasGestureInput() {
        // Gesture input is reported the same way as touch input: present exactly when the device
        // has a touchscreen.
        return this.mainApplication.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Mouse input is considered unavailable for Android.
     */
    @Override
    public boolean getHasMouseInput() {
        return false;
    }

    @Override
    public boolean getHasFiveWayInput() {
        return false;
    }

    @Override
    public boolean getHasKeyInput() {
        return false;
    }

    @Override
    public void setTouchListener(UaInputMechanism.TouchInputListener touchInputListener) {
        this.scrollingContent.setTouchListener(touchInputListener);
    }

    @Override
    public void setGestureListener(UaInputMechanism.GestureInputListener gestureInputListener) {
        scrollingContent.setGestureListener(gestureInputListener);
    }

    @Override
    public void setMouseListener(UaInputMechanism.MouseInputListener mouseInputListener) {
        // Mouse input isn't supported on Android.
    }

    @Override
    public void setFiveWayListener(UaInputMechanism.FiveWayNavInputListener fiveWayNavInputListener) {
        this.fiveWayNavInputListenerIfAny = fiveWayNavInputListener;
    }

    @Override
    public void setKeyListener(UaInputMechanism.KeyInputListener keyInputListener) {
        this.keyInputListenerIfAny = keyInputListener;
    }

    @Override
    public String toString() {
        return new StringBuilder(AndroidContainerUaLlWidget.class.getSimpleName()).append(
                " - uniqueId: ").append(this.uniqueId).append(", ").append(
                hlNestingLevelDiagnostic()).append(", rendererIfAny=").append(this.painterIfAny)
                .toString();
    }

    private String hlNestingLevelDiagnostic() {
        return "high level nestingLevel=" + hlNestingLevel;
    }

    /**
     * Must run before each partial invalidation.
     */
    private void setRedrawingProperties() {
        /*
         * Disable cached drawing so that invalidations lead to a repaint.
         */
        scrollView.setWillNotCacheDrawing(true);
        scrollingContent.setWillNotCacheDrawing(true);

        /*
         * Make sure the scrollingContent is actually receiving the onDraw() calls.
         */
        scrollingContent.setWillNotDraw(false);
    }

    /**
     * Provides the content of the scroll view, rendered slice by slice.
     */
    private final class ScrollingContent extends ViewGroup {
        // -------------------------------------------------------------------
        // Private fields.
        // -------------------------------------------------------------------

        /**
         * Flags every slice that still needs redrawing.
         */
        private final boolean[] needsDrawing;

        /**
         * Buffers for each of the slices we are providing.
         */
        private final AndroidUaLlUiPlatform.AndroidDrawable.PictureDrawable[] slicesBuffers;

        /**
         * This is the index of the top slice we currently have as the zero slice. It
         * gets adjusted when we do some scrolling in which the new slices are "outside
         * the range" we currently have.
         */
        private int topSliceIndex = 0;

        /**
         * Do we do any slicing at all, or is the content height so small we can render
         * it in one go?
         */
        private boolean isSliced = false;

        /**
         * 0 until the first layout; onDraw() draws nothing while it is 0.
         */
        private int sliceHeight = 0;

        /**
         * Scroll offset seen by the previous onDraw(), used to report only actual changes.
         */
        private int lastScrollY;

        private final AndroidTouchEventHandler touchHandler;

        private ScrollingContent(AbstractMainApplication mainApplication, int nestingLevel) {
            super(mainApplication);
            /*
             * This view always draws, so make sure onDraw() gets called.
             */
            setWillNotDraw(false);

            touchHandler = new AndroidTouchEventHandler(mainApplication);

            needsDrawing = new boolean[MAX_SLICES];
            slicesBuffers = new AndroidUaLlUiPlatform.AndroidDrawable.PictureDrawable[MAX_SLICES];

            for (int sliceIndex = 0; sliceIndex < MAX_SLICES; sliceIndex++) {
                slicesBuffers[sliceIndex] = new AndroidUaLlUiPlatform.AndroidDrawable.PictureDrawable(mainApplication);
            }

            // Every slice starts out marked, so the first draw records all of them.
            setNeedsDrawing();
        }

        public void setGestureListener(UaInputMechanism.GestureInputListener gestureInputListener) {
            touchHandler.setGestureInputListener(gestureInputListener);
        }

        public void setTouchListener(UaInputMechanism.TouchInputListener touchInputListener) {
            touchHandler.setTouchInputListener(touchInputListener);
        }

        /**
         * Recomputes whether the content is sliced and how high a slice is, and marks all slices for redrawing.
         */
        public void sliceHeightChanged() {
            // Viewport height split into VISIBLE_SLICES parts. Example: an 800-pixel viewport
            // gives 160-pixel slices.
            int preferredSliceHeight = scrollView.getHeight() / VISIBLE_SLICES;
            int maxContentHeight = Platform.getInstance().getDevice().getMaxContentHeight();

            // Slices only when the content is taller than 20 times the device's max content
            // height. Otherwise one slice of the full height holds everything.
            boolean isNeedingSlicing = getHeight() > maxContentHeight * 20;

            isSliced = isNeedingSlicing;
            sliceHeight = isNeedingSlicing ? preferredSliceHeight : getHeight();
            setNeedsDrawing();
        }

        // This object receives the events in the end, and reports them directly to
        // the input listeners.
        // TODO: Notice events inside scrollview more promptly.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return touchHandler.onTouchEvent(event);
        }

        @Override
        public String toString() {
            return new StringBuilder(ScrollingContent.class.getSimpleName()).append(
                    " - uniqueId: ").append(uniqueId).append(", ").append(
                    hlNestingLevelDiagnostic()).toString();
        }

        @Override
        public void invalidate() {
            super.invalidate();
            // A full invalidation marks every slice for re-recording.
            setNeedsDrawing();
        }

        @Override
        public void invalidateDrawable(Drawable drawable) {
            super.invalidateDrawable(drawable);
            setNeedsDrawing();
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            // A partial invalidation marks only the slices covering rows t to b.
            setNeedsDrawing(t, b);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // ViewGroup abstract method.
            sliceHeightChanged();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // View override of the method of the same name.
            // We assume we can free-floatingly have all that space that the
            // PainterRenderer currently wants us to have....
            setMeasuredDimension(
                    AndroidContainerUaLlWidget.this.contentWidth,
                    AndroidContainerUaLlWidget.this.contentHeight);
        }

        /**
         * Draws the visible slices, redrawing those that need it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int scrollY = AndroidContainerUaLlWidget.this.scrollView.getScrollY();
            // Scrolling is reported from drawing, only when the offset changed since the last
            // frame. X is always reported as 0.
            if (scrollListenerIfAny != null && scrollY != this.lastScrollY) {
                scrollListenerIfAny.onScroll(0, scrollY);
            }
            this.lastScrollY = scrollY;

            // Also avoids dividing by zero in the slice index computations below.
            if (sliceHeight == 0) {
                return;
            }

            if (!isSliced) {
                // Unsliced mode uses only slot 0 with yIndex 0, so it records the whole content at
                // its full height.
                if (needsDrawing[0] && painterIfAny != null) {
                    drawToSlice(painterIfAny, 0, 0, getWidth(), getHeight());
                }
                // Drawn even without a painter, showing whatever slot 0 last recorded.
                slicesBuffers[0].drawPicture(canvas);
            } else {
                // First and last slices touching the viewport. Example: scrollY 250, slice height
                // 100, viewport 500 gives slices 2 to 7.
                int topMostIndex = scrollY / sliceHeight;
                int bottomMostIndex = (scrollY + scrollView.getHeight() - 1) / sliceHeight;

                // Keeps topSliceIndex within the last MAX_SLICES slices up to bottomMostIndex.
                // Example: bottomMostIndex 12 gives at least 3, so slices 3 to 12 fill the 10
                // slots.
                int minimumShouldHaveTopIndex = bottomMostIndex - MAX_SLICES;
                int maximumShouldHaveTopIndex = topMostIndex;

                // Each ring slot that leaves the window at the top is marked, because it will hold
                // a different slice next.
                while (topSliceIndex <= minimumShouldHaveTopIndex) {
                    needsDrawing[(topSliceIndex++) % MAX_SLICES] = true;
                }

                // Scrolling up moves the window back. Each newly covered slot is marked, because
                // it still holds a slice from further down.
                while (topSliceIndex > maximumShouldHaveTopIndex) {
                    needsDrawing[(--topSliceIndex) % MAX_SLICES] = true;
                }

                UaLlUiPlatform.Painter painter = AndroidContainerUaLlWidget.this.painterIfAny;

                // With no painter, sliced mode draws nothing at all.
                if (painter != null) {
                    for (int yIndex = topMostIndex; yIndex <= bottomMostIndex; yIndex++) {
                        // Ring slot for this slice. Example: slices 3 and 13 share slot 3, which
                        // the window logic above keeps apart.
                        int sliceIndex = yIndex % MAX_SLICES;

                        if (needsDrawing[sliceIndex]) {
                            drawToSlice(painter, sliceIndex, yIndex, AndroidContainerUaLlWidget.this.contentWidth,
                                    sliceHeight);
                        }

                        // Save and restore around each picture, so canvas state changed by one
                        // slice cannot affect the next.
                        int restoreCount = canvas.save();
                        slicesBuffers[sliceIndex].drawPicture(canvas);
                        canvas.restoreToCount(restoreCount);
                    }
                }
            }
        }

        private void drawToSlice(UaLlUiPlatform.Painter painter, int sliceIndex, int yIndex,
                int width, int height) {
            // Content Y of this slice's top edge. Example: slice 4 at height 160 starts at y 640.
            int yTop = yIndex * height;

            // Cleared before painting, so an invalidation raised during paint() keeps the slice
            // marked.
            needsDrawing[sliceIndex] = false;

            slicesBuffers[sliceIndex].beginRecording(width, height);
            AndroidUaLlUiPlatform.AndroidDrawable paintingContext = slicesBuffers[sliceIndex];
            paintingContext.setUsesAlpha(true);
            // The clip and paint region use content coordinates starting at yTop, so the painter
            // paints only this slice's rows.
            paintingContext.pushClip(0, yTop, width, height);
            painter.paint(paintingContext, 0, yTop, width, height);
            paintingContext.popClip();

            // The painter must leave clips balanced. Leftover clips are popped and an Error is
            // thrown, so endRecording() is not reached for this slice.
            if (paintingContext.getClipStackDepth() != 0) {
                while (paintingContext.getClipStackDepth() > 0) {
                    paintingContext.popClip();
                }
                throw new Error("Clip stack not empty after draw.");
            }
            slicesBuffers[sliceIndex].endRecording();
        }

        private void setNeedsDrawing() {
            // Overridden invalidate methods can run from the superclass constructor, before this
            // array is assigned.
            if (needsDrawing == null) {
                return;
            }
            for (int i = 0; i < MAX_SLICES; i++) {
                needsDrawing[i] = true;
            }
        }

        private void setNeedsDrawing(int t, int b) {
            if (needsDrawing == null || sliceHeight <= 0) {
                return;
            }
            if (!isSliced) {
                needsDrawing[0] = true;
                return;
            }
            // Maps content rows to slice numbers. Example: rows 250 to 449 at height 100 give
            // slices 2 to 4.
            int ft = t / sliceHeight;
            int fb = b / sliceHeight;

            // Clamped to the current window, because a slice outside it would mark the ring slot
            // of a different slice that is inside it.
            if (ft < topSliceIndex) {
                ft = topSliceIndex;
            }
            if (fb > topSliceIndex + MAX_SLICES - 1) {
                fb = topSliceIndex + MAX_SLICES - 1;
            }

            for (int i = ft; i <= fb; i++) {
                needsDrawing[i % MAX_SLICES] = true;
            }
        }
    }

    /**
     * Scroll view that forwards key events to the container's input listeners.
     */
    private final class ContainerNestableScrollView extends AndroidNestableScrollView {

        ContainerNestableScrollView(AbstractMainApplication mainApplication, int hlNestingLevel,
                String label) {
            // The scroll view is created on the fragment activity, not the application.
            super(mainApplication.getFragmentActivity(), hlNestingLevel, label);
            setVerticalFadingEdgeEnabled(true);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
            // Returning false leaves back handling to the system, on both key-down and key-up.
            case KeyEvent.KEYCODE_BACK:
                // Don't eat the back signal.
                return false;

            // The navigation and menu keys are claimed on key-down; they act only in onKeyUp().
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The menu and 5-way navigation are fired in onKeyUp(); the key-down is
                // only claimed here.
                return true;

            default:
                if (keyInputListenerIfAny != null) {
                    // Keys with no printable character pass 0 as their code.
                    int unicodeChar = event.getUnicodeChar();
                    View oldFocus = mainApplication.getCurrentFocus();
                    // Character 32 (space) is sent as the shared KEY__SPACE constant instead of a
                    // new KeyCode.
                    if (unicodeChar == 32) {
                        keyInputListenerIfAny
                                .handleKeyDown(UaInputUtils.KEY__SPACE);
                    } else {
                        keyInputListenerIfAny
                                .handleKeyDown(new UaInputUtils.KeyCode(unicodeChar));
                    }

                    // If handling the key moved the focus away from us, pass the event on
                    // to the newly focused view.
                    View newFocus = mainApplication.getCurrentFocus();
                    // Only when this view had focus before the listener ran and it has since moved
                    // to another view, which then gets the same key-down.
                    if (oldFocus == this && newFocus != this && newFocus != null) {
                        newFocus.onKeyDown(keyCode, event);
                    }
                    // With a key listener set, every other key-down is consumed.
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            switch (keyCode) {
            // Let the back button be processed by the system.
            case KeyEvent.KEYCODE_BACK:
                return false;

            case KeyEvent.KEYCODE_MENU:
                // Opens the menu with no actions.
                showMenu(null);
                return true;

            default:
                break;
            }

            // TODO: What happens when both 5-way and key inputs are available and a key
            // is pressed that has meaning for both?
            if (fiveWayNavInputListenerIfAny != null) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    fiveWayNavInputListenerIfAny.handleNavigation(1, 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    fiveWayNavInputListenerIfAny.handleNavigation(0, -1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    fiveWayNavInputListenerIfAny.handleNavigation(0, 1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    fiveWayNavInputListenerIfAny.handleNavigation(-1, 0);
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    fiveWayNavInputListenerIfAny.handleSelection();
                    return true;
                default:
                    break;
                }
            }
            if (keyInputListenerIfAny != null) {
                int unicodeChar = event.getUnicodeChar();
                if (unicodeChar == 32) {
                    keyInputListenerIfAny.handleKeyUp(UaInputUtils.KEY__SPACE);
                } else {
                    keyInputListenerIfAny.handleKeyUp(new UaInputUtils.KeyCode(unicodeChar));
                }
                // With a key listener set, every remaining key-up is consumed, including keys with
                // no character.
                return true;
            }
            return false;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Negative when the content is shorter than the view.
            final int scrollYLowerLimit = scrollingContent.getHeight() - getHeight();
            // If the viewport's bottom lies past the content's end, scroll back to the content's
            // end and reset X to 0.
            if (getScrollY() + getHeight() > scrollingContent.getHeight()) {
                scrollTo(0, scrollYLowerLimit);
            }

            /*
             * Trigger a content resize to force invalidation of the contents if we have
             * just flipped to "not scrollable" mode. If we don't do this, you might get
             * to see weird artifacts when re-enabling scrolling.
             * <p>
             * To avoid large amounts of overhead in repeated setContentSize() calls, we
             * only trigger this if the scroll heights differ.
             */
            final boolean resizeRequired =
                    (isVerticallyScrollableChanged && !isVerticallyScrollable && scrollingContent
                            .getHeight() != getHeight())
                            ||
                            (isHorizontallyScrollableChanged && !isHorizontallyScrollable && scrollingContent
                                    .getWidth() != getWidth());
            // Resizes the content to the view's own size.
            if (resizeRequired) {
                setContentSize(getWidth(), getHeight());
            }
            // The change flags are consumed by every layout, whether or not a resize happened.
            isVerticallyScrollableChanged = false;
            isHorizontallyScrollableChanged = false;

            // The listener hears only layouts in which the size or position changed.
            if (changed && layoutEventListenerIfAny != null) {
                layoutEventListenerIfAny.handleLayout();
            }

            // Runs after any resize, so slice height reflects the final viewport and content
            // heights.
            scrollingContent.sliceHeightChanged();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }
}
