package com.raltelin.up.ua.common.app.session;

import com.raltelin.up.ua.common.net.UaNetwork;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.request.UaSyncState;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meLogger;

/**
 * This class manages the logout state of the UA, exposing it to controllers
 */
public final class UaLogoutStateManager {
    
    private final Options options;
    private final ConnectionProperties connectionProperties;
    private final J2meLogger logger;
    private final Runnable timeoutRunnable = new TimeoutRunnable();
    private long lastTimeoutReschedule = 0;


    private boolean isLoggedOut;

    /**
     * This timeout task will run when the session is not used for a period of
     * time.
     * 
     * This isn't used if session timeouts are disabled.
     */
    private UaTimer.Task timeoutTaskIfScheduled = null;

    /**
     * Constructor function.
     * 
     * @param options user options used to determine if a sync has been
     *          performed.
     * @param connectionProperties connection props object.
     * @param uaNetwork the UA network connection object
     * @param uaSyncState sync state object.
     * @param logger logger.
     */
    public UaLogoutStateManager(Options options, ConnectionProperties connectionProperties, UaNetwork uaNetwork, 
            UaSyncState uaSyncState, J2meLogger logger) {
        if (options == null || connectionProperties == null || uaNetwork == null || uaSyncState == null
                || logger == null) {
            throw new IllegalArgumentException();
        }
        this.options = options;
        this.connectionProperties = connectionProperties;
        this.logger = logger;
        // isLogoutEnabled always returns true, so the manager starts logged out. Only a completed
        // sync clears this.
        this.isLoggedOut = this.isLogoutEnabled() ? true : false;
        uaSyncState.addListener(new SyncListener());
        uaNetwork.addListener(new NetworkListener());
    }

    /**
     * @return true if we should show the logout menu item.
     */
    public boolean shouldShowLogoutMenuItem() {
        // Hidden while logged out, because there is no session to end.
        if (!this.isLogoutEnabled() || this.getIsLoggedOut()) {
            return false;
        }
        return true;
    }
    
    /**
     * @return true if logout functionality is enabled.
     */
    public boolean isLogoutEnabled() {
        return true;
    }
   
    /**
     * Perform a UA logout, clearing credentials, and initiating a logged out state.
     */
    public void performLogout() {
        // The flag is set first, so getIsLoggedOut is already true while credentials are cleared.
        // saveToStore persists the nulled username and password.
        this.isLoggedOut = true;
        this.connectionProperties.setUsername(null);
        this.connectionProperties.setPassword(null);
        this.connectionProperties.saveToStore();
    }
    
    /**
     * @return true if this is in a logged out state, which is true when the user
     *      has logged out or when no sync has completed yet. Always false when
     *      logout functionality is not enabled.
     */
    public boolean getIsLoggedOut() {
        if (!this.isLogoutEnabled()) {
            return false;
        }
        return this.isLoggedOut;
    }

    /**
     * Notify that user events occurred so that the session timeout can be reset.
     */
    public void handleUserEvent() {
        // User events after logout do not restart the timeout. Only a sync or network traffic
        // (reset) does.
        if (this.isLogoutEnabled() && !this.getIsLoggedOut()) {
            resetTimeout();
        }
    }

    /**
     * Reset the session timeout.
     */
    public void reset() {
        // Unlike handleUserEvent, this does not check the logged-out state.
        resetTimeout();
    }

    /**
     * @return true if the user has performed at least one successful sync.
     */
    private boolean hasPerformedSuccessulSync() {
        boolean performedAtLeastOneSync =
            options.getBooleanOption("performedAtLeastOneSync");

        return performedAtLeastOneSync;
    }

    /**
     * Does nothing while isSessionTimeoutEnabled returns false.
     */
    private void resetTimeout() {
        if (this.isSessionTimeoutEnabled()) {
            long now = System.currentTimeMillis();
            // lastTimeoutReschedule starts at 0, so the first call always passes. After that,
            // calls within 20000 ms are dropped. For example, with calls at 0 s, 5 s and 19 s,
            // only the first reschedules.
            if ((now - this.lastTimeoutReschedule) < 20000) {
                // Limit how often the timeout is rescheduled.
                return;
            }
            // Cancel the old timeout if one has already been scheduled.
            if (this.timeoutTaskIfScheduled != null) {
                // Cancelled before being replaced, so at most one timeout task is pending.
                this.timeoutTaskIfScheduled.cancelIfNotAlreadyRun();
            }

            // Schedule the session timeout.
            this.timeoutTaskIfScheduled = Platform.getInstance().getEventThreadManager().getTimer().
                scheduleTask(this.timeoutRunnable,
                             "UA Session Timeout", -60000);
            this.lastTimeoutReschedule = now;
        }
    }

    /**
     * Session timeouts are currently disabled; this always returns false.
     */
    private boolean isSessionTimeoutEnabled() {
        if (!this.isLogoutEnabled()) {
            return false;
        }
        return false;
    }

    private final class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            logger.info("Session timeout. UA entering logged out state.");
            // Runs from the timer, and the logout it performs clears and persists the credentials.
            performLogout();
        }
    }

    /**
     * This inner class listens for sync completions.
     */
    private final class SyncListener extends UaSyncState.CompletionListener {
        @Override
        public void handleSyncComplete() {
            // The user is logged in when a sync completes.
            isLoggedOut    = false;

            // Update the persisted options if we have a successful sync.
            boolean hadPerformedSuccessulSync = hasPerformedSuccessulSync();
            // Skipped once the option is true, which avoids an options commit on every sync.
            if (!hadPerformedSuccessulSync) {
                boolean hasPerformedSyncBefore = options.getBooleanOption("performedAtLeastOneSync");
                if (!hasPerformedSyncBefore) {
                    options.setBooleanOption("performedAtLeastOneSync", true);
                    options.commit();
                }
            }

            // Reset the session timeout.
            resetTimeout();
        }
    }

    /**
     * This inner class listens for network traffic.
     */
    private final class NetworkListener implements UaNetwork.Listener {
        @Override
        public void stateChanged(UaNetwork.StateSnapshot state, ConnectionResult maybeResult) {
            // Ignore.
        }

        @Override
        public void messageContentSentOrReceived(long contentLength) {
            // Any message content sent or received counts as activity, even while logged out.
            reset();
        }

    }

}
