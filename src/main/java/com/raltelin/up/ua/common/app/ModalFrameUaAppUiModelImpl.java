/*
 * Coordinates the app's top-level UI state: which frame stack controller (settings, interaction or
 * home screen) supplies the frame on top, which single modal dialog is showing, and when the view
 * must refresh its progress and alert indicators. The constructor registers listeners on the
 * request manager, sync state, transition state, options, connection properties and app lifecycle.
 * Those callbacks, and the enclosure objects handed to the three controllers, all route back into
 * shared fields such as curStackController, modalDialogModelIfAny and the two "changed during
 * transition" flags. Until setView supplies a listener, the fire methods skip notifying a view.
 * While a model state transition runs, alert changes and some progress changes are held back, and
 * TransitionListener replays them once the transition completes.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaActionRequiringConfirmation;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.home.MainMenuProvider;
import com.raltelin.up.ua.common.app.home.UaHomeScreenController;
import com.raltelin.up.ua.common.app.ixn.UaInvocSetUserActionApi;
import com.raltelin.up.ua.common.app.ixn.UaIxnController;
import com.raltelin.up.ua.common.app.kpi.UaKpiComputationImpl;
import com.raltelin.up.ua.common.app.link.UaLinkCommandExecutor;
import com.raltelin.up.ua.common.app.session.UaAdminAccountPriv;
import com.raltelin.up.ua.common.app.session.UaLogoutStateManager;
import com.raltelin.up.ua.common.frame.FrameStackController;
import com.raltelin.up.ua.common.frame.SettingsFrameStackController;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.invocation.UaDomainMetadata;
import com.raltelin.up.ua.common.invocation.UaTaskMap;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.PlatformBase;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.UaAppLifecycle;
import com.raltelin.up.ua.common.platform.UaBrowser;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.request.RequestConstants;
import com.raltelin.up.ua.common.request.RequestImpl;
import com.raltelin.up.ua.common.request.UaRequestManager;
import com.raltelin.up.ua.common.request.UaSyncState;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * The inner classes are callbacks handed to collaborators; each works directly on this object's
 * fields rather than on its own state.
 */
public final class ModalFrameUaAppUiModelImpl implements ModalFrameUaAppUiModel {

	/**
	 * Host hooks: shutdown receives the stayInRam option from exitUaApp, and
	 * generateAlertToAnnounceNewData is called from fireAlertIndicatorChanged whenever
	 * notifications exist.
	 */
	public interface Enclosure {
		void shutdown(boolean moveAppToBackground);

		void generateAlertToAnnounceNewData();
	}

	/**
	 * Given to actions and to the interaction controller. Every method here shows its dialog by
	 * replacing whatever modal dialog is current.
	 */
	private final class ActionExecutionContext implements Action.Context {

		/**
		 * The severity argument is ignored; displayError always uses severity 2, which maps to
		 * icon 3.
		 */
		public void showAlert(String message,  int severity) {
			displayError(message);//TODO: correct severity
		}

		/**
		 * Builds a message dialog with icon 3 plus the extra actions; any dismissal clears the
		 * dialog through DefaultDialogDismissListener. The severity is ignored here too.
		 */
		public void showAlert(String message, int severity, Action[] actions) {
			DefaultDialogDismissListener listener = new DefaultDialogDismissListener();
			ModalDialogUiModel.ForMessage dialogModel = ModalDialogUiModel.createMessageDialog(message, 3, listener, actions);
			fireDialogAvailabilityChanged(dialogModel);
		}

		/**
		 * The dialog is cleared before the answer is delivered, so a receiver that opens a new
		 * dialog does not have it wiped by the clear.
		 */
		public void askYesNoQuestion(String question, final Action.ConfirmationContext.AnswerReceiver answerReciver) {
			final ModalDialogUiModel.Listener confirmListener = new ModalDialogUiModel.Listener() {
				public void dismissed(int button) {
					fireDialogAvailabilityChanged(null);
					answerReciver.receiveAnswer(ModalDialogUiModel.isConfirmButton(button));
				}
			};
			ModalDialogUiModel.ForMessage dialog = ModalDialogUiModel.createConfirmationDialog(question, confirmListener);
			fireDialogAvailabilityChanged(dialog);
		}
	}

	/**
	 * Clears the current modal dialog and notifies the view, whatever button was pressed.
	 */
	private final class DefaultDialogDismissListener implements ModalDialogUiModel.Listener {
		public void dismissed(int button) {
			fireDialogAvailabilityChanged(null);
		}
	}

	/**
	 * Field initializers run in textual order when the outer object builds frameContextMenu.
	 * actionContext is declared just before frameContextMenu in the outer class, so the logout
	 * confirmation receives a non-null context; moving those declarations would hand it null.
	 */
	final class FrameContextMenu {

		/**
		 * Forces a syncup without checking credentials itself; getSyncAction only offers it when
		 * credentials are present.
		 */
		private final Action syncNowAction = new AbstractUpUaAction("Refresh") {

			public void execute() {
				requestManager.performSyncup(true);
			}
		};

		private final Action logoutAction;
		{
			// Order matters: local state is cleared with no resync, logout then runs, and the
			// settings stack is shown with its options visible.
			Action unconfirmedLogoutAction = new AbstractUpUaAction("Logout") {

				public void execute() {
					clearAllLocalState(false);
					logoutManager.performLogout();
					showOptionsScreen();
				}
			};
			logoutAction = new UaActionRequiringConfirmation(unconfirmedLogoutAction, actionContext, "Are you sure you want to logout?");
		}

		private final Action showOptionsAction = new AbstractUpUaAction("Settings") {

			public void execute() {
				showOptionsScreen();
			}
		};

		public FrameContextMenu() {
		}

		/**
		 * The focused widget's actions come first, with a separator only when at least one was
		 * added. Refresh follows when credentials exist, then Settings, then Logout if the logout
		 * manager allows it.
		 */
		public UaMenuActionList buildForInvocationSetAndMainMenu(Toolkit.Widget focusWidgetIfAny) {
			UaMenuActionList actions = new UaMenuActionList();
			UaWidgetFrameUtils.addWidgetActionsRecursive(actions, focusWidgetIfAny);
			if (!actions.getIsEmpty()) {
				actions.addSeparator();
			}
			actions.append(getSyncAction());
			actions.add(showOptionsAction);
			if (logoutManager.shouldShowLogoutMenuItem()) {
				actions.add(logoutAction);
			}
			return actions;
		}

		/**
		 * Returns a new list on every call, so callers such as buildForInvocationSetAndMainMenu
		 * can append it without changing a shared list.
		 */
		public UaMenuActionList getSyncAction() {
			UaMenuActionList actions = new UaMenuActionList();
			// don't offer refresh for users w/o creds
			if (!connectionProperties.getHasEmptyCredentials()) {
				actions.add(syncNowAction);
			}
			return actions;
		}
	}

	/**
	 * UI feedback is produced only for user-synchronous requests; other requests are ignored
	 * entirely, including their errors.
	 */
	private final class RequestListener implements UaRequestManager.Listener {
		public void requestFulfilled(RequestImpl request, int errorCode, String errorMessageIfAny, ConnectionResult connectionResultIfAny) {
			if (request.getIsUserSynchronous()) {
				// Callback requests notify the command executor before error checking, so it is
				// told of completion even when the request failed.
				if (UaRequestManager.isCallbackRequest(request)) {
					commandExecutor.handleCallbackRequestFulfilled();
				}
				if (RequestConstants.isErrorCode(errorCode)) {
					Log.error(new StringBuffer("Request failed with error code (").append(errorCode).append("). ")
							.append(null != errorMessageIfAny ? errorMessageIfAny : "").toString());
					if (null != connectionResultIfAny) {
						Log.error(connectionResultIfAny.toString());
					}
					// error code 6: client needs an upgrade
					if (null != connectionResultIfAny && connectionResultIfAny.getErrorCode() == 6) {
						handleClientNeedsUpgrade(connectionResultIfAny);
					} else {
						// A generic message is used when the failure carried no text.
						displayError(null == errorMessageIfAny ? "Unable to complete request." : errorMessageIfAny);
					}
				}
			}
		}

		/**
		 * A device that can launch a browser gets a type-1 dialog whose buttons are handled by
		 * ClientDownloadDialogListener; any other device gets a plain message with icon 3.
		 */
		private void handleClientNeedsUpgrade(ConnectionResult conResult) {
			boolean clientSupportsUpdate = Platform.getInstance().getDevice().getSupportsBrowserLaunch();
			ModalDialogUiModel.ForMessage message;
			if (clientSupportsUpdate) {
				message = new ModalDialogUiModel.ForMessage(1,
						new StringBuffer(String.valueOf(conResult.getErrorMessage())).append(" Do you want to download the latest client now?").toString(),
						0, new ClientDownloadDialogListener(), null);
			} else {
				message = ModalDialogUiModel.createMessageDialog(conResult.getErrorMessage(), 3, new DefaultDialogDismissListener());
			}
			fireDialogAvailabilityChanged(message);
		}

		public void requestStateChanged(RequestImpl request, int newState) {
			// no-op.
		}
	}

	/**
	 * Clears the dialog first. Only button 3 opens the clientUpdateUrl option, and only when the
	 * managed device context returns a browser.
	 */
	private final class ClientDownloadDialogListener implements ModalDialogUiModel.Listener {
		public void dismissed(int button) {
			fireDialogAvailabilityChanged(null);
			if (button == 3) {
				final String clientUpdateUrl = options.getOption("clientUpdateUrl");
				UaBrowser browser = Platform.getInstance().getManagedDeviceContext().getBrowserIfPermitted();
				if (null != browser) {
					browser.loadUrl(clientUpdateUrl);
				}
			}
		}
	}

	/**
	 * A single instance listens to both sources, so edits and saves share one flag. For example,
	 * an edit sets the flag, and a later save or option change with non-empty credentials clears
	 * it, tells the interaction controller and forces a syncup. With empty credentials the flag
	 * stays set, so the reaction waits for a later save after credentials are entered.
	 */
	private final class OptionsListener implements AbstractUaConnectionProperties.Listener, Options.Listener {
		/**
		 * Tracks whether the connection properties changed since they were last saved.
		 */
		private boolean connectionPropsChangedSinceLastSave = false;

		public void connectionPropertiesChanged() {
			connectionPropsChangedSinceLastSave = true;
			logger.debug("Connection properties changed.");
		}

		public void connectionPropertiesSaved() {
			optionsChanged();
		}

		public void optionsChanged() {
			if (connectionPropsChangedSinceLastSave && !connectionProperties.getHasEmptyCredentials()) {
				connectionPropsChangedSinceLastSave = false;
				ixnController.handleConnectionPropsChanged();
				requestManager.performSyncup(true);
			}
		}
	}

	/**
	 * During a transition, only the change to an empty operation set is held back for
	 * TransitionListener. Changes that leave operations pending are reported immediately, as are
	 * all changes outside a transition.
	 */
	private final class SyncOpSetListener implements UserSynchronousOperationSet.Listener {
		public void operationSetStatusChanged() {
			if (isModelInTransientState() && !syncOpSet.hasAnyOperations()) {
				progressViewStateChangedDuringTransition = true;
			} else {
				fireProgressBarStateChanged();
			}
		}
	}

	/**
	 * Must stay declared before frameContextMenu, whose initializer reads it.
	 */
	private final Action.Context actionContext = new ActionExecutionContext();
	private final FrameContextMenu frameContextMenu = new FrameContextMenu();
	private final ConnectionProperties connectionProperties;
	private final UaRequestManager requestManager;
	private final UaDomainMetadata domainMetadata;
	private final IxManager ixnManager;
	private final MainMenuProvider mainMenuProvider;
	private final UserSynchronousOperationSet syncOpSet; // model for progress alert
	private final UaUiPlatform.UiFactory uiFactory;
	private final UaLogoutStateManager logoutManager;
	/**
	 * The host Enclosure passed in as enclosure; the name does not mean a platform object.
	 */
	private final Enclosure uaPlatform;
	private final Options options;
	private final UaTheme uiTheme;
	private final J2meLogger logger;
	private final UaLinkCommandExecutor commandExecutor;
	private final UaIxnController ixnController;
	private final UaHomeScreenController homeScreenController;
	private final TransitionListener transition = new TransitionListener();

	/**
	 * Set when notification changes arrive mid-transition; TransitionListener fires the deferred
	 * notification and resets both flags.
	 */
	private boolean alertStateChangedDuringTransition;
	private boolean progressViewStateChangedDuringTransition;
	/**
	 * Controller whose frame is on top; null before setView, or when selectControllerAndNotify
	 * finds no candidate.
	 */
	private FrameStackController curStackController;

	/**
	 * Currently presented modal dialog, or <code>null</code> if none is visible.
	 */
	private UaUiPlatformFrame.ForDialog modalDialogModelIfAny;

	/**
	 * Most recently created settings controller, or <code>null</code> if none.
	 */
	private SettingsFrameStackController settingsControllerIfAny;

	/* @Nullable -- during init */
	private ModalFrameUaAppUiModel.Listener view;

	/**
	 * conProps is the properties object stored and checked here; connProps is passed only to the
	 * interaction controller. Collaborators are created before any listener is registered, so
	 * callbacks never reach null fields.
	 */
	public ModalFrameUaAppUiModelImpl(ConnectionProperties conProps, UaRequestManager requestManager, UaDomainMetadata domainMetadata,
			UserSynchronousOperationSet syncOpSet, UaAdminAccountPriv adminAccountPriv, UaUiPlatform.UiFactory dialogFactory,
			EventThreadManager eventThreadManager, UaLogoutStateManager logoutManager, final UaAppLifecycle appLifecycle,
			ConnectionProperties connProps, Persistor persistor, Enclosure enclosure, Options options, J2meLogger log,
			PlatformBase.BackgroundState backgroundState, UaTheme uiTheme) {
		// A null in any checked argument throws IllegalArgumentException with no message.
		if (null == conProps | null == requestManager | null == domainMetadata | null == syncOpSet | null == adminAccountPriv || null == dialogFactory
				|| null == eventThreadManager | null == logoutManager || null == enclosure
				|| null == options || null == log || null == uiTheme) {
			throw new IllegalArgumentException();
		}
		connectionProperties = conProps;
		this.requestManager = requestManager;
		this.domainMetadata = domainMetadata;
		ixnManager = domainMetadata.getIxMgr();
		mainMenuProvider = domainMetadata.getMenuProvider();
		this.syncOpSet = syncOpSet;
		this.uiFactory = dialogFactory;
		this.logoutManager = logoutManager;
		this.uaPlatform = enclosure;
		this.options = options;
		this.uiTheme = uiTheme;
		this.logger = log;
		commandExecutor = new UaLinkCommandExecutor(new CommandExecutorEnclosure(), log);
		ixnController = new UaIxnController(domainMetadata, actionContext, eventThreadManager,
				dialogFactory, uiTheme, syncOpSet, adminAccountPriv, requestManager.getTransitionState(), connProps, persistor,
				requestManager, new IxnControllerEnclosure(), log);
		// Depends on the interaction controller's provider and task API, so ixnController has to
		// be built first.
		homeScreenController = new UaHomeScreenController(dialogFactory, mainMenuProvider, ixnController.getIxnProvider(), new
				UaKpiComputationImpl(), options, ixnController.getTaskActionApi(), requestManager.getTransitionState(), new HomeScreenEnclosingModel(),
				appLifecycle, logger);
		syncOpSet.setListener(new SyncOpSetListener());
		this.requestManager.addListener(new RequestListener());
		// A link command that waits for a refresh runs once a syncup completes.
		requestManager.getSyncState().addListener(new UaSyncState.CompletionListener() {
			public void handleSyncComplete() {
				commandExecutor.handleSyncupComplete();
			}
		});
		requestManager.getTransitionState().addListener(transition);
		// One instance is shared by both registrations so their
		// connectionPropsChangedSinceLastSave flag is common.
		OptionsListener optionsListener = new OptionsListener();
		connectionProperties.addListener(optionsListener);
		options.addListener(optionsListener);
		appLifecycle.addListener(new UaAppLifecycle.Listener() {
			public void handleStateChanged() {
				if (!appLifecycle.getIsInBackground()) {
					// refresh the progress view once the app is back in the foreground
					fireProgressBarStateChanged();
				}
			}
		});
	}

	public Action.IxnContext getIxnActionContext() {
		return ixnController.getIxnActionContext();
	}

	/**
	 * Null until a controller is chosen, or when selection found none.
	 */
	public UaUiPlatformFrame getCurrentFrame() {
		return curStackController != null ? curStackController.getCurrentFrameIfAny() : null;
	}

	public boolean getIsShowAlertIndicator() {
		return ixnController.getHasNotifications();
	}

	public UaUiPlatformFrame.ForDialog getModalDialogIfAny() {
		return modalDialogModelIfAny;
	}

	public String getProgressMessageIfAny() {
		return syncOpSet.getDisplayMessage();
	}

	public void handleExitButtonPressed() {
		exitUaApp();
	}

	public void handleUserEvent() {
		logoutManager.handleUserEvent();
	}

	/**
	 * User events matter only while the logout manager reports logout enabled; they then reach it
	 * through handleUserEvent.
	 */
	public boolean getNeedToReportUserEvents() {
		return logoutManager.isLogoutEnabled();
	}

	public void setUiPlatform(UaUiPlatform uiPlatform) {
		logger.info("Setting UI platform.");
		if (null != uiPlatform) {
			UaUiPlatform.Properties uiPropsIfSet = uiPlatform.getProperties();
			if (null != uiPropsIfSet) {
				ixnController.setSupportedChartTypes(uiPropsIfSet.getSupportedChartTypes());
			}
		}
	}

	/**
	 * Only the first call selects a frame: a settings controller, with options shown when
	 * credentials are empty, then a syncup if refreshOnStart is set. Later calls just swap the
	 * listener.
	 */
	public void setView(ModalFrameUaAppUiModel.Listener theView) {
		if (null == theView) {
			throw new IllegalArgumentException();
		}
		logger.info("Setting view listener.");
		final boolean doSelectFrame = view == null;
		view = theView;
		if (doSelectFrame) {
			final boolean doShowOptions = connectionProperties.getHasEmptyCredentials();
			updateControllerAndNotify(createSettingsController(doShowOptions), 0);
				if (options.getBooleanOption("refreshOnStart")) {
					syncup();
				}
		}
	}

	public void runCommand(final String commandString) {
		commandExecutor.handleCommand(commandString);
	}

	/**
	 * Clears only interaction data, unlike clearAllLocalState, which also resets sync operations,
	 * metadata and request state.
	 */
	public void deleteAllPersistentData() {
		ixnController.clear();
	}

	/**
	 * Skipped when credentials are empty, since no request can authenticate.
	 */
	private void syncup() {
		if (!connectionProperties.getHasEmptyCredentials()) {
			requestManager.performSyncup(true);
		}
	}

	/**
	 * @return <code>true</code> if during a model state transition (such as switching off of a settings page), <code>false</code> if not.
	 */
	private boolean isModelInTransientState() {
		return requestManager.getTransitionState().isInTransition();
	}

	private void showOptionsScreen() {
		logger.info("Show options");
		updateControllerAndNotify(createSettingsController(true), 4);
	}

	/**
	 *
	 * @param showOptions controls whether options are displayed.
	 * @return settings controller.
	 */
	private SettingsFrameStackController createSettingsController(boolean showOptions) {
		logger.debug("Creating settings controller.");
		settingsControllerIfAny = new SettingsFrameStackController(new SettingsStackEnclosingModel(), connectionProperties, syncOpSet, uiFactory, options,
				ixnController.getIxnActionContext(), uiTheme, logger, logoutManager.getIsLoggedOut(), showOptions);
		return settingsControllerIfAny;
	}

	/**
	 * Precedence: an interaction frame wins; otherwise a logged-out user gets a fresh settings
	 * controller with options; otherwise home if it can be navigated to; otherwise null. Unlike
	 * updateControllerAndNotify, the view is notified even when the result is null.
	 */
	private void selectControllerAndNotify(int screenAnimationType) {
		logger.debug("Selecting frame stack controller.");
		UaUiPlatformFrame ixnFrameIfAny = ixnController.getCurrentFrameIfAny();
		// choose the controller based on the state of the model
        curStackController = ixnFrameIfAny != null ? ixnController
        		: logoutManager.getIsLoggedOut() ? createSettingsController(true) : (getCanNavigateHome() ? homeScreenController : null);
		fireFrameChanged(screenAnimationType);
	}

	/**
	 * Home needs both a view that supports it and a main menu from the provider.
	 */
	private boolean getCanNavigateHome() {
		return getIsNavigateToHomeSupported() && mainMenuProvider.getMainMenuIfAny() != null;
	}

	private boolean getIsNavigateToHomeSupported() {
		return view != null && view.getCanNavigateHome();
	}

	/**
	 * uiFactory wraps the message model into a platform dialog; null clears it. Only one dialog is
	 * held, so a new one replaces any that is showing.
	 */
	private void fireDialogAvailabilityChanged(ModalDialogUiModel.ForMessage msgDialogUiModelIfAny) {
		modalDialogModelIfAny = (msgDialogUiModelIfAny != null) ? uiFactory.createMessageDialog(msgDialogUiModelIfAny) : null;
		fireDialogAvailabilityChanged();
	}

	private void fireDialogAvailabilityChanged() {
		logger.debug("Firing new dialog available.");
		if (null != view) {
			view.dialogStateChanged();
		}
	}

	private void fireProgressBarStateChanged() {
		if (null != view) {
			view.progressStateChanged();
		}
	}

	/**
	 * The host alert is raised whenever notifications exist after a change, not only on the change
	 * from none to some.
	 */
	private void fireAlertIndicatorChanged() {
		if (null != view) {
			view.alertIndicatorStateChanged();
		}
		// Unviewed data also gets the platform's new-data alert.
		if (getIsShowAlertIndicator()) {
			uaPlatform.generateAlertToAnnounceNewData();
		}
	}


	/**
	 * A null controller is stored but only logged, so the view is not told and keeps its previous
	 * frame.
	 */
	private void updateControllerAndNotify(FrameStackController controller, int screenTransitionType) {
		curStackController = controller;
		if (curStackController == null) {
			logger.warn("No current stack controller."); // NOPMD
		} else {
			fireFrameChanged(screenTransitionType);
		}
	}

	/**
	 * Exceptions from the view become an error dialog and a log entry instead of reaching the
	 * caller.
	 */
	private void fireFrameChanged(int screenTransitionType) {
		logger.info("Firing frame changed.");
		try {
			if (null != view) {
				view.frameToBeOnTopChanged(screenTransitionType);
			}
		} catch (Exception ex) {
			displayError("Could not display screen.");
			Log.warn("Failed to show frame.", ex);
		}
	}

	private final void displayError(String errorMessage) {
		showMessageAlert(errorMessage, 2);
	}

	/**
	 * Severity to icon: 1 gives 2, 2 gives 3, anything else gives 1. For example, displayError
	 * passes 2 and gets icon 3.
	 */
	private final void showMessageAlert(String message, int severity) {

		int icon;
		switch (severity) {
			case 1 :
				icon = 2;
		        break;
			case 2 :
				icon = 3;
				break;
			default :
				icon = 1;
		}
		ModalDialogUiModel.ForMessage messageDialogUiModel = ModalDialogUiModel.createMessageDialog(message, icon, new DefaultDialogDismissListener());
		fireDialogAvailabilityChanged(messageDialogUiModel);
	}

	/**
	 * With stayInRam set, the interaction controller is left running and the host moves the app to
	 * the background. Otherwise the controller is shut down before the host shutdown.
	 */
	private void exitUaApp() {
		logger.info("Exiting app.");
		final boolean moveToBackground = options.getBooleanOption("stayInRam");
		if (!moveToBackground) {
			logger.info("Application shutting down.");
			ixnController.handleShutdown();
		}
		uaPlatform.shutdown(moveToBackground);
	}

	/**
	 * Sync operations, metadata, interaction data and request state are cleared before any
	 * optional syncup, so the sync starts from empty state; logout passes false.
	 */
	private void clearAllLocalState(boolean performSyncupAfterClear) {
		syncOpSet.clearAllState();
		domainMetadata.clear();
		ixnController.clear();
		requestManager.clearAllState();
		if (performSyncupAfterClear) {
			requestManager.performSyncup(true);
		}
	}

	private final class TransitionListener implements UaModelStateTransition.Listener {

		/**
		 * The controller is reselected after a successful callback, or when the settings or
		 * interaction stack is current. For example, the home screen stays put when a transition
		 * ends without a successful callback. Deferred progress and alert notifications are then
		 * replayed, and both flags are reset.
		 */
		public void transitionCompleted(boolean performedSuccessfulCallback) {
			final boolean mayChangeController = performedSuccessfulCallback || curStackController instanceof SettingsFrameStackController
					|| curStackController instanceof UaIxnController;
			logger.debug(new StringBuffer("Transition completed. May change controller = ").append(mayChangeController).toString());
		    if (mayChangeController) {
		    	selectControllerAndNotify(0);
		    }
			if (progressViewStateChangedDuringTransition) {
				fireProgressBarStateChanged();
			}
			if (alertStateChangedDuringTransition) {
				fireAlertIndicatorChanged();
			}
			progressViewStateChangedDuringTransition = false;
			alertStateChangedDuringTransition = false;
		}
	}

	private final class IxnControllerEnclosure implements UaIxnController.Enclosure {
		public UaMenuActionList getGlobalActions() {
			return frameContextMenu.getSyncAction();
		}

		/**
		 * Any frame change from the interaction stack makes it the current controller, whatever
		 * was showing before.
		 */
		public void handleCurFrameChanged(int transitionType) {
			logger.debug("Handling ixn frame change.");
			curStackController = ixnController;
			fireFrameChanged(transitionType);
		}

		/**
		 * Leaving the interaction stack reselects with transition type 1.
		 */
		public void handleBack() {
			selectControllerAndNotify(1);
		}
		
		/**
		 * Held back during a transition and replayed by TransitionListener.
		 */
		public void handleNotificationsChanged()  {
			if (isModelInTransientState()) {
				alertStateChangedDuringTransition = true;
			} else {
				fireAlertIndicatorChanged();
			}
		}
		
		public UaTaskMap getTaskMap()  {
			return mainMenuProvider.getTaskMap();
		}
	}

	private final class SettingsStackEnclosingModel implements FrameStackController.EnclosingModel {

		public void handleCurFrameChanged(int transitionType) {
			fireFrameChanged(transitionType);
		}

		/**
		 * Drops the settings reference. A logged-out user has no other stack to return to, so the
		 * app exits; otherwise selection runs with type 3.
		 */
		public void handleBack() {
			settingsControllerIfAny = null;
			if (logoutManager.getIsLoggedOut()) {
				exitUaApp();
			} else {
				selectControllerAndNotify(3);
			}
		}

		public UaMenuActionList getGlobalActions() {
			return frameContextMenu.getSyncAction();
		}
	}

	private final class CommandExecutorEnclosure implements UaLinkCommandExecutor.Enclosure {
		public String getTaskIdForLabelIfAny(String taskLabel) {
			return mainMenuProvider.getTaskMap().getTaskIdForLabelIfAny(taskLabel);
		}

		public WlArrayList getReportIxnsByReportName(String reportName) {
			return ixnManager.getReportIxnsByName(reportName);
		}

		public UaUiPlatformFrame getTopFrameIfAny() {
			// The invoked task's frame is on top of the interaction stack before the transition
			// shows it.
			return ixnController.getCurrentFrameIfAny();
		}

		public UaInvocSetUserActionApi getTaskActionApi() {
			return ixnController.getTaskActionApi();
		}

		/**
		 * Avoids queuing a second syncup when one is already scheduled.
		 */
		public void performSyncup() {
			requestManager.performSyncupIfNotAlreadyScheduled(true);
		}

		public void showError(String message) {
			displayError(message);
		}
	}

	private final class HomeScreenEnclosingModel implements FrameStackController.EnclosingModel {

		public void handleCurFrameChanged(int transitionType) {
			fireFrameChanged(transitionType);
		}

		/**
		 * Back on the home screen leaves the app, or moves it to the background depending on
		 * stayInRam.
		 */
		public void handleBack() {
			exitUaApp();
		}

		/**
		 * The home screen gets the full menu with no focused widget, including Settings and any
		 * Logout.
		 */
		public UaMenuActionList getGlobalActions() {
			return frameContextMenu.buildForInvocationSetAndMainMenu(null);
		}
	}
}
