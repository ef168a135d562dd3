/*
 * Builds a tree of mid-level widgets. Each container keeps its children in the order they were
 * added and creates every kind of child through factory methods, which register the child and
 * attach a heavyweight child's low-level widget to the container's low-level widget. Painting
 * walks the lightweight children and maps the dirty rectangle into each child's coordinates, while
 * heavyweight children are left to the low-level layer. The inner listeners route pointer, gesture
 * and touch events by hit-testing lightweight children from last-added to first, then remember
 * which widget took the event so later events go straight to it. Removal and disposal recurse
 * through nested containers before detaching heavyweight children.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputCapabilities;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.util.j2me.J2meCalendar;
import com.raltelin.util.j2me.collections.J2meLinkedHashSet;

import java.util.Enumeration;

public abstract class ContainerUaMlWidget extends AbstractUaMlWidget implements UaInputCapabilities {
  /**
   * Every direct child, in insertion order. Reverse enumeration yields the last-added child first,
   * so where children overlap, the later one wins the hit tests in the listeners.
   */
  private final J2meLinkedHashSet             childSet          = new J2meLinkedHashSet();
  /**
   * Only the children that are containers, added by the two container factories and removed again
   * in deleteChildren or clear.
   */
  private final J2meLinkedHashSet             childContainerSet = new J2meLinkedHashSet();
  /**
   * One listener per container. A parent reaches a nested container through this field rather than
   * through getGestureHandlerIfAny, so routing descends level by level.
   */
  private final GestureInputListener          containerGestureListener    = new GestureInputListener();
  private final TouchInputListener containerTouchListener  = new TouchInputListener();
  private final String                              label;
  /**
   * Passed on to every child that the factory methods create.
   */
  private final UaLlWidgetToolkit                   llWidgetToolkit;

  /**
   * The label is required and is printed by toString; the toolkit is stored unchecked.
   */
  public ContainerUaMlWidget(ContainerUaMlWidget parentIfAny, String label, UaLlWidgetToolkit llWidgetToolkit) {
    super(parentIfAny);
    if (label == null) {
      throw new IllegalArgumentException();
    }
    this.label = label;
    this.llWidgetToolkit = llWidgetToolkit;
  }

  /**
   * The new container is registered in both sets. addChildWidget attaches its low-level widget
   * only if the new container is heavyweight.
   */
  public final HwContainerUaMlWidget addHwContainerWidget(String containerLabel, int nestingLevel, boolean isTiled) {
    HwContainerUaMlWidget container = new HwContainerUaMlWidget(this, containerLabel, isTiled, llWidgetToolkit);
    addChildWidget(container);
    childContainerSet.add(container);
    return container;
  }

  public final LwContainerUaMlWidget addLwContainerWidget() {
    LwContainerUaMlWidget container = new LwContainerUaMlWidget(this, llWidgetToolkit);
    addChildWidget(container);
    childContainerSet.add(container);
    return container;
  }

  /**
   * Calendar and enum children receive this container's low-level widget as well as the toolkit.
   */
  public final CalendarUaMlWidget addCalendarWidget(J2meCalendar calendar, String prompt, boolean isDateTime, CalendarUaMlWidget.ChangeListener changeListener) {
    CalendarUaMlWidget mlCalendarWidget = new CalendarUaMlWidget(this, llWidgetToolkit, getLlContainerWidget(), calendar, prompt, isDateTime, changeListener);
    addChildWidget(mlCalendarWidget);
    return mlCalendarWidget;
  }

  public final LwUaMlWidget addLwCanvasWidget() {
    LwUaMlWidget canvasWidget = new LwUaMlWidget(this);
    addChildWidget(canvasWidget);
    return canvasWidget;
  }

  public final EnumUaMlWidget addEnumWidget() {
    EnumUaMlWidget mlEnumWidget = new EnumUaMlWidget(this, llWidgetToolkit, getLlContainerWidget());
    addChildWidget(mlEnumWidget);
    return mlEnumWidget;
  }

  public final TextUaMlWidget addTextWidget() {
    TextUaMlWidget mlTextWidget = new TextUaMlWidget(this, llWidgetToolkit);
    addChildWidget(mlTextWidget);
    return mlTextWidget;
  }

  public final Ml3dWidget add3dWidget() {
    Ml3dWidget ml3dWidget = new Ml3dWidget(this, llWidgetToolkit);
    addChildWidget(ml3dWidget);
    return ml3dWidget;
  }

  public final HwCanvasUaMlWidget addHwCanvasWidget() {
    HwCanvasUaMlWidget mlViewWidget = new HwCanvasUaMlWidget(this, llWidgetToolkit);
    addChildWidget(mlViewWidget);
    return mlViewWidget;
  }

  public final WebViewUaMlWidget addWebViewWidget() {
    WebViewUaMlWidget mlWebViewWidget = new WebViewUaMlWidget(this, llWidgetToolkit);
    addChildWidget(mlWebViewWidget);
    return mlWebViewWidget;
  }

  /**
   * A null argument is ignored. A nested container is emptied and a heavyweight child is disposed
   * and detached before the child leaves childSet.
   */
  public final void deleteChildWidget(UaMlWidget childWidget) {
    if (childWidget != null) {
      deleteChildren(childWidget);
      childSet.remove(childWidget);
    }
  }

  /**
   * Each child is cleared or disposed first, so nested containers empty recursively. Both sets are
   * then emptied in one step rather than one child at a time.
   */
  public final void clear() {
    Enumeration enumeration = childSet.getEnumeration();
    while (enumeration.hasMoreElements()) {
      deleteChildren((UaMlWidget)enumeration.nextElement());
    }
    childSet.clear();
    childContainerSet.clear();
  }

  public final Enumeration getChildEnumeration() {
    return childSet.getEnumeration();
  }

  /**
   * Last-added child first; the input listeners use this order for hit-testing.
   */
  public final Enumeration getReverseChildEnumeration() {
    return childSet.getReverseEnumeration();
  }
  
  /**
   * Depth-first search, in insertion order, for the next TextUaMlWidget after previousWidgetIfAny,
   * which then gets focus. If this container has none, the search continues in the parent after
   * this container. Reaching the root without a match returns true.
   */
  public boolean focusTextFieldAfter(UaMlWidget previousWidgetIfAny) {
    Enumeration childEnum = childSet.getEnumeration();
    // Skips children up to and including previousWidgetIfAny. If that widget is not a child, the
    // enumeration runs out and the search moves straight to the parent.
    if (previousWidgetIfAny != null) {
      UaMlWidget widget;
      do {
        if (!childEnum.hasMoreElements()) {
          break;
        }
        widget = (UaMlWidget)childEnum.nextElement();
      } while (widget != previousWidgetIfAny);
    }
    while (childEnum.hasMoreElements()) {
        UaMlWidget widget = (UaMlWidget) childEnum.nextElement();
        if (widget instanceof TextUaMlWidget) {
          ((TextUaMlWidget)widget).requestFocus();
          return true;
        } else if (widget instanceof ContainerUaMlWidget) {
          // A nested call with null starts at its first child. If it finds nothing there, it
          // continues upward through this container, so a true result here may come from a later
          // sibling already focused.
          if (((ContainerUaMlWidget)widget).focusTextFieldAfter(null)) {
            return true;
          }
        }
    }
    ContainerUaMlWidget parentIfAny = getParentIfAny();
    // Example: with root [A, T], a call after A focuses T and returns true.
    return parentIfAny != null ? parentIfAny.focusTextFieldAfter(this) : true;
  }

  /**
   * One line per direct child, each prefixed with four spaces. A nested container's own child
   * lines come from its toString, so the prefix is added only before its first line.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(super.toString() + " " + label);
    Enumeration enumeration = childSet.getEnumeration();
    while (enumeration.hasMoreElements()) {
      buf.append('\n');
      buf.append("    ");
      buf.append(enumeration.nextElement().toString());
    }
    return buf.toString();
  }

  @Override
  public boolean getHasTouchInput() {
    // Each capability query is answered by the low-level container that the subclass supplies.
    return getLlContainerWidget().getHasTouchInput();
  }

  @Override
  public boolean getHasGestureInput() {
    return getLlContainerWidget().getHasGestureInput();
  }

  @Override
  public boolean getHasMouseInput() {
    return getLlContainerWidget().getHasMouseInput();
  }

  @Override
  public boolean getHasFiveWayInput() {
    return getLlContainerWidget().getHasFiveWayInput();
  }

  @Override
  public boolean getHasKeyInput() {
    return getLlContainerWidget().getHasKeyInput();
  }

  /**
   * Exposed so subclasses can register this container's listeners with the input layer.
   */
  protected final TouchInputListener getContainerTouchListener() {
    return containerTouchListener;
  }

  protected final GestureInputListener getContainerGestureListener() {
    return containerGestureListener;
  }

  protected final void setEnablementSub(boolean isEnabled) {
  }

  /**
   * Only lightweight children are painted here; heavyweight ones draw through their low-level
   * widgets.
   */
  protected final void paintSub(UaGraphicsContext graphicsContext, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight) {
    paintChildren(graphicsContext, dirtyX, dirtyY, dirtyWidth, dirtyHeight);
  }

  /**
   * Empties the whole subtree, then has the parent remove this container from its child set.
   */
  protected final void disposeSub() {
    clear();
    if (parentIfAny != null) {
      parentIfAny.deleteChildWidget(this);
    }
  }

  /**
   * Null is rejected. Only heavyweight children are attached to the low-level container;
   * lightweight ones exist only in childSet and are drawn by paintChildren.
   */
  private final void addChildWidget(UaMlWidget newWidget) {
    if (newWidget == null) {
      throw new IllegalArgumentException();
    }
    childSet.add(newWidget);
    if (newWidget instanceof UaMlWidget.Heavyweight) {
      getLlContainerWidget().addChildWidget(((UaMlWidget.Heavyweight)newWidget).getLlWidget());
    }
  }

  /**
   * Does not touch childSet; callers remove the child themselves or clear the set afterwards.
   */
  private final void deleteChildren(UaMlWidget childWidget) {
    if (childWidget instanceof ContainerUaMlWidget) {
      ((ContainerUaMlWidget)childWidget).clear();
      childContainerSet.remove(childWidget);
    }
    if (childWidget instanceof UaMlWidget.Heavyweight) {
      disposeHeavyweightChild((UaMlWidget.Heavyweight)childWidget);
    }
  }

  /**
   * The child is disposed before its low-level widget is detached from this container's low-level
   * widget.
   */
  private final void disposeHeavyweightChild(UaMlWidget.Heavyweight heavyweightChild) {
    heavyweightChild.dispose();
    getLlContainerWidget().removeChildWidget(heavyweightChild.getLlWidget());
  }

  /**
   * Null entries and heavyweight children are skipped.
   */
  private final void paintChildren(UaGraphicsContext graphicsContext, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight) {
    if (!childSet.isEmpty()) {
      for (Enumeration children = childSet.getEnumeration(); children.hasMoreElements(); ) {
        UaMlWidget childWidget = (UaMlWidget)children.nextElement();
        if (childWidget != null && !(childWidget instanceof UaMlWidget.Heavyweight)) {
          paintChildIfNecessary(childWidget, graphicsContext, dirtyX, dirtyY, dirtyWidth, dirtyHeight);
        }
      }
    }
  }

  /**
   * Converts the dirty rectangle from container coordinates to the child's coordinates, skips the
   * child if the two do not overlap, and clips to the child's bounds. Example: a child at (10,20)
   * sized 50x30 with dirty (0,0,40,40) gives left -10, top -20, right 30, bottom 20, clipped to
   * the child rectangle (0,0,30,20).
   */
  private final void paintChildIfNecessary(
    UaMlWidget childWidget,
    UaGraphicsContext childGraphicsContext,
    int dirtyLeft, 
    int dirtyTop, 
    int dirtyWidth, 
    int dirtyHeight)
  {
    int childLeft = childWidget.getX();
    int childTop = childWidget.getY();
    int childWidth = childWidget.getWidth();
    int childHeight = childWidget.getHeight();
    int childDirtyLeft = dirtyLeft - childLeft;
    int childDirtyTop = dirtyTop - childTop;

    // Rejects a dirty rectangle that starts at or past the child's right or bottom edge.
    if ((childDirtyLeft < childWidth) && (childDirtyTop < childHeight)) {
      int childDirtyRight = childDirtyLeft + dirtyWidth;
      int childDirtyBottom = childDirtyTop + dirtyHeight;

      // Rejects a rectangle that ends at or before the child's left or top edge; ending exactly at
      // 0 means no overlap.
      if ((childDirtyRight > 0) && (childDirtyBottom > 0)) {
        if (childDirtyLeft < 0){  
          childDirtyLeft = 0;
        }
        if (childDirtyTop < 0) {
          childDirtyTop = 0;
        }
        if (childDirtyRight > childWidth) {
          childDirtyRight = childWidth;
        }
        if (childDirtyBottom > childHeight) {
          childDirtyBottom = childHeight;
        }
        int childDirtyWidth = childDirtyRight - childDirtyLeft;
        int childDirtyHeight = childDirtyBottom - childDirtyTop;
        childWidget.paint(childGraphicsContext, childDirtyLeft, childDirtyTop, childDirtyWidth, childDirtyHeight);
      }
    }
  }

  private final UaMlWidget getFocusedWidgetOrRoot() {
    return null;
  }

  /**
   * Supplied by subclasses: receives heavyweight children and answers the capability queries.
   */
  public abstract ContainerUaLlWidget getLlContainerWidget();

  /**
   * Routes gesture events into the child tree, recursing through nested containers' own gesture
   * listeners.
   */
  protected final class GestureInputListener implements UaInputUtils.GestureInputListener {
    final ContainerUaMlWidget owner = ContainerUaMlWidget.this;
    /**
     * The widget that accepted the last event of type 21, 24 or 25, or the owner itself. Events of
     * other types go to it alone.
     */
    private UaMlWidget lastChildToHandleDownIfAny;
    
    @Override
    public boolean handlePointer(int pointerEvent, boolean isOutside, int x, int y, long timestampMs) {
      // The caller's isOutside flag is dropped; it is recomputed for events routed to the recorded
      // widget.
      return handlePointerEvent(pointerEvent, x, y, timestampMs);
    }

    protected boolean handlePointerEvent(int eventType, int x, int y, long timestampMs) {
      boolean eventHandled = false;
      // Event types 21, 24 and 25 start a fresh hit test; every other type follows the recorded
      // widget.
      if (eventType == 21 || eventType == 24 || eventType == 25) {
        // Offer the event to our children and see if one of them wants it.
        for (Enumeration children = owner.getReverseChildEnumeration(); !eventHandled && children.hasMoreElements(); ) {
          UaMlWidget childWidget = (UaMlWidget)children.nextElement();
          if (!(childWidget instanceof UaMlWidget.Heavyweight)) {
            if (isPointInside(childWidget, x, y)) {
              // Coordinates are translated into the child's own space.
              eventHandled = handleGestureEvent(childWidget, eventType, false, x - childWidget.getX(), y - childWidget.getY(), timestampMs);
              if (eventHandled) {
                lastChildToHandleDownIfAny = childWidget;
              }
            }
          }
        }
        if (!eventHandled) {
          // The owner's handler is tried only if no child took the event, using the owner's
          // coordinates.
          eventHandled = handleGestureEvent(owner.getGestureHandlerIfAny(), eventType, false, x, y, timestampMs);
          // Only type 21 records the owner. The owner accepting type 24 or 25 leaves the earlier
          // record unchanged.
          if (eventHandled && eventType == 21) {
            lastChildToHandleDownIfAny = owner;
          }
        }
        // With no taker, the record is cleared so that following events of other types are
        // dropped.
        if (!eventHandled) {
          lastChildToHandleDownIfAny = null;
        }
      } else {
        if (lastChildToHandleDownIfAny == null) {
          eventHandled = false;
         
        } else if (lastChildToHandleDownIfAny == owner) {
          
          // Outside when x or y is negative or beyond the owner's width or height.
          eventHandled = handleGestureEvent(owner.getGestureHandlerIfAny(),
                                         eventType,
                                         x < 0 || y < 0 ||
                                           x > owner.getWidth() ||
                                           y > owner.getHeight(),
                                         x,
                                         y,
                                         timestampMs);
        } else {
          // The recorded child keeps receiving events even after the point leaves it; isOutside
          // reports that, and the coordinates stay relative to the child.
          eventHandled = handleGestureEvent(lastChildToHandleDownIfAny,
                                            eventType,
                                            !isPointInside(lastChildToHandleDownIfAny, x, y),
                                            x - lastChildToHandleDownIfAny.getX(),
                                            y - lastChildToHandleDownIfAny.getY(),
                                            timestampMs);
        }
      }
      return eventHandled;
    }

    /**
     * Half-open bounds: a widget at x 10 with width 5 covers x 10 through 14.
     */
    private final boolean isPointInside(UaMlWidget widget, int x, int y) {
      int widgetLeft = widget.getX();
      int widgetTop = widget.getY();
      int widgetRight = widgetLeft + widget.getWidth();
      int widgetBottom = widgetTop + widget.getHeight();

      return x >= widgetLeft && x < widgetRight && y >= widgetTop && y < widgetBottom;
    }

    /**
     * A container is reached through its own listener so the event keeps descending; any other
     * widget uses its gesture handler.
     */
    private final boolean handleGestureEvent(UaMlWidget widget, int pointerEventType, boolean isOutside, int x, int y, long timestampMs) {
      return handleGestureEvent((widget instanceof ContainerUaMlWidget)
                                ? ((ContainerUaMlWidget) widget).containerGestureListener
                                : widget.getGestureHandlerIfAny(),
                                 pointerEventType,
                                 isOutside,
                                 x,
                                 y,
                                 timestampMs);
    }

    /**
     * A missing listener counts as not handled.
     */
    private final boolean handleGestureEvent(UaInputUtils.GestureInputListener pointerListenerIfAny, int pointerEventType, boolean isOutside, int x, int y, long timestampMs) {
      return (pointerListenerIfAny == null)
        ? false
        : pointerListenerIfAny.handlePointer(pointerEventType, isOutside, x, y, timestampMs);
    }

  }

  /**
   * The same routing scheme as the gesture listener, using event types 1, 4 and 5, with enablement
   * checks added at each step.
   */
  protected final class TouchInputListener implements UaInputUtils.TouchInputListener {
    final ContainerUaMlWidget owner = ContainerUaMlWidget.this;
    private UaMlWidget lastChildToHandleDownIfAny;

    @Override
    public boolean handleTouch(int pointerEvent, boolean isOutside, int x, int y, long timestampMs) {
      return handleTouchEvent(pointerEvent, x, y, timestampMs);
    }

    protected boolean handleTouchEvent(int eventType, int x, int y, long timestampMs) {
      boolean eventHandled = false;
      if (eventType == 1 || eventType == 4 || eventType == 5) {
        // Offer the event to our children and see if one of them wants it.
        // Don't offer it to us first.
        for (Enumeration children = owner.getReverseChildEnumeration(); !eventHandled && children.hasMoreElements(); ) {
          UaMlWidget childWidget = (UaMlWidget)children.nextElement();
          if (!(childWidget instanceof UaMlWidget.Heavyweight)) {
            if (isPointInside(childWidget, x, y)) {
              eventHandled = handleTouchEvent(childWidget, eventType, false, x - childWidget.getX(), y - childWidget.getY(), timestampMs); 
              if (eventHandled) {
                lastChildToHandleDownIfAny = childWidget;
              }
            }
          }
        }
        if (!eventHandled) {
          // A disabled owner never handles its own touches, even when no child took the event.
          if (owner.getEnablement()) {
            eventHandled = handleTouchEvent(owner.getTouchListenerIfAny(), eventType, false, x, y, timestampMs);
          } else {
            eventHandled = false;
          }
          if (eventHandled && eventType == 1) {
            lastChildToHandleDownIfAny = owner;
          }
        }
        if (!eventHandled) {
          lastChildToHandleDownIfAny = null;
        }
      } else {
        if (lastChildToHandleDownIfAny == null) {
          eventHandled = false;
         
        } else if (lastChildToHandleDownIfAny == owner) {
          // The owner's enablement is checked again for each following event, since it can change
          // between events.
          if (owner.getEnablement()) {
            eventHandled = handleTouchEvent(owner.getTouchListenerIfAny(),
                                            eventType, 
                                            x < 0 || y < 0 || x > owner.getWidth() || y > owner.getHeight(),
                                            x, 
                                            y, 
                                            timestampMs);
          } else {
            eventHandled = false;
          }
        } else {
          // If the recorded child has since been disabled, the overload below returns false.
          eventHandled = handleTouchEvent(lastChildToHandleDownIfAny,
                                          eventType,
                                          !isPointInside(lastChildToHandleDownIfAny, x, y),
                                          x - lastChildToHandleDownIfAny.getX(),
                                          y - lastChildToHandleDownIfAny.getY(),
                                          timestampMs);
        }
      }
      return eventHandled;
    }

    private final boolean isPointInside(UaMlWidget widget, int x, int y) {
      int widgetLeft = widget.getX();
      int widgetTop = widget.getY();
      int widgetRight = widgetLeft + widget.getWidth();
      int widgetBottom = widgetTop + widget.getHeight();

      return x >= widgetLeft && x < widgetRight && y >= widgetTop && y < widgetBottom;
    }

    private final boolean handleTouchEvent(UaMlWidget widget, int pointerEventType, boolean isOutside, int x, int y, long timestampMs) {
      // A disabled container refuses here, so its whole subtree is skipped.
      if (!widget.getEnablement()) {
        return false;
      }
      return handleTouchEvent((widget instanceof ContainerUaMlWidget)
                              ? ((ContainerUaMlWidget) widget).containerTouchListener
                              : widget.getTouchListenerIfAny(),
                               pointerEventType,
                               isOutside,
                               x,
                               y,
                               timestampMs);
    }

    private final boolean handleTouchEvent(UaInputUtils.TouchInputListener pointerListenerIfAny, int pointerEventType, boolean isOutside, int x, int y, long timestampMs) {
      return (pointerListenerIfAny == null)
        ? false
        : pointerListenerIfAny.handleTouch(pointerEventType, isOutside, x, y, timestampMs);
    }

  }

  /**
   * Routes like GestureInputListener and resolves handlers through getGestureHandlerForWidget. It
   * keeps its own record, separate from the gesture listener's.
   */
  protected final class PointerInputListener implements UaInputUtils.GestureInputListener {
    final ContainerUaMlWidget owner = ContainerUaMlWidget.this;
    private UaMlWidget lastChildToHandleDownIfAny;
    
    @Override
    public boolean handlePointer(int pointerEvent, boolean isOutside, int x, int y, long timestampMs) {
      return handlePointerEvent(pointerEvent, x, y, timestampMs);
    }

    protected boolean handlePointerEvent(int eventType, int x, int y, long timestampMs) {
      boolean eventHandled = false;
      if (eventType == 21 || eventType == 24 || eventType == 25) {
        // Offer the event to our children and see if one of them wants it.
        for (Enumeration children = owner.getReverseChildEnumeration(); !eventHandled && children.hasMoreElements(); ) {
          UaMlWidget childWidget = (UaMlWidget)children.nextElement();
          if (!(childWidget instanceof UaMlWidget.Heavyweight)) {
            if (isPointInside(childWidget, x, y)) {
              eventHandled = handleGestureEvent(getGestureHandlerForWidget(childWidget), eventType, false, x - childWidget.getX(), y - childWidget.getY(), timestampMs);
              if (eventHandled) {
                lastChildToHandleDownIfAny = childWidget;
              }
            }
          }
        }
        if (!eventHandled) {
          eventHandled = handleGestureEvent(owner.getGestureHandlerIfAny(), eventType, false, x, y, timestampMs);
          if (eventHandled && eventType == 21) {
            lastChildToHandleDownIfAny = owner;
          }
        }
        if (!eventHandled) {
          lastChildToHandleDownIfAny = null;
        }
      } else {
        if (lastChildToHandleDownIfAny == null) {
          eventHandled = false;
         
        } else if (lastChildToHandleDownIfAny == owner) {
          eventHandled = handleGestureEvent(owner.getGestureHandlerIfAny(),
                                         eventType,
                                         x < 0 || y < 0 ||
                                           x > owner.getWidth() ||
                                           y > owner.getHeight(),
                                         x,
                                         y,
                                         timestampMs);
        } else {
          eventHandled = handleGestureEvent(getGestureHandlerForWidget(lastChildToHandleDownIfAny),
                                            eventType,
                                            !isPointInside(lastChildToHandleDownIfAny, x, y),
                                            x - lastChildToHandleDownIfAny.getX(),
                                            y - lastChildToHandleDownIfAny.getY(),
                                            timestampMs);
        }
      }
      return eventHandled;
    }

    private final boolean isPointInside(UaMlWidget widget, int x, int y) {
      int widgetLeft = widget.getX();
      int widgetTop = widget.getY();
      int widgetRight = widgetLeft + widget.getWidth();
      int widgetBottom = widgetTop + widget.getHeight();

      return x >= widgetLeft && x < widgetRight && y >= widgetTop && y < widgetBottom;
    }

    /**
     * Containers answer through their own gesture listener so the routing recurses into them.
     */
    private final UaInputUtils.GestureInputListener getGestureHandlerForWidget(UaMlWidget widget) {
      return (widget instanceof ContainerUaMlWidget)
                                ? ((ContainerUaMlWidget) widget).containerGestureListener
                                : widget.getGestureHandlerIfAny();
    }

    private final boolean handleGestureEvent(UaInputUtils.GestureInputListener pointerListenerIfAny, int pointerEventType, boolean isOutside, int x, int y, long timestampMs) {
      return (pointerListenerIfAny == null)
        ? false
        : pointerListenerIfAny.handlePointer(pointerEventType, isOutside, x, y, timestampMs);
    }

  }

  /**
   * Forwards key events to the key handler of the widget returned by getFocusedWidgetOrRoot, if
   * there is one.
   */
  protected final class KeyInputListener implements UaInputMechanism.KeyInputListener {
    static final boolean KEY_DOWN = true;
    static final boolean KEY_UP = false;
    final ContainerUaMlWidget owner = ContainerUaMlWidget.this;
    
    @Override
    public void handleKeyDown(UaInputUtils.KeyCode keyCode) {
      handleKey(KEY_DOWN, keyCode);
    }

    @Override
    public void handleKeyUp(UaInputUtils.KeyCode keyCode) {
      handleKey(KEY_UP, keyCode);
    }

    private void handleKey(boolean isDown, UaInputUtils.KeyCode keyCode) {
      // getFocusedWidgetOrRoot is called twice, once for the null check and once to fetch the
      // handler.
      if (owner.getFocusedWidgetOrRoot() != null) {
        UaInputUtils.KeyboardInputListener keyEventHandler = owner.getFocusedWidgetOrRoot().getKeyHandlerIfAny();

        if (keyEventHandler != null) {
          if (isDown) {
            keyEventHandler.handleKeyDown(keyCode);
          } else if (!isDown) {
            keyEventHandler.handleKeyUp(keyCode);
          }
        }
      }
    }
  }

  /**
   * Forwards navigation and selection to the five-way handler of the widget from
   * getFocusedWidgetOrRoot, and does nothing when there is no widget or no handler.
   */
  protected final class FiveWayNavListener implements UaInputMechanism.FiveWayNavInputListener {
    final ContainerUaMlWidget owner = ContainerUaMlWidget.this;
    
    @Override
    public void handleNavigation(int amountDown, int amountRight) {
      // The null check must come first, because the handler lookup dereferences the widget.
      UaMlWidget focusedWidget = owner.getFocusedWidgetOrRoot();
      if (focusedWidget == null) {
        return;
      }
      UaInputMechanism.FiveWayNavInputListener fiveWayHandler = focusedWidget.getFiveWayNavHandlerIfAny();

      if (fiveWayHandler != null) {
        fiveWayHandler.handleNavigation(amountDown, amountRight);
      }
    }

    @Override
    public void handleSelection() {
      UaMlWidget focusedWidget = owner.getFocusedWidgetOrRoot();
      if (focusedWidget == null) {
        return;
      }
      UaInputMechanism.FiveWayNavInputListener fiveWayHandler = focusedWidget.getFiveWayNavHandlerIfAny();

      if (fiveWayHandler != null) {
        fiveWayHandler.handleSelection();
      }
    }
  }
}
