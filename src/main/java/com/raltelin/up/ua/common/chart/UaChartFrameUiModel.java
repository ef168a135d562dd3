package com.raltelin.up.ua.common.chart;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.chart.UaChartType;
import com.raltelin.chart.mdd.model.MddChartSpec;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.J2meComparator;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * API that controls what is on the "graphic nav" screen in a UI model
 * independent way.  This class handles the process for "add chart", "edit
 * chart", etc. i.e. the logic for moving between the different components on
 * the graphic nav screen.
 */
public final class UaChartFrameUiModel {
  public interface View {

    /**
     * Asks the view to render a new screen for the UI model to go along with
     * the setting of the current screen.
     */
    public void screenChanged();
  }

  public static interface ControlsFromApplication {

    /**
     * Saves the given chart set as a replacement of any current chart set
     * (even if the chart set has no charts).
     */
    public void saveChartSet(UaChartSet newChartSet);

    /**
     * Removes the current chart set by discarding it entirely.
     */
    public void removeChartSet();

    /**
     * Tells application to exit the chart start/nav screen, as chart start/nav
     * is complete for any reason, ie. take them to the tree nav screen, or
     * close the chart start/nav screen (if a separate frame).
     */
    public void processGraphicNavCompleted(boolean userExplicitlySelectedToGoBackToData);

    /**
     * True if this frame is the root frame of the application's mobile device
     * UI (ie. only when the chart is the main thing the user jumped to from a
     * menu).
     */
    public boolean getIsRootFrame();

    /**
     * If the given user is an admin, then returns a publish action
     * that handles saving the current chart set as a publish to admin.
     */
    public Action getPublishSettingsActionIfAdmin(
      UaChartSet currentChartSet);
  }

  /**
   * Visitor for asking questions about the UI model.
   */
  public static interface ScreenUiModelVisitor {
    public void visit(AddOrEditChartScreen uiModel);
    public void visit(ChartNavScreen uiModel);
  }

  /**
   * Screens are inner classes, so each is bound to the frame model that created it and reads its
   * current chart set.
   */
  public abstract class Screen {


    /**
     * Accepts the given visitor.
     */
    public abstract void accept(ScreenUiModelVisitor visitor);
  }

  /**
   * GUI API for when a user is adding a chart or editing an existing chart.
   */
  public final class AddOrEditChartScreen extends Screen implements CommonChartConfigParams {


    private int chartTypeIndex = 0;
    private String chartName = "";
    /**
     * A value of -1 means no drill-down chart.
     */
    private int drillDownChartIndexIfAny = -1;
    private boolean isPrimaryChart = false;
    private boolean isPrimaryViewOfIxn = false;
    private AddOrEditChartScreenView dialogViewIfAny = null;

    /**
     * These arrays run parallel in chart-set order, without the edited chart.
     */
    private final String[] otherChartIds;
    private final String[] otherChartNames;

    /** The chart id will be a new one if we were adding, or existing one for
     * the edit chart. */
    private final String chartId;
    private final boolean isAdd;
    private UaChartType chartType;
    private UaChartConfigScreenUiModel chartTypeSpecificConfigUiModel;
    private final UaChartSet initChartSetIfAny;
    private final int initIndexOfChartToEditIfAny;
    private final ChartNavScreen screenToShowOnCancelIfAny;

    private AddOrEditChartScreen(int indexOfChartToEditIfEditing, ChartNavScreen screenToShowOnCancelIfAny) {
      // An editing index must point into the current chart set; any negative index means add.
      if (indexOfChartToEditIfEditing >= 0
        && (chartSetIfAny == null || indexOfChartToEditIfEditing >= chartSetIfAny.getNumCharts()))
      {
        throw new IllegalArgumentException();
      }
      this.isAdd = indexOfChartToEditIfEditing < 0;

      this.initChartSetIfAny = chartSetIfAny;
      this.initIndexOfChartToEditIfAny = indexOfChartToEditIfEditing;
      this.screenToShowOnCancelIfAny = screenToShowOnCancelIfAny;

      // Compute parallel arrays of the other chart ids and names, excluding
      // the chart we are being opened to edit.
      // Note that there is logic relying on a stable set of other chart names
      // and ids whether the chart we are opening to edit is primary or not.
      if (initChartSetIfAny != null) {
        int numCharts = initChartSetIfAny.getNumCharts();
        int numOtherCharts;
        if (isAdd) {
          numOtherCharts = numCharts;
        }
        else {
          // The edited chart is left out, and the range check above keeps the loop filling exactly
          // numOtherCharts slots.
          numOtherCharts = numCharts - 1;
        }

        {
          otherChartIds = new String[numOtherCharts];
          otherChartNames = new String[numOtherCharts];
          int countOtherChart = 0;
          for (int i = 0; i < numCharts; ++i) {
            if (i != initIndexOfChartToEditIfAny) {
              UaChartSpec chart = initChartSetIfAny.getChart(i);
              otherChartIds[countOtherChart] = chart.getRdscChartSpec().getChartId();
              otherChartNames[countOtherChart]
                = chart.getRdscChartSpec().getChartTypeName() + ": " + chart.getRdscChartSpec().getChartName();
              ++countOtherChart;
            }
          }
        }
      }
      else {
        otherChartIds = new String[0];
        otherChartNames = new String[0];

      }

      // This must run after isAdd, the initial index and otherChartIds are set, because a new id
      // is computed from the existing ids.
      this.chartId = computeChartId();

      // Compute initial settings from the default new chart or chart we are
      // editing.
      UaChartSpec initChartIfAny;
      if (initIndexOfChartToEditIfAny >= 0) {
        initChartIfAny = initChartSetIfAny.getChart(initIndexOfChartToEditIfAny);
      }
      else {
        initChartIfAny = null;
      }

      if (initChartIfAny != null) {
        MddChartSpec.RdscChartSpec rdscChartSpec = initChartIfAny.getRdscChartSpec();
        chartName = rdscChartSpec.getChartName();
        // The drill-down index refers to otherChartIds and otherChartNames, not to positions in
        // the chart set.
        drillDownChartIndexIfAny = J2meArrayUtils.computeIndexInArrayIfAny(
          otherChartIds, rdscChartSpec.getDrillDownChartIdIfAny());
        // The first chart of a set is the primary chart.
        isPrimaryChart = initIndexOfChartToEditIfAny == 0;
        chartTypeIndex = getChartTypeIndex(rdscChartSpec.getChartTypeName());
      }
      else {
        chartName = "New Chart";
        drillDownChartIndexIfAny = -1;
        // A new chart is primary only when no other charts exist.
        isPrimaryChart = initChartSetIfAny == null
          ? true
          : initChartSetIfAny.getNumCharts() <= 0;
        chartTypeIndex = getChartTypeIndex(UaChartType.BAR_CHART.getShortName());
      }

      isPrimaryViewOfIxn = chartSetIfAny == null
        ? false
        : chartSetIfAny.getIsPrimaryViewForIxn();

      // The chart's type name must be one of chartTypeNames, because an index of -1 here throws.
      this.chartType = supportedChartTypes[chartTypeIndex];
      this.chartTypeSpecificConfigUiModel
        // Give the chart provider a step by which to initially configure its
        // chart type specific config panel (ie either a dialog popup or side
        // panel) with the initial config on edit chart or default config on add
        // chart.
        = uiModelFactory.createConfigScreenUiModel(supportedChartTypes[chartTypeIndex], initChartIfAny);
    }


    public boolean getIsAdd() {
      return isAdd;
    }

    // ========= GUI INPUT INTERFACE

    public String getChartId() {
      return chartId;
    }

    public String getChartName() {
      return chartName;
    }

    public int getChartTypeIndex() {
      return chartTypeIndex;
    }

    public UaChartType getChartType() {
      return chartType;
    }

    public String[] getChartTypeNames() {
      return J2meArrayUtils.cloneStrings(chartTypeNames);
    }

    public boolean getIsPrimaryChart() {
      return isPrimaryChart;
    }

    public int getDrillDownChartIndexIfAny() {
      return drillDownChartIndexIfAny;
    }

    public String getDrillDownChartIdIfAny() {
      // A negative index yields null, meaning no drill-down chart.
      return drillDownChartIndexIfAny >= 0 ? otherChartIds[drillDownChartIndexIfAny] : null;
    }

    public String[] getDrillDownChartNames() {
      return J2meArrayUtils.cloneStrings(otherChartNames);
    }

    /**
     * A lone chart always goes first in computeChartSet, so the primary flag can only matter when
     * other charts exist.
     */
    public boolean getCanEditIsPrimaryChart() {
      return otherChartIds.length > 0;
    }

    public UaChartConfigScreenUiModel getChartTypeSpecificConfigUiModel() {
      return chartTypeSpecificConfigUiModel;
    }

    /**
     * @return Whether this chart set should be the primary view that opens when
     * an interaction's data is viewed.
     */
    public boolean getIsPrimaryViewOfIxn() {
      return isPrimaryViewOfIxn;
    }

    // ========= GUI EVENT HANDLING

    public void setDialogView(AddOrEditChartScreenView newDialogView) {
      this.dialogViewIfAny = newDialogView;
    }

    public void setChartName(String newChartName) {
      // Null becomes empty and the name is trimmed, so a name of only spaces fails validation in
      // computeChartSet.
      newChartName = newChartName == null ? "" : newChartName;
      this.chartName = newChartName.trim();
    }

    public void setIsPrimaryViewOfIxn(boolean isPrimaryViewOfIxn) {
      this.isPrimaryViewOfIxn = isPrimaryViewOfIxn;
    }

    public void setIsPrimaryChart(boolean newIsPrimaryChart) {
      this.isPrimaryChart = newIsPrimaryChart;
    }

    public void setDrillDownChartIndexIfAny(int newIndex) {
      // Indexes past the end and unchanged values are ignored. Any negative value is accepted and
      // means no drill-down chart.
      if (newIndex < otherChartIds.length && newIndex != drillDownChartIndexIfAny) {
        drillDownChartIndexIfAny = newIndex;
      }
    }

    public void setChartTypeIndex(int newIndex) {
      // Out-of-range or unchanged indexes are ignored, so the config model is rebuilt only on a
      // real type change.
      if (newIndex >= 0 && newIndex < supportedChartTypes.length && newIndex != chartTypeIndex) {

        // Update based on chart type selection.
        chartTypeIndex = newIndex;
        chartType = supportedChartTypes[chartTypeIndex];
        UaChartSpec chartSpecIfAny;
        // This carries the current settings over to the new chart type. If the old config model
        // cannot build a spec, a null spec makes the new model start from defaults.
        try {
          chartSpecIfAny = chartTypeSpecificConfigUiModel != null
            ? chartTypeSpecificConfigUiModel.createNewChartSpec(this)
            : null;
        }
        catch (Exception e) {
          chartSpecIfAny = null;
        }
        chartTypeSpecificConfigUiModel
          = uiModelFactory.createConfigScreenUiModel(chartType, chartSpecIfAny);

        // Notify the GUI.
        fireChartTypeChanged();
      }
    }

    public String computeErrorMessage() {
      try {
        UaChartSet newChartSet = computeChartSet();
        return newChartSet.equals(initChartSetIfAny) ? NOT_MODIFIED : null;
      }
      catch (Exception e) {
        String exceptionMessage = e.getMessage();
        return exceptionMessage != null ? exceptionMessage : "Chart settings were not valid.";
      }
    }


    // ========= CONTROLLER OPERATIONS

    public boolean isChanged() {
      // This compares by reference on purpose: only the NOT_MODIFIED constant returned by
      // computeErrorMessage counts as unchanged, and any validation message counts as changed.
      return computeErrorMessage() != NOT_MODIFIED;
    }

    /** Saves these settings as the chart graphic nav options, or logs an
     * error if the settings are not complete. */
    public void save() {
      UaChartSet newChartSet;
      try {
        newChartSet = computeChartSet();
      }
      catch (Exception e) {
        String exceptionMessage = e.getMessage();
        Log.error("Attempt to save, but there were errors"
          + (exceptionMessage != null ? (": " + exceptionMessage) : ".")
          , e);
        return;
      }

      // When nothing differs from the initial set, nothing is saved and the add-or-edit screen
      // stays current.
      if (!newChartSet.equals(initChartSetIfAny)) {
        // Set the new tuple.
        chartSetIfAny = newChartSet;

        // Notify application.
        application.saveChartSet(newChartSet);

        // The ChartNavScreen constructor reads chartSetIfAny and throws if it is null, so
        // chartSetIfAny must be assigned first.
        screenUiModelIfAny = new ChartNavScreen(chartId);
        fireScreenChanged(false);
      }
    }

    public void cancel() {
      if (screenToShowOnCancelIfAny != null) {
        // This builds a fresh nav screen from the current chart set; the stored screen object only
        // decides whether to show one.
        setScreenToShowChart(chartId);
      }
      else {
        exitGraphicNav(false);
      }
    }

    // ========= VISITOR INTERFACE

    /**
     * Enables dispatching to either the add chart screen or the navigate charts
     * screen.
     */
    public void accept(ScreenUiModelVisitor visitor) {
      visitor.visit(this);
    }

    // ========= INTERNAL OPERATIONS



    /**
     * Computes a new chart set using the current contents of the UI model,
     * throwing an exception if it is incomplete.
     */
    private UaChartSet computeChartSet() throws Exception {
      // The message of this exception is what computeErrorMessage returns to the UI.
      if (chartName == null || chartName.trim().length() <= 0) {
        throw new Exception("Specify a chart name.");
      }

      UaChartSpec newChart
        = chartTypeSpecificConfigUiModel.createNewChartSpec(this);

      // This drops the chart with this id, so an edit replaces the old version of the chart; on
      // add the new id is not in the set and every chart is kept.
      UaChartSpec[] otherCharts = computeOtherCharts(initChartSetIfAny, chartId);
      UaChartSpec[] newCharts = new UaChartSpec[otherCharts.length + 1];

      // If new chart is not supposed to be primary chart, inject it after the
      // first item which may be the former primary without being replaced.  If
      // there is no former primary then this case should not happen.
      if (!isPrimaryChart && otherCharts.length > 0) {
        newCharts[0] = otherCharts[0];
        otherCharts[0] = newChart;
      }
      else {
        newCharts[0] = newChart;
      }

      // Sort the other charts.
      J2meCollectionUtils.sort(otherCharts, new ChartComparator());
      System.arraycopy(otherCharts, 0, newCharts, 1, otherCharts.length);

      // Construct the new chart set.
      return new UaChartSet(null, newCharts, isPrimaryViewOfIxn);
    }

    private String computeChartId() {
      // An edit keeps the chart's existing id; an add generates one from the ids already in the
      // set.
      return !isAdd
        ? initChartSetIfAny.getChart(initIndexOfChartToEditIfAny).getRdscChartSpec().getChartId()
        : UaChartUtils.computeNewChartId(otherChartIds);
    }

    /**
     * This needs an exact match on the short name and returns -1 when the name is absent.
     */
    private int getChartTypeIndex(String chartTypeName) {
      for (int i = 0; i < chartTypeNames.length; i++) {
        if (chartTypeNames[i].equals(chartTypeName)) {
          return i;
        }
      }

      return -1;
    }

    private void fireChartTypeChanged() {
      if (dialogViewIfAny != null) {
        dialogViewIfAny.chartTypeChanged();
      }
    }
  }


  /**
   * Method(s) that the UI can call on the "add or edit chart" screen.
   */
  public static interface AddOrEditChartScreenView {

    /**
     * Tells the dialog that the chart type has changed so to change the chart
     * type specific config panel.
     */
    public void chartTypeChanged();
  }

  /**
   * GUI API for browsing charts in the current interaction.
   */
  public final class ChartNavScreen extends Screen {

    private final UaChartNavUiModel chartNavUiModel;

    private ChartNavScreen(String preferredInitChartIdIfAny) {
      if (chartSetIfAny == null) {
        // This screen cannot exist without a chart set.
        throw new RuntimeException();
      }
      chartNavUiModel = uiModelFactory.createChartNavUiModel(
        new ControlsFromAppImpl(), chartSetIfAny, preferredInitChartIdIfAny);
    }

    /**
     * Enables dispatching to either the add chart screen or the navigate charts
     * screen.
     */
    public void accept(ScreenUiModelVisitor visitor) {
      visitor.visit(this);
    }

    /**
     * Delegates to the chart nav model that actually shows the chart with the
     * given chartTypeSpecificConfigUiModel and other info.  The framework UI model should not
     * need to know about data required to show the chart other than the
     * start/nav model uses.
     */
    public UaChartNavUiModel getChartNavUiModel() {
      return chartNavUiModel;
    }

    private final class ControlsFromAppImpl implements UaChartModel.ControlsFromApplication {

      public void addChart(String currentChartIdIfAny) {
        setScreenToAddOrEdit(null, ChartNavScreen.this);
      }

      public void editChart(String chartId) {
        setScreenToAddOrEdit(chartId, ChartNavScreen.this);
      }

      public void removeChart(String chartId) {
        if (chartSetIfAny != null && chartId != null) {
          UaChartSpec[] newCharts = computeOtherCharts(chartSetIfAny, chartId);
          boolean isPrimaryViewForIxn = chartSetIfAny == null
            ? false
            : chartSetIfAny.getIsPrimaryViewForIxn();

          int numNewCharts = newCharts.length;
          // This acts only if the id was actually in the set; an unknown id changes nothing.
          if (numNewCharts < chartSetIfAny.getNumCharts()) {

            if (numNewCharts > 0) {

              for (int i = 0; i < numNewCharts; i++) {
                MddChartSpec.RdscChartSpec chartSpec = newCharts[i].getRdscChartSpec();
                // Drill-down links to the removed chart are cleared so no remaining chart points
                // at it.
                if (chartId.equals(chartSpec.getDrillDownChartIdIfAny())) {
                  chartSpec.setDrillDownChartIdIfAny(null);
                }
              }

              chartSetIfAny = new UaChartSet(null, newCharts, isPrimaryViewForIxn);
              application.saveChartSet(chartSetIfAny);

              // This shows the first remaining chart whose type is supported. If none is
              // supported, graphic nav is left.
              for (int i = 0; i < newCharts.length; i++) {
                if (J2meArrayUtils.contains(supportedChartTypes, newCharts[i].getRdscChartSpec().getChartType())) {
                  setScreenToShowChart(newCharts[i].getRdscChartSpec().getChartId());
                  return;
                }
              }

              exitGraphicNav(false);
            }
            else {
              // When the last chart is removed, the whole set is discarded instead of being saved
              // empty.
              chartSetIfAny = null;

              application.removeChartSet();
              exitGraphicNav(false);
            }
          }
        }
      }

      public void processGraphicNavCompleted(boolean userExplicitlySelectedToGoBackToData)
      {
        exitGraphicNav(userExplicitlySelectedToGoBackToData);
      }

      public Action getPublishSettingsActionIfAdmin() {
        return application.getPublishSettingsActionIfAdmin(chartSetIfAny);
      }

      public UaChartType[] getAvailableChartTypes() {
        return supportedChartTypes;
      }

    }
  }

  public static interface CommonChartConfigParams {

    public String getChartId();

    public String getChartName();

    public String getDrillDownChartIdIfAny();
  }

  private final UaChartUiModelFactory uiModelFactory;
  private final ControlsFromApplication application;
  private final String[] chartTypeNames;
  private final UaChartType[] supportedChartTypes;

  /** Nullable model of a screen.  Null when add/edit chart screen is currently
   * not open. */
  private Screen screenUiModelIfAny = null;

  /** Set of all specs from configured to unconfigured that are count as charts
   * in this interaction. */
  private UaChartSet chartSetIfAny;

  /**
   * Current view if any.
   */
  private View view = null;

  // ============= LIFECYCLE INTERNAL OPERATIONS

  /**
   * Constructor.
   *
   * @param supportedChartTypes All the chart types supported by this instance
   * of the UI model.
   *
   * @param chartSetIfAny Initial chart set if any.
   *
   * @param preferredInitChartIdIfAny If the chartSetIfAny is non null,
   * then this is the chart (by id) that is opened to initially after creating
   * the model, or null if there are none.  This parameter should null in the
   * case where the user is creating/editing the charts, and the charts are
   * being shown on a different frame. Must be null if chartSetIfAny is null.
   */
  protected UaChartFrameUiModel(
    ControlsFromApplication application
    , UaChartSet chartSetIfAny
    , String preferredInitChartIdIfAny
    , UaChartUiModelFactory uiModelFactory
    , UaChartType[] supportedChartTypes) {

    // chartSetIfAny and preferredInitChartIdIfAny may be null; the other arguments may not.
    if (application == null || uiModelFactory == null || supportedChartTypes == null) {
      throw new IllegalArgumentException();
    }

    this.application = application;
    this.uiModelFactory = uiModelFactory;
    this.chartSetIfAny = chartSetIfAny;
    this.supportedChartTypes = supportedChartTypes;

    // The short names stay parallel to supportedChartTypes, so index i means the same type in
    // both.
    this.chartTypeNames = new String[supportedChartTypes.length];
    for (int i = 0; i < chartTypeNames.length; i++) {
      chartTypeNames[i] = supportedChartTypes[i].getShortName();
    }

    // Starting on a chart requires a non-null chart set, since ChartNavScreen throws without one.
    // Otherwise the model starts on the add screen.
    if (preferredInitChartIdIfAny != null) {
      setScreenToShowChart(preferredInitChartIdIfAny);
    }
    else {
      setScreenToAddOrEdit(null, null);
    }
  }

  // ============= GETTERS

  /**
   * @return Current screen model, or null if no screen is active.
   */
  public Screen getScreenUiModelIfAny() {
    return screenUiModelIfAny;
  }

  // ============= SETTERS

  public void setView(View view) {
    this.view = view;
  }

  // ============= GUI EVENT HANDLING

  public boolean getChartCanBePrimaryView() {
    return application.getIsRootFrame();
  }


  // ===================== INTERNAL OPERATIONS

  /**
   * 1) Activates an add-or-edit screen model as the current screen.
   *
   * @param screenToShowOnCancelIfAny If non null, then a chart nav screen is
   * shown when the user exits the add-or-edit screen on a cancel.  Often this
   * is a graphic nav show that precedes the edit screen.  If null, then the
   * graphic nav is closed on cancel.
   */
  private void setScreenToAddOrEdit(String chartId, ChartNavScreen screenToShowOnCancelIfAny) {
    // A null or unknown id leaves the index at -1, which opens the add screen.
    int chartIndex = -1;
    if (chartId != null) {
      int numCharts;
      if (chartSetIfAny != null) {
        numCharts = chartSetIfAny.getNumCharts();
      }
      else {
        numCharts = 0;
      }

      for (int i = 0; i < numCharts; ++i) {
        if (chartId.equals(chartSetIfAny.getChart(i).getRdscChartSpec().getChartId())) {
          chartIndex = i;
          break;
        }
      }
    }

    screenUiModelIfAny = new AddOrEditChartScreen(chartIndex, screenToShowOnCancelIfAny);
    fireScreenChanged(true);
  }

  /**
   * 1) Fires an event that the screen has changed.
   * 2) Notifies the application that graphic nav completed if no new screen as
   * a result.
   */
  private void fireScreenChanged(boolean preferToShowDataIfNoScreenModel) {
    if (view != null) {
      view.screenChanged();
    }
    // The application hears about completion only when no screen remains, so passing a non-null
    // screen never ends graphic nav.
    if (screenUiModelIfAny == null) {
      application.processGraphicNavCompleted(preferToShowDataIfNoScreenModel);
    }
  }

  private void setScreenToShowChart(ChartNavScreen screenUiModel) {
    screenUiModelIfAny = screenUiModel;
    fireScreenChanged(true);
  }

  private void setScreenToShowChart(String preferredChartIdIfAny) {
    setScreenToShowChart(new ChartNavScreen(preferredChartIdIfAny));
  }

  private void exitGraphicNav(boolean userExplicitlySelectedToGoBackToData) {
    // Clearing the screen first makes fireScreenChanged report completion to the application.
    screenUiModelIfAny = null;
    // Notify the GUI that the screen changed.
    fireScreenChanged(userExplicitlySelectedToGoBackToData);
  }

  // ===================== STATIC OPERATIONS

  /**
   * Helper compares charts alphabetically by name.
   */
  private static final class ChartComparator implements J2meComparator {

    private ChartComparator() {
    }

    public int compare(Object first, Object second) {
      // Alphabetical compare by chart name.
      String firstChartName = ((UaChartSpec) first).getRdscChartSpec().getChartName();
      String secondChartName = ((UaChartSpec) second).getRdscChartSpec().getChartName();
      // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". A null chart name
      // throws.
      return firstChartName.compareTo(secondChartName);
    }
  }

  /**
   * The message is a sentinel compared by identity in isChanged, so computeErrorMessage must
   * return this constant itself, not an equal string.
   */
  private static final String NOT_MODIFIED = "Chart settings were not modified.";

  private static UaChartSpec[] computeOtherCharts(UaChartSet chartSetIfAny, String chartIdIfAny) {
    if (chartSetIfAny != null) {
      WlArrayList newChartList = new WlArrayList(3);
      int numCharts = chartSetIfAny.getNumCharts();
      for (int i = 0; i < numCharts; ++i) {
        UaChartSpec chart = chartSetIfAny.getChart(i);
        if (chartIdIfAny == null || !chartIdIfAny.equals(chart.getRdscChartSpec().getChartId())) {
          newChartList.add(chart);
        }
      }
      // The remaining charts keep their order from the chart set.
      return (UaChartSpec[]) newChartList.toArray(new UaChartSpec[newChartList.getSize()]);
    }
    else {
      return new UaChartSpec[0];
    }
  }
}
