/*
 * Builds a frame from an XML definition holding a four-column table and a two-relation MDD widget
 * under Robolectric, and fills both widgets from one interaction data set. The @Before method
 * wires the platform, toolkit, theme, dimension state and parser. It then sets dimension values, a
 * tuple set and table cells, and populates both widgets into the fields every test reads. Table
 * charts go from FvmChartConfigUiModel specs into FvmMddChartModel, and MDD charts from
 * MddChartSpec or MddChartConfigUiModel specs into DefaultMddChartModel. UaChartNavUiModel turns
 * each model into the pie or bar screen model whose values the tests check.
 */
package com.raltelin.up.ua.common.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidFrameFactory;
import com.raltelin.up.ua.android.platform.AndroidUaHlWidgetToolkit;
import com.raltelin.up.ua.android.platform.AndroidUaLlUiPlatform;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.app.session.UaAdminAccountPriv;
import com.raltelin.up.ua.common.chart.fd.FvmMddChartModel;
import com.raltelin.up.ua.common.chart.fvm.ui.model.FvmChartConfigUiModel;
import com.raltelin.up.ua.common.chart.mdd.model.DefaultMddChartModel;
import com.raltelin.up.ua.common.chart.mdd.model.MddChartModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddBarChartScreenModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddChartConfigUiModel;
import com.raltelin.up.ua.common.chart.mdd.ui.model.MddPieChartScreenModel;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.rd.dim.RdTupleSet;
import com.raltelin.up.ua.common.request.CallbackRequest;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetParserImpl;
import com.raltelin.up.ua.common.widget.parser.MddWidgetController;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaTableColLayoutConstraintSet;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.ua.common.xml.parser.XmlNames;
import com.raltelin.up.ua.common.xml.parser.XmlParser;
import com.raltelin.util.text.DefaultNumberParser;

import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A frame built by the frame parser from a definition with a table and an MDD widget, filled with
 * interaction data: the table's sorting and column choice, table charts made by
 * FvmChartConfigUiModel and shown through FvmMddChartModel, and MDD charts shown through
 * DefaultMddChartModel, on the pie and bar screen models.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TableAndMddChartTest {
    /**
     * Field paths tie the definition to the data set filled in buildFrame: 20 holds the table's
     * row count, 21 to 24 its four columns per row, and 50 the MDD data. Relation r1 spans
     * dimensions d1 and d2, r2 only d1, and these ids are the ones buildFrame registers.
     */
    private static final String FRAME =
        "<frameDefinitions><frameType frameTypeId=\"sales.main\" frameSetId=\"sales\" root=\"true\" label=\"Sales\">"
        + "<form nodeId=\"sales.form\" label=\"Sales\">"
        + "<table nodeId=\"sales.table\" label=\"Sales\" fieldPath=\"20\"><columns>"
        + "<column name=\"Region\" fieldPath=\"21\"/><column name=\"Product\" fieldPath=\"22\"/>"
        + "<column name=\"Amount\" fieldPath=\"23\" format=\"int\"/><column name=\"Units\" fieldPath=\"24\" format=\"int\"/>"
        + "</columns></table>"
        + "<mdd nodeId=\"sales.mdd\" label=\"Amounts\" fieldPath=\"50\" numRelations=\"2\">"
        + "<dimIdList numDimensions=\"2\" dimIds=\"d1,d2\"/><relations>"
        + "<relation id=\"r1\" name=\"By Region and Quarter\"><dimIdList numDimensions=\"2\" dimIds=\"d1,d2\"/></relation>"
        + "<relation id=\"r2\" name=\"By Region\"><dimIdList numDimensions=\"1\" dimIds=\"d1\"/></relation>"
        + "</relations></mdd></form></frameType></frameDefinitions>";

    /**
     * Rows in column order Region, Product, Amount, Units. Amount per region sums to East 10+7=17
     * and West 5+1=6, the totals the table chart tests expect.
     */
    private static final String[][] ROWS = {
        { "East", "A", "10", "1" }, { "West", "A", "5", "2" }, { "East", "B", "7", "3" }, { "West", "B", "1", "4" } };

    /**
     * Set anew before each test; table and mdd are the frame's first widgets of each kind, and the
     * definition has one of each.
     */
    private FrameWidgetAdapter frame;
    private TableWidgetAdapter table;
    private MddWidgetController mdd;

    /**
     * Steps run in dependency order. The theme goes on the toolkit before the frame factory gets
     * it, and dimensions are registered before their state goes to the parser. Dimension values
     * are set before the tuple set is built, and both widgets are populated last.
     */
    @Before
    public void buildFrame() throws Exception {
        final AbstractMainApplication app = (AbstractMainApplication) RuntimeEnvironment.getApplication();
        final AndroidUaLlUiPlatform llPlatform = new AndroidUaLlUiPlatform(app);
        final AndroidUaHlWidgetToolkit toolkit = new AndroidUaHlWidgetToolkit(app, llPlatform);
        final UaTheme theme = new UaTheme(llPlatform);
        toolkit.setTheme(theme);
        final AndroidFrameFactory uiFactory = new AndroidFrameFactory(app, toolkit);
        // These contexts do nothing, so alerts, questions, frame changes and callbacks the widgets
        // raise are dropped; the tests look only at model state.
        final Action.Context actionContext = new Action.Context() {
            public void showAlert(String message, int severity, Action[] actionsIfAny) { }
            public void showAlert(String message, int severity) { }
            public void askYesNoQuestion(String question, AnswerReceiver answerReceiver) { }
        };
        final Action.IxnContext ixnContext = new Action.IxnContext() {
            public void showFrame(Action.FrameDisplaySpec frameDisplaySpec) { }
            public void showRowDetails(RowDetailsUiModel rowDetails) { }
            public void submitCallback(CallbackRequest cb) { }
            public Action.Context getActionContext() { return actionContext; }
        };
        // No menu actions and no back handling, neither of which these tests use.
        final WidgetUaFrameUiModel.Container container = new WidgetUaFrameUiModel.Container.Abstract(ixnContext, theme) {
            public UaMenuActionList getMenuActionListIfAny(UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {
                return null;
            }
            public void handleBackPressed() { }
        };
        // Registers Region as d1 and Quarter as d2, each with two further int arguments, under the
        // ids the MDD definition lists.
        final RdDimNamespace.Factory dims = new RdDimNamespace.Factory(null, 5, Log.getJ2meLogger());
        dims.addDim("d1", "Region", 40, 41);
        dims.addDim("d2", "Quarter", 42, 43);
        final RdDimNamespace.WithJoinRelFactory dimState = dims.createDimState();
        // The parser gets an admin privilege object over connection properties, and a lambda that
        // wraps each parsed frame in a default UI model under the container above.
        final FrameWidgetParserImpl parser = new FrameWidgetParserImpl(uiFactory,
            new UaAdminAccountPriv(new ConnectionProperties(false, "127.0.0.1:1", "", ""), listener -> { }),
            (spec, title) -> uiFactory.createWidgetFrame(spec, new WidgetUaFrameUiModel.Default(container, title)),
            ixnContext, dimState);
        // The definition is parsed with the UA XML names, and the frame is built from the document
        // element's first child, the frameType element.
        final Document doc = new XmlParser().parse(new StringReader(FRAME), new XmlNames(UpsUaXmlNamespace.getUaXmlNames()));
        frame = parser.buildFrame(doc, doc.getFirstChildElement(doc.getDocumentElement()), false);
        table = frame.getFirstTableWidgetIfAny();
        mdd = frame.getFirstMddWidgetIfAny();

        // The order of values gives their indexes, East 0, West 1, Q1 0, Q2 1, which the tuple
        // tree refers to as index + 1.
        dimState.getDimState().getDimIfAnyForId("d1").updateValues(new Object[] { "East", "West" });
        dimState.getDimState().getDimIfAnyForId("d2").updateValues(new Object[] { "Q1", "Q2" });
        // Tuples keyed by value index + 1 (0: dimension not in the relation), one level per
        // dimension: r1 (East,Q1)=10 (East,Q2)=7 (West,Q1)=5 (West,Q2)=1, r2 East=17 West=6.
        final int[] tree = { 2, 1, 2, 5, 12,
                             3, 0, 1, 2, -1, -5, -9,
                             3, 0, 1, 2, -13, -17, -21 };
        final int[] refs = { 0, 2, -1, 0, 2, 2, -1, 0, 4, 1, -1, 0, 5, 1, -1, 0, 6, 1, -1, 0, 7, 1, -1, 0 };
        // The tuple set is built against the MDD definition's join relation dimension set from the
        // tree and the references above.
        final RdTupleSet tuples = RdTupleSet.createFromInts(mdd.getMddDefinition().getJoinRelDimSet(), tree, "17107651", refs);
        // One data set carries both widgets' values, keyed by field path; whole-widget values use
        // NULL_PARAMS.
        final IxData data = new IxData(1, 0L, new FieldValueMap(1), null);
        data.getFieldValueMap().setValue(new FieldValueKey(50, FieldPathParams.NULL_PARAMS),
            MultidimDataSet.createFromTupleSet(mdd.getMddDefinition(), tuples));
        // Field path 20 holds the row count as a string, "4" here.
        data.setValue(new FieldValueKey(20, FieldPathParams.NULL_PARAMS), Integer.toString(ROWS.length));
        // Cell (row, col) goes to field path 21 + col with the row as parameter, so row 2's
        // Amount, "7", sits at path 23 with params 2.
        for (int row = 0; row < ROWS.length; row++) {
            for (int col = 0; col < ROWS[row].length; col++) {
                data.setValue(new FieldValueKey(21 + col, new FieldPathParams(row)), ROWS[row][col]);
            }
        }
        // Both widgets read the same data, after the dimension values and tuples are in place.
        mdd.populateDataForSubtype(data, FieldPathParams.NULL_PARAMS, false);
        table.populateDataForSubtype(data, FieldPathParams.NULL_PARAMS, false);
    }

    /**
     * Sorting by Amount ascending and then descending reorders the rows. removeSorting clears the
     * sort and brings back the data's own row order, 10 5 7 1 as in ROWS.
     */
    @Test
    public void sortsAscendingDescendingAndOff() {
        final UaTableModel model = table.getTableModel();
        final UaTableModel.ColDataSource amount = find(model, "Amount");
        model.sort(new UaTableModel.Sort(amount, true));
        assertEquals("1 5 7 10", column(model, amount));
        model.sort(new UaTableModel.Sort(amount, false));
        assertEquals("10 7 5 1", column(model, amount));
        model.removeSorting();
        assertEquals(null, model.getSortIfAny());
        assertEquals("10 5 7 1", column(model, amount));
    }

    @Test
    public void selectsAnotherColumnIntoAPosition() {
        final UaTableModel model = table.getTableModel();
        // The table is not on screen, so a view gives the model its width.
        model.setView(new UaTableModel.View() {
            public UaTableColLayoutConstraintSet getTableColLayoutConstraintSet() {
                return new UaTableColLayoutConstraintSet() {
                    public int getViewportWidth() { return 120; }
                    public int getColumnSeparation() { return 4; }
                };
            }
            public boolean getShouldLayoutOverflowColumns() { return false; }
            public void dataChanged() { }
            public void selectedRowChanged() { }
            public void colLayoutChanged() { }
        });
        // Data sources that can be placed at position 0; the test needs at least two to pick the
        // last one.
        final UaTableModel.ColDataSource[] avail = model.getAvailDataSources(0);
        assertTrue(avail.length > 1);
        final UaTableModel.ColDataSource other = avail[avail.length - 1];
        // After the last available source is put at position 0, the model reports its index among
        // the sources there as the last index.
        model.setColIndex(0, other);
        assertEquals(other, model.getColumn(0));
        assertEquals(model.getAvailDataSources(0).length - 1, model.getIndexOfColDataSourceAmongAvailableSources(0));
    }

    @Test
    public void tablePieChartFromConfigSumsPerLabel() throws Exception {
        // With no existing spec, the pie config takes Region as the slice label column. Amount
        // summed per region then gives East 17 and West 6.
        final FvmChartConfigUiModel config = new FvmChartConfigUiModel(UaChartType.PIE_CHART, null, table);
        assertEquals("Region", config.getColumnName(config.getSliceLabelBarGroupOrLineXColumnIndex()));
        final MddPieChartScreenModel pie = (MddPieChartScreenModel) chart(tableChartModel(config.createNewChartSpec(params("Sales"))));
        assertEquals(2, pie.getNumSlices());
        assertEquals("East=17 West=6", slices(pie));

        // Units as the slice values, and Product as a value the user selects (first: A).
        config.setSliceValuesColumnIndexIfAny(3);
        config.setColumnIsUserSelected(1);
        final MddPieChartScreenModel byProduct = (MddPieChartScreenModel) chart(tableChartModel(config.createNewChartSpec(params("Units"))));
        // Only the A rows count: East,A has Units 1 and West,A has Units 2.
        assertEquals("East=1 West=2", slices(byProduct));
        assertEquals("Product", byProduct.getFixedDimLabel(0));
        assertEquals(2, byProduct.getSelectableFixedDimValueSet(0).getNumDimValues());
    }

    @Test
    public void tableBarChartGroupsIncludedColumnsByLabel() throws Exception {
        // A default bar config groups by Region with two bars per region, Amount first. East gets
        // Amount 17 and Units 1+3=4; West gets Amount 6 and Units 2+4=6.
        final FvmChartConfigUiModel config = new FvmChartConfigUiModel(UaChartType.BAR_CHART, null, table);
        final UaChartSpec spec = config.createNewChartSpec(params("Bars"));
        final MddBarChartScreenModel bar = (MddBarChartScreenModel) chart(tableChartModel(spec));
        assertEquals(2, bar.getNumAbscissaDimValues());
        assertEquals("East", bar.getAbscissaDimValueLabel(0));
        assertEquals(2, bar.getNumBarsPerAbscissaDimValue());
        assertEquals("Amount", bar.getBarKeyLabel(0));
        assertEquals("17", bar.getBarTotalLabel(0, 0));
        assertEquals("4", bar.getBarTotalLabel(0, 1));
        assertEquals("6", bar.getBarTotalLabel(1, 0));
        // Segment heights are measured against the tallest bar; East's Amount, 17, is the largest
        // total, so its height is 1.0.
        assertEquals(1.0, bar.getBarSegmentHeight(0, 0, 0), 0.0);

        // Editing the chart starts from its spec.
        final FvmChartConfigUiModel edit = new FvmChartConfigUiModel(UaChartType.BAR_CHART, spec, table);
        assertEquals(spec, edit.createNewChartSpec(params("Bars")));
    }

    @Test
    public void tableChartConfigKeepsOneColumnIncluded() throws Exception {
        final FvmChartConfigUiModel config = new FvmChartConfigUiModel(UaChartType.BAR_CHART, null, table);
        // Excluding Amount and then Units leaves Units included, so the config keeps at least one
        // column. A name of one space is then refused with the message checked below.
        config.setColumnIsExcluded(2);
        config.setColumnIsExcluded(3);
        assertFalse(config.getIsColumnIncluded(2));
        assertTrue(config.getIsColumnIncluded(3));
        try {
            config.createNewChartSpec(params(" "));
            // Reaching this line fails the test: AssertionError is an Error, not an Exception, so
            // it passes the catch below.
            throw new AssertionError("a chart without a name was made");
        } catch (Exception e) {
            assertEquals("Specify a chart name.", e.getMessage());
        }
    }

    @Test
    public void mddPieChartSlicesAreTheRegionSums() throws Exception {
        // Relation r2 holds the one dimension Region, so no dimension is fixed and each slice is a
        // region's stored total, East 17 and West 6.
        final MddChartSpec.PieChart spec = new MddChartSpec.PieChart("c1", "Pie", "r2", new String[0], null, null, "d1");
        final MddPieChartScreenModel pie = (MddPieChartScreenModel) chart(mddChartModel(new UaChartSpec(spec, null)));
        assertEquals(2, pie.getNumSlices());
        assertEquals("East", pie.getSliceDimValueLabel(0));
        assertEquals("17", pie.getSliceValueLabel(0));
        assertEquals("6", pie.getSliceValueLabel(1));
        // 17 of 23 is 266 degrees.
        assertEquals(266, pie.getSliceSubtendedAngle(0));
    }

    @Test
    public void mddPieChartWithoutFixedDimSumsEachRegionsQuarters() throws Exception {
        // Over r1 with no fixed dimension, each region's slice adds its quarters: East 10+7=17 and
        // West 5+1=6, the same as r2's totals.
        final MddChartSpec.PieChart spec = new MddChartSpec.PieChart("c1", "Pie", "r1", new String[0], null, null, "d1");
        final MddPieChartScreenModel pie = (MddPieChartScreenModel) chart(mddChartModel(new UaChartSpec(spec, null)));
        assertEquals("East=17 West=6", slices(pie));
    }

    @Test
    public void mddConfiguredPieKeepsTheOtherDimensionFixed() throws Exception {
        // With no prior spec, the config fixes the dimension not used for slices, Quarter, at its
        // first value Q1. The slices are then East,Q1 at 10 and West,Q1 at 5.
        final MddChartConfigUiModel config = new MddChartConfigUiModel(UaChartType.PIE_CHART, null, mdd, new DefaultNumberParser());
        final UaChartSpec spec = config.createNewChartSpec(params("Quarterly"));
        final MddPieChartScreenModel pie = (MddPieChartScreenModel) chart(mddChartModel(spec));
        assertEquals("Quarter", pie.getFixedDimLabel(0));
        assertEquals("Q1", pie.getSelectedFixedDimValueLabel(0));
        assertEquals("10", pie.getSliceValueLabel(0));
        assertEquals("5", pie.getSliceValueLabel(1));
    }

    @Test
    public void mddBarChartGroupsQuartersByRegion() throws Exception {
        // With Quarter and Region given in this order, the abscissa is Region and each region gets
        // a bar per quarter: East Q2 is 7 and West Q1 is 5.
        final MddChartSpec.BarChart spec = new MddChartSpec.BarChart("c2", "Bars", "r1", new String[0], null, null,
            "d2", "d1", null, false);
        final MddBarChartScreenModel bar = (MddBarChartScreenModel) chart(mddChartModel(new UaChartSpec(spec, null)));
        assertEquals(2, bar.getNumAbscissaDimValues());
        assertEquals("West", bar.getAbscissaDimValueLabel(1));
        assertEquals("Q2", bar.getBarKeyLabel(1));
        assertEquals("7", bar.getBarTotalLabel(0, 1));
        assertEquals("5", bar.getBarTotalLabel(1, 0));
        // East Q1, 10, is the tallest bar, so West Q1's 5 makes a segment of height 0.5.
        assertEquals(10.0, bar.getMaxBarHeight(), 0.0);
        assertEquals(0.5, bar.getBarSegmentHeight(1, 0, 0), 0.0);
    }

    /**
     * Chart models over the table widget; mddChartModel below also takes the frame that holds the
     * MDD widget.
     */
    private FvmMddChartModel tableChartModel(UaChartSpec spec) {
        return new FvmMddChartModel(controls(), chartSet(spec), new DefaultNumberParser(), table);
    }

    private DefaultMddChartModel mddChartModel(UaChartSpec spec) {
        return new DefaultMddChartModel(controls(), chartSet(spec), new DefaultNumberParser(), frame, mdd);
    }

    /**
     * A navigation model titled Sales over the model's chart set. Its screen model is for the
     * set's only chart, and callers cast it to the pie or bar type the spec asks for.
     */
    private static UaChartNavUiModel.ScreenModel chart(MddChartModel model) {
        return new UaChartNavUiModel(model, "Sales", null).getScreenModel();
    }

    /**
     * A chart set holding just the given spec.
     */
    private static UaChartSet chartSet(UaChartSpec spec) {
        return new UaChartSet(null, new UaChartSpec[] { spec }, false);
    }

    /**
     * Application controls that ignore add, edit and remove requests, offer no chart types and
     * return no publish action.
     */
    private static UaChartModel.ControlsFromApplication controls() {
        return new UaChartModel.ControlsFromApplication() {
            public void addChart(String currentChartIdIfAny) { }
            public void editChart(String chartId) { }
            public void removeChart(String chartId) { }
            public void processGraphicNavCompleted(boolean userExplicitlySelectedToGoBackToData) { }
            public UaChartType[] getAvailableChartTypes() { return new UaChartType[0]; }
            public Action getPublishSettingsActionIfAdmin() { return null; }
        };
    }

    /**
     * Common chart parameters with id c1, the given name and no drill-down chart.
     */
    private static UaChartFrameUiModel.CommonChartConfigParams params(final String name) {
        return new UaChartFrameUiModel.CommonChartConfigParams() {
            public String getChartId() { return "c1"; }
            public String getChartName() { return name; }
            public String getDrillDownChartIdIfAny() { return null; }
        };
    }

    /**
     * Slices as label=value joined by spaces, for example East=17 West=6.
     */
    private static String slices(MddPieChartScreenModel pie) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < pie.getNumSlices(); i++) {
            s.append(i > 0 ? " " : "").append(pie.getSliceDimValueLabel(i)).append('=').append(pie.getSliceValueLabel(i));
        }
        return s.toString();
    }

    /**
     * Looks a column up by label among all data sources, not only the shown ones; an unknown label
     * fails the test with that label.
     */
    private static UaTableModel.ColDataSource find(UaTableModel model, String label) {
        final UaTableModel.ColDataSource[] all = model.getAllColDataSources();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getLabel().equals(label)) {
                return all[i];
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Formatted values of one column in the current row order, joined by spaces; one value holder
     * is refilled for each row.
     */
    private static String column(UaTableModel model, UaTableModel.ColDataSource col) {
        final StringBuilder s = new StringBuilder();
        final com.raltelin.up.uam.data.UaFormattedValue value = new com.raltelin.up.uam.data.UaFormattedValue();
        for (int row = 0; row < model.getNumRows(); row++) {
            col.getCellFormattedValue(value, row);
            s.append(row > 0 ? " " : "").append(value.getValue());
        }
        return s.toString();
    }
}
