package com.raltelin.up.ua.common.app;

/**
 * The view of a WoXS UA combos panel widget.
 */
public interface CombosPanelUiModelView {

    void combosRebuiltStartingAt(int comboIndex);

    /**
     * Lets the model read a combo's current selection from the view, by combo index.
     */
    int getComboSelectedIndex(int comboIndex);

    void comboValuesChanged(int comboIndex);

    void combosRebuilt();
}
