/*
 * Merges the interactions held by IxManager with interactions that exist only on the UA side:
 * input drafts and error placeholders tied to ATIs. The result is exposed as one UaIxSet. The
 * constructor wires every flow. When IxManager adds an interaction it is marked viewed, older
 * outputs over the dismiss limit are trimmed for ATI responses, and the matching local placeholder
 * is dropped. AtiManager state changes turn failed ATIs into error placeholders. A task-map load
 * rebuilds placeholders from stored ATIs. Every change reaches this set's listeners through
 * fireIxnsChanged, either at once or through the event thread.
 */
package com.raltelin.up.ua.common.app.ixn;

import com.raltelin.up.interaction.api.ClientRequestRefId;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.CallbackAction;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.interaction.IxManager;
import com.raltelin.up.ua.common.interaction.UaIxSet;
import com.raltelin.up.ua.common.interaction.UaIxn;
import com.raltelin.up.ua.common.interaction.data.FieldValueMap;
import com.raltelin.up.ua.common.interaction.data.IxData;
import com.raltelin.up.ua.common.invocation.UaTaskMap;
import com.raltelin.up.ua.common.outgoing.ConnectionProperties;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.persistence.Persistor;
import com.raltelin.up.ua.common.request.CallbackRequest;
import com.raltelin.up.ua.common.request.UaRequestManager;
import com.raltelin.up.ua.common.request.ati.AtiManager;
import com.raltelin.up.ua.common.request.ati.UaAti;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.J2meOneToManyMap;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;

public final class UaCombinedIxnSet implements UaIxSet
{
    private final IxManager ixManager; 
    private final AtiManager atiManager;
    private final UaTaskMap taskMapProvider;
    private final Action.IxnContext ixnActionContext;
    private final EventThreadManager eventThreadManager;
    private final J2meLogger logger;
    
    private final IxnAtiProvider ixnAtiProvider = new IxnAtiProvider();
    
    /**
     * Holds Listener objects; fireIxnsChanged calls them in the order they were added.
     */
    private final WlArrayList listeners = new WlArrayList(4); //Listener

    /**
     * Maximum count of output interactions kept per task before the oldest dismissible one is
     * dismissed. It is refreshed from the options whenever they change.
     */
    private long ixnDismissLimit;
    
    /**
     * UA-only interactions, which IxManager never sees; every lookup here falls back to or is
     * merged with this set.
     */
    private final UaOnlyIxnSet localIxnSet;

    //Whether or not we've populated our set from the ATIs once the task map has loaded.
    private boolean hasBeenInitFromTaskMap = false;
    
    /**
     * Every argument is required. The AtiManager is created here, so this set owns it and is the
     * only listener it is given.
     */
    public UaCombinedIxnSet(
            IxManager ixManager, 
            UaRequestManager requestManager,
            EventThreadManager eventThreadManager, 
            ConnectionProperties connProps,
            Persistor persistor,
            UaTaskMap taskMap,
            Action.IxnContext actionContext, 
            J2meLogger log)
    {
        if(ixManager==null || requestManager==null || eventThreadManager==null 
                || connProps==null || persistor==null || taskMap==null 
                || actionContext==null || log==null)
        {
            throw new IllegalArgumentException();
        }
        this.ixManager = ixManager;
        
        this.atiManager = new AtiManager(
                persistor, eventThreadManager.getTimer(), connProps, requestManager, ixManager, log);
        this.taskMapProvider = taskMap;
        this.ixnActionContext = actionContext;
        this.eventThreadManager = eventThreadManager;
        
        this.logger = log;
        this.localIxnSet = new UaOnlyIxnSet(log);
        
        ixManager.addListener(new IxManager.IxAddedListener() {
            public void interactionAdded(Interaction ix) {
                // Error and non-error arrivals take different paths, but both reach handleIxnAdded
                // below so the local placeholder is replaced either way.
                if(!ix.getIsError()) 
                {
                    ix.setIxViewed();

                    if(isAtiResponse(ix))
                    {
                        // Trimming runs only for responses to ATIs, and is keyed by the new
                        // interaction's task.
                        dismissOldestIxnIfReachedLimitFor(ix.getTaskIdIfAny());
                    }
                }
                else
                {
                    if(isAtiResponse(ix))
                    {
                        showError();
                    }
                }
                handleIxnAdded(ix);
            }
        });
        ixManager.addListener(new IxManager.SetListener() {
            public void ixnsChanged() {
                fireIxnsChanged();
            }
        });

        atiManager.setListener(new AtiManagerListener());
        taskMap.addListener(new UaTaskMap.Listener()
        {
            public void taskMapLoaded()
            {
                // Guards against adding a second copy of each placeholder on repeated loads;
                // handleAtiQueueCleared resets it so the next load rebuilds.
                if(hasBeenInitFromTaskMap == false)
                {
                    createIxnsForAtiRequests();
                    hasBeenInitFromTaskMap = true;
                }
            }
        });

        Platform.getInstance().getOptions().addListener(new OptionsListener());
        // Reads the limit once now; OptionsListener keeps it current afterwards.
        updateIxnDismissLimit();
    }

    /**
     * True when the interaction's UA request ID names a live ATI or one that was recently removed,
     * so a response arriving just after its ATI is removed still counts.
     */
    boolean isAtiResponse(Interaction ixn) {
        boolean isAti = false;
        ClientRequestRefId reqRefId = ixn.getUaRequestIdIfAny();
        if(reqRefId!=null)
        {
            String requestId = reqRefId.getUaRequestId();
            if(atiManager.getAti(requestId)!=null || atiManager.getIsRecentlyRemovedAti(requestId))
            {
                isAti = true;
            }
        }
        return isAti;
    }
    
    /**
     * Dismisses one interaction as not user-synchronous and notifies listeners once.
     */
    void dismissIxn(UaIxn ix)
    {
        logger.debug(new StringBuffer("Dismissin ixn (").append(ix.getId()).append(").").toString());
        dismissIxnWithoutNotifying(ix, false);
        fireIxnsChanged();
    }
    
    /**
     * Passes isUserSynchronous as true for each item and notifies listeners only once, after the
     * whole batch.
     */
    void dimissIxns(UaIxn[] ixns)
    {
        for(int i=0; i<ixns.length; i++)
        {
            dismissIxnWithoutNotifying(ixns[i], true);
        }
        fireIxnsChanged();
    }
    
    /**
     * Submits a local input draft as an ATI. The request is rebuilt with the draft's task ID and
     * two null arguments, and the returned ATI ID is stored on the draft so later failures and
     * server responses can be matched back to it. An unknown origin ID is only logged.
     */
    void submitUaOnlyIxn(CallbackRequest request) throws Exception
    {
        String ixnId = request.getOriginInteractionIdIfAny();
        UaOnlyIxn ixn = localIxnSet.getById(ixnId);
        if(ixn == null)
        {
            logger.warn(new StringBuffer("Could not find ATI ixn (").append(ixnId).append(").").toString());
        }
        else {
            CallbackRequest atiRequest = new CallbackRequest(
                    false,
                    request.getPayloadIfAny(),
                    request.getHandlesInteraction(), 
                    request.getYieldsIxImmediately(), 
                    request.getUpdatesOriginIxImmediately(),
                    null,
                    null,
                    ixn.getTaskIdIfAny(),
                    request.getActionArgsIfAny(),
                    request.getDeviceLngLatIfAny(),
                    request.getPostBackFieldsIfAny());
            String atiId = atiManager.submitAti(atiRequest);
            ixn.setAtiId(atiId);
            fireIxnsChanged();
        }
    }
    
    /**
     * The new draft is registered locally right away, but listeners are notified later on the
     * event thread, not during this call.
     */
    UaOnlyIxn createNewProtoIxn(UaTaskMap.Task task)
    {
        UaOnlyIxn newIxn = new UaOnlyIxn.ForInput(task, ixnAtiProvider, logger);
        localIxnSet.add(newIxn);
        scheduleFireIxnsChanged();
        return newIxn;
    }

    public UaIxn getInteractionById(String ixnIdStr)
    {
        // Server interactions win: an ID present in both sets resolves to the IxManager one.
        UaIxn ixn = ixManager.getInteractionById(ixnIdStr);
        if(ixn == null)
        {
            ixn = localIxnSet.getById(ixnIdStr);
        }
        return ixn;
    }
    
    public int getNumIxnsForTask(String taskId) {
        UaOnlyIxn[] uaOnlyIxns = localIxnSet.getForTaskIfAny(taskId);
        int numIxnsForTask = ixManager.getNumIxnsForTask(taskId);
        return (uaOnlyIxns==null ? 0 : uaOnlyIxns.length) + numIxnsForTask;
    }
    
    /**
     * Server interactions come first, then local ones. Returns null only when neither side has
     * any. When one side is empty, the other side's array is returned as is.
     */
    public UaIxn[] getIxnsForTaskIfAny(String taskId)
    {
        UaIxn[] serverIxns = ixManager.getIxnsForTaskIfAny(taskId);
        UaIxn[] uaOnlyIxns = localIxnSet.getForTaskIfAny(taskId);
        if(uaOnlyIxns!=null)
        {
            if(serverIxns==null)
            {
                serverIxns = uaOnlyIxns;
            }
            else {
                int numServer = serverIxns.length;
                int numUaIxns = uaOnlyIxns.length;
                UaIxn[] combined = new UaIxn[numServer + numUaIxns];
                System.arraycopy(serverIxns, 0, combined, 0, numServer);
                System.arraycopy(uaOnlyIxns, 0, combined, numServer, numUaIxns);
                serverIxns = combined;
            }
        }
        return serverIxns;
    }

    /**
     * Local interactions come first, then server ones. Never returns null; an empty set gives an
     * empty array.
     */
    public UaIxn[] getAllIxns() {
        Enumeration ixns = ixManager.getAllIxns();
        UaIxn[] uaOnlyIxns = localIxnSet.getAllIxns();
        WlArrayList ixnList = new WlArrayList(uaOnlyIxns.length);
        ixnList.addAll(uaOnlyIxns);
        while(ixns.hasMoreElements()) {
            ixnList.add(ixns.nextElement());
        }
        
        UaIxn[] allIxns = new UaIxn[ixnList.getSize()];
        ixnList.toArray(allIxns);
        return allIxns;
    }
    
    /**
     * Keeps only interactions whose nature is OUTPUT. Returns an empty array, never null, when the
     * task has none.
     */
    public UaIxn[] getNonErrOutIxnsFor(String taskId)
    {
        UaIxn[] ixnsForTask = getIxnsForTaskIfAny(taskId);
        if(ixnsForTask != null)
        {
            WlArrayList succeededIxns = new WlArrayList(ixnsForTask.length);
            for(int i=0; i<ixnsForTask.length; i++)
            {
                UaIxn ixn =ixnsForTask[i];
                if(ixn.getNature().equals(UaIxn.Nature.OUTPUT))
                {
                    succeededIxns.add(ixn);
                }
            }
            return (UaIxn[]) succeededIxns.toArray(new UaIxn[succeededIxns.getSize()]);
        }
        return new UaIxn[0];
    }

    /**
     * ATI responses are skipped. Stops at the first interaction whose current state has not been
     * seen.
     */
    public boolean hasAnyNotYetViewIx() {
        Enumeration ixns = ixManager.getAllIxns();
        boolean found = false;
        while(ixns.hasMoreElements())
        {
            Interaction ix = (Interaction) ixns.nextElement();
            if(!isAtiResponse(ix))
            {
                if(ix.isCurrentStateNotYetSeen())
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * Dismisses at most one interaction per call: the dismissible output with the smallest start
     * time, ignoring a start time of -1. Example: limit 2, three outputs started at 100, 50 and
     * 200, all dismissible. The count 3 exceeds 2, so the one started at 50 is dismissed. If none
     * are dismissible, nothing changes.
     */
    private void dismissOldestIxnIfReachedLimitFor(String taskId)
    {
        UaIxn[] ixns = getNonErrOutIxnsFor(taskId);
        final int numIxns = ixns.length;
        if(numIxns == 0 || numIxns <= ixnDismissLimit)
        {
            return;
        }
        
        int oldestIxnIndex = -1;
        long /*Date*/ oldestDismissibleIxnStartTime = Long.MAX_VALUE;
        for(int i=0; i<numIxns; i++)
        {
            if(ixns[i].getIsDismissible())
            {
                final long /*Date*/ curIxnStartTime = ixns[i].getStartTime();
                if(curIxnStartTime!=-1 && curIxnStartTime < oldestDismissibleIxnStartTime)
                {
                    oldestIxnIndex = i;
                    oldestDismissibleIxnStartTime = curIxnStartTime;
                }
            }
        }
        
        UaIxn ixn;
        
        if(oldestIxnIndex > -1)
        {
            ixn = ixns[oldestIxnIndex];
        }
        else {
            ixn = null;
        }
        if(ixn != null)
        {
            dismissIxn(ixn);
        }
    }
    
    /**
     * Caller must notify listeners. Non-dismissible interactions are only logged. Server
     * interactions are dismissed through IxManager with a dismiss CallbackAction. UA-only ones are
     * removed locally, and their ATI is dismissed if it has failed.
     */
    private void dismissIxnWithoutNotifying(UaIxn ix, boolean isUserSynchronous)
    {
        if(!ix.getIsDismissible())
        {
            String name = ix instanceof UaOnlyIxn
                    ? new StringBuffer("ATI (").append( ((UaOnlyIxn) ix).getAtiIdIfSet()).append(").").toString()
                    : ix.getName(); 
            logger.warn(new StringBuffer("Dimissing non-dimissible ixn: ").append(name).toString());
        } 
        else if(ix instanceof Interaction)
        {
            CallbackAction dismissIxAction = CallbackAction.createDismissIxnAction(ixnActionContext, isUserSynchronous);
            ixManager.dismissIx((Interaction) ix, dismissIxAction);
        }
        else if (!(ix instanceof UaOnlyIxn))
        {
            logger.warn("Not a UA-only interaction.");
        }
        else
        {
            logger.debug(new StringBuffer("Dismissing an ATI ixn (").append(ix.getId()).append(").").toString()); 
            UaOnlyIxn ixn = (UaOnlyIxn) ix;
            // The ATI is touched only if the interaction was really in the local set. remove also
            // returns false when the task ID is null.
            boolean removedIxnIfFound = localIxnSet.remove(ixn);
            if(removedIxnIfFound)
            {
                UaAti ati = atiManager.getAti(ixn.getAtiIdIfSet());
                if(ati != null)
                {
                    // Only a failed ATI is dismissed; one still pending stays queued.
                    UaAti.Failed atiIfFailed = ati.getIfFailed();
                    if(atiIfFailed != null)
                    {
                        try {
                            atiIfFailed.dismiss();
                        }
                        catch(Exception ex)
                        {
                            logger.warn("Could not dismiss ATI for ixn.", ex);
                            // A write failure is reported to the user but does not undo the local
                            // removal above.
                            ixnActionContext.getActionContext().showAlert(
                                    "An error was encountered writing a file on your device. " +
                                    "Please send diagnostic logs from your \"Settings\" screen.", 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Iterates by index. An exception from one listener is logged and the rest are still notified.
     */
    private void fireIxnsChanged()
    {
        for(int i=0; i<listeners.getSize(); i++) 
        {
            try {
                ((Listener) listeners.get(i)).ixnsChanged();
            }
            catch(Exception e) {
                logger.warn("Error notifying of ixns changed.", e);
            }
        }
    }

    /**
     * Defers notification to the event thread under the name "IxnsChanged", so callers finish
     * their own updates first.
     */
    private void scheduleFireIxnsChanged()
    {
        Runnable notification = new Runnable() {
            public void run() {
                fireIxnsChanged();
            }
        };
        eventThreadManager.invokeLater(notification, "IxnsChanged");
    }

    /**
     * Acts only when the ATI is in state 40. If an error placeholder already exists it returns, so
     * repeated state events do not duplicate it. Otherwise the input draft is removed and replaced
     * by an error placeholder, unless IxManager already holds an interaction for that request ID.
     * The alert is shown even when no placeholder is created.
     */
    private void handleAtiFailure(String atiId)
    {
        UaAti ati = atiManager.getAti(atiId);
        if(ati != null)
        {
            //40: failed ATI state
            if(ati.getState()==40)
            {
                UaOnlyIxn curIxn = localIxnSet.getByAtiId(atiId);
                if(curIxn instanceof UaOnlyIxn.ForError)
                {
                    return;
                }
                localIxnSet.removeByAtiId(atiId);
                
                String taskId = ati.getTaskId();
                
                //See if we have a "real" error coming as an interaction.
                UaIxn serverErrorIxnIfAny = ixManager.getIxByRequestIdIfAny(atiId);
                if(serverErrorIxnIfAny==null)
                {
                    UaTaskMap.Task task = taskMapProvider.getTask(taskId);
                    if(task == null)
                    {
                        logger.warn(new StringBuffer("Task (").append(taskId).append(") for ")
                                .append("ATI (").append(ati.toString()).append(") not found.").toString());
                    }
                    else {
                        UaOnlyIxn errorIxn = new UaOnlyIxn.ForError(task, ixnAtiProvider, logger);
                        errorIxn.setAtiId(ati.getAtiId());
                        localIxnSet.add(errorIxn);
                        scheduleFireIxnsChanged();
                    }
                }
                showError();
            }
        }
    }

    private void showError()
    {
        ixnActionContext.getActionContext().showAlert(
            "Encountered an error processing the request. Review the state " +
            "of all requests from your home screen.", 2);
    }

    /**
     * A real interaction for an ATI makes its local placeholder obsolete. Listeners are notified
     * only if one was actually removed.
     */
    private void handleIxnAdded(Interaction ixn)
    {
        ClientRequestRefId reqRefId = ixn.getUaRequestIdIfAny();
        if(reqRefId != null)
        {
            String atiId = reqRefId.getUaRequestId();
            if(atiId != null && localIxnSet.removeByAtiId(atiId))
            {
                fireIxnsChanged();
            }
        }
    }

    /**
     * Rebuilds local placeholders from every stored ATI. ATIs in state 50, and ATIs whose task is
     * missing, are skipped. State 40 gives an error placeholder. Any other state gives an input
     * draft prefilled from the ATI's action args. A prefill failure is logged and the draft is
     * kept. No listener is notified here.
     */
    private void createIxnsForAtiRequests()
    {
        UaAti[] allAtis = atiManager.getAllAtis();
        logger.debug(new StringBuffer("Restoring (").append(allAtis.length).append(") ATI ixns.").toString()); 
        for(int i=0; i<allAtis.length; i++)
        {
            UaAti ati = allAtis[i];
            if(ati.getState()==50)
            {
                logger.warn(new StringBuffer("ATI (").append(ati).append(") will be skipped.").toString());
            }
            else
            {
                logger.debug(new StringBuffer("Creating ixn for ATI (").append(ati).append(").").toString());
                

                String taskId = ati.getTaskId();

                UaTaskMap.Task task = taskMapProvider.getTask(taskId);
                if(task == null)
                {
                    logger.warn(new StringBuffer("Task (").append(taskId).append(") not found on home screen. ")
                            .append("ATI (").append(ati.toString()).append(")").toString());
                } 
                else {
                    UaOnlyIxn ixn;
                    if(ati.getState() != 40)
                    {
                        ixn = new UaOnlyIxn.ForInput(task, ixnAtiProvider, logger);
                        FieldValueMap actionArgsIfAny = ati.getActionArgsIfAny();
                        if(actionArgsIfAny != null)
                        {
                            IxData ixData = ixn.getIxData();
                            FieldValueMap mapToPopulate = ixData.getFieldValueMap();
                            try {
                                mapToPopulate.populateFrom(actionArgsIfAny);
                            }
                            catch(Exception ex)
                            {
                                logger.debug("Failed to populate value map.", ex);
                            }
                        }
                    }
                    else {
                        ixn = new UaOnlyIxn.ForError(task, ixnAtiProvider, logger);
                    }
                    ixn.setAtiId(ati.getAtiId());
                    localIxnSet.add(ixn);
                } 
            }
        }
    }

    /**
     * Missing option defaults to 0. With 0, a task with even one dismissible output is trimmed.
     */
    private void updateIxnDismissLimit()
    {
        ixnDismissLimit = Platform.getInstance().getOptions().getLongOption("maxBackgroundResults", 0);
    }

    /**
     * Lets UA-only interactions look up their ATI by ID through this set's AtiManager.
     */
    private final class IxnAtiProvider implements UaOnlyIxn.Enclosure
    {
        private final UaCombinedIxnSet owner = UaCombinedIxnSet.this;

        public UaAti getAtiIfAny(String atiId)
        {
            return owner.atiManager.getAti(atiId);
        }
    }
    
    private final class OptionsListener implements Options.Listener
    {
        private final UaCombinedIxnSet owner = UaCombinedIxnSet.this;
 
        public void optionsChanged()
        {
            owner.updateIxnDismissLimit();
        }
    }

    private final class AtiManagerListener implements AtiManager.Listener
    {
        private final UaCombinedIxnSet owner = UaCombinedIxnSet.this; 

        /**
         * Listeners are notified on every state change, not only on failure.
         */
        public void handleAtiStateChanged(String atiId) {
            owner.handleAtiFailure(atiId);
            owner.fireIxnsChanged();
        }

        /**
         * Drops all local placeholders and resets the flag, so the next task-map load recreates
         * them from whatever ATIs remain.
         */
        public void handleAtiQueueCleared() {
            owner.localIxnSet.clear();
            owner.hasBeenInitFromTaskMap = false;
        }
    }

    //Interactions that exist only on the UA side, indexed by ixn ID and by task ID.
    private static final class UaOnlyIxnSet
    {
        //String (task ID) / UaOnlyIxn
        private final J2meOneToManyMap taskIdToIxnMap = new J2meOneToManyMap();
        
        //String (ixn ID) / UaOnlyIxn
        private final J2meHashMap ixnIdToIxn = new J2meHashMap();
        
        private final J2meLogger log;

        public UaOnlyIxnSet(J2meLogger log) {
            if(log==null) {
                throw new IllegalArgumentException();
            }
            this.log = log;
        }

        /**
         * Returns a fresh array copy, or null when the task has no local interactions.
         */
        public UaOnlyIxn[] getForTaskIfAny(String taskId)
        {
            WlArrayList ixnList = taskIdToIxnMap.get(taskId);
            UaOnlyIxn[] result;
            if(ixnList==null)
            {
                result = null;
            }
            else {
                result = new UaOnlyIxn[ixnList.getSize()];
                ixnList.toArray(result);
            }
            return result;
        }

        /**
         * Removes from both indexes only when the ID is present and the task ID is not null.
         * Otherwise nothing changes and false is returned.
         */
        public boolean remove(UaOnlyIxn ix)
        {
            boolean removed = false;
            if(ixnIdToIxn.containsKey(ix.getId()))
            {
                if(ix.getTaskIdIfAny()==null)
                {
                    log.warn("Null task ID for ixn.");
                }
                else
                {
                    taskIdToIxnMap.remove(ix.getTaskIdIfAny(), ix);
                    ixnIdToIxn.remove(ix.getId());
                    removed = true;
                }
            }
            return removed;
        }

        /**
         * An interaction with a null task ID is logged and not added to either index.
         */
        public void add(UaOnlyIxn ixn)
        {
            if(ixn.getTaskIdIfAny()==null)
            {
                log.warn("Null task ID for ixn.");
            }
            else
            {
                taskIdToIxnMap.add(ixn.getTaskIdIfAny(), ixn);
                ixnIdToIxn.put(ixn.getId(), ixn);
            }
        }

        /**
         * Scans all values linearly and removes only the first match. Returns true when one was
         * found.
         */
        public boolean removeByAtiId(String atiId)
        {
            boolean removed = false;
            if(atiId != null)
            {
                UaOnlyIxn[] ixns = new UaOnlyIxn[ixnIdToIxn.size()];
                ixnIdToIxn.getValues(ixns);
                for(int i=0; i<ixns.length; i++)
                {
                    String ixnAtiId = ixns[i].getAtiIdIfSet();
                    if(ixnAtiId!=null && ixnAtiId.equals(atiId))
                    {
                        remove(ixns[i]);
                        return true;
                    }
                }
            }
            return removed;
        }

        public UaOnlyIxn getById(String ixnId)
        {
            return (UaOnlyIxn) ixnIdToIxn.get(ixnId);
        }

        /**
         * Linear scan like removeByAtiId. Returns the stored entry for the first interaction whose
         * ATI ID matches, or null.
         */
        public UaOnlyIxn getByAtiId(String atiId)
        {
            UaOnlyIxn ixn = null;
            if(atiId != null)
            {
                UaOnlyIxn[] ixns = new UaOnlyIxn[ixnIdToIxn.size()];
                ixnIdToIxn.getValues(ixns);
                for(int i=0; i<ixns.length; i++)
                {
                    String ixnAtiId = ixns[i].getAtiIdIfSet();
                    if(ixnAtiId!=null && ixnAtiId.equals(atiId))
                    {
                        return (UaOnlyIxn) ixnIdToIxn.get(ixns[i].getId());
                    }
                }
            }
            return ixn;
        }

        public UaIxn[] getAllIxns()
        {
            UaIxn[] ixns = new UaIxn[ixnIdToIxn.size()];
            ixnIdToIxn.getValues(ixns);
            return ixns;
        }
        
        /**
         * Both indexes are cleared together so they stay consistent.
         */
        public void clear()
        {
            ixnIdToIxn.clear();
            taskIdToIxnMap.clear();
        }
    }
}
