/*
 * Builds the home screen view, either tile or list as chosen by the "homeScreenLayoutStyle" long
 * option, and keeps it in step with menu, interaction, option and app lifecycle changes. The
 * constructor registers all listeners. Menu and interaction changes repopulate the view at once
 * unless a model state transition is running. During a transition they leave isDirty set, and the
 * transition-completed listener repopulates afterwards. An options change that no longer matches
 * the view's type replaces the view and repopulates it, then notifies the enclosing model. Each
 * view gets a ViewEnclosure that restarts the shared RefreshTimer, which refreshes the view's
 * items and then reschedules itself.
 */
package com.raltelin.up.ua.common.app.home;

import com.raltelin.up.ua.common.app.UaModelStateTransition;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.app.ixn.UaInvocSetUserActionApi;
import com.raltelin.up.ua.common.app.kpi.UaKpiComputation;
import com.raltelin.up.ua.common.frame.FrameStackController;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.interaction.UaIxSet;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.UaAppLifecycle;
import com.raltelin.up.ua.j2.J2mePlatformBase;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.J2meTimer;

/**
 * Manages the home screen.
 */
public final class UaHomeScreenController implements FrameStackController {

  /**
   * 5 seconds.
   */
  private static final long DEFAULT_REFRESH_INTERVAL = 5000L;

  /**
   * Current view; createView replaces it when the layout style option flips, so code must not
   * cache it across an options change, and the timer thread reads it on each run.
   */
  private UaHomeScreenView view;

  /**
   * The frame factory.
   */
  private final UaUiPlatform.UiFactory uiFactory;

  private final MainMenu.Provider mainMenuProvider;

  /**
   * The interaction manager.
   */
  private final UaIxSet ixProvider;

  /**
   * May be null: it is not checked in the constructor and is handed unchanged to whichever view is
   * created.
   */
  protected final UaKpiComputation kpiComputationIfAny;

  /**
   * Clients of the home screen controller.
   */
  private final UaInvocSetUserActionApi taskIxnApi;

  /**
   * The model enclosing this controller.
   */
  private final FrameStackController.EnclosingModel enclosingModel;

  /**
   * The application options.
   */
  private final Options options;

  /**
   * The controller for state transitions.
   */
  private final UaModelStateTransition transitionState;

  /**
   * If true, the view data is dirty and must be repopulated when not in an inconsistent state.
   */
  private boolean isDirty;

  /**
   * The controller used to periodically refresh the items of the view.
   */
  private final RefreshTimer refreshTimer = new RefreshTimer(DEFAULT_REFRESH_INTERVAL);

  /**
   * The log.
   */
  private final J2meLogger logger;

  /**
   * Creates a home screen controller.
   *
   * @param taskIxnApi clients of the home screen.
   */
  public UaHomeScreenController(UaUiPlatform.UiFactory frameFactory,
                                MainMenu.Provider mainMenuProvider, UaIxSet ixProvider,
                                UaKpiComputation kpiComputationIfAny, Options options,
                                UaInvocSetUserActionApi taskIxnApi,
                                final UaModelStateTransition transitionState,
                                final FrameStackController.EnclosingModel enclosingModel,
                                final UaAppLifecycle appLifecycle, J2meLogger logger) {
    if (frameFactory == null || mainMenuProvider == null || enclosingModel == null ||
        taskIxnApi == null || logger == null || appLifecycle == null || ixProvider == null) {
      throw new IllegalArgumentException();
    }
    this.uiFactory = frameFactory;
    this.mainMenuProvider = mainMenuProvider;
    this.ixProvider = ixProvider;
    this.kpiComputationIfAny = kpiComputationIfAny;
    this.taskIxnApi = taskIxnApi;
    this.enclosingModel = enclosingModel;
    this.options = options;
    this.transitionState = transitionState;
    this.logger = logger;
    // Must follow the field assignments because createView reads options, logger, uiFactory and
    // the other collaborators, and the listeners registered below all read view.
    createView();
    ixProvider.addListener(new IxSetListener());
    mainMenuProvider.setListener(new MainMenu.Provider.Listener() {
      public void menuChanged() {
        // A menu change during a transition only marks the view dirty; the transition listener
        // below repopulates once the transition completes.
        if (transitionState.isInTransition()) {
          isDirty = true;
        }
        else {
          populateScreen();
        }
      }
    });
    UaModelStateTransition.Listener stateTransitionListener = new UaModelStateTransition.Listener() {
      public void transitionCompleted(boolean hasCompletedCallback) {
        // Repopulates only if a menu or interaction change arrived meanwhile, so a transition with
        // no pending change leaves the view untouched.
        if (isDirty) {
          populateScreen();
        }
      }
    };
    transitionState.addListener(stateTransitionListener);
    appLifecycle.addListener(new UaAppLifecycle.Listener() {
      public void handleStateChanged() {
        // Selection is cleared when the app comes back to the foreground, not when it goes to the
        // background.
        if (!appLifecycle.getIsInBackground()) {
          view.clearSelectedItems();
        }
      }
    });

    options.addListener(new Options.Listener() {
      public void optionsChanged() {
        // Rebuild the view when the layout style setting no longer matches it.
        boolean isCurrentViewTile = view instanceof UaHomeScreenTileView;
        boolean isHomeScreenTileSetting = getIsUseHomeScreenTileSetting();

        // Example: the list view is showing and the option becomes 1, so the setting says tile,
        // the two differ, and the view is rebuilt; when both agree, nothing happens.
        if (isCurrentViewTile != isHomeScreenTileSetting) {
          createView();
          populateScreen();
          enclosingModel.handleCurFrameChanged(0);
        }
      }
    });

    // Initial population; the listeners above only react to later changes.
    populateScreen();
  }

  public UaUiPlatformFrame getCurrentFrameIfAny() {
    return view != null ? view.getCurrentFrame() : null;
  }

  private boolean getIsUseHomeScreenTileSetting() {
    // A missing option reads as 0, the list ordinal, so the list view is used until the option is
    // set to the tile ordinal.
    return UaHomeScreenLayoutStyleDesc.isGridStyle(
      (int)options.getLongOption("homeScreenLayoutStyle", 0L));
  }

  private void populateScreen() {
    view.populateFrame();
    // Cleared after every population, whichever path triggered it, so a later transition
    // completion does not repopulate again.
    isDirty = false;
  }

  private void createView() {
    boolean isTile = getIsUseHomeScreenTileSetting();
    logger.debug(new StringBuffer("Creating ").append(isTile ? "tile" : "list").
      append(" home screen.").toString());
    // Both views receive a fresh ViewEnclosure, but every enclosure drives the single refreshTimer
    // field, so the timer survives view replacement.
    view = isTile ?
      (UaHomeScreenView)new UaHomeScreenTileView(uiFactory, mainMenuProvider, ixProvider,
        taskIxnApi, kpiComputationIfAny, enclosingModel, new ViewEnclosure()) :
      (UaHomeScreenView)new UaHomeScreenListView(uiFactory, mainMenuProvider, ixProvider,
        taskIxnApi, kpiComputationIfAny, enclosingModel, new ViewEnclosure());
  }

  /**
   * Periodically refreshes the state of the home screen data.
   */
  private final class RefreshTimer implements Runnable {
    private final J2meTimer timer = J2mePlatformBase.getJ2meTimer();
    private J2meTimer.Task timerTaskIfAny = null;
    /**
     * Guards against overlapping updateTimer calls, from run on the timer thread and
     * scheduleRefresh from a view: a call made while another is rescheduling returns at once
     * instead of scheduling a second task.
     */
    private boolean updatingTimer = false;
    private final long refreshInterval;

    public RefreshTimer(long refreshInterval) {
      this.refreshInterval = refreshInterval;
    }

    /**
     * Refreshes the items and then schedules the next run, which makes the refresh periodic once
     * any call has started it.
     */
    public void run() {
      if (view != null) {
        view.refreshAllItems();
      }
      updateTimer();
    }

    private void updateTimer() {
      // Only the flag check and set are synchronized; the cancel and schedule below run outside
      // the lock, protected by the flag.
      synchronized (this) {
        if (updatingTimer) {
          return;
        }
        updatingTimer = true;
      }
      try {
        // Cancelling the pending task first means each call restarts the interval rather than
        // adding a second repeating chain.
        if (timerTaskIfAny != null) {
          timerTaskIfAny.cancelIfNotAlreadyRun();
          timerTaskIfAny = null;
        }
        timerTaskIfAny = timer.scheduleTask(this, "Home Screen Refresh",
          refreshInterval);
      }
      finally {
        // Runs in finally so a failed scheduleTask does not leave the flag set and block every
        // later reschedule.
        synchronized (this) {
          updatingTimer = false;
        }
      }
    }

  }

  private final class IxSetListener implements UaIxSet.Listener {
    public void ixnsChanged() {
      // Set before the check; when not in a transition populateScreen clears it again at once, and
      // otherwise it waits for the transition listener.
      isDirty = true;
      if (!transitionState.isInTransition()) {
        populateScreen();
      }
    }
  }

  /**
   * Handed to each view so it can restart the periodic refresh without holding the timer itself.
   */
  public final class ViewEnclosure implements UaHomeScreenView.Enclosure {

    public void scheduleRefresh() {
      refreshTimer.updateTimer();
    }
  }
}
