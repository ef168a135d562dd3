/*
 * Wires together the client runtime from services the platform supplies: connection properties,
 * options, the network, the request and logout managers, the theme, domain metadata, the UI model
 * and the message dispatcher. Messages arriving on the network are placed in a bounded queue that
 * the dispatcher consumes; the request manager inspects that queue through IncomingQueueState and
 * gets syncup requests from SyncupRequestProvider. Managed-device-context events trigger a wipe, a
 * logout or a syncup, and background/foreground changes pass through AppLifecycleImpl to the
 * update poller and to GPS tracking. Several inner helpers read fields lazily because they are
 * built before the fields they use are assigned, so the constructor's order matters. Subclasses
 * supply shutdown and the new-data alert.
 */
package com.raltelin.up.ua.common.platform;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.app.ModalFrameUaAppController;
import com.raltelin.up.ua.common.app.ModalFrameUaAppUiModel;
import com.raltelin.up.ua.common.app.ModalFrameUaAppUiModelImpl;
import com.raltelin.up.ua.common.app.SplitScreenUaFrameNavController;
import com.raltelin.up.ua.common.app.SyncupManagerImpl;
import com.raltelin.up.ua.common.app.UaAppNavController;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.app.home.MainMenuProvider;
import com.raltelin.up.ua.common.app.session.UaAdminAccountPriv;
import com.raltelin.up.ua.common.app.session.UaLogoutStateManager;
import com.raltelin.up.ua.common.frame.FrameDefinitionManager;
import com.raltelin.up.ua.common.incoming.DapUndomer;
import com.raltelin.up.ua.common.incoming.DispatchingContext;
import com.raltelin.up.ua.common.incoming.IncomingMessage;
import com.raltelin.up.ua.common.incoming.MessageDispatcher;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.UaIxnSettingsMap;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.invocation.UaDomainMetadata;
import com.raltelin.up.ua.common.net.UaNetwork;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.platform.startup.PollingUpdateChecker;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.request.SyncupRequest;
import com.raltelin.up.ua.common.request.UaRequestManager;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.UaBooleanCondition;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;
import com.raltelin.util.collection.BoundedQueue;
import com.raltelin.util.collection.WlCollectionFactory;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Hashtable;

/**
 * Every collaborator is built once in the constructor and held in a final field; the only mutable
 * state is the navigation controller and the menu-empty notification.
 */
public abstract class PlatformBase extends Platform {
    private final UaUiPlatform.UiFactory uiFactory;
    private final EventThreadManager threadManager;
    private final Palette palette;
    private final Persistor persistor;
    private final Device device;
    private final WlCollectionFactory collections;
    private final UaPlatformI18n i18nUtils;
    private final UaMathUtils mathUtils;
    private final ManagedDeviceContext managedDeviceContext;
    private final AppLifecycleImpl appLifecycle;
    private final UaNetwork.ConnectionFactory networkConnectionFactory;
    private final UserSynchronousOperationSet syncOpSet;
    private final ConnectionProperties conProps;
    private final Options options;
    /**
     * Shared by the network, which enqueues from its message callback, the MessageDispatcher,
     * which consumes it, and IncomingQueueState, which only reads snapshots of it.
     */
    private final BoundedQueue incomingQ;
    private final DapUndomer undomer;
    private final UaNetwork network;
    protected final UaRequestManager reqMgr;
    private final UaLogoutStateManager logoutManager;
    private final UaTheme theme;
    private final UaDomainMetadata domainMetadata;
    protected final ModalFrameUaAppUiModelImpl controller;
    private final DispatchingContext context;
    private final ManagedDeviceContext.Listener managedDeviceContextListener;
    /**
     * Replaced on each switchScreenLayout call; getUaApp returns whichever controller was set
     * last.
     */
    private UaAppNavController navController;
    private MenuEmptyListener menuEmptyListenerIfAny;
    /**
     * Last value forwarded to the menu-empty listener; it starts false, so a first report of false
     * is never forwarded.
     */
    private boolean isMenuEmpty;



    protected PlatformBase(final UaUiPlatform.UiFactory platformFrameFactory,
            final PlatformUaNetworkConnectionFactory platformConnectionFactory,
            final EventThreadManager threadManager, final Persistor persistor, final Palette palette,
            final Device device, final WlCollectionFactory collections, final UaPlatformI18n i18nUtils,
            final UaMathUtils mathUtils, final Hashtable optionsDefaults,
            final boolean useBlockingMessageDispatcher, final boolean useRelativeUrls,
            final BackgroundState backgroundStateIfAny, final ManagedDeviceContext managedDeviceContext) {
        // The ten listed collaborators are required; optionsDefaults and backgroundStateIfAny are
        // not checked, and a null background state only skips listener registration below.
        if (platformFrameFactory == null || platformConnectionFactory == null || threadManager == null
                || persistor == null || palette == null || device == null || collections == null
                || i18nUtils == null || mathUtils == null || managedDeviceContext == null) {
            throw new IllegalArgumentException();
        }
        this.uiFactory = platformFrameFactory;
        this.threadManager = threadManager;
        this.palette = palette;
        this.persistor = persistor;
        this.device = device;
        this.collections = collections;
        this.i18nUtils = i18nUtils;
        this.mathUtils = mathUtils;
        this.managedDeviceContext = managedDeviceContext;

        this.appLifecycle = new AppLifecycleImpl();

        this.networkConnectionFactory = new UaNetworkConnectionFactoryImpl(platformConnectionFactory);
        this.syncOpSet = new UserSynchronousOperationSet();
        // Server, user ID and password are seeded from the managed device context;
        // MdcListener.credentialsChanged later resets them from the same source.
        this.conProps = new ConnectionProperties(useRelativeUrls,
            managedDeviceContext.getServerAndPortIfAny(),
            managedDeviceContext.getUserIdIfAny(),
            managedDeviceContext.getUserPasswordIfAny());
        this.options = new Options(optionsDefaults);
        // Logging is configured before Log.getJ2meLogger() is read and handed to the network and
        // the logout manager.
        Log.setOptions(this.options, this.conProps);
        this.incomingQ = this.collections.createBoundedQueue();
        // The condition given to the undomer reads reqMgr, which is not assigned until later in
        // this constructor, so that condition checks for null.
        this.undomer = new DapUndomer(this.syncOpSet, new SynchronousDapUndomingConditionProvider());
        final J2meLogger logger = Log.getJ2meLogger();
        // Network notifications are pushed onto the event thread through threadManager, and each
        // incoming message is pushed into incomingQ rather than handled directly.
        this.network = new UaNetwork(logger, new UaNetwork.NotificationRunnableQueue() {

            @Override
            public void runLater(final Runnable runnable, final String taskName) {
                threadManager.invokeLater(runnable, taskName);
            }

        }, this.undomer, new UaNetwork.MessageRecipient() {

            @Override
            public void acceptIncomingMessage(final IncomingMessage incomingMessage)
                    throws java.lang.Exception {
                // Uses 120000L as the enqueue timeout; any exception from the queue propagates to
                // the network, as the method's throws clause allows.
                incomingQ.enqueue(incomingMessage, 120000L);
            }

        }, this.networkConnectionFactory);
        this.conProps.addListener(new AbstractUaConnectionProperties.Listener() {

            @Override
            public void connectionPropertiesSaved() {
                // Do nothing.
            }


            @Override
            public void connectionPropertiesChanged() {
                // Any change to the connection properties drops the current connection, so the
                // next one is built by UaNetworkConnectionFactoryImpl from the new values.
                PlatformBase.this.network.startDisconnect(null, -1L, null);
            }

        });
        // SyncupRequestProvider is created here, before domainMetadata exists, which is why it
        // builds its SyncupManagerImpl only on the first request.
        this.reqMgr = new UaRequestManager(this.network, threadManager, this.syncOpSet, new IncomingQueueState(
            this.incomingQ), new SyncupRequestProvider());
        this.logoutManager = new UaLogoutStateManager(this.options, this.conProps, this.network, this.reqMgr
            .getSyncState(), logger);
        // The theme is built from the toolkit's low-level platform and installed back into that
        // toolkit before the menu provider and the UI model receive it.
        this.theme = new UaTheme(platformFrameFactory.getWidgetToolkit().getLowLevelUiPlatform());
        platformFrameFactory.getWidgetToolkit().setTheme(this.theme);

        // One privilege object is shared by the menu provider, the UI model and the dispatching
        // context.
        final UaAdminAccountPriv adminAccountPriv = new UaAdminAccountPriv(this.conProps, this.reqMgr
                .getSyncState());
        // The same invocation and frame-definition managers are given both to IxManager and to
        // UaDomainMetadata.
        final InvocationManager invMgr = new InvocationManager();
        final FrameDefinitionManager frameDefMgr = new FrameDefinitionManager();
        // ActionContextProvider is handed over before controller exists; it resolves the
        // controller only when get() is called.
        this.domainMetadata = new UaDomainMetadata(new IxManager(this.reqMgr, invMgr, frameDefMgr), invMgr,
                frameDefMgr, new MainMenuProvider(new ActionContextProvider(), adminAccountPriv, this.theme,
                        logger), new UaIxnSettingsMap(this.reqMgr.getSyncState()));

        this.controller = new ModalFrameUaAppUiModelImpl(this.conProps, this.reqMgr, this.domainMetadata,
                this.syncOpSet, adminAccountPriv, platformFrameFactory, threadManager, this.logoutManager,
                this.appLifecycle, this.conProps, persistor, new AppUiModelControls(), this.options, logger,
                backgroundStateIfAny, this.theme);
        this.context = new DispatchingContext(this.domainMetadata, this.reqMgr, adminAccountPriv);

        // Without a background state, appLifecycle stays in the foreground for good, because
        // nothing calls setIsInBackground.
        if (backgroundStateIfAny != null) {
            backgroundStateIfAny.setBackgroundStateListener(this.appLifecycle);
        }

        managedDeviceContextListener = new MdcListener();
        // Starts in the modal layout; this needs reqMgr, controller and uiFactory, so it must stay
        // after their assignments.
        switchScreenLayout(ModalFrameUaAppUiModel.Listener.Type.MODAL);

        // The dispatcher is not stored; here it is given the queue it drains, the dispatching
        // context and the controller's action context.
        new MessageDispatcher(this.context, this.incomingQ, this.syncOpSet, this.controller
            .getIxnActionContext().getActionContext());

        // Each setIsInBackground(false) call reports activation to the poller, even when the app
        // was already in the foreground.
        final PollingUpdateChecker pollingUpdateChecker = new PollingUpdateChecker(this.reqMgr);
        // Coming back to the foreground activates the app: a poll that is due runs at once.
        this.appLifecycle.addListener(new UaAppLifecycle.Listener() {

            public void handleStateChanged() {
                if (!PlatformBase.this.appLifecycle.getIsInBackground()) {
                    pollingUpdateChecker.getAppLifecycleListener().activated();
                }
            }

        });

        // Location tracking.
        final LocationTrackingStateListener locationTrackingStateListener = new LocationTrackingStateListener();
        // Each LocationTrackingStateListener applies the current setting in its constructor, so
        // GPS tracking matches the option and the foreground state right after construction.
        this.options.addListener(new LocationTrackingStateListener()); // Listens to option changes.
        this.appLifecycle.addListener(locationTrackingStateListener); // Listens to foreground/background changes.
    }


    /**
     * Returns the controller built by the most recent switchScreenLayout call.
     */
    protected final UaUiPlatform.Application getUaApp() {
        return this.navController;
    }


    protected final UaNetwork getNetwork() {
        return this.network;
    }


    protected final UaRequestManager getUaRequestManager() {
        return this.reqMgr;
    }


    public final EventThreadManager getEventThreadManager() {
        return this.threadManager;
    }


    public final Palette getPalette() {
        return this.palette;
    }


    public final Persistor getPersistor() {
        return this.persistor;
    }


    public final Device getDevice() {
        return this.device;
    }


    public final UaPlatformI18n getI18nUtils() {
        return this.i18nUtils;
    }


    public final UaMathUtils getMathUtils() {
        return this.mathUtils;
    }


    public final WlCollectionFactory getCollections() {
        return this.collections;
    }


    public final Options getOptions() {
        return this.options;
    }


    /**
     * Read from the connection properties on each call, so it reflects any reset done by
     * MdcListener.
     */
    public final String getUserName() {
        return this.conProps.getUsername();
    }


    /**
     * Each call builds a fresh cancel action that calls reqMgr.cancelRequests(true) and hands it
     * to the new controller as the progress-screen menu.
     */
    public final void switchScreenLayout(final ModalFrameUaAppUiModel.Listener.Type layoutType) {
        final Action cancelRequestsAction = new AbstractUpUaAction("Cancel") {

            public void execute() {
                PlatformBase.this.reqMgr.cancelRequests(true);
            };

        };
        final UaMenuActionList.Provider progressScreenActionProvider = new UaMenuActionList.Provider.Fixed(
                new UaMenuActionList(cancelRequestsAction));

        // Only MODAL and SPLIT are accepted; any other value, including null, fails the equality
        // checks and reaches the exception.
        if (layoutType == ModalFrameUaAppUiModel.Listener.Type.MODAL) {
            this.navController = new ModalFrameUaAppController(this.controller,
                    progressScreenActionProvider, this.uiFactory);
        } else if (layoutType == ModalFrameUaAppUiModel.Listener.Type.SPLIT) {
            this.navController = new SplitScreenUaFrameNavController(this.controller, this.uiFactory,
                    progressScreenActionProvider);
        } else {
            throw new IllegalArgumentException(new StringBuffer("Invalid layout type (").append(layoutType)
                    .append(").").toString());
        }
    }


    /**
     * Same disconnect as a connection-properties change, but with a reason message.
     */
    public final void switchNetworkConnector() {
        this.network.startDisconnect("Protocol option changed.", -1L, null);
    }


    /**
     * Forwards only real changes, and only while a listener is set; without a listener the stored
     * value is not updated. For example, with the stored value false and no listener, a report of
     * true is dropped, and the same report after a listener is set is forwarded.
     */
    public final void handleMenuEmptyChange(final boolean isMenuEmpty) {
        if (this.menuEmptyListenerIfAny != null && isMenuEmpty != this.isMenuEmpty) {
            this.isMenuEmpty = isMenuEmpty;
            this.menuEmptyListenerIfAny.menuEmptyChanged(isMenuEmpty);
        }
    }


    public final void setMenuEmptyListener(final MenuEmptyListener menuEmptyListener) {
        this.menuEmptyListenerIfAny = menuEmptyListener;
    }


    public final ManagedDeviceContext getManagedDeviceContext() {
        return this.managedDeviceContext;
    }


    public final ManagedDeviceContext.Listener getManagedDeviceContextListener() {
        return this.managedDeviceContextListener;
    }


    /**
     * Returns a new default branding on each call; subclasses may override it.
     */
    public UaBranding getBranding() {
        return new DefaultUaBranding();
    }



    /**
     * Called only through AppUiModelControls.generateAlertToAnnounceNewData.
     */
    protected abstract void generateAlertToAnnounceNewData();


    /**
     * Called by AppUiModelControls.shutdown after the network and timer have been shut down, when
     * a full shutdown was requested.
     */
    protected abstract void shutdown(boolean moveToBackgroundIfPossible);



    /**
     * Each connection is built from the current conProps, so values changed by reset take effect
     * on the next connection created.
     */
    private final class UaNetworkConnectionFactoryImpl implements UaNetwork.ConnectionFactory {
        private final PlatformUaNetworkConnectionFactory platformConnectionFactory;



        private UaNetworkConnectionFactoryImpl(
                final PlatformUaNetworkConnectionFactory platformConnectionFactory) {
            if (platformConnectionFactory == null) {
                throw new IllegalArgumentException();
            }
            this.platformConnectionFactory = platformConnectionFactory;
        }


        /**
         * @see com.raltelin.up.ua.common.net.UaNetwork.ConnectionFactory#createConnectionInNotStartedState(com.raltelin.up.ua.common.net.UaNetwork.ConnectionContainer)
         */
        public UaNetwork.Connection createConnectionInNotStartedState(
                final UaNetwork.ConnectionContainer network) {
            return this.platformConnectionFactory.createNetworkConnectionFromProperties(network,
                PlatformBase.this.conProps);
        }
    }

    public interface PlatformUaNetworkConnectionFactory {

        public UaNetwork.Connection createNetworkConnectionFromProperties(
                UaNetwork.ConnectionContainer container, ConnectionProperties connectionProps);

    }


    /**
     * The SyncupManagerImpl is created on the first createRequest call and reused afterwards; it
     * cannot be built in the constructor, because domainMetadata is still unassigned when this
     * provider is constructed.
     */
    private final class SyncupRequestProvider implements UaRequestManager.Container {
        private SyncupManagerImpl syncMan;



        private SyncupRequestProvider() {
            this.syncMan = null;
        }


        /**
         * @see com.raltelin.up.ua.common.request.UaRequestManager.Container#getCanAttemptToConnect()
         */
        public boolean getCanAttemptToConnect() {
            // Connecting is allowed only when credentials are non-empty and the managed device
            // context reports authorization state 1.
            final int authState = PlatformBase.this.getManagedDeviceContext().getAuthorizationState();
            return !PlatformBase.this.conProps.getHasEmptyCredentials()
                    && authState == 1;
        }


        /**
         * @see com.raltelin.up.ua.common.request.UaRequestManager.Container#createRequest(boolean)
         */
        public SyncupRequest createRequest(final boolean isUserSynchronous) {
            if (this.syncMan == null) {
                this.syncMan = new SyncupManagerImpl(PlatformBase.this.domainMetadata);
            }
            return new SyncupRequest(this.syncMan, isUserSynchronous);
        }

    }



    /**
     * Only reads snapshots, so it never removes messages that the dispatcher still has to process.
     */
    private static final class IncomingQueueState implements UaRequestManager.IncomingMessageQueue {
        private final BoundedQueue incomingQueue;



        public IncomingQueueState(final BoundedQueue incomingQueue) {
            if (incomingQueue == null) {
                throw new IllegalArgumentException();
            }
            this.incomingQueue = incomingQueue;
        }


        /**
         * @see com.raltelin.up.ua.common.request.UaRequestManager.IncomingMessageQueue#hasAnyMessagesForConnection(long)
         */
        public boolean hasAnyMessagesForConnection(final long connectionSeqNum) {
            // Example: with queued messages from connections 4 and 5, a query for 5 returns true
            // and a query for 6 returns false; an empty queue gives a null snapshot and false.
            boolean found = false;
            final Object[] unprocessedIncomingMessages = this.incomingQueue.getItemsSnapshotIfNotEmpty();
            if (unprocessedIncomingMessages != null) {
                for (int i = 0; i < unprocessedIncomingMessages.length; ++i) {
                    final IncomingMessage message = (IncomingMessage) unprocessedIncomingMessages[i];
                    if (message.getConnectionSeqNum() == connectionSeqNum) {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        }

    }

    /**
     * True only while the request manager exists and reports that it is in a transition; during
     * construction, before reqMgr is assigned, it is false.
     */
    private final class SynchronousDapUndomingConditionProvider implements UaBooleanCondition {
        private SynchronousDapUndomingConditionProvider() {
            // Nothing to do.
        }


        /**
         * @see com.raltelin.up.ua.common.util.UaBooleanCondition#getOrComputeIsTrue()
         */
        public boolean getOrComputeIsTrue() {
            return (PlatformBase.this.reqMgr != null && PlatformBase.this.reqMgr.getTransitionState()
                    .isInTransition());
        }
    }

    public interface MenuEmptyListener {
        public void menuEmptyChanged(boolean isMenuEmpty);
    }

    /**
     * Looks up the controller's action context on every call, because this provider is created
     * before controller is assigned.
     */
    private final class ActionContextProvider implements Action.IxnContext.Provider {
        private ActionContextProvider() {
            // Nothing to do.
        }


        /**
         * @see com.raltelin.up.ua.common.action.Action.IxnContext.Provider#get()
         */
        public Action.IxnContext get() {
            return PlatformBase.this.controller.getIxnActionContext();
        }

    }

    /**
     * Listeners are notified in the order they were added, on the caller's thread, on every
     * setIsInBackground call, even when the value is unchanged.
     */
    private final class AppLifecycleImpl implements UaAppLifecycle, BackgroundStateListener {
        private final WlArrayList listeners = new WlArrayList(3);
        private boolean isInBackground = false;


        public void setIsInBackground(final boolean isInBackground) {
            Log.debug("Background state = " + isInBackground);
            this.isInBackground = isInBackground;

            for (int i = 0; i < this.listeners.getSize(); ++i) {
                ((UaAppLifecycle.Listener) this.listeners.get(i)).handleStateChanged();
            }
        }


        public boolean getIsInBackground() {
            return this.isInBackground;
        }


        public void addListener(final UaAppLifecycle.Listener listener) {
            this.listeners.add(listener);
        }

    }

    public interface BackgroundStateListener {
        public void setIsInBackground(boolean isInBackground);
    }

    public interface BackgroundState {
        public void setBackgroundStateListener(BackgroundStateListener listener);
    }

    private final class MdcListener implements ManagedDeviceContext.Listener {

        /**
         * State 2 deletes persistent data, resets options and connection properties, then logs
         * out; state 0 logs out but keeps the credentials; state 1 starts a user-synchronous
         * syncup; any other state is ignored.
         */
        public void authStateChanged() {
            final ManagedDeviceContext context = getManagedDeviceContext();
            final int authorizationState = context.getAuthorizationState();
            final String authorizationMessage = context.getAuthorizationMessage();
            Log.info("Auth state changed to " + authorizationState + " with message "
                    + authorizationMessage);

            switch (authorizationState) {
                case 2:
                    PlatformBase.this.controller.deleteAllPersistentData();
                    PlatformBase.this.options.reset();
                    PlatformBase.this.conProps.reset(null, null, null);
                    PlatformBase.this.logoutManager.performLogout();
                    break;

                case 0: {
                    // Read before performLogout and written back and saved after it, so the stored
                    // username and password are the same before and after this logout.
                    final String userName = PlatformBase.this.conProps.getUsername();
                    final String password = PlatformBase.this.conProps.getPassword();
                    PlatformBase.this.logoutManager.performLogout();
                    PlatformBase.this.conProps.setUsername(userName);
                    PlatformBase.this.conProps.setPassword(password);
                    PlatformBase.this.conProps.saveToStore();
                }
                    break;

                case 1:
                    PlatformBase.this.reqMgr.performSyncup(true);
                    break;

                default:
                    break;
            }
        }


        public void dataLossPolicyChanged() {
            Log.info("Data loss protection policy changed.");

        }


        /**
         * Resets the connection properties and starts a syncup only when the server or the
         * credentials from the managed device context differ from the current ones.
         */
        public void credentialsChanged() {
            Log.info("Connection properties changed.");
            final ManagedDeviceContext mdc = getManagedDeviceContext();

            // Server address.
            final String serverAndPortIfAny = mdc.getServerAndPortIfAny();
            final boolean hasNewServerAndPort;
            // The server counts as new only when its default dispatcher URL, built with the
            // current SSL flag, differs from the current dispatcher URL; an empty or missing
            // server never counts as new.
            if (ObjectUtil.isNullOrEmpty(serverAndPortIfAny)) {
                hasNewServerAndPort = false;
            } else {
                final String dispatcherUrl = AbstractUaConnectionProperties.getDefaultDispatcherUrlFor(
                    serverAndPortIfAny, PlatformBase.this.conProps.getIsUseSsl());
                if (dispatcherUrl.equals(PlatformBase.this.conProps.getDispatcherUrl())) {
                    hasNewServerAndPort = false;
                } else {
                    hasNewServerAndPort = true;
                }
            }

            if (hasNewServerAndPort) {
                Log.info("New server and port: " + serverAndPortIfAny);
            }

            // Username/password.
            final String userId = mdc.getUserIdIfAny();
            final String userPassword = mdc.getUserPasswordIfAny();
            final boolean hasNewUsernameOrPassword;
            // An empty user ID means no credential change, even with a new password; otherwise the
            // user ID must match and the password must be empty or equal. Example: the same user
            // with a different non-empty password counts as new.
            if (!ObjectUtil.isNullOrEmpty(userId)) {
                if (userId.equals(PlatformBase.this.conProps.getUsername())
                        && (ObjectUtil.isNullOrEmpty(userPassword) || userPassword
                                .equals(PlatformBase.this.conProps.getPassword()))) {
                    hasNewUsernameOrPassword = false;
                } else {
                    hasNewUsernameOrPassword = true;
                }
            } else {
                hasNewUsernameOrPassword = false;
            }

            if (hasNewUsernameOrPassword) {
                Log.info("New username and/or password: " + userId + "/***");
            }

            if (hasNewServerAndPort || hasNewUsernameOrPassword) {
                // All three values are taken from the managed device context, including any that
                // are empty.
                PlatformBase.this.conProps.reset(PlatformBase.this.managedDeviceContext
                        .getServerAndPortIfAny(), PlatformBase.this.managedDeviceContext.getUserIdIfAny(),
                    PlatformBase.this.managedDeviceContext.getUserPasswordIfAny());
                PlatformBase.this.reqMgr.performSyncup(true);
            }
        }

    }


    private final class AppUiModelControls implements ModalFrameUaAppUiModelImpl.Enclosure {

        /**
         * Called when the application is being asked to come down.
         *
         * @param moveToBackgroundIfPossible
         */
        public void shutdown(final boolean moveToBackgroundIfPossible) {
            // A full shutdown stops the network and the event timer before the subclass hook runs;
            // moving to the background leaves both running.
            if (!moveToBackgroundIfPossible) {
                // Tear things down.
                PlatformBase.this.network.startShutdown(null);
                getEventThreadManager().getTimer().startShutdown();
            }
            PlatformBase.this.shutdown(moveToBackgroundIfPossible);

            Log.info("Application shutdown successfully.");
        }

        /**
         * Generates a platform-specific notification to tell the user that new data is available.
         */
        public void generateAlertToAnnounceNewData() {
            PlatformBase.this.generateAlertToAnnounceNewData();
        }
    }

    private final class LocationTrackingStateListener implements Options.Listener, UaAppLifecycle.Listener {

        public LocationTrackingStateListener() {
            updateLocationTrackingEnablement();
        }


        // Impl of Listener.
        /**
         * @see com.raltelin.up.ua.common.platform.Options.Listener#optionsChanged()
         */
        public void optionsChanged() {
            updateLocationTrackingEnablement();
        }


        // Impl of UaAppLifecycle.Listener.
        /**
         * @see com.raltelin.up.ua.common.platform.UaAppLifecycle.Listener#handleStateChanged()
         */
        public void handleStateChanged() {
            updateLocationTrackingEnablement();
        }


        /**
         * Tracking is on only when the trackLocation option is set and the app is in the
         * foreground, so it stops whenever the app goes to the background.
         */
        private void updateLocationTrackingEnablement() {
            final boolean trackLocation = PlatformBase.this.options.getBooleanOption("trackLocation")
                    && !PlatformBase.this.appLifecycle.getIsInBackground();
            PlatformBase.this.device.setGpsLocationTracking(trackLocation);
        }
    }
}
