/*
 * Base class for mid-level widgets. It stores the frame, the enabled flag, a canvas and the input
 * handlers, and leaves painting, invalidation, enablement and frame changes to subclass hooks.
 * Gesture and key events go to two composite listeners. Each one calls the selection adapter
 * installed by setSelectionHandler first, then the handler given to setGestureHandler or
 * setKeyHandler, and does so only while the widget is enabled. PointerInputHandler turns pointer
 * events into SelectionHandler calls. When a highlighter is present, a click runs a TapAnimation
 * on the default animator, and onPointerSelect fires only when that animation completes. paint
 * draws the canvas and then the subclass content.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaCanvas;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.ClassUtil;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.hl.UaAnimator;

public abstract class AbstractUaMlWidget implements UaMlWidget {


  /**
   * Set once in the constructor, which accepts null without any check.
   */
  protected final ContainerUaMlWidget parentIfAny;
  /**
   * Resized by setFrame, painted under the subclass content and given its painter by setPainter.
   */
  private final UaCanvas canvas = new UaMlCanvas();
  private int x;
  private int y;
  private int width;
  private int height;
  /**
   * Starts enabled. While false, both composite listeners and PointerInputHandler ignore all
   * input.
   */
  private boolean isEnabled = true;
  /**
   * Kept only so getSelectionHandlerIfAny can return it; dispatch goes through the adapters held
   * by the composite listeners.
   */
  private UaInputUtils.SelectionHandler selectionHandlerIfAny;
  private UaInputUtils.TouchInputListener touchListenerIfAny;
  private UaInputMechanism.FiveWayNavInputListener fiveWayNavHandlerIfAny;

  /**
   * Created in the constructor and never replaced, so getGestureHandlerIfAny returns this object
   * even when no handler has been set.
   */
  private CompositeGestureListener compositeGestureListener;

  /**
   * Forwards pointer events to the selection listener and then to the gesture listener, while the widget is enabled.
   */
  public class CompositeGestureListener implements UaInputUtils.GestureInputListener {
    final AbstractUaMlWidget widget = AbstractUaMlWidget.this;

    private UaInputUtils.GestureInputListener selectionListenerIfAny;

    private UaInputUtils.GestureInputListener gestureListenerIfAny;

    void setSelectionListener(UaInputUtils.GestureInputListener listener) {
      this.selectionListenerIfAny = listener;
    }

    void setGestureListener(UaInputUtils.GestureInputListener listener) {
      this.gestureListenerIfAny = listener;
    }

    public boolean handlePointer(int pointerEvent, boolean isOutside, int x, int y, long timestampMillis) {
      boolean isHandled = false;
      if (widget.isEnabled) {
        if (selectionListenerIfAny != null) {
          // The selection listener's result starts the combined answer.
          isHandled = selectionListenerIfAny.handlePointer(pointerEvent, isOutside, x, y, timestampMillis);
        }
        if (gestureListenerIfAny != null) {
          // The compound OR always evaluates its right side, so the gesture listener sees every
          // event even if the selection listener already consumed it; the event counts as handled
          // if either listener returns true.
          isHandled |= gestureListenerIfAny.handlePointer(pointerEvent, isOutside, x, y, timestampMillis);
        }
      }

      return isHandled;
    }
  }

  private CompositeKeyListener compositeKeyListener;

  /**
   * Forwards key events to the selection listener and then to the key listener, while the widget is enabled.
   */
  public class CompositeKeyListener implements UaInputUtils.KeyboardInputListener {
  final AbstractUaMlWidget widget = AbstractUaMlWidget.this;
    private UaInputUtils.KeyboardInputListener selectionListenerIfAny;

    private UaInputUtils.KeyboardInputListener keyListenerIfAny;

    void setSelectionListener(UaInputUtils.KeyboardInputListener listener) {
      this.selectionListenerIfAny = listener;
    }

    void setKeyListener(UaInputUtils.KeyboardInputListener listener) {
      this.keyListenerIfAny = listener;
    }

    /**
     * Both listeners get every key event in this order, and neither can stop the other from
     * receiving it.
     */
    public void handleKeyDown(UaInputUtils.KeyCode keyCode) {
      if (widget.isEnabled) {
        if (selectionListenerIfAny != null) {
          selectionListenerIfAny.handleKeyDown(keyCode);
        }
        if (keyListenerIfAny != null) {
          keyListenerIfAny.handleKeyDown(keyCode);
        }
      }
    }

    public void handleKeyUp(UaInputUtils.KeyCode keyCode) {
      if (widget.isEnabled) {
        if (selectionListenerIfAny != null) {
          selectionListenerIfAny.handleKeyUp(keyCode);
        }
        if (keyListenerIfAny != null) {
          keyListenerIfAny.handleKeyUp(keyCode);
        }
      }
    }
  }  

  protected AbstractUaMlWidget(ContainerUaMlWidget parentIfAny) {
    this.parentIfAny = parentIfAny;
    // Both composites exist before any setter runs, so the handler setters can delegate to them
    // without null checks.
    compositeGestureListener = new CompositeGestureListener();
    compositeKeyListener = new CompositeKeyListener();
  }

  public final ContainerUaMlWidget getParentIfAny() {
    return parentIfAny;
  }

  public boolean getEnablement() {
    return isEnabled;
  }

  public void setEnablement(boolean isEnabled) {
    // The field is updated before the hook runs, so getEnablement already returns the new value
    // inside setEnablementSub.
    this.isEnabled = isEnabled;
    setEnablementSub(isEnabled);
  }

  public abstract void invalidate(int x, int y, int width, int height);

  public final void navigateFocus(int amountDown, int amountRight) {
  }

  protected abstract void paintSub(UaGraphicsContext graphicsContext, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight);

  // Stores the new bounds, resizes the canvas and lets the subclass apply the frame.
  public final void setFrame(int newX, int newY, int newWidth, int newHeight) {
    this.x = newX;
    this.y = newY;
    this.width = newWidth;
    this.height = newHeight;
    // The canvas is resized before setFrameSub, so the subclass hook sees a canvas that already
    // matches the new frame.
    canvas.setSize(newWidth, newHeight);
    setFrameSub(newX, newY, newWidth, newHeight);
  }

  public void invalidate() {
    // Invalidates the whole widget in local coordinates, using the size from the last setFrame;
    // before any setFrame the area is 0x0.
    invalidate(0, 0, width, height);
  }

  protected abstract void setEnablementSub(boolean isEnabled);

  protected abstract void setFrameSub(int newX, int newY, int newWidth, int newHeight);

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final void paint(UaGraphicsContext graphicsContext, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight) {
    // Only widgets that implement Lightweight have their painting clipped to their own frame;
    // popBounds must pair with this push.
    boolean isLightweight = this instanceof Lightweight;

    if (isLightweight) {
      graphicsContext.pushBounds(getX(), getY(), getWidth(), getHeight());
    }

    // Paint the canvas first, then the subclass content over it.
    paintCanvas(canvas, graphicsContext, dirtyX, dirtyY, dirtyWidth, dirtyHeight);

    paintSub(graphicsContext, dirtyX, dirtyY, dirtyWidth, dirtyHeight);

    if (isLightweight) {
      graphicsContext.popBounds();
    }
  }

  public void setPainter(UaLlUiPlatform.Painter painter) {
    canvas.setPainter(painter);
  }

  public final void setTouchListener(UaInputUtils.TouchInputListener touchListener) {
    this.touchListenerIfAny = touchListener;
  }

  public final void setGestureHandler(UaInputUtils.GestureInputListener gestureInputHandler) {
    this.compositeGestureListener.setGestureListener(gestureInputHandler);
  }

  public final void setKeyHandler(UaInputUtils.KeyboardInputListener onKeyHandler) {
    this.compositeKeyListener.setKeyListener(onKeyHandler);
  }

  public final void setFiveWayNavHandler(UaInputMechanism.FiveWayNavInputListener fiveWayNavHandler) {
    this.fiveWayNavHandlerIfAny = fiveWayNavHandler;
  }

  public final void setSelectionHandler(UaInputUtils.SelectionHandler handler) {
    // The handler is stored before the PointerInputHandler constructor runs, so a null handler is
    // still stored even though that constructor throws IllegalArgumentException.
    this.selectionHandlerIfAny = handler;
    // The one-argument PointerInputHandler constructor installs a DefaultTapAnimationHighlighter,
    // so clicks are animated by default.
    this.compositeGestureListener.setSelectionListener(new PointerInputHandler(handler));
    this.compositeKeyListener.setSelectionListener(new UaMlInputUtils.KeyEventAdapter(handler));
  }

  public final void setSelectionHandler(UaInputUtils.SelectionHandler handler,
                                        TapAnimationHighlighter tapAnimationHighlighter) {
    this.selectionHandlerIfAny = handler;
    // Passing a null highlighter makes a click call down, up and select at once, with no
    // animation.
    this.compositeGestureListener.setSelectionListener(new PointerInputHandler(handler, tapAnimationHighlighter));
    this.compositeKeyListener.setSelectionListener(new UaMlInputUtils.KeyEventAdapter(handler));
  }

  public final UaInputUtils.SelectionHandler getSelectionHandlerIfAny() {
    return selectionHandlerIfAny;
  }

  public final UaInputUtils.TouchInputListener getTouchListenerIfAny() {
    return touchListenerIfAny;
  }
  
  public final UaInputUtils.GestureInputListener getGestureHandlerIfAny() {
    // Returns the composite wrapper, not the listener passed to setGestureHandler.
    return compositeGestureListener;
  }

  public final UaInputUtils.KeyboardInputListener getKeyHandlerIfAny() {
    return compositeKeyListener;
  }

  public final UaInputMechanism.FiveWayNavInputListener getFiveWayNavHandlerIfAny() {
    return fiveWayNavHandlerIfAny;
  }

  public final void scrollToView() {
  }

  public final void addMlWidgetAnimation(UaAnimator.Animation animation,
                                         UaAnimator.CompletionListener completionListenerIfAny) {
    if (animation == null) {
      // A null animation is rejected here, before anything reaches UaAnimator.DEFAULT.
      throw new IllegalArgumentException();
    }
    
    UaAnimator.DEFAULT.addAnimation(animation, completionListenerIfAny);
  }

  public String toString() {
    // For x=10, y=20 and a 100x40 frame this gives "[(10,20) 100x40]" followed by a space and the
    // simple class name.
    StringBuffer result = new StringBuffer(boundsToString());
    result.append(" ").append(ClassUtil.getSimpleName(getClass()));
    
    return result.toString();
  }

  private void paintCanvas(UaCanvas canvas, UaGraphicsContext graphicsContext, int dirtyX, int dirtyY, int dirtyWidth,
      int dirtyHeight) {
    // An empty or negative dirty area skips canvas painting, but paint still calls paintSub
    // afterwards.
    if (dirtyWidth <= 0 || dirtyHeight <= 0) {
      return;
    }

    int canvasWidth = canvas.getWidth();
    int canvasHeight = canvas.getHeight();
    // Only the dirty extent is clamped to the canvas, not its origin; a dirty width of 300 on a
    // 200-wide canvas paints 200.
    canvas.paint(graphicsContext, dirtyX, dirtyY, Math.min(dirtyWidth, canvasWidth), Math.min(dirtyHeight, canvasHeight));
  }

  
  /**
   * Gesture listener that maps pointer events onto the down, up and select calls of a selection handler. A tap is
   * shown with a tap animation when a highlighter is present, and the selection fires once the animation completes.
   */
  protected final class PointerInputHandler implements UaInputUtils.GestureInputListener {
    final AbstractUaMlWidget widget = AbstractUaMlWidget.this;

    private UaInputUtils.SelectionHandler selectionHandler;
    private final TapAnimationHighlighter tapAnimationHighlighterIfAny;

    public PointerInputHandler(final UaInputUtils.SelectionHandler selectionHandler) {
      // The default highlighter is built for the enclosing widget.
      this(selectionHandler, new DefaultTapAnimationHighlighter(AbstractUaMlWidget.this));
    }
    
    public PointerInputHandler(final UaInputUtils.SelectionHandler selectionHandler, TapAnimationHighlighter tapAnimationHighlighterIfAny) {
      if (selectionHandler == null) {
        throw new IllegalArgumentException();
      }
      
      this.tapAnimationHighlighterIfAny = tapAnimationHighlighterIfAny;
      this.selectionHandler = selectionHandler;
    }

    public boolean handlePointer(int pointerType, boolean isOutside, int x, int y, long unused) {
      boolean isHandled = false;
      // A disabled widget reports events as unhandled. Every recognised pointer type counts as
      // handled, even when the step only logs a warning.
      if (widget.getEnablement() && selectionHandler != null) {
        isHandled = true;
        switch (pointerType) {
          case UaInputUtils.POINTER__DOWN:
            handlePointerDown(x, y);
            break;

          case UaInputUtils.POINTER__MOVE:
            handlePointerMove(isOutside, x, y);
            break;
            
          case UaInputUtils.POINTER__UP:
            handlePointerUp(isOutside, x, y);
            break;

          case UaInputUtils.POINTER__CLICK:
            handlePointerTap(x, y);
            break;
            
          case UaInputUtils.POINTER__DOUBLE_CLICK:
            handlePointerDoubleTap(x, y);
            break;
          
          case UaInputUtils.POINTER__CANCEL:
            handlePointerCancel(x, y);
            break;

          default:
            Log.warn("handlePointer - got unimplemented pointerType: "+ pointerType);
            isHandled = false;  // Mark the event unhandled.
        }
      }
      
      return isHandled;
    }
      
    public final String toString() {
      return widget.toString();
    }

    private void handlePointerDown(int x, int y) {
      // A second down while already pressed is logged and dropped, so onDown is never called twice
      // in a row here.
      if (selectionHandler.getIsDown()) {
        Log.warn("handlePointer - got pointerDownType && selectionHandler.getIsDown()");
      } else {
        selectionHandler.onDown(x, y);
      }
    }

    private void handlePointerUp(boolean isOutside, int x, int y) {
      if (selectionHandler.getIsDown()) {
        selectionHandler.onUp(x, y);
        // Releasing outside only ends the press; a selection happens only when the release is
        // inside the widget.
        if (!isOutside) {
          selectionHandler.onPointerSelect();
        }
      } else {
        Log.warn("handlePointer - got pointerUpType and  ! downUpSelectionHandler.getIsDown()");
      }
    }

    private void handlePointerMove(boolean isOutside, int x, int y) {
      // Dragging out ends the press without selecting, and dragging back inside presses again, so
      // the pressed state follows the pointer.
      if (isOutside) {
        if (selectionHandler.getIsDown()) {
          selectionHandler.onUp(x, y);
        }
      } else {
        if ( ! selectionHandler.getIsDown()) {
          selectionHandler.onDown(x, y);
        }
      }
    }
  
    private void handlePointerTap(final int x, final int y) {
      if (tapAnimationHighlighterIfAny != null) {
        // Any press still open is closed before the animation starts, so the highlight is not
        // shown on top of the pressed state.
        if (selectionHandler.getIsDown()) {
          selectionHandler.onUp(x, y);
        }
        final TapAnimation tapAnimation = new TapAnimation(tapAnimationHighlighterIfAny, x, y);
        // Selection waits for the completion callback. The callback clears the highlight at the
        // captured tap point, repaints, then calls onPointerSelect.
        addMlWidgetAnimation(tapAnimation, new UaAnimator.CompletionListener() {
          public void animationCompleted() {
            tapAnimationHighlighterIfAny.setIsHighlighted(false, x, y);
            widget.invalidate();
            selectionHandler.onPointerSelect();
          }
        });
      } else {
        // Without a highlighter, the click becomes a full down, up and select sequence in one
        // call.
        selectionHandler.onDown(x, y);
        selectionHandler.onUp(x, y);
        selectionHandler.onPointerSelect();
      }
    }

    // Double taps are consumed without any action.
    private void handlePointerDoubleTap(final int x, final int y) {
    }
      
    private void handlePointerCancel(int x, int y) {
      // A cancel ends an open press but never selects.
      if (selectionHandler.getIsDown()) {
        selectionHandler.onUp(x, y);
      }
    }
  }

  /**
   * Highlights the tapped widget through the given highlighter and runs for the highlighter's tap animation time.
   */
  protected final class TapAnimation implements UaAnimator.Animation {
    final AbstractUaMlWidget widget = AbstractUaMlWidget.this;

    private final UaAnimator.LinearInterpolation linearInterpolator;

    public TapAnimation(TapAnimationHighlighter highlighter, int x, int y) {
      // The highlight is turned on and the widget invalidated as soon as the animation is built,
      // before the animator first calls update.
      highlighter.setIsHighlighted(true, x, y);
      widget.invalidate();
      // Runs from TAP_ANIMATION_START to TAP_ANIMATION_END over the highlighter's duration; a
      // highlighter returning 150 would move 0 to 100 across 150 ms.
      linearInterpolator = new UaAnimator.LinearInterpolation(TAP_ANIMATION_START, TAP_ANIMATION_END, highlighter.getTapAnimationMillis());
    }

    public boolean update() {
      getTapInterpolatedValue();

      // Keep animating until the interpolation is done.
      return !linearInterpolator.isDone();
    }

    public int getTapInterpolatedValue() {
      return linearInterpolator.getInterpolatedValue();
    }

    private static final int TAP_ANIMATION_START = 0;
    private static final int TAP_ANIMATION_END = 100;

    /**
     * Default duration of the tap highlight in milliseconds.
     */
    public static final long TAP_ANIMATION_MILLIS_DEFAULT = 150L;
  }

  private final String boundsToString() {
    StringBuffer result = new StringBuffer();
    result.append("[(");
    result.append(x);
    result.append(",");
    result.append(y);
    result.append(") ");
    result.append(width);
    result.append("x");
    result.append(height);
    result.append("]");
    return result.toString();
  }
}
