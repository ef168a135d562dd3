/*
 * Frame model for the sign-up screen: its title is the platform branding's app name plus " -
 * SignUp", and it holds a required options model that callers read through the getter.
 */
package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.app.OptionsUiModelImpl;
import com.raltelin.up.ua.common.platform.Platform;

public final class SignUpUaFrameUiModel extends WidgetUaFrameUiModel {

    private final OptionsUiModelImpl optionsModel;

    public SignUpUaFrameUiModel(WidgetUaFrameUiModel.Container appContainer, OptionsUiModelImpl optionsModel) {
        super(appContainer, Platform.getInstance().getBranding().getAppName() + " - SignUp");
        // The superclass has already checked the container and title, so only the options model is
        // checked here.
        if (optionsModel == null) {
            throw new IllegalArgumentException();
        }
        this.optionsModel = optionsModel;

    }

    public OptionsUiModelImpl getOptionsModel() {
        return optionsModel;
    }
}
