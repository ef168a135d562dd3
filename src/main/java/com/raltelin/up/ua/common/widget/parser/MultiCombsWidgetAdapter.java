package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.app.ComboBoxUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModel;
import com.raltelin.up.ua.common.app.CombosPanelUiModelView;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.DataChangeListener;

/**
 * Builds a container of combo widgets from a CombosPanelUiModel. The model's view callbacks update
 * the widgets, and widget changes are reported back to the model by combo index.
 */
public final class MultiCombsWidgetAdapter {

    private final Toolkit.Utils toolkitUtils;
    private final CombosPanelUiModel model;
    private Toolkit.Enum[] combosIfAny;

    private final Toolkit.Container combosContainer;

    private MultiCombsWidgetAdapter(final Toolkit.Utils toolkitUtils,
        final Toolkit.Container parentContainerIfAny,
        final CombosPanelUiModel model) {
        // parentContainerIfAny must be non-null despite its name.
        if (toolkitUtils == null || parentContainerIfAny == null || model == null) {
            throw new IllegalArgumentException();
        }

        this.toolkitUtils = toolkitUtils;
        this.model = model;

        combosContainer = toolkitUtils.createContainer(null, false);


        // The view is registered before the first build, so the model can call back into it from
        // then on.
        this.model.setCombosPanelView(new ModelListener());
        rebuild(0);
    }

    /**
     * Creates a combos panel and returns its container.
     *
     * @param model the combo model for populating this panel.
     *
     * @return the container holding the combos.
     */
    public static Toolkit.Container create(Toolkit.Utils toolkitUtils,
        Toolkit.Container parentContainerIfAny,
        final CombosPanelUiModel model) {
        final MultiCombsWidgetAdapter widget = new MultiCombsWidgetAdapter(toolkitUtils, parentContainerIfAny, model);
        return widget.getCombosContainer();
    }


    public Toolkit.Container getCombosContainer() {
        return combosContainer;
    }

    /**
     * Rebuilds the combos starting at the given index; earlier combos are kept.
     *
     * @param indexOfFirstComboToRebuildIfAny index of the first combo to rebuild.
     *
     * @throws IllegalArgumentException  if indexOfFirstComboToRebuildIfAny < 0, or if
     *         combos exist and it is >= their number.
     */
    private void rebuild(final int indexOfFirstComboToRebuildIfAny) {

        if (indexOfFirstComboToRebuildIfAny < 0) {
            throw new IllegalArgumentException("comboIndex < 0");
        }

        // An index past the end is rejected only when combos exist. For example, with 3 combos
        // index 3 throws; with none, any non-negative index passes.
        if (combosIfAny != null && 0 != combosIfAny.length &&
            indexOfFirstComboToRebuildIfAny >= combosIfAny.length) {
            throw new IllegalArgumentException
                ("(combosIfAny.length != 0) && " +
                 "(indexOfFirstComboToRebuild >= combosIfAny.length)");
        }

        final ComboBoxUiModel[] comboModels = model.getComboBoxModels();
        // Every rebuild empties the container and re-adds all combos in order; those before the
        // start index are kept, not recreated, unless the combo count changed.
        combosContainer.clear();
        // With no combo models, the container holds only the model's message, or nothing.
        // combosIfAny keeps its old contents.
        if (comboModels == null) {
            // no combos: show the model's message, if any
            final String msgForNoCombosIfAny = model.getMessageForNoCombosIfAny();
            if (msgForNoCombosIfAny != null) {
                final Toolkit.Text emptyModelStringWidget =
                    toolkitUtils.createString(null, false, false, msgForNoCombosIfAny, true, false, 128);
                combosContainer.addWidget(emptyModelStringWidget);
            }
        }
        else {
            if (combosIfAny == null || combosIfAny.length != comboModels.length) {
                combosIfAny = new Toolkit.Enum[comboModels.length];
            }

            for (int i = 0; i < combosIfAny.length; i++) {
                final ComboBoxUiModel comboModel = comboModels[i];
                if (i >= indexOfFirstComboToRebuildIfAny || combosIfAny[i] == null) {
                    combosIfAny[i] =
                        toolkitUtils.createEnum(comboModel.getLabel(), true,
                            0,
                            comboModel.getChoices());

                    // Each listener keeps the index it was created with; a combo's position is
                    // fixed until it is rebuilt.
                    combosIfAny[i].setDataChangedListener(new ComboChangeListener(i));

                    final int selectionIdx = comboModel.getSelectionIndexIfAny();
                    setSelectedIndexFor(combosIfAny[i], selectionIdx);
                }
                combosContainer.addWidget(combosIfAny[i]);
            }

        }
    }

    private void setSelectedIndexFor(final Toolkit.Enum combo,
        final int selectedIndexIfAny) {

        // A negative index leaves the widget's own selection. A failure from the widget is logged
        // as a warning instead of ending the rebuild.
        if (selectedIndexIfAny >= 0) {
            try {
                combo.setSelectedOptionIndex(selectedIndexIfAny);
            }
            catch (Exception ex) {
                // an invalid index only gets a warning

                Log.warn(new StringBuffer().append("Invalid index(").
                    append(selectedIndexIfAny).append(") set on combo.").toString());
            }
        }
    }

    private final class ModelListener implements CombosPanelUiModelView {

        private ModelListener() {}

        public void comboValuesChanged(final int comboIndex) {
            // Changes the options and selection of an existing widget in place. comboIndex must be
            // valid for both the model's combos and the widgets.
            final ComboBoxUiModel comboInfo = model.getComboBoxModels()[comboIndex];

            // single combo change only..
            final Toolkit.Enum combo = combosIfAny[comboIndex];
            combo.setOptions(comboInfo.getChoices());
            setSelectedIndexFor(combo, comboInfo.getSelectionIndexIfAny());
        }

        // A full rebuild: recreate all combos from scratch.
        public void combosRebuilt() {
            rebuild(0);
        }

        public int getComboSelectedIndex(final int comboIndex) {
            return combosIfAny[comboIndex].getSelectedOptionIndexIfAny();
        }

        public void combosRebuiltStartingAt(final int indexOfFirstComboToRebuild) {
            rebuild(indexOfFirstComboToRebuild);
        }

    }


    // Passes a combo's value change on to the model.
    private final class ComboChangeListener implements DataChangeListener {
        private final int index;

        public ComboChangeListener(final int index) {
            this.index = index;
        }

        public void dataChanged() {
            model.comboChanged(index);
        }
    }
}
