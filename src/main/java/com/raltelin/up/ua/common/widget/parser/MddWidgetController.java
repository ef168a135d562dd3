package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.mdd.MddState;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.ActionFactory;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.ComboBoxUiModel;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.interaction.data.FieldValueKey;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.mdd.DimensionValueSelectionUiModel;
import com.raltelin.up.ua.common.mdd.JoinConfigUiModel;
import com.raltelin.up.ua.common.mdd.MddDefinition;
import com.raltelin.up.ua.common.mdd.MddNodeBookmark;
import com.raltelin.up.ua.common.mdd.MultidimDataSet;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.platform.llui.UaMediaInfoUtils;
import com.raltelin.up.ua.common.rd.RdAvailableTableContent;
import com.raltelin.up.ua.common.rd.RdTableConfig;
import com.raltelin.up.ua.common.rd.RdTableConfigSpec;
import com.raltelin.up.ua.common.rd.RdTableContent;
import com.raltelin.up.ua.common.rd.dim.RdDim;
import com.raltelin.up.ua.common.rd.dim.RdDimList;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSelMap;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSet;
import com.raltelin.up.ua.common.rd.dim.RdDimValueSetMap;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.parser.param.MddCreationParams;
import com.raltelin.up.ua.common.widget.table.TabularWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaTableModelImpl;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.visitor.WidgetAdapterVisitor;

/**
 * Table widget adapter for multidimensional data. MddState holds the current table content and
 * calls tableContentChanged() when it changes. Fixed-dim value combos, join config edits, row
 * selection and the dim state's preferred values all feed back into the table config spec.
 */
public final class MddWidgetController extends TabularWidgetAdapter implements MddState.TableContentChangedListener {

    /*-------------*
     * Static data *
     *-------------*/

    private final MddCreationParams params;

    // used mainly to get ui model
    private final UaTableModelImpl.ControlsForContentProvider tableModel;

    private final UaLlUiPlatform llUiPlatform;

    /**
     * The initial configuration spec.  The table config is restored to it
     * (keeping the current fixed-dim value selections) on a back gesture.
     */
    private final RdTableConfigSpec defaultTableConfigSpec;

    /*----------------*
     * Mutable fields *
     *----------------*/

    private DimensionValueSelectionUiModel.ModelListener dimValuesSelectionUiModelListener;

    private final JoinConfigEditModel jvcChangeListener;

    private final DimensionValueChangedListener dimChangeListener;

    private final MddState mddState;

    private boolean haveCompletedConstruction = false;

    private final RowSelectionListener selectionListener;


    public MddWidgetController(Toolkit.Table tableAssignedToAdapter,
        MddCreationParams params,
        UaTableModelImpl.ControlsForContentProvider tableModel,
        FrameWidgetAdapter enclosingFrameIfAny,
        UaLlUiPlatform llUiPlatform,
        UaTheme widgetTheme,
        RdTableContent initTableContent) {

        super(tableAssignedToAdapter, params, enclosingFrameIfAny, widgetTheme, tableModel);

        // tableAssignedToAdapter and tableModel are not checked here; they are used without null
        // checks below.
        if ((params == null) || (llUiPlatform == null) || (initTableContent == null)) {
            throw new IllegalArgumentException();
        }

        this.params = params;
        this.tableModel = tableModel;
        this.llUiPlatform = llUiPlatform;

        // Captured once. Later config changes never alter it; a back gesture rebuilds from it.
        this.defaultTableConfigSpec = initTableContent.getTableConfig().getSpec();

        final ModelForFixedDimValueSelection modelForFixedDimValueTableSelUi =
            new ModelForFixedDimValueSelection();
        // Created before mddState exists, so the model's callbacks may run while mddState is still
        // unset. haveCompletedConstruction guards those callbacks.
        dimValuesSelectionUiModelListener =
            DimensionValueSelectionUiModel.create(modelForFixedDimValueTableSelUi);

        jvcChangeListener = new JoinConfigEditModel();
        dimChangeListener = new DimensionValueChangedListener();

        // setup the MddState and get notified when the table content changes
        mddState = new MddState(params.getMddDefinition(), initTableContent,
            dimValuesSelectionUiModelListener, this);
        // The dim state's preferred-value changes reach the fixed-dim combos through
        // dimChangeListener.
        params.getMddDefinition().getDimState().addListener(dimChangeListener);

        // register for row selection changes.
        selectionListener = new RowSelectionListener();
        tableAssignedToAdapter.setDataChangedListener(selectionListener);

        // Must be set before the call below, so the combo model reads the real fixed-dim value
        // sets and selections instead of the empty placeholders.
        haveCompletedConstruction = true;

        // send all default value selection data to the fixed dim value combos.
        dimValuesSelectionUiModelListener.tableConfigChanged(-1);
    }

    public DimensionValueSelectionUiModel getFixedDimValueSelectionUiModel() {
        return dimValuesSelectionUiModelListener.getUiModel();
    }


    /**
     * Gets the mdd definition from the creation params.
     */
    public MddDefinition getMddDefinition() {
        return params.getMddDefinition();
    }

    public MultidimDataSet getMds() { return mddState.getMds(); }

    /**
     * Gets a listener to handle join configuration edit (e.g. via JoinConfigUiModel).
     * @return the listener.
     */
    public JoinConfigUiModel.Model getJoinConfigChangeListener() {
        return jvcChangeListener;
    }


    public RdTableContent getTableContent() {
        return mddState.getTableContent();
    }

    public RdTableConfigSpec getTableConfigSpec() {
        return getTableConfig().getSpec();
    }

    public RdTableConfig getTableConfig() {
        return getTableContent().getTableConfig();
    }

    /**
     * Returns null; bookmarking isn't supported.
     */
    public MddNodeBookmark createBookmarkIfPossible() {
        return null;
    }


    public void accept(WidgetAdapterVisitor visitor) {
        visitor.visitMdd(this);
    }

    /**
     * Returns true only when the config was reset. A config that differs from the default only in
     * fixed-dim values counts as unchanged, and the gesture is left unhandled.
     */
    public boolean handleBackGesture() {
        // Restores the default config unless the current one differs from it
        // only in fixed dim values.
        boolean status = false;
        if (!defaultTableConfigSpec.getIsSameAsExceptForFixedDimValues(getTableConfigSpec())) {
            initFromDefaultConfig();
            status = true;
        }
        return status;
    }

    /**
     * Stores ixData and the prefix params in the inherited fields before the lookup. The value
     * found under the field path must be a MultidimDataSet, or the cast throws.
     */
    public void populateDataForSubtype(IxData ixData,
        FieldPathParams prefixParams,
        boolean isDynamicUpdate) {
        final FieldPathParams fpparams;
        this.ixData = ixData;
        this.fieldPathParams = fpparams = prefixParams;
        final FieldValueKey fvk = new FieldValueKey(params.getFieldPath(), fpparams);
        MultidimDataSet newIxData = (MultidimDataSet)ixData.getFieldValueMap().lookup(fvk);

        // populateData never receives null; a field with no data shows an empty data set for the
        // same definition.
        if (newIxData == null) {
            // no data for this field: use an empty data set
            newIxData = MultidimDataSet.createEmpty(getMddDefinition());
        }

        mddState.populateData(newIxData);
    }

    public boolean getHasDynamicActions() {
        final Action transformAction = createTransposeActionIfAny();
        final boolean hasTransform = (transformAction != null);
        final boolean status;
        if (hasTransform) {
            status = true;
        } else {
            //then check if special actions available
            final int contentRow = tableModel.getSelectedContentRowIfAny();
            // A negative index means no row is selected.
            if (contentRow < 0) {
                // no special actions if no row is selected
                status = false;
            } else {
                final String[] colValues = tableModel.getValuesForRow(contentRow);
                status = ActionFactory.hasSpecialActions(colValues);
            }
        }
        return status;
    }

    public void addDynamicActionsForRowToList(UaMenuActionList actionList) {
        addSpecialActionsIfAny(actionList);
    }


    public void addDynamicActionsToList(UaMenuActionList actionList, Toolkit.Widget widgetWithFocusIfAny) {
    }

    /**
     * Always reports the action as handled.
     */
    public boolean executeDefaultAction() {
        params.getDetailOrRowDetailsAction().executeOnWidgetAdapter(this);
        return true;
    }

    public void tableContentChanged() {
        // cause a downstream content refresh with the current table content.
        RdTableContent matrixContent = mddState.getTableContent();
        // Each content change rebuilds the downstream content with a new media-info helper and the
        // platform event timer.
        tableModel.updateContent(new RdAvailableTableContent(matrixContent, new UaMediaInfoUtils(llUiPlatform),
            Platform.getInstance().getEventThreadManager().getTimer()));
    }



    /*----------------*
     * Helper methods *
     *----------------*/

    private void addSpecialActionsIfAny(UaMenuActionList actionList) {
        int selectedRow = tableModel.getSelectedContentRowIfAny();
        if (selectedRow >= 0) {
            String[] colValues = tableModel.getValuesForRow(selectedRow);
            ActionFactory.addSpecialActions(colValues,
                this, params.getActionContext(), actionList);
        }
    }

    private void addTransposeActionIfAny(UaMenuActionList actionList) {
        final Action transformAction = createTransposeActionIfAny();
        if (transformAction != null) {
            actionList.add(transformAction);
        }
    }

    /**
     * The back gesture restores labels, joins, primary column dim and fixed-dim list, but keeps
     * the user's current fixed-dim value choices.
     */
    private void initFromDefaultConfig() {

        RdTableConfigSpec newConfigSpec =
            new RdTableConfigSpec(defaultTableConfigSpec.getLabelAlgorithm(),
                defaultTableConfigSpec.getJoinRelList(),
                defaultTableConfigSpec.getPrimaryColDimIfAny(),
                defaultTableConfigSpec.getFixedDimList(),
                // keep the current fixed dim value selections
                getTableConfigSpec().getFixedDimValueSelMap());

        // -1 names no single combo; fixed-dim values are taken as they are, without revision.
        setTableConfigSpec(newConfigSpec, -1, false);
    }

    /**
     * Builds new table content for the given config spec and hands it to the
     * MddState.  If "doReviseFixedDimValues" is true, the spec's fixed-dim
     * values are revised first.
     */
    private void setTableConfigSpec(RdTableConfigSpec newTableConfigSpec,
        int comboIndexIfAny,
        boolean doReviseFixedDimValues) {
        final RdTableConfig tc =
            RdTableConfig.create(doReviseFixedDimValues ? newTableConfigSpec.reviseFixedDimValues() :
                newTableConfigSpec);
        // Join relation data is carried over from the current content; only the config changes.
        final RdTableContent firstTableContent =
            RdTableContent.create(tc, getTableContent().getJoinRelData());

        mddState.setNewTableContent(firstTableContent, comboIndexIfAny);
    }


    private Action createTransposeActionIfAny() {
        return null;
    }


    /**
     * Returns an empty map until construction completes.
     */
    private RdDimValueSetMap getFixedDimValueSetMap() {
        return (haveCompletedConstruction ?
            mddState.getFixedDimValueSetMap() :
            // may be called from within the constructor before mddState is set
            new RdDimValueSetMap(RdDimList.getEmpty()));
    }


    /**
     * Model behind the fixed dim value selection UI.
     */
    final private class ModelForFixedDimValueSelection implements DimensionValueSelectionUiModel.Model {


        ModelForFixedDimValueSelection() {}

        public RdDimValueSetMap getFixedDimValueSetMap() {
            return MddWidgetController.this.getFixedDimValueSetMap();
        }

        /**
         * Leaves the caller's map untouched during construction.
         */
        public void getFixedDimValueSelMap(RdDimValueSelMap dimValueSelMap) {

            // may be called from within the constructor before the table
            // config is available
            if (haveCompletedConstruction) {
                // get chosen dim value selection map
                RdDimValueSelMap.ReadOnly valueSelMap =
                    getTableConfigSpec().getFixedDimValueSelMap();

                // copy it into the given mutable map
                dimValueSelMap.setAllDimValueSels(valueSelMap);
            }
        }

        public void setFixedDimValueSel(RdDim fixedDim, int comboIndexIfAny, int dimValueSel) {

            // Build a table config spec with the new fixed dim value selection.
            RdTableConfigSpec oldConfigSpec = getTableConfigSpec();
            // Works on a clone, so the current spec's map is not changed before the new spec is
            // applied.
            final RdDimValueSelMap fixedDimValueSelMap =
                oldConfigSpec.getFixedDimValueSelMap().createMutableClone();
            fixedDimValueSelMap.setDimValueSel(fixedDim, dimValueSel);
            RdTableConfigSpec newConfigSpec =
                new RdTableConfigSpec(oldConfigSpec.getLabelAlgorithm(),
                    oldConfigSpec.getJoinRelList(),
                    oldConfigSpec.getPrimaryColDimIfAny(),
                    oldConfigSpec.getFixedDimList(),
                    fixedDimValueSelMap.createReadOnly());

            // Apply the new configuration.  Second param says which combo is changing.
            setTableConfigSpec(newConfigSpec, comboIndexIfAny, false);

            // Make the selected value the most preferred one for the dim.
            final RdDim dimIfAny = getMddDefinition().getDimState().getDimIfAnyForId(fixedDim.getId());
            if (dimIfAny != null) {
                getMddDefinition().getDimState().setMostPrefDimValue(dimIfAny, dimValueSel, this);
            }
        }
    }


    /**
     * Updates the fixed dim value combos when a dim's preferred value changes.
     */
    final private class DimensionValueChangedListener
        implements RdDimNamespace.DimValueChangedListener {

        DimensionValueChangedListener() {}

        /**
         * Uses the fixed-dim list of the default spec, not the current one. A combo index is that
         * dim's position in this list.
         */
        public void dimValueChanged(RdDim scriptDim, Object source) {
            final RdDimList fixedDimList = defaultTableConfigSpec.getFixedDimList();

            // ignore dimensions not applicable to table
            if (fixedDimList.getContainsDim(scriptDim)) {
                int dimValueToSet = scriptDim.getPrefValueIfAny();

                // ignore dimension values that are not set.
                if (dimValueToSet != -1) {
                    RdDimValueSet validSelection =
                        getFixedDimValueSetMap().getDimValueSetIfAny(scriptDim);

                    // ignore null selection lists
                    if (validSelection != null) {
                        int indexForValue =
                            validSelection.getIndexInSetIfAnyForDimValueSel(dimValueToSet);

                        // ignore values not in the selection list
                        if (indexForValue != -1) {
                            final DimensionValueSelectionUiModel dvsUiModel = getFixedDimValueSelectionUiModel();
                            final ComboBoxUiModel[] comboModels = dvsUiModel.getComboBoxModels();
                            int index = fixedDimList.getIndexInList(scriptDim);

                            // ignore the dim if applied but not shown.
                            if (index < comboModels.length) {

                                final ComboBoxUiModel comboBoxModel = comboModels[index];
                                int selIndex = comboBoxModel.getSelectionIndexIfAny();

                                // only tell combo box if there is an actual value change.
                                if (selIndex != indexForValue) {

                                    // set the temporary data in the combo.
                                    comboBoxModel.setSelectedIndex(indexForValue);

                                    // trigger UI listeners
                                    dimValuesSelectionUiModelListener.combosValuesChanged();

                                    // restore the previous selection in the combo model
                                    comboBoxModel.setSelectedIndex(selIndex);
                                    // notify the ui model of the combo change.
                                    dvsUiModel.comboChanged(index);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * A change listener to be hooked up to the pivot table configuration UI.
     */
    final private class JoinConfigEditModel implements JoinConfigUiModel.Model {

        JoinConfigEditModel() {}

        public void saveTableConfig(RdTableConfigSpec newTableConfigSpec) {
            setTableConfigSpec(newTableConfigSpec, -1, false);
        }
    }


    /**
     * Passes the dim values of a selected row on to the dim state as the
     * most preferred values.
     */
    private final class RowSelectionListener implements DataChangeListener {

        /**
         * The selected row is checked against the current content's row count as well, since the
         * two may not match.
         */
        public void dataChanged() {
            final int contentRow = tableModel.getSelectedContentRowIfAny();
            final RdTableContent tableContent = getTableContent();

            if (contentRow >= 0 && contentRow < tableContent.getNumRows()) {

                int numDims = 0;
                final RdDimList rowDimSet =  tableContent.computeRowDimsWithValuesForRow(contentRow);
                numDims = rowDimSet.getNumDims();
                final RdDimNamespace dimState = getMddDefinition().getDimState();
                for (int j = 0; j < numDims; j++) {
                    final RdDim rdDim = rowDimSet.getDim(j);
                    final int dimVal = tableContent.getDimValueSelForRow(contentRow, rdDim);
                    // A negative value means the row has no value for that dim; it is skipped.
                    if (dimVal >= 0) {
                        // The outer controller is given as the source of the change.
                        dimState.setMostPrefDimValue(rdDim, dimVal, MddWidgetController.this);
                    }
                }
            }
        }
    }
}
