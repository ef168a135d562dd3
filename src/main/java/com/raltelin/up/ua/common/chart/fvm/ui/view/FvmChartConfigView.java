/*
 * Builds and keeps in step the chart configuration controls: a combos panel for picking the label,
 * group or horizontal-axis column (plus a value column for pie charts), a vertical axis label
 * field for XY charts, a show-points checkbox for line charts, and one option widget per table row
 * choosing whether that column is included, chosen by the user or excluded. The constructor
 * creates the widgets, adds them to the root container and then registers itself with the model
 * through setView. After that, the model calls tableChanged and the dropdown-changed methods.
 * Every widget edit writes into the model and then calls changeListener.configChanged.
 */
package com.raltelin.up.ua.common.chart.fvm.ui.view;

import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.app.ComboBoxUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModelView;
import com.raltelin.up.ua.common.chart.UaChartFrameView;
import com.raltelin.up.ua.common.chart.fvm.ui.model.FvmChartConfigUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.DataChangeListener;

/**
 * Acts both as the model's View callback and as the CombosPanelUiModel that the combos panel reads
 * its combo models from and reports selection changes back to through comboChanged.
 */
public final class FvmChartConfigView implements FvmChartConfigUiModel.View,
        CombosPanelUiModel {

    /**
     * These strings are both the displayed option texts and the keys that getRowActionIndex and
     * DimValueEnumListener compare against with equals, so changing one changes how selections map
     * to model state.
     */
    private static final String INCLUDE_AS = "Include as ";

    private static final String EXCLUDE_FROM_CHART = "Exclude";

    private static final String USER_SELECTS_VALUE = "User selects value";

    private static final String SHOW_POINTS = "Show Points";

    private final FvmChartConfigUiModel configUiModel;

    private final Toolkit.Container dimValueContainer;

    private final UaChartFrameView.ConfigChangeListener changeListener;

    private final Toolkit.Container chartDimConfigCombosPanel;

    private final Toolkit.Utils toolkitUtils;

    /**
     * Stays null until the combos panel calls setCombosPanelView; until then dropdown-change
     * notifications are dropped and comboChanged treats the selection as -1.
     */
    private CombosPanelUiModelView combosPanelViewIfAny;

    /**
     * Cleared while populateDimValueContainer rewrites options and selections, so that any change
     * events raised by those programmatic updates do not write back into the model.
     */
    private boolean dimValueListenersEnabled = true;

    public FvmChartConfigView(final FvmChartConfigUiModel configUiModel, final Toolkit.Utils toolkitUtils,
            final UaChartFrameView.ControlsFromApp controlsFromApp, final Toolkit.Container rootContainer,
            final UaChartFrameView.ConfigChangeListener changeListener) {
        if (configUiModel == null || controlsFromApp == null || toolkitUtils == null || rootContainer == null
                || changeListener == null) {
            throw new IllegalArgumentException();
        }
        this.configUiModel = configUiModel;
        this.toolkitUtils = toolkitUtils;
        this.changeListener = changeListener;

        // The combos panel is given this object as its model, so it can call getComboBoxModels and
        // setCombosPanelView.
        this.chartDimConfigCombosPanel = toolkitUtils.createCombosPanel(rootContainer, this);
        final Toolkit.Container chartAxisConfigTextPanelIfAny;
        // Only XY charts get the axis label panel; for other charts the variable stays null and is
        // skipped when widgets are added below.
        if (configUiModel.getIsXyChart()) {
            chartAxisConfigTextPanelIfAny = createChartAxisConfigTextPanel(configUiModel);
        } else {
            chartAxisConfigTextPanelIfAny = null;
        }
        if (configUiModel.getIsLineChart()) {
            final Toolkit.Checkbox showPointsCheckbox = toolkitUtils.createCheckBox(SHOW_POINTS, true, configUiModel
                    .getShowPoints());
            showPointsCheckbox.setDataChangedListener(new DataChangeListener() {
                public void dataChanged() {
                    configUiModel.setShowPoints(showPointsCheckbox.getIsChecked());
                    changeListener.configChanged();
                }
            });
            // The checkbox is added to the root container before the combos panel, so it appears
            // ahead of the other controls.
            rootContainer.addWidget(showPointsCheckbox);
        }
        // The container is created and filled before it is added, so its first set of row widgets
        // exists when it is shown.
        this.dimValueContainer = toolkitUtils.createContainer(configUiModel.getIsXyChart() ? "Configure Data Series"
                : "Configure Values", true);
        populateDimValueContainer();
        rootContainer.addWidget(this.chartDimConfigCombosPanel);
        if (chartAxisConfigTextPanelIfAny != null) {
            rootContainer.addWidget(chartAxisConfigTextPanelIfAny);
        }
        rootContainer.addWidget(dimValueContainer);
        // Registering last means model callbacks such as tableChanged only arrive once
        // dimValueContainer and the combos panel exist.
        configUiModel.setView(this);
    }

    public void tableChanged() {
        populateDimValueContainer();

    }

    public void sliceLabelOrBarGroupOrLineXColumnDropDownChanged() {
        if (combosPanelViewIfAny != null) {
            // Combo 0 is always the label, group or horizontal-axis dropdown; combo 1 exists only
            // for pie charts and holds the slice values.
            combosPanelViewIfAny.comboValuesChanged(0);
        }
    }

    public void sliceValuesDropDownChanged() {
        if (combosPanelViewIfAny != null) {
            combosPanelViewIfAny.comboValuesChanged(1);
        }
    }

    public ComboBoxUiModel[] getComboBoxModels() {
        ComboBoxUiModel[] models;
        final UaChartType chartType = configUiModel.getChartType();
        final String[] columnNames = configUiModel.getColumnNamesForSliceLabelOrBarGroupOrXColumnDropdown();
        final int selectedColIndex = configUiModel.getSliceLabelBarGroupOrLineXColumnIndex();
        // Converts the model's column index into a position in the dropdown list, because the
        // dropdown lists only some of the table's columns.
        final int dropDownIndex = configUiModel.getSliceLabelOrBarGroupOrXColumnDropdownIndexForColumnIndex(selectedColIndex);
        // Bar and stacked bar charts get one combo, pie charts get two and line or scatter charts
        // get one; any other type is logged and gets an empty array.
        if (UaChartType.BAR_CHART.equals(chartType) || UaChartType.STACKED_BAR_CHART.equals(chartType)) {
            models = new ComboBoxUiModel[] { new ComboBoxUiModel("Group Bars by", columnNames, dropDownIndex) };
        } else if (UaChartType.PIE_CHART.equals(chartType)) {
            models = new ComboBoxUiModel[] { new ComboBoxUiModel("Pie Slice Labels", columnNames, dropDownIndex),
                    new ComboBoxUiModel("Pie Slice Values", configUiModel.getColumnNamesForSliceValueDropdown(),
                            configUiModel.getSliceValueDropdownIndexForColumnIndex(configUiModel
                                    .getSliceValuesColumnIndexIfAny())) };
        } else if (UaChartType.LINE_CHART.equals(chartType) || UaChartType.SCATTER_CHART.equals(chartType)) {
            models = new ComboBoxUiModel[] { new ComboBoxUiModel("Horizontal Axis Values", columnNames, dropDownIndex) };
        } else {
            Log.error("Unknown chart type (" + chartType + ").");
            models = new ComboBoxUiModel[0];
        }
        return models;
    }

    /**
     * Reads the new selection back from the panel; a result of -1 (no panel yet or no selection)
     * leaves the model untouched and sends no change notification.
     */
    public void comboChanged(final int comboIndex) {
        final int selectionIndexIfAny;
        if (combosPanelViewIfAny != null) {
            selectionIndexIfAny = combosPanelViewIfAny.getComboSelectedIndex(comboIndex);
        } else {
            selectionIndexIfAny = -1;
        }
        if (selectionIndexIfAny != -1) {
            final int columnIndex = configUiModel
                    .getColumnIndexForSliceLabelOrBarGroupOrXColumnDropdownIndex(selectionIndexIfAny);
            final UaChartType chartType = configUiModel.getChartType();
            if (UaChartType.BAR_CHART.equals(chartType) || UaChartType.STACKED_BAR_CHART.equals(chartType)) {
                configUiModel.setSelectedSliceBarGroupOrLineXColIndexIfAny(columnIndex);
            } else if (UaChartType.PIE_CHART.equals(chartType)) {
                switch (comboIndex) {
                case 0:
                    configUiModel.setSelectedSliceBarGroupOrLineXColIndexIfAny(columnIndex);
                    break;
                case 1:
                    configUiModel.setSliceValuesColumnIndexIfAny(configUiModel
                            .getColumnIndexForSliceValueDropdownIndex(selectionIndexIfAny));
                    break;
                default:
                    Log.error("Unknown pie chart dimension combo box (" + comboIndex + ").");
                }
            } else if (UaChartType.LINE_CHART.equals(chartType) || UaChartType.SCATTER_CHART.equals(chartType)) {
                configUiModel.setSelectedSliceBarGroupOrLineXColIndexIfAny(columnIndex);
            } else {
                Log.error("Unknown chart type (" + chartType + ").");
            }
            // Runs once after any branch, including the logged unknown-type branch, as long as a
            // selection index was read.
            changeListener.configChanged();
        }
    }

    /**
     * Always returns null.
     */
    public String getMessageForNoCombosIfAny() {
        return null;
    }

    public void setCombosPanelView(final CombosPanelUiModelView newCombosPanelView) {
        this.combosPanelViewIfAny = newCombosPanelView;
    }

    /**
     * Numeric columns get three options with the include option first; non-numeric columns only
     * get the user-selects and exclude options.
     */
    private String[] getRowActions(final int columnIndex) {
        final String[] options;
        if (configUiModel.getIsColumnNumeric(columnIndex)) {
            options = new String[] { includeAsChartType(), USER_SELECTS_VALUE, EXCLUDE_FROM_CHART };
        } else {
            options = new String[] { USER_SELECTS_VALUE, EXCLUDE_FROM_CHART };
        }
        return options;
    }

    /**
     * Produces INCLUDE_AS followed by the chart type's short name in lower case. It is rebuilt on
     * each call, so it always follows the current chart type.
     */
    private String includeAsChartType() {
        return new StringBuffer(INCLUDE_AS).append(configUiModel.getChartType().getShortName().toLowerCase())
                .toString();
    }

    private Toolkit.Container createChartAxisConfigTextPanel(final FvmChartConfigUiModel model) {
        final Toolkit.Container c = toolkitUtils.createContainer(null, false);

        // The field starts with the model's current vertical axis label, and every edit is stored
        // in the model before listeners are notified.
        final Toolkit.Text yAxisLabel = toolkitUtils.createString("Vertical Axis Label", true, false, model
                .getYAxisLabelIfAny(), true, false, false, 32, false);
        yAxisLabel.setDataChangedListener(new DataChangeListener() {
            public void dataChanged() {
                model.setYAxisLabel(yAxisLabel.getText());
                changeListener.configChanged();
            }
        });
        c.addWidget(yAxisLabel);

        return c;
    }

    /**
     * Reuses existing child widgets by position. For example, with 5 existing widgets and 3 rows,
     * children 0 to 2 get new options and selections and are made visible and enabled again, and
     * children 3 and 4 are hidden. A new widget is created only for a row beyond the existing
     * count.
     */
    private void populateDimValueContainer() {
        final int numDimValues = configUiModel.getNumColumnsAppearingAsRowsInTable();
        final int numWidgets = dimValueContainer.getNumChildren();
        int numIncluded = 0;
        Toolkit.Enum lastIncluded = null;
        dimValueListenersEnabled = false;
        int i = 0;
        for (; i < numDimValues; i++) {
            final int columnIndexForRow = configUiModel.getIndexForSelectedRow(i);
            final String[] actions = getRowActions(columnIndexForRow);
            final int index = getRowActionIndex(actions, columnIndexForRow);
            final Toolkit.Enum enumWidget;
            if (i >= numWidgets) {
                enumWidget = toolkitUtils.createEnum(configUiModel.getColumnName(columnIndexForRow), true, index,
                        actions);
                dimValueContainer.addWidget(enumWidget);
                // The listener is bound to the row position, not to a column, so a reused widget
                // keeps working after the row-to-column mapping changes.
                enumWidget.setDataChangedListener(new DimValueEnumListener(i));
            } else {
                enumWidget = (Toolkit.Enum) dimValueContainer.getChild(i);
                enumWidget.setOptions(actions);
                enumWidget.setSelectedOptionIndex(index);
                // Re-enabling here undoes any lock placed on this widget by an earlier pass,
                // before the single-included check below runs again.
                enumWidget.setEnablement(true);
                enumWidget.setIsVisible(true);
            }
            if (configUiModel.getIsColumnIncluded(columnIndexForRow)) {
                numIncluded++;
                lastIncluded = enumWidget;
            }
        }
        for (; i < numWidgets; i++) {
            dimValueContainer.getChild(i).setIsVisible(false);
        }
        // The only included column cannot be changed, so at least one stays in the chart.
        if (numIncluded == 1) {
            // numIncluded being 1 means the loop assigned lastIncluded, so it is not null here.
            lastIncluded.setEnablement(false);
        }
        dimValueListenersEnabled = true;
    }

    /**
     * Derives the current action from model state, checking included first, then user-selected,
     * otherwise excluded, and returns its position in actions, or -1 when that text is not among
     * the options.
     */
    private int getRowActionIndex(final String[] actions, final int columnIndexForRow) {
        final String action;
        if (configUiModel.getIsColumnIncluded(columnIndexForRow)) {
            action = includeAsChartType();
        } else if (configUiModel.getIsColumnUserSelected(columnIndexForRow)) {
            action = USER_SELECTS_VALUE;
        } else {
            action = EXCLUDE_FROM_CHART;
        }
        int i = 0;
        for (; i < actions.length; i++) {
            if (actions[i].equals(action)) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * Translates a user's option choice for one row into the matching model state change.
     */
    private class DimValueEnumListener implements DataChangeListener {

        private final int dimValueIndex;

        private DimValueEnumListener(final int dimValueIndex) {
            this.dimValueIndex = dimValueIndex;
        }

        public void dataChanged() {
            if (dimValueListenersEnabled) {
                final Toolkit.Enum enumWidget = (Toolkit.Enum) dimValueContainer.getChild(dimValueIndex);
                // The column index is looked up when the event happens, so the listener follows
                // the table's current row mapping rather than the one at creation time.
                final int columnIndex = configUiModel.getIndexForSelectedRow(dimValueIndex);
                // The options are rebuilt with the same logic used by populateDimValueContainer,
                // so the selected index refers to the same strings the widget shows.
                final String[] actions = getRowActions(columnIndex);
                final String action = actions[enumWidget.getSelectedOptionIndexIfAny()];
                if (action.equals(USER_SELECTS_VALUE)) {
                    configUiModel.setColumnIsUserSelected(columnIndex);
                } else if (action.equals(EXCLUDE_FROM_CHART)) {
                    configUiModel.setColumnIsExcluded(columnIndex);
                } else {
                    // Any option other than user-selects or exclude is the include option, whose
                    // text depends on the chart type.
                    configUiModel.setColumnIsIncluded(columnIndex);
                }
                changeListener.configChanged();
            }
        }
    }
}
