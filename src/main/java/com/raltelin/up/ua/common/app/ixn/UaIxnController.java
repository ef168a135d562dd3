/*
 * Keeps the stack of interaction frames and decides which screen is on top as interactions arrive,
 * get data, change view mode or are disposed, and as an invocation's modal interaction changes.
 * The listeners registered in the constructor drive most changes. User gestures come in through
 * the task action API, the ixn action context and the frame containers. After a stack change the
 * code usually calls showTopFrameOrRelinquishControl, which tells the enclosure that the current
 * frame changed, or hands control back through handleBack when the stack is empty. While the model
 * is in a state transition, listeners record a callback result ixn instead of rebuilding the
 * stack, and TransitionListener uses and clears that record when the transition completes. Chart
 * bookmarks and published chart settings decide whether a chart view replaces an interaction's
 * data frame.
 */
package com.raltelin.up.ua.common.app.ixn;

import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.CallbackAction;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.app.TaskIxnsScreenController;
import com.raltelin.up.ua.common.app.UaAdminPrivilegeLevel;
import com.raltelin.up.ua.common.app.UaModelStateTransition;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.app.session.UaAdminAccountPriv;
import com.raltelin.up.ua.common.bookmark.BookmarkManager;
import com.raltelin.up.ua.common.chart.UaChartFrameView;
import com.raltelin.up.ua.common.chart.UaChartUiFactory;
import com.raltelin.up.ua.common.chart.mdd.ui.PublishDefaultSettingsMessage;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.frame.FrameStackController;
import com.raltelin.up.ua.common.frame.UaFrameRef;
import com.raltelin.up.ua.common.frame.UaFrameUiModel;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.frame.widget.UaErrorIxnFrameBuilder;
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxFrameStack;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.UaIxSet;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.UaIxnSettingsMap;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.invocation.Invocation;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.invocation.UaDomainMetadata;
import com.raltelin.up.ua.common.invocation.UaTaskMap;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.progress.UserSynchronousOperation;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.request.CallbackRequest;
import com.raltelin.up.ua.common.request.UaRequestManager;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetParserImpl;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.parser.WidgetParserFactory;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.j2me.J2meLogger;

/**
 * The controller for interactions.
 */
public final class UaIxnController implements FrameStackController {

	/**
	 * Host of this controller. Besides the task map and the notification hook declared here, it
	 * receives frame-change and back calls and supplies global menu actions through the inherited
	 * EnclosingModel methods used below.
	 */
	public interface Enclosure extends FrameStackController.EnclosingModel {

		/**
		 * Read at each use for task labels, tasks and the ATI flag. The constructor also passes
		 * its current value once to the combined ixn set.
		 */
		public UaTaskMap getTaskMap();

		/**
		 * Called by fireAlertStateChanged after an ixn is added, disposed, changes state or gets
		 * fresh data, so the host can re-read getHasNotifications.
		 */
		void handleNotificationsChanged();

	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	// /////////////////////////////////////////////////////////////////////////

	private final IxManager ixnManager;
	/**
	 * Used to look up an invocation's modal ixn id when choosing which ixn frame may be shown.
	 */
	private final InvocationManager invocationManager;
	/**
	 * Builds the frame stack. The constructor also gives it this controller's widget parser
	 * factory, so parsed frames use this controller's containers.
	 */
	private final FrameDefinitionManager frameDefManager;
	/**
	 * Published default chart sets per ixn. The publish action also writes local chart sets into
	 * it, so later lookups return them.
	 */
	private final UaIxnSettingsMap ixnSettingsMap;

	private final UaUiPlatform.UiFactory uiFactory;
	private final UaTheme uiTheme;

	/**
	 * Runs deferred chart actions on the event thread and supplies the timer for the task ixn list
	 * screen.
	 */
	private final EventThreadManager eventThreadManager;

	/**
	 * Holds a user-synchronous operation for as long as a deferred chart action is pending or
	 * running.
	 */
	private final UserSynchronousOperationSet syncOpSet;

	private final Action.Context actionContext;
	private final UaAdminAccountPriv adminPrivs;
	/**
	 * While isInTransition is true, listeners record the callback result instead of pushing frames
	 * or notifying the enclosure.
	 */
	private final UaModelStateTransition transitionState;

	/**
	 * Receives every callback whose origin ixn is not local. It is also asked whether
	 * user-synchronous callbacks are pending when an ixn gets its first data.
	 */
	private final UaRequestManager requestManager;
	private final J2meLogger logger;
	private final Enclosure enclosure;
	/**
	 * Single instance handed out by getTaskActionApi and used by the error, list and menu actions
	 * to invoke tasks and dismiss ixns.
	 */
	private final UaInvocSetUserActionApiImpl taskActionApi;
	private final Action.IxnContext ixnActionContext;
	/**
	 * The frame stack that every navigation method edits. Its top entry is the current frame, and
	 * an empty stack means control goes back to the enclosure.
	 */
	private final IxFrameStack ixFrameStack;

	/**
	 * Source of ixns per task, local (ATI) ixns and their submit and dismiss operations, on top of
	 * the ixn manager.
	 */
	private final UaCombinedIxnSet combinedIxSet;
	/**
	 * Chart bookmarks. They are persisted on shutdown, reset when connection properties change and
	 * cleared with the stack.
	 */
	private final BookmarkManager bookmarkManager;

	/**
	 * Null until setSupportedChartTypes is called. It is passed to the chart UI factory each time
	 * a chart action is built.
	 */
	private UaChartType[] supportedChartTypes;

	/**
	 * Ixn to show once a state transition completes. setCallbackResultIxn sets it, and
	 * transitionCompleted consumes it and resets it to null.
	 */
	private Interaction ixnResultingFromCallbackIfAny;

	// /////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	// /////////////////////////////////////////////////////////////////////////

	/** Creates a new {@link UaIxnController}. */
	public UaIxnController(UaDomainMetadata domainMetadata,
			Action.Context actionContext, EventThreadManager eventThread,
			UaUiPlatform.UiFactory uiFactory, UaTheme uiTheme,
			UserSynchronousOperationSet syncOpSet,
			UaAdminAccountPriv adminPrivs,
			UaModelStateTransition transitionState,
			ConnectionProperties connProps, Persistor persistor,
			UaRequestManager requestManager, Enclosure enclosure,
			J2meLogger logger) {

		// These nine arguments must be non-null. actionContext, connProps, persistor and
		// requestManager are passed on without a check here.
		if (enclosure == null || eventThread == null || domainMetadata == null
				|| uiFactory == null || uiTheme == null || adminPrivs == null
				|| syncOpSet == null || transitionState == null || logger == null) {
			throw new IllegalArgumentException();
		}

		// The four managers come from the domain metadata and must be assigned first, because the
		// frame stack, combined set and bookmark manager below are built on them.
		this.ixnManager = domainMetadata.getIxMgr();
		this.invocationManager = domainMetadata.getInvMgr();
		this.frameDefManager = domainMetadata.getFrameDefMgr();
		this.ixnSettingsMap = domainMetadata.getIxnSettingsMap();

		this.uiFactory = uiFactory;
		this.uiTheme = uiTheme;

		this.eventThreadManager = eventThread;

		this.syncOpSet = syncOpSet;

		this.actionContext = actionContext;
		this.adminPrivs = adminPrivs;
		this.transitionState = transitionState;

		this.requestManager = requestManager;
		this.logger = logger;
		this.enclosure = enclosure;

		// The inner helper objects are created before combinedIxSet, because the combined set is
		// given ixnActionContext and would otherwise receive null.
		this.taskActionApi = new UaInvocSetUserActionApiImpl();
		this.ixnActionContext = new IxnActionContext();
		// The frame stack needs frameDefManager, which was assigned above.
		this.ixFrameStack = new IxFrameStack(this.frameDefManager);

		// The combined set gets the enclosure's task map as it is at construction time, along with
		// the shared action context and logger.
		this.combinedIxSet = new UaCombinedIxnSet(this.ixnManager,
				requestManager, eventThread, connProps, persistor,
				enclosure.getTaskMap(), this.ixnActionContext, logger);

		// The bookmark manager shares the ixn, frame definition and invocation managers with this
		// controller, plus the outer action context.
		this.bookmarkManager = new BookmarkManager(this.ixnManager,
				this.frameDefManager, this.invocationManager, actionContext);

		// Set up listeners.

		this.frameDefManager
				.setFactory(new WidgetParserFactoryImpl());

		// Listeners are registered last, after every field is set, because their callbacks read
		// these fields through owner. Nothing in this class removes them.
		this.ixnManager.addListener(new IxListenerImpl());
		this.invocationManager.addListener(new InvocationManagerListener());
		transitionState.addListener(new TransitionListener());
	}

	/** Persists the client model for shutdown. */
	public void handleShutdown() {
		// Only the bookmark manager is persisted. The frame stack and recorded callback ixn are
		// not.
		bookmarkManager.persist();
	}

	/**
	 * Handles changes in connection properties, which might result in a
	 * different backing file system.
	 */
	public void handleConnectionPropsChanged() {
		// The bookmark manager is reset so that bookmarks are read again from the new connection's
		// storage.
		bookmarkManager.reset();
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Methods
	//
	// /////////////////////////////////////////////////////////////////////////

	public UaUiPlatformFrame getCurrentFrameIfAny() {
		// Returns null when the stack is empty, otherwise the platform frame of whatever ref is on
		// top, including chart, error, row-details and task list refs.
		UaFrameRef topFrameRef = this.ixFrameStack.getTopFrameIfAny();
		return topFrameRef != null ? topFrameRef.getPlatformFrame() : null;
	}

	/**
	 * Returns the same instance on every call, created in the constructor.
	 */
	public UaInvocSetUserActionApi getTaskActionApi() {
		return this.taskActionApi;
	}

	/**
	 * The combined set is exposed as a UaIxSet, so callers see local ixns alongside server ones.
	 */
	public UaIxSet getIxnProvider() {
		return this.combinedIxSet;
	}

	/**
	 * Returns a value that indicates whether some Ixn is unviewed.
	 */
	public boolean getHasNotifications() {
		// True while the combined set reports an ixn not yet viewed. Ixns are marked viewed in
		// displayIxnInternal and in ixDataUpdated.
		return this.combinedIxSet.hasAnyNotYetViewIx();
	}

	/**
	 * The same context is given to the combined set, the frame containers and the widget parsers,
	 * so callbacks from any frame come back through submitCallback.
	 */
	public Action.IxnContext getIxnActionContext() {
		return this.ixnActionContext;
	}

	/**
	 * Empties bookmarks and the stack without notifying the enclosure. The caller must refresh the
	 * display itself.
	 */
	public void clear() {
		this.bookmarkManager.clear();
		this.ixFrameStack.clear();
	}

	/**
	 * The bookmark manager and the chart actions built later share this same array reference.
	 */
	public void setSupportedChartTypes(UaChartType[] value) {
		this.bookmarkManager.setSupportedChartTypes(value);
		this.supportedChartTypes = value;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private Methods
	//
	// /////////////////////////////////////////////////////////////////////////

	private void relinquishControl() {

		// Reached only from showTopFrameOrRelinquishControl when the stack is empty, so the
		// enclosure takes over back navigation.
		this.logger.debug("Ixn controller relinquishing control.");
		this.enclosure.handleBack();
	}

	private void showTopFrameOrRelinquishControl(int transitionType) {

		// Common end step after a stack change. The transition type argument is passed to the
		// enclosure unchanged.
		UaFrameRef topFrame = this.ixFrameStack.getTopFrameIfAny();
		if (topFrame == null) {
			relinquishControl();
		} else {
			this.enclosure.handleCurFrameChanged(transitionType);
		}
	}

	/** Records an Ixn associated with invocation. */
	private void setCallbackResultIxn(Interaction newIx, boolean overwrite) {

		// With overwrite false, the first recorded ixn of a transition is kept. For example,
		// recordTopInvocation stores A, and a later call with B and overwrite false leaves A,
		// while handleIxReadyMessage with B and overwrite true replaces A with B.
		if (this.ixnResultingFromCallbackIfAny == null || overwrite) {
			this.logger.debug(new StringBuffer(
					"Setting callback result ixn: ").append(newIx.getName())
					.toString());
			this.ixnResultingFromCallbackIfAny = newIx;
		}
	}

	private boolean isModelInTransientState() {
		// True while a user-synchronous request is in progress. Back presses and stack rebuilding
		// are held off during that time.
		return this.transitionState.isInTransition();
	}

	/** Loads frame for Ixn on stack. */
	private void loadFrameForIxnOnStack(UaIxn ix) {

		// Failures are logged and alerted here and not rethrown, so callers go on as if the load
		// worked and must check the stack top themselves.
		try {
			this.ixFrameStack.bringRootFrameToTop(ix);

		} catch (Exception ex) {

			this.logger.error("Failed to load frame for interaction.", ex);
			this.actionContext.showAlert(
					"Could not display the selected screen.",
					2);
		}
	}

	/**
	 * Selects an interaction to view and pushes its frame on the stack. Pass
	 * null to select an appropriate default interaction.
	 */
	private void selectAndPushNewIxnFrameToStack(
			Interaction preferredIxnIfAny,
			boolean selectMostRecentIxnIfPreferredNotFound) {

		// The enclosure is not notified here. interactionDisposed and ixViewModeChanged follow
		// their calls with showTopFrameOrRelinquishControl.
		this.logger.debug("Select and push ixn frame to stack.");

		// Interaction to be selected.
		Interaction ixnToBeShown = selectIxnToPushToStackIfAny(
				preferredIxnIfAny, selectMostRecentIxnIfPreferredNotFound);

		if (ixnToBeShown != null) {
			loadFrameForIxnOnStack(ixnToBeShown);
		}
	}

	/**
	 * Picks the preferred ixn if the ixn manager still knows its id. Otherwise, only when the flag
	 * is set, it scans by recency. For example, with recency order [A, B, C] and a preferred ixn
	 * of invocation X that no longer exists: C of invocation Y is skipped, B of X is skipped
	 * because X's modal ixn is A, and A is returned.
	 */
	private Interaction selectIxnToPushToStackIfAny(
			Interaction preferredIxnIfAny,
			boolean selectMostRecentIxnIfPreferredNotFound) {

		// Interaction to be shown.
		Interaction ixnToBeShown = null;

		// First, if caller's suggested interaction is still around,
		// then use it.
		{
			Interaction preferredIxnIfStillAround = null;
			if (preferredIxnIfAny != null) {
				// The ixn is looked up again by id, so a preferred ixn that has since been
				// disposed is not shown.
				preferredIxnIfStillAround = this.ixnManager
						.getInteractionById(preferredIxnIfAny.getId());
			}

			if (preferredIxnIfStillAround != null) {
				ixnToBeShown = preferredIxnIfStillAround;
			} else {
				// Second, if caller has decided to just show most
				// recently selected interaction, then do that.
				if (selectMostRecentIxnIfPreferredNotFound) {

					Interaction mostRecentIxNotDisplayed = null;

					// Show the most recently viewed still-active
					// interaction.
					Interaction[] ixnsOrderedByRecency = this.ixnManager
							.getIxSortedByLastViewedTime();

					// An empty manager yields null.
					if (ixnsOrderedByRecency.length == 0) {
						// Do nothing.
					} else if (ixnsOrderedByRecency.length == 1) {

						// A single ixn is taken without the invocation or modal checks below.
						mostRecentIxNotDisplayed = ixnsOrderedByRecency[0];

					} else {

						// Array sorted by most recently viewed (ascending).

						String preferredInvocationIdIfAny = null;
						if (preferredIxnIfAny != null) {
							preferredInvocationIdIfAny = preferredIxnIfAny
									.getInvocationId();
						}

						// The array is in ascending order of last view, so walking from the end
						// tries the most recently viewed ixn first.
						for (int i = ixnsOrderedByRecency.length - 1; i >= 0; i--) {

							Interaction cur = ixnsOrderedByRecency[i];

							String curInvocationId = cur.getInvocationId();
							// With a preferred ixn, only ixns of its invocation qualify. Without
							// one, any invocation does.
							if (preferredInvocationIdIfAny == null
									|| preferredInvocationIdIfAny
									.equals(curInvocationId)) {

								Invocation invocationForCur = this.invocationManager
										.getInvocationById(curInvocationId);

								String modalIxnIdIfAny = null;
								// An invocation the manager no longer knows is treated as having
								// no modal ixn.
								if (invocationForCur != null) {
									modalIxnIdIfAny = invocationForCur
											.getModalIxnIdIfAny();
								}

								// An ixn qualifies only if its invocation has no modal ixn or this
								// ixn is the modal one, so a non-modal sibling is never brought
								// up.
								if (modalIxnIdIfAny == null
										|| modalIxnIdIfAny.equals(cur.getId())) {

									mostRecentIxNotDisplayed = cur;
									break;
								}
							}
						}
					}

					if (mostRecentIxNotDisplayed != null) {
						ixnToBeShown = mostRecentIxNotDisplayed;
					}
				}
			}
		}
		// Null when nothing qualifies. The caller then pushes nothing.
		return ixnToBeShown;
	}

	private void popTopmostIxnFrameAndUpdateModel() {
		// During a user-sync request and on an empty stack, back is only logged and the stack is
		// left unchanged.
		if (isModelInTransientState()) {
			this.logger.warn("Back pressed during user-sync request.");
		} else if (this.ixFrameStack.empty()) {
			this.logger.warn("Back pressed on empty interaction frame stack.");
		} else {
			this.ixFrameStack.popTopmostFrameIfAny();
			// After the pop, the next frame is shown, or control returns to the enclosure if none
			// remains.
			this.showTopFrameOrRelinquishControl(1);
		}
	}

	private Action.WithImage createTitleNavBack(
			final UaFrameUiModel.Container frameContainer) {

		// The back action first goes through the current frame's UI model, so that model can
		// handle back itself. The container's own back handling is used only when no frame is on
		// the stack.
		Action.Executable executable = new Action.Executable() {

			public boolean execute() {

				// Let the current frame's UI model handle the back
				// gesture, or fall back to the container.
				UaUiPlatformFrame frame = getCurrentFrameIfAny();
				if (frame != null) {
					frame.getUiModel().handleBackGesture(frame, null);
				} else {
					frameContainer.handleBackPressed();
				}
				return true;
			}
		};

		// The executable always returns true, so the back gesture counts as handled in both cases.
		return UaWidgetFrameUtils.createTitleNavBack(this.uiTheme, executable);
	}

	/**
	 * The new list ref builds and fills its frame in its constructor, so the list shows the task's
	 * ixns as they are at this moment.
	 */
	private void showInteractionsForTaskScreen(String taskId) {

		// Always remove any existing task interactions screen.
		ixFrameStack.popFrameRefOfType(
				IxnsForTaskFrameRef.TYPE_FRAME_REF);

		// Add new task screen.
		pushFrameRefAndNotify(
				new IxnsForTaskFrameRef(taskId));
	}

	private void pushFrameRefAndNotify(UaFrameRef frameRef) {
		// The transition type passed after a push is 2, the same value used by the other push
		// paths here.
		ixFrameStack.pushFrameRef(frameRef);

		showTopFrameOrRelinquishControl(2);
	}

	/**
	 * Chooses the task screen by number of ixns: none means start the task, one means show that
	 * ixn, more than one means show the list. A null array counts as zero.
	 */
	private void selecTaskInternal(String taskId) {

		// The log falls back to the raw task id when the task map has no label for it.
		String taskName = enclosure.getTaskMap().getLabelForTaskIfAny(taskId);
		logger.debug(new StringBuffer(
				"Select task: ").append(taskName != null ? taskName : taskId)
				.toString());

		UaIxn[] ixnsForTask = this.combinedIxSet.getIxnsForTaskIfAny(taskId);
		int numIxns = ixnsForTask != null ? ixnsForTask.length : 0;

		if (numIxns == 0) {
			taskActionApi.invokeTask(taskId);

		} else if (numIxns == 1) {
			displayIxnInternal(ixnsForTask[0]);

		} else {
			showInteractionsForTaskScreen(taskId);
		}
	}

	/**
	 * Shows Ixn on stack (may create a new frame if none already exists). If an
	 * Ixn is displayed, then it has been marked as viewed.
	 * 
	 * @returns always true.
	 */
	private boolean displayIxnInternal(UaIxn ix) {

		// Checks run in order: error ixns get an error frame, ixns without data get the list
		// screen or an alert, and any other ixn is marked viewed and shown.
		logger.debug(new StringBuffer(
				"Display ixn: ").append(ix.getName()).toString());

		boolean removalComplete = false;

		// Error ixns push their own frame and notify the enclosure inside the check, so nothing
		// more is done here.
		if (checkIfLocalIxnWithNoFrameDef(ix)) {
			// Done.
		} else {

			// When the ixn has no data, the check has already shown the list screen or an alert,
			// and the enclosure is not notified again here.
			removalComplete = checkIxnHasNoData(ix);

			if (removalComplete) {
				// Done.

			} else {
				try {
					// The ixn is marked viewed before its frame is loaded, so it stops counting as
					// a notification even if loading fails.
					ix.setIxViewed();

					this.showRootFrameOrChartIfPrimaryView(ix);

				} catch (Exception ex) {

					// A failure still falls through to the notify below, so the enclosure shows
					// whatever frame ended up on top.
					this.actionContext.showAlert(
							"Could not display screen.",
							2);
				}

				showTopFrameOrRelinquishControl(2);
			}
		}

		return true;
	}

	/**
	 * Handles only UaOnlyIxn.ForError, which has no frame definition. It builds an error frame
	 * with a Done button and returns true once that frame is pushed. Any other ixn returns false.
	 */
	private boolean checkIfLocalIxnWithNoFrameDef(
			UaIxn ix) {

		boolean removalComplete = false;

		if (!(ix instanceof UaOnlyIxn.ForError)) {
			// Done.
		} else {
			// Action that dismisses the error ixn and goes back.
			final Action buttonAction;
			final String errorText;
			{
				UaOnlyIxn.ForError errorIx = (UaOnlyIxn.ForError) ix;
				errorText = errorIx.getErrorMessage();

				AbstractUpUaAction action = new AbstractUpUaAction(
						"Done") {

					public void execute() {
						// Done dismisses the error ixn and then pops its frame. The pop is skipped
						// while the model is in transition.
						taskActionApi.dismissIxn(ix);
						popTopmostIxnFrameAndUpdateModel();
					}
				};

				buttonAction = action;
			}

			// The error frame uses IxnNoDefFrameContainer, so its menu is empty and back pops it
			// like Done.
			UaUiPlatformFrame frame = UaErrorIxnFrameBuilder
					.createErrorIxnFrame(
							new WidgetUaFrameUiModel.Default(
									new IxnNoDefFrameContainer(),
									"Error"),
							this.uiFactory, errorText, buttonAction);

			UaFrameRef.ForErrorIxn frameRef = new UaFrameRef.ForErrorIxn(frame,
					ix, FieldPathParams.NULL_PARAMS);

			pushFrameRefAndNotify(frameRef);
			removalComplete = true;
		}
		return removalComplete;
	}

	/**
	 * Returns false when the ixn has data. Otherwise it returns true after one of two cases: a
	 * dismissible ixn that is the only one of its task gets the task list screen, so it can be
	 * dismissed there, and any other ixn gets an alert and a warning.
	 */
	private boolean checkIxnHasNoData(UaIxn ix) {

		boolean removalComplete = false; // assume false

		if (ix.getIxData() != null) {
			// leave false
		} else {

			String taskId = ix.getTaskIdIfAny();
			// The count must be exactly 1. With more ixns, the alert path is taken instead.
			if (ix.getIsDismissible() && (taskId != null)
					&& combinedIxSet.getNumIxnsForTask(taskId) == 1) {

				// Show task screen.
				showInteractionsForTaskScreen(taskId);

			} else {

				this.actionContext.showAlert(
						"No data available for this activity. ",
						2);

				this.logger.warn(new StringBuffer(
						"No data for interaction (").append(ix.getName())
						.append(") ").append("with ID (")
						.append(ix.getId()).append(").").toString());
			}

			removalComplete = true;
		}

		return removalComplete;
	}

	/**
	 * invokeTask passes an empty label here. The action is built with a null argument and run by
	 * the caller.
	 */
	private Action createInvokeTaskAction(String taskId,
			String taskLabel) {

		return CallbackAction.createForMainMenuAction(
				taskId, taskLabel, this.ixnActionContext)
				.createAction(null);
	}

	/**
	 * Alert helper used by the local callback paths. It uses the same alert level as the other
	 * alerts here.
	 */
	private void showError(String text) {
		this.actionContext.showAlert(text, 2);
	}

	/**
	 * Loads the ixn's root frame. If the bookmark or the published settings make charts the
	 * primary view, the data frame is popped again and the chart view is shown in its place.
	 */
	private void showRootFrameOrChartIfPrimaryView(UaIxn ix) {

		Frame attachedPrimaryFrameIfAny = null;
		{
			try {
				// Attach new platform frame to stack.
				this.loadFrameForIxnOnStack(ix);

				// The stack top is cast to Frame. If the top is not a Frame, the exception is
				// caught below and the method returns with the stack as it is.
				attachedPrimaryFrameIfAny = (Frame) this.ixFrameStack
						.getTopFrameIfAny();

			} catch (Exception ex) {
				this.logger.warn(new StringBuffer(
						"Failed to push root for (")
						.append(ix.getName()).append(").")
						.toString());
				// Returning here leaves the stack as loaded. displayIxnInternal still notifies the
				// enclosure afterwards.
				return;
			}
		}

		// Bring up the charts instead if they are the primary view.
		if (!areChartsPrimaryViewFor(attachedPrimaryFrameIfAny)) {
			// leave frame present.
		} else {
			// Only server Interactions can be shown as charts. Local ixns set to chart view keep
			// their data frame and log a warning.
			if (!(ix instanceof Interaction)) {
				this.logger.warn(
						"Non server ixn is set to have charts as view.");
			} else {
				Interaction ixn = (Interaction) ix;

				// The data frame is not shown; the chart view replaces it.
				this.ixFrameStack.popTopmostFrameIfAny();

				// Get currently saved chart set from
				// settings.
				UaChartSet chartSetIfAny = this
						.getChartSetForIxnIfAny(ixn);

				// Get graph bookmarks.
				BookmarkManager.ForChartUserBookmark graphMgr = this.bookmarkManager
						.getGraphicBookmarkManager();

				// The published flag of the controls is true exactly when a published chart set
				// exists for the ixn, which enables republishing for admins.
				Action predisplayedGraphicsAction = UaChartUiFactory
						.getShowExistingGraphicActionIfAny(
								attachedPrimaryFrameIfAny, graphMgr,
								new ControlsForGraphicNavView(ixn,
										chartSetIfAny != null),
								this.supportedChartTypes, chartSetIfAny);

				if (predisplayedGraphicsAction == null) {
					Log.warn("No graphics action was constructed.");
				} else {
					// Running the action builds the chart frame and pushes it through
					// ControlsForGraphicNavView.showFrame.
					predisplayedGraphicsAction.execute();
				}
			}
		}
	}

	/** @return the chart set associated with <code>ixn</code>, if any. */
	private UaChartSet getChartSetForIxnIfAny(Interaction ixn) {
		// Returns the published or locally published chart set for the ixn, or null when the
		// settings map has none.
		return this.ixnSettingsMap.getFor(ixn);
	}

	/** @returns whether charts are the primary view for the provided frame. */
	private boolean areChartsPrimaryViewFor(Frame attachedPrimaryFrameIfAny) {

		// Returns false for local ixns. With only a bookmarked or only a published chart set, that
		// set's flag is used, and with neither the result is false. With both, the newer set wins
		// and a tie goes to the bookmark. For example, bookmark created at 1000 and published at
		// 900 uses the bookmark's flag, published at 1100 uses the published flag, and 1000
		// against 1000 uses the bookmark's flag.
		boolean isChartSetApplicableForIxnAndViewPulledFromBookmark = false;

		BookmarkManager.ForChartUserBookmark graphMgr = this.bookmarkManager
				.getGraphicBookmarkManager();

		// Asked before the type check, so the bookmark manager is queried for local ixns as well.
		UaChartSet chartSetIfAnyPulledFromBookmark = graphMgr
				.getChartSetForCurrentInteractionIfAny(
						attachedPrimaryFrameIfAny);

		UaIxn attachedIxInfo = attachedPrimaryFrameIfAny.getInteraction();

		if (!(attachedIxInfo instanceof Interaction)) {
			// leave false
		} else {

			// check settings map for a published default for
			// this ixn
			Interaction castIx = (Interaction) attachedIxInfo;

			UaChartSet chartSetIfAnyForIxnFromSettings = getChartSetForIxnIfAny(
					castIx);

			if (chartSetIfAnyPulledFromBookmark == null
					|| chartSetIfAnyForIxnFromSettings == null) {

				if (chartSetIfAnyPulledFromBookmark != null) {

					isChartSetApplicableForIxnAndViewPulledFromBookmark = chartSetIfAnyPulledFromBookmark
							.getIsPrimaryViewForIxn();

				} else if (chartSetIfAnyForIxnFromSettings != null) {

					isChartSetApplicableForIxnAndViewPulledFromBookmark = chartSetIfAnyForIxnFromSettings
							.getIsPrimaryViewForIxn();
				}

			} else {

				// Pick the most recently created chart set between
				// published and bookmarked; the bookmark wins a tie.

				long cloudChartSetCreationTimeValue = chartSetIfAnyForIxnFromSettings
						.getCreationTime().getTime();

				long bookmarkedChartSetCreationTimeValue = chartSetIfAnyPulledFromBookmark
						.getCreationTime().getTime();

				// The comparison is less than or equal, which is what hands a tie to the bookmark.
				if (cloudChartSetCreationTimeValue <= bookmarkedChartSetCreationTimeValue) {

					isChartSetApplicableForIxnAndViewPulledFromBookmark = chartSetIfAnyPulledFromBookmark
							.getIsPrimaryViewForIxn();

				} else {

					isChartSetApplicableForIxnAndViewPulledFromBookmark = chartSetIfAnyForIxnFromSettings
							.getIsPrimaryViewForIxn();
				}
			}
		}

		return isChartSetApplicableForIxnAndViewPulledFromBookmark;
	}

	/**
	 * Handles the first data received for an interaction.
	 */
	private void handleIxReadyMessage(Interaction newIx) {

		// Acts only while user-sync callbacks are pending and the ixn is not an ATI response.
		// Otherwise first data neither pushes a frame nor notifies anyone here.
		if (this.requestManager
				.getHasAnyUserSynchronousCallbackRequests() &&
				!this.combinedIxSet.isAtiResponse(newIx)) {
			// Not an ATI response and there are user-sync callbacks
			// pending: record this ixn as the callback result.
			setCallbackResultIxn(newIx, true);

			// The ixn is recorded as the callback result even when its frame is not loaded below.
			Invocation invocationForIxIfAny = this.invocationManager
					.getInvocationById(newIx.getInvocationId());

			if (invocationForIxIfAny != null) {
				String modalIxnIdIfAny = invocationForIxIfAny
						.getModalIxnIdIfAny();

				// Only load the frame if no other ixn of the
				// invocation is modal.
				if (modalIxnIdIfAny == null
						|| modalIxnIdIfAny.equals(newIx.getId())) {
					// The frame is loaded without notifying the enclosure. The
					// transition-completed path and later listener events update the display.
					loadFrameForIxnOnStack(newIx);
				}
			}
		}
	}

	/**
	 * Records the interaction of the top frame as callback result, unless a
	 * callback result is already set.
	 */
	private void recordTopInvocation() {

		// Uses overwrite false, so a result already recorded in this transition is kept.
		UaIxn topIx = null;
		{

			Object topRef = this.ixFrameStack.getTopFrameIfAny();
			Frame topPlatformFrameRef;
			// Chart, error, row-details and task list refs are not Frames, so no ixn is recorded
			// when one of them is on top.
			if (topRef instanceof Frame) {
				topPlatformFrameRef = (Frame) topRef;
			} else {
				topPlatformFrameRef = null;
			}

			if (topPlatformFrameRef != null) {
				topIx = topPlatformFrameRef.getInteraction();
			}
		}

		if (topIx instanceof Interaction) {

			setCallbackResultIxn((Interaction) topIx, false);
		}
	}

	/**
	 * Single point that forwards notification changes to the enclosure.
	 */
	private void fireAlertStateChanged() {
		this.enclosure.handleNotificationsChanged();
	}

	/**
	 * Invokes an ATI task.
	 */
	private void invokeAtiTask(UaTaskMap.Task ati) {

		this.logger.debug("Invoking ATI task.");

		// The combined set creates a fresh local prototype ixn for the ATI task, which becomes the
		// form the user fills in.
		UaIxn atiResultIzed = this.combinedIxSet.createNewProtoIxn(ati);

		// Push frame ref for ixn onto frame stack and notify
		// enclosure that the frame stack has changed.
		loadFrameForIxnOnStack(atiResultIzed);
		// loadFrameForIxnOnStack does not notify the enclosure, so this call is needed for the new
		// form to appear.
		showTopFrameOrRelinquishControl(2);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Internal Classes
	//
	// /////////////////////////////////////////////////////////////////////////

	final class ControlsForGraphicNavView implements UaChartFrameView.ControlsFromApp {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;

		/**
		 * The server ixn whose charts these controls drive. It is reloaded as a data frame when
		 * chart navigation ends with goToDataFrame.
		 */
		private final Interaction ixn;
		/**
		 * Not final: the publish action sets it to true, so getCanRepublish turns true from then
		 * on for a domain admin.
		 */
		private boolean isChartSetPublished;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/**
		 * Creates a new {@link ControlsForGraphicNavView}.
		 * 
		 * @param localIxn the ixn.
		 * @param isChartSetPublished whether a published chart set exists for
		 *          the ixn.
		 */
		public ControlsForGraphicNavView(Interaction localIxn,
				boolean isChartSetPublished) {
			// A null ixn is rejected, since every control path needs it to rebuild frames.
			super();

			this.owner = UaIxnController.this;
			if (localIxn == null) {
				throw new IllegalArgumentException();
			}

			this.ixn = localIxn;
			this.isChartSetPublished = isChartSetPublished;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////

		public void handleGraphicNavDone(boolean goToDataFrame) {

			// Pop the chart frame currently shown.
			{
				// The chart frame is assumed to be on top when navigation ends, and it is removed
				// first.
				owner.ixFrameStack.popTopmostFrameIfAny();
			}

			if (goToDataFrame) {
				// With goToDataFrame, the ixn's root frame is reloaded. Otherwise the frame below
				// the chart becomes current.
				owner.loadFrameForIxnOnStack(ixn);
			}

			// Display new top-of-stack.
			owner.showTopFrameOrRelinquishControl(1);
		}

		/**
		 * True only for a chart set that is already published and a user with at least domain
		 * admin privilege.
		 */
		public boolean getCanRepublish() {
			return this.isChartSetPublished &&
					owner.adminPrivs
							.getAdminPrivilegeLevelIfKnown().isAtLeast(
									UaAdminPrivilegeLevel.DOMAIN);
		}

		/**
		 * The alert goes through the outer action context at the same level as the controller's
		 * other alerts.
		 */
		public void showAlert(String message) {
			owner.actionContext.showAlert(message, 2);
		}

		public void askYesNoQuestion(String questionText,
				Action.ConfirmationContext.AnswerReceiver ar) {

			owner.actionContext.askYesNoQuestion(questionText, ar);
		}

		/**
		 * A null frame is only logged. A real frame is scrolled to the top, placed as the graphics
		 * frame on top of the stack and shown with transition type 0.
		 */
		public void showFrame(UaUiPlatformFrame frameToShow) {

			if (frameToShow == null) {

				owner.logger.warn("Null chart frame.");
			} else {

				frameToShow.scrollToTopmostPosition();
				owner.ixFrameStack.bringGraphicsFrameToTop(
						new UaFrameRef.ForChart(ixn, frameToShow));

				owner.showTopFrameOrRelinquishControl(0);
			}
		}

		/**
		 * Returns null for users below domain admin, or when the message cannot produce its
		 * payload. Otherwise the payload is computed now, so the action publishes the chart set as
		 * it was when the menu was built.
		 */
		public Action getPublishSettingsActionIfAdmin(
				final PublishDefaultSettingsMessage message,
				final WidgetAdapter targetWidgetAdapter) {

			Action publishSettingsIfAdminAction;
			if (owner.adminPrivs.getIsAtLeastDomainAdmin() == false) {
				publishSettingsIfAdminAction = null;
			} else {

				final String payload;
				try {
					payload = message.getPayload();
				} catch (IllegalStateException e) {
					// The chart set could not be written (logged there), so nothing is published.
					return null;
				}
				// The callback action carries only the payload and is created once, so every run
				// of the publish action sends the same payload.
				final CallbackAction callback = CallbackAction
						.createPayloadOnlyAction(
								payload,
								"Publish",
								owner.ixnActionContext,
								true);

				publishSettingsIfAdminAction = new AbstractUpUaAction(
						"Publish Charts") {

					public void execute() {
						// The flag is set and the chart set stored locally before the callback
						// runs, so republishing and primary-view lookups see the new set right
						// away.
						isChartSetPublished = true;

						owner.ixnSettingsMap.addLocalChartSet(
								message.getIxnSettingsKey(),
								message.getChartSet());

						callback.executeOnWidgetAdapter(targetWidgetAdapter);
					}
				};
			}

			return publishSettingsIfAdminAction;
		}

		/**
		 * Adds a sync operation to the set, then schedules the action on the event thread. The
		 * operation is removed after the action runs, or at once if scheduling throws. So the set
		 * never keeps it after the action has finished or could not be queued.
		 */
		public void executeUserSyncOp(Action action, 
				String partialDescription) {

			final UserSynchronousOperation syncOp = 
				new UserSynchronousOperation.WithFixedMessage(
						partialDescription);

			try {
				owner.syncOpSet.add(syncOp);
				// Wraps the action as a Runnable so the event thread can run it later.
				final Runnable actionRunnable = new Action.AsRunnable(action);
				
				owner.eventThreadManager.invokeLater(
						new Runnable() {
							public void run() {
								try {
									actionRunnable.run();
								} finally {
									// The sync op is removed once the action has run, whether
									// or not it throws.
									owner.syncOpSet.remove(syncOp);
								}
							}
						}, "save chart");
			} catch (Exception ex) {

				Log.warn(new StringBuffer(
						"Could not execute action: ").append(
						partialDescription).toString(), ex);

				// Scheduling failed, so the action will not run to remove the sync op.
				owner.syncOpSet.remove(syncOp);
			}
		}

		/**
		 * The outer UI factory serves as the chart view's frame factory.
		 */
		public UaUiPlatformFrame.Factory getFrameFactory() {
			return owner.uiFactory;
		}

		/**
		 * The widget toolkit comes from the same UI factory used for all frames here.
		 */
		public Toolkit getWidgetToolkit() {
			return owner.uiFactory.getWidgetToolkit();
		}

	}

	/**
	 * Reacts only to modal interaction changes. Invocations being added or removed leave the stack
	 * unchanged.
	 */
	private final class InvocationManagerListener implements
	InvocationManager.Listener {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Creates a new {@link InvocationManagerListener}. */
		public InvocationManagerListener() {
			super();

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public void invocationAdded(String invocationId) {

		}

		/**
		 * No stack work happens when an invocation is removed. Frames are removed through the ixn
		 * listener when ixns are disposed.
		 */
		public void invocationRemoved(String invocationId) {

		}

		/**
		 * When the modal ixn is cleared and the stack is empty outside a transition, the most
		 * recently viewed ixn of the invocation is pushed. When a new modal ixn is set and the top
		 * frame shows a different ixn of the same invocation, the whole stack is cleared and the
		 * modal ixn is pushed, or the top ixn is recorded first during a transition.
		 */
		public void modalInteractionChanged(String invocationId) {

			Invocation invocationForId = owner.invocationManager
					.getInvocationById(invocationId);

			// Ids the invocation manager no longer knows are ignored.
			if (invocationForId != null) {

				String modalIxnIdIfAny = invocationForId.getModalIxnIdIfAny();

				boolean modelInTransientState = owner
						.isModelInTransientState();

				// Neither branch notifies the enclosure after pushing a frame.
				if (modalIxnIdIfAny == null) {

					if (!modelInTransientState) {

						if (owner.ixFrameStack.empty()) {

							Interaction preferredIxnIfAny = owner.ixnManager
									.getMostRecentlyViewedIxnFor(invocationId);

							owner.selectAndPushNewIxnFrameToStack(
									preferredIxnIfAny, false);
						}
					}

				} else { // have the modal ixn

					// Only a Frame on top can show an ixn of this invocation. Other refs leave the
					// stack untouched.
					Object topRef = owner.ixFrameStack
							.getTopFrameIfAny();

					UaIxn curShownIxInfo = null;
					{

						Frame topPlatformFrameRef;
						if (topRef instanceof Frame) {
							topPlatformFrameRef = (Frame) topRef;
						} else {
							topPlatformFrameRef = null;
						}

						if (topPlatformFrameRef != null) {
							curShownIxInfo = topPlatformFrameRef
									.getInteraction();
						}
					}

					if (curShownIxInfo instanceof Interaction) {
						Interaction castedIxInfo = (Interaction) curShownIxInfo;

						String curShownInvocationId = castedIxInfo
								.getInvocationId();

						// The shown ixn belongs to this invocation but is not
						// its modal ixn: rebuild the stack for the modal ixn.
						if (invocationId.equals(curShownInvocationId)
								&& !castedIxInfo.getId().equals(modalIxnIdIfAny)) {

							// During a transition, the ixn on top is recorded before the stack is
							// cleared, so transitionCompleted has something to show.
							if (modelInTransientState) {

								owner.recordTopInvocation();
							}

							// The whole stack is cleared, not only this invocation's frames.
							owner.ixFrameStack.clear();

							Interaction currentModalIx = owner.ixnManager
									.getInteractionById(modalIxnIdIfAny);

							// During a transition the stack stays empty. transitionCompleted later
							// pushes the recorded ixn if the callback succeeded.
							if (!modelInTransientState && currentModalIx != null) {

								owner.selectAndPushNewIxnFrameToStack(
										currentModalIx, false);
							}
						}
					}
				}
			}

		}

	}

	/**
	 * Keeps the stack and the notification state in line with ixn changes. Name and icon changes
	 * are ignored.
	 */
	private final class IxListenerImpl implements Interaction.Listener {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Creates a new {@link IxListenerImpl}. */
		public IxListenerImpl() {
			super();

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public void interactionAdded(Interaction ix) {

			// A new ixn only changes the notification state. No frame is pushed.
			owner.fireAlertStateChanged();
		}

		public void interactionDisposed(Interaction ix) {

			// Removes every frame of ixns the combined set reports as disposed and returns whether
			// any frame was removed.
			boolean ixnWasDisposed = owner.ixFrameStack.removeAllFramesForDisposedIx(owner.combinedIxSet);
			if (ixnWasDisposed && !owner.isModelInTransientState()) {

				// After frames are removed outside a transition, the remaining top frame is shown,
				// or control goes back when none remains.
				owner.selectAndPushNewIxnFrameToStack(null,
						false);
				owner.showTopFrameOrRelinquishControl(0);
			}

			// The notification state is refreshed whether or not any frame was removed.
			owner.fireAlertStateChanged();
		}

		public void interactionStateChanged(Interaction ix) {

			owner.fireAlertStateChanged();
		}

		/**
		 * First data goes to handleIxReadyMessage and does not mark the ixn viewed. Later updates
		 * refresh the frames on the stack, mark the ixn viewed and refresh notifications.
		 */
		public void ixDataUpdated(Interaction ix, boolean hadExistingData) {

			if (!hadExistingData) {

				owner.handleIxReadyMessage(ix);

			} else {

				// During a transition the updated ixn replaces any recorded callback result.
				if (owner.isModelInTransientState()) {
					// Keep reported ixn as state transition result.
					owner.setCallbackResultIxn(ix, true);
				}

				// force frames to display new data if any
				{
					try {
						// Throwable is caught, so a rendering failure is only alerted and does not
						// propagate back to the manager that sent the update.
						owner.ixFrameStack.fireDataUpdated(ix, hadExistingData);

					} catch (Throwable t) {
						owner.logger.error("Failed to populate dynamic data.",
								t);
						owner.actionContext.showAlert(
								"Could not render data received from the server.",
								2);
					}
				}

				// The ixn counts as viewed after its data updates, even if rendering failed above.
				ix.setIxViewed();
				owner.fireAlertStateChanged();
			}
		}

		/**
		 * Name changes cause no stack or notification change here.
		 */
		public void ixNameChanged(Interaction ix) {

		}

		/**
		 * Icon changes cause no stack or notification change here.
		 */
		public void ixIconIdChanged(Interaction ix) {

		}

		/**
		 * During a transition, the top ixn is recorded, mismatching frames are removed and the
		 * display is left alone. Otherwise the same ixn is pushed again if the stack became empty,
		 * and the top is shown with transition type 0.
		 */
		public void ixViewModeChanged(Interaction ix) {

			boolean modelIsInTransientState = owner.isModelInTransientState();

			if (modelIsInTransientState) {

				owner.recordTopInvocation();
			}

			owner.ixFrameStack
					.removeFramesNotMatchingIxMode(ix);

			if (!modelIsInTransientState) {

				if (owner.ixFrameStack.empty()) {

					owner.selectAndPushNewIxnFrameToStack(
							ix, false);
				}

				owner.showTopFrameOrRelinquishControl(0);
			}
		}

	}

	/**
	 * Action context given to frames, parsers and the combined set. It sends callbacks, frame
	 * requests and row details back into this controller's stack.
	 */
	private final class IxnActionContext implements Action.IxnContext {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Creates a new {@link IxnActionContext}. */
		public IxnActionContext() {
			super();

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public void submitCallback(CallbackRequest request) {

			// The origin id is looked up in the combined set, so local ixns are found as well as
			// server ones.
			String originIxnIdIfAny = request.getOriginInteractionIdIfAny();
			UaIxn originIxn = owner.combinedIxSet
					.getInteractionById(originIxnIdIfAny);

			// Callbacks from local ixns never reach the request manager.
			if (originIxn instanceof UaOnlyIxn) {
				// Callbacks on local (ATI) ixns are handled here rather
				// than by the request manager.

				String requestType = request.getType();

				// Request types other than cancel and submit on a local ixn are logged and
				// otherwise ignored.
				owner.logger.debug("Handling callback on ATI ixn.");

				// An ixn that no longer allows submit or cancel gets an error alert, whatever the
				// request type.
				if (!originIxn.getAllowsSubmitOrCancel()) {
					owner.showError("Task has already been submitted.");

				} else if ("cancel".equals(requestType)) {

					// Cancel dismisses the local ixn and then pops its frame. The pop is skipped
					// during a transition.
					owner.combinedIxSet
							.dismissIxn(originIxn);

					owner.popTopmostIxnFrameAndUpdateModel();

				} else if ("submit".equals(requestType)) {

					try {

						owner.logger
								.debug(new StringBuffer(
										"Submitting ATI request (").append(
										request.getId()).append(").")
										.toString());

						// The submit is written first. If writing throws, the frame stays on the
						// stack and the message of the exception is shown below.
						owner.combinedIxSet
								.submitUaOnlyIxn(request);

						// The submitted form is popped before a new ATI instance is started, so
						// the fresh form replaces the old one instead of stacking on top of it.
						owner.ixFrameStack
								.popTopmostFrameIfAny();

						// Start a new instance of the same ATI task.
						UaTaskMap.Task ati = owner.enclosure
								.getTaskMap().getTask(
										originIxn.getTaskIdIfAny());

						owner.invokeAtiTask(ati);

					} catch (Exception ex) {

						owner.logger.warn(
								"Failed to submit ATI callback.", ex);

						owner.showError(
								new StringBuffer("Could not submit request. Failed to write transaction to your device filesystem (")
										.append(ex.getMessage()).append(").")
										.toString());
					}
				}

			} else {

				// Any other origin, including an unknown or null one, goes to the request manager.
				owner.requestManager.acceptRequest(request);
			}
		}

		public void showFrame(Action.FrameDisplaySpec fd) {
			try {
				// The frame stack resolves the display spec. The enclosure is notified only if
				// that succeeds.
				owner.ixFrameStack.showFrame(fd);
				owner.showTopFrameOrRelinquishControl(2);

			} catch (Exception ex) {
				owner.logger.error("Failed to display frame.", ex);
				owner.actionContext.showAlert(
						"Could not navigate to selected screen.",
						2);
			}
		}

		public void showRowDetails(RowDetailsUiModel model) {
			// Row details use IxnNoDefFrameContainer, so their menu is empty and back pops them.
			UaUiPlatformFrame frame = UaWidgetFrameUtils
					.createRowDetails(
							new WidgetUaFrameUiModel.Default(
									new IxnNoDefFrameContainer(),
									"Row Details"),
							model, uiFactory);

			// The row number from the model goes into the ref's field path params, which ties the
			// frame to that row of the ixn.
			UaFrameRef.ForRowDetails frameRef = new UaFrameRef.ForRowDetails(
					frame, model.getIxn(), new FieldPathParams(model
							.getRowNumber()));

			pushFrameRefAndNotify(frameRef);
		}

		/**
		 * Returns the outer action context passed to the controller's constructor.
		 */
		public Action.Context getActionContext() {
			return owner.actionContext;
		}

	}

	/**
	 * Container for frames parsed from frame definitions, created once per frame by the parser's
	 * frame factory. Its menu, title icon and back action are worked out from the current stack
	 * top.
	 */
	final class IxnFrameContainer extends WidgetUaFrameUiModel.Container.Abstract {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/**
		 * Creates a new {@link UaIxnController.IxnFrameContainer}.
		 */
		public IxnFrameContainer() {
			// The shared action context and theme are given to the base container. The outer
			// fields are set by the time any container is created.
			super(ixnActionContext, uiTheme);

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public void handleBackPressed() {

			// Back follows the same rules as popTopmostIxnFrameAndUpdateModel: it is ignored
			// during a transition or on an empty stack.
			popTopmostIxnFrameAndUpdateModel();
		}

		/**
		 * A Frame on top gets the full ixn menu. Any other ref gets an empty list, plus View List
		 * when it is an ixn ref whose task has several ixns.
		 */
		public UaMenuActionList getMenuActionListIfAny(
				UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {

			UaMenuActionList menuIfAny;
			UaFrameRef curIxnFrameIfAny = owner.ixFrameStack
					.getTopFrameIfAny();

			if (curIxnFrameIfAny instanceof Frame) {

				Frame curFrame = (Frame) curIxnFrameIfAny;
				menuIfAny = this.getMenuForIxnFrame(curFrame, focusWidgetIfAny);

			} else {

				menuIfAny = new UaMenuActionList();

				if (curIxnFrameIfAny instanceof UaFrameRef.ForIxn) {
					addShowTaskIxnsItemIfAppropriate(menuIfAny);
				}
			}

			return menuIfAny;
		}

		/**
		 * A new back action is built on each call and routes through the current frame's UI model
		 * first.
		 */
		public Action.WithImage[] getNavActionsIfAny() {
			return new Action.WithImage[] {
				createTitleNavBack(this)
			};
		}

		/**
		 * The report icon is used only when the top Frame holds a report ixn. Any other case gets
		 * the task icon.
		 */
		public String getTitleIconNameIfAny() {

			UaIxn curIx = null;
			{
				Object topFrameRef = owner.ixFrameStack
						.getTopFrameIfAny();

				if (topFrameRef instanceof Frame) {

					curIx = ((Frame) topFrameRef).getInteraction();
				}
			}

			return UaIxn.Util.getIsReportIxn(curIx) ? uiTheme
					.getImageNameSet().getReportIconName() : uiTheme
					.getImageNameSet().getTaskIconName();
		}

		/**
		 * Builds the menu in this order: frame and widget actions, a separator if there were any,
		 * View List, New task, a chart action, a separator if anything was added after the widget
		 * actions, then the enclosure's global actions.
		 */
		public UaMenuActionList getMenuForIxnFrame(
				Frame curIxnFrame, Toolkit.Widget focusWidgetIfAny) {

			UaMenuActionList actions = new UaMenuActionList();

			UaIxn ixn = curIxnFrame.getInteraction();
			boolean isReportIxn = UaIxn.Util.getIsReportIxn(ixn);

			String taskId = ixn.getTaskIdIfAny();
			// Report ixns get no task, so no New item, and the context label falls back to the ixn
			// name.
			UaTaskMap.Task taskIfAny = isReportIxn ? null : owner.enclosure
					.getTaskMap().getTask(taskId);

			String taskLabelIfAny = (taskIfAny != null) ? taskIfAny.getLabel()
					: null;

			String localContextLabel = taskLabelIfAny != null ? taskLabelIfAny
					: ixn.getName();

			// Add frame and focused widget actions.
			curIxnFrame.getFrameAdapter().addFrameAndWidgetActionsToList(
					actions, focusWidgetIfAny, localContextLabel);

			// The count is taken before the separator, so the later comparison finds out whether
			// anything followed the widget actions.
			int numWidgetActions = actions.getNumActions();
			if (numWidgetActions != 0) {
				actions.addSeparator();
			}

			// Add view-tasks-menu-item if appropriate
			addShowTaskIxnsItemIfAppropriate(actions);

			// Add an action starting a new instance of the task.
			if (taskIfAny != null && taskLabelIfAny != null) {

				// For example, a task labelled Order gets the item New Order.
				String label = new StringBuffer("New ")
						.append(taskLabelIfAny).toString();

				Action action = new AbstractUpUaAction(label) {

					public void execute() {

						// The current frame is popped first. invokeTask then either pushes a fresh
						// ATI form or runs the server callback action.
						owner.ixFrameStack.popTopmostFrameIfAny();
						taskActionApi.invokeTask(taskId);
					}
				};

				actions.add(action);
			}

			addChartActionsIfAppropriate(
					curIxnFrame, actions, ixn);

			if (actions.getNumActions() != numWidgetActions) {

				actions.addSeparator();
			}

			// Global actions always come last, after the second separator.
			actions.append(owner.enclosure.getGlobalActions());
			return actions;
		}

		private void addChartActionsIfAppropriate(
				Frame curIxnFrame,
				UaMenuActionList actions,
				UaIxn ixn) {

			// Chart actions exist only for server Interactions, and the factory may return no
			// action.
			if (ixn instanceof Interaction) {
				Interaction ix = (Interaction) ixn;

				// Published default chart set for the ixn, if any.
				UaChartSet chartSetIfAny = getChartSetForIxnIfAny(
						ix);

				// Unlike the primary-view path, this one may offer to add a new chart as well as
				// show an existing one.
				Action graphicsAction = UaChartUiFactory
						.getShowExistingOrAddGraphicActionIfEither(
								curIxnFrame,
								bookmarkManager
										.getGraphicBookmarkManager(),
								new ControlsForGraphicNavView(ix,
										chartSetIfAny != null),
										supportedChartTypes, chartSetIfAny);

				if (graphicsAction != null) {
					actions.add(graphicsAction);
				}
			}
		}

		/**
		 * Adds a menu item showing the ixns for the task, if the task of the
		 * top frame's ixn has more than one ixn.
		 */
		private void addShowTaskIxnsItemIfAppropriate(UaMenuActionList actionList) {

			// View List is added only for an ixn ref whose task has more than one ixn. This
			// matches the count at which selecTaskInternal shows the list screen.
			UaFrameRef topFrame = owner.ixFrameStack
					.getTopFrameIfAny();

			if (topFrame instanceof UaFrameRef.ForIxn) {

				UaFrameRef.ForIxn ixnFrame = (UaFrameRef.ForIxn) topFrame;

				UaIxn ix = ixnFrame.getInteraction();
				if (ix != null) {

					String taskId = ix.getTaskIdIfAny();
					if (taskId != null) {

						UaIxn[] ixnsForTask = owner.combinedIxSet
								.getIxnsForTaskIfAny(taskId);

						int nIxnsForTask = ixnsForTask != null ? ixnsForTask.length : 0;
						if (nIxnsForTask > 1) {
							Action viewIxnsList = new AbstractUpUaAction(
									"View List") {

								public void execute() {

									// The action rebuilds the list screen for the task and
									// replaces any list screen already on the stack.
									showInteractionsForTaskScreen(taskId);
								}
							};

							actionList.add(viewIxnsList);
						}
					}
				}
			}
		}

	}

	/**
	 * Container for error and row-details frames. These have no frame definition, so the menu is
	 * empty and back pops the frame.
	 */
	private final class IxnNoDefFrameContainer extends WidgetUaFrameUiModel.Container.Abstract {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/**
		 * Creates a new {@link UaIxnController.IxnNoDefFrameContainer}.
		 */
		public IxnNoDefFrameContainer() {
			super(ixnActionContext, uiTheme);

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public UaMenuActionList getMenuActionListIfAny(
				UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {

			// A new empty list is returned on each call, so these frames show no menu items.
			return new UaMenuActionList();
		}

		public void handleBackPressed() {

			popTopmostIxnFrameAndUpdateModel();
		}

	}

	/**
	 * Container for the task ixn list screen. Its menu is the enclosure's global actions, its
	 * title icon is the task icon and back pops the list.
	 */
	private final class IxnsForTaskFrameContainer extends WidgetUaFrameUiModel.Container.Abstract {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		public IxnsForTaskFrameContainer() {
			super(ixnActionContext, uiTheme);

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public UaMenuActionList getMenuActionListIfAny(
				UaUiPlatformFrame widgetFrame, Toolkit.Widget focusWidgetIfAny) {

			// The global actions are returned directly, without the ixn or chart items of the
			// frame menu.
			return owner.enclosure.getGlobalActions();
		}

		public void handleBackPressed() {

			popTopmostIxnFrameAndUpdateModel();
		}

		public Action.WithImage[] getNavActionsIfAny() {
			return new Action.WithImage[] {
				createTitleNavBack(this)
			};
		}

		public String getTitleIconNameIfAny() {

			// The list screen always shows the task icon, whatever the task's ixns are.
			return uiTheme.getImageNameSet().getTaskIconName();
		}

	}

	/**
	 * The frame ref for the task ixns, displaying a list of the ixns of a
	 * task.
	 */
	final class IxnsForTaskFrameRef implements UaFrameRef {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Constants
		//
		// /////////////////////////////////////////////////////////////////////////
		private static final String TYPE_FRAME_REF = "ixnForTask";

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		final UaIxnController owner;

		/**
		 * Owns the list widgets and the dismiss-all action for the task, and is disposed together
		 * with this ref.
		 */
		private final TaskIxnsScreenController controller;

		/** platform frame for ixn UiModel */
		private final UaUiPlatformFrame platformFrame;

		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		private IxnsForTaskFrameRef(final String taskId) {
			super();

			this.owner = UaIxnController.this;

			// The frame title is the task's label from the task map, which may be null when the
			// task map has no label for the task id.
			this.platformFrame = UaWidgetFrameUtils.createFrame(
					new IxnsForTaskFrameContainer(),
					owner.enclosure.getTaskMap()
							.getLabelForTaskIfAny(taskId),
							owner.uiFactory);

			// Build dismiss all action.
			AbstractUpUaAction dismissAll = new AbstractUpUaAction(
					"Dismiss All") {

				public void execute() {

					// With a null task id, dismiss-all does nothing.
					if (taskId != null) {
						UaIxn[] ixnArray = owner.combinedIxSet
								.getNonErrOutIxnsFor(taskId);
						// Only ixns that are not errored out are dismissed. Errored-out ixns stay
						// in the list.
						owner.combinedIxSet.dimissIxns(ixnArray);
					}
				}
			};

			Action.Disableable dismissAllAction = new Action.Disableable(
					dismissAll, new Action.EnablementProvider() {

						// returns whether a dismiss all call would mean
						// dropping one or more ixns.
						public boolean getIsActionEnabled() {
							// Enabled while at least one non-errored-out ixn remains. It is
							// re-checked each time the enablement is asked for.
							return owner.combinedIxSet
									.getNonErrOutIxnsFor(taskId).length > 0;
						}
					});

			// The list controller gets the event thread timer, the combined set, the invocation
			// manager and the task action API, so selecting a row goes back through
			// selectInteraction.
			this.controller = new TaskIxnsScreenController(
					owner.uiFactory.getWidgetToolkit(),
					owner.eventThreadManager.getTimer(),
					owner.combinedIxSet,
					owner.invocationManager,
					owner.taskActionApi,
					dismissAllAction);

			// The list is filled at construction, before the ref is pushed onto the stack.
			this.controller.populate(this.platformFrame.getContainer(),
					taskId, owner.enclosure.getTaskMap()
							.getLabelForTaskIfAny(taskId));
					
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public void dispose() {
			// Disposing the ref disposes its list controller.
			this.controller.dispose();
		}

		public UaUiPlatformFrame getPlatformFrame() {
			return this.platformFrame;
		}

		/**
		 * This type is what showInteractionsForTaskScreen passes to popFrameRefOfType to find an
		 * older list screen.
		 */
		public String getType() {
			return TYPE_FRAME_REF;
		}

	}

	/**
	 * Ends a state transition. After a successful callback with an empty stack, the recorded ixn
	 * is pushed, and the record is always cleared.
	 */
	private final class TransitionListener implements
			UaModelStateTransition.Listener {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Creates a new {@link TransitionListener}. */
		public TransitionListener() {
			super();

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public void transitionCompleted(boolean hasPerformedSuccessfulCallback) {
			// After a successful callback with nothing on the stack, show
			// the ixn resulting from the callback.
			if (hasPerformedSuccessfulCallback && owner.ixFrameStack.empty()) {

				// With the flag false, nothing is pushed if the recorded ixn is null or no longer
				// known. The enclosure is not notified here.
				owner.selectAndPushNewIxnFrameToStack(
						owner.ixnResultingFromCallbackIfAny,
						false);
			}

			// Cleared on every completion, so each transition starts with no recorded result and
			// overwrite false applies only within one transition.
			owner.ixnResultingFromCallbackIfAny = null;
		}

	}

	/**
	 * User-facing task operations, used by the list screen, the menus and the host through
	 * getTaskActionApi.
	 */
	final class UaInvocSetUserActionApiImpl implements UaInvocSetUserActionApi {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Creates a new {@link UaInvocSetUserActionApiImpl}. */
		public UaInvocSetUserActionApiImpl() {
			super();

			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public void invokeTask(String taskId) {

			// Unknown tasks and non-ATI tasks are started by a server callback action with an
			// empty label. ATI tasks open a local form.
			UaTaskMap.Task task = owner.enclosure.getTaskMap().getTask(taskId);
			if ((task == null) || !task.getIsAti()) {

				owner.createInvokeTaskAction(
						taskId, "").execute();

			} else {

				owner.invokeAtiTask(task);
			}
		}

		public void dismissIxn(UaIxn ix) {
			// Dismissal goes through the combined set, so local and server ixns are handled alike.
			owner.combinedIxSet.dismissIxn(ix);
		}

		public void selectTask(String taskId) {

			// Chooses between starting the task, showing its only ixn, or showing the list screen,
			// by the number of ixns.
			owner.selecTaskInternal(taskId);
		}

		public boolean selectInteraction(UaIxn ix) {

			// Always returns true, even when the ixn had no data or its frame failed to load.
			return owner.displayIxnInternal(ix);
		}

	}

	/**
	 * Widget parser factory implementation, creating parsers whose frames use
	 * this controller's container and action context.
	 */
	private final class WidgetParserFactoryImpl
			implements WidgetParserFactory {

		// /////////////////////////////////////////////////////////////////////////
		//
		// Inner Classes
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Creates widget frames for parsed frame definitions. */
		private final class FrameWidgetParserContainerImpl
				implements FrameWidgetParserImpl.FrameFactory {

			// ///////////////////////////////////////////////////////////////////////
			//
			// Fields
			//
			// ///////////////////////////////////////////////////////////////////////

			/** Field <code>factory</code> of this instance. */
			final WidgetParserFactoryImpl factory;


			// ///////////////////////////////////////////////////////////////////////
			//
			// Constructors
			//
			// ///////////////////////////////////////////////////////////////////////

			/** Creates a new {@link FrameWidgetParserContainerImpl}. */
			public FrameWidgetParserContainerImpl() {
				// The factory reference is set once, and createFrame reaches the outer controller
				// through it.
				super();

				// The outer controller is reached through this factory when frames are created.
				this.factory = WidgetParserFactoryImpl.this;

			}

			// ///////////////////////////////////////////////////////////////////////
			//
			// Methods
			//
			// ///////////////////////////////////////////////////////////////////////


			public UaUiPlatformFrame createFrame(
					Toolkit.ContainerWidgetSpec widgetSpec, String displayName) {

				WidgetUaFrameUiModel decoratedModel;
				{
					// Each parsed frame gets its own IxnFrameContainer, so its menu and back
					// behaviour follow this controller's stack.
					decoratedModel = new WidgetUaFrameUiModel.Default(
							this.factory.owner.new IxnFrameContainer(),
							displayName);
				}

				// The platform frame is created by the outer UI factory from the parsed widget
				// spec and the decorated model.
				UaUiPlatformFrame newFrame = factory.owner.uiFactory
						.createWidgetFrame(widgetSpec, decoratedModel);

				return newFrame;
			}

		}


		// /////////////////////////////////////////////////////////////////////////
		//
		// Fields
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Field <code>owner</code> of this instance. */
		final UaIxnController owner;


		// /////////////////////////////////////////////////////////////////////////
		//
		// Constructors
		//
		// /////////////////////////////////////////////////////////////////////////

		/** Creates a new {@link WidgetParserFactoryImpl}. */
		public WidgetParserFactoryImpl() {
			super();

			// Holds the outer controller, whose factory, privileges and action context each parser
			// uses.
			this.owner = UaIxnController.this;
		}

		// /////////////////////////////////////////////////////////////////////////
		//
		// Methods
		//
		// /////////////////////////////////////////////////////////////////////////


		public final FrameWidgetParserImpl createParser(RdDimNamespace.WithJoinRelFactory wf) {

			FrameWidgetParserImpl parser;
			{
				// A new parser is built on each call. It shares the UI factory, admin privileges
				// and ixn action context, and uses its own frame factory that creates
				// IxnFrameContainer frames.
				parser = new FrameWidgetParserImpl(
						owner.uiFactory,
						owner.adminPrivs,
						new FrameWidgetParserContainerImpl(),
						owner.ixnActionContext,
						wf);
			}

			return parser;
		}

	}

}
