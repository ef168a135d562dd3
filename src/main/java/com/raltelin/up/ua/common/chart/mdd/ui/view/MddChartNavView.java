/*
 * Shows a multi-dimensional chart screen and turns user input into calls on UaChartNavUiModel,
 * which in turn drives this class through its View callbacks. Each screen change runs
 * WidgetStateScreenModelVisitor, which rebuilds the frame: a container holding the 2D canvas plus
 * one dropdown per fixed dimension, or the 3D widget for line charts. Each canvas paint runs
 * TwodChartScreenModelVisitor on the current screen model to draw a pie, bar, error or transition
 * screen, and transition animations are built lazily on their first paint. Scroll and rotation
 * state is kept per chart ID so it outlives screen model objects, while interaction handlers and
 * running animations are attached to each screen model as its view state object. Layout must come
 * before painting: margins and fonts are computed only when the container layout places the
 * canvas, so they stay unset until the first layout.
 */
package com.raltelin.up.ua.common.chart.mdd.ui.view;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.chart.ChartViewUtils;
import com.raltelin.up.ua.common.chart.UaChartFrameView;
import com.raltelin.up.ua.common.chart.UaChartNavUiModel;
import com.raltelin.up.ua.common.chart.line.ui.LineChartUiModel;
import com.raltelin.up.ua.common.chart.line.ui.LineChartView;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartDataModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddLineChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddNonBadChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddTransitionScreenModel;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.UaMathUtils;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dCanvas;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.hl.AbstractUaHlWidget;
import com.raltelin.up.ua.common.widget.hl.EnumUaHlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.util.j2me.J2meTextUtils;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

/**
 * Serves as the model's view, as the params provider and animation context handed to the chart
 * renderers and animations, and as the canvas's touch and key listener; renderers read sizes,
 * fonts, margins and the shared nextY cursor back through the getters below.
 */
public final class MddChartNavView implements UaChartNavUiModel.View, AbstractChartRenderer.ParamsProvider,
        Animation.Context, UaInputUtils.GestureInputListener, UaInputUtils.KeyboardInputListener, UaInputUtils.TouchInputListener {

    /**
     * Fixed pixel indent added to the x of fixed-dimension text and error text, on top of any
     * size-derived margin.
     */
    private final static int LEFT_MARGIN = 5;
    private final static int COLOR__ERROR_MESSAGE = 0xFF000000;

    private final UaChartNavUiModel model;

    private final UaUiPlatformFrame.Factory frameFactory;
    private final Toolkit widgetToolkit;
    /**
     * May be null: painting then skips the background, but computeFixedDimsHeight dereferences it
     * whenever dropdowns are drawn, and the dropdown widgets are built with it.
     */
    private final UaTheme themeIfSet;
    private final UaChartFrameView.ControlsFromApp controlsFromApp;
    private final UaLlUiPlatform uiPlatform;
    /**
     * Null when 3D graphics are unsupported; a line chart screen then makes the view post an
     * escape to the model instead of showing the chart.
     */
    private final Toolkit.ThreeD ll3dWidgetIfSupported;
    /**
     * Set to true in the constructor; when true the fixed dimensions are editable dropdown widgets
     * above the canvas, when false they are painted as text rows at the top of the canvas, and
     * computeFixedDimsHeight measures them differently in each mode.
     */
    private boolean drawFixedDimDropdowns;

    private final UaMathUtils mathUtils = Platform.getInstance().getMathUtils();

    private final Toolkit.Canvas canvasWidget;
    private final ChartRenderer renderer;
    private final Toolkit.Container container;
    private final UaUiPlatformFrame chartFrame;

    /**
     * Maps a chart ID to either a BarChartScrollState or a PieChartRotationState; an entry
     * survives replacement of the screen model object and is dropped only by resetViewState, or
     * replaced when the other state type is requested for the same ID.
     */
    private final J2meHashMap chartIdToChartStateObj = new J2meHashMap();

    private final BarChartRenderer barChartRendererIfAny;
    private final PieChartRenderer pieChartRenderer = new PieChartRenderer(this, mathUtils);
    /**
     * Receives raw touch events and is then run as a visitor on the current screen model; its
     * selection callback forwards to the model.
     */
    private final ChartPointerNavigationHandler pointerNavigationHandler;
    /**
     * Reused for every arrow key; handleDirectionArrowNav sets its step amounts just before each
     * visit.
     */
    private final ChartFiveWayNavigationHandler fiveWayNavigationHandler = new ChartFiveWayNavigationHandler();
    /**
     * Reused for every transition; after a visit, getAnimation returns the animation built by that
     * visit.
     */
    private final AnimationFactoryTransitionVisitor animationFactoryTransitionVisitor
            = new AnimationFactoryTransitionVisitor();
    /**
     * Lays out the container's widgets and is also called by computeFixedDimsHeight to predict the
     * dropdown area's height with the same wrapping rules.
     */
    private final ContainerLayoutAlgorithm containerLayoutAlgorithm = new ContainerLayoutAlgorithm();
    private final ChartInteractionHandlerControls chartIxnHandlerControls = new ChartInteractionHandlerControls();
    private final UaChartNavUiModel.ScreenModelVisitor widgetStateScreenModelVisitor
            = new WidgetStateScreenModelVisitor();

    /**
     * Canvas size from the last layout; chartCanvasHeight is changed while a transition animates,
     * so originalCanvasHeight keeps the laid-out height that those changes are measured from.
     */
    private int chartCanvasWidth;
    private int chartCanvasHeight;
    private int originalCanvasHeight;
    private int fixedDimLabelHeight;
    private int fixedDimValueLabelHeight;
    private int labelHeight;
    /**
     * -1 means the fonts were never built, so the first computeFonts call always creates them.
     */
    private int baseFontSizeIfCalculated = -1;
    /**
     * Vertical drawing cursor shared with the renderers through getNextY and setNextY: each static
     * paint resets it to 0, and each drawing step advances it past what it drew.
     */
    private int nextY;
    private int tinyMargin;
    private int smallMargin;
    private int mediumMargin;
    /**
     * Dropdown area heights of the new and old chart in a transition, plus the cursor when it
     * began, recorded once when its animation is built and used to interpolate canvas height and
     * cursor on every frame.
     */
    private int nextFixedDimensionsAreaHeight;
    private int currentFixedDimensionsAreaHeight;
    private int originalNextY;
    private UaLlUiPlatform.Font titleFont;
    private UaLlUiPlatform.Font titlePlainFont;
    private UaLlUiPlatform.Font fixedDimLabelFont;
    private UaLlUiPlatform.Font fixedDimValueLabelFont;
    private UaLlUiPlatform.Font smallLabelFont;
    private UaLlUiPlatform.Font mediumLabelFont;
    private UaLlUiPlatform.Font tinyLabelFont;

    /**
     * Canvas of the 3D widget while a line chart is shown, else null; showMenu and redraw route to
     * it whenever it is set.
     */
    private Ll3dCanvas drawableContext3dIfAny;
    private LineChartUiModel lineChartUiModelIfAny;
    private LineChartView lineChartViewIfAny;
    /**
     * One listener per fixed-dimension dropdown, indexed like the dropdowns and notified by
     * resetViewState; replaced by a new array only when the number of fixed dimensions changes.
     */
    private StateListener[] enumStateListeners = new StateListener[0];

    public MddChartNavView(UaChartNavUiModel modelArg, UaTheme themeIfSet, boolean supports3dGraphics,
            UaChartFrameView.ControlsFromApp controlsFromApp) {
        // Both arguments are required because the toolkit, frame factory and frame callbacks all
        // come from controlsFromApp.
        if (modelArg == null || controlsFromApp == null) {
            throw new IllegalArgumentException();
        }
        this.model = modelArg;
        this.frameFactory = controlsFromApp.getFrameFactory();
        this.widgetToolkit = controlsFromApp.getWidgetToolkit();
        this.themeIfSet = themeIfSet;
        this.controlsFromApp = controlsFromApp;
        this.uiPlatform = this.widgetToolkit.getLowLevelUiPlatform();
        // The 3D widget is created once up front and is added to the frame only when a line chart
        // is shown.
        this.ll3dWidgetIfSupported = supports3dGraphics ? this.createLl3dWidget() : null;
        this.drawFixedDimDropdowns = true;

        Toolkit.Utils tkUtils = new Toolkit.Utils(this.widgetToolkit);
        // The canvas offers menu actions only when the model has at least one; its renderer and
        // listeners are attached before it goes into the container.
        this.canvasWidget = tkUtils.createCanvasWidget(this.createChartActionProvider(modelArg.getMenuActions().length > 0),
                modelArg.getFrameLabel());
        this.renderer = new ChartRenderer();
        this.canvasWidget.setRenderer(this.renderer);
        this.canvasWidget.setTouchListener(this);
        this.canvasWidget.setKeyboardListener(this);
        this.container = this.createContainerWidget();
        this.container.addWidget(this.canvasWidget);

        this.chartFrame = this.createChartFrame(modelArg.getFrameLabel());

        // Both chart renderers exist before the pointer handler is built, since it is handed both;
        // its selection callback forwards to the model.
        this.barChartRendererIfAny = new BarChartRenderer(this);
        this.pointerNavigationHandler = new ChartPointerNavigationHandler(this.pieChartRenderer,
                this.barChartRendererIfAny, new ChartPointerNavigationHandler.SelectionListener() {
            public void handleSelection() {
                MddChartNavView.this.model.handleSelection();
            }
        });

        // Registers the view only after every widget and renderer exists, so any callback the
        // model makes from here on finds all fields set.
        modelArg.setView(this);
    }

    public void showChartFrame() {
        // Shows the frame first, then runs the widget visitor so the frame's contents match the
        // current screen model; unlike screenModelChanged this keeps any existing line chart view
        // and frame title.
        this.controlsFromApp.showFrame(this.chartFrame);
        this.model.getScreenModel().accept(this.widgetStateScreenModelVisitor);
    }

    public void showMenu(Action[] actions) {
        // An empty action list shows nothing; otherwise the menu goes to the active surface, the
        // 3D canvas if set, else the 2D canvas.
        if (actions.length > 0) {
            if (this.drawableContext3dIfAny != null) {
                this.drawableContext3dIfAny.showMenu(actions);
            }
            else {
                this.canvasWidget.showMenu(actions);
            }
        }
    }

    public void redraw() {
        // Asks the active surface for a repaint: a render request on the 3D canvas, else
        // invalidating the 2D canvas painting.
        if (this.drawableContext3dIfAny != null) {
            this.drawableContext3dIfAny.requestRender();
        }
        else {
            this.canvasWidget.invalidatePainting(false);
        }
    }

    public void resetViewState(String chartId) {
        // Dropping the entry makes the next getOrCreate call build fresh scroll or rotation state
        // for this chart ID.
        this.chartIdToChartStateObj.remove(chartId);

        // Every dropdown then resets its selection to the model's current value for its dimension,
        // except one that is itself pushing a change into the model.
        for (int i = 0; i < this.enumStateListeners.length; i++) {
            this.enumStateListeners[i].stateChanged();
        }
    }

    @Override
    public void screenModelChanged() {
        // Disposes any line chart view first, so a line chart screen gets a new view and model
        // built from its own data by the visitor below.
        this.disposeLineChartViewAndModel();
        UaChartNavUiModel.ScreenModel screenModel = this.model.getScreenModel();
        String title = screenModel.getTitleIfAny();
        // A screen with no title keeps the frame's previous title.
        if (title != null) {
            this.chartFrame.getUiModel().setTitle(title);
        }
        screenModel.accept(this.widgetStateScreenModelVisitor);
    }

    public void handleSelection() {
        this.model.handleSelection();
    }

    // ============== UaInputUtils.TouchInputListener ==============

    public boolean handleTouch(int pointerEvent, boolean isOutside, int x, int y, long timestampMs) {
        // The handler is updated with the raw event and then dispatched as a visitor, so the
        // reaction depends on the kind of screen shown; returning true reports the touch as
        // consumed.
        this.pointerNavigationHandler.processTouchEvent(pointerEvent, x, y, timestampMs);
        this.model.getScreenModel().accept(this.pointerNavigationHandler);

        return true;
    }

    // ============== UaInputUtils.GestureInputListener Methods ==============

    public boolean handlePointer(int pointerEvent, boolean isOutside, int x, int y, long timestampMs) {
        // Gestures are reported as consumed without any action; touch handling happens in
        // handleTouch.
        return true;
    }

    // ============== UaInputUtils.KeyboardInputListener Methods ==============

    public void handleKeyDown(UaInputUtils.KeyCode keyCode) {
        // Arrow keys become row and column steps for handleDirectionArrowNav, for example up gives
        // (-1, 0) and right gives (0, 1); keys not listed here are ignored.
        if (UaInputUtils.KEY__ESC.equals(keyCode)) {
            this.model.handleEscape();
        }
        else if (UaInputUtils.KEY__MENU.equals(keyCode)) {
            this.model.handleMenuButtonPressed();
        }
        else if (UaInputUtils.KEY__DOWN_ARROW.equals(keyCode)) {
            this.handleDirectionArrowNav(1, 0);
        }
        else if (UaInputUtils.KEY__UP_ARROW.equals(keyCode)) {
            this.handleDirectionArrowNav(-1, 0);
        }
        else if (UaInputUtils.KEY__RIGHT_ARROW.equals(keyCode)) {
            this.handleDirectionArrowNav(0, 1);
        }
        else if (UaInputUtils.KEY__LEFT_ARROW.equals(keyCode)) {
            this.handleDirectionArrowNav(0, -1);
        }
        else if (UaInputUtils.KEY__SELECT.equals(keyCode)) {
            this.handleSelection();
        }
    }

    public void handleKeyUp(UaInputUtils.KeyCode keyCode) {
        // Not needed.
    }

    // ============== AbstractChartRenderer.ParamsProvider (and sub-interface) Methods ==============

    public long getLastPaintTime() {
        // Returns the wall-clock time in milliseconds recorded at the start of the most recent 2D
        // paint.
        return this.renderer.getPaintTime();
    }

    public void setNextY(int newNextY) {
        this.nextY = newNextY;
    }


    public AbstractChartRenderer.ParamsProvider getChartRendererParamsProvider() {
        return this;
    }

    public int computeFixedDimsHeight(MddNonBadChartScreenModel screenModel) {
        // With dropdowns, the height is predicted by running the container's wrapping layout on
        // each dropdown's theme-computed size within the canvas width and laid-out height, then
        // taking the bottom of the last one. Example: width 300, widths 200, 150 and 100, each 40
        // high: the second wraps to y 40, the third fits beside it at x 150, so the result is 40 +
        // 40 = 80.
        if (this.drawFixedDimDropdowns) {
            int numFixedDims = screenModel.getNumFixedDims();
            // No fixed dimensions means no dropdown area and a zero height, which also avoids
            // reading index -1 below.
            if (numFixedDims == 0) {
                return 0;
            }
            int[] preferredWidths = new int[numFixedDims];
            int[] preferredHeights = new int[numFixedDims];
            int viewPortWidth = this.chartCanvasWidth;
            // Uses the laid-out height, not the current one, so the prediction is unaffected by a
            // transition changing chartCanvasHeight.
            int viewPortHeight = this.originalCanvasHeight;
            int[] componentXs = new int[numFixedDims];
            int[] componentYs = new int[numFixedDims];
            int[] componentWidths = new int[numFixedDims];
            int[] componentHeights = new int[numFixedDims];
            UaThemeAttrs.ForEnumField enumAttrs = this.themeIfSet.getAttrs().getForEnumField(1);
            for (int i = 0; i < numFixedDims; i++) {
                preferredWidths[i] = enumAttrs.computeWidth(screenModel.getFixedDimLabel(i),
                        screenModel.getSelectedFixedDimValueLabel(i));
                preferredHeights[i] = enumAttrs.getDropDownAttrs().computeHeight(false);
            }
            this.containerLayoutAlgorithm.computeBoundsOfChildren(preferredWidths, preferredHeights,
                    viewPortWidth, viewPortHeight, componentXs, componentYs, componentWidths, componentHeights);
            return componentYs[numFixedDims - 1] + componentHeights[numFixedDims - 1];
        }
        else {
            // Without dropdowns each dimension is one text row as tall as the taller of its two
            // labels; for example 3 dimensions with label heights 16 and 14 give 48.
            int fixedDimRowHeight = Math.max(this.fixedDimLabelHeight, this.fixedDimValueLabelHeight);
            return screenModel.getNumFixedDims() * fixedDimRowHeight;
        }
    }



    public int getCanvasWidth() {
        return this.chartCanvasWidth;
    }

    public int getCanvasHeight() {
        return this.chartCanvasHeight;
    }

    public int getUsableCanvasWidth() {
        // The whole canvas width counts as usable; nothing is reserved at the sides.
        return this.chartCanvasWidth;
    }

    public int getLabelHeight() {
        return this.labelHeight;
    }

    public UaLlUiPlatform.Font getMediumLabelFont() {
        return this.mediumLabelFont;
    }

    public UaLlUiPlatform.Font getSmallLabelFont() {
        return this.smallLabelFont;
    }

    public UaLlUiPlatform.Font getTinyLabelFont() {
        return this.tinyLabelFont;
    }

    public int getTinyMargin() {
        return this.tinyMargin;
    }

    public int getSmallMargin() {
        return this.smallMargin;
    }

    public int getMediumMargin() {
        return this.mediumMargin;
    }

    public int getNextY() {
        return this.nextY;
    }

    public UaChartNavUiModel getModel() {
        return this.model;
    }

    // ============== Private Methods ==============

    private NativeActionCallback createChartActionProvider(final boolean hasActions) {
        // hasActions is fixed when the provider is made, while the action list is read from the
        // model each time a menu is built; the back gesture and default action map to escape and
        // selection and always report handled.
        return new NativeActionCallback() {
            public boolean getHasActions() {
                return hasActions;
            }

            public void addActionsToList(UaMenuActionList actionList, Toolkit.Widget descendantWithFocus) {
                actionList.append(new UaMenuActionList(MddChartNavView.this.model.getMenuActions()));
            }

            public boolean handleBackGesture() {
                MddChartNavView.this.model.handleEscape();
                return true;
            }

            public boolean executeDefaultAction() {
                model.handleSelection();
                return true;
            }
        };
    }

    private Toolkit.Container createContainerWidget() {
        // No label and no own actions; layout is delegated to containerLayoutAlgorithm, which
        // places the canvas below the dropdowns.
        Toolkit.ContainerWidgetSpec spec = new Toolkit.DefaultContainerSpec(null,
                NativeActionCallback.FixedActionProvider.NO_ACTIONS, this.containerLayoutAlgorithm);
        return this.widgetToolkit.createContainer(spec);
    }

    private Toolkit.ThreeD createLl3dWidget() {
        // A non-editable 3D widget without context actions.
        Toolkit.ThreeD chartWidget = this.widgetToolkit.createLl3d(new Toolkit.Hl3dWidgetSpec() {
            public String getLabel() {
                return "Ll3d";
            }

            public boolean getIsEditable() {
                return false;
            }

            public NativeActionCallback getContextActionProvider() {
                return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
            }
        });
        return chartWidget;
    }

    private UaUiPlatformFrame createChartFrame(String label) {
        // The frame offers no menu actions of its own; closing it tells the app that graphic
        // navigation ended, passing false.
        NativeActionCallback actionProvider = this.createChartActionProvider(false);
        Toolkit.FrameCloseHandler frameCloseHandler = new Toolkit.FrameCloseHandler() {
            public void closeFrame() {
                MddChartNavView.this.controlsFromApp.handleGraphicNavDone(false);
            }
        };
        UaUiPlatformFrame widgetFrame = UaWidgetFrameUtils.createFrame(label, actionProvider,
                frameCloseHandler, this.frameFactory, this.widgetToolkit);
        return widgetFrame;
    }

    private void completeTransitionAndPaintNextScreen(UaChartNavUiModel.TransitionScreenModel transition) {
        // Completes the transition in the model, then paints the new screen at once with the 2D
        // visitor, drawing into the graphics context stored by the most recent paint, so it relies
        // on a paint having set that context.
        transition.completeTransition();
        transition.getUntypedNewScreenModel().accept(this.renderer.get2dChartScreenModelVisitor());
    }


    private void updateChartCanvasDimensions(int width, int height) {
        // Called from the container layout whenever the canvas is placed; margins, fonts and label
        // heights all derive from the new size and are recomputed here.
        this.chartCanvasWidth = width;
        this.chartCanvasHeight = height;
        this.originalCanvasHeight = height;

        // Margins scale with the shorter side: a 480 x 320 canvas gives base 320, so tiny 6, small
        // 13 and medium 26.
        int baseLength = Math.min(this.chartCanvasHeight, this.chartCanvasWidth);
        this.tinyMargin = baseLength / 48;
        this.smallMargin = baseLength / 24;
        this.mediumMargin = baseLength / 12;

        // computeFonts reads smallMargin, so it must run after the margins; the +2 adds spacing
        // below each fixed-dimension row.
        this.computeFonts();
        this.fixedDimLabelHeight = this.fixedDimLabelFont.getHeight() + 2;
        this.fixedDimValueLabelHeight = this.fixedDimValueLabelFont.getHeight() + 2;
        this.labelHeight = this.mediumLabelFont.getHeight();
    }

    private void computeFonts() {
        int density = Platform.getInstance().getDevice().getDensityDpi();
        // The base size is smallMargin clamped to a range that grows with screen density: at 160
        // dpi the range is 12 to 16, so smallMargin 13 gives 13, while at 320 dpi the range is 24
        // to 32.
        int minFontSize = density * 12 / 160;
        int maxFontSize = density * 16 / 160;
        int desiredBaseFontSize = Math.max(minFontSize, Math.min(maxFontSize, this.smallMargin));
        // Fonts are rebuilt only when the base size changes, so repeated layouts at the same size
        // reuse them.
        if (desiredBaseFontSize != this.baseFontSizeIfCalculated) {
            this.baseFontSizeIfCalculated = desiredBaseFontSize;
            // Sizes scale from the base with integer truncation: base 13 gives normal 14, title
            // 16, small 11 and tiny 9.
            int normalLabelFontSize = (desiredBaseFontSize * 110) / 100;
            int titleFontSize = (desiredBaseFontSize * 125) / 100;
            int smallLabelFontSize = (desiredBaseFontSize * 90) / 100;
            int tinyLabelFontSize = (desiredBaseFontSize * 70) / 100;
            UaLlUiPlatform.FontFamily fontFamily = this.uiPlatform.getDefaultFontFamily();
            this.titleFont = fontFamily.getBoldFont(titleFontSize, 0);
            this.titlePlainFont = fontFamily.getPlainFont(titleFontSize, 0);
            this.fixedDimLabelFont = fontFamily.getBoldFont(normalLabelFontSize, 0);
            this.fixedDimValueLabelFont = fontFamily.getPlainFont(normalLabelFontSize, 0);
            this.mediumLabelFont = fontFamily.getBoldFont(desiredBaseFontSize, 0);
            this.smallLabelFont = fontFamily.getBoldFont(smallLabelFontSize, 0);
            this.tinyLabelFont = fontFamily.getPlainFont(tinyLabelFontSize, 0);
        }
    }

    private UaLlUiPlatform.FontFamily getFontFamily() {
        return this.uiPlatform.getDefaultFontFamily();
    }

    /**
     * Reuses the entry for this chart ID only if it is scroll state; a missing entry, or a
     * rotation state stored under the same ID, is replaced by scroll state seeded with the bar
     * renderer's current scroll position.
     */
    private BarChartScrollState getOrCreateBarChartScrollState(MddBarChartScreenModel barChartScreen) {
        String chartId = barChartScreen.getChartId();
        Object o = this.chartIdToChartStateObj.get(chartId);
        if ((o instanceof BarChartScrollState) == false) {
            o = new BarChartScrollState(this.barChartRendererIfAny.getScrollPosition());
            this.chartIdToChartStateObj.put(chartId, o);
        }
        return (BarChartScrollState) o;
    }

    private BarChartViewState getOrCreateBarChartViewState(MddBarChartScreenModel barChart) {
        // View state lives on the screen model object, so each new bar screen model gets a fresh
        // interaction handler; the chart ID's scroll state is ensured to exist before the handler
        // is built.
        BarChartViewState viewState = (BarChartViewState) barChart.getViewStateObjIfAny();
        if (viewState == null) {
            getOrCreateBarChartScrollState(barChart);
            viewState = new BarChartViewState(barChart);
            barChart.setViewStateObj(viewState);
        }
        return viewState;
    }

    /**
     * Same replacement rule as for bar scroll state; new rotation state is made with angle 0, the
     * model's selected slice index and smallMargin.
     */
    private PieChartRotationState getOrCreatePieChartRotationState(MddPieChartScreenModel pieChartScreen) {
        String chartId = pieChartScreen.getChartId();
        Object o = this.chartIdToChartStateObj.get(chartId);
        if ((o instanceof PieChartRotationState) == false) {
            o = new PieChartRotationState(0, pieChartScreen.getSelectedSliceIndex(), this.smallMargin);
            this.chartIdToChartStateObj.put(chartId, o);
        }
        return (PieChartRotationState) o;
    }

    private PieChartViewState getOrCreatePieChartViewState(MddPieChartScreenModel pieChart) {
        // Built once per pie screen model and linked to the chart ID's rotation state, which may
        // already exist from an earlier screen model of the same chart.
        PieChartViewState viewState = (PieChartViewState) pieChart.getViewStateObjIfAny();
        if (viewState == null) {
            PieChartRotationState rotationState = getOrCreatePieChartRotationState(pieChart);
            viewState = new PieChartViewState(pieChart, rotationState);
            pieChart.setViewStateObj(viewState);
        }
        return viewState;
    }

    private void disposeLineChartViewAndModel() {
        // Clears both references even when no view exists, so the next line chart visit creates a
        // new model and view.
        if (this.lineChartViewIfAny != null) {
            this.lineChartViewIfAny.dispose();
        }
        this.lineChartViewIfAny = null;
        this.lineChartUiModelIfAny = null;
    }

    private void handleDirectionArrowNav(int amountDown, int amountRight) {
        // The handler is stateful: the amounts are set first, then the visit applies them to
        // whatever screen is current.
        this.fiveWayNavigationHandler.setNavigationAmounts(amountDown, amountRight);
        this.model.getScreenModel().accept(this.fiveWayNavigationHandler);
    }

    // ============== Inner Classes ==============

    /**
     * Paints the current screen model onto the 2D canvas.
     */
    private class ChartRenderer implements Toolkit.CanvasRenderer {

        /**
         * Graphics context of the current paint, kept so the helper methods and
         * completeTransitionAndPaintNextScreen can draw without receiving it as a parameter.
         */
        private UaGraphicsContext graphics;
        private long paintTime;
        private final TwodChartScreenModelVisitor render2dChartVisitor = new TwodChartScreenModelVisitor();

        public void performLayout(int allowedWidth, int allowedHeight,
                Toolkit.CanvasRenderer.LayoutCallback layoutCallback) {
            // Always requests the size set by the last container layout, ignoring the allowed
            // size, because the container layout has already decided the canvas bounds.
            layoutCallback.setExtent(getCanvasWidth(), getCanvasHeight());
        }

        public void paint(UaGraphicsContext context, int x, int y, int width, int height) {
            // The timestamp is taken before any drawing, so getLastPaintTime reflects the start of
            // this frame.
            this.paintTime = System.currentTimeMillis();
            this.graphics = context;
            if (themeIfSet != null) {
                UaLlUiPlatform.Image backgroundImage = themeIfSet.getImageSet().loadScreenBackgroundImage();
                int bgWidth = backgroundImage.getWidth();
                int bgHeight = backgroundImage.getHeight();
                // Tiles start on the image grid rather than at the clip origin, so partial
                // repaints line up: with a 64-pixel tile and x 100, the offset is 36, tiling
                // starts at 64 and its width grows by 36 to still cover the clip. A zero-size
                // image skips the modulo.
                int bgXOffset = bgWidth == 0 ? 0 : x % bgWidth;
                int bgYOffset = bgHeight == 0 ? 0 : y % bgHeight;
                this.graphics.tileImage(backgroundImage, x - bgXOffset, y - bgYOffset, width + bgXOffset,
                        height + bgYOffset);
            }
            UaChartNavUiModel.ScreenModel screenModel = model.getScreenModel();
            // The visitor chooses the drawing for the kind of screen currently shown.
            screenModel.accept(this.render2dChartVisitor);
        }

        public void handleFocusReceived() {
            // Not implemented.
        }

        public void handleFocusLost() {
            // Not implemented.
        }

        public void handleSelected() {
            // Not implemented.
        }

        public void handleCleared() {
            // Not implemented.
        }

        public long getPaintTime() {
            return this.paintTime;
        }

        private void drawFixedDims(MddNonBadChartScreenModel screenModel, float labelContrast) {
            // Contrast of 1 or more keeps the value colour as given; lower contrast interpolates
            // it from a near-white colour; the one colour set here is used for both label and
            // value.
            int dimValueLabelColor = 0xFF000000;

            MddChartNavView view = MddChartNavView.this;
            // Starts one tiny margin below the cursor and advances it one row per dimension, so
            // the chart drawn afterwards begins below the labels.
            view.nextY += view.getTinyMargin();
            int numFixedDims = screenModel.getNumFixedDims();
            if (labelContrast >= 1) {
                //Keep dimValueLabelColor as is.
            }
            else {
                dimValueLabelColor = ChartViewUtils.computeInterpolatedColor(0xFFF8F8F8, 0xFF000000, labelContrast);
            }
            this.graphics.setColor(dimValueLabelColor);

            int fixedDimRowHeight = Math.max(view.fixedDimLabelHeight, view.fixedDimValueLabelHeight);
            for (int fixedDimIndex = 0; fixedDimIndex < numFixedDims; fixedDimIndex++) {
                // The bold label with a colon is drawn first, and its measured width places the
                // plain value right after it on the same row.
                String dimLabelWithColon = screenModel.getFixedDimLabel(fixedDimIndex) + ": ";
                String dimValueLabel = screenModel.getSelectedFixedDimValueLabel(fixedDimIndex);
                this.graphics.setFont(view.fixedDimLabelFont);
                this.graphics.drawText(dimLabelWithColon, LEFT_MARGIN, view.nextY, view.uiPlatform.getTextAnchorTopLeft());
                int dimLabelWidth = view.fixedDimLabelFont.getTextWidth(dimLabelWithColon);
                this.graphics.setFont(view.fixedDimValueLabelFont);
                this.graphics.drawText(dimValueLabel, dimLabelWidth + LEFT_MARGIN, view.nextY, view.uiPlatform.getTextAnchorTopLeft());
                view.nextY += fixedDimRowHeight;
            }
        }

        private void drawErrorMessageInRemainingVertSpace(String message, String messageDetailIfAny,
                UaLlUiPlatform.Font font, UaLlUiPlatform.Font detailFont, int color) {
            // Lays out a header, the message, and optionally a details header and details,
            // starting two font heights below the cursor; the gaps are a quarter of the font
            // height, so a 20-pixel font gives 5.
            int fontHeight = font.getHeight();
            int heightSepBetweenLines = (25 * fontHeight) / 100;
            MddChartNavView view = MddChartNavView.this;
            view.nextY += 2 * fontHeight;
            drawMessage("Chart Configuration Error:", font, color);
            view.nextY += heightSepBetweenLines;
            drawMessage(message, detailFont, color);
            view.nextY += fontHeight;
            if (messageDetailIfAny != null) {
                drawMessage("Error Details:", font, color);
                view.nextY += heightSepBetweenLines;
                drawMessage(messageDetailIfAny, detailFont, color);
            }
        }

        private void drawMessage(String message, UaLlUiPlatform.Font font, int color) {
            if (message != null) {
                // Null messages draw nothing; otherwise the words split on spaces are wrapped by
                // J2meTextUtils.layoutText into lines no wider than the canvas minus two small
                // margins, with a floor of 1 pixel, and each word is drawn at its laid-out offset
                // indented by smallMargin plus LEFT_MARGIN.
                String[] words = J2meTextUtils.splitWithChar(message.trim(), ' ');
                if (words.length > 0) {
                    this.graphics.setFont(font);
                    this.graphics.setColor(color);
                    int fontHeight = font.getHeight();
                    int[] wordWidths = new int[words.length];
                    int i;
                    for (i = 0; i < words.length; i++) {
                        wordWidths[i] = font.getTextWidth(words[i]);
                    }
                    int spaceWidth = font.getTextWidth(" ");
                    int heightSepBetweenLines = (25 * fontHeight) / 100;
                    int maxLineWidth = Math.max(MddChartNavView.this.chartCanvasWidth - MddChartNavView.this.smallMargin * 2, 1);
                    int[] xs = new int[words.length];
                    int[] ys = new int[words.length];
                    int totTextHeight = J2meTextUtils.layoutText(wordWidths, fontHeight, spaceWidth,
                            heightSepBetweenLines, maxLineWidth, xs, ys);
                    int yTextTop = MddChartNavView.this.nextY;
                    for (i = 0; i < words.length; i++) {
                        this.graphics.drawText(words[i], MddChartNavView.this.smallMargin + LEFT_MARGIN + xs[i],
                                ys[i] + yTextTop, MddChartNavView.this.uiPlatform.getTextAnchorTopLeft());
                    }
                    // Moves the cursor below the wrapped block, so the next message follows it.
                    MddChartNavView.this.nextY = yTextTop + totTextHeight;
                }
            }
        }

        private TwodChartScreenModelVisitor get2dChartScreenModelVisitor() {
            return this.render2dChartVisitor;
        }

        /**
         * Paints each kind of screen model, including running transition animations.
         */
        private class TwodChartScreenModelVisitor implements UaChartNavUiModel.ScreenModelVisitor {

            public void visit(MddPieChartScreenModel pieChart) {
                // An animation set by the touch handler replaces the static drawing while it is
                // attached; otherwise the pie is drawn from cursor 0 with its rotation state,
                // after text fixed dimensions when dropdowns are off.
                PieChartViewState viewState = getOrCreatePieChartViewState(pieChart);
                Animation animation = viewState.getAnimationIfAny();
                if (animation != null) {
                    animation.paintAndRedrawOrTerminate(ChartRenderer.this.graphics);
                }
                else {
                    PieChartRotationState rotationState = getOrCreatePieChartRotationState(pieChart);
                    nextY = 0;
                    if (drawFixedDimDropdowns == false) {
                        ChartRenderer.this.drawFixedDims(pieChart, 1);
                    }
                    pieChartRenderer.render(pieChart, ChartRenderer.this.graphics, pieChart.getSelectedSliceIndex(),
                            rotationState.getRotationAngle(), rotationState.getSelectedSliceOffset());
                }
            }

            public void visit(MddBarChartScreenModel barChart) {
                // Same as the pie case, but the static drawing uses the chart ID's stored scroll
                // position.
                BarChartViewState viewState = getOrCreateBarChartViewState(barChart);
                Animation animation = viewState.getAnimationIfAny();
                if (animation != null) {
                    animation.paintAndRedrawOrTerminate(ChartRenderer.this.graphics);
                }
                else {
                    BarChartScrollState scrollState = getOrCreateBarChartScrollState(barChart);
                    nextY = 0;
                    if (drawFixedDimDropdowns == false) {
                        ChartRenderer.this.drawFixedDims(barChart, 1);
                    }
                    int scrollPosition = scrollState.getScrollPosition();
                    barChartRendererIfAny.render(barChart, ChartRenderer.this.graphics, scrollPosition);
                }
            }

            public void visit(MddLineChartScreenModel lineChart) {
                // Nothing to draw, it is a callback do do own 3D drawing.
            }

            public void visit(UaChartNavUiModel.BadChartScreenModel screenModel) {
                // Error screens start at the top and use the bold and plain title fonts for the
                // headers and the text.
                nextY = 0;
                ChartRenderer.this.drawErrorMessageInRemainingVertSpace(screenModel.getErrorMessage(),
                        screenModel.getDetailMessageIfAny(), titleFont, titlePlainFont, COLOR__ERROR_MESSAGE);
            }

            public void visit(UaChartNavUiModel.TransitionScreenModel transition) {
                // The animation is built on the first paint of a transition and stored on the
                // transition, so later paints reuse it together with the heights recorded here.
                Animation animation = (Animation) transition.getViewStateObjIfAny();
                if (animation == null) {
                    try {
                        transition.acceptTransitionVisitor(animationFactoryTransitionVisitor);
                        animation = animationFactoryTransitionVisitor.getAnimation();
                        // The old and new charts' dropdown area heights are measured once, so each
                        // frame can interpolate between them.
                        originalNextY = nextY;
                        currentFixedDimensionsAreaHeight = computeFixedDimsHeight(transition.getOldChart());
                        nextFixedDimensionsAreaHeight = computeFixedDimsHeight(transition.getNewChart());
                    }
                    catch (Exception ex) {
                        Log.error("Could not animate chart.", ex);
                        completeTransitionAndPaintNextScreen(transition);
                        return;
                    }
                    transition.setViewStateObj(animation);
                }
                int diffOfCurrentAndNextHeights = currentFixedDimensionsAreaHeight - nextFixedDimensionsAreaHeight;
                // Elapsed time over duration scales the height difference: old area 80, new 40,
                // and 150 ms elapsed in a 300 ms animation give 0.5 x 40 = 20, so the canvas grows
                // by 20 and the cursor moves up by 20.
                int changeInCanvasHeight = (int)(((float)
                        (animation.getLastPaintTime() - transition.getStartTime())) / animation.getAnimationDuration() *
                        diffOfCurrentAndNextHeights);
                // The canvas height follows the change only when dropdowns are shown; the cursor
                // moves in both modes.
                if (drawFixedDimDropdowns) {
                    chartCanvasHeight = originalCanvasHeight + changeInCanvasHeight;
                }
                nextY = originalNextY - changeInCanvasHeight;
                // The cursor offset is capped in magnitude at the full height difference, the
                // value it reaches at the animation's end when it started at 0.
                if (Math.abs(nextY) > Math.abs(nextFixedDimensionsAreaHeight - currentFixedDimensionsAreaHeight)) {
                    nextY = nextFixedDimensionsAreaHeight - currentFixedDimensionsAreaHeight;
                }
                animation.paintAndRedrawOrTerminate(ChartRenderer.this.graphics);
            }
        }
    }

    /**
     * Flow layout: non-canvas widgets fill rows left to right and wrap when the next one does not
     * fit; the canvas always gets the full width and all height left below them.
     */
    private class ContainerLayoutAlgorithm implements Toolkit.Container.LayoutAlgorithm {

        /**
         * Requests the device's maximum content height regardless of the children, so the canvas
         * gets whatever space remains after the dropdowns.
         */
        public int getPreferredHeight(AbstractUaHlWidget[] widgets, int availableWidth, int availableHeight, int maxChildHeight, UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
            //Use as much as possible.
            return Platform.getInstance().getDevice().getMaxContentHeight();
        }

        public int getPreferredWidth(AbstractUaHlWidget[] widgets, int availableWidth, UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
            return availableWidth;
        }

        public void layout(AbstractUaHlWidget[] widgets, int width, int height, int maxComponentHeight, UaThemeAttrs attrs, UaThemeAttrs.ForContainer containerAttrs) {
            updateBoundsOfChildren(widgets, maxComponentHeight, width, height);
        }

        /**
         * The container draws no decoration, border or decorators of its own.
         */
        public boolean getIsDecorated() {
            return false;
        }

        public boolean getHasBorder() {
            return false;
        }

        public Toolkit.Container.Decorator[] getDecorators(int width, int height,
                AbstractUaHlWidget[] widgets, UaThemeAttrs attrs,
                UaThemeAttrs.ForContainer containerAttrs) {
            return new Toolkit.Container.Decorator[0];
        }

        private void computeBoundsOfChildren(int[] preferredWidths, int[] preferredHeights,
                int availWidth, int availHeight, int[] componentXsOut, int[] componentYsOut,
                int[] componentWidthsOut, int[] componentHeightsOut) {
            // Mirrors updateBoundsOfChildren for a list of sizes instead of widgets, writing each
            // item's bounds into the output arrays; heights are capped at availHeight rather than
            // at a maximum component height.
            int currentY = 0;
            int currentX = 0;
            int lineHeight = 0;
            for (int i = 0; i < preferredWidths.length; i++) {
                int componentWidth = preferredWidths[i] > availWidth ? availWidth : preferredWidths[i];
                int componentHeight = Math.min(preferredHeights[i], availHeight);
                // Wraps before placing when the item would pass the right edge; an item wider than
                // the row is already clipped to the row width, so at x 0 it still fits.
                if (currentX + componentWidth > availWidth) {
                    currentX = 0;
                    currentY += lineHeight;
                    lineHeight = 0;
                }
                componentXsOut[i] = currentX;
                componentYsOut[i] = currentY;
                componentWidthsOut[i] = componentWidth;
                componentHeightsOut[i] = componentHeight;
                // Row height is the tallest item so far in the row, used as the step down on the
                // next wrap.
                if (componentHeight > lineHeight) {
                    lineHeight = componentHeight;
                }
                currentX += componentWidth;
            }
            if (currentX > 0) {
                currentY += lineHeight; //Just for completion
            }
        }

        private void updateBoundsOfChildren(AbstractUaHlWidget[] widgets, int maxComponentHeight, int availWidth,
                int availHeight) {
            int currentY = 0;
            int currentX = 0;
            int lineHeight = 0;
            int graphicsWidgetIndex = -1;
            int numChildren = widgets.length;
            // The canvas is skipped in the flow and only remembered; every other widget is placed
            // by the same wrapping rules with its height capped at maxComponentHeight.
            for (int i = 0; i < numChildren; i++) {
                AbstractUaHlWidget widget = widgets[i];
                if (widget == MddChartNavView.this.canvasWidget) {
                    graphicsWidgetIndex = i;
                }
                else {
                    AbstractUaHlWidget.WidgetOnScreenComponent onScreenComponent = widget.getOnScreenComponentIfAny();
                    int preferredWidth = onScreenComponent.getPreferredWidth(availWidth);
                    int preferredHeight = onScreenComponent.getPreferredHeight(availWidth, availHeight);
                    int componentWidth = availWidth < preferredWidth ? availWidth : preferredWidth;
                    int componentHeight = Math.min(preferredHeight, maxComponentHeight);
                    if (currentX + componentWidth > availWidth) {
                        currentX = 0;
                        currentY += lineHeight;
                        lineHeight = 0;
                    }
                    onScreenComponent.setBounds(currentX, currentY, componentWidth, componentHeight, availHeight);
                    if (componentHeight > lineHeight) {
                        lineHeight = componentHeight;
                    }
                    currentX += componentWidth;
                }
            }
            // Adds the last row, so currentY is the bottom of all dropdowns.
            if (currentX > 0) {
                currentY += lineHeight;
            }
            if (graphicsWidgetIndex >= 0) {
                // The canvas takes the full width and all height under the rows: a 320 x 480 area
                // with 80 pixels of rows gives a 320 x 400 canvas at y 80, and its size feeds
                // updateChartCanvasDimensions, which recomputes margins and fonts.
                int componentHeight = availHeight - currentY;
                int componentWidth = availWidth;
                MddChartNavView.this.updateChartCanvasDimensions(componentWidth, componentHeight);
                AbstractUaHlWidget.WidgetOnScreenComponent onScreenComponent
                        = widgets[graphicsWidgetIndex].getOnScreenComponentIfAny();
                onScreenComponent.setBounds(0, currentY, componentWidth, componentHeight, availHeight);
            }
        }
    }

    /**
     * Creates the animation for each kind of transition.
     */
    private final class AnimationFactoryTransitionVisitor implements UaChartNavUiModel.TransitionVisitor {

        /**
         * Overwritten by each visit.
         */
        private Animation animation = null;

        public Animation getAnimation() {
            return this.animation;
        }

        // ============== UaChartNavUiModel.TransitionVisitor Methods ==============

        public void visit(MddTransitionScreenModel.PieChartSelectionTransitionScreenModel transition) {
            // Pie selection transitions animate a rotation, starting from the old chart's rotation
            // state.
            this.animation = new PieChartRotationAnimation(transition,
                    new TransitionAnimationListener(transition), MddChartNavView.this, pieChartRenderer,
                    getOrCreatePieChartRotationState((MddPieChartScreenModel) transition.getOldChart()));
        }

        public void visit(MddTransitionScreenModel.PieChartFixedDimTransitionScreenModel transition) {
            // Pie fixed-dimension transitions use PieChartSelectionAnimation, also starting from
            // the old chart's rotation state.
            this.animation = new PieChartSelectionAnimation(transition,
                    new TransitionAnimationListener(transition), MddChartNavView.this, pieChartRenderer,
                    getOrCreatePieChartRotationState((MddPieChartScreenModel) transition.getOldChart()));
        }

        public void visit(MddTransitionScreenModel.BarChartSelectionTransitionScreenModel transition) {
            // Bar selection uses the new chart's scroll state and a listener that saves the
            // renderer's final scroll position before completing.
            this.animation = new BarChartSelectionAnimation(transition,
                    new BarChartTransitionCompletionListener(transition,
                            (MddBarChartScreenModel) transition.getNewChart()), MddChartNavView.this,
                    barChartRendererIfAny, getOrCreateBarChartScrollState((MddBarChartScreenModel) transition.getNewChart()));
        }

        public void visit(MddTransitionScreenModel.PieChartToOrFromNestedTransitionScreenModel transition) {
            // The new pie's rotation is reset before the animation is built, so the nested pie
            // starts at angle 0.
            this.setRotationOffset((MddPieChartScreenModel) transition.getNewChart());
            this.animation = new PieChartToOrFromNestedAnimation(transition,
                    new TransitionAnimationListener(transition), MddChartNavView.this, pieChartRenderer);
        }

        public void visit(MddTransitionScreenModel.PieChartToOrFromBarChartTransitionScreenModel transition) {
            // Resets the pie's rotation the same way; the view is passed twice, and the animation
            // also gets the bar chart's scroll state and the default font family.
            this.setRotationOffset(transition.getPieChart());
            this.animation = new PieChartToOrFromBarChartAnimation(transition,
                    new TransitionAnimationListener(transition), MddChartNavView.this, MddChartNavView.this,
                    pieChartRenderer, getOrCreateBarChartScrollState(transition.getBarChart()),
                    uiPlatform.getDefaultFontFamily());
        }

        public void visit(MddTransitionScreenModel.BarChartToOrFromNestedTransitionScreenModel transition) {
            // Uses the new bar chart's scroll state.
            this.animation = new BarChartToOrFromNestedAnimation(transition,
                    new TransitionAnimationListener(transition), MddChartNavView.this,
                    getOrCreateBarChartScrollState((MddBarChartScreenModel) transition.getNewChart()), barChartRendererIfAny);
        }

        // ============== Private Methods ==============

        private void setRotationOffset(MddPieChartScreenModel pieChart) {
            // Modifies the state stored for the chart ID in place, so later static paints of that
            // chart also see angle 0 and this offset.
            PieChartRotationState rotationState = getOrCreatePieChartRotationState(pieChart);
            rotationState.setRotationAngle(0);
            rotationState.setSelectedSliceOffset(smallMargin);
        }
    }

    /**
     * Completes its transition and paints the next screen when the animation ends.
     */
    private final class TransitionAnimationListener implements Animation.CompletionListener {

        private final UaChartNavUiModel.TransitionScreenModel transition;

        public TransitionAnimationListener(UaChartNavUiModel.TransitionScreenModel transition) {
            this.transition = transition;
        }

        public void animationCompleted() {
            completeTransitionAndPaintNextScreen(this.transition);
        }
    }

    private final class BarChartTransitionCompletionListener implements Animation.CompletionListener {

        private final UaChartNavUiModel.TransitionScreenModel transition;
        private final MddBarChartScreenModel barChart;

        public BarChartTransitionCompletionListener(UaChartNavUiModel.TransitionScreenModel transition,
                MddBarChartScreenModel barChart) {
            this.transition = transition;
            this.barChart = barChart;
        }

        public void animationCompleted() {
            // Save scroll position.
            setScrollPosition(this.barChart);
            // Runs after the save, so the first static paint of the new screen reads the saved
            // position.
            completeTransitionAndPaintNextScreen(this.transition);
        }

        // ============== Private Methods ==============

        private void setScrollPosition(MddBarChartScreenModel barChart) {
            // Copies the renderer's scroll position at the end of the animation into the chart
            // ID's stored state, so the static bar chart painted next starts where the animation
            // stopped.
            BarChartScrollState scrollState = getOrCreateBarChartScrollState(barChart);
            scrollState.setScrollPosition(barChartRendererIfAny.getScrollPosition());
        }
    }

    /**
     * Lets the touch interaction handlers reach per-chart state, attach animations and request
     * redraws through the view.
     */
    private final class ChartInteractionHandlerControls implements
            BarChartTouchInteractionHandler.Controls, PieChartTouchInteractionHandler.Controls {

        public void setChartAnimation(MddBarChartScreenModel barChartScreen, Animation animationIfAny) {
            // Stores the animation, or clears it with null, on the chart's view state, which makes
            // the paint visitor draw it instead of the static chart; only a new animation triggers
            // a redraw, clearing one does not.
            BarChartViewState chartViewState = getOrCreateBarChartViewState(barChartScreen);
            chartViewState.setAnimationIfAny(animationIfAny);
            if (animationIfAny != null) {
                redraw();
            }
        }

        public Animation.Context getAnimationContext() {
            return MddChartNavView.this;
        }

        public BarChartScrollState getChartScrollState(MddBarChartScreenModel barChartScreen) {
            return getOrCreateBarChartScrollState(barChartScreen);
        }

        public PieChartRotationState getChartRotationState(MddPieChartScreenModel pieChartScreen) {
            return getOrCreatePieChartRotationState(pieChartScreen);
        }

        public void redraw() {
            MddChartNavView.this.redraw();
        }

        public void setChartAnimation(MddPieChartScreenModel pieChartScreen, Animation animationIfAny) {
            PieChartViewState chartViewState = getOrCreatePieChartViewState(pieChartScreen);
            chartViewState.setAnimationIfAny(animationIfAny);
            if (animationIfAny != null) {
                redraw();
            }
        }
    }

    /**
     * Per bar screen model state: its touch interaction handler and the animation currently
     * attached, if any; created lazily by getOrCreateBarChartViewState.
     */
    final class BarChartViewState {

        private final BarChartTouchInteractionHandler interactionHandler;
        private Animation animationIfAny;

        public BarChartViewState(MddBarChartScreenModel barChart) {
            if (barChart == null) {
                throw new IllegalArgumentException();
            }
            this.interactionHandler = new BarChartTouchInteractionHandler(barChart,
                    barChartRendererIfAny, chartIxnHandlerControls);
        }

        public BarChartTouchInteractionHandler getInteractionHandler() {
            return this.interactionHandler;
        }

        public Animation getAnimationIfAny() {
            return this.animationIfAny;
        }

        public void setAnimationIfAny(Animation animationIfAny) {
            this.animationIfAny = animationIfAny;
        }
    }

    /**
     * Pie counterpart, also holding the rotation state shared with the chart ID's map entry.
     */
    final class PieChartViewState {

        private final PieChartRotationState rotationState;
        private final PieChartTouchInteractionHandler interactionHandler;
        private Animation animationIfAny;

        public PieChartViewState(MddPieChartScreenModel pieChart, PieChartRotationState rotationState) {
            if (pieChart == null || rotationState == null) {
                throw new IllegalArgumentException();
            }
            this.rotationState = rotationState;
            this.interactionHandler = new PieChartTouchInteractionHandler(pieChart,
                    pieChartRenderer, chartIxnHandlerControls);
            this.animationIfAny = null;
        }

        public PieChartTouchInteractionHandler getInteractionHandler() {
            return this.interactionHandler;
        }

        public PieChartRotationState getRotationState() {
            return this.rotationState;
        }

        public Animation getAnimationIfAny() {
            return this.animationIfAny;
        }

        public void setAnimationIfAny(Animation animationIfAny) {
            this.animationIfAny = animationIfAny;
        }
    }

    /**
     * Updates the frame's widgets to match the current screen model.
     */
    final class WidgetStateScreenModelVisitor implements UaChartNavUiModel.ScreenModelVisitor {

        /**
         * Parallel arrays indexed by fixed dimension: each dropdown and the value set it was built
         * from, used to decide whether a dropdown can be reused.
         */
        private Toolkit.Enum[] enumWidgets = new Toolkit.Enum[0];
        private MddChartDataModel.SelectableDimValueSet[] enumDimValueSets = new MddChartDataModel.SelectableDimValueSet[0];
        /**
         * Index of the dropdown currently pushing its selection into the model, or -1; its own
         * state listener skips the reset while it is set.
         */
        private int enumBeingUpdated = -1;
        private boolean isShowing2dChart; //Utility variable to avoid switching windows.
        private boolean isShowing3dChart; //Utility variable to avoid switching windows.
        /**
         * Chart whose fixed dimensions the dropdowns edit; replaced on each rebuild and read by
         * every dropdown callback at call time, so reused dropdowns act on the current chart.
         */
        private MddNonBadChartScreenModel chartIfAny;

        // ============== UaChartNavUiModel.ScreenModelVisitor Methods ==============

        public void visit(MddPieChartScreenModel pieChart) {
            this.show2dChart(pieChart);
        }

        public void visit(MddBarChartScreenModel barChart) {
            this.show2dChart(barChart);
        }

        public void visit(MddLineChartScreenModel lineChart) {
            // Without 3D support the view backs out by posting an escape to the event thread
            // rather than calling the model during this visit.
            if (MddChartNavView.this.ll3dWidgetIfSupported == null) {
                Platform.getInstance().getEventThreadManager().invokeLater(new Runnable() {
                    public void run() {
                        MddChartNavView.this.model.handleEscape();
                    }
                }, "back");
            }
            else {
                this.show3dChart();
                // The title comes from the chart label, overriding any screen title set by
                // screenModelChanged.
                chartFrame.getUiModel().setTitle(lineChart.getChartLabel());

                // Model and view are created only when absent, which after screenModelChanged is
                // always; the view is given the 3D canvas set by show3dChart, told its data
                // changed, and made that canvas's renderer.
                if (lineChartUiModelIfAny == null) {
                    lineChartUiModelIfAny = new LineChartUiModel(MddChartNavView.this, lineChart.getLineChartData());
                }

                if (lineChartViewIfAny == null) {
                    lineChartViewIfAny = new LineChartView(lineChartUiModelIfAny, drawableContext3dIfAny);
                    lineChartViewIfAny.dataChanged();
                    drawableContext3dIfAny.setRenderer(lineChartViewIfAny);
                }
            }
        }

        public void visit(UaChartNavUiModel.BadChartScreenModel errorScreenModel) {
            // Error and transition screens show the canvas without rebuilding the dropdowns, so
            // the chart container keeps those it last held.
            this.show2dChart(null);
        }

        public void visit(UaChartNavUiModel.TransitionScreenModel transition) {
            this.show2dChart(null);
        }

        // ============== Private Methods ==============

        private void show3dChart() {
            // Switches only when not already showing 3D: the frame container is emptied and given
            // the 3D widget, whose canvas then receives menus and redraws.
            if (this.isShowing3dChart == false) {
                Toolkit.Container containerForChartWidget = this.getContainerForChartWidget();
                containerForChartWidget.addWidget(ll3dWidgetIfSupported);
                drawableContext3dIfAny = ll3dWidgetIfSupported.getCanvas();
                this.isShowing3dChart = true;
                this.isShowing2dChart = false;
            }
        }

        private void show2dChart(MddNonBadChartScreenModel chartIfAny) {
            // Unlike show3dChart this runs on every visit: it empties the frame, rebuilds
            // dropdowns for a real chart, leaves 3D mode and puts the chart container back into
            // the frame.
            Toolkit.Container frameContainer = chartFrame.getContainer();
            frameContainer.clear();
            if (chartIfAny != null) {
                this.addFixedDimWidgets(chartIfAny);
            }
            drawableContext3dIfAny = null;
            this.isShowing3dChart = false;
            this.isShowing2dChart = true;
            barChartRendererIfAny.setFontFamily(getFontFamily());
            frameContainer.addWidget(container);
        }

        private Toolkit.Container getContainerForChartWidget() {
            Toolkit.Container frameContainer = chartFrame.getContainer();
            frameContainer.clear();
            return frameContainer;
        }

        private void addFixedDimWidgets(MddNonBadChartScreenModel chart) {
            // The container is rebuilt with the canvas first; the layout algorithm places the
            // canvas below the dropdowns whatever its position in the list.
            container.clear();
            container.addWidget(canvasWidget);

            if (drawFixedDimDropdowns) {
                int numFixedDims = chart.getNumFixedDims();
                // Arrays are reallocated only when the dimension count changes; doing so also
                // clears the cached value sets, which forces every dropdown to be recreated.
                if (numFixedDims != this.enumWidgets.length) {
                    this.enumWidgets = new Toolkit.Enum[numFixedDims];
                    enumStateListeners = new StateListener[numFixedDims];
                    this.enumDimValueSets = new MddChartDataModel.SelectableDimValueSet[numFixedDims];
                }
                this.chartIfAny = chart;
                for (int i = 0; i < numFixedDims; i++) {
                    Toolkit.Enum enumWidget = this.createEnumWidget(chart, i);
                    this.enumWidgets[i] = enumWidget;
                    container.addWidget(enumWidget);
                }
            }
        }

        private Toolkit.Enum createEnumWidget(MddNonBadChartScreenModel chartScreenModel, final int dimIndex) {
            final MddChartDataModel.SelectableDimValueSet dimValueSet = chartScreenModel.getSelectableFixedDimValueSet(dimIndex);
            final Toolkit.Enum widget;
            // A dropdown is reused when its dimension's selectable value set equals the one it was
            // built from; otherwise a new widget, spec, change listener and state listener are
            // made.
            if (this.enumDimValueSets[dimIndex] != null && this.enumDimValueSets[dimIndex].equals(dimValueSet)) {
                widget = enumWidgets[dimIndex];
            }
            else {
                this.enumDimValueSets[dimIndex] = dimValueSet;
                final String dimLabel = chartScreenModel.getFixedDimLabel(dimIndex);
                final Toolkit.EnumWidgetSpec spec = new Toolkit.EnumWidgetSpec() {
                    public String getLabel() {
                        return dimLabel;
                    }

                    public NativeActionCallback getContextActionProvider() {
                        return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
                    }

                    public boolean getIsEditable() {
                        return true;
                    }

                    public int getDefaultValue() {
                        // Maps the model's selected value index to its position in the selectable
                        // set, or -1 when it is not offered: with set indexes 2, 5 and 7 and
                        // selected 5 it returns 1.
                        int dimValueIndex = WidgetStateScreenModelVisitor.this.chartIfAny.getSelectedFixedDimValueIndex(dimIndex);
                        int numValues = dimValueSet.getNumDimValues();
                        for (int j = 0; j < numValues; j++) {
                            if (dimValueSet.getDimValueIndex(j) == dimValueIndex) {
                                return j;
                            }
                        }
                        return -1;
                    }

                    public String[] getInitialItems() {
                        // Labels are listed in the set's order, so item positions match
                        // getDefaultValue and the change listener.
                        int numValues = dimValueSet.getNumDimValues();
                        String[] items = new String[numValues];
                        for (int j = 0; j < numValues; j++) {
                            items[j] = dimValueSet.getDimValueLabel(j);
                        }
                        return items;
                    }

                    public UiFieldFormatSpec getFormatSpecIfAny() {
                        return null;
                    }
                };

                widget = new EnumUaHlWidget(spec, themeIfSet, false);
                widget.setDataChangedListener(new DataChangeListener() {
                    public void dataChanged() {
                        // A change with no option selected (-1) is ignored; otherwise the option's
                        // position is mapped back to a model value index through the current
                        // chart's set.
                        int selectedOptionIfAny = widget.getSelectedOptionIndexIfAny();
                        if (selectedOptionIfAny != -1) {
                            int valueIndex = WidgetStateScreenModelVisitor.this.chartIfAny
                                    .getSelectableFixedDimValueSet(dimIndex)
                                    .getDimValueIndex(selectedOptionIfAny);
                            // enumBeingUpdated brackets the model update so any state listener
                            // called during it skips this dropdown; the finally block clears it
                            // even when the update throws.
                            enumBeingUpdated = dimIndex;
                            try {
                                WidgetStateScreenModelVisitor.this.chartIfAny.setFixedDimValue(dimIndex, valueIndex);
                            }
                            finally {
                                enumBeingUpdated = -1;
                            }
                            //Update options of the following fixed dimensions after this
                            //dimension changes
                            for (int i = dimIndex + 1; i < WidgetStateScreenModelVisitor.this.enumWidgets.length; i++) {
                                Toolkit.Enum enumWidget = WidgetStateScreenModelVisitor.this.enumWidgets[i];
                                // Each later dimension's set is read from the chart after the new
                                // value has been stored, and that dropdown's options are replaced
                                // with its labels.
                                MddChartDataModel.SelectableDimValueSet dimValueSet = WidgetStateScreenModelVisitor.this.chartIfAny
                                        .getSelectableFixedDimValueSet(i);
                                int numValues = dimValueSet.getNumDimValues();
                                String[] items = new String[numValues];
                                for (int j = 0; j < numValues; j++) {
                                    items[j] = dimValueSet.getDimValueLabel(j);
                                }
                                enumWidget.setOptions(items);
                            }
                        }
                    }
                });

                // Resets the dropdown to the model's current value when resetViewState runs,
                // except while this same dropdown is pushing a change.
                enumStateListeners[dimIndex] = new MddChartNavView.StateListener() {
                    public void stateChanged() {
                        if (dimIndex != WidgetStateScreenModelVisitor.this.enumBeingUpdated) {
                            widget.setSelectedOptionIndex(spec.getDefaultValue());
                        }
                    }
                };
            }
            return widget;
        }
    }

    /**
     * Implemented by each fixed-dimension dropdown, so resetViewState can resynchronise all of
     * them with the model.
     */
    interface StateListener {

        /**
         * Reset state to its initial value.
         */
        public void stateChanged();
    }
}
