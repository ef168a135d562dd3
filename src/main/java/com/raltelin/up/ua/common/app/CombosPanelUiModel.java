package com.raltelin.up.ua.common.app;

/**
 * The WoXS UI model of a WoXS UA combos panel widget.
 */
public interface CombosPanelUiModel {

    ComboBoxUiModel[] getComboBoxModels();

    void setCombosPanelView(CombosPanelUiModelView view);

    /**
     * Called with the index of the combo whose selection changed.
     */
    void comboChanged(int comboIndex);

    String getMessageForNoCombosIfAny();
}
