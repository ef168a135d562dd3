package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.kpi.UaKpiValue;
import com.raltelin.up.ua.common.app.kpi.UaKpiValueAggregationUtils;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;

/**
 * Generic home screen item view.
 */
public abstract class UaHomeScreenItemView {

    /** Duration of KPI animation, in milliseconds. */
    protected static final long KPI_ANIMATION_DURATION = 1000L;

    protected static final char NON_BREAKING_SPACE = '\u00a0';

    protected static final String KPI_LABEL_VALUE_DELIMITER = ":" + NON_BREAKING_SPACE;

    /**
     * This view's UI model passed in through the constructor.
     */
    protected final UiModel uiModel;

    /**
     * The UI theme to help manage the rendering of this item.
     */
    protected final UaTheme theme;

    /** The KPI values of the item; {@code null} if no KPIs are applicable. */
    protected final UaKpiValue[] kpiValuesIfAny;

    /** Index into {@link #kpiValuesIfAny}; {@code -1} if KPIs are not applicable. */
    protected int currKpiStartIndex = -1;

    private final Toolkit.Canvas canvasWidget;
    private final Action.Executable defaultActionExecutable;
    private boolean isSelected, hasFocus;

    /** Live during a KPI animation. */
    private Runnable animationRunnableIfAny;

    /** Allow the view to control itself when making selection model. */
    private AbstractRenderer rendererIfAny;

    /**
     * Construct a home screen item.
     * 
     * @param hlWidget The native widget.
     * @param uiModel The source UI model for the view.
     * @param defaultActionExecutable The action executed when the item is selected.
     * @param theme UI theme for the view.
     * @throws IllegalArgumentException if any argument is missing.
     */
    public UaHomeScreenItemView(Toolkit.Canvas hlWidget, UiModel uiModel, Action.Executable defaultActionExecutable,
            UaTheme theme) {
        // All four arguments are required; a null is rejected before anything is stored or
        // attached.
        if (hlWidget == null || uiModel == null || defaultActionExecutable == null || theme == null) {
            throw new IllegalArgumentException();
        }

        this.canvasWidget = hlWidget;
        this.defaultActionExecutable = defaultActionExecutable;
        this.uiModel = uiModel;
        this.theme = theme;

        // The renderer is not set here; subclasses install it later through setRenderer, so the
        // handler must cope with having none yet.
        hlWidget.setSelectionListener(new HomeScreenSelectionHandler());

        // Get the KPI values, sort them and start at the first one, if any.
        kpiValuesIfAny = uiModel.getKpiValuesIfAny();

        // A null array and an empty array both leave currKpiStartIndex at -1. Sorting happens
        // once, on the array the model returned.
        if (kpiValuesIfAny != null) {
            UaKpiValueAggregationUtils.sortKpis(kpiValuesIfAny);
            if (kpiValuesIfAny.length > 0) {
                currKpiStartIndex = 0;
            }
        }
    }

    /**
     * @return The widget associated with this view.
     */
    public final Toolkit.Widget getWidget() {
        return canvasWidget;
    }

    /**
     * @return is this view has been selected.
     */
    public final boolean getIsSelected() {
        return isSelected;
    }

    /**
     * @return is this view has focus.
     */
    public final boolean getHasFocus() {
        return hasFocus;
    }

    /**
     * Update the item's node status; repaint will be done on status change.
     * 
     * @param newIsSelected The new selection status.
     */
    public final void setIsSelected(boolean newIsSelected) {
        // XOR is true only when the value actually changes, so setting the same value causes no
        // repaint.
        final boolean willRepaint = newIsSelected ^ isSelected;
        isSelected = newIsSelected;

        if (willRepaint) {
            canvasWidget.invalidatePainting(false);
        }
    }

    /**
     * Repaint the item, and optionally, re-layout.
     * 
     * @param invalidateLayout Re-layout status.
     */
    protected final void invalidatePainting(boolean invalidateLayout) {
        canvasWidget.invalidatePainting(invalidateLayout);
    }

    /**
     * Cause the view to refresh itself.
     */
    public abstract void refresh();

    /**
     * Set the view's renderer, and as a side effect, cache the renderer as its internal type.
     * 
     * @param renderer The renderer.
     */
    protected final void setRenderer(AbstractRenderer renderer) {
        // The renderer is cached first so the selection handler can forward press and select
        // events to it.
        rendererIfAny = renderer;
        canvasWidget.setRenderer(renderer);
    }

    /**
     * Interface between this view and the VM, so that the two can interact without needing to know the other's
     * implementation.
     */
    public interface UiModel {
        UaKpiValue[] getKpiValuesIfAny();

        UaLlUiPlatform.Image getIconIfAny();

        String getTitle();

        String getDescription();

        UaLlUiPlatform.Image getKpiIconIfAny(String kpi);

        String getStatus();

        UaLlUiPlatform.Image getDecoratorIconIfAny();
    }

    /**
     * Pluggable renderer type suitable for home screen items.
     * <p>
     * Focus and selection handling is shared; the {@link #paint} phase delegates to {@link #paintHomeScreenItem}, and
     * the {@link #performLayout layout} phase is left to subclasses.
     */
    protected abstract class AbstractRenderer implements Toolkit.CanvasRenderer {
        @Override
        public final void handleFocusLost() {
            // Losing focus also drops the selection.
            hasFocus = false;
            isSelected = false;
            canvasWidget.invalidatePainting(false);
        }

        @Override
        public final void handleFocusReceived() {
            hasFocus = true;
            canvasWidget.invalidatePainting(false);
        }

        @Override
        public final void handleSelected() {
            isSelected = true;
            canvasWidget.invalidatePainting(false);
        }

        @Override
        public final void handleCleared() {
            isSelected = false;
            canvasWidget.invalidatePainting(false);
        }

        @Override
        public void paint(UaGraphicsContext paintingContext, int l, int t, int w, int h) {
            // Kick off a KPI animation, if there is one queued up.
            if (animationRunnableIfAny != null) {
                // The field is cleared before posting, so each queued animation is posted only
                // once even if paint runs again before it starts. It runs later on the event
                // thread, not inside paint.
                Runnable runnable = animationRunnableIfAny;
                animationRunnableIfAny = null;
                Platform.getInstance().getEventThreadManager().invokeLater(runnable, "KpiAnimation");
            }

            // Paint the home screen item.
            paintHomeScreenItem(paintingContext, l, t, w, h);
        }

        /**
         * Paint implementation called from {@link #paint}.
         * 
         * @param paintingContext As per {@link #paint}.
         * @param l As per {@link #paint}.
         * @param t As per {@link #paint}.
         * @param w As per {@link #paint}.
         * @param h As per {@link #paint}.
         */
        protected abstract void paintHomeScreenItem(UaGraphicsContext paintingContext, int l, int t, int w, int h);

        @Override
        public abstract void performLayout(int allowedWidth, int allowedHeight,
                Toolkit.CanvasRenderer.LayoutCallback layoutCallback);
    }

    private class HomeScreenSelectionHandler implements UaInputUtils.SelectionHandler {

        /** State for {@link #onDown} and {@link #onUp}. */
        private boolean isDown;

        @Override
        public void onDown(int x, int y) {
            // isDown is kept separately from the view's hasFocus, which the renderer changes.
            isDown = true;
            // No renderer exists until a subclass calls setRenderer; until then presses only
            // update isDown.
            if (rendererIfAny != null) {
                rendererIfAny.handleFocusReceived();
            }
        }

        @Override
        public void onUp(int x, int y) {
            isDown = false;
            if (rendererIfAny != null) {
                rendererIfAny.handleFocusLost();
            }
        }

        @Override
        public void onPointerSelect() {
            if (rendererIfAny != null) {
                // The item is marked selected before the default action runs. The action runs even
                // when no renderer is set.
                rendererIfAny.handleSelected();
            }
            defaultActionExecutable.execute();
        }

        @Override
        public void onKeySelect() {
            onPointerSelect();
        }

        @Override
        public boolean getIsDown() {
            return isDown;
        }
    }
}
