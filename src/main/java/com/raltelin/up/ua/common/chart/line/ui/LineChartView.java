/*
 * Renders a LineChartUiModel onto an Ll3dCanvas: an overview strip of every data set, a zoomed
 * detail area, a trapezoid joining the two, a chart key, fixed-dimension and axis labels, and a
 * draggable hairline that shows values. The model reports changes through dataChanged and
 * detailDataChanged. These only set dirty flags and request a render. Each draw call then updates
 * scrolling, rebuilds LineModel buffers and label textures when a flag is set, uploads buffers and
 * textures to the context, and draws the areas in a fixed back-to-front order. Touch, pinch and
 * five-way input go through InputListener, which tries HairlineView first and otherwise moves the
 * detail window held in detailInOverviewPinchAndScrollState. CoordinateConverter is shared by all
 * inner classes to move between screen pixels, chart space and the detail, overview and key
 * spaces. The chart-to-screen transform and fonts it and the labels depend on are set in
 * sizeChanged, and init must run on the context before draw.
 */
package com.raltelin.up.ua.common.chart.line.ui;

import com.raltelin.up.ua.common.chart.line.ui.scroll.DataScrollTracker;
import com.raltelin.up.ua.common.chart.line.ui.scroll.HairlineScrollTracker;
import com.raltelin.up.ua.common.chart.line.ui.scroll.OneDimensionalViewAreaState;
import com.raltelin.up.ua.common.chart.line.ui.scroll.PanelScrollTracker;
import com.raltelin.up.ua.common.chart.line.ui.scroll.ScrollTracker;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dBufferHandle;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBuffer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dByteBufferFactory;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dCanvas;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dContext;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dRenderer;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTexture;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureFactoryDrawable;
import com.raltelin.up.ua.common.platform.ll3d.api.Ll3dTextureHandle;
import com.raltelin.up.ua.common.platform.ll3d.framework.Ll3d9SlicedRectangle;
import com.raltelin.up.ua.common.platform.ll3d.framework.Ll3dBuffer;
import com.raltelin.up.ua.common.platform.ll3d.framework.Ll3dModel;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaInputMechanism;
import com.raltelin.up.ua.common.platform.llui.UaInputUtils;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.UaNumberUtils;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.j2me.J2meComparator;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Links a LineChartUiModel to a Ll3dCanvas to display and let the user interact with the model
 */
public final class LineChartView implements Ll3dRenderer, LineChartUiModel.Listener {
    /**
     * Center given to the shared detail-window scroll state at the end of the constructor. 0 is
     * the middle of the -1..1 range that the area hit tests treat as inside.
     */
    private static final float INITIAL_DETAIL_SCROLL_POSITION = 0.0f;

    /**
     * Width given to the same scroll state at construction. updateScrolling halves it and widens
     * it by the hairline panel width before passing it to the model.
     */
    private static final float INITIAL_ZOOM = 1.0f;
    
    /**
     * LineModel.draw multiplies the line alpha by this for the brightened middle strip, so 1.0
     * leaves the alpha unchanged.
     */
    private static final float MAX_GLOW_ALPHA = 1.0f;
    
    /**
     * Added to each of r, g and b for the middle strip of every line. For example, a red channel
     * of 0.6 becomes 1.1, and this code passes that value to setColor without clamping.
     */
    private static final float MAX_GLOW = 0.5f;

    /**
     * Corner order for rectBorder over rectVertices: top-left, bottom-left, bottom-right,
     * top-right, which goes around the outline.
     */
    private static final short[] rectBorderIndices = {0, 1, 2, 3};
    
    /**
     * Corner order for rectBackground: bottom-left, bottom-right, top-left, top-right. The
     * background fills, labels, image points, edge fades and data points all bind this one model,
     * so changing it changes all of them.
     */
    private static final short[] rectBackgroundIndices = {1, 2, 0, 3};
    
    /**
     * Same corner order as rectBackgroundIndices, applied to the four trapezoid vertices that
     * updateTrapezoid writes in bottom-left, top-left, top-right, bottom-right order.
     */
    private static final short[] trapezoidIndices = {1, 2, 0, 3};

    /**
     * Vertical marker in the detail area that the user can drag. Its own scroll state holds the
     * hairline x in detail units as the center, and the panel width as the width. A position
     * greater than 1.0 is treated everywhere in this class as hidden: no ticks, points or labels
     * are drawn or updated.
     */
    private final class HairlineView {
        /**
         * Set only by pointerDown when a touch hits the panel and cleared by pointerUp.
         * InputListener reads it to decide whether the hairline owns the gesture.
         */
        private boolean dragActive = false;
        /**
         * One label per data set in interpolating mode, or one per hairline value in snapping
         * mode. updateLabelPositions, updateLabelTextures and updateData all reallocate it.
         */
        private Label[] labels;
        private final Label xAxisLabel = new Label(FontSize.MEDIUM);
        /**
         * The center follows the hairline position. The width is kept equal to the width field
         * through setWidth, so the tracker knows the panel size.
         */
        private final OneDimensionalViewAreaState scrollState = new OneDimensionalViewAreaState();
        private final HairlineScrollTracker scroll;
        /**
         * Panel width in detail units. It starts at 0 and is replaced by setWidth, which never
         * stores less than the layout minimum.
         */
        private float width;
        private final J2meComparator labelYComparator = new LabelYComparator();

        {
            labels = new Label[0];

            scroll = new HairlineScrollTracker(scrollState);
        } // HairlineView

        public boolean getDragActive() {
            return dragActive;
        }

        /**
         * Tests the touch against the panel with a 10-pixel margin. On a hit it starts a drag in
         * detail x and returns true, so InputListener does not also scroll the chart.
         */
        public boolean pointerDown(long timeMillis, int newXScreen, int newYScreen) {
            final boolean isPointInArea = isInArea(newXScreen, newYScreen, 10);
            if (isPointInArea) {
                float newXDetail = convert.xScreenToDetail(newXScreen);
                scroll.startDrag(timeMillis, newXDetail);
                dragActive = true;
            } // if

            return isPointInArea;
        } // pointerDown()

        /**
         * Returns false whenever no hairline drag is active, so InputListener falls through to
         * detail or overview dragging with the same event.
         */
        public boolean pointerMoved(long timeMillis, int newXScreen, int newYScreen) {
            boolean wasHandled;
            if (dragActive) {
                // currently being dragged
                float newXDetail = convert.xScreenToDetail(newXScreen);
                scroll.dragChanged(timeMillis, newXDetail);
                wasHandled = true;
            } // if being dragged

            else {
                wasHandled = false;
            } // not our input event

            return wasHandled;
        } // pointerMoved()

        /**
         * The coordinates are not read here, which is why InputListener.canceled can pass zeros to
         * end a hairline drag.
         */
        public boolean pointerUp(long timeMillis, int newXScreen, int newYScreen) {
            boolean wasHandled;
            if (dragActive) {
                scroll.endDrag(timeMillis);
                dragActive = false;
                wasHandled = true;
            } // only update the position if the user was actually interacting with us

            else {
                wasHandled = false;
            } // not our input event

            return wasHandled;
        } // pointerUp()

        /**
         * Runs every frame from the outer draw. It matches the label count to the hairline, stops
         * if the hairline is hidden, places each label just right of the hairline at its value's
         * height, sizes the panel to the widest label, pushes overlapping labels apart and then
         * refreshes the label text.
         */
        public void updateLabelPositions() {
            final LineChartUiModel uiModel = LineChartView.this.uiModel;
            final CoordinateConverter convert = LineChartView.this.convert;
            final Layout layout = LineChartView.this.layout;

            final LineChartUiModel.Hairline hairline = uiModel.getHairline();

            // Reallocation is keyed on the hairline's value count. The interpolating branch below
            // indexes labels by data set, so that branch relies on the hairline reporting one
            // value per data set.
            if ((labels == null) || (hairline.getNumValues() != labels.length)) {
                labels = new Label[hairline.getNumValues()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = new Label(FontSize.SMALL);
                    labels[i].setEnforceBounds(false);
                } // for
            } // if

            final float xPosition = hairline.getPosition();
            // Labels keep their last positions while hidden, and draw skips them.
            if (xPosition > 1.0f) {
                return;
            } // if hairline isn't being shown, no labels to update or check overlap
            
            // xPlusPadding is the screen x where the labels start, so the gap to the hairline is
            // the layout offset converted from detail width to pixels.
            final float padding = layout.getHairlineLabelOffset();
            final int paddingInPixels = convert.wDetailToScreen(padding);
            final int xOnScreen = convert.xDetailToScreen(xPosition);
            final int xPlusPadding = xOnScreen + paddingInPixels;

            int widestLabelWidth = 0;
            // Interpolating mode applies when the model can label any x and y: each data set's y
            // is read at the hairline x. Otherwise each hairline value names a data set and a
            // datum, and the point's own y is used.
            if (uiModel.getCanGetLabelForXValue() && uiModel.getCanGetLabelForYValue()) {
                for (int i = 0; i < uiModel.getNumDataSets(); i++) {
                    Label lineLabel = labels[i];

                    final LineChartUiModel.DataSet dataSet = uiModel.getDetailDataSet(i);
                    final float yValue = dataSet.getYValueForX(xPosition);
                    final int yOnScreen = convert.yDetailToScreen(yValue);
                    final int labelWidth = lineLabel.getWidth();
                    if (labelWidth > widestLabelWidth) {
                        widestLabelWidth = labelWidth;
                    } // if this is wider than those we've already found

                    final int finalY = yOnScreen;
                    // getWidth returns half the text width, because the label quad spans -1..1
                    // scaled by half the text size. A 60-pixel label reports 30 and gets its
                    // center at xPlusPadding + 15.
                    final int finalX = xPlusPadding + (labelWidth / 2);
                    labels[i].setPosition(finalX, finalY);
                } // for
            } // if
            else {
                for (int i = 0; i < hairline.getNumValues(); i++) {
                    Label lineLabel = labels[i];

                    final LineChartUiModel.DataSet dataSet = uiModel.getDetailDataSet(hairline.getPointDataSetIndex(i));
                    final int datumIndex = hairline.getPointDatumIndex(i);
                    final float yValue = dataSet.getPointY(datumIndex);
                    final int yOnScreen = convert.yDetailToScreen(yValue);
                    final int labelWidth = lineLabel.getWidth();
                    if (labelWidth > widestLabelWidth) {
                        widestLabelWidth = labelWidth;
                    } // if this is wider than those we've already found

                    final int finalY = yOnScreen;
                    final int finalX = xPlusPadding + (labelWidth / 2);
                    labels[i].setPosition(finalX, finalY);
                } // for
            } // else

            // The x-axis label is centered at the panel center, which is the hairline position
            // plus half the panel width, the same trackCenter that draw uses. Its height comes
            // from the layout's detail x label location.
            final float xAxisLabelY = layout.getDetailXAxisValueLabelLocation();
            final int xAxisLabelYOnScreen = convert.yDetailToScreen(xAxisLabelY);

            xAxisLabel.setPosition(
                convert.xDetailToScreen(hairline.getPosition() + (width * 0.5f)),
                xAxisLabelYOnScreen);
            xAxisLabel.setEnforceBounds(false);
            xAxisLabel.setMaxSize(convert.wDetailToScreen(width), Integer.MAX_VALUE);

            // The panel width in pixels is the widest label half-width plus the padding plus twice
            // the layout hairline offset. setWidth then enforces the minimum and ignores small
            // changes.
            final int widthInScreenPixels =
                (int) (widestLabelWidth + paddingInPixels + (2 * layout.getHairlineOffset()));
            setWidth(convert.wScreenToDetail(widthInScreenPixels));

            // The overlap pass keeps labels between the detail area's bottom and top, y -1 and 1,
            // converted to pixels.
            resolveLabelYOverlaps(labels, xPlusPadding, convert.yDetailToScreen(-1.0f),
                convert.yDetailToScreen(1.0f));

            // Text is refreshed after positioning. Label.setLabel re-renders only when the text or
            // color changed, so calling it every frame is cheap when nothing moved.
            updateLabelTextures();
        } // updateLabelPositions()

        /**
         * Reads the animated hairline center for this moment and either stores it raw or snaps it
         * to nearby data. Java groups the condition as (both label flags and a drag in progress)
         * or position beyond 1. So free positioning happens only while dragging in interpolating
         * mode, and a hidden position is always kept as is.
         */
        public void updateScrolling(long timeMillis) {
            final float hairlinePositionDetail = scrollState.getCenter(timeMillis);
            final LineChartUiModel.Hairline hairline = uiModel.getHairline();
            if (uiModel.getCanGetLabelForXValue() && uiModel.getCanGetLabelForYValue()
                && listener.getDragActive() || (hairlinePositionDetail > 1.0f)) {
                hairline.setPosition(hairlinePositionDetail);
            } else {
                hairline.setPositionToDataNear(hairlinePositionDetail);
            } // if

            // Writing the stored position back makes the scroll state continue from the snapped
            // data point instead of the raw finger position.
            scrollState.setCenter(hairline.getPosition());
        } // updateScrolling()

        /**
         * Sets label text for the current hairline position. In interpolating mode the detail x
         * and each set's interpolated y are mapped back to data units through the inverse
         * data-to-detail transform before the model formats them. In snapping mode the data set
         * supplies the per-point labels.
         */
        public void updateLabelTextures() {
            final LineChartUiModel uiModel = LineChartView.this.uiModel;

            if (labels == null) {
                // create labels
                labels = new Label[uiModel.getNumDataSets()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = new Label(FontSize.SMALL);
                    labels[i].setEnforceBounds(false);
                } // for
            } // if should be creating the labels

            final int textColor = LineChartView.this.colors.getHairlineTextColor();

            final LineChartUiModel.Hairline hairline = uiModel.getHairline();
            final float positionDetail = hairline.getPosition();
            // A hidden hairline keeps its previous label text.
            if (positionDetail > 1) {
                // not shown, leave blank
                return;
            } // if
            if (uiModel.getCanGetLabelForXValue() && (uiModel.getCanGetLabelForYValue())) {
                float positionData = uiModel.getDataToDetailTransform().inverseTransformX(positionDetail);
                xAxisLabel.setLabel(uiModel.getLabelForXValue(positionData), textColor);

                int numDataSets = uiModel.getNumDataSets();
                for (int i = 0; i < numDataSets; i++) {
                    final LineChartUiModel.DataSet dataSet = uiModel.getDetailDataSet(i);
                    final float yDetail = dataSet.getYValueForX(positionDetail);
                    final float yPosition = uiModel.getDataToDetailTransform().inverseTransformY(yDetail);
                    labels[i].setLabel(uiModel.getLabelForYValue(yPosition), textColor);
                } // for
            } // if
            else {
                final int numHairlineValues = hairline.getNumValues();

                // The x label text comes from the first hairline value only. With no values the x
                // label keeps its previous text.
                if (numHairlineValues > 0) {
                    final LineChartUiModel.DataSet xLabelDataSet =
                        uiModel.getDetailDataSet(hairline.getPointDataSetIndex(0));
                    final String labelText =
                        xLabelDataSet.getPointXLabel(hairline.getPointDatumIndex(0));
                    xAxisLabel.setLabel(labelText, textColor);
                } // if

                for (int i = 0; i < numHairlineValues; i++) {
                    LineChartUiModel.DataSet dataSet = uiModel.getDetailDataSet(hairline.getPointDataSetIndex(i));
                    int pointIndex = hairline.getPointDatumIndex(i);
                    String pointYLabel = dataSet.getPointYLabel(pointIndex);
                    labels[i].setLabel(pointYLabel, textColor);
                } // for
            } // else
        } // updateLabelTextures()

        /**
         * setWidth recomputes the minimum from the layout and the current medium font, so a new
         * canvas size gives the panel a width suited to the new scale.
         */
        public void sizeChanged(Ll3dContext context) throws Ll3dContext.Ll3dException {
            setWidth(0.0f);
        } // sizeChanged()

        /**
         * Draws the nine-sliced panel, then the hairline bar, and, while the hairline is visible,
         * tick lines, data points, value labels and the x label. The panel is centered at position
         * + width/2 and scaled by width, so for position 0.2 and width 0.4 it spans x 0.0 to 0.8.
         */
        public void draw(Ll3dContext context) throws Ll3dContext.Ll3dException {
            final float hairlinePositionDetail = uiModel.getHairline().getPosition();
            final float trackCenter = hairlinePositionDetail + (width * 0.5f);

            final float HAIRLINE_SLIVER_HEIGHT = 0.10f;
            final float hairlinePanelHeight = layout.getHairlinePanelHeight();
            // Vertical center of the panel: 0.10 plus half the height left over. For example, a
            // panel height of 0.8 gives 0.10 + 0.1 = 0.2.
            final float hairlinePanelY = HAIRLINE_SLIVER_HEIGHT + ((1.0f - hairlinePanelHeight) / 2.0f);
            context.pushMatrix();
            try {
                context.applyTranslation(trackCenter, hairlinePanelY, 0.0f);
                context.applyScale(width, hairlinePanelHeight, 1.0f);

                // Both sizes are doubled because the unit rectangle spans -1..1 and is scaled by
                // width and panel height, so its full extent is twice each scale.
                int trackWidthInScreenPixels = convert.wDetailToScreen(width * 2);
                int trackHeightInScreenPixels = convert.hDetailToScreen(2.0f * hairlinePanelHeight);
                hairlineBackground.setSize(trackWidthInScreenPixels, trackHeightInScreenPixels);

                context.enableFeature(3553);
                context.enableArray(32888);

                hairlineBackground.bind(context);
                context.drawElements(5);

                context.disableArray(32888);
                context.disableFeature(3553);
            } finally {
                context.popMatrix();
            } // finally

            context.pushMatrix();
            try {
                // The bar spans y -1.01 to 1.01, reaching slightly past the detail area's -1..1
                // edges.
                drawHairline(context, hairlinePositionDetail, -1.01f, 1.01f);
                // The position is read again instead of reusing hairlinePositionDetail. Both come
                // from the model within the same call.
                if (uiModel.getHairline().getPosition() <= 1.0f) {
                    drawTicks(context);
                    drawDataPoints(context);
                    if (uiModel.getCanGetLabelForXValue() && uiModel.getCanGetLabelForYValue()) {
                        for (int i = 0; i < uiModel.getNumDataSets(); i++) {
                            Label lineLabel = labels[i];
                            lineLabel.draw(context);
                        } // for
                    } // if
                    else {
                        final int numHairlineValues = uiModel.getHairline().getNumValues();
                        for (int i = 0; i < numHairlineValues; i++) {
                            labels[i].draw(context);
                        } // for
                    } // else
                    xAxisLabel.draw(context);
                } // if
            } finally {
                context.popMatrix();
            } // finally
        } // draw()

        /**
         * Uploads any label textures that changed this frame. It has to run after
         * updateLabelPositions in the outer draw so new text is on the GPU before draw shows it.
         * Label.updateTexture also creates each texture handle the first time.
         */
        public void pushTextures(Ll3dContext context) throws Ll3dContext.Ll3dException {
            if (uiModel.getCanGetLabelForXValue() && uiModel.getCanGetLabelForYValue()) {
                for (int i = 0; i < uiModel.getNumDataSets(); i++) {
                    labels[i].updateTexture(context);
                } // for
            } // if
            else {
                LineChartUiModel.Hairline hairline = uiModel.getHairline();
                for (int i = 0; i < hairline.getNumValues(); i++) {
                    labels[i].updateTexture(context);
                } // for
            } // else
            xAxisLabel.updateTexture(context);
        } // pushTextures

        /**
         * When the number of data sets changes, the old labels are taken out of the disposal
         * tracker, which disposes them, and a fresh set sized to the data count is made.
         * updateLabelPositions may resize it again to the hairline's value count.
         */
        public void updateData() {
            final int numDataModels = uiModel.getNumDataSets();

            if (labels.length != numDataModels) {
                // not the same number of graph lines on screen as in the data model, rebuild
                for (int i = 0; i < labels.length; i++) {
                    labelTracker.remove(labels[i]);
                } // for

                labels = new Label[numDataModels];
                for (int i = 0; i < numDataModels; i++) {
                    labels[i] = new Label(FontSize.SMALL);
                    labels[i].setEnforceBounds(false);
                } // for

                return;
            } // if the size is changing
        } // updateData()

        /**
         * Re-renders every hairline label and the x label with the current font objects. The outer
         * updateFont calls this after sizeChanged loads new fonts.
         */
        public void updateFont() {
            for (int i = 0; i < labels.length; i++) {
                labels[i].updateFont();
            } // for
            xAxisLabel.updateFont();
        } // updateFont()

        /**
         * Hit test against the panel: trackCenter ± width horizontally and detail y ±1.15
         * vertically, each side widened by the margin in pixels. With a 10-pixel margin, a touch 8
         * pixels left of the panel edge still counts.
         */
        private boolean isInArea(int xCenterOnScreen, int yCenterOnScreen,
            int touchZoneWidthInScreenPixels) {
            final float hairlinePositionDetail = uiModel.getHairline().getPosition();
            final float trackCenter = hairlinePositionDetail + (width * 0.5f);

            return (xCenterOnScreen - touchZoneWidthInScreenPixels) < convert.xDetailToScreen(trackCenter + width)
                && (xCenterOnScreen + touchZoneWidthInScreenPixels) > convert.xDetailToScreen(trackCenter - width)
                && (yCenterOnScreen + touchZoneWidthInScreenPixels) > convert.yDetailToScreen(-1.15f)
                && (yCenterOnScreen - touchZoneWidthInScreenPixels) < convert.yDetailToScreen(1.15f);
        } // isInArea()

        /**
         * Draws the bar at hairlineX. The scale uses half the layout track width because the unit
         * rectangle spans -1..1. An 8-pixel track gives a 4-pixel scale and an 8-pixel bar, and an
         * odd width such as 7 loses a pixel to integer division.
         */
        private void drawHairline(Ll3dContext context, float hairlineX, float trackDetailYMin,
            float trackDetailYMax) throws Ll3dContext.Ll3dException {
            context.pushMatrix();
            try {
                final int widthInPixels = layout.getHairlineTrackWidth();
                final float width = convert.wScreenToDetail(widthInPixels / 2);
                final float halfHeight = (trackDetailYMax - trackDetailYMin) / 2.0f;
                final int heightInPixels = convert.hDetailToScreen(halfHeight * 2);

                context.enableFeature(3553);
                context.enableArray(32888);
                context.setTextureEnvironmentMode(7681);
                context.applyTranslation(hairlineX, (trackDetailYMin + trackDetailYMax) / 2.0f, 0.0f);
                context.applyScale(width, halfHeight, 1.0f);
                hairline.setSize(widthInPixels, heightInPixels);

                hairline.bind(context);
                context.drawElements(5);

                context.disableArray(32888);
                context.disableFeature(3553);
            } // try
            finally {
                context.popMatrix();
            } // finally
        } // drawHairline()

        /**
         * Draws one dot per hairline value in that value's data set color. The x is the hairline
         * position, so dots sit on the hairline, and the y is the datum's y. The size is the
         * layout's hairline point size in pixels converted to detail units.
         */
        private
        void drawDataPoints(final Ll3dContext context)
            throws Ll3dContext.Ll3dException {
            context.pushMatrix();
            try {
                final int[] lineColors =
                    colors.getLineColors(uiModel.getNumDataSets());
                final LineChartUiModel.Hairline hairline = uiModel.getHairline();
                final int numHairlineValues = hairline.getNumValues();

                for (int i = 0; i < numHairlineValues; i++) {
                    final int dataSetIndex = hairline.getPointDataSetIndex(i);
                    final LineChartUiModel.DataSet dataSet = uiModel.getDetailDataSet(dataSetIndex);
                    final int pointIndex = hairline.getPointDatumIndex(i);
                    final float pointX = hairline.getPosition();
                    final float pointY = dataSet.getPointY(pointIndex);

                    final int argbColor = lineColors[dataSetIndex];
                    // Unpacks ARGB into 0..1 floats. The unsigned shift keeps alpha positive. For
                    // example, 0x80FF0000 gives a ≈ 0.502, r = 1, g = 0, b = 0.
                    final float a = ((argbColor & 0xFF000000) >>> 24) / 255.0f;
                    final float r = ((argbColor & 0x00FF0000) >>> 16) / 255.0f;
                    final float g = ((argbColor & 0x0000FF00) >>> 8) / 255.0f;
                    final float b = ((argbColor & 0x000000FF) >>> 0) / 255.0f;

                    final int pointSize = layout.getHairlineDataPointSize();
                    final float width = convert.wScreenToDetail(pointSize);
                    final float height = convert.hScreenToDetail(pointSize);
                    final float[][] pointXYs = new float[][]{{pointX, pointY}};
                    LineChartView.this.drawDataPoints(context, a, r, g, b, pointXYs, width, height);
                } // for
            } finally {
                context.popMatrix();
            } // finally
        } // drawDataPoints()

        /**
         * Loading identity and then the inverse chart-to-screen transform puts the matrix in
         * screen pixels, so drawLine can use the pixel positions of hairline points and labels
         * directly.
         */
        private void drawTicks(Ll3dContext context) throws Ll3dContext.Ll3dException {
            context.pushMatrix();
            try {
                context.loadIdentityMatrix();
                convert.applyInverseChartToScreenTransform(context);

                final int[] lineColors =
                    colors.getLineColors(uiModel.getNumDataSets());
                final LineChartUiModel.Hairline hairline = uiModel.getHairline();
                final float hairlineXDetail = uiModel.getHairline().getPosition();
                final int hairlineXScreen = convert.xDetailToScreen(hairlineXDetail);
                final int numHairlineValues = hairline.getNumValues();

                if (uiModel.getCanGetLabelForXValue() && uiModel.getCanGetLabelForYValue()) {
                    final float hairlinePosition = hairline.getPosition();
                    final int numDataSets = uiModel.getNumDataSets();
                    for (int i = 0; i < numDataSets; i++) {
                        final Label label = labels[i];
                        final LineChartUiModel.DataSet dataSet = uiModel.getDetailDataSet(i);
                        final float hairlineYDetail = dataSet.getYValueForX(hairlinePosition);
                        final int hairlineYScreen = convert.yDetailToScreen(hairlineYDetail);

                        final int labelY = label.getY();
                        // Center minus half width is the label's left edge, so each tick runs from
                        // the value's point on the hairline to the start of its label.
                        final int labelX = label.getX() - label.getWidth();

                        drawLine(context, hairlineXScreen, hairlineYScreen, labelX, labelY, lineColors[i]);
                    } // for
                } // if
                else {
                    for (int i = 0; i < numHairlineValues; i++) {
                        final Label label = labels[i];
                        final int dataSetIndex = hairline.getPointDataSetIndex(i);
                        final LineChartUiModel.DataSet dataSet = uiModel.getDetailDataSet(dataSetIndex);
                        final int pointIndex = hairline.getPointDatumIndex(i);
                        final float hairlineYDetail = dataSet.getPointY(pointIndex);
                        final int hairlineYScreen = convert.yDetailToScreen(hairlineYDetail);

                        final int labelY = label.getY();
                        final int labelX = label.getX() - label.getWidth();

                        drawLine(context, hairlineXScreen, hairlineYScreen, labelX, labelY,
                            lineColors[dataSetIndex]);
                    } // for
                } // else
            } // try
            finally {
                context.popMatrix();
            } // finally
        } // drawTicks()

        /**
         * The width becomes the larger of the layout minimum and the pixel width of eight 'A'
         * characters in the medium font, converted to detail units. Scroll state is only updated
         * when the change is big enough.
         */
        private void setWidth(float newWidth) {
            float minimumWidth = LineChartView.this.layout.getMinHairlinePanelWidth();

            // mediumFont is null until sizeChanged first loads fonts. Before that only the layout
            // minimum applies.
            if (mediumFont != null) {
            	float fontBasedWidth = convert.wScreenToDetail(mediumFont.getTextWidth("AAAAAAAA"));

            	if (minimumWidth < fontBasedWidth)
            		minimumWidth = fontBasedWidth;
            }
            
            final float widthDelta = minimumWidth - width;
            // The squared difference is compared with the threshold. With a threshold of 0.0001,
            // width changes smaller than 0.01 are ignored, so the panel does not jitter as labels
            // change by a pixel.
            if ((widthDelta * widthDelta) < LineChartView.this.layout.getHairlineWidthChangeThreshold()) {
                // little change from old value -- don't bother changing the width
                return;
            } // if width hasn't changed

            width = minimumWidth;

            scrollState.setWidth(minimumWidth);
        } // setWidth()

        /**
         * Sorts the labels by screen y, measures gaps and overlaps, and then either spreads all
         * labels evenly between minY and maxY when total overlap exceeds total slack, or pushes
         * overlapping labels upward. When total overlap exactly equals the slack, nothing moves.
         */
        private void resolveLabelYOverlaps(Label[] inLabels, int offsetScreenX, int minY, int maxY) {
            // sort a copy so that the order of the given labels is kept
            final Label[] sortedLabels = new Label[inLabels.length];
            System.arraycopy(inLabels, 0, sortedLabels, 0, inLabels.length);
            final int numLabels = sortedLabels.length;
            J2meCollectionUtils.sort(sortedLabels, labelYComparator);

            // overlaps[0] is how far the lowest label reaches below minY, the last entry how far
            // the highest label reaches above maxY, the others how far each label overlaps the one below it
            final int[] overlaps = new int[numLabels + 1];
            boolean hasOverlap = false;
            int freeSpace = 0;
            for (int i = 1; i < overlaps.length - 1; i++) {
                // getHeight returns half the text height, so doubling it gives the full height.
                // With a full height of 20 and neighbouring centers at 100 and 110, the overlap is
                // 100 - 110 + 20 = 10.
                final int height = sortedLabels[i].getHeight() * 2;
                overlaps[i] = sortedLabels[i - 1].getY() - sortedLabels[i].getY() + height;
                // freeSpace sums the negated overlaps, so gaps between labels (negative overlaps)
                // add slack and overlaps remove it.
                freeSpace -= overlaps[i];
                hasOverlap |= overlaps[i] > 0;
            } // for

            // Positive when the lowest label's bottom edge sits below minY. For example, minY 50,
            // center 55 and half height 10 give 5. The last entry mirrors this at maxY.
            overlaps[0] = sortedLabels.length <= 0 ? 0
                : minY - sortedLabels[0].getY() + sortedLabels[0].getHeight();
            if (overlaps.length > 1) {
                overlaps[overlaps.length - 1] =
                    sortedLabels[numLabels - 1].getY() - maxY + sortedLabels[numLabels - 1].getHeight();
            } // if

            if (hasOverlap | (overlaps[0] > 0 || overlaps[overlaps.length - 1] > 0)) {
                freeSpace -= overlaps[0] + overlaps[overlaps.length - 1];
                if (freeSpace < 0) {
                    // not enough room, spread the labels evenly between the bounds
                    final int separation = (maxY - minY) / numLabels;
                    final int startY = minY + separation / 2;
                    for (int i = 0; i < numLabels; i++) {
                        final Label label = sortedLabels[i];
                        final int finalX = offsetScreenX + (label.getWidth() / 2);
                        label.setPosition(finalX, (i * separation) + startY);
                    } // for
                    return;
                } // if

                if (freeSpace > 0) {
                    // push overlapping labels upwards, carrying the shift to the labels above
                    for (int i = 0; i < numLabels; i++) {
                        if (overlaps[i] > 0) {
                            sortedLabels[i].translate(0, overlaps[i]);
                            overlaps[i + 1] += overlaps[i];
                            overlaps[i] = 0;
                        } // if
                    } // for
                } // if
            } // if any overlap
        } // resolveLabelYOverlaps()
    } // class HairlineView

    /**
     * Orders labels by ascending screen y, which is what the overlap pass expects.
     */
    private static final class LabelYComparator implements J2meComparator {
        public int compare(Object lhs, Object rhs) {
            Label leftLabel = (Label)lhs;
            Label rightLabel = (Label)rhs;

            return leftLabel.getY() - rightLabel.getY();
        } // compare()
    } // class LabelYComparator

    /**
     * Unit square with corners at ±1. Every rectangle model scales it, so a scale of s gives an
     * extent of 2s. That is why sizes throughout the class are halved before scaling and doubled
     * when converted to pixels.
     */
    private static final float[] rectVertices = {-1, 1, // top-left
        -1, -1, // bottom-left
        1, -1, // bottom-right
        1, 1 // top-right
    };

    /**
     * Unit segment from (0,0) to (1,1). drawLine translates it to the start point and scales it by
     * the x and y differences, so horizontal and vertical lines work because one scale is 0.
     */
    private static final float[] lineVertices = {
        0, 0, // start
        1, 1 // end
    };

    /**
     * Vertex buffers for one data set's line in either the overview or the detail area. Three
     * strips are built: a middle strip covering each column's min..max, and top and bottom strips
     * extending it by lineWidthAbove for the glow texture. Sets with fewer points than the buffer
     * capacity are copied point by point. Larger ones are binned into maxPoints columns across
     * -1..1, keeping the min and max of each column.
     */
    private final class LineModel {
        private final Ll3dBuffer lineTop;
        private final Ll3dBuffer lineMid;
        private final Ll3dBuffer lineBottom;
        /**
         * Thickness added above each column's max and below its min to form the glow strips.
         */
        private final float lineWidthAbove;
        /**
         * Column count for binning, giving columns of width 2 / maxPoints. updateData passes the
         * same layout value that sizes lineMins here.
         */
        private final int maxPoints;
        private final int color;
        /**
         * Per-column min and max y from the last binning pass. Their length is the layout's
         * maximum points for the area and is also the threshold for the direct-copy path.
         */
        private final float[] lineMins;
        private final float[] lineMaxs;
        /**
         * Four floats per column: two vertices sharing an x. The first is the outer edge and the
         * second the inner edge, so the arrays form strips along the line.
         */
        private float[] lowPoints;
        private float[] midPoints;
        private float[] highPoints;
        /**
         * offset and length are the first column drawn and the number of columns drawn. draw
         * doubles both because each column holds two vertices.
         */
        private int offset;
        private int length;
        /**
         * x of the first and last vertex in buffer coordinates. The reuse test uses them, and
         * updateData uses them for the overall x extent.
         */
        private float leftX;
        private float rightX;
        /**
         * Maps buffers built for an earlier detail window onto the current one. Every full rebuild
         * resets it to identity.
         */
        private final Transform2d transform;
        /**
         * The data set's x window at the last line rebuild, used only by detail models to measure
         * how far the window has since moved or zoomed.
         */
        private float centerNormData;
        private float widthNormData;
        private final boolean isDetail;
        /**
         * Point size in pixels, or 0 when the model hides points.
         */
        private float pointSize;
        /**
         * Copy of every point's coordinates from the last update, drawn as dots after undoing the
         * buffer transform.
         */
        private float[][] pointXYs;

        /**
         * The three buffers and the fixed-size scratch arrays are allocated once here. The arrays
         * are sized from the layout for the detail or overview area.
         */
        public LineModel(Ll3dByteBufferFactory factory, float lineWidthAbove, int maxPoints, int color,
            boolean isDetail) {
            if (factory == null) {
                throw new IllegalArgumentException();
            } // if the parameters were bad

            lineTop = new Ll3dBuffer(factory);
            lineMid = new Ll3dBuffer(factory);
            lineBottom = new Ll3dBuffer(factory);
            this.lineWidthAbove = lineWidthAbove;
            this.maxPoints = maxPoints;
            this.color = color;

            int maxBufferLength;
            if (isDetail) {
                maxBufferLength = layout.getMaxPointsForDetail();
            } // if
            else {
                maxBufferLength = layout.getMaxPointsForOverview();
            } // else

            lineMins = new float[maxBufferLength];
            lineMaxs = new float[maxBufferLength];

            lowPoints = new float[maxBufferLength * 2 * 2];
            midPoints = new float[maxBufferLength * 2 * 2];
            highPoints = new float[maxBufferLength * 2 * 2];

            transform = new Transform2d();

            this.isDetail = isDetail;
        } // LineModel()

        public float getMaxX() {
            return rightX;
        } // getMaxX()

        public float getMinX() {
            return leftX;
        } // getMinX()

        public int getLength() {
            return length;
        } // getLength()

        /**
         * Uploads all three buffers. ready becomes true only after the first upload, so draw skips
         * models that were never pushed.
         */
        public void pushToServer(Ll3dContext context) throws Ll3dContext.Ll3dException {
            lineTop.pushToServer(context);
            lineMid.pushToServer(context);
            lineBottom.pushToServer(context);
            
            ready = true;
        } // pushToServer()

        /**
         * True when a full binning pass put at least three points into one column. It starts true.
         * The detail reuse test rebuilds on a zoom-in of 2x or more only while this is true,
         * because only then has detail been lost.
         */
        private boolean mergedPoints = true;

        /**
         * Whether draw renders the strips. The points-only branch turns it off, and the
         * line-building branches set it from the model.
         */
        private boolean showingLines = true;

        private boolean ready = false;

        /**
         * Reused for every build of this model, so its large buffer is allocated once per
         * LineModel.
         */
        private final DataSetIterator dataIterator = new DataSetIterator();

        /**
         * Rebuilds this model's buffers from a data set. There are three paths: points only,
         * direct copy when points fit, and binning into columns. A detail model may instead keep
         * its old buffers and just change the transform.
         */
        public void update(LineChartUiModel.DataSet dataSet) {
            // The nested conditional picks the detail or overview point size when the model shows
            // points, and 0 otherwise. The value is used as a point size, not a line width.
            float lineWidth = uiModel.getShowPoints() ? isDetail ? layout.getDetailDataPointSize() : layout.getOverviewDataPointSize() : 0;

            pointSize = lineWidth;

            final int numPoints = dataSet.getNumPoints();

            if (lineWidth > 0) {
                // Point coordinates are copied fresh on each update so that the dots match the
                // current data even when the line buffers are reused.
                pointXYs = new float[numPoints][2];
                for (int i = 0; i < numPoints; i++) {
                    pointXYs[i][0] = dataSet.getPointX(i);
                    pointXYs[i][1] = dataSet.getPointY(i);
                } // for
            } // if should be drawing points

            // This branch runs while the model hides lines or there is a single point. The line
            // branches below set showingLines again from the model.
            if (!uiModel.getShowLines() || (numPoints == 1)) {
                // Drops at most one point at each end if it lies outside -1..1. For 10 points with
                // the first at x -1.2 and the last at 1.3, offset is 1, length is 8, and the
                // buffer holds 16 floats starting at point 1.
                int offset = 0;
                if (numPoints > 0 && dataSet.getPointX(0) < -1) {
                    offset = 1;
                } // if

                int length = numPoints - offset;
                if (numPoints > 0 && dataSet.getPointX(numPoints - 1) > 1) {
                    length -= 1;
                } // if

                float[] xyBuffer;

                xyBuffer = new float[length * 2];

                dataSet.fillBufferXYs(xyBuffer, offset);

                lineTop.setData(new float[0]);
                lineMid.setData(xyBuffer);
                lineBottom.setData(new float[0]);

                transform.setCenter(0, 0);
                transform.setScale(1, 1);

                this.offset = 0;
                this.length = numPoints;
                // The extent comes from the first and last x written. An empty buffer gives 0 for
                // both.
                leftX = xyBuffer.length >= 2 ? xyBuffer[0] : 0;
                rightX = xyBuffer.length >= 2 ? xyBuffer[xyBuffer.length - 2] : leftX;

                showingLines = false;
            } // if we are not showing lines for points, so just dump points into
            // a buffer as is
            else {
                if (numPoints < 2) {
                    // there aren't enough points to draw a line
                    lineTop.setData(new float[0]);
                    lineMid.setData(new float[0]);
                    lineBottom.setData(new float[0]);

                    // Equal edges make updateData report insufficient data when this is the only
                    // data set.
                    leftX = rightX = 0;

                    return;
                } // if there is not enough info to draw a line

                // Detail reuse: maps the last line buffers onto the new window. centerNormData
                // and widthNormData are written by both line building paths, so this compares
                // against the window of the last line build. A window half as wide gives a scale of 2,
                // for example an old width of 10 over a new width of 5.
                if (isDetail) {
                    final float newLeftXNormData = dataSet.getLeftX();
                    final float newRightXNormData = dataSet.getRightX();
                    final float newWidthNormData = newRightXNormData - newLeftXNormData;
                    final float newCenterNormData = newWidthNormData / 2.0f + newLeftXNormData;
                    transform.setCenter(convert.wNormDataToDetail(centerNormData - newCenterNormData),
                        0.0f);
                    transform.setScale(widthNormData / newWidthNormData, 1.0f);
                    // Reuse only while the old buffer edges, mapped by the new transform, still
                    // reach past both sides of -1..1, so no gap appears. For example, old edges -1
                    // and 1 under a scale of 2 map to -2 and 2.
                    if (transform.transformX(leftX) < -1 && transform.transformX(rightX) > 1) {
                        if (!mergedPoints || transform.getXScale() < 2) {
                            return;
                        }
                    }
                }

                // Direct-copy path. Each point becomes one column pair: the bottom strip goes from
                // y - w up to y, the middle strip is degenerate at y, and the top strip goes from
                // y + w down to y. The iterator already holds point 0, and each point is written
                // before hasNext is checked, so all numPoints points are written.
                if (numPoints < lineMins.length) {
                    // just dump each point into the buffer directly without merging into two
                    // points for top and bottom

                    dataIterator.setDataSet(dataSet);

                    int pointIndex = 0;
                    while (true) {
                        final int iX4 = pointIndex * 4;

                        final int index1X = iX4;
                        final int index1Y = iX4 + 1;
                        final int index2X = iX4 + 2;
                        final int index2Y = iX4 + 3;

                        float newX = dataIterator.getX();
                        float newY = dataIterator.getY();

                        lowPoints[index1X] = lowPoints[index2X] = newX;
                        lowPoints[index1Y] = newY - lineWidthAbove;
                        lowPoints[index2Y] = newY;

                        midPoints[index1X] = midPoints[index2X] = newX;
                        midPoints[index1Y] = newY;
                        midPoints[index2Y] = newY;

                        highPoints[index1X] = highPoints[index2X] = newX;
                        highPoints[index1Y] = newY + lineWidthAbove;
                        highPoints[index2Y] = newY;

                        if (!dataIterator.hasNext()) {
                            break;
                        } // if

                        dataIterator.next();
                        pointIndex++;
                    } // while

                    transform.setCenter(0, 0);
                    transform.setScale(1, 1);
                    if (isDetail) {
                        widthNormData = dataSet.getRightX() - dataSet.getLeftX();
                        centerNormData = (widthNormData / 2) + dataSet.getLeftX();
                    } // if
                    lineTop.setData(highPoints);
                    lineMid.setData(midPoints);
                    lineBottom.setData(lowPoints);
                    offset = 0;
                    length = numPoints;
                    leftX = lowPoints[0];
                    // After the loop, the iterator still holds the last point, so its x is the
                    // right edge.
                    rightX = dataIterator.getX();

                    showingLines = uiModel.getShowLines();

                    return;
                } // if what's coming is smaller than the cache, just dump it in

                // Columns tile -1..1. With maxPoints 200 each column is 0.01 wide, and column 0
                // covers -1 to -0.99 with its center at -0.995.
                final float barWidth = 2.0f / maxPoints;

                dataIterator.setDataSet(dataSet);
                int pointIndex = 0;
                // firstIndex counts leading columns that lie wholly before the data. lastIndex
                // marks the column where the data ran out and defaults to the last column.
                int firstIndex = 0;
                int lastIndex = lineMins.length - 1;
                mergedPoints = false;
                float prevX = dataIterator.getX();
                float prevY = dataIterator.getY();
                boolean hasNext = true;
                float newX = dataIterator.getX();
                float newY = dataIterator.getY();
                while (hasNext && pointIndex < lineMins.length) {
                    newX = dataIterator.getX();
                    newY = dataIterator.getY();
                    final float leftBarBorder = ((pointIndex) * barWidth) - 1;
                    final float centerBarBorder = leftBarBorder + (barWidth / 2);
                    final float rightBarBorder = leftBarBorder + barWidth;
                    float lineMin, lineMax;

                    // If this column's left edge has already passed the current point, the
                    // iterator advances by exactly one point.
                    if (leftBarBorder > newX) {
                        prevX = newX;
                        prevY = newY;
                        dataIterator.next();
                        newX = dataIterator.getX();
                        newY = dataIterator.getY();
                    } // if

                    if (rightBarBorder < newX) {
                        // The column ends before even the previous point, which happens before the
                        // first point is reached, so it is counted as leading empty space.
                        if (rightBarBorder < prevX) {
                        	firstIndex++;
                        }
                        // dataset has no data in this bar, so interpolate from last
                        // data point to next to determine what value should be established
                        else {
                            // Linear interpolation at the column center. With previous point (0,
                            // 0), next point (0.1, 1) and center 0.05, both min and max become
                            // 0.5.
                            final float dy = newY - prevY;
                            final float dx = newX - prevX;
                            final float xDiff = centerBarBorder - prevX;
                            lineMax = lineMin = prevY + (xDiff / dx * dy);

                            lineMins[pointIndex] = lineMin;
                            lineMaxs[pointIndex] = lineMax;
                        } // else
                    } // if
                    else {
                        boolean anyPointsInBar = false;
                        lineMin = newY;
                        lineMax = newY;

                        // collect the range of all points falling into this bar
                        do {
                            if (!dataIterator.hasNext()) {
                                hasNext = false;
                            	lastIndex = pointIndex;
                                break;
                            } // if no more points

                            prevX = newX;
                            prevY = newY;
                            dataIterator.next();
                            newX = dataIterator.getX();
                            newY = dataIterator.getY();

                            if (newX > rightBarBorder) {
                                break;
                            } // if

                            // multiple points fall on the same bar
                            if (anyPointsInBar) {
                                // This fires only when a third point lands in the same column,
                                // because the flag checked here is set by the second.
                                mergedPoints = true;
                            } // if
                            anyPointsInBar = true;

                            if (newY < lineMin) {
                                lineMin = newY;
                            } else if (newY > lineMax) {
                                lineMax = newY;
                            } // else
                        } while (true);

                        lineMins[pointIndex] = lineMin;
                        lineMaxs[pointIndex] = lineMax;
                    } // else

                    pointIndex++;
                } // looping over bars

                // Writes all columns. Each column's two vertices sit at its left edge x = i *
                // barWidth - 1, so columns outside firstIndex..lastIndex hold stale values, and
                // offset and length leave them out of the draw.
                for (int i = 0; i < lineMins.length; i++) {
                    int iX4 = i * 4;

                    final int index1X = iX4;
                    final int index1Y = iX4 + 1;
                    final int index2X = iX4 + 2;
                    final int index2Y = iX4 + 3;

                    newX = (i * barWidth) - 1;

                    lowPoints[index1X] = lowPoints[index2X] = newX;
                    lowPoints[index1Y] = lineMins[i] - lineWidthAbove;
                    lowPoints[index2Y] = lineMins[i];

                    midPoints[index1X] = midPoints[index2X] = newX;
                    midPoints[index1Y] = lineMins[i];
                    midPoints[index2Y] = lineMaxs[i];

                    highPoints[index1X] = highPoints[index2X] = newX;
                    highPoints[index1Y] = lineMaxs[i] + lineWidthAbove;
                    highPoints[index2Y] = lineMaxs[i];
                } // for

                leftX = lowPoints[0];
                // The last vertex's x is the last column's left edge, 1 - barWidth.
                rightX = lowPoints[lowPoints.length - 2];
                if (isDetail) {
                    final float newLeftXNormData = dataSet.getLeftX();
                    final float newRightXNormData = dataSet.getRightX();
                    widthNormData = newRightXNormData - newLeftXNormData;
                    centerNormData = (widthNormData / 2) + newLeftXNormData;
                }
                transform.setCenter(0, 0);
                transform.setScale(1, 1);

                lineTop.setData(highPoints);
                lineMid.setData(midPoints);
                lineBottom.setData(lowPoints);
                // For example, firstIndex 3 and lastIndex 150 draw 148 columns starting at column
                // 3.
                length = lastIndex - firstIndex + 1;
                offset = firstIndex;
                showingLines = uiModel.getShowLines();
            } // else merge points based on the number of points available for the
            // output device
        } // update()

        /**
         * Draws the middle strip untextured in the brightened color, then the top and bottom
         * strips with the glow texture in the base color, using defaultTextureCoords for v.
         * Requiring more than two vertices means at least two columns. Dots are drawn in the
         * detail area whenever points are shown, and in the overview only when lines are hidden.
         */
        public void draw(Ll3dContext context) throws Ll3dContext.Ll3dException {
            if (!ready) {
                return;
            }
        	
            final float a = ((color & 0xFF000000) >>> 24) / 255.0f;
            final float r = ((color & 0x00FF0000) >>> 16) / 255.0f;
            final float g = ((color & 0x0000FF00) >>> 8) / 255.0f;
            final float b = ((color & 0x000000FF) >>> 0) / 255.0f;

            context.pushMatrix();
            try {
                transform.applyTransform(context);

                float alphaGlow = MAX_GLOW_ALPHA;
                float rgbGlow = MAX_GLOW;
                context.setColor(r + rgbGlow, g + rgbGlow, b + rgbGlow, a * alphaGlow);

                final Ll3dBufferHandle topBufferHandle = lineTop.getHandle();
                final Ll3dBufferHandle midBufferHandle = lineMid.getHandle();
                final Ll3dBufferHandle bufferHandle = lineBottom.getHandle();

                int length2 = length * 2;
                int offset2 = offset * 2;

                if (showingLines && length2 > 2) {
                    context.bindVertices(midBufferHandle, 2, 5126, 0, 0);
                    context.drawArrays(5, offset2, length2);

                    context.enableFeature(3553);
                    context.enableArray(32888);
                    context.bindTextureCoordinates(defaultTextureCoords.getHandle(), 2, 5126, 0,
                        0);
                    context.bindTexture(lineTextureHandle);
                    context.setTextureEnvironmentMode(260);

                    context.setColor(r, g, b, a);

                    context.bindVertices(topBufferHandle, 2, 5126, 0, 0);
                    context.drawArrays(5, offset2, length2);

                    context.bindVertices(bufferHandle, 2, 5126, 0, 0);
                    context.drawArrays(5, offset2, length2);

                    context.disableArray(32888);
                    context.disableFeature(3553);
                } // if should draw lines

                if (pointSize > 0 && (!showingLines || isDetail)) {
                    float width;
                    if (isDetail) {
                        // The point size is stored in pixels and converted to the model's own area
                        // units so that dots keep a constant screen size.
                        width = convert.wScreenToDetail((int) pointSize);
                    } else {
                        width = convert.wScreenToOverview((int) pointSize);
                    } // else
                    float height;
                    if (isDetail) {
                        height = convert.hScreenToDetail((int) pointSize);
                    } else {
                        height = convert.hScreenToOverview((int) pointSize);
                    } // else
                    
                    // The point list holds current coordinates, so the buffer transform is undone.
                    transform.applyInverseTransform(context);
                    drawDataPoints(context, a, r, g, b, pointXYs, width, height);
                } // if should be drawing points
            } // try
            finally {
                context.popMatrix();
            } // finally
        } // draw()
    } // class LineModel

    /**
     * Walks a data set's points through a 14000-float window, which holds 7000 x,y pairs, and
     * refills it from the data set when the read position reaches the end. setDataSet loads the
     * first point, so getX and getY are valid right after it.
     */
    private final class DataSetIterator {
        private LineChartUiModel.DataSet dataSetIfAny = null;
        private int bufferStartIndex = 0;
        private int maxIndex;
        private int currentIndex;
        private final float[] dataBuffer = new float[14000];
        private float x;
        private float y;

        public void setDataSet(LineChartUiModel.DataSet dataSet) {
            dataSetIfAny = dataSet;
            currentIndex = bufferStartIndex = 0;
            maxIndex = dataSet.getNumPoints();

            dataSet.fillBufferXYs(dataBuffer, bufferStartIndex);
            next();
        } // setDataSet()

        public void next() {
            if (dataSetIfAny == null) {
                throw new IllegalStateException();
            }

            // When the read position reaches the window end, the start moves forward by 7000
            // points and the window is refilled. For example, currentIndex 7000 with start 0 gives
            // 14000, so reading restarts at slot 0 with point 7000.
            int bufferIndexX2 = (currentIndex - bufferStartIndex) * 2;
            if (bufferIndexX2 == dataBuffer.length) {
                bufferStartIndex += dataBuffer.length / 2;
                dataSetIfAny.fillBufferXYs(dataBuffer, bufferStartIndex);
                bufferIndexX2 = 0;
            } // if need to re-fill the buffer
            currentIndex++;

            x = dataBuffer[bufferIndexX2];

            y = dataBuffer[bufferIndexX2 + 1];
        } // next()

        public float getX() {
            return x;
        } // getX()

        public float getY() {
            return y;
        } // getY()

        /**
         * currentIndex counts points already read, so this is false once the last point is
         * current.
         */
        public boolean hasNext() {
            return currentIndex < maxIndex;
        } // hasNext()
    } // class DataSetIterator

    /**
     * Anything whose textures DisposalTracker can release.
     */
    private static interface Disposable {
        public void dispose();
    } // interface Disposable

    /**
     * Keeps every Label and ImageLabel, which register themselves when constructed. remove both
     * unlists and disposes an object, and dispose releases everything and empties the list.
     */
    private final class DisposalTracker {
        WlArrayList disposables = new WlArrayList(10);

        public void register(Disposable label) {
            disposables.add(label);
        } // register()

        public void remove(Disposable label) {
            disposables.remove(label);
            label.dispose();
        } // remove()

        public void dispose() {
            for (int i = 0; i < disposables.getSize(); i++) {
                ((Disposable) disposables.get(i)).dispose();
            } // for
            disposables.clear();
        } // dispose()
    } // class DisposalTracker

    /**
     * Three shared size tokens. Label.getFont compares against these instances by reference, so
     * any other instance falls back to the small font.
     */
    private static final class FontSize {
        public final static FontSize LARGE = new FontSize("large");
        public final static FontSize MEDIUM = new FontSize("medium");
        public final static FontSize SMALL = new FontSize("small");

        private final String name;

        public FontSize(String name) {
            if (name == null) {
                throw new IllegalArgumentException();
            } // if

            this.name = name;
        } // FontSize()

        public boolean equals(Object rhs) {
            return (rhs != null) && (rhs instanceof FontSize)
                && name.equals(((FontSize) rhs).name);
        } // equals()
    } // FontSize

    /**
     * Text rendered into a power-of-two texture and drawn on the unit rectangle. The transform's
     * center is the label position in screen pixels, and its scale is half the text size.
     * Justification shifts the quad by one half-width: LEFT puts the left edge at x, RIGHT puts
     * the right edge at x, and CENTER centers it.
     */
    private final class Label implements Disposable {
        public static final int CENTER = 0;

        public static final int RIGHT = -1;

        public static final int LEFT = 1;

        /**
         * Created on the first updateTexture, because a context is only available there.
         */
        private Ll3dTextureHandle handleIfSet;

        private Ll3dBuffer textureCoordinateBufferIfSet;

        private String currentValue = "";

        private int textColor;

        private final Transform2d transform = new Transform2d();

        private UaLlUiPlatform.Font fontOverride;

        /**
         * Newly rendered texture waiting for upload, or null once updateTexture has buffered it.
         */
        private Ll3dTexture textureIfChanged;

        private Ll3dTextureFactoryDrawable textureFactoryIfChanged;

        private boolean initialized = false;

        private UaLlUiPlatform.Font displayedFont;
        
        /**
         * Defaults to 0, which is CENTER.
         */
        private int justification;

        /**
         * Caps used by createTexture to shrink the font or truncate the text, and by getWidth and
         * getHeight.
         */
        private int maxHeight = Integer.MAX_VALUE;

        private int maxWidth = Integer.MAX_VALUE;

        /**
         * When true, draw moves labels that would cross the left or right screen edge back inside.
         */
        private boolean enforceBounds = true;
        
        private boolean isVisible = true;
        
        private FontSize fontSize;

        public Label(FontSize size) {
            if (size == null) {
                throw new IllegalArgumentException();
            } // if null isn't a valid value for the parameter

            fontSize = size;

            // Registration is what lets dispose and remove free this label's textures later. It
            // depends on labelTracker already existing when the label is constructed.
            labelTracker.register(this);
        } // Label()

        /**
         * Uploads the pending texture into this label's handle and then frees the CPU-side texture
         * and its factory. draw binds handleIfSet, so this has to run before a label is first
         * drawn.
         */
        public void updateTexture(Ll3dContext context) throws Ll3dContext.Ll3dException {
            if (handleIfSet == null) {
                handleIfSet = context.createTextureHandles(1)[0];
            } // if should create the texture handle

            if (textureIfChanged != null) {
                context.bufferTexture(handleIfSet, textureIfChanged);
                textureIfChanged.dispose();
                textureIfChanged = null;
                textureFactoryIfChanged.dispose();
                textureFactoryIfChanged = null;
            }
        } // updateTexture()

        public int getX() {
            return (int) transform.getX();
        } // getX()

        public int getY() {
            return (int) transform.getY();
        } // getY()

        public void translate(int x, int y) {
            transform.translate(x, y);
        } // translate()

        public void setPosition(int xCenterOnScreen, int yCenterOnScreen) {
            transform.setCenter(xCenterOnScreen, yCenterOnScreen);
        } // setPosition()

        /**
         * Half the text width in pixels, clamped to maxWidth. An 80-pixel text reports 40.
         */
        public int getWidth() {
            int width = (int) transform.getXScale();
            if (width > maxWidth) {
                width = maxWidth;
            }
            return width;
        } // getWidth()

        public int getHeight() {
            int height = (int) transform.getYScale();
            if (height > maxHeight) {
                height = maxHeight;
            }
            return height;
        } // getHeight()

        public UaLlUiPlatform.Font getDisplayedFont() {
            return displayedFont;
        } // getDisplayedFont()

        public int getJustification() {
            return justification;
        } // getJustification()

        public void setJustification(int justification) {
            this.justification = justification;
        } // setJustification()

        public void setLabel(String newValue, int textColor) {
            if (newValue == null) {
                // null isn't a valid input
                newValue = "";
            } // if

            // Re-rendering only on a text or color change keeps per-frame calls cheap.
            if (!newValue.equals(currentValue) || (textColor != this.textColor)) {
                this.textColor = textColor;
                currentValue = newValue;

                createTexture();
            } // if
        } // setLabel()

        public void setEnforceBounds(boolean enforce) {
            enforceBounds = enforce;
        }
        
        public void setIsVisible(boolean isVisible) {
            this.isVisible = isVisible;
        }
        
        public void setFontOverride(UaLlUiPlatform.Font override) {
            fontOverride = override;
            createTexture();
        } // setFontOverride()

        public void setFontSize(FontSize size) {
            fontSize = size;
            updateFont();
        } // setFontSize()

        /**
         * Always re-renders, because the caps can change the chosen font and truncation.
         */
        public void setMaxSize(int maxwidth, int maxheight) {
            maxWidth = maxwidth;
            maxHeight = maxheight;

            createTexture();
        } // setMaxSize()

        public void updateFont() {
            createTexture();
        } // updateFont()

        /**
         * Draws the text quad in screen-pixel space after optional edge clamping. A label with no
         * texture yet, or hidden, draws nothing.
         */
        public void draw(Ll3dContext context) throws Ll3dContext.Ll3dException {
            if (!initialized || !isVisible) {
                return;
            }

            int justification = this.justification;

            Transform2d transform = (Transform2d) this.transform.clone();

            if (enforceBounds) {
                int x = getX();
                int width = getWidth();

                // Left edge is x + (justification - 1) * halfWidth. A CENTER label at 10 with half
                // width 30 has its left edge at -20, so it is moved to x 0 and left-justified,
                // putting its left edge at 0.
                if (((justification - 1) * width) + x < 0) {
                    // left offscreen, fix to 0
                    transform.setCenter(0, getY());
                    justification = LEFT;
                } // if

                // wChartToScreen(2) is the full canvas width in pixels. The right edge is x +
                // (justification + 1) * halfWidth.
                int maxScreenWidth = convert.wChartToScreen(2);
                if (((justification + 1) * width) + x > maxScreenWidth) {
                    // right offscreen, fix to max width
                    transform.setCenter(maxScreenWidth, getY());
                    justification = RIGHT;
                } // if
            } // if

            context.enableFeature(3553);
            rectBackground.bind(context);
            context.enableArray(32888);
            // ImageLabel.draw loads its image scale into this same matrix slot, so it is reset to
            // identity before text is drawn, and the other slot is selected again afterwards.
            context.setActiveMatrix(5890);
            context.loadIdentityMatrix();
            context.setActiveMatrix(5888);
            textureCoordinateBufferIfSet.pushToServer(context);
            context.bindTextureCoordinates(textureCoordinateBufferIfSet.getHandle(), 2,
                5126, 0, 0);
            context.bindTexture(handleIfSet);
            context.setTextureEnvironmentMode(7681);

            context.pushMatrix();
            try {
                context.loadIdentityMatrix();
                // The inverse chart-to-screen transform makes pixel coordinates usable, so the
                // label's center and scale apply directly in pixels.
                convert.applyInverseChartToScreenTransform(context);
                context.applyTranslation(getWidth() * justification, 0, 0);

                transform.applyTransform(context);
                context.drawElements(5);
            } // try
            finally {
                context.popMatrix();
            } // finally

            context.disableArray(32888);
            context.disableFeature(3553);
        } // draw()

        /**
         * Frees only a texture not yet uploaded.
         */
        public void dispose() {
            if (textureIfChanged != null) {
                textureIfChanged.dispose();
                textureIfChanged = null;
                textureFactoryIfChanged.dispose();
                textureFactoryIfChanged = null;
            }
        } // dispose()

        /**
         * Renders the text. An override font is used as is. Otherwise the font shrinks to fit
         * maxHeight and the text is truncated to maxWidth. The text is drawn into the next
         * power-of-two surface, and texture coordinates cover only the text part.
         */
        private void createTexture() {
            int paddingX = layout.getLabelHorizontalPadding();
            int paddingY = layout.getLabelVerticalPadding();

            UaLlUiPlatform.Font font = getFont();

            UaLlUiPlatform.Font tempFontToUse = font;
            int textWidth, textHeight;
            if (fontOverride != null) {
                tempFontToUse = fontOverride;
                textHeight = tempFontToUse.getHeight() + 2 * paddingY;
                textWidth = tempFontToUse.getTextWidth(currentValue) + 2 * paddingX;
            } // if there is a font override
            else {
                textHeight = tempFontToUse.getHeight() + 2 * paddingY;
                if (textHeight > maxHeight) {
                    tempFontToUse =
                        tempFontToUse.deriveByHeight(maxHeight - (2 * paddingY));
                    textHeight = tempFontToUse.getHeight() + 2 * paddingY;
                } // if need to change the font to fit

                textWidth = tempFontToUse.getTextWidth(currentValue) + 2 * paddingX;
                if (textWidth > maxWidth) {
                    currentValue = UaTheme.truncateTextToFit(currentValue, tempFontToUse, maxWidth);
                    textWidth = maxWidth;
                }
            } // else

            displayedFont = tempFontToUse;

            // For example, 70 by 22 pixels of text with padding gives a 128 by 32 texture.
            int actualWidth = (int) UaNumberUtils.nextPowerOf2(textWidth);
            int actualHeight = (int) UaNumberUtils.nextPowerOf2(textHeight);

            Ll3dTextureFactoryDrawable textureFactory =
                canvas.createTextureFactoryDrawable(actualWidth, actualHeight);
            UaGraphicsContext drawable = textureFactory.getDrawable();

            drawable.setFont(tempFontToUse);
            drawable.setColor(textColor);
            drawable.drawText(currentValue, paddingX, paddingY, textAnchor);
            // The previous pending texture and factory are freed before being replaced, so
            // repeated setLabel calls in one frame do not leak.
            if (textureIfChanged != null) {
                textureIfChanged.dispose();
                textureFactoryIfChanged.dispose();
            }
            textureIfChanged = textureFactory.createTexture();
            textureFactoryIfChanged = textureFactory;

            // calculate texture offsets to ignore filtered bits along edges
            float textStartX = 0;
            float textStartY = 0;
            // Half a texel is trimmed so filtering does not pull in empty texels. For a width of
            // 70 in 128, the edge is 69.5 / 128 ≈ 0.543.
            float textEndX = (textWidth - 0.5f) / actualWidth;
            float textEndY = (textHeight - 0.5f) / actualHeight;

            if (textureCoordinateBufferIfSet == null) {
                textureCoordinateBufferIfSet = new Ll3dBuffer(canvas.getByteBufferFactory());
            }
            textureCoordinateBufferIfSet.setData(new float[]{textStartX, textStartY, // bottom-left vertex
                textStartX, textEndY, // top-left vertex
                textEndX, textEndY, // top-right vertex
                textEndX, textStartY}); // bottom-right vertex

            // Scale is half the text size because the quad spans -1..1, so the drawn quad is
            // exactly textWidth by textHeight pixels.
            transform.setScale(textWidth / 2.0f, textHeight / 2.0f);

            initialized = true;
        } // createTexture()

        private UaLlUiPlatform.Font getFont() {
            return fontSize == FontSize.LARGE ? largeFont : (fontSize == FontSize.MEDIUM ? mediumFont : smallFont);
        } // getFont()
    } // class Label

    /**
     * One colored dot in the chart key. Its pixel center and size are converted to chart units and
     * drawn with the shared data-point image.
     */
    private final class KeyColorView {
        private int color;
        private boolean isVisible;
        private int centerX;
        private int centerY;
        private int pointSize;

        public KeyColorView(int initialColor) {
            setColor(initialColor);
        } // KeyColorView()

        /**
         * Only stores the color. draw unpacks it on every call.
         */
        public void setColor(int color) {
            this.color = color;
        } // setColor()

        public void setPointSize(int pointSize) {
            this.pointSize = pointSize;
        } // setPointSize()

        public void setPosition(int centerX, int centerY) {
            this.centerX = centerX;
            this.centerY = centerY;
        } // setPosition()

        public void setIsVisible(boolean isVisible) {
            this.isVisible = isVisible;
        } // setIsVisible()

        public void draw(Ll3dContext context) throws Ll3dContext.Ll3dException {
            if (isVisible) {
                context.pushMatrix();
                try {
                    final float a = ((color & 0xFF000000) >>> 24) / 255.0f;
                    final float r = ((color & 0x00FF0000) >>> 16) / 255.0f;
                    final float g = ((color & 0x0000FF00) >>> 8) / 255.0f;
                    final float b = ((color & 0x000000FF) >>> 0) / 255.0f;

                    final float width = convert.wScreenToChart(pointSize);
                    final float height = convert.hScreenToChart(pointSize);
                    final float centerXChart = convert.xScreenToChart(centerX);
                    final float centerYChart = convert.yScreenToChart(centerY);
                    final float[][] pointXYs = new float[][]{{centerXChart, centerYChart}};
                    drawDataPoints(context, a, r, g, b, pointXYs, width, height);
                } // try
                finally {
                    context.popMatrix();
                } // finally
            } // if should be drawing
        } // draw()

        public void dispose() {
        } // dispose()
    } // class KeyColorView

    /**
     * ARGB color source for every part of the chart. Callers index getLineColors by data-set
     * index.
     */
    public interface Colors {
        public int getBackgroundColor();

        public int getHairlineAreaBackgroundColor();

        public int getHairlineAreaBorderColor();

        public int getDetailAreaTopBackgroundColor();

        public int getDetailAreaBottomBackgroundColor();

        public int getDetailAreaBorderColor();

        public int getOverviewBackgroundColor();

        public int getOverviewBorderColor();

        public int getDetailInOverviewBackgroundColor();

        public int getDetailInOverviewBorderColor();

        public int getKeyBackgroundColor();

        public int getKeyBorderColor();

        public int getKeyLabelTextColor();

        public int getDarkTextColor();

        public int getLightTextColor();

        public int getHairlineTextColor();

        public int getErrorTextColor();

        public int getZeroLineColor();

        public int getYLineColor();

        public int getTrapezoidTopColor();

        public int getTrapezoidBottomColor();

        public int getHairlineColor();

        public int[] getLineColors(int numColors);
    } // Colors

    /**
     * Turns input into hairline drags or moves of the detail window. Both scroll trackers wrap the
     * same shared state, so a detail-area drag, measured in detail x, and an overview drag,
     * measured in overview x, move the same window. The hairline always gets first claim on
     * single-pointer events.
     */
    private final class InputListener implements UaInputMechanism.FiveWayNavInputListener,
        UaInputMechanism.KeyInputListener, UaInputMechanism.TouchInputListener {
        /**
         * Each navigation step moves the window center by 0.05. An amountRight of 2 moves it by
         * 0.1.
         */
        private static final float SCROLL_SPEED = 0.05f;
        private final ScrollTracker detailInOverviewScroll;
        private final ScrollTracker detailScroll;
        private final OneDimensionalViewAreaState scrollState;

        private boolean overviewAreaPinchActive = false;
        private boolean detailAreaPinchActive = false;
        private boolean detailAreaDragActive = false;
        private boolean overviewAreaDragActive = false;

        public InputListener(OneDimensionalViewAreaState detailInOverviewPinchAndScrollState,
            HairlineView hairlineView, Ll3dCanvas canvas,
            CoordinateConverter convert) {
            if ((detailInOverviewPinchAndScrollState == null) || (hairlineView == null)
                || (canvas == null) || (convert == null)) {
                throw new IllegalArgumentException();
            } // if the parameters were bad

            detailInOverviewScroll = new PanelScrollTracker(detailInOverviewPinchAndScrollState);
            detailScroll = new DataScrollTracker(detailInOverviewPinchAndScrollState);
            scrollState = detailInOverviewPinchAndScrollState;
        } // InputListener()

        public void handleKeyDown(UaInputUtils.KeyCode key) {
            // nothing
        } // handleKeyDown()

        public void handleKeyUp(UaInputUtils.KeyCode key) {
            // nothing
        } // handleKeyUp()

        /**
         * The y flip makes y grow upwards. The existing case comments name each type, and types
         * not listed are ignored.
         */
        public void handleTouchEvent(int touchEventType, int newX, int newY,
            long timeMillis) {
            // flip the y axis so that it grows upwards like the chart coordinates
            newY = convert.hChartToScreen(2) - newY;

            switch (touchEventType) {
                case 8: { // pinch end
                    endPinch(timeMillis);
                    break;
                }
                case 0: { // cancel
                    canceled(timeMillis);
                    break;
                }
                case 1: { // pointer down
                    pointerDown(newX, newY, timeMillis);
                    break;
                }
                case 2: { // pointer up
                    pointerUp(newX, newY, timeMillis);
                    break;
                }
                case 3: { // pointer moved
                    pointerMoved(newX, newY, timeMillis);
                    break;
                }
                case 5: { // clicked
                    uiModel.handleSelection();
                    break;
                }
            } // switch
        } // handleTouchEvent()

        /**
         * Flips both pointers' y, handles pinch start, change and end, and then always passes the
         * first pointer through the single-pointer handler with its raw y, which flips it there.
         * On a pinch end, endPinch therefore runs twice, and the second call finds the pinch flags
         * already cleared.
         */
        public void handleTouchEvent(int touchEventType, int x1, int inY1, int x2, int inY2,
            long timeMillis) {
            final int canvasHeight = convert.hChartToScreen(2);
            final int y1 = canvasHeight - inY1;
            final int y2 = canvasHeight - inY2;
            switch (touchEventType) {
                case 8: {
                    endPinch(timeMillis);
                    break;
                } // pinch end
                case 6: {
                    startPinch(x1, y1, x2, y2, timeMillis);
                    break;
                } // pinch start

                case 7: {
                    pinchChanged(x1, y1, x2, y2, timeMillis);
                    break;
                } // pinch changed
            } // switch on whether this is a pinch start or pinch end

            handleTouchEvent(touchEventType, x1, inY1, timeMillis);
        } // handleTouchEvent()

        /**
         * Reads the animated center at this moment so the step starts from where the window
         * currently appears.
         */
        public void handleNavigation(int amountDown, int amountRight) {
            long timeMillis = System.currentTimeMillis();
            float hairlinePositionDetail = scrollState.getCenter(timeMillis);
            scrollState.setCenter(hairlinePositionDetail + (amountRight * SCROLL_SPEED));
        } // handleNavigation()

        public void handleSelection() {
            uiModel.handleSelection();
        } // handleSelection()

        /**
         * True while any area gesture or a hairline drag is active. HairlineView.updateScrolling
         * uses this to decide whether to place the hairline freely.
         */
        public boolean getDragActive() {
            return detailAreaDragActive || detailAreaPinchActive || overviewAreaDragActive
                || overviewAreaPinchActive || hairlineView.getDragActive();
        } // getDragActive()

        /**
         * A pinch that starts during a drag turns that drag into a pinch in the same area. During
         * a hairline drag the pinch is ignored and no render is requested. Otherwise the first
         * pointer's position chooses the area.
         */
        private void startPinch(int screenCoordinateX1, int screenCoordinateY1,
            int screenCoordinateX2, int screenCoordinateY2, long timeMillis) {
            if (detailAreaDragActive) {
                detailAreaPinchActive = true;
                detailAreaDragActive = false;
                float detailDataX1 = convert.xScreenToDetail(screenCoordinateX1);
                float detailDataX2 = convert.xScreenToDetail(screenCoordinateX2);
                detailScroll.startPinch(timeMillis, detailDataX1, detailDataX2);
            } // if interrupting a drag in the detail area

            else if (overviewAreaDragActive) {
                overviewAreaPinchActive = true;
                overviewAreaDragActive = false;
                float overviewDataX1 = convert.xScreenToOverviewData(screenCoordinateX1);
                float overviewDataX2 = convert.xScreenToOverviewData(screenCoordinateX2);
                detailInOverviewScroll.startPinch(timeMillis, overviewDataX1, overviewDataX2);
            } // else if it's the overview area

            else if (hairlineView.getDragActive()) {
                // dragging the hairline
                return;
            } else {
                if (isInDetailArea(screenCoordinateX1, screenCoordinateY1)) {
                    // pinch in detail area
                    detailAreaPinchActive = true;
                    float detailDataX1 = convert.xScreenToDetail(screenCoordinateX1);
                    float detailDataX2 = convert.xScreenToDetail(screenCoordinateX2);
                    detailScroll.startPinch(timeMillis, detailDataX1, detailDataX2);
                } // if the pinch is basically in the detail area
                else if (isInOverviewArea(screenCoordinateX1, screenCoordinateY1)) {
                    // pinch in overview area
                    overviewAreaPinchActive = true;
                    float overviewDataX1 = convert.xScreenToOverviewData(screenCoordinateX1);
                    float overviewDataX2 = convert.xScreenToOverviewData(screenCoordinateX2);
                    detailInOverviewScroll.startPinch(timeMillis, overviewDataX1, overviewDataX2);
                } // else if it's the overview area
            } // else

            canvas.requestRender();
        } // startPinch()

        private void pinchChanged(int screenCoordinateX1, int screenCoordinateY1,
            int screenCoordinateX2, int screenCoordinateY2, long timeMillis) {
            if (detailAreaPinchActive) {
                float detailDataX1 = convert.xScreenToDetail(screenCoordinateX1);
                float detailDataX2 = convert.xScreenToDetail(screenCoordinateX2);
                detailScroll.pinchChanged(timeMillis, detailDataX1, detailDataX2);
            } // if pinching in the detail area
            else if (overviewAreaPinchActive) {
                float overviewDataX1 = convert.xScreenToOverviewData(screenCoordinateX1);
                float overviewDataX2 = convert.xScreenToOverviewData(screenCoordinateX2);
                detailInOverviewScroll.pinchChanged(timeMillis, overviewDataX1, overviewDataX2);
            } // else if it's the overview area

            canvas.requestRender();
        } // pinchChanged()

        /**
         * Ending a pinch leaves that area in drag mode, so the remaining finger keeps scrolling.
         */
        private void endPinch(long timeMillis) {
            if (detailAreaPinchActive) {
                detailScroll.endPinch(timeMillis);
                detailAreaPinchActive = false;
                detailAreaDragActive = true;
            } // if pinching in the detail area

            if (overviewAreaPinchActive) {
                detailInOverviewScroll.endPinch(timeMillis);
                overviewAreaPinchActive = false;
                overviewAreaDragActive = true;
            } // if pinching in the overview area
            canvas.requestRender();
        } // endPinch()

        /**
         * Ends the single active gesture, checked in order: pinches, then drags, then the
         * hairline. A cancelled pinch clears both its pinch and drag flags.
         */
        private void canceled(long timeMillis) {
            if (detailAreaPinchActive) {
                detailScroll.endPinch(timeMillis);
                detailAreaPinchActive = detailAreaDragActive = false;
            } // if pinching in the detail area
            else if (overviewAreaPinchActive) {
                detailInOverviewScroll.endPinch(timeMillis);
                overviewAreaPinchActive = overviewAreaDragActive = false;
            } // if pinching in the overview area
            else if (detailAreaDragActive) {
                // drag in detail area
                detailScroll.endDrag(timeMillis);
                detailAreaDragActive = false;
            } // if dragging in the detail area
            else if (overviewAreaDragActive) {
                // drag in overview area
                detailInOverviewScroll.endDrag(timeMillis);
                overviewAreaDragActive = false;
            } // if dragging in the overview area
            else if (hairlineView.getDragActive()) {
                hairlineView.pointerUp(timeMillis, 0, 0);
            } // if dragging the hairline

            canvas.requestRender();
        } // canceled()

        /**
         * The hairline is tried first. Otherwise the pointer starts a drag in whichever area
         * contains it, and a pointer outside both areas only requests a render.
         */
        private void pointerDown(int screenX, int screenY, long timeMillis) {
            if (hairlineView.pointerDown(timeMillis, screenX, screenY)) {
                canvas.requestRender();
                return;
            } // if dragging the hairline

            final float detailDataX = convert.xScreenToDetail(screenX);
            if (isInDetailArea(screenX, screenY)) {
                // drag in detail area
                detailScroll.dragChanged(timeMillis, detailDataX);
                detailAreaDragActive = true;
            } // if it's the detail area
            else if (isInOverviewArea(screenX, screenY)) {
                // drag in overview area
                final float overviewDataX = convert.xScreenToOverviewData(screenX);
                detailInOverviewScroll.dragChanged(timeMillis, overviewDataX);
                overviewAreaDragActive = true;
            } // if it's the overview area
            canvas.requestRender();
        } // pointerDown()

        /**
         * If no drag is active, a move is treated as a fresh press, so a finger sliding into an
         * area starts dragging there.
         */
        private void pointerMoved(int screenX, int screenY, long timeMillis) {
            if (hairlineView.pointerMoved(timeMillis, screenX, screenY)) {
                canvas.requestRender();
                return;
            } // if dragging the hairline

            if (detailAreaDragActive) {
                // currently being dragged in detail area
                final float detailDataX = convert.xScreenToDetail(screenX);
                detailScroll.dragChanged(timeMillis, detailDataX);
            } // if being dragged in the detail area
            else if (overviewAreaDragActive) {
                // currently being dragged in overview area
                final float overviewDataX = convert.xScreenToOverviewData(screenX);
                detailInOverviewScroll.dragChanged(timeMillis, overviewDataX);
            } // if being dragged in the overview area
            else {
                // no drag active yet, treat as the start of one
                pointerDown(screenX, screenY, timeMillis);
            } // if not actually being dragged
            canvas.requestRender();
        } // pointerMoved()

        private void pointerUp(int screenX, int screenY, long timeMillis) {
            if (hairlineView.pointerUp(timeMillis, screenX, screenY)) {
                canvas.requestRender();
                return;
            } // if dragging the hairline

            if (detailAreaDragActive) {
                // drag in detail area
                detailScroll.endDrag(timeMillis);
                detailAreaDragActive = false;
            } // if was dragging in the detail area
            else if (overviewAreaDragActive) {
                // drag in overview area
                detailInOverviewScroll.endDrag(timeMillis);
                overviewAreaDragActive = false;
            } // if was dragging originating from overview area

            canvas.requestRender();
        } // pointerUp()

        /**
         * Inside means strictly inside -1..1 on both overview axes, so points exactly on the
         * border are outside.
         */
        private boolean isInOverviewArea(int screenX, int screenY) {
            float detailDataX = convert.xScreenToOverview(screenX);
            float detailDataY = convert.yScreenToOverview(screenY);

            return detailDataX < 1.0f && detailDataX > -1.0f && detailDataY < 1.0f
                && detailDataY > -1.0f;
        } // isInOverviewArea()

        private boolean isInDetailArea(int screenX, int screenY) {
            float detailDataX = convert.xScreenToDetail(screenX);
            float detailDataY = convert.yScreenToDetail(screenY);

            return detailDataX < 1.0f && detailDataX > -1.0f && detailDataY < 1.0f
                && detailDataY > -1.0f;
        } // isInDetailArea()
    } // class InputListener

    /**
     * Supplies sizes, counts and the detail and overview transforms, and recomputes them in
     * sizeChanged. updateDetailYAxisValueLabelPositions changes the detail transform through the
     * object this returns.
     */
    public interface Layout {
        public int getOverviewDataPointSize();

        public float getHairlineLabelOffset();

        public float getHairlineOffset();

        public float getHairlinePanelHeight();

        public float getMinHairlinePanelWidth();

        public float getHairlineWidthChangeThreshold();

        public int getNumOverviewXLabels();

        public int getDimLabelVerticalPadding();

        public Transform2d getDetailToChartTransform();

        public int getNumDetailXLabels();

        public int getNumDetailYLabels();

        public int getSmallFontHeight();

        public int getMaxNumChartKeyRows();

        public int getMaxLabelsPerChartKeyRow();

        public int getMaxPointsForDetail();

        public int getMaxPointsForOverview();

        public int getMediumFontHeight();

        public int getLabelHorizontalPadding();

        public int getLabelVerticalPadding();

        public float getChartKeyHeight();

        public float getDetailXAxisValueLabelLocation();

        public float getDetailYAxisValueLabelLocation();

        public int getLargeFontHeight();

        public float getChartKeyWidth();

        public float getOverviewXAxisLabelLocation();

        public Vector2d getYAxisLabelTranslation();

        public Vector2d getXAxisLabelTranslation();

        public float getOverviewLineWidthPositive();

        public float getOverviewLineWidthNegative();

        public float getDetailLineWidthPositive();

        public float getDetailLineWidthNegative();

        public Transform2d getOverviewToChartTransform();

        public void sizeChanged(int newWidth, int newHeight);

        public int getHairlineTrackWidth();

        public int getHairlineDataPointSize();

        public int getDetailDataPointSize();

        /**
         * Immutable x,y pair used for axis label offsets in detail units.
         */
        public final static class Vector2d {
            private final float x;
            private final float y;

            public Vector2d(float x, float y) {
                this.x = x;
                this.y = y;
            } // Vector2d()

            public float getY() {
                return y;
            } // getY()

            public float getX() {
                return x;
            } // getX()
        } // class Vector2d
    } // interface Layout

    /**
     * Registers the one listener for each input kind the canvas reports.
     */
    private void setInputListeners(final InputListener listener) {
        if (canvas.getHasFiveWayInput()) {
            canvas.setFiveWayListener(listener);
        } // if

        if (canvas.getHasTouchInput()) {
            canvas.setTouchListener(listener);
        } // if

        if (canvas.getHasKeyInput()) {
            canvas.setKeyListener(listener);
        } // if
    } // setInputListeners()

    private final CoordinateConverter convert;

    /**
     * Converts between screen pixels, chart space spanning the canvas, detail and overview space
     * through the layout transforms, key space through keyToChartTransform, and the detail window
     * inside the overview through the model's data-to-detail inverse. Results in pixels are
     * truncated to int.
     */
    private final class CoordinateConverter {
        private final Transform2d chartToScreenTransform = new Transform2d();

        /**
         * Center and scale are both half the canvas size. The code elsewhere treats
         * hChartToScreen(2) and wChartToScreen(2) as the full canvas height and width.
         */
        private void setChartToScreenTransform(int chartToScreenXScale, int chartToScreenYScale) {
            chartToScreenTransform.setCenter(chartToScreenXScale, chartToScreenYScale);
            chartToScreenTransform.setScale(chartToScreenXScale, chartToScreenYScale);
        } // setChartToScreenTransform()

        public void applyInverseChartToScreenTransform(Ll3dContext context) throws Ll3dContext.Ll3dException {
            chartToScreenTransform.applyInverseTransform(context);
        } // applyInverseChartToScreenTransform()

        /**
         * LineModel uses this to turn a shift of the data window center into a detail-space offset
         * for buffer reuse.
         */
        private float wNormDataToDetail(float normData) {
            return uiModel.getDataToDetailTransform().transformW(normData);
        } // wNormDataToDetail()

        private int wKeyToScreen(float keyW) {
            float chartW = keyToChartTransform.transformW(keyW);
            float screenW = chartToScreenTransform.transformW(chartW);

            return (int) screenW;
        } // wKeyToScreen()

        private float xScreenToChart(int screenX) {
            float chartX = chartToScreenTransform.inverseTransformX(screenX);
            return chartX;
        }

        private float yScreenToChart(int screenY) {
            float chartY = chartToScreenTransform.inverseTransformY(screenY);
            return chartY;
        }

        private float wScreenToChart(int screenW) {
            float chartW = chartToScreenTransform.inverseTransformW(screenW);
            return chartW;
        }

        private float hScreenToChart(int screenH) {
            float chartH = chartToScreenTransform.inverseTransformH(screenH);
            return chartH;
        }

        private int yChartToScreen(float chartY) {
            float screenY = chartToScreenTransform.transformY(chartY);
            return (int) screenY;
        } // yChartToScreen()

        private int xChartToScreen(float chartX) {
            float screenX = chartToScreenTransform.transformX(chartX);

            return (int) screenX;
        } // xChartToScreen()

        private int hChartToScreen(float chartH) {
            float screenH = chartToScreenTransform.transformH(chartH);

            return (int) screenH;
        } // hChartToScreen()

        private int wChartToScreen(float chartW) {
            float screenW = chartToScreenTransform.transformW(chartW);

            return (int) screenW;
        } // wChartToScreen()

        /**
         * Same computation as xScreenToOverview. Input handling uses this name for drag and pinch
         * positions.
         */
        private float xScreenToOverviewData(int screenX) {
            final float chartX = chartToScreenTransform.inverseTransformX(screenX);

            float overviewX = layout.getOverviewToChartTransform().inverseTransformX(chartX);

            return overviewX;
        } // xScreenToOverviewData()

        private float xScreenToDetail(int screenX) {
            final float chartX = chartToScreenTransform.inverseTransformX(screenX);

            float detailX = layout.getDetailToChartTransform().inverseTransformX(chartX);

            return detailX;
        } // xScreenToDetail()

        private float yScreenToDetail(int screenY) {
            final float chartY = chartToScreenTransform.inverseTransformY(screenY);

            float detailY = layout.getDetailToChartTransform().inverseTransformY(chartY);

            return detailY;
        } // yScreenToDetail()

        private float wScreenToDetail(int screenW) {
            final float chartW = chartToScreenTransform.inverseTransformW(screenW);

            float detailW = layout.getDetailToChartTransform().inverseTransformW(chartW);

            return detailW;
        } // wScreenToDetail()

        private float hScreenToDetail(int screenH) {
            final float chartH = chartToScreenTransform.inverseTransformH(screenH);

            float detailH = layout.getDetailToChartTransform().inverseTransformH(chartH);

            return detailH;
        } // hScreenToDetail()

        private float xScreenToOverview(int screenX) {
            final float chartX = chartToScreenTransform.inverseTransformX(screenX);

            float overviewX = layout.getOverviewToChartTransform().inverseTransformX(chartX);

            return overviewX;
        } // xScreenToOverview()

        private float yScreenToOverview(int screenY) {
            final float chartY = chartToScreenTransform.inverseTransformY(screenY);

            float overviewY = layout.getOverviewToChartTransform().inverseTransformY(chartY);

            return overviewY;
        } // yScreenToOverview()

        private float hScreenToOverview(int screenH) {
            final float chartH = chartToScreenTransform.inverseTransformH(screenH);

            float overviewH = layout.getOverviewToChartTransform().inverseTransformH(chartH);

            return overviewH;
        } // hScreenToOverview()

        private float wScreenToOverview(int screenW) {
            final float chartW = chartToScreenTransform.inverseTransformW(screenW);

            float overviewW = layout.getOverviewToChartTransform().inverseTransformW(chartW);

            return overviewW;
        } // wScreenToOverview()

        private int xOverviewToScreen(float overviewX) {
            final float chartX = layout.getOverviewToChartTransform().transformX(overviewX);

            float screenX = chartToScreenTransform.transformX(chartX);

            return (int) screenX;
        } // xOverviewToScreen()

        private int hOverviewToScreen(float overviewH) {
            final float chartH = layout.getOverviewToChartTransform().transformH(overviewH);

            float screenH = chartToScreenTransform.transformH(chartH);

            return (int) screenH;
        } // hOverviewToScreen()

        private int wOverviewToScreen(float overviewW) {
            final float chartW = layout.getOverviewToChartTransform().transformW(overviewW);

            float screenW = chartToScreenTransform.transformW(chartW);

            return (int) screenW;
        } // wOverviewToScreen()

        private int xDetailToScreen(float detailX) {
            final float chartX = layout.getDetailToChartTransform().transformX(detailX);

            float screenX = chartToScreenTransform.transformX(chartX);

            return (int) screenX;
        } // xDetailToScreen()

        private int xKeyToScreen(float keyX) {
            final float chartX = keyToChartTransform.transformX(keyX);

            float screenX = chartToScreenTransform.transformX(chartX);

            return (int) screenX;
        } // xKeyToScreen()

        private int yOverviewToScreen(float overviewY) {
            final float chartY = layout.getOverviewToChartTransform().transformY(overviewY);

            float screenY = chartToScreenTransform.transformY(chartY);

            return (int) screenY;
        } // yOverviewToScreen()

        private int yDetailToScreen(float detailY) {
            final float chartY = layout.getDetailToChartTransform().transformY(detailY);

            float screenY = chartToScreenTransform.transformY(chartY);

            return (int) screenY;
        } // yDetailToScreen()

        private int yKeyToScreen(float keyY) {
            final float chartY = keyToChartTransform.transformY(keyY);

            float screenY = chartToScreenTransform.transformY(chartY);

            return (int) screenY;
        } // yKeyToScreen()

        private int wDetailToScreen(float detailW) {
            final float chartW = layout.getDetailToChartTransform().transformW(detailW);

            float screenW = chartToScreenTransform.transformW(chartW);

            return (int) screenW;
        } // wDetailToScreen()

        private int hDetailToScreen(float detailH) {
            final float chartH = layout.getDetailToChartTransform().transformH(detailH);

            float screenH = chartToScreenTransform.transformH(chartH);

            return (int) screenH;
        } // hDetailToScreen()

        private float xDetailToChart(float detailX) {
            return layout.getDetailToChartTransform().transformX(detailX);
        }

        private float yDetailToChart(float detailY) {
            return layout.getDetailToChartTransform().transformY(detailY);
        }

        /**
         * Maps detail-window coordinates back through the model's data-to-detail transform into
         * overview space and then into chart space. updateTrapezoid and the slider edge checks use
         * it for the window's edges at ±1.
         */
        private float xDetailInOverviewToChart(float detailInOverviewX) {
            float overviewX =
                uiModel.getDataToDetailTransform().inverseTransformX(detailInOverviewX);
            float chartX = layout.getOverviewToChartTransform().transformX(overviewX);

            return chartX;
        } // xDetailInOverviewToChart()

        private float yDetailInOverviewToChart(float detailInOverviewY) {
            float overviewY =
                uiModel.getDataToDetailTransform().inverseTransformY(detailInOverviewY);
            float chartY = layout.getOverviewToChartTransform().transformY(overviewY);

            return chartY;
        } // yDetailInOverviewToChart()

        private int wDetailInOverviewToScreen(float detailInOverviewW) {
            float overviewW =
                uiModel.getDataToDetailTransform().inverseTransformW(detailInOverviewW);
            float chartW = layout.getOverviewToChartTransform().transformW(overviewW);
            float screenW = chartToScreenTransform.transformW(chartW);

            return (int) screenW;
        } // wDetailInOverviewToScreen()

        private int hDetailInOverviewToScreen(float detailInOverviewH) {
            float overviewH =
                uiModel.getDataToDetailTransform().inverseTransformH(detailInOverviewH);
            float chartH = layout.getOverviewToChartTransform().transformH(overviewH);
            float screenH = chartToScreenTransform.transformH(chartH);

            return (int) screenH;
        } // hDetailInOverviewToScreen()
    } // class CoordinateConverter

    /**
     * Declared before the Label fields further down. Field initializers run in text order, so the
     * tracker exists when those labels register.
     */
    private final DisposalTracker labelTracker = new DisposalTracker();

    /**
     * Anchor passed to drawText, loaded from the platform in sizeChanged. It is 0 until then.
     */
    private int textAnchor;

    /**
     * Texture factories behind the nine-sliced images, kept so disposeDrawables can free them on
     * resize and on dispose.
     */
    private Ll3dTextureFactoryDrawable overviewBkgndDrawable;

    private Ll3dTextureFactoryDrawable windowSliderDrawable;

    private Ll3dTextureFactoryDrawable hairlineDrawable;

    private Ll3dTextureFactoryDrawable hairlineBkgndDrawable;

    private final Ll3dCanvas canvas;

    private final Ll3dModel rectBorder;

    private final Ll3dModel rectBackground;

    private final Ll3dModel trapezoidModel;

    private final Ll3dBuffer defaultTextureCoords;

    private static final byte[] GLOW_TEXTURE_UPPER_LUMINANCE = new byte[8];

    private static final byte[] GLOW_TEXTURE_UPPER_ALPHA =
        {0x00, (byte) 0x81, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,};

    /**
     * Interleaving the doubled luminance bytes with the doubled alpha bytes gives 32 bytes: each
     * luminance and alpha pair appears twice in a row, making 16 two-byte entries. init uploads
     * them as the line glow texture.
     */
    private static final byte[] GLOW_TEXTURE_UPPER =
        interleaveArrays(interleaveArrays(LineChartView.GLOW_TEXTURE_UPPER_LUMINANCE, LineChartView.GLOW_TEXTURE_UPPER_LUMINANCE),
            interleaveArrays(LineChartView.GLOW_TEXTURE_UPPER_ALPHA, LineChartView.GLOW_TEXTURE_UPPER_ALPHA));

    /**
     * Holds lineVertices, the unit segment drawLine scales.
     */
    private final Ll3dBuffer lineBuffer;

    /**
     * Image drawn for every data point and key dot, tinted by the vertex colors that
     * drawDataPoints sets.
     */
    private final ImageLabel pointLabel;

    private final LineChartUiModel uiModel;

    private final Layout layout = new DefaultLineChartLayout();

    private final InputListener listener;

    /**
     * Places the chart key in chart space. It is set in updateKeyLabelPositions and read by the
     * key-to-screen conversions.
     */
    private final Transform2d keyToChartTransform = new Transform2d();

    private final HairlineView hairlineView;

    /**
     * Both flags start true so the first draw builds every model and label. dataChanged stays true
     * when updateData stops on an error, so the next frame tries again.
     */
    private boolean dataChanged = true;

    private boolean detailDataChanged = true;

    /**
     * While set, draw shows only the background and this text.
     */
    private Label errorIfAny;

    private Ll3d9SlicedRectangle hairlineBackground;

    private Ll3d9SlicedRectangle detailInOverviewPanel;

    private Ll3d9SlicedRectangle hairline;

    private Ll3d9SlicedRectangle overviewBackground;

    /**
     * Glow texture handle created in init. The overview draw also binds it before drawing the
     * window slider panel.
     */
    private Ll3dTextureHandle lineTextureHandle;

    /**
     * Center and width of the detail window in the overview. Both input scroll trackers write it,
     * and updateScrolling reads it every frame.
     */
    private final OneDimensionalViewAreaState detailInOverviewPinchAndScrollState =
        new OneDimensionalViewAreaState();

    /**
     * Draws an image stretched over the unit rectangle. The image is placed in a power-of-two
     * texture, and the texture matrix scales coordinates down to the image part: a 20 by 20 image
     * in a 32 by 32 texture gives 0.625 on each axis.
     */
    private class ImageLabel implements Disposable {
        private boolean initialized = false;

        private Ll3dTextureHandle handleIfSet;

        private Ll3dTexture textureIfChanged;

        private Ll3dBuffer textureCoordinateBuffer;

        private final Transform2d imageTransform = new Transform2d();

        public ImageLabel() {
            textureCoordinateBuffer = new Ll3dBuffer(canvas.getByteBufferFactory());
            labelTracker.register(this);
        } // ImageLabel()

        public void setImage(UaLlUiPlatform.Image image) {
            int width = image.getWidth();
            int height = image.getHeight();

            int actualWidth = (int) UaNumberUtils.nextPowerOf2(width);
            int actualHeight = (int) UaNumberUtils.nextPowerOf2(height);

            Ll3dTextureFactoryDrawable textureFactory =
                canvas.createTextureFactoryDrawable(actualWidth, actualHeight);
            UaGraphicsContext drawable = textureFactory.getDrawable();
            drawable.drawImage(image, 0, 0);
            if (textureIfChanged != null) {
                textureIfChanged.dispose();
            }
            textureIfChanged = textureFactory.createTexture();

            textureCoordinateBuffer.setData(new float[]{0, 0, // bottom-left vertex
                0, 1, // top-left vertex
                1, 1, // top-right vertex
                1, 0}); // bottom-right vertex

            imageTransform.setScale((float) width / (float) actualWidth, (float) height
                / (float) actualHeight);

            initialized = true;
        } // setImage()

        /**
         * The texture is uploaded lazily because a context only exists during drawing.
         */
        public void draw(Ll3dContext context) throws Ll3dContext.Ll3dException {
            if (!initialized) {
                return;
            }

            if (handleIfSet == null) {
                handleIfSet = context.createTextureHandles(1)[0];
            } // if should create the texture handle

            if (textureIfChanged != null) {
                context.bufferTexture(handleIfSet, textureIfChanged);
                textureIfChanged.dispose();
                textureIfChanged = null;
            }

            context.enableFeature(3553);
            rectBackground.bind(context);
            context.enableArray(32888);
            context.setActiveMatrix(5890);
            context.loadIdentityMatrix();
            imageTransform.applyTransform(context);
            context.setActiveMatrix(5888);
            textureCoordinateBuffer.pushToServer(context);
            context.bindTextureCoordinates(textureCoordinateBuffer.getHandle(), 2, 5126, 0,
                0);
            context.bindTexture(handleIfSet);
            context.drawElements(5);
            context.disableArray(32888);
            context.disableFeature(3553);
        } // draw()

        public void dispose() {
            if (textureIfChanged != null) {
                textureIfChanged.dispose();
            }
        } // dispose()
    } // class ImageLabel

    /**
     * Pairs bytes as a0, b0, a1, b1 and stops at the shorter array. For example, {1, 2} and {3, 4}
     * give {1, 3, 2, 4}.
     */
    private static final byte[] interleaveArrays(byte[] inA, byte[] inB) {
        int outLength;
        if (inB.length < inA.length) {
            outLength = inB.length;
        } else {
            outLength = inA.length;
        } // else

        byte[] out = new byte[outLength * 2];
        for (int i = 0; i < outLength; i++) {
            int ix2 = i * 2;
            out[ix2 + 1] = inB[i];
            out[ix2] = inA[i];
        } // for

        return out;
    } // interleaveArrays()

    /**
     * Ordering matters: HairlineView and CoordinateConverter are built before InputListener, which
     * needs both. The shared models and buffers are created before the point image is loaded into
     * pointLabel.
     */
    public LineChartView(LineChartUiModel uiModel, Ll3dCanvas canvas) {
        if (uiModel == null || canvas == null) {
            throw new IllegalArgumentException();
        } // if the parameters were bad

        this.canvas = canvas;
        this.uiModel = uiModel;
        uiModel.setListener(this);

        this.hairlineView = new HairlineView();
        this.convert = new CoordinateConverter();

        listener = new InputListener(detailInOverviewPinchAndScrollState, hairlineView, canvas,
            convert);

        pointLabel = new ImageLabel();

        Ll3dByteBufferFactory factory = canvas.getByteBufferFactory();
        rectBorder = new Ll3dModel(factory);
        rectBackground = new Ll3dModel(factory);
        trapezoidModel = new Ll3dModel(factory);
        defaultTextureCoords = new Ll3dBuffer(factory);
        lineBuffer = new Ll3dBuffer(factory);

        // nine-sliced image panels
        hairlineBackground = new Ll3d9SlicedRectangle(factory);
        detailInOverviewPanel = new Ll3d9SlicedRectangle(factory);
        hairline = new Ll3d9SlicedRectangle(factory);
        overviewBackground = new Ll3d9SlicedRectangle(factory);

        lineBuffer.setData(lineVertices);

        trapezoidModel.setIndices(trapezoidIndices);
        final int trapezoidTopColor = colors.getTrapezoidTopColor();
        final int trapezoidBottomColor = colors.getTrapezoidBottomColor();
        // From here on this local array shadows the colors field. The two getters above still read
        // the field.
        final float[] colors =
            this.convertColors(new int[]{trapezoidTopColor, trapezoidBottomColor,
                trapezoidBottomColor, trapezoidTopColor,});
        trapezoidModel.setColors(colors);
        rectBorder.setVertices(rectVertices, 2);
        rectBorder.setIndices(rectBorderIndices);
        rectBackground.setVertices(rectVertices, 2);
        rectBackground.setIndices(rectBackgroundIndices);

        // The three value-label arrays are declared with two slots each and filled here.
        // sizeChanged later replaces the y-axis array with the layout's count.
        for (int i = 0; i < overviewXAxisValueLabels.length; i++) {
            overviewXAxisValueLabels[i] = new Label(FontSize.SMALL);
        } // for creating the labels

        for (int i = 0; i < detailXAxisValueLabels.length; i++) {
            detailXAxisValueLabels[i] = new Label(FontSize.MEDIUM);
        } // for creating the labels

        for (int i = 0; i < detailYAxisValueLabels.length; i++) {
            detailYAxisValueLabels[i] = new Label(FontSize.SMALL);
        } // for creating the labels

        UaLlUiPlatform platform = canvas.getLowLevelUiPlatform();
        final UaLlUiPlatform.Image pointImage = platform.loadImage("line-chart/line-chart-data-point-white.png");
        pointLabel.setImage(pointImage);

        detailInOverviewPinchAndScrollState.setCenter(INITIAL_DETAIL_SCROLL_POSITION);
        detailInOverviewPinchAndScrollState.setWidth(INITIAL_ZOOM);
    } // LineChartView()

    public void dispose() {
        labelTracker.dispose();
        
        disposeDrawables();
    } // dispose()

    /**
     * The layout is updated first because everything below reads it. Then come new y-axis labels,
     * fonts, re-rendered text, the pixel transform, and nine-sliced textures sized through the
     * updated converter. The axis label positions follow, and finally both data flags are set so
     * the next draw rebuilds with the new sizes.
     */
    public void sizeChanged(Ll3dContext context, int width, int height) {
        layout.sizeChanged(width, height);

        detailYAxisValueLabels = new Label[layout.getNumDetailYLabels()];
        for (int i = 0; i < detailYAxisValueLabels.length; i++) {
            detailYAxisValueLabels[i] = new Label(FontSize.SMALL);
        } // for creating the labels

        UaLlUiPlatform platform = canvas.getLowLevelUiPlatform();
        largeFont = platform.getDefaultFontFamily().getBoldFont(layout.getLargeFontHeight(), 0);
        mediumFont = platform.getDefaultFontFamily().getBoldFont(layout.getMediumFontHeight(), 0);
        smallFont = platform.getDefaultFontFamily().getBoldFont(layout.getSmallFontHeight(), 0);
        this.updateFont();
        this.textAnchor = platform.getTextAnchorTopLeft();

        // Integer halving drops a pixel on odd sizes, so 481 becomes 240.
        convert.setChartToScreenTransform(width / 2, height / 2);

        disposeDrawables();

        hairlineBkgndDrawable =
            create9SlicedImage(platform, "line-chart/line-chart-hairline-background.png", hairlineBackground,
                    convert.wDetailToScreen(2 * layout.getMinHairlinePanelWidth()),
                    convert.hDetailToScreen(2 * layout.getHairlinePanelHeight()));

        windowSliderDrawable =
            create9SlicedImage(platform, "line-chart/line-chart-window-slider.png",
                detailInOverviewPanel, convert.wDetailInOverviewToScreen(2), convert
                    .hDetailInOverviewToScreen(2));

        // The hairline image gets no size here. drawHairline sets it every time the bar is drawn.
        hairlineDrawable = create9SlicedImage(platform, "line-chart/line-chart-hairline.png", this.hairline, 0, 0);

        overviewBkgndDrawable =
            create9SlicedImage(platform, "line-chart/line-chart-overview-area-background.png",
                this.overviewBackground, convert.wOverviewToScreen(2), convert
                    .hOverviewToScreen(2));
        try {
            hairlineView.sizeChanged(context);
            context.setViewport(0, 0, width, height);
        } // try
        catch (Ll3dContext.Ll3dException e) {
            e.printStackTrace();
        } // catch

        updateAxisLabelPositions();

        dataChanged = true;

        detailDataChanged = true;
    } // sizeChanged()

    /**
     * Sets up the context once: an orthographic projection over -1..1 on every axis, so chart
     * coordinates need no further projection. It also enables blending, uploads the glow texture
     * into the first of two new handles, and uploads the static rectangle and line models.
     */
    public void init(Ll3dContext context) {
        try {
            setInputListeners(listener);

            // projection matrix
            context.setActiveMatrix(5889);
            context.loadIdentityMatrix();

            context.applyOrthographicMatrix(-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);

            // model-view matrix, vertex array on, color array off, alpha blending
            context.setActiveMatrix(5888);
            context.enableArray(32884);
            context.disableArray(32886);
            context.enableFeature(3042);
            context.setBlendFunction(770, 771);

            lineTextureHandle = context.createTextureHandles(2)[0];
            Ll3dByteBuffer textureBuffer = canvas.getByteBufferFactory()
                    .createByteBuffer(GLOW_TEXTURE_UPPER.length);
            textureBuffer.put(GLOW_TEXTURE_UPPER);
            textureBuffer.rewind();
            // luminance-alpha bytes, repeat horizontally, clamp vertically, linear filtering
            context.bufferTexture(lineTextureHandle, textureBuffer, 2, GLOW_TEXTURE_UPPER.length / 4, 6410,
                5121, 10497, 33071, 9729, 9729);

            rectBackground.pushToServer(context);
            rectBorder.pushToServer(context);
            lineBuffer.pushToServer(context);

            // no face culling
            context.disableFeature(2884);

            setClearColorArgb(context, 0);
            context.setClearDepth(2.0f);
        } // try
        catch (Ll3dContext.Ll3dException exception) {
            Log.error("Error during 3D initialization", exception);
        } // catch
    } // init()

    /**
     * Per-frame order: scrolling, rebuilds, label placement, uploads, then drawing. Uploads come
     * after every rebuild so that this frame draws current buffers. The y-axis positioning pass
     * changes the detail transform, so the earlier passes in this frame use the transform it left
     * on the previous frame.
     */
    public void draw(Ll3dContext context) {
        try {
            updateScrolling();

            if (dataChanged) {
                updateData();
            } // if some of the line chart data changed

            if (detailDataChanged) {
                updateDetailData();
            } // if

            hairlineView.updateLabelPositions();
            updateDetailXAxisValueLabelPositions();
            updateDetailYAxisValueLabelPositions();

            // Both arrays are rebuilt together in updateData, so they always have the same length.
            for (int i = 0; i < dataModels.length; i++) {
                dataModels[i].pushToServer(context);
                detailDataModels[i].pushToServer(context);
            } // for
            trapezoidModel.pushToServer(context);
            hairlineView.pushTextures(context);
            defaultTextureCoords.pushToServer(context);
            pushLabelTextures(context);

            // clear color and depth buffers
            context.clearBuffers(17664);

            // The color array is turned on only around drawing models that carry per-vertex
            // colors.
            context.enableArray(32886);

            drawBackgroundWithNoGradient(context, colors.getBackgroundColor());

            context.disableArray(32886);

            // While an error is set, only the background and the error text are drawn. A
            // successful data update clears errorIfAny.
            if (errorIfAny != null) {
                errorIfAny.updateTexture(context);
                errorIfAny.draw(context);
                context.flush();
                return;
            } else {
                for (int i = 0; i < fixedDimLabels.length; i++) {
                    fixedDimLabels[i].draw(context);
                }
                context.enableArray(32886);
                // draw trapezoid separator between overview and detail areas
                trapezoidModel.bind(context);
                context.drawElements(5);
                context.disableArray(32886);
            } // else only let the chart show if there is not an error

            drawChartKey(context);
            drawOverviewArea(context);
            drawDetailArea(context);

            context.flush();
        } // try
        catch (Ll3dContext.Ll3dException exception) {
            Log.error("Error during 3D draw", exception);
            showError("Could not display data.");
            canvas.requestRender();
            uiModel.refreshScreenModel();
        } // catch
    } // draw()

    /**
     * A full data change also marks the detail data as changed, because the detail view is derived
     * from the same sets.
     */
    public void dataChanged() {
        dataChanged = true;
        detailDataChanged = true;
        canvas.requestRender();
    } // dataChanged()

    public void detailDataChanged() {
        detailDataChanged = true;
        canvas.requestRender();
    } // detailDataChanged()

    private Label[] detailXAxisValueLabels = new Label[2];

    private Label[] detailYAxisValueLabels = new Label[2];

    private Label[] overviewXAxisValueLabels = new Label[2];

    private LineModel[] dataModels = new LineModel[0];

    private LineModel[] detailDataModels = new LineModel[0];

    private Label[] fixedDimLabels = new Label[0];

    private Label[] keyLabels = new Label[0];

    private KeyColorView[] keyColorViews = new KeyColorView[0];

    private final Colors colors = new DefaultLineChartColors();
    
    private UaLlUiPlatform.Font largeFont;
    
    private UaLlUiPlatform.Font mediumFont;
    
    private UaLlUiPlatform.Font smallFont;

    /**
     * Rebuilds the overview models, and the key and dim labels, from the model. When the data set
     * count changes, all line models, key labels and key dots are recreated. It finds the overall
     * x extent of the overview lines, and stops with an error when the extent is empty, for
     * example with no data sets or when every set ends where it starts.
     */
    private void updateData() {
        final int numDataModels = uiModel.getNumDataSets();

        if (dataModels.length != numDataModels) {
            // not the same number of graph lines on screen as in the data model, rebuild
            final Ll3dByteBufferFactory factory = canvas.getByteBufferFactory();

            for (int i = 0; i < keyLabels.length; i++) {
                keyColorViews[i].dispose();
                keyLabels[i].dispose();
            } // for

            dataModels = new LineModel[numDataModels];
            detailDataModels = new LineModel[numDataModels];
            keyLabels = new Label[numDataModels];
            keyColorViews = new KeyColorView[numDataModels];
            final int[] lineColors = colors.getLineColors(numDataModels);
            for (int i = 0; i < numDataModels; i++) {
                dataModels[i] =
                    new LineModel(factory, layout.getOverviewLineWidthPositive(), layout
                        .getMaxPointsForOverview(), lineColors[i], false);
                detailDataModels[i] =
                    new LineModel(factory, layout.getDetailLineWidthPositive(), layout
                        .getMaxPointsForDetail(), lineColors[i], true);
                keyLabels[i] = new Label(FontSize.MEDIUM);
                keyColorViews[i] = new KeyColorView(lineColors[i]);
            } // for

        } // if the array lengths are changing

        for (int i = 0; i < fixedDimLabels.length; i++) {
            labelTracker.remove(fixedDimLabels[i]);
        } // for

        hairlineView.updateData();

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        int maxLength = 0;

        for (int i = 0; i < numDataModels; i++) {
            // update each individual line model's buffer with the info a given
            // corresponding data model
            dataModels[i].update(uiModel.getDataSetIfAny(i));

            float currentMinX = dataModels[i].getMinX();
            float currentMaxX = dataModels[i].getMaxX();
            int currentLength = dataModels[i].getLength();

            if (currentMinX < minX) {
                minX = currentMinX;
            } // if
            if (currentMaxX > maxX) {
                maxX = currentMaxX;
            } // if
            if (currentLength > maxLength) {
                maxLength = currentLength;
            } // if
        } // for

        if (minX >= maxX) {
            showError("Insufficient Data");
            return;
        }
        if (errorIfAny != null) {
            labelTracker.remove(errorIfAny);
            errorIfAny = null;
        } // if

        // Two texture coordinates per column, (0.5, 0) for the outer vertex and (0.5, 1) for the
        // inner one, sized for the longest model. A longest length of 200 gives 800 floats.
        float[] textureCoordinateData = new float[maxLength * 2 * 2];
        for (int i = 0; i < textureCoordinateData.length; i += 4) {
            textureCoordinateData[i + 0] = .5f;
            textureCoordinateData[i + 1] = 0;
            textureCoordinateData[i + 2] = .5f;
            textureCoordinateData[i + 3] = 1;
        }
        defaultTextureCoords.setData(textureCoordinateData);

        updateAxisLabelTextures();
        updateKeyLabelTextures();
        updateOverviewXAxisValueLabelTextures();
        updateDimLabelTextures();
        updateOverviewXAxisValueLabelPositions();
        updateKeyLabelPositions();
        updateDimLabelPositions();
        
        dataChanged = false;
    } // updateData()

    /**
     * Draws the image into a power-of-two surface and gives the nine-sliced model the texture, the
     * real image size and the target size on screen. The factory is returned so the caller can
     * free it later.
     */
    private Ll3dTextureFactoryDrawable create9SlicedImage(final UaLlUiPlatform platform, final String imageName,
        final Ll3d9SlicedRectangle model, final int widthOnScreen, final int heightOnScreen) {
        final UaLlUiPlatform.Image image = platform.loadImage(imageName);
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        final int drawableWidth = (int) UaNumberUtils.nextPowerOf2(imageWidth);
        final int drawableHeight = (int) UaNumberUtils.nextPowerOf2(imageHeight);

        Ll3dTextureFactoryDrawable textureFactory = canvas.createTextureFactoryDrawable(drawableWidth, drawableHeight);
        final UaGraphicsContext drawable = textureFactory.getDrawable();
        drawable.drawImage(image, 0, 0);

        model.setTexture(textureFactory.createTexture(), imageWidth, imageHeight, widthOnScreen,
            heightOnScreen);
        
        return textureFactory;
    } // create9SlicedImage()

    /**
     * Reuses the existing error label and centers it at chart origin in pixels.
     */
    private void showError(final String error) {
        if (errorIfAny == null) {
            errorIfAny = new Label(FontSize.MEDIUM);
        }
        errorIfAny.setLabel(error, colors.getErrorTextColor());
        errorIfAny.setPosition(convert.xChartToScreen(0), convert.yChartToScreen(0));
    }// showError()

    /**
     * Resizes the window slider panel to the current detail window, rebuilds the detail line
     * models, and refreshes the detail axis value text.
     */
    private void updateDetailData() {
        detailInOverviewPanel.setSize(convert.wDetailInOverviewToScreen(2), convert
            .hDetailInOverviewToScreen(2));

        final int numDataModels = uiModel.getNumDataSets();

        for (int i = 0; i < numDataModels; i++) {
            detailDataModels[i].update(uiModel.getDetailDataSet(i));
        }

        updateDetailXAxisValueLabelTextures();
        updateDetailYAxisValueLabelTextures();

        detailDataChanged = false;
    }

    /**
     * A missing data set gets an empty key label. Key dots take the same color order as the lines.
     */
    private void updateKeyLabelTextures() {
        final int dataCount = uiModel.getNumDataSets();
        LineChartUiModel.DataSet set;
        String label;
        final int[] lineColors = colors.getLineColors(dataCount);

        for (int i = 0; i < dataCount; i++) {
            set = uiModel.getDataSetIfAny(i);
            label = (set != null) ? set.getLabel() : "";

            keyLabels[i].setLabel(label, colors.getKeyLabelTextColor());
            keyColorViews[i].setColor(lineColors[i]);
        } // for
    } // updateKeyLabelTextures()

    /**
     * The left label is the first point's x label from the data set with the lowest x, and the
     * right label is the last point's from the set with the highest x.
     */
    private void updateOverviewXAxisValueLabelTextures() {
        LineChartUiModel.DataSet minXDataSet = uiModel.getDataSetIfAny(uiModel.getLowestXDataSetIndex());
        LineChartUiModel.DataSet maxXDataSet = uiModel.getDataSetIfAny(uiModel.getHighestXDataSetIndex());
        String leftValue;
        if (minXDataSet != null) {
            leftValue = minXDataSet.getPointXLabel(0);
        } // if
        else {
            leftValue = "";
        } // else

        String rightValue;
        if (maxXDataSet != null) {
            rightValue = maxXDataSet.getPointXLabel(maxXDataSet.getNumPoints() - 1);
        } // if
        else {
            rightValue = "";
        } // else

        final int horizontalValueLabelColor = colors.getLightTextColor();
        overviewXAxisValueLabels[0].setLabel(leftValue, horizontalValueLabelColor);
        overviewXAxisValueLabels[1].setLabel(rightValue, horizontalValueLabelColor);
    } // updateOverviewXAxisValueLabelTextures()

    private void updateDetailXAxisValueLabelTextures() {
        final int minXDataSetIndex = uiModel.getLowestXDetailDataSetIndex();
        final int maxXDataSetIndex = uiModel.getHighestXDetailDataSetIndex();
        final LineChartUiModel.DataSet maxXDataSetIfAny =
            (maxXDataSetIndex < 0 ? null : uiModel.getDetailDataSet(maxXDataSetIndex));

        String leftValue;
        if (minXDataSetIndex < 0) {
            leftValue = "";
        } // if
        else {
            leftValue = uiModel.getDetailDataSet(minXDataSetIndex).getPointXLabel(0);
        } // else

        String rightValue;
        if (maxXDataSetIfAny == null) {
            rightValue = "";
        } // if
        else {
            rightValue = maxXDataSetIfAny.getPointXLabel(maxXDataSetIfAny.getNumPoints() - 1);
        } // else

        int labelColor = colors.getLightTextColor();
        detailXAxisValueLabels[0].setLabel(leftValue, labelColor);
        detailXAxisValueLabels[1].setLabel(rightValue, labelColor);
    } // updateDetailXAxisValueLabelTextures()

    private boolean isIntegerValue(final float val) {
        return val == Math.floor(val);
    } // isIntegerValue()

    /**
     * Places values evenly strictly between the lowest and highest y. For 0 to 90 with two labels,
     * the step is 30 and the labels are 30 and 60. allIntegers is true when both ends and the step
     * are whole numbers.
     */
    private void updateDetailYAxisValueLabelTextures() {
        final int numLabels = detailYAxisValueLabels.length;
        final int numLabelsPlusOne = numLabels + 1;
        final float lowestYValue = uiModel.getLowestYValue();
        final float highestYValue = uiModel.getHighestYValue();
        final float yMinusOne2YRangeTotal = (highestYValue - lowestYValue) / numLabelsPlusOne;

        // check if all values are integers
        final boolean allIntegers =
            isIntegerValue(lowestYValue) && isIntegerValue(highestYValue)
                && isIntegerValue(yMinusOne2YRangeTotal);

        final int yAxisLabelColor = colors.getLightTextColor();

        for (int i = 1; i < numLabelsPlusOne; i++) {
            final float yMinusOne2YRange = (i * yMinusOne2YRangeTotal) + lowestYValue;
            final String yAxisLabel = UaNumberUtils.getHRStringWithOneLetterPostfixes(yMinusOne2YRange, 3, allIntegers);
            detailYAxisValueLabels[i - 1].setLabel(yAxisLabel, yAxisLabelColor);
        } // for
    } // updateDetailYAxisValueLabelTextures()

    private void updateAxisLabelTextures() {
        final int labelColor = colors.getDarkTextColor();

        detailXAxisLabel.setLabel(uiModel.getXAxisLabel(), labelColor);
        yAxisLabel.setLabel(uiModel.getYAxisLabel(), labelColor);
    } // updateAxisLabelTextures()

    /**
     * Builds new labels on every call. updateData removes the previous set before calling this.
     */
    private void updateDimLabelTextures() {
        int numDims = uiModel.getNumFixedDims();
        fixedDimLabels = new Label[numDims];
        for (int i = 0; i < numDims; i++) {
            Label dimLabel = new Label(FontSize.LARGE);
            String labelText =
                new StringBuffer(String.valueOf(uiModel.getFixedDimName(i))).append(": ").append(
                    uiModel.getFixedDimValue(i)).toString();
            dimLabel.setLabel(labelText, colors.getDarkTextColor());
            fixedDimLabels[i] = dimLabel;
        } // for
    } // updateDimLabelTextures()

    /**
     * The x and y axis titles are placed by layout offsets in detail units and capped to fractions
     * of the overview width in pixels.
     */
    private void updateAxisLabelPositions() {
        final Layout.Vector2d xAxisLabelTranslationXY = layout.getXAxisLabelTranslation();
        final int xAxisLabelTranslationXPixels = convert.xDetailToScreen(xAxisLabelTranslationXY.getX());
        final int xAxisLabelTranslationYPixels = convert.yDetailToScreen(xAxisLabelTranslationXY.getY());
        detailXAxisLabel.setPosition(xAxisLabelTranslationXPixels, xAxisLabelTranslationYPixels);
        detailXAxisLabel.setMaxSize(convert.wOverviewToScreen(.66f), Integer.MAX_VALUE);

        final Layout.Vector2d yAxisLabelTranslationXY = layout.getYAxisLabelTranslation();
        final int yAxisLabelTranslationXPixels = convert.xDetailToScreen(yAxisLabelTranslationXY.getX());
        final int yAxisLabelTranslationYPixels = convert.yDetailToScreen(yAxisLabelTranslationXY.getY());
        yAxisLabel.setPosition(yAxisLabelTranslationXPixels, yAxisLabelTranslationYPixels);
        yAxisLabel.setJustification(Label.LEFT);
        yAxisLabel.setMaxSize(convert.wOverviewToScreen(.5f), Integer.MAX_VALUE);
    } // updateAxisLabelPositions()

    /**
     * rows = min(max rows, ceil(labels / per row)) and visible = min(labels, rows × per row). For
     * 3 labels with 4 per row, one row is used and one empty column sits on the left, so the key
     * is right-aligned. A single row uses the medium font, and more rows use the small font.
     */
    private void updateKeyLabelPositions() {
        final int totalNumLabels = keyLabels.length;
        final int maxNumRows = layout.getMaxNumChartKeyRows();
        final int maxLabelsPerRow = layout.getMaxLabelsPerChartKeyRow();
        final int numRequiredChartKeyRowsForAllLabels = (int) Math.ceil((double) totalNumLabels / maxLabelsPerRow);
        final int numRows = Math.min(maxNumRows, numRequiredChartKeyRowsForAllLabels);
        final int numLabels = Math.min(totalNumLabels, maxNumRows * maxLabelsPerRow);

        final UaLlUiPlatform.Font font;
        final FontSize labelFontSize;
        if (numRows <= 1) {
            font = mediumFont;
            labelFontSize = FontSize.MEDIUM;
        } // if
        else {
            font = smallFont;
            labelFontSize = FontSize.SMALL;
        } // else

        final int keyRowHeight = font.getHeight();
        final int spaceBetweenRows = keyRowHeight / 4;
        final int requiredHeightInPixels = (keyRowHeight * numRows) + (spaceBetweenRows * (numRows - 1));
        // The key's half height in chart units comes from the rows' total pixel height, halved
        // because the transform scale is a half extent.
        final float hChartKeyDetail = convert.hScreenToChart(requiredHeightInPixels / 2);
        final float wChartKeyDetail = layout.getChartKeyWidth();
        final float chartKeySpacingH = (layout.getChartKeyHeight() - hChartKeyDetail) / 2.0f;
        keyToChartTransform.setScale(wChartKeyDetail, hChartKeyDetail);
        // The center x of 1 - width puts the key's right edge at chart x 1. Vertically, the key
        // sits below the top by half of the layout key height left over.
        keyToChartTransform.setCenter(1.0f - wChartKeyDetail,
            1.0f - hChartKeyDetail - chartKeySpacingH);

        final int numCols = maxLabelsPerRow;
        final int numRows2 = numRows;
        final float keyWidthChartCoordinates = 2.0f / numCols;
        final float keyHeightChartCoordinates = 2.0f / numRows2;

        final int labelsPerRow = (numLabels + numRows2 - 1) / numRows2;
        final int emptyColsOnTheLeft = maxLabelsPerRow - labelsPerRow;

        UaLlUiPlatform.Font minimumKeyFont = font;

        // first assign non-font-overridden fonts
        for (int i = 0; i < numLabels; i++) {
            keyLabels[i].setFontOverride(null);
            keyLabels[i].setFontSize(labelFontSize);

            final int keyRow = i / labelsPerRow;
            final int keyCol = emptyColsOnTheLeft + (i % labelsPerRow);
            final int xCenterOnScreen =
                convert.xKeyToScreen(-1 + (keyCol * keyWidthChartCoordinates));
            final int yCenterOnScreen =
                convert.yKeyToScreen(1 - ((0.5f + keyRow) * keyHeightChartCoordinates));
            final int keyColorWidth = (int) (keyRowHeight * 0.75);

            keyColorViews[i].setPosition(xCenterOnScreen + (keyColorWidth / 2), yCenterOnScreen);
            keyColorViews[i].setPointSize(keyColorWidth);
            keyColorViews[i].setIsVisible(true);

            keyLabels[i].setPosition(xCenterOnScreen + (int) (1.5 * keyColorWidth),
                yCenterOnScreen);
            keyLabels[i].setJustification(Label.LEFT);
            keyLabels[i].setIsVisible(true);
            keyLabels[i].setMaxSize(
                convert.wKeyToScreen(keyWidthChartCoordinates / 2) + (int) (1.5 * keyColorWidth),
                keyRowHeight);

            UaLlUiPlatform.Font displayed = keyLabels[i].getDisplayedFont();
            if (displayed.getHeight() < minimumKeyFont.getHeight()) {
                minimumKeyFont = displayed;
            } // if found a new smaller font

        } // for estimating sizes for the key labels

        // Second pass: caps are removed and every label is re-rendered with that smallest font, so
        // all key text matches in size.
        for (int i = 0; i < numLabels; i++) {
            keyLabels[i].setMaxSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
            keyLabels[i].setFontOverride(minimumKeyFont);
        } // for

        for (int i = numLabels; i < keyLabels.length; i++) {
            keyLabels[i].setIsVisible(false);
            keyColorViews[i].setIsVisible(false);
        } // for hiding too many labels
    } // updateKeyLabelPositions()

    /**
     * Places the overview's first and last x labels. When the overview lines span less than 0.1,
     * only the left label is placed, at the first point of the last non-empty data set.
     */
    private void updateOverviewXAxisValueLabelPositions() {
        float maxXData = Float.MIN_VALUE;
        float minXData = Float.MAX_VALUE;
        for (int i = 0; i < detailDataModels.length; i++) {
            final float min = dataModels[i].getMinX();
            final float max = dataModels[i].getMaxX();
            if (min < minXData) {
                minXData = min;
            } // if new minimum
            if (max > maxXData) {
                maxXData = max;
            } // if new maximum
        } // for
        float width = (maxXData - minXData);

        if (width < 0) {
            return;
        } // if not set up
        
        final float overviewXAxisLabelYCoordinate = layout.getOverviewXAxisLabelLocation();
        final int yCoordinateOnScreen = convert.yOverviewToScreen(overviewXAxisLabelYCoordinate);

        if (width < 0.1) {
            LineChartUiModel.DataSet chosenDataSets = null;
            for (int i = 0; i < uiModel.getNumDataSets(); i++) {
                if ((uiModel.getDataSetIfAny(i).getNumPoints() > 0)) {
                    chosenDataSets = uiModel.getDataSetIfAny(i);
                } // if
            } // for

            if (chosenDataSets != null) {
                final float firstXValue = chosenDataSets.getPointX(0);
                final int firstXScreenValue = convert.xOverviewToScreen(firstXValue);
                overviewXAxisValueLabels[0].setPosition(firstXScreenValue, yCoordinateOnScreen);
                overviewXAxisValueLabels[0].setMaxSize(convert.wChartToScreen(1), Integer.MAX_VALUE);
            } // if
            return;
        } // if only the very middle of the chart will be visible

        final LineChartUiModel.DataSet minXDataSet = uiModel.getDataSetIfAny(uiModel.getLowestXDataSetIndex());
        final LineChartUiModel.DataSet maxXDataSet = uiModel.getDataSetIfAny(uiModel.getHighestXDataSetIndex());
        final int minXOnScreen =
            (minXDataSet != null ? convert.xOverviewToScreen(minXDataSet.getPointX(0)) : convert
                .xOverviewToScreen(0));
        final int maxXOnScreen =
            (maxXDataSet != null ? convert.xOverviewToScreen(maxXDataSet.getPointX(maxXDataSet
                .getNumPoints() - 1)) : convert.xOverviewToScreen(0));
        final int minResult = convert.xOverviewToScreen(-1.1f);
        final int maxResult = convert.xOverviewToScreen(1.1f);

        final int leftWidth = overviewXAxisValueLabels[0].getWidth();
        final int rightWidth = overviewXAxisValueLabels[1].getWidth();

        setXTransformsForLabels(minXOnScreen, leftWidth, maxXOnScreen, rightWidth, minResult, maxResult,
            yCoordinateOnScreen, overviewXAxisValueLabels);

        overviewXAxisValueLabels[0].setMaxSize(convert.xOverviewToScreen(0),
            Integer.MAX_VALUE);
        overviewXAxisValueLabels[1].setMaxSize(convert.xChartToScreen(1)
            - convert.xOverviewToScreen(0), Integer.MAX_VALUE);
    } // updateOverviewXAxisValueLabelPositions()

    /**
     * Same as the overview version, with a 0.2 span threshold. In the narrow case the right
     * label's text is cleared.
     */
    private void updateDetailXAxisValueLabelPositions() {
        float maxXData = -Float.MAX_VALUE;
        float minXData = Float.MAX_VALUE;
        for (int i = 0; i < detailDataModels.length; i++) {
            final float min = detailDataModels[i].getMinX();
            final float max = detailDataModels[i].getMaxX();
            if (min < minXData) {
                minXData = min;
            } // if new minimum
            if (max > maxXData) {
                maxXData = max;
            } // if new maximum
        } // for
        float width = (maxXData - minXData);

        if (width < 0) {
            return;
        } // if not set up

        final float detailXAxisValueLabelYCoordinate = layout.getDetailXAxisValueLabelLocation();
        final int yCoordinateOnScreen = convert.yDetailToScreen(detailXAxisValueLabelYCoordinate);

        if (width < 0.2f) {
            LineChartUiModel.DataSet chosenDataSets = null;
            for (int i = 0; i < uiModel.getNumDataSets(); i++) {
                if ((uiModel.getDetailDataSet(i).getNumPoints() > 0)) {
                    chosenDataSets = uiModel.getDetailDataSet(i);
                } // if
            } // for

            if (chosenDataSets != null) {
                final float firstXValue = chosenDataSets.getPointX(0);
                final int firstXScreenValue = convert.xDetailToScreen(firstXValue);
                detailXAxisValueLabels[0].setPosition(firstXScreenValue, yCoordinateOnScreen);
                detailXAxisValueLabels[1].setLabel("", 0);
            } // if
            else {
                return;
            } // else
        } // if only the very middle of the chart will be visible
        else {
            final int minXDataSetIndex = uiModel.getLowestXDetailDataSetIndex();
            final int maxXDataSetIndex = uiModel.getHighestXDetailDataSetIndex();
            final LineChartUiModel.DataSet maxXDataSetIfAny =
                (maxXDataSetIndex < 0 ? null : uiModel.getDetailDataSet(maxXDataSetIndex));
            final int minXOnScreen =
                (minXDataSetIndex < 0 ? 0 : convert.xDetailToScreen(uiModel.getDetailDataSet(
                    minXDataSetIndex).getPointX(0)));
            final int maxXOnScreen =
                (maxXDataSetIfAny == null ? 0 : convert.xDetailToScreen(maxXDataSetIfAny.getPointX(maxXDataSetIfAny
                    .getNumPoints() - 1)));
            final int minResult = convert.xDetailToScreen(-1.1f);
            final int maxResult = convert.xDetailToScreen(1.1f);

            final int leftWidth = detailXAxisValueLabels[0].getWidth();
            final int rightWidth = detailXAxisValueLabels[1].getWidth();

            setXTransformsForLabels(minXOnScreen, leftWidth, maxXOnScreen, rightWidth, minResult, maxResult,
                yCoordinateOnScreen, detailXAxisValueLabels);
        } // else

        detailXAxisValueLabels[0].setMaxSize(convert.wChartToScreen(.66f), Integer.MAX_VALUE);
        detailXAxisValueLabels[1].setMaxSize(convert.wChartToScreen(.66f), Integer.MAX_VALUE);
    } // updateDetailXAxisValueLabelPositions()

    /**
     * Centers the left and right labels under their points, clamps them to the given bounds, and
     * splits any overlap in proportion to their widths. For left at 100, right at 120, widths 40
     * and bounds 0..500: the borders start at 80 and 100, the overlap is 20, and the split 10 / 10
     * gives centers 90 and 130. If there is too little room, the labels keep their old positions.
     */
    private void setXTransformsForLabels(int elementLeftScreenPosition, int leftWidth,
        int elementRightScreenPosition, int rightWidth, int minXOnScreen, int maxXOnScreen, int yCoordinateOnScreen,
        Label[] labels) {

        int leftBorder = elementLeftScreenPosition - (leftWidth / 2);
        if (leftBorder < minXOnScreen) {
            leftBorder = minXOnScreen;
        } // if need to pull left border over to the right
        int rightBorder = elementRightScreenPosition - (rightWidth / 2);
        if (rightBorder + rightWidth > maxXOnScreen) {
            rightBorder = maxXOnScreen - rightWidth;
        } // if need to pull right border back to the left

        int overflow = (leftBorder + leftWidth) - rightBorder;

        // check if the two labels overlap
        if (overflow > 0) {
            int leftBorderResult;
            int rightBorderResult;

            // split the overlap between the labels in proportion to their widths
            int leftPlusRightWidth = leftWidth + rightWidth;
            int extraLeftWidth = (leftWidth * overflow) / leftPlusRightWidth;

            if (leftBorder - extraLeftWidth < minXOnScreen) {
                extraLeftWidth = leftBorder - minXOnScreen;
            } // if extra left width is larger than available

            int extraRightWidth = overflow - extraLeftWidth;

            int rightWithAllPadding = rightBorder + rightWidth;

            int overflowBeyondRight = rightWithAllPadding + extraRightWidth - maxXOnScreen;

            // there isn't enough space for the labels, don't need to go on
            if (overflowBeyondRight > 0) {
                return;
            } // if too little space for the labels

            rightBorderResult = rightBorder + extraRightWidth;
            leftBorderResult = leftBorder - extraLeftWidth;

            leftBorder = leftBorderResult;
            rightBorder = rightBorderResult;
        } // if the labels overlap

        // then write the X translation accordingly
        labels[0].setJustification(Label.CENTER);
        int newXTranslation = leftBorder + (leftWidth / 2);
        if (leftBorder < 0) {
            // pin to the left edge of the screen
            newXTranslation = 0;
            labels[0].setJustification(Label.LEFT);
        } // if need to fix left border to 0
        labels[0].setPosition(newXTranslation, yCoordinateOnScreen);

        // fix translation of right label
        labels[1].setJustification(Label.CENTER);
        int newXTranslation2 = rightBorder + (rightWidth / 2);
        // A right label reaching past chart x 1 is right-justified at chart x 1 in pixels.
        if (convert.xScreenToChart(rightBorder + rightWidth) > 1) {
            // clip label inside if too far to the right
            newXTranslation2 = convert.xChartToScreen(1);
            labels[1].setJustification(Label.RIGHT);
        } // if overflows right
        labels[1].setPosition(newXTranslation2, yCoordinateOnScreen);
    } // setXTransformsForLabels()

    /**
     * Stacks the y labels at screen x 0, evenly spaced between detail bottom and top. It then
     * narrows the layout's detail transform so the detail area starts right of the widest label.
     * If that width converts to a chart width of 0.2 and a chart x of -0.8, the x scale becomes
     * 0.8 and the center 0.2.
     */
    private void updateDetailYAxisValueLabelPositions() {
        final int numLabels = detailYAxisValueLabels.length;
        final int numLabelsPlusOne = numLabels + 1;

        final int minXScreen = 0;
        final int maxYScreen = convert.yDetailToScreen(1);
        final int minYScreen = convert.yDetailToScreen(-1);
        final int yMinusOne2YRange = (maxYScreen - minYScreen) / numLabelsPlusOne;

        int maxWidth = 0;
        for (int i = 1; i < numLabelsPlusOne; i++) {
            Label label = detailYAxisValueLabels[i - 1];
            label.setPosition(minXScreen, minYScreen + (i * yMinusOne2YRange));
            label.setJustification(Label.LEFT);

            final int extent = label.getX() + label.getWidth();
            if (extent > maxWidth) {
                maxWidth = extent;
            } // if widest so far
        } // for

        Transform2d detailToChartTransform = layout.getDetailToChartTransform();
        final float detailYScale = detailToChartTransform.getYScale();
        final float detailYValue = detailToChartTransform.getY();

        float width = convert.xScreenToChart(maxWidth);

        float xScale = 1.0f - convert.wScreenToChart(maxWidth);
        float xCenter = 1.0f + width;
        detailToChartTransform.setScale(xScale, detailYScale);
        detailToChartTransform.setCenter(xCenter, detailYValue);
    } // updateDetailYAxisValueLabelPositions()

    /**
     * Stacks the dim labels down from the top edge. With half height 12 and padding 4, the first
     * center is at top - 12 and the second at top - 40, leaving a 4-pixel gap.
     */
    private void updateDimLabelPositions() {
        int dimLabelY = 0;
        int yTop = convert.yChartToScreen(1);
        int vpadding = layout.getDimLabelVerticalPadding();
        for (int i = 0; i < fixedDimLabels.length; i++) {
            Label dimLabel = fixedDimLabels[i];

            dimLabel.setMaxSize(convert.wChartToScreen(1.0f - layout.getChartKeyWidth()),
                Integer.MAX_VALUE);

            int labelHeight = dimLabel.getHeight();

            dimLabel.setJustification(Label.LEFT);
            dimLabel.setPosition(0, yTop - (dimLabelY + labelHeight));

            dimLabelY += 2 * labelHeight + vpadding;
        } // for positioning name: dim label pairs
    } // updateDimLabelPositions()

    /**
     * Passes the model a window center shifted right by half the hairline panel width and a
     * half-width widened by (1 + panel width). For center 0, width 1 and panel width 0.4, that
     * gives 0.2 and 0.7. It then moves the hairline and reshapes the trapezoid.
     */
    private void updateScrolling() {
        long currentTime = System.currentTimeMillis();
        final float detailInOverviewCenter = detailInOverviewPinchAndScrollState.getCenter(currentTime);
        final float detailInOverviewWidth2 = detailInOverviewPinchAndScrollState.getWidth(currentTime) / 2f;

        uiModel.setDetailInOverviewArea((hairlineView.width / 2f) + detailInOverviewCenter,
            (1 + hairlineView.width) * detailInOverviewWidth2);

        hairlineView.updateScrolling(currentTime);

        updateTrapezoid();
    } // updateScrolling()

    /**
     * Joins the bottom corners of the detail area to the top corners of the detail window in the
     * overview, so the separator shows which part of the overview is zoomed.
     */
    private void updateTrapezoid() {
        final float dLoX = convert.xDetailToChart(-1);
        final float dHiX = convert.xDetailToChart(1);
        final float dLoY = convert.yDetailToChart(-1);
        final float oLoX = convert.xDetailInOverviewToChart(-1);
        final float oHiX = convert.xDetailInOverviewToChart(1);
        final float oHiY = convert.yDetailInOverviewToChart(1);

        final float[] vertices = {dLoX, dLoY, // bottom-left vertex
            oLoX, oHiY, // top-left vertex
            oHiX, oHiY, // top-right vertex
            dHiX, dLoY}; // bottom-right vertex
        trapezoidModel.setVertices(vertices, 2);
    } // updateTrapezoid()

    /**
     * Re-renders every label with the current fonts. sizeChanged calls it after loading new ones.
     */
    private void updateFont() {
        if (errorIfAny != null) {
            errorIfAny.updateFont();
        } // if
        detailXAxisLabel.updateFont();
        yAxisLabel.updateFont();
        hairlineView.updateFont();
        
        for (int i = 0; i < overviewXAxisValueLabels.length; i++) {
            overviewXAxisValueLabels[i].updateFont();
        } // for
        for (int i = 0; i < detailXAxisValueLabels.length; i++) {
            detailXAxisValueLabels[i].updateFont();
        } // for
        for (int i = 0; i < detailYAxisValueLabels.length; i++) {
            detailYAxisValueLabels[i].updateFont();
        } // for
        for (int i = 0; i < keyLabels.length; i++) {
            keyLabels[i].updateFont();
        } // for
        for (int i = 0; i < fixedDimLabels.length; i++) {
            fixedDimLabels[i].updateFont();
        } // for
    } // updateFont()

    /**
     * Uploads pending textures for the outer labels. Hairline labels and the error label are
     * uploaded by their own owners, and key dots have no texture.
     */
    private void pushLabelTextures(final Ll3dContext context) throws Ll3dContext.Ll3dException {
        detailXAxisLabel.updateTexture(context);
        yAxisLabel.updateTexture(context);

        for (int i = 0; i < keyLabels.length; i++) {
            keyLabels[i].updateTexture(context);
        } // for

        for (int i = 0; i < detailXAxisValueLabels.length; i++) {
            detailXAxisValueLabels[i].updateTexture(context);
        } // for

        for (int i = 0; i < detailYAxisValueLabels.length; i++) {
            detailYAxisValueLabels[i].updateTexture(context);
        } // for

        for (int i = 0; i < overviewXAxisValueLabels.length; i++) {
            overviewXAxisValueLabels[i].updateTexture(context);
        } // for

        for (int i = 0; i < fixedDimLabels.length; i++) {
            fixedDimLabels[i].updateTexture(context);
        } // for
    } // pushLabelTextures()

    /**
     * Draws the overview background, the lines clipped to the overview rectangle in pixels, and
     * the window slider placed in detail-window space. The x labels come last, outside the
     * overview transform, because labels work in pixels.
     */
    private void drawOverviewArea(Ll3dContext context) throws Ll3dContext.Ll3dException {

        context.pushMatrix();
        try {
            Transform2d overviewToChartTransform = layout.getOverviewToChartTransform();
            overviewToChartTransform.applyTransform(context);

            context.pushMatrix();
            try {
                final Transform2d overviewBackgroundTexture =
                    new Transform2d(0, 0, overviewBackground.getContentToModelWidthRatio(),
                        overviewBackground.getContentToModelHeightRatio());
                overviewBackgroundTexture.applyInverseTransform(context);

                context.enableFeature(3553);
                context.enableArray(32888);

                overviewBackground.bind(context);

                context.drawElements(5);
                context.disableFeature(3553);
                context.disableArray(32888);
            } finally {
                context.popMatrix();
            } // finally
            
            // draw data lines, clipped to the overview area
            context.pushMatrix();
            try {
                context.enableFeature(3089);
                final int lineX1 = convert.xOverviewToScreen(-1);
                final int lineY1 = convert.yOverviewToScreen(-1);
                final int lineX2 = convert.wOverviewToScreen(2);
                final int lineY2 = convert.hOverviewToScreen(2);
                context.setScissor(lineX1, lineY1, lineX2, lineY2);

                for (int i = 0; i < dataModels.length; i++) {
                    dataModels[i].draw(context);
                } // for

                context.disableFeature(3089);
            } finally {
                context.popMatrix();
            } // finally

            context.pushMatrix();
            try {
                uiModel.getDataToDetailTransform().applyInverseTransform(context);
                final Transform2d overviewBackgroundTexture =
                    new Transform2d(0, 0, overviewBackground.getContentToModelWidthRatio(),
                        overviewBackground.getContentToModelHeightRatio());
                overviewBackgroundTexture.applyInverseTransform(context);

                context.enableFeature(3553);
                context.enableArray(32888);
                context.bindTexture(lineTextureHandle);
                context.setTextureEnvironmentMode(7681);

                detailInOverviewPanel.bind(context);
                context.drawElements(5);
                context.disableArray(32888);

                context.disableFeature(3553);
            } finally {
                context.popMatrix();
            } // finally

        } // try
        finally {
            context.popMatrix();
        } // finally

        for (int i = 0; i < overviewXAxisValueLabels.length; i++) {
            Label label = overviewXAxisValueLabels[i];
            label.draw(context);
        } // for
    } // drawOverviewArea()

    /**
     * Three passes. The first paints the detail band with color 0 under a temporarily changed
     * blend function. The second, in detail space, draws grid lines, data lines, zero lines, y
     * labels, edge fades and axis titles. The third draws the gradient background, the top and
     * bottom shadows and the hairline.
     */
    private void drawDetailArea(Ll3dContext context) throws Ll3dContext.Ll3dException {
        context.pushMatrix();
        try {
            Transform2d detailToChartTransform = layout.getDetailToChartTransform();
            context.applyTranslation(0, detailToChartTransform.getY(), 0);
            context.applyScale(1, detailToChartTransform.getYScale(), 1);

            context.enableArray(32886);

            context.setBlendFunction(1, 0);
            drawBackgroundWithNoGradient(context, 0);
            context.setBlendFunction(770, 771);

            context.disableArray(32886);
        } // try
        finally {
            context.popMatrix();
        } // finally

        // data model-axis space
        context.pushMatrix();
        try {
            layout.getDetailToChartTransform().applyTransform(context);

            // clip to the detail area
            final int x1 = convert.xDetailToScreen(-1);
            final int y1 = convert.yDetailToScreen(-1);
            final int x2 = convert.wDetailToScreen(2);
            final int y2 = convert.hDetailToScreen(2);
            context.enableFeature(3089);
            context.setScissor(x1, y1, x2, y2);

            // With two y labels there are three spaces, so grid lines fall at -1/3 and 1/3.
            int gridHSpaces = detailYAxisValueLabels.length + 1;
            for (int i = 1; i < gridHSpaces; i++) {
                final float height = -1.0f + ((i * 2.0f) / gridHSpaces);
                drawLine(context, -1, height, 1, height, colors.getYLineColor());
            } // for

            for (int i = 0; i < detailDataModels.length; i++) {
                detailDataModels[i].draw(context);
            } // for

            context.pushMatrix();
            try {
                uiModel.getDataToDetailTransform().applyTransform(context);

                final float xZero = uiModel.getXZeroValue();
                final float yZero = uiModel.getYZeroValue();

                // draw x zero line and right edge line
                int zeroLineColor = colors.getZeroLineColor();
                drawLine(context, xZero, -1f, xZero, 1f, zeroLineColor);
                drawLine(context, 1f, -1f, 1f, 1f, zeroLineColor);

                // draw y zero line
                drawLine(context, -1f, yZero, 1f, yZero, zeroLineColor);
            } finally {
                context.popMatrix();
            } // finally

            context.disableFeature(3089);

            context.enableArray(32886);

            float lowestXValue = -1;

            for (int i = 0; i < detailYAxisValueLabels.length; i++) {
                Label label = detailYAxisValueLabels[i];

                // x + width + width × justification is the drawn right edge. A LEFT-justified
                // label ends at x + 2 × half width.
                int maxScreenCoordinate =
                    label.getX() + label.getWidth() + label.getWidth() * label.getJustification();
                float maxX = convert.xScreenToDetail(maxScreenCoordinate);
                if (maxX > lowestXValue) {
                    lowestXValue = maxX;
                } // if
            } // for

            for (int i = 0; i < detailXAxisValueLabels.length; i++) {
                detailXAxisValueLabels[i].draw(context);
            } // for
            for (int i = 0; i < detailYAxisValueLabels.length; i++) {
                detailYAxisValueLabels[i].draw(context);
            } // for

            if (getIsSliderAtBeginningOfData() == false) {
                context.pushMatrix();
                try {
                    // The fade rectangle is scaled to 0.05 and centered 0.04 right of the widest y
                    // label, so it spans that center ± 0.05.
                    float left = lowestXValue + 0.04f;
                    context.applyTranslation(left, 0, 0);
                    context.applyScale(0.05f, 1.f, 1.f);
                    context.setTextureEnvironmentMode(7681);

                    drawEdgeFade(context, 0xFF000000, 0);
                } finally {
                    context.popMatrix();
                } // finally
            } // Draw left hand fade out

            if (getIsSliderAtEndOfData() == false) {
                context.pushMatrix();
                try {
                    // The right fade is centered at 0.95 with a 0.05 scale, covering 0.9 to 1.0.
                    context.applyTranslation(0.95f, 0, 0);
                    context.applyScale(0.05f, 1.f, 1.f);
                    context.setTextureEnvironmentMode(7681);

                    drawEdgeFade(context, 0, 0xFF000000);
                } finally {
                    context.popMatrix();
                } // finally
            } // Draw right hand fade out

            detailXAxisLabel.draw(context);
            yAxisLabel.draw(context);
        } // try
        finally {
            context.popMatrix();
        } // finally

        context.pushMatrix();
        try {
            context.enableArray(32886);
            Transform2d detailToScreenTransform = layout.getDetailToChartTransform();
            context.applyTranslation(0, detailToScreenTransform.getY(), 0);
            context.applyScale(1, detailToScreenTransform.getYScale(), 1);

            context.setBlendFunction(773, 772);
            drawBackgroundWithVerticalGradient(context, colors.getDetailAreaTopBackgroundColor(),
                colors.getDetailAreaBottomBackgroundColor());
            context.setBlendFunction(770, 771);

            // top and bottom shadows
            context.pushMatrix();
            try {
                context.applyTranslation(0, 1.01f, 0);
                context.applyScale(1, .02f, 1);
                drawBackgroundWithVerticalGradient(context, 0, 0x7F << 24);
            } finally {
                context.popMatrix();
            } // finally

            context.pushMatrix();
            try {
                context.applyTranslation(0, -1.01f, 0);
                context.applyScale(1, .02f, 1);
                drawBackgroundWithVerticalGradient(context, 0xAF << 24, 0x00000000);
            } finally {
                context.popMatrix();
            } // finally

            context.pushMatrix();
            try {
                context.loadIdentityMatrix();
                layout.getDetailToChartTransform().applyTransform(context);
                hairlineView.draw(context);
            } // try
            finally {
                context.popMatrix();
            } // finally

            context.disableArray(32886);
        } finally {
            context.popMatrix();
        } // finally

    } // drawDetailArea()

    /**
     * rectBackground is shared, so every user sets its colors and uploads them again before
     * binding.
     */
    private void drawBackgroundWithNoGradient(Ll3dContext context, final int backgroundColor)
        throws Ll3dContext.Ll3dException {
        final float[] colors =
            this.convertColors(new int[]{backgroundColor, backgroundColor, backgroundColor,
                backgroundColor});
        rectBackground.setColors(colors);
        rectBackground.pushToServer(context);
        rectBackground.bind(context);
        context.drawElements(5);
    } // drawBackgroundWithNoGradient()

    /**
     * Colors follow the rectVertices order: top-left, bottom-left, bottom-right and top-right get
     * top, bottom, bottom and top.
     */
    private void drawBackgroundWithVerticalGradient(Ll3dContext context, int topEdgeColor, int bottomEdgeColor)
        throws Ll3dContext.Ll3dException {
        final float[] colors =
            this.convertColors(new int[]{topEdgeColor, bottomEdgeColor, bottomEdgeColor, topEdgeColor});
        rectBackground.setColors(colors);
        rectBackground.pushToServer(context);
        rectBackground.bind(context);
        context.drawElements(5);
    } // drawBackgroundWithVerticalGradient()

    /**
     * The left two corners take the left color and the right two take the right color. The blend
     * function is switched only for this draw and then restored to the one init sets.
     */
    private void drawEdgeFade(Ll3dContext context, int leftEdgeColor, int rightEdgeColor)
        throws Ll3dContext.Ll3dException {
        final float[] colors =
            this.convertColors(new int[]{leftEdgeColor, leftEdgeColor, rightEdgeColor, rightEdgeColor});
        rectBackground.setColors(colors);
        rectBackground.pushToServer(context);
        rectBackground.bind(context);
        context.setBlendFunction(0, 769);
        context.drawElements(5);
        context.setBlendFunction(770, 771);
    } // drawEdgeFade()

    /**
     * Any segment is drawn from the unit line by translating to the start point and scaling by the
     * differences, so a horizontal line simply has a y scale of 0.
     */
    private void drawLine(Ll3dContext context, float x1, float y1, float x2, float y2, int argbColor)
        throws Ll3dContext.Ll3dException {
        context.pushMatrix();
        try {
            context.applyTranslation(x1, y1, 0);
            context.applyScale(x2 - x1, y2 - y1, 1);

            setColorArgb(context, argbColor);
            context.bindVertices(lineBuffer.getHandle(), 2, 5126, 0, 0);
            context.drawArrays(1, 0, 2);
        } // try
        finally {
            context.popMatrix();
        } // finally
    } // drawLine()

    private void setColorArgb(Ll3dContext context, int argbColor)
        throws Ll3dContext.Ll3dException {
        setColorArgb(context, argbColor, false);
    } // setColorArgb()

    /**
     * The same unpacking serves both draw color and clear color, chosen by the flag.
     */
    private void setColorArgb(Ll3dContext context, int argbColor, boolean background)
        throws Ll3dContext.Ll3dException {
        final float a = ((argbColor & 0xFF000000) >>> 24) / 255.0f;
        final float r = ((argbColor & 0x00FF0000) >>> 16) / 255.0f;
        final float g = ((argbColor & 0x0000FF00) >>> 8) / 255.0f;
        final float b = ((argbColor & 0x000000FF) >>> 0) / 255.0f;

        if (background) {
            context.setClearColor(r, g, b, a);
        } // if
        else {
            context.setColor(r, g, b, a);
        } // else
    } // setColorArgb()

    private void setClearColorArgb(Ll3dContext context, int argbColor)
        throws Ll3dContext.Ll3dException {
        setColorArgb(context, argbColor, true);
    } // setClearColorArgb()

    /**
     * Produces r, g, b, a floats for each input color. For example, 0xFF336699 gives 0.2, 0.4,
     * 0.6, 1.0.
     */
    private float[] convertColors(int[] argbIntegerColors) {
        final int numIntegers = argbIntegerColors.length;
        final float[] result = new float[numIntegers * 4];
        for (int i = 0; i < numIntegers; i++) {
            final int r1 = i * 4;
            final int g1 = i * 4 + 1;
            final int b1 = i * 4 + 2;
            final int a1 = i * 4 + 3;

            final int argbColor = argbIntegerColors[i];
            final float a = ((argbColor & 0xFF000000) >>> 24) / 255.0f;
            final float r = ((argbColor & 0x00FF0000) >>> 16) / 255.0f;
            final float g = ((argbColor & 0x0000FF00) >>> 8) / 255.0f;
            final float b = ((argbColor & 0x000000FF) >>> 0) / 255.0f;
            result[a1] = a;
            result[r1] = r;
            result[g1] = g;
            result[b1] = b;
        } // for
        return result;
    } // convertColors()

    /**
     * Hidden key entries are skipped inside their own draw methods through isVisible.
     */
    private void drawChartKey(Ll3dContext context) throws Ll3dContext.Ll3dException {
        for (int i = 0; i < keyLabels.length; i++) {
            KeyColorView colorView = keyColorViews[i];
            colorView.draw(context);

            keyLabels[i].draw(context);
        } // for
    } // drawChartKey()

    private final Label detailXAxisLabel = new Label(FontSize.LARGE);

    private final Label yAxisLabel = new Label(FontSize.LARGE);

    /**
     * Colors rectBackground with the full color on the top corners and color / 1.5 on the bottom
     * ones, so each dot shades darker downward. Then each point is translated and scaled before
     * pointLabel draws. For example, r = 0.9 gives 0.6 at the bottom.
     */
    private void drawDataPoints(final Ll3dContext context, final float a, final float r,
        final float g, final float b, final float[][] pointXYs, final float pointLabelInDetailWidth,
        final float pointLabelInDetailHeight)
        throws Ll3dContext.Ll3dException {
        context.enableArray(32886);
        final float rFade = r / 1.5f;
        final float gFade = g / 1.5f;
        final float bFade = b / 1.5f;
        rectBackground.setColors(new float[]{r, g, b, a, rFade, gFade, bFade, a, rFade, gFade, bFade, a, r, g, b, a});
        rectBackground.pushToServer(context);
        context.setTextureEnvironmentMode(8448);
        for (int i = 0; i < pointXYs.length; i++) {
            context.pushMatrix();
            try {
                context.applyTranslation(pointXYs[i][0], pointXYs[i][1], 0);
                context.applyScale(pointLabelInDetailWidth, pointLabelInDetailHeight, 1);

                pointLabel.draw(context);
            } // try
            finally {
                context.popMatrix();
            } // finally
        } // for
        context.disableArray(32886);
    } // drawDataPoints()

    /**
     * True only when the window's left edge in chart x exactly equals the negated overview x
     * scale. Any other value shows the left fade.
     */
    private boolean getIsSliderAtBeginningOfData() {
        final float detailInOverviewLoX = convert.xDetailInOverviewToChart(-1);
        final float overviewX = layout.getOverviewToChartTransform().getXScale();
        return detailInOverviewLoX == -overviewX;
    }

    /**
     * Mirrors the beginning check for the window's right edge.
     */
    private boolean getIsSliderAtEndOfData() {
        final float detailInOverviewHiX = convert.xDetailInOverviewToChart(1);
        final float overviewX = layout.getOverviewToChartTransform().getXScale();
        return detailInOverviewHiX == overviewX;
    }

    /**
     * Each drawable is set to null after it is freed, so repeated calls on resize or dispose skip
     * it.
     */
    private void disposeDrawables() {
        if (hairlineBkgndDrawable != null) {
            hairlineBkgndDrawable.dispose();
            hairlineBkgndDrawable = null;
        } // if

        if (windowSliderDrawable != null) {
            windowSliderDrawable.dispose();
            windowSliderDrawable = null;
        } // if

        if (hairlineDrawable != null) {
            hairlineDrawable.dispose();
            hairlineDrawable = null;
        } // if

        if (overviewBkgndDrawable != null) {
            overviewBkgndDrawable.dispose();
            overviewBkgndDrawable = null;
        } // if
    } // disposeDrawables()
}
