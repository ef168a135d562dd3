package com.raltelin.up.ua.common.frame;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.OptionsUiModelImpl;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.j2me.J2meLogger;

/**
 * Controller for the settings frame(s) (i.e., settings/options and about frames).
 */
public final class SettingsFrameStackController implements FrameStackController {
    //BEGIN constants
    /** Application data used as a marker on the settings frame. */
    private static final String APP_DATA = "options-frame";

    //END constants

    //BEGIN fields

    /** Model enclosing this controller. */
    private final FrameStackController.EnclosingModel enclosingModel;

    /** The action context used for the frames. */
    private final Action.IxnContext actionContext;

    /** The ui theme used by the frames. */
    private final UaTheme uiTheme;

    /** Connection properties for use by the settings frame(s). */
    private final ConnectionProperties connectionProperties;

    /** Operation set for use by the settings frame(s). */
    private final UserSynchronousOperationSet syncOpSet;

    /** Ui factory used to create widgets. */
    private final UaUiPlatform.UiFactory uiFactory;

    /** The options storage controller. */
    private final Options options;

    /** The logger. */
    private final J2meLogger logger;

    /** Flag indicating whether settings was opened in a logged-out state. */
    private final boolean isLoggedOut;

    /** The current frame. */
    private UaUiPlatformFrame currentFrameIfAny;

    /** The previous frame if any. */
    private UaUiPlatformFrame prevFrameIfAny;
    //END fields

    //BEGIN constructors

    /**
     * @param showOptions a boolean, true to show the options frame first, false to show the about
     *                    frame.
     */
    public SettingsFrameStackController(
            FrameStackController.EnclosingModel enclosingModel,
            ConnectionProperties connectionProperties,
            UserSynchronousOperationSet syncOpSet,
            UaUiPlatform.UiFactory uiFactory,
            Options options,
            Action.IxnContext actionContext,
            UaTheme uiTheme,
            J2meLogger logger,
            boolean isLoggedOut,
            boolean showOptions) {

        // isLoggedOut and showOptions are primitives and are not checked.
        if (enclosingModel == null || connectionProperties == null || syncOpSet == null
                || uiFactory == null || options == null
                || actionContext == null || uiTheme == null || logger == null) {
            throw new IllegalArgumentException();
        }

        this.enclosingModel = enclosingModel;
        this.actionContext = actionContext;
        this.uiTheme = uiTheme;
        this.connectionProperties = connectionProperties;
        this.syncOpSet = syncOpSet;
        this.uiFactory = uiFactory;
        this.options = options;
        this.logger = logger;
        this.isLoggedOut = isLoggedOut;

        Log.info("Creating settings controller");

        // Must stay last: createFrame reads logger, options, uiFactory and the other fields
        // assigned above.
        this.currentFrameIfAny = createFrame(showOptions);
    }
    //END constructors

    //BEGIN API
    /** Returns the current frame in this stack, if any. */
    public UaUiPlatformFrame getCurrentFrameIfAny() {
        return this.currentFrameIfAny;
    }
    //END API

    //BEGIN helpers

    /**
     * Pushes the given frame. A single frame can be pushed on to the current
     * frame.
     */
    private void pushFrame(UaUiPlatformFrame frameToPush) {
        // Only one level of history is kept. A second push without a pop drops the older frame.
        // For example: start on About, open Settings, then choose About again; the starting About
        // frame is lost.
        if (prevFrameIfAny != null) {
            logger.warn("Overwriting settings stack push history.");
        }
        prevFrameIfAny = currentFrameIfAny;
        currentFrameIfAny = frameToPush;
        // change code for a push
        enclosingModel.handleCurFrameChanged(4);
    }

    /** Pops the top-most frame in the settings stack. */
    private void popOrRelinquishControl() {
        // Restoring clears the history, so a second pop goes to the enclosing model.
        if (this.prevFrameIfAny != null) {
            currentFrameIfAny = prevFrameIfAny;
            prevFrameIfAny = null;
            // change code for a pop
            enclosingModel.handleCurFrameChanged(3);
        } else {
            // With no previous frame, back leaves the settings stack and the current frame stays
            // unchanged.
            enclosingModel.handleBack();
        }
    }

    /** Creates the frame. */
    private UaUiPlatformFrame createFrame(boolean isSettingsFrame) {
        logger.debug("Creating " + (isSettingsFrame ? "Settings" : "About") + " frame");
        return isSettingsFrame ?
                createOptionsFrame() : createAboutFrame(false);
    }

    /** Creates the settings/options frame. */
    private UaUiPlatformFrame createOptionsFrame() {
        final UaMenuActionList actions = new UaMenuActionList();
        final UaMenuActionList.Provider actionsProvider =
            new UaMenuActionList.Provider.Fixed(actions);

        final boolean isInLoggedOutState = this.isLoggedOut;
        // Read each time the frame is built, so a pushed options frame reflects the current stored
        // option.
        boolean advancedOptionsAreShowing = options.getBooleanOption("showAdvanced");

        // Each options frame gets its own model over the shared options and operation set.
        final OptionsUiModelImpl optionsUiModel = new OptionsUiModelImpl(connectionProperties, options, syncOpSet, false);
        final WidgetUaFrameUiModel.Container optionsFrameContainer = new OptionsFrameContainer(actionsProvider);
        final OptionsUaFrameUiModel optionsFrameUiModel = new OptionsUaFrameUiModel(
                optionsFrameContainer, optionsUiModel, advancedOptionsAreShowing, isInLoggedOutState);

        final UaUiPlatformFrame optionsFrame = UaWidgetFrameUtils.createOptionsFrame(
                optionsFrameUiModel, uiFactory, uiFactory.getWidgetToolkit(), new SignUpAction());

        // mark the frame with a special app data
        optionsFrame.setAppData(APP_DATA);

        // Added after the frame is built, into the same list the provider was created with.
        actions.add(new AbstractUpUaAction("About") {
                public void execute() {
                    // The pushed About frame shows a back action and gets no menu actions of its
                    // own.
                    pushFrame(createAboutFrame(true));
                }
            });

        return optionsFrame;
    }

    /**
     * Creates the about frame.
     * @param hasBackAction a boolean, true if this frame is showing "back" to return to settings.
     */
    private UaUiPlatformFrame createAboutFrame(boolean hasBackAction) {
        final UaMenuActionList actions;
        final UaMenuActionList.Provider.Fixed fixed;
        // A pushed About frame gets a null provider, which the container turns into an empty Fixed
        // provider.
        if (hasBackAction) {
            fixed = null;
        } else {
            // A root About frame offers Settings plus the enclosing model's global actions.
            actions = new UaMenuActionList(new SettingsAction())
                        .append(enclosingModel.getGlobalActions());
            fixed = new UaMenuActionList.Provider.Fixed(actions);
        }
        final String frameTitle = "About " +
                Platform.getInstance().getBranding().getAppName();
        return UaWidgetFrameUtils.createAboutFrame(
            new WidgetUaFrameUiModel.Default(new AboutFrameContainer(fixed), frameTitle), uiFactory, hasBackAction);
    }

    /** Creates the sign up frame. */
    private UaUiPlatformFrame createSignUpFrame() {

        final OptionsUiModelImpl optionsUiModel = new OptionsUiModelImpl(connectionProperties, options, syncOpSet, false);
        final WidgetUaFrameUiModel.Container signUpFrameContainer = new SignUpFrameContainer();
        final SignUpUaFrameUiModel signUpFrameUiModel = new SignUpUaFrameUiModel(signUpFrameContainer, optionsUiModel);

        final UaUiPlatformFrame signUpFrame = UaWidgetFrameUtils.createSignUpFrame(
                signUpFrameUiModel, uiFactory, uiFactory.getWidgetToolkit());
        return signUpFrame;
    }

    //END helpers

    //BEGIN inner classes (containers and actions)

    /**
     * Abstract default container: provides action context, theme and menu actions.
     */
    private abstract class DefaultFrameContainer extends WidgetUaFrameUiModel.Container.Abstract {
        private final UaMenuActionList.Provider actionsProvider;

        public DefaultFrameContainer () {
            this(null);
        }

        /**
         * @param actionsProvider optional action list provider.
         */
        public DefaultFrameContainer (UaMenuActionList.Provider actionsProvider) {
            super(actionContext, uiTheme);
            // Always non-null, so getMenuActionListIfAny never has to check the provider.
            this.actionsProvider = (actionsProvider != null) ? actionsProvider : new UaMenuActionList.Provider.Fixed(null);
        }

        /** @inheritDoc */
        public UaMenuActionList getMenuActionListIfAny(
                UaUiPlatformFrame frame, Toolkit.Widget focusedWidgetIfAny) {
            return actionsProvider.getActionListIfAny();
        }

        public abstract void handleBackPressed ();
    }

    private final class AboutFrameContainer extends DefaultFrameContainer {
        public AboutFrameContainer (UaMenuActionList.Provider actionsProvider) {
            super(actionsProvider);
        }

        public void handleBackPressed ()        {
            popOrRelinquishControl();
        }
    }

    private final class OptionsFrameContainer extends DefaultFrameContainer {
        public OptionsFrameContainer (UaMenuActionList.Provider actionsProvider) {
            super(actionsProvider);
        }

        public void handleBackPressed() {
            popOrRelinquishControl();
        }
    }

    private final class SignUpFrameContainer extends DefaultFrameContainer {
        /**
         * Created with the no-argument constructor, so this frame has an empty action provider.
         */
        public void handleBackPressed() {
            popOrRelinquishControl();
        }
    }

    private final class SettingsAction extends AbstractUpUaAction {
        SettingsAction() {
            super("Settings");
        }

        public void execute() {
            // Pushes a new options frame rather than reusing one, so the model and options are
            // read afresh.
            pushFrame(createOptionsFrame());
        }
    }

    private final class SignUpAction extends AbstractUpUaAction {
        SignUpAction() {
            super("Sign Up");
        }

        public void execute() {
            pushFrame(createSignUpFrame());
        }
    }
    //END inner classes (containers and actions)
}
