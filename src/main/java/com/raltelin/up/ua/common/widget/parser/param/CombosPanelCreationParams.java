/*
 * Carries a combos panel model to the toolkit, with no XML element behind it and a null label; the
 * constructor rejects a null model, so getModel never returns null.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.CombosPanelUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;

/**
 * This does not come from an XML form definition.
 */
public final class CombosPanelCreationParams extends CreationContext implements Toolkit.CombosPanelWidgetSpec {
    private final CombosPanelUiModel model;
    
    public CombosPanelCreationParams(Action.IxnContext actionContext, Toolkit.Container parentContainer, CombosPanelUiModel model) {
        super(null, actionContext, parentContainer);
        if (model == null) throw new IllegalArgumentException();
        this.model = model;
    }
    
    public CombosPanelUiModel getModel() {
        return model;
    }
}
