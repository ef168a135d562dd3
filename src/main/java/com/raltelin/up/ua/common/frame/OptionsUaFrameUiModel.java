package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.CallbackAction;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.OptionsUiModelImpl;
import com.raltelin.up.ua.common.platform.Device;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaBranding;
import com.raltelin.up.ua.common.platform.UaBrowser;
import com.raltelin.up.ua.common.platform.UaEmailClient;
import com.raltelin.up.ua.common.progress.UserSynchronousOperation;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.util.Log;

/**
 * UI model for the options frame, used both as login and as settings frame.
 */
public final class OptionsUaFrameUiModel extends WidgetUaFrameUiModel {
    //BEGIN fields
    /** Options model associated with options frame. */
    private final OptionsUiModelImpl optionsModel;

    /** If true, indicates the user is logged out. */
    private final boolean isLoggedOutState;

    /** Whether the advanced options are initially showing. */
    private final boolean advancedOptionsInitiallyShowing;

    /** Additional menu actions to add to the frame. */
    private final UaMenuActionList additionalFrameActionList;

    /** Handler responsible for back presses, if any. */
    private BackPressedHandler backPressedHandlerIfAny;

    //END fields

    //BEGIN constructor

    /**
     * @param isInLoggedOutState whether the user is logged out.
     * @param advancedOptionsInitiallyShowing whether advanced options should be initially shown.
     */
    public OptionsUaFrameUiModel(
            Container container, OptionsUiModelImpl optionsModel,
            boolean advancedOptionsInitiallyShowing, boolean isInLoggedOutState) {

        // The title is built inline because the super call must come first. For example, an app
        // name "X" gives "X - Settings" when logged in and "X - Login" when logged out.
        super(container, !isInLoggedOutState ? Platform.getInstance().getBranding().getAppName() + " - Settings" :
                    Platform.getInstance().getBranding().getAppName() + " - Login");

        // Checked after super has already run, since Java allows nothing before the super call.
        if (optionsModel == null) { throw new IllegalArgumentException(); }

        this.optionsModel = optionsModel;
        this.isLoggedOutState = isInLoggedOutState;
        this.advancedOptionsInitiallyShowing = advancedOptionsInitiallyShowing;

        this.additionalFrameActionList = new UaMenuActionList();
    }

    //END constructor

    //BEGIN overrides

    /** Overriden to provide application-specific actions. */
    protected UaMenuActionList getFrameSpecificActionsIfAny() {
        // When logged out, only the additional actions are offered, with no clear-properties
        // action. The returned list is the same one setAdditionalFrameActions mutates.
        if (isLoggedOutState) {
            return this.additionalFrameActionList;
        }

        // Built fresh on every call and wrapped as confirmable, so clearing profile properties
        // asks the user first.
        Action clearAction = CallbackAction.createPayloadOnlyAction(
                    "type=ClearProperties ",
                        "Clear Profile Properties",
                    getContainer().getActionContext(), true).createConfirmableAction(null);

        // The clear action goes into a new list rather than the field, so repeated calls do not
        // keep adding it to additionalFrameActionList.
        UaMenuActionList list = new UaMenuActionList(this.additionalFrameActionList);
        list.add(clearAction);
        return list;
    }
    //END overrides

    //BEGIN methods

    public void setAdditionalFrameActions(Action[] mainActions, Action[] moreActions) {
        // Non-null main actions replace everything previously set. With null main actions the old
        // list is kept.
        if(mainActions != null) {
            this.additionalFrameActionList.clear();
            for(int index = 0; index < mainActions.length; ++index) {
                this.additionalFrameActionList.add(mainActions[index]);
            }
        }
        // More actions are always appended. Calls that pass only moreActions therefore accumulate
        // entries.
        if(moreActions != null) {
            for(int index = 0; index < moreActions.length; ++index) {
                this.additionalFrameActionList.add(moreActions[index]);
            }
        }
    }

    /** Invoked by menu action to send diagnostic email. */
    public void sendDiagnosticEmail() {

        // Platform services are looked up on the calling thread, and the final locals are captured
        // by the Runnable below.
        final Device device = Platform.getInstance().getDevice();
        final UaEmailClient emailClient = Platform.getInstance().getManagedDeviceContext().getEmailClientIfPermitted();
        final UaBranding branding = Platform.getInstance().getBranding();

        // Without a permitted email client, no operation is registered and the user only sees an
        // alert.
        if (emailClient == null) {
            showAlert("Unable to send email.", 2);
            return;
        }

        final UserSynchronousOperationSet syncOpSet = optionsModel.getSyncOpSet();
        final UserSynchronousOperation emailSyncOp = new UserSynchronousOperation.WithFixedMessage(
                                    "Sending Email");

        // Registered before the work is scheduled, so the "Sending Email" operation is visible
        // while the Runnable is pending.
        syncOpSet.add(emailSyncOp);

        Platform.getInstance().getEventThreadManager().invokeLater(
                new Runnable() {

                    public void run() {
                        final Device.ControlsForLog controls = new Device.ControlsForLog(device);
                        try {

                            StringBuffer dataBuffer = Log.createDiagnosticLogContent(controls);

                            emailClient.sendEmail(
                                    branding.getSupportEmail(),
                                        "Diagnostic Logs For " +
                                        optionsModel.getUsername(), dataBuffer.toString());

                        } catch (Exception ex) {
                            Log.error("Could not send diagnostic logs.", ex);
                            showAlert(
                                "Could not send diagnostic logs. Error message: " + ex.getMessage(),
                                2);
                        } finally {
                            // Removed in finally so the operation is cleared whether sending
                            // succeeds or throws.
                            syncOpSet.remove(emailSyncOp);
                        }
                    }
                }, "Send Diagnostic Email"
        );
    }

    /** Invoked by menu action to load sign up page. */
    public void signUp() {
        UaBrowser browser = Platform.getInstance().getManagedDeviceContext().getBrowserIfPermitted();

        if (browser == null) {
            showAlert("Unable to launch browser.", 2);
            return;
        }

        final UserSynchronousOperationSet syncOpSet = optionsModel.getSyncOpSet();
        final UserSynchronousOperation browserSyncOp = new UserSynchronousOperation.WithFixedMessage(
                                    "Launching browser");

        syncOpSet.add(browserSyncOp);

        final UaBranding branding = Platform.getInstance().getBranding();
        // The anonymous Runnable can only capture final locals, so the non-final browser is copied
        // here.
        final UaBrowser browserToLoad = browser;
        Platform.getInstance().getEventThreadManager().invokeLater(
                new Runnable() {

                    public void run() {
                        try {
                            browserToLoad.loadUrl(branding.getSignupUrl());
                        } catch (Exception ex) {
                            Log.error("Could not load browser.", ex);
                            showAlert(
                                "Could not load browser. Error message: " + ex.getMessage(),
                                2);
                        } finally {
                            // Cleared whether loading succeeds or fails, as with the email
                            // operation.
                            syncOpSet.remove(browserSyncOp);
                        }
                    }
                }, "Sign up"
        );
    }

    /** @return Options model associated with options frame. */
    public OptionsUiModelImpl getOptionsModel() {
        return this.optionsModel;
    }

    /** @return the user name from the options model. */
    public String getUserName() {
        return optionsModel.getUsername();
    }

    /** @return if minimal context menu is needed. */
    public boolean isShowMinimalContextMenu() {
        // The minimal context menu is tied exactly to the logged-out state.
        return isLoggedOutState;
    }

    /**
     * @return whether advanced options are initially showing.
     */
    public boolean getIsAdvancedOptionsInitiallyShowing() {
        return advancedOptionsInitiallyShowing;
    }

    /** @return if we are in a logged out state. */
    public boolean getIsInLoggedOutState() {
        return isLoggedOutState;
    }

    /* override */
    public void handleBackGesture() {
        final Container container = getContainer();
        // A registered handler fully replaces the container's default back handling.
        if (backPressedHandlerIfAny != null) {
            this.backPressedHandlerIfAny.handleBackPressed(container);
        } else {
            container.handleBackPressed();
        }
    }

    /** Sets the back pressed handler */
    public void setBackPressedHandler(BackPressedHandler backPressedHandler) {
        this.backPressedHandlerIfAny = backPressedHandler;
    }
    //END methods

    /**
     * Interface for handling back pressed events.
     *
     */
    public interface BackPressedHandler {

        /** Called when the back pressed event occurs. */
        public void handleBackPressed(Container container);
    }
}
