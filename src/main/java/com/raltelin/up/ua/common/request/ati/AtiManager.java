/*
 * Keeps a persisted queue of asynchronous callback requests (ATIs) and hands them to the request
 * manager, recording each one's progress from pending through queued and sent until it is removed
 * or permanently failed. Every run of processQueue hands over at most one ATI. It stops at the
 * first ATI that is already sent or already held by the request manager, so later ATIs wait behind
 * it. Request-manager results, incoming interactions, sync start and completion, saved connection
 * properties and a progressive timer all feed back into processQueue. AtiImpl keeps each ATI's
 * times and error message in step with the AtiRecordStore, which is swapped whenever the username
 * or server profile changes.
 */
package com.raltelin.up.ua.common.request.ati;

import com.raltelin.up.interaction.api.ClientRequestRefId;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.request.CallbackRequest;
import com.raltelin.up.ua.common.request.RequestImpl;
import com.raltelin.up.ua.common.request.UaRequestManager;
import com.raltelin.up.ua.common.request.UaSyncState;
import com.raltelin.up.ua.common.util.time.UaProgressiveDelay;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.J2meLinkedHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Keeps the queue of ATIs and drives their submission.  It also:
 * <ul>
 * <li>Resets the retry interval when an ATI is fulfilled, sent or permanently fails.</li>
 * <li>Permanently fails SENT ATIs that have timed out by comparing the ATI send
 *   time to sync complete and begin times.</li> 
 * <li>Processes the queue when requests, interactions or syncs report progress.</li>
 * <li>Retries temporarily failed requests with a progressive delay.</li>
 * <li>Restarts the queue whenever connection properties are re-saved.</li>
 * </ul>
 */
public final class AtiManager {
    
    /**
     * The manager holds only one listener, set through setListener, and calls it directly from
     * inside its own event handlers.
     */
    public interface Listener {
        // Called when the ATI queue has been cleared.
        void handleAtiQueueCleared();
        // Called when the state of a single ATI changes.
        void handleAtiStateChanged(String atiId);
    }
    
    private final UaRequestManager requestManager;
    private final ConnectionProperties conProps;
    private final Persistor persistor;
    private final J2meLogger logger;
    /**
     * Runs processQueue periodically; it is reset after progress and delayed after a temporary
     * failure, between the bounds 10 000 ms and 600 000 ms passed below.
     */
    private final UaProgressiveDelay timerTask;

    private Listener listenerIfSet;
    /**
     * Stays -1 until the first sync completes; while it is -1, forceFailTimedoutAtis never checks
     * for timeouts.
     */
    private long timeLastSyncComplete = -1;
    /**
     * Stays -1 until a sync starts, which blocks the timeout check in AtiImpl.checkTimeoutAndFail.
     */
    private long timeLastSyncStarted = -1;
    
    /**
     * The current record store.  <code>null</code> if it could not be created.
     */
    private AtiRecordStore recordStore;
    
    /**
     * Creates the record store for the current username and server profile, then subscribes to
     * request, interaction, sync and connection-property events that drive the queue from then on.
     */
    public AtiManager(Persistor persistor, UaTimer timer,
            ConnectionProperties conProps, 
            UaRequestManager requestManager, 
            IxManager ixManager,
            final J2meLogger log) {
        // All collaborators are required, because the listeners and the timer use them without
        // null checks.
        if (persistor == null || timer == null 
                || conProps == null || requestManager == null
                || ixManager == null || log == null) {
            throw new IllegalArgumentException();
        }
        this.requestManager = requestManager;
        this.conProps = conProps;
        this.persistor = persistor;
        this.logger = log;
        // The anonymous Runnable captures the final log parameter rather than the field, which is
        // why the parameter is declared final.
        this.timerTask = new UaProgressiveDelay(new Runnable()  {
            public void run() {
                log.debug("Periodic processing of ATI queue triggered.");
                processQueue();
            }
        }, timer, "ATI processing", 1000 * 10, 1000 * 60 * 10); // max interval is 10 min.
        // Store creation failures are logged and leave recordStore null; the query methods then
        // report no ATIs and submitAti throws.
        this.recordStore = createRecordStore();
        // Add listeners
        requestManager.addListener(new RequestManagerListener());
        ixManager.addListener(new IxManagerListener());
        conProps.addListener(new ConnectionPropsListener());
        requestManager.getSyncState().addListener(new SyncCompleteListener());
    }
    
    /**
     * @param callback the callback request.  Cannot be <code>null</code>,
     *   must include a non-null task ID and NO postback fields.
     * @throws Exception if the record store was not initialized or the ATI
     *   could not be stored
     * @return the new request ID.  Note that this ID will be the ID used internally
     *   to submit the ATI to the request mgr.
     */
    public String submitAti(CallbackRequest callback) throws Exception {
        // Rejects submissions while the store is missing instead of building an ATI that the
        // AtiImpl constructor could not persist.
        if (recordStore == null) {
            throw new Exception("Transaction store was not initialized.");
        }
        // The constructor validates the callback (IllegalArgumentException if unsuitable) and
        // persists it before returning, so a failing store aborts the submission with an
        // AtiException.
        final AtiImpl ati = new AtiImpl(callback);
        final String atiId = ati.getReqId();
        logger.debug(new StringBuffer("Added ATI (").append(atiId).append(").").toString());
        // Resetting first means that, if the immediate send below does not go through, the next
        // periodic retry comes at the shortest interval.
        timerTask.reset();
        processQueue();  // Start trying to send the ATI right away.
        return atiId;
    }
    
    
    /**
     * Scans every stored ATI and returns those whose task ID equals taskId; the array is empty
     * when none match.
     */
    public UaAti[] getAtisForTask(String taskId) {
        if (taskId == null) {
            throw new IllegalArgumentException();
        }
        final J2meLinkedHashMap.Iterator iter = this.recordStore.getIterator();
        final WlArrayList atiList = new WlArrayList(0);
        while (iter.hasNext())  {
            final UaAti ati = (UaAti) iter.next();
            final String atiTaskId = ati.getTaskId();
            if (taskId.equals(atiTaskId)) {
                atiList.add(ati);
            }
        }
        // The array is sized from the list and then filled, so its length equals the match count
        // exactly.
        final UaAti[] atisForTask = new UaAti[atiList.getSize()];
        atiList.toArray(atisForTask);
        return atisForTask;
    }
    
    
    /**
     * With no store there are no ATIs, so callers get an empty array rather than null.
     */
    public UaAti[] getAllAtis() {
        return recordStore != null ? recordStore.getAll() : new UaAti[0];
    }
    
    
    /**
     * Returns null both when the store is missing and when no ATI has that ID.
     */
    public UaAti getAti(String id) {
        return recordStore != null ? recordStore.getAti(id) : null;
    }
    
    
    /**
     * Answers false when no store exists; otherwise it defers to the store's record of recently
     * removed IDs.
     */
    public boolean getIsRecentlyRemovedAti(String id) {
        return recordStore != null && recordStore.getIsRecentlyRemovedAti(id);
    }
    
    
    /**
     * A second call replaces the earlier listener and only logs a warning.
     */
    public void setListener(Listener listener) {
        if (this.listenerIfSet != null) {
            this.logger.warn("ATI manage listener already set.");
        }
        this.listenerIfSet = listener;
    }
    
    
    /**
     * Maps a request-manager request back to its ATI by the callback's numeric ID; it returns null
     * for other request types, for user-synchronous requests, or when no store exists.
     */
    private AtiImpl getAtiIfAnyForRequest(RequestImpl request) {
        final AtiImpl ati;
        // We use object type AND synchronous flag to ensure that 
        // only ATI callbacks are handled.
        if (recordStore != null && request instanceof CallbackRequest 
                && !request.getIsUserSynchronous()) {
            final CallbackRequest callback = (CallbackRequest) request;  
            // ATIs are keyed by the decimal string of the callback ID, the same form that
            // AtiImpl.getReqId produces.
            ati = (AtiImpl) recordStore.getAti(String.valueOf(callback.getId()));
        }
        else {
            ati = null;
        }
        return ati;
    }
    
    
    /**
     * The store is updated before listeners are told, so a listener that queries the ATI already
     * sees it as removed.
     */
    private void removeAti(String atiId) throws AtiRecordStore.AtiException {
        logger.debug(new StringBuffer("Removing ATI (").append(atiId).append(").").toString());
        recordStore.recordSubmissionRemoved(atiId);
        fireAtiStateChanged(atiId);
    }
    
    
    /**
     * Finds at most one pending ATI and hands it over, then always runs the timeout check, even
     * when nothing was sent.
     */
    private void processQueue() {
        final AtiImpl atiToSend = getFirstSendableAtiIfAny(); 
        if (atiToSend != null) {
            // Once handed over, the ATI is not resent until the request
            // manager reports success or failure.
            try {
                this.logger.debug(new StringBuffer("Add ATI (").append(atiToSend)
                        .append(") to request manager.").toString());
                atiToSend.sendToRequestManager(requestManager);
            }
            catch (Exception ex) {
                // A failure here leaves the ATI queued, since its attempt time may already be set;
                // the next run finds it QUEUED but missing from the request manager and makes it
                // pending again.
                logger.warn("Failed to add ATI to request manager.", ex);
            }
        }
        forceFailTimedoutAtis();
    }
    
    
    /**
     * Asks every stored ATI to check itself against the latest sync times; a store error on one
     * ATI is logged and the loop moves on.
     */
    private void forceFailTimedoutAtis() {
        if (recordStore != null && !recordStore.isEmpty() && timeLastSyncComplete >= 0) {
            final J2meLinkedHashMap.Iterator iter = recordStore.getIterator();
            while (iter.hasNext()) {
                final AtiImpl ati = (AtiImpl) iter.next();
                try {
                    ati.checkTimeoutAndFail(timeLastSyncStarted, timeLastSyncComplete);
                }
                catch (AtiRecordStore.AtiException ex) {
                    this.logger.warn("Failed to check ATI timeout.", ex);
                }
            }
        }
    }


    /**
     * Walks ATIs in the store's iteration order. It returns the first PENDING ATI, or null as soon
     * as it meets one that is SENT, one that is QUEUED in the request manager, or one that is
     * PENDING yet already in the manager. Failed ATIs (40) are skipped, so they never block the
     * queue.
     */
    private AtiImpl getFirstSendableAtiIfAny() {
        AtiImpl res = null;
        if (recordStore != null && !recordStore.isEmpty()) {
            this.logger.debug(new StringBuffer("Searching for next ATI to send among (")
                    .append(recordStore.getAll().length).append(") ATIs.").toString());
            J2meLinkedHashMap.Iterator iter = recordStore.getIterator();
            
            while (iter.hasNext()) {
                AtiImpl ati = (AtiImpl) iter.next();
                
                int state = ati.getState();
                String atiId = ati.getAtiId();
                this.logger.debug(new StringBuffer("Found ATI (").append(ati.toString()).append(").").toString());
                
                // Check if request is queued in request manager...
                boolean isQueuedWithRequestManager 
                    = requestManager.getHasRequestWithId(ati.getCallbackReqId());
    
                // QUEUED but not in the request manager: mark as temporarily failed
                // so it can be sent again.
                if (state == 20) {
                    if (isQueuedWithRequestManager) {
                        this.logger.info("ATI is QUEUED and in request manager.");
                        res = null;
                        break;
                    }
                    else {
                        try {
                            this.logger.info(new StringBuffer("ATI (").append(atiId)
                                .append(") is QUEUED but not in request manager.").toString());
                            // Because state still holds 20, neither check below matches and the
                            // loop moves on; this ATI becomes pending and is sent on a later run.
                            ati.sendingTemporarilyFailed();
                        }
                        catch (AtiRecordStore.AtiException e) { 
                            this.logger.warn("Failed to record change in ATI state.", e);
                        }
                    }
                } // if state == queued
                
                // If ATI has been SENT then we wait for its result.  The request may still
                // be in the mgr, that's OK.
                if (state == 30) {
                    this.logger.info("ATI already sent.");
                    res = null;
                    break;
                }
                
                // If ATI is PENDING then we should send it.
                if (state == 10) {
                    // Pending but already in the request manager is an error.
                    if (isQueuedWithRequestManager) {
                        this.logger.warn(new StringBuffer("ATI (").append(atiId)
                            .append(") PENDING but found in request manager.").toString());
                        res = null;
                        break;
                    }
                    // The chosen ATI is returned without being touched; processQueue makes the
                    // actual send attempt.
                    res = ati;
                    break;
                }
                
                // Otherwise move to the next ATI.
            }   // while
        }
        
        return res;
    }
    
    
    /**
     * Does nothing without a listener; it is called after each store update that changes an ATI's
     * state.
     */
    private void fireAtiStateChanged(String id) {
        if (listenerIfSet != null)  {
            listenerIfSet.handleAtiStateChanged(id);
        }
    }
    
    
    /**
     * Called after the store is swapped, since the previous ATIs are then no longer visible.
     */
    private void fireAtiStateReset()  {
        if (listenerIfSet != null)  {
            listenerIfSet.handleAtiQueueCleared();
        }
    }
    
    
    /**
     * Returns null instead of throwing so that the constructor and connection-property saves can
     * carry on without a store.
     */
    private AtiRecordStore createRecordStore() {
        AtiRecordStore store;
        try {
            store = new AtiRecordStore(persistor, 
                    createStoreNameSuffix(conProps), new AtiFactory());
        }
        catch (Exception ex) {
            logger.warn("Could not create ATI store.", ex);
            store = null;
        }
        return store; 
    }
    
    
    /**
     * @return the username followed by the server profile key, used as the
     *   store name suffix.
     */
    private static String createStoreNameSuffix(ConnectionProperties cp) {
        // Joins the two values with no separator; username "u1" and key "k2" give "u1k2", and a
        // null username becomes the text "null".
        return new StringBuffer(String.valueOf(cp.getUsername()))
            .append(cp.getServerProfileKey()).toString();
    }

    
    /**
     * Lets the record store rebuild AtiImpl objects from persisted fields through the restoring
     * constructor, which does not write to the store again.
     */
    private final class AtiFactory implements AtiRecordStore.AtiFactory {
        
        public UaAti create(CallbackRequest callback,
                long timeSendingAttemptedIfAny, long timeSentIfAny, 
                String errorMessageIfPermanentlyFailed) {
            return new AtiImpl(callback, timeSendingAttemptedIfAny, 
                    timeSentIfAny, errorMessageIfPermanentlyFailed);
        }
        
    }
    
    /**
     * Enforces the ATI rules: a non-null, non-user-synchronous callback with a task ID and no
     * postback fields; each violation throws IllegalArgumentException.
     */
    private static void assertCallbackSuitableForAti(CallbackRequest callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Null callback for ATI.");
        }
        if (callback.getIsUserSynchronous()) {  
            throw new IllegalArgumentException("Synch request in ATI.");
        }
        if (callback.getIdOfTaskToInvokeIfAny() == null) {
            throw new IllegalArgumentException("No task to invoke for ATI.");
        }
        if (!J2meArrayUtils.isEmptyOrNull(
                callback.getPostBackFieldsIfAny())) {
            throw new IllegalArgumentException("Non-empty postback fields in ATI callback.");
        }
    }

    
    /**
     * Updates ATI state from request manager events.
     */
    private final class RequestManagerListener implements UaRequestManager.Listener {
        
        /**
         * Code 0 removes the ATI, code 1 fails it permanently, and any other code makes it pending
         * again for a later retry.
         */
        public void requestFulfilled(RequestImpl request, int code, String errorMessageIfAny, ConnectionResult connectionResultIfAny) {
            AtiManager.this.logger.debug("Handling request fulfilled in ATI manager.");
            final AtiImpl ati = getAtiIfAnyForRequest(request);
            
            if (ati != null) {
                AtiManager.this.logger.debug(new StringBuffer("Processing request fulfilled for ATI (")
                    .append(ati.getReqId()).append(") with code ").append("(").append(code).append(").").toString());
                
                // Only a final result moves the queue on right away, because the next ATI may now
                // be sent.
                boolean queueProcessingNeeded = true;
                
                try {
                    switch (code) {
                        case 0:
                            // Success removes the ATI and resets the retry interval, because the
                            // connection is working.
                            removeAti(ati.getReqId());
                            timerTask.reset();
                            break;
                        // The ATI stays in the store with its error message until dismissed and is
                        // skipped by later queue runs.
                        case 1:
                            // Mark as permanently failed.
                            ati.sendingPermanentlyFailed(errorMessageIfAny);
                            timerTask.reset();
                            break;
                        default:
                            // This ATI did not get through; clear the send attempt
                            // so that a later queue run sends it again.
                            queueProcessingNeeded = false;
                            
                            AtiManager.this.logger.debug(new StringBuffer("Request fulfilled code (").append(code).append(").").toString());
                            ati.sendingTemporarilyFailed();
                            // No processQueue call follows, so the resend waits for the lengthened
                            // timer interval instead of retrying in a tight loop.
                            timerTask.delay();
                            break;
                    } 
                }
                catch (AtiRecordStore.AtiException ex) {
                    AtiManager.this.logger.warn("Failed to record change in request state.", ex);
                }
                
                // Runs even after a logged store error, since the queue may still be able to
                // advance.
                if (queueProcessingNeeded) {
                    processQueue();
                }
            }
        }
        
        
        /**
         * Reacts only to the request-manager state 20, marking the matching ATI as SENT; all other
         * states are ignored here.
         */
        public void requestStateChanged(RequestImpl request, int state) {
            // 20 = request SENT
            if (state == 20) {
                final AtiImpl ati = getAtiIfAnyForRequest(request);
                if (ati != null) {
                    AtiManager.this.logger.debug(new StringBuffer("Request state changed to SENT for ATI (").append(ati.getReqId()).append(").").toString());
                    
                    try {
                        // Runs only if the ATI was send-attempted and not yet sent or failed;
                        // otherwise it just logs a warning.
                        ati.sendingSucceeded();
                    }
                    catch (AtiRecordStore.AtiException ex) {
                        AtiManager.this.logger.warn("Failed to record change in request state.", ex);
                    }
                    // The queue is processed again, but it stops at this now-SENT ATI until a
                    // result, interaction or timeout clears it.
                    timerTask.reset();
                    processQueue();
                }
            }
        }
        
    }    
    
    
    private final class IxManagerListener extends IxManager.IxAddedListener {
        
        /**
         * An interaction that carries this user agent's request ID counts as the server's answer
         * to an ATI, so that ATI is removed and the queue advances.
         */
        public void interactionAdded(Interaction ix) {
            final ClientRequestRefId clientReqRefId = ix.getUaRequestIdIfAny();
            if (clientReqRefId != null) {
                final String uaId = clientReqRefId.getUserAgentId();
                // Interactions requested by other user agents are ignored, because request IDs are
                // only unique per agent.
                if (uaId.equals(conProps.getUaId())) {
                    // If we found a match then do the removal logic.
                    final String requestId = clientReqRefId.getUaRequestId();
                    // The request ID serves directly as the ATI key, since ATIs are submitted
                    // under their own callback ID.
                    AtiImpl ati = recordStore != null ? (AtiImpl) recordStore.getAti(requestId) : null;
                    
                    if (ati != null) {
                        logger.debug(new StringBuffer("Received ixn for ATI (")
                            .append(requestId).append(").").toString());
                        
                        try {
                            // Removes the ATI whatever state it is in, including SENT or
                            // permanently failed.
                            removeAti(requestId);
                        }
                        catch (AtiRecordStore.AtiException pe) {
                            logger.warn("Failed to record change in request state.", pe);
                        }
                        processQueue();
                    }
                }
            }
        }  
        
    }
    
    private final class SyncCompleteListener implements UaSyncState.Listener {
        
        /**
         * Completing a sync both records the time used by timeout checks and triggers a queue run,
         * which performs that check.
         */
        public void handleSyncComplete() {
            timeLastSyncComplete = System.currentTimeMillis();
            timerTask.reset();
            processQueue();
        }
        
        
        /**
         * Only records the time; the timeout check waits for the matching completion.
         */
        public void handleSyncStarted() {
            timeLastSyncStarted = System.currentTimeMillis();
        }  

    }
    
    private final class ConnectionPropsListener implements AbstractUaConnectionProperties.Listener {
        
        /**
         * Unsaved edits are ignored; only a save can switch stores.
         */
        public void connectionPropertiesChanged() {}
        
        
        /**
         * Always resets the timer task and, if the username or server profile
         * changed, closes the ATI record store and opens the one matching the
         * new connection properties.
         */
        public void connectionPropertiesSaved() {
            // The retry interval is reset on every save, even if the store stays the same.
            timerTask.reset();
            final String storePrefix = createStoreNameSuffix(conProps);
            // The suffix is compared with the open store's, so re-saving the same username and
            // profile keeps the current store and its ATIs.
            if (recordStore == null || !storePrefix.equals(recordStore.getStoreNameSuffix())) {
                try {
                    if (recordStore != null) {
                        // If close throws, the old store stays in place but listeners are still
                        // told the queue was cleared.
                        recordStore.close();
                    }
                    // A failed creation leaves recordStore null here, with no exception raised.
                    recordStore = createRecordStore();
                }
                catch (Exception e) {
                    logger.warn("Couldn't reset Ati record store", e);
                }
                // Fires after any attempt to switch stores, whether it succeeded or not.
                fireAtiStateReset();
            }
        }

    }
    
    /**
     * Logic for allowing ATI to modify itself in response to method calls.
     *
     */
    private final class AtiImpl implements UaAti, UaAti.Failed {
        
        /**
         * Its ID is the ATI ID and the key used in the record store and the request manager.
         */
        private final CallbackRequest callback;
        
        /** Time of the current send attempt. < 0 means not attempted to send. */ 
        private long timeSendingAttemptedIfAny;
        /** Time ATI was successfully sent. < 0 means never successfully sent. */
        private long timeSendSuccessIfAny;
        /** <code>null</code> until the ATI permanently fails. */
        private String errorMessageIfPermanentlyFailed;
        
        
        /**
         * Creates initially pending ATI
         * @param callback The anticipated request.
         * @throws AtiRecordStore.AtiException when the ATI does not persist
         */
        public AtiImpl(CallbackRequest callback) throws AtiRecordStore.AtiException {
            // Validation runs before anything is stored, so an unsuitable callback never reaches
            // the store.
            assertCallbackSuitableForAti(callback);
            this.callback = callback;
            this.timeSendingAttemptedIfAny = -1;
            this.timeSendSuccessIfAny = -1;
            this.errorMessageIfPermanentlyFailed = null;
            // Persists immediately and depends on recordStore being non-null, which submitAti
            // checks before building the ATI.
            recordStore.recordSubmissionAddedOrThrow(this.getReqId(), this.callback, this);
        }
        
        
        /**
         * Recreates an ATI from its stored state.
         */
        public AtiImpl(CallbackRequest callback, long timeSendingAttemptedIfAny, 
                long timeSentIfAny, String errorMessageIfPermanentlyFailed) {
            // Writes nothing to the store, because the stored record already holds these values.
            assertCallbackSuitableForAti(callback);
            this.callback = callback;
            this.timeSendingAttemptedIfAny = timeSendingAttemptedIfAny;
            this.timeSendSuccessIfAny = timeSentIfAny;
            this.errorMessageIfPermanentlyFailed = errorMessageIfPermanentlyFailed;
        }
        
        
        public String getAtiId() {
            return this.getReqId();
        }
        
        
        /**
         * Checks are applied in order, so an ATI missing from the store reads 50 even if it
         * failed, and a failure message outranks any send times.
         */
        public int getState() {
            // 50 = dismissed, 40 = failed, 30 = sent, 20 = queued, 10 = pending
            return recordStore.getAti(getReqId()) == null ? 50
                    : errorMessageIfPermanentlyFailed != null ? 40
                    : timeSendSuccessIfAny > 0 ? 30
                            : timeSendingAttemptedIfAny > 0 ? 20 : 10;
        }
        
        
        public String toString() {
            return new StringBuffer("ID = ").append(getReqId()).append(", ")
                .append(UaAti.Util.getHrStateName(this)).toString();
        }
        
        
        public String getTaskId() {
            return this.callback.getIdOfTaskToInvokeIfAny();
        }
        
        
        public FieldValueMap getActionArgsIfAny() {
            return this.callback.getActionArgsIfAny();
        }
        
        
        /**
         * Returns the ATI itself, through its Failed view, only once an error message has been
         * recorded.
         */
        public Failed getIfFailed() {
            return this.errorMessageIfPermanentlyFailed == null ? null : this;
        }
        
        
        public String getErrorMessage() {
            return this.errorMessageIfPermanentlyFailed;
        }
        
        
        /**
         * Removes the ATI from the store and notifies the listener; after that getState reports
         * 50.
         */
        public void dismiss() throws AtiRecordStore.AtiException {
            removeAti(getReqId());
        }
        
        
        private String getReqId() {
            return Long.toString(this.callback.getId());
        }
        
        
        private long getCallbackReqId() {
            return this.callback.getId();
        }
        
        
        /**
         * Only the attempt time counts, so a permanently failed ATI whose attempt was cleared
         * would also count as sendable.
         */
        private boolean getIsSendable() {
            return this.timeSendingAttemptedIfAny < 0;
        }
        
        
        /**
         * The store records the attempt before the field changes and before the handover, so a
         * store error leaves the ATI unchanged and not handed over.
         */
        private void sendToRequestManager(UaRequestManager requestManager) throws AtiRecordStore.AtiException {
            if (getIsSendable()) {
                logger.debug(new StringBuffer("Sending ATI (")
                    .append(getReqId()).append(") to request manager.").toString());
                long curTime = System.currentTimeMillis();
                recordStore.recordSendAttempt(getReqId(), curTime);
                timeSendingAttemptedIfAny = curTime;
                // Once the attempt time is set, the ATI reads as QUEUED (20) until the request
                // manager reports a result.
                requestManager.acceptRequest(this.callback);
                fireAtiStateChanged(getReqId());
            }
            else {
                logger.warn(new StringBuffer("Attempt to send un-sendable ATI (")
                    .append(this).append(").").toString());
            }
        }
        
        
        /**
         * Records the send time, which moves the ATI to SENT (30) and starts the window that
         * sync-based timeouts measure from.
         */
        private void sendingSucceeded() throws AtiRecordStore.AtiException {
            logger.debug(new StringBuffer("Sending succeeded for ATI (")
                .append(getReqId()).append(").").toString());
            if (assertCanSendReceiveSendResult()) {
                long curTime = System.currentTimeMillis();
                recordStore.recordSubmissionSent(getReqId(), curTime);
                timeSendSuccessIfAny = curTime;
                fireAtiStateChanged(getReqId());
            }
        }
        
        
        /**
         * Clears the attempt time so that getIsSendable returns true and getState reports PENDING
         * again.
         */
        private void sendingTemporarilyFailed() throws AtiRecordStore.AtiException {
            logger.debug(new StringBuffer("Sending temp fail for ATI (")
                .append(getReqId()).append(").").toString());
            if (assertCanSendReceiveSendResult()) {
                // Next line will set state to PENDING.
                recordStore.recordResending(getReqId());
                timeSendingAttemptedIfAny = -1;
                fireAtiStateChanged(getReqId());
            }
        }
        
        
        /**
         * Needs only that the ATI has not already failed permanently, so it may fail an ATI in any
         * other state.
         */
        private void sendingPermanentlyFailed(String errorMessage) throws AtiRecordStore.AtiException {
            logger.debug(new StringBuffer("Sending perm fail for ATI (")
                .append(getReqId()).append(").").toString());
            // A null message would leave getState unable to report failure, so it is rejected
            // outright.
            if (errorMessage == null) {
                throw new IllegalArgumentException();
            }
            if (assertNoPermFail()) {               
                recordStore.recordSubmissionPermanentlyFailed(getReqId(), errorMessage);
                this.errorMessageIfPermanentlyFailed = errorMessage;
                fireAtiStateChanged(getReqId());
            }
        }
        
        
        /**
         * Permanently fails a SENT ATI if a sync has started and completed
         * since it was sent.
         */
        private void checkTimeoutAndFail(long timeLastSyncStarted, long timeLastSyncComplete) throws AtiRecordStore.AtiException {
            // This means we have synced after ATI last sent
            if (getState() == 30 && timeLastSyncStarted > -1 
                    && timeLastSyncComplete >= timeLastSyncStarted 
                    && timeLastSyncStarted > this.timeSendSuccessIfAny) {
                AtiManager.this.logger.debug("ATI timed out after being SENT.");
                // For example, an ATI sent at 1000 fails once a sync starts at 1500 and completes
                // at 2000; a sync that started at 900 does not count, even if it completes later.
                sendingPermanentlyFailed("Request sent to server but no response was received.");
            }
        }
        
        
        
        /**
         * Detects a repeated permanent failure, which would otherwise overwrite the first error
         * message.
         */
        private boolean assertNoPermFail() {
            return assertCondition(this.errorMessageIfPermanentlyFailed == null, 
                    new StringBuffer("ATI (").append(getReqId()).append(") has already failed permanently.").toString());
        }
        
        
        private boolean assertSentAttempted() {
            return assertCondition(this.timeSendingAttemptedIfAny > 0, 
                    new StringBuffer("ATI (").append(getReqId()).append(") has not been send-attempted yet.").toString());
        }
        
        
        private boolean assertHasNotBeenSentSuccessfully() {
            return assertCondition(this.timeSendSuccessIfAny < 0, 
                    new StringBuffer("ATI (").append(getReqId()).append(") already been sent successfully.").toString());
        }
        
        
        /**
         * Checks run in order and stop at the first failing one, so each call logs at most one
         * warning.
         */
        private boolean assertCanSendReceiveSendResult() {
            return assertNoPermFail() && assertSentAttempted() 
                && assertHasNotBeenSentSuccessfully();
        }
        
        
        /**
         * Never throws; a broken rule is only logged, and the caller skips its update when false
         * is returned.
         */
        private boolean assertCondition(boolean condition, String message) {
            if (!condition) {
                logger.warn(message);
            }
            return condition;
        }

    }
    
}
