/*
 * Holds one pointer event at a time (touch or mouse), stored as an internal type plus its
 * coordinates and time, and applies it when a chart screen model is visited. Each process call
 * overwrites the held event, so a visit only sees the latest one. Pie charts pass the event to the
 * interaction handler kept in their view state, while bar charts resolve clicks to a bar through
 * the renderer and pass other events to their own interaction handler. Once applied, an event is
 * reset to none so a later visit does not replay it.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddLineChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddNonBadChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;

/**
 * Records the last pointer (touch or mouse) event and applies it to the
 * visited chart screen model.
 */
final class ChartPointerNavigationHandler implements UaChartNavUiModel.ScreenModelVisitor {

    /**
     * Called after a click has been passed to a pie chart's handler, or after a click has selected
     * a bar.
     */
    public interface SelectionListener {
        public void handleSelection();
    }
    
    /**
     * NONE means no event is waiting. It is also the result for unmapped platform codes and the
     * value set once an event is consumed. The constants are only compared for equality.
     */
    private static final int POINTER_EVENT__NONE = -1;
    private static final int POINTER_EVENT__DOWN = 1;
    private static final int POINTER_EVENT__UP = 2;
    private static final int POINTER_EVENT__MOVE = 3;
    private static final int POINTER_EVENT__CLICK = 4;
    private static final int POINTER_EVENT__DOUBLE_CLICK = 5;
    
    private final BarChartRenderer barChartRenderer;
    private final SelectionListener selectionListener;
    
    /**
     * The waiting event type. Each process call overwrites it and the visit methods reset it to
     * NONE after use.
     */
    private int lastEventType = POINTER_EVENT__NONE;
    private long lastEventTime;
    private int lastEventX;
    private int lastEventY;
    
    ChartPointerNavigationHandler(
        PieChartRenderer pieChartRenderer,
        BarChartRenderer barChartRenderer,
        SelectionListener selectionListener) {
        // All three must be non-null even though only the bar renderer and the listener are kept.
        if (pieChartRenderer == null || barChartRenderer == null || selectionListener == null) {
            throw new IllegalArgumentException();
        }
        
        this.barChartRenderer = barChartRenderer;
        this.selectionListener = selectionListener;
    }
    
    //------------------------------------------------------------------------------------------------
    // map platform event codes to internal pointer event types

    public void processTouchEvent(int touchEventType, int x, int y, long timestampMs) {
        final int internalEventType;
        switch (touchEventType) {
            case UaInputMechanism.TOUCH__DOWN:
                internalEventType = POINTER_EVENT__DOWN;
                break;
            case UaInputMechanism.TOUCH__MOVE:
                internalEventType = POINTER_EVENT__MOVE;
                break;
            // Cancel is treated as a finger lift, so the bar handler leaves its finger-following
            // state just as it would on a real lift.
            case UaInputMechanism.TOUCH__CANCEL:
            case UaInputMechanism.TOUCH__UP:
                internalEventType = POINTER_EVENT__UP;
                break;
            case UaInputMechanism.TOUCH__TAP:
                internalEventType = POINTER_EVENT__CLICK;
                break;
            case UaInputMechanism.TOUCH__DOUBLE_TAP:
                internalEventType = POINTER_EVENT__DOUBLE_CLICK;
                break;
            default:
                internalEventType = POINTER_EVENT__NONE;
        }
            
        // Any event not yet consumed by a visit is replaced here.
        lastEventType = internalEventType;
        lastEventX = x;
        lastEventY = y;
        lastEventTime = timestampMs;
    }
    
    /**
     * Maps the mouse codes onto the same internal types as touch, with two codes both meaning UP.
     * Any other code sets NONE, which discards a waiting event.
     */
    public void processMouseEvent(int mouseEventType, int x, int y, long timestampMs) {
        switch (mouseEventType) {
            case 11:
                lastEventType = POINTER_EVENT__DOWN;
                break;
            case 12:
            case 15:
                lastEventType = POINTER_EVENT__UP;
                break;
            case 13:
                lastEventType = POINTER_EVENT__MOVE;
                break;
            case 16:
                lastEventType = POINTER_EVENT__CLICK;
                break;
            case 17:
                lastEventType = POINTER_EVENT__DOUBLE_CLICK;
                break;
            default:
                lastEventType = POINTER_EVENT__NONE;
        }
        
        lastEventX = x;
        lastEventY = y;
        lastEventTime = timestampMs;
    }
    
    //------------------------------------------------------------------------------------------------
    @Override
    public void visit(MddPieChartScreenModel pieChart) {
        final MddChartNavView.PieChartViewState viewState =
                (MddChartNavView.PieChartViewState)pieChart.getViewStateObjIfAny();
        // Without a view state the event is left waiting for a later visit.
        if (viewState != null) {
            final PieChartTouchInteractionHandler interactionHandler = viewState.getInteractionHandler();
            // A double click matches none of the branches below but is still reset to NONE, so it
            // is dropped.
            if (lastEventType != POINTER_EVENT__NONE) {
                if (lastEventType == POINTER_EVENT__DOWN) {
                    interactionHandler.processDownEvent(lastEventX, lastEventY, lastEventTime);
                } else if (lastEventType == POINTER_EVENT__MOVE) {
                    interactionHandler.processMoveEvent(lastEventX, lastEventY, lastEventTime);
                } else if (lastEventType == POINTER_EVENT__UP) {
                    interactionHandler.processUpEvent(lastEventX, lastEventY, lastEventTime);
                } else if (lastEventType == POINTER_EVENT__CLICK) {
                    interactionHandler.processClickEvent(lastEventX, lastEventY, lastEventTime);
                    // The listener is called for every click passed on, whether or not the
                    // selection changed.
                    selectionListener.handleSelection();
                }
                // the event has been consumed
                lastEventType = POINTER_EVENT__NONE;
            }
        }
    }

    @Override
    public void visit(MddBarChartScreenModel barChart) {
        // non-click events are dropped without being consumed if the UI model
        // has no view state hooked up to it

        if (lastEventType != POINTER_EVENT__NONE) {
            
            // Clicks use the renderer's hit testing and need no view state.
            if (lastEventType == POINTER_EVENT__CLICK) {
                final int x = lastEventX;
                final int y = lastEventY;
                int newAbscissaDimValueIndex = barChartRenderer.getAbscissaDimValueIndexAtPointIfAny(x, y);
                if (newAbscissaDimValueIndex < 0) {
                    // When no bar is under the point, the label or the area above a bar is tried
                    // next.
                    newAbscissaDimValueIndex = barChartRenderer.getLabelOrAboveAtPoint(x, y);
                }
                // The index must lie in 0 to count minus 1. With 5 values, an index of 5 or -1 is
                // rejected.
                if (newAbscissaDimValueIndex >= 0 && newAbscissaDimValueIndex < barChart.getNumAbscissaDimValues()) {
                    barChart.setSelectedAbscissaDimValueIndex(newAbscissaDimValueIndex);
                    selectionListener.handleSelection();
                } else {
                    // Returning before the reset keeps the click waiting.
                    return; // click outside any bar: keep the event
                }
            } else {
                final MddChartNavView.BarChartViewState viewState =
                        (MddChartNavView.BarChartViewState)barChart.getViewStateObjIfAny();
                // Down, move and up need the view state's handler. Without it the event stays
                // waiting.
                if (viewState != null) {
                    final BarChartTouchInteractionHandler interactionHandler = viewState.getInteractionHandler();
                    if (lastEventType == POINTER_EVENT__DOWN) {
                        interactionHandler.handleDownEvent(lastEventX, lastEventY, lastEventTime);
                    } else if (lastEventType == POINTER_EVENT__MOVE) {
                        interactionHandler.handleMoveEvent(lastEventX, lastEventY, lastEventTime);
                    } else if (lastEventType == POINTER_EVENT__UP) {
                        interactionHandler.handleUpEvent(lastEventX, lastEventY, lastEventTime);
                    }
                } else {
                    return; // don't reset the event from above
                }
            }
            
            // the event has been consumed
            lastEventType = POINTER_EVENT__NONE;
        }
    }
    
    /**
     * Line, error, transition and generic models leave any waiting event untouched.
     */
    @Override
    public void visit(MddLineChartScreenModel lineChart) {}
    
    @Override
    public void visit(UaChartNavUiModel.BadChartScreenModel errorScreenModel) {}
    
    @Override
    public void visit(UaChartNavUiModel.TransitionScreenModel transition) {}

    public void visit(MddNonBadChartScreenModel chart) {}
}
