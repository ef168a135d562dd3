package com.raltelin.up.ua.common.widget.theme;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;

/**
 * The view widget (only literally a widget) defining the appearance and behavior of a task interaction item in a task
 * interactions list.
 */
public final class TaskIxnsItemView {

    private final Toolkit.Canvas canvasWidget;
    private final UaTheme theme;
    private final UaThemeAttrs.ForTextField.Provider attrsProvider;
    private final UaMultiLineText ixnDesc, ixnState, ixnTime, ixnSummary;
    private final UiModel uiModel;

    private boolean hasFocus;

    /**
     * Construct a view interface and attach it to its view widget.
     * 
     * @param hlWidget The view widget. Not {@code null}.
     * @param uiModel The VM for the view. Not {@code null}.
     * @param theme UI theme for this view. Not {@code null}.
     * @throws IllegalArgumentException if an argument is {@code null}
     */
    public TaskIxnsItemView(Toolkit.Canvas hlWidget, UiModel uiModel, UaTheme theme) {
        // All three arguments are required; a null is rejected before any field is set or any
        // listener is attached.
        if (hlWidget == null || uiModel == null || theme == null) {
            throw new IllegalArgumentException();
        }

        this.canvasWidget = hlWidget;
        this.uiModel = uiModel;
        this.theme = theme;
        // One level-1 text-field attribute provider is shared by paint and performLayout, so
        // padding and focus colors always come from the same theme level.
        attrsProvider = new UaThemeAttrs.ForTextField.Provider.ForLevel(this.theme, 1);

        ixnDesc = new UaMultiLineText(new UaThemeAttrs.TextWidgetFontAttrsProvider(attrsProvider));

        // New interactions have their state shown in red (0xFFFF0000).
        final AnnotationTextAttrsProvider newStateAttrsProvider = new AnnotationTextAttrsProvider(1, -65536);
        final AnnotationTextAttrsProvider otherStateAttrsProvider = new AnnotationTextAttrsProvider(1);
        final UaThemeAttrs.ForFont.Provider ixnStateAttrsProvider = new UaThemeAttrs.ForFont.Provider() {
            public UaThemeAttrs.ForFont getAttrs() {
                return (TaskIxnsItemView.this.uiModel.getIxnState().equals("New")) ? newStateAttrsProvider
                        .getAttrs() : otherStateAttrsProvider.getAttrs();
            }
        };
        // The state color is chosen from the current state text each time the attributes are read,
        // so a later change of the state text to or from "New" updates the color.
        ixnState = new UaMultiLineText(ixnStateAttrsProvider);

        ixnTime = new UaMultiLineText(new AnnotationTextAttrsProvider());
        ixnSummary = new UaMultiLineText(new AnnotationTextAttrsProvider(3));

        // Renderer and listener are attached last, after every field they read has been assigned.
        hlWidget.setRenderer(new Renderer());
        hlWidget.setSelectionListener(new CanvasSelectionListener());
    }

    /**
     * @return Is the canvas in this view focus.
     */
    public boolean getHasFocus() {
        return hasFocus;
    }

    /**
     * Cause the view to refresh itself.
     */
    public void refresh() {
        canvasWidget.invalidatePainting(true);
    }

    /**
     * @return The native widget associated with this view.
     */
    public Toolkit.Widget getWidget() {
        return canvasWidget;
    }

    private final class Renderer implements Toolkit.CanvasRenderer {
        public void handleFocusLost() {
            // Focus changes only repaint (no re-layout), since focus affects the highlight but not
            // the size.
            hasFocus = false;
            canvasWidget.invalidatePainting(false);
        }

        public void handleFocusReceived() {
            hasFocus = true;
            canvasWidget.invalidatePainting(false);
        }

        @Override
        public void handleSelected() {
            TaskIxnsItemView.this.uiModel.handleSelection();
        }

        public void handleCleared() {
            hasFocus = false;
            canvasWidget.invalidatePainting(false);
        }

        public void paint(UaGraphicsContext paintingContext, int l, int t, int w, int h) {
            final UaThemeAttrs.ForTextField attrs = attrsProvider.getAttrs();

            // Paint the focus (rudimentary)
            if (hasFocus) {
                // The highlight covers the whole painting context, not just the l, t, w, h clip
                // passed in.
                UaTheme.drawHighlight(paintingContext, theme.getAttrs(), 0, 0, paintingContext.getWidth(),
                        paintingContext.getHeight(), attrsProvider.getAttrs().getFocusColor(), attrsProvider.getAttrs()
                                .getFocusColorGradientTop(), attrsProvider.getAttrs().getFocusColorGradientBottom(),
                        null);
            }

            // Paint each of the multi-line texts, stacking them tightly.

            // Leave a little bit of padding around the text
            final int vPad = attrs.getVerticalPadding();
            final int hPad = attrs.getHorizontalPadding();

            final int y = vPad;
            ixnDesc.paint(paintingContext, hPad, y);

            // Texts stack in order desc, state, time, summary. With vPad 4 and heights 20, 12, 12,
            // the texts start at y 4, 28, 40 and 52.
            final int newRenderHeight = (vPad << 1) + ixnDesc.getRequiredHeight();
            ixnState.paint(paintingContext, hPad, newRenderHeight);

            final int newRenderHeight2 = newRenderHeight + ixnState.getRequiredHeight();
            ixnTime.paint(paintingContext, hPad, newRenderHeight2);

            final int newRenderHeight3 = newRenderHeight2 + ixnTime.getRequiredHeight();
            ixnSummary.paint(paintingContext, hPad, newRenderHeight3);
        }

        public void performLayout(int allowedWidth, int allowedHeight, LayoutCallback layoutCallback) {
            final UaThemeAttrs.ForTextField attrs = attrsProvider.getAttrs();
            final int vPad = attrs.getVerticalPadding();
            final int hPad = attrs.getHorizontalPadding();

            // Padding is removed on both sides; for example, width 240 and hPad 6 leave 228 for
            // text.
            final int availTextWidth = allowedWidth - (hPad << 1);
            // Text is re-read from the model on every layout, so a refresh(), which asks for
            // re-layout, picks up model changes.
            ixnDesc.updateLineLayout(availTextWidth, 0, uiModel.getIxnDesc(), -1, false);
            ixnState.updateLineLayout(availTextWidth, 0, uiModel.getIxnState(), -1, false);
            ixnSummary.updateLineLayout(availTextWidth, 0, uiModel.getIxnDataSummary(), -1, false);
            ixnTime.updateLineLayout(availTextWidth, 0, uiModel.getTime(), -1, false);

            // The height reserves seven vPad units plus the four text heights. With vPad 4 and
            // heights 20, 12, 12 and 30, the height is 28 + 74 = 102.
            final int newHeight =
                    (vPad << 1) + ixnDesc.getRequiredHeight()

                            + (vPad << 1) + ixnTime.getRequiredHeight()

                            + (vPad << 1) + ixnSummary.getRequiredHeight() + vPad + ixnState.getRequiredHeight();

            layoutCallback.setExtent(allowedWidth, newHeight);
        }
    }

    private final class CanvasSelectionListener implements UaInputUtils.SelectionHandler {
        public void onPointerSelect() {
            uiModel.handleSelection();
        }

        public void onKeySelect() {
            // A key selection behaves exactly like a pointer selection.
            onPointerSelect();
        }

        public void onDown(int x, int y) {
            // Press state and focus share hasFocus, so getIsDown reports focus too. Neither onDown
            // nor onUp repaints.
            hasFocus = true;
        }

        public void onUp(int x, int y) {
            hasFocus = false;
        }

        public boolean getIsDown() {
            return hasFocus;
        }
    }

    /**
     * Interface between this view and the VM, so that the two can interact without needing to know the other's
     * implementation.
     */
    public interface UiModel {
        /**
         * @return the interaction's description.
         */
        String getIxnDesc();

        /**
         * @return the interaction's status message.
         */
        String getIxnState();

        /**
         * @return the interaction's data summary.
         */
        String getIxnDataSummary();

        /**
         * @return the time of the interaction.
         */
        String getTime();

        /**
         * Called by the view to indicate that the interaction was selected.
         */
        void handleSelection();
    }

    /** No relation to the {@link #attrsProvider}. */
    private final class AnnotationTextAttrsProvider implements UaThemeAttrs.ForFont.Provider {
        /** Text color; {@code -1} means the theme's annotation color is used. */
        private final int color;
        private final int hierarchyLevel;

        public AnnotationTextAttrsProvider() {
            this.hierarchyLevel = 1;
            this.color = -1;
        }

        public AnnotationTextAttrsProvider(int l) {
            this.hierarchyLevel = l;
            this.color = -1;
        }

        public AnnotationTextAttrsProvider(int l, int optionalColor) {
            this.hierarchyLevel = l;
            this.color = optionalColor;
        }

        public UaThemeAttrs.ForFont getAttrs() {
            final UaThemeAttrs.ForFont tmp =
                    theme.getAttrs().getForHierarchyLevel(hierarchyLevel).getForAnnotation();
            // A new ForFont is built on every call from the current theme. Because -1 is the "no
            // override" marker, an override of 0xFFFFFFFF cannot be requested.
            return new UaThemeAttrs.ForFont(tmp.getFont(), (color == -1) ? tmp.getColor() : color);
        }
    }
}
