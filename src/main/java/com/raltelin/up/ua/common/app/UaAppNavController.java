/*
 * Links a ModalFrameUaAppUiModel to a UI platform: it forwards user input to the model, and as the
 * model's listener it puts the current frame, the modal dialog, the progress indicator and the
 * alert indicator on the platform. setUiPlatform has to run first; it hands the platform to the
 * model, shows any frame already current and only then registers itself as the model's view.
 * Showing frames and creating widget frames are left to subclasses. Dialog and progress updates
 * are ordered around platform properties that say which layers obscure which, so a dialog or
 * progress indicator is raised again above a newly shown frame.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;

/**
 * Navigation controller that shows the application UI model's frames, 
 * dialogs and progress indicator on the UI platform.
 */
public abstract class UaAppNavController implements UaUiPlatform.Application, ModalFrameUaAppUiModel.Listener {
    
    
    private final UaUiPlatform.UiFactory platformFrameFactory;
    private final UaMenuActionList.Provider progressFrameActionsProvider;
    private final ModalFrameUaAppUiModel appUiModel;
    
    /**
     * Null until setUiPlatform; the alert, dialog and progress callbacks do nothing while it is
     * null.
     */
    private UaUiPlatform uiPlatformIfSet;
    /**
     * Last progress message given to the indicator, used to skip unchanged updates and to restore
     * the indicator after a frame change.
     */
    private String lastProgressMessageIfAny = null;
    /**
     * Compared by reference with the model's current frame to decide whether a new frame has to be
     * shown.
     */
    private UaUiPlatformFrame lastShownFrameIfAny;
    /**
     * The dialog on screen, disposed when the model's dialog state changes.
     */
    private UaUiPlatformFrame.ForDialog lastDialogIfAny;
    private UaUiPlatform.UaProgressIndicatorControls progressIndicatorIfSet;
    private UaUiPlatform.Properties platformPropertiesIfSet;
    
    
    /**
     * All three arguments are required; a null throws IllegalArgumentException.
     */
    public UaAppNavController(
            ModalFrameUaAppUiModel appUiModel, 
            UaMenuActionList.Provider progressFrameActionsProvider,
            UaUiPlatform.UiFactory platformFrameFactory) {
        
        if (appUiModel == null || platformFrameFactory == null || 
                progressFrameActionsProvider == null) {
            
            throw new IllegalArgumentException();
        }
        this.appUiModel = appUiModel;
        this.platformFrameFactory = platformFrameFactory;
        this.progressFrameActionsProvider = progressFrameActionsProvider;
    }

    
    /**
     * A second call logs a warning and replaces the platform.
     */
    final public void setUiPlatform(UaUiPlatform uiPlatform) {
        if (uiPlatform == null) {
            throw new IllegalArgumentException();
        }
        if (this.uiPlatformIfSet != null) {
            Log.warn("UI platform already set.");
        }
        this.uiPlatformIfSet = uiPlatform;
        // The indicator and the properties are stored before the view is registered below, since
        // the listener callbacks read them.
        this.progressIndicatorIfSet = this.uiPlatformIfSet.getProgressBarControl(this.progressFrameActionsProvider);
        this.platformPropertiesIfSet = uiPlatform.getProperties();
        
        this.appUiModel.setUiPlatform(uiPlatform);
        
        // Having finished letting the UI model know about the platform, there
        // might be a frame to show.
        final UaUiPlatformFrame currentFrameIfAny = this.appUiModel.getCurrentFrame();
        if (currentFrameIfAny != null) {
            Log.debug("Showing frame: " + currentFrameIfAny.getTitle());
            // The first frame is shown with 0 as the animation transition type.
            showFrame(this.lastShownFrameIfAny, currentFrameIfAny, 0);
        }
        this.lastShownFrameIfAny = currentFrameIfAny;
        // Finally, announce that we are ready to listen to changes.
        this.appUiModel.setView(this);
    }
    
    
    public final boolean getIsShowAlertIndicator() {
        return this.appUiModel.getIsShowAlertIndicator();
    }

    public final void handleExitButtonPressed() {
        this.appUiModel.handleExitButtonPressed();
    }
    
    public final void handleUserEvent() {
        this.appUiModel.handleUserEvent();
    }

    public final boolean getNeedToReportUserEvents() {
        return this.appUiModel.getNeedToReportUserEvents();
    }

    public final void runCommand(String commandString) {
        this.appUiModel.runCommand(commandString);
    }
    
    
    ///// ModalFrameUaAppUiModel.Listener support.
    
    public final void alertIndicatorStateChanged() {
        if (this.uiPlatformIfSet != null) {
            this.uiPlatformIfSet.updateAlertIndicatorStatus(this.appUiModel.getIsShowAlertIndicator());
        }
    }

    public final void dialogStateChanged() {
        if (this.uiPlatformIfSet != null) {
            // The previous dialog is disposed before the model is asked for the current one; if
            // the model has none, nothing new is shown.
            if (this.lastDialogIfAny != null) {
                this.lastDialogIfAny.dispose();
            }
            this.lastDialogIfAny = appUiModel.getModalDialogIfAny();
            if (this.lastDialogIfAny != null) {
                this.uiPlatformIfSet.showDialog(this.lastDialogIfAny);
            }
        }
    }

    public final void progressStateChanged() {
        if (this.uiPlatformIfSet != null) {
            final String previousProgressMessage = this.lastProgressMessageIfAny;
            final String newProgressMessage = this.appUiModel.getProgressMessageIfAny();
            // Acts only when the message changed according to ObjectUtil.refEquals.
            if (!ObjectUtil.refEquals(newProgressMessage, previousProgressMessage)) {
                this.lastProgressMessageIfAny = newProgressMessage;
                final UaUiPlatformFrame.ForDialog lastDialog = this.lastDialogIfAny;
                // True only when progress is just appearing (previous null, new non-null) over an
                // open dialog on a platform whose progress bar obscures dialogs. Example: a dialog
                // is open and the message goes from null to a loading text: the dialog is hidden,
                // the indicator shown, then the dialog shown again so it sits above the indicator.
                boolean needToRemoveAndShowDialog = 
                        (lastDialog != null) &&
                        (newProgressMessage != null) &&
                        (previousProgressMessage == null) &&
                        (this.platformPropertiesIfSet.getIsProgressBarObscuresDialog());
                if (needToRemoveAndShowDialog) {
                    lastDialog.hide();
                }
                this.progressIndicatorIfSet.setIsVisible(newProgressMessage);
                if (needToRemoveAndShowDialog) {
                    this.uiPlatformIfSet.showDialog(lastDialog);
                }
            }
        }
    }

    public final void frameToBeOnTopChanged(int animationTransitionType) {
        // Acts only when the model's current frame is a different object from the one last shown.
        if (this.lastShownFrameIfAny != this.appUiModel.getCurrentFrame()) {
            final UaUiPlatformFrame.ForDialog lastDialog = this.lastDialogIfAny;
            // On platforms that show dialogs while a frame is prepared, the dialog is taken down
            // first and shown again after the frame, keeping it on top.
            if (lastDialog != null && this.platformPropertiesIfSet.getIsShowDialogWhilePreparingFrame()) {
                lastDialog.hide();
            }
            final String progressIndicatorMessage = this.lastProgressMessageIfAny;
            boolean showProgressAfterFrame = (this.platformPropertiesIfSet.getIsFramesObscureProgressBar() && 
                    (progressIndicatorMessage != null));
            if (showProgressAfterFrame) {
                // The indicator is set with a null message during the frame change, then raised
                // again above the new frame with the saved message.
                this.progressIndicatorIfSet.setIsVisible(null);
            }
            showFrame(this.lastShownFrameIfAny, this.appUiModel.getCurrentFrame(), animationTransitionType);
            // Recorded right after showing, so a repeated callback for the same frame is ignored.
            this.lastShownFrameIfAny = this.appUiModel.getCurrentFrame();
            if (showProgressAfterFrame) {
                this.progressIndicatorIfSet.setIsVisible(progressIndicatorMessage);
            }
            if (lastDialog != null && this.platformPropertiesIfSet.getIsShowDialogWhilePreparingFrame()) {
                this.uiPlatformIfSet.showDialog(lastDialog);
            }
            // Runs after each frame change, with the frame that was just shown.
            this.uiPlatformIfSet.hideKeyboardFromFrame(this.lastShownFrameIfAny);
        }
    }
    
    
    protected final UaUiPlatform.UiFactory getFrameFactory() {
        return this.platformFrameFactory;
    }
    
    protected final UaUiPlatform getUiPlatformIfSet() {
        return this.uiPlatformIfSet;
    }
    
    
    public abstract UaUiPlatformFrame createWidgetFrame(
            Toolkit.ContainerWidgetSpec contentWidgetSpec, 
            WidgetUaFrameUiModel model);
    
    /**
     * In setUiPlatform the previous frame passed here is null when no frame was shown before.
     */
    protected abstract void showFrame(UaUiPlatformFrame previousFrameIfAny, 
            UaUiPlatformFrame frameToShow, int animationTransitionType);
    
    
    public abstract boolean getCanNavigateHome();

}
