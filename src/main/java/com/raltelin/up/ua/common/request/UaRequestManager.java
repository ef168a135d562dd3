package com.raltelin.up.ua.common.request;

import com.raltelin.up.ua.common.app.UaModelStateTransition;
import com.raltelin.up.ua.common.net.UaNetwork;
import com.raltelin.up.ua.common.outgoing.MessageProvider;
import com.raltelin.up.ua.common.platform.EventThreadManager;
import com.raltelin.up.ua.common.platform.UaTimer;
import com.raltelin.up.ua.common.progress.UserSynchronousOperation;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.LwElement;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Manages {@link RequestImpl RequestImpls} from acceptance to fulfillment.
 * Maintains a queue of requests, acquires connection leases from the network,
 * inserts a syncup ahead of the first request sent on a newly leased connection,
 * sends queued requests in order, and fails requests on timeout or on network state changes.
 */
public final
class UaRequestManager
{
  private final Runnable requestTimeoutRunnable = new RequestTimeoutRunnable();
  private final Queue requestQueue = new Queue();
  
  //Listener list for high-level sync state.
  private final SyncStateImpl syncState = new SyncStateImpl();
  
  //shared state of modelStateTransition among all external callers.
  private final UaModelStateTransitionImpl transition = new UaModelStateTransitionImpl();
  
  private final UaNetwork network;
  private final EventThreadManager eventThreadManager;
  private final IncomingMessageQueue incomingQueue;
  private final Container container;
  private final UserSyncOp userSyncOp;
  
  private final WlArrayList /*Listener*/ listeners = new WlArrayList(2);
  
  private UaTimer.Task timeoutTaskIfScheduled;
  
  /**
   * -1 means no traffic yet. Math.max in the timeout calculation ignores it in favour of the
   * enqueue time.
   */
  private long timeOfMostRecentNetworkActivityIfAny = -1;
  
  
  /**
   * Seq num of most recent {@link UaNetwork.ConnectionLease} assigned to a {@link Request}.
   * @note  init to {@code -1} to indicate no leases yet
   */
  private long seqNumForMostRecentLeaseIfAny = -1;
  
  
//Construction
  public
  UaRequestManager(UaNetwork network, EventThreadManager eventThreadManager, UserSynchronousOperationSet userSyncOpSet, IncomingMessageQueue incomingQueue, Container container)
  {
    if(network==null || eventThreadManager==null || userSyncOpSet==null || incomingQueue==null || container==null)
      throw new IllegalArgumentException();
    
    this.network = network;
    this.eventThreadManager = eventThreadManager;
    this.incomingQueue = incomingQueue;
    this.container = container;
    this.userSyncOp = new UserSyncOp(userSyncOpSet);
    
    // From here on, every network state change runs a processing pass.
    this.network.addListener(new NetworkListener());
  }
  
  
//Informational
  /**
   * @return  whether this manager has any queued {@link CallbackRequest}
   *          requests that are user-synchronous.
   */
  public boolean
  getHasAnyUserSynchronousCallbackRequests()
  {
    return requestQueue.getContainsUserSynchCallbackRequest();
  }
  
  public boolean
  getHasAnySyncupRequests()
  {
    return requestQueue.getContainsSyncupRequest();
  }
  
  /**
   * @return  whether this manager has any queued requests with the provided ID.
   */
  public boolean
  getHasRequestWithId(final long requestId)
  {
    return requestQueue.findRequestWithIdIfAny(requestId) != null;
  }
  
  /**
   * @return  the shared UaModelStateTransition.
   *          Value is fixed; the same instance is returned by all callers.
   */
  public UaModelStateTransition
  getTransitionState()
  {
    return transition;
  }
  
  /**
   * @return  the shared UaSyncState.
   *          Value is fixed; the same instance is returned by all callers.
   */
  public UaSyncState
  getSyncState()
  {
    return syncState;
  }
  
  
//Actions
  /**
   * Accepts the provided request, and adds it to the queue unless the request ID is a duplicate.
   * 
   * @note   This method makes NO attempt to avoid duplicate requests with different ids.
   */
  public void
  acceptRequest(final RequestImpl uaRequest)
  {
    if(uaRequest == null)
      throw new IllegalArgumentException();
    
    final long requestId = uaRequest.getId();
    // A duplicate ID is only logged. The request is not queued, and its listeners are never
    // notified about it.
    if(getHasRequestWithId(requestId))
      Log.warn("Already has request with ID (" + requestId + ").");
    else
    {
      process(uaRequest);
    }
  }
  
  public void
  performSyncup(final boolean userSynchronous)
  {
    // Nothing is queued when the container does not allow a connection attempt.
    if(container.getCanAttemptToConnect())
    {
      final SyncupRequest syncupRequest = container.createRequest(userSynchronous);
      acceptRequest(syncupRequest);
    }
  }
  
  public void
  performSyncupIfNotAlreadyScheduled(final boolean isUserSynchronous)
  {
    // Any queued syncup suppresses this, whether or not it has been sent.
    if(!getHasAnySyncupRequests())
      performSyncup(isUserSynchronous);
  }
  
  /**
   * Cancels either <i>all</i> or <i>user-synchronous</i> requests.
   * 
   * @param  cancelUserSynchronousOnly whether to cancel user-synchronous
   *         requests only.
   */
  public void
  cancelRequests(final boolean cancelUserSynchronousOnly)
  {
    Log.debug("Canceling " + (cancelUserSynchronousOnly? "user-sync" : "all") + " requests.");
    
    // Fulfilling only marks requests and queues their notifications. The process call below
    // removes them and moves the rest of the queue forward.
    fulfillAllRequestsWithoutProcess(cancelUserSynchronousOnly);
    
    process();
  }
  
  /**
   * Clears all state.
   */
  public void
  clearAllState()
  {
    clearAllStateWithoutProcess();
    process();
  }
  
  
//Listeners
  /**
   * Adds the provided object as a listener.
   */
  public void
  addListener(final UaRequestManager.Listener requestListener)
  {
    if(requestListener == null)
      throw new IllegalArgumentException();
    listeners.add(requestListener);
  }
  
  
//Handlers
  /**
   * Handles a "request fulfilled" message for the request with the given ID:
   * updates the transition and sync state, fulfills the request and processes the queue.
   * 
   * @param  requestId           the unique ID of the request that was fullfilled.
   * @param  fulfillmentTypeCode how the request was fulfilled. This is one of the constants in {@link RequestConstants}.
   * @param  errMessageIfAny human-readable error message relating to why the request caused a failure.
   *         {@code null} if none
   * 
   * @see    RequestConstants
   */
  public void
  handleRequestFulfilledMessage(final long requestId, final int fulfillmentTypeCode, String errMessageIfAny)
  {
    final Request requestIfAny = requestQueue.findRequestWithIdIfAny(requestId);
    
    if(requestIfAny == null)
      Log.warn("Request #" + requestId + " fulfilled, but not outstanding. Skipping.");
    else
    {
      // An unsent request is still fulfilled; the mismatch is only logged.
      if(!requestIfAny.getHasBeenSent())
        Log.warn("Received 'request fulfilled' message for " + requestIfAny + ", but it had not been sent.");
      if(errMessageIfAny != null)
      {
        errMessageIfAny = "Server could not process request. Server error message:  " + errMessageIfAny;
      }
      
      final boolean requestSucceeded = !RequestConstants.isErrorCode(fulfillmentTypeCode);
      
      //Set transition state.
      final RequestImpl reqImpl = requestIfAny.getUaRequest();
      // Only a successful first fulfillment counts. A user-synchronous callback marks the
      // transition, and any syncup, user-synchronous or not, fires sync completed.
      if(requestSucceeded && !requestIfAny.getHasBeenFulfilled())
        if(isCallbackRequest(reqImpl) && reqImpl.getIsUserSynchronous())
        {
          transition.setHasPerformedSuccessfulCallback();
        }
        else if(isSyncupRequest(reqImpl))
          syncState.fireSyncCompleted();
      
      
      // The transition state is captured before fulfill and process. "Transition done" fires only
      // when user-synchronous requests existed before and none remain afterwards.
      final boolean wasInTransition = this.transition.isInTransition();
      
      requestIfAny.fulfill(fulfillmentTypeCode, null, errMessageIfAny); //update queue
      
      process(); //process queue
      
      //Notify transition listeners once no user-synchronous requests remain.
      if(wasInTransition && !this.transition.isInTransition())
      {
        this.transition.fireTransitionDone();
      }
    }
  }
  
  
  //Helper
  /**
   * @return  whether {@code request} is a {@link CallbackRequest}.
   */
  public static boolean
  isCallbackRequest(RequestImpl request)
  {
    return request instanceof CallbackRequest;
  }
  
  /**
   * @return  whether {@code request} is a {@link SyncupRequest}.
   */
  public static boolean
  isSyncupRequest(final RequestImpl request)
  {
    return request instanceof SyncupRequest;
  }
  
  /**
   * Tells whether this request queue has any user-synchronous requests.
   */
  private boolean
  hasAnyUserSynchronousRequest()
  {
    return requestQueue.getFirstUserSyncIfAny() != null;
  }
  
  /**
   * The same functionality as {@link #clearAllState()}, but does not trigger {@link #process()}.
   */
  private void
  clearAllStateWithoutProcess()
  {
    Log.debug("Request manager clearing state.");
    
    if(timeoutTaskIfScheduled != null)
    { 
      timeoutTaskIfScheduled.cancelIfNotAlreadyRun();
      timeoutTaskIfScheduled = null;
    }
    
    // Requests are fulfilled before the queue is cleared, so every listener is still notified of
    // the cancellation.
    fulfillAllRequestsWithoutProcess(false);
    
    requestQueue.clear();
    
    // Passing null takes this manager's operation out of the user-synchronous set if it was in it.
    userSyncOp.setIsInSyncOpSet(null);
  }
  
  /**
   * Fulfills all {@link #requestQueue} elements, or only the user-synchronous ones, as canceled.
   */
  private void
  fulfillAllRequestsWithoutProcess(final boolean userSynchronousRequestsOnly)
  {
    // Cancellation always uses fulfillment code 5.
    final int cancelationFulfillmentCode = 5;
    
    // The walk goes from last to first, so cancellation notifications for the last-queued requests
    // are queued first.
    for(int i=requestQueue.getSize() - 1; i >= 0; i--)
    {
      final Request request = requestQueue.getRequestAt(i);
      if(request.getIsUserSynchronous() || !userSynchronousRequestsOnly)
        request.fulfill(cancelationFulfillmentCode, null, null);
    }
  }
  
  /**
   * @return  a request for a syncup
   */
  private Request
  createSyncupRequest(final boolean userSynchronous, final UaNetwork.StateSnapshot netState, final long currentTime)
  {
    return new Request(container.createRequest(userSynchronous), netState, currentTime);
  }
  
  /**
   * Processes the request queue: fails requests affected by network state changes,
   * removes fulfilled requests, assigns leases, sends requests and schedules timeout checks.
   */
  private void
  process()
  {
    process(null);
  }
  
  /**
   * Same as {@link #process()}, additionally enqueuing the provided request if not {@code null}.
   */
  private void
  process(final RequestImpl newUaRequestIfAny)
  {
    // The constructor does all the work. No connection result is passed, so only the snapshot's
    // abrupt-disconnection result can be reported.
    new ProcessComputation(null, newUaRequestIfAny);
  }
  
  /**
   * One processing pass over the request queue; the work is done in the constructor.
   */
  private final class ProcessComputation{
    private final ConnectionResult connectionResultForLostConnectionIfAny;
    private final long currentTime;
    
    private boolean priorLeaseRequestHasFailed = false;
    private UaNetwork.StateSnapshot netState;
    private RequestImpl newUaRequestIfAny;
    
    
    private ProcessComputation(final ConnectionResult connectionResultIfStateChange, RequestImpl newUaRequestIfAny)
    {
      Log.trace("Starting request manager processing. Num requests in queue (" + requestQueue.getSize() + ").");
      final long systemCurrentTime = System.currentTimeMillis();
      // Negative clock values are clamped to 0. The -1 markers for "not sent" and "no timeout"
      // therefore stay below every real time, and checks such as getHasBeenSent, which uses
      // timeSentIfAny >= 0, stay correct.
      currentTime = systemCurrentTime >= 0? systemCurrentTime : 0;
      netState = UaRequestManager.this.network.getStateSnapshot();
      
      final ConnectionResult abruptDisconnectionResultIfAny = this.netState.getAbruptDisconnectionResultIfAny();
      
      
      // An error result from the state change takes precedence. Otherwise the snapshot's
      // abrupt-disconnection result, possibly null, is passed to requests failed in this pass.
      if(connectionResultIfStateChange==null || !connectionResultIfStateChange.getIsError())
        //No error from a state change; use the snapshot's abrupt disconnection result, if any.
        connectionResultForLostConnectionIfAny = abruptDisconnectionResultIfAny;
      else{
        connectionResultForLostConnectionIfAny = connectionResultIfStateChange;
      }
      
      if(newUaRequestIfAny != null)
        Log.debug("Accepting request " + newUaRequestIfAny.getId() + " of type " + newUaRequestIfAny.getTypeString());
      
      this.newUaRequestIfAny = newUaRequestIfAny;
      
      // Each iteration repeats while queue processing changed something or a timeout fired, and
      // stops once the queue is stable. The bound turns an endless cycle into a full clear.
      final int maxIter = 1000;
      int iterCount;
      for(iterCount = 0; iterCount < maxIter; iterCount++)
      {
        fulfillRequestsIfFailedDueToStateChange();
        final boolean madeChange = requestQueue.removeFulfilledRequests();
        
        if(Log.getIsTraceEnabled() && madeChange)
          Log.trace("Have " + requestQueue.getSize() + " queued requests.");
        
        if(processQueuedRequests())
          continue;
        
        if(!checkTimeoutAndScheduleTimeoutRunnable())
          break;
      }
      
      if(iterCount >= maxIter)
      {
        Log.error("Virtually infinite loop while processing requests.");
        // clearAllState cancels every request and runs a fresh processing pass nested inside this
        // one.
        clearAllState();
      }
      
      // This runs once after the loop, using a new network snapshot rather than netState.
      updateSyncOpState();
      
      Log.trace("Finished request manager processing.");
    }
    
    
    
    /**
     * Fails every queued request that should fail due to a network state change.
     */
    private void
    fulfillRequestsIfFailedDueToStateChange()
    {
      // The size is read once. This is safe because fulfill only marks requests, and removal
      // happens afterwards in removeFulfilledRequests.
      final int numQueuedRequests = requestQueue.getSize();
      
      for(int i = 0; i < numQueuedRequests; i++)
      {
        final Request request = requestQueue.getRequestAt(i);
        fulfillIfFailedDueToStateChange(request);
      }
    }
    
    /**
     * Assigns leases to queued requests, enqueues the pending new request, or sends the first request.
     * 
     * @return     whether any change was made, so that processing should loop again
     */
    private boolean
    processQueuedRequests()
    {
      final int numQueuedRequests = requestQueue.getSize();
      for(int i = 0; i < numQueuedRequests; i++)
      {
        final Request request = requestQueue.getRequestAt(i);
        
        //For each request without a lease, try to acquire a new connection lease.
        final UaNetwork.ConnectionLease newConnectionLeaseIfAny = request.getHasLease()? null : requestLeaseIfPriorAttemptHasNotFailed();
        
        final boolean requestHasBeenFailed = fulfillIfFailedDueToStateChange(request);
        if(requestHasBeenFailed)
        {
          if(newConnectionLeaseIfAny != null)
            newConnectionLeaseIfAny.release();
          // Any change ends the scan and returns true so the outer loop starts over. Fulfillment
          // and insertion both change the queue, so the indices in this scan are stale afterwards.
          return true;
        }
        if(request.getHasLease())
          continue;
        
        if(newConnectionLeaseIfAny != null)
        {
          final boolean syncupInserted = insertSyncupAndAssignLeaseIfNecessary(newConnectionLeaseIfAny, i, request);
          
          if(!syncupInserted)
            request.acceptLease(newConnectionLeaseIfAny); //either has a lease now, or is a syncup with the lease
          return true;
        }
        // Processing stops at the first request that has no lease and could not get one. Later
        // requests therefore never receive a lease ahead of an earlier one.
        break;
      }
      
      //Enqueue or send any requests pending enqueueing.
      final boolean performedNonTrivialWork;
      // A new request is enqueued only after the scan above made no change. It is given a lease
      // request of its own, which returns null if an earlier attempt in this pass already failed.
      if(newUaRequestIfAny != null)
      {
        final UaNetwork.ConnectionLease newConnectionLeaseIfAny = requestLeaseIfPriorAttemptHasNotFailed();
        
        final Request enqueuedRequest = new Request(newUaRequestIfAny, netState, currentTime);
        newUaRequestIfAny = null;
        requestQueue.enqueue(enqueuedRequest); //fires requestStateChanged
        Log.debug(new StringBuffer("Queueing request ").append(enqueuedRequest.getUaRequest().getId())
                                                       .append(" of type ")
                                                       .append(enqueuedRequest.getUaRequest().getTypeString())
                                                       .toString());
        
        // The new request is last in the queue, so a syncup for a new connection goes just before
        // it. With a null lease nothing is inserted, and the request waits unleased.
        final boolean syncupInserted = insertSyncupAndAssignLeaseIfNecessary(newConnectionLeaseIfAny, requestQueue.getSize() - 1, enqueuedRequest);
        
        if(!syncupInserted && newConnectionLeaseIfAny != null)
          enqueuedRequest.acceptLease(newConnectionLeaseIfAny);
        performedNonTrivialWork = true;
      }
      else if(requestQueue.getIsEmpty())
        performedNonTrivialWork = false;
      else
      {
        final Request firstRequestIfAny = requestQueue.getFirstRequestIfAny();
        
        // Only the head of the queue is ever sent, and only once it holds a lease. While it is
        // outstanding, nothing behind it is sent, so at most one request is in flight, and
        // requests go out in queue order.
        if(firstRequestIfAny.getHasBeenSent() || !firstRequestIfAny.getHasLease())
          performedNonTrivialWork = false;
        else
        {
          try
          {
            firstRequestIfAny.send(currentTime);
            if(firstRequestIfAny.getIsSyncup())
              syncState.fireSyncStarted();
          }
          catch (Exception ex)
          {
            final String mesg = "Failed to send request.";
            Log.warn(mesg, ex);
            // This uses the same fulfillment code 2 that sendingFailed uses.
            firstRequestIfAny.fulfill(2, null, mesg);
          }
          
          // This is true even when sending failed, so the loop runs again and removes the failed
          // request before sending the next one.
          performedNonTrivialWork = true;
        }
      }
      
      
      return performedNonTrivialWork;
    }
    
    /**
     * If the lease belongs to a connection newer than any leased before and the next request
     * is not a syncup, inserts a syncup before it and gives the lease to that syncup.
     * 
     * @param leaseIfAny        the newly acquired lease, or {@code null}
     * @param nextRequestIndex  queue index at which to insert the syncup
     * @param nextRequest       the request that the lease was acquired for
     * @return                  whether a syncup was inserted
     */
    private boolean
    insertSyncupAndAssignLeaseIfNecessary(final UaNetwork.ConnectionLease leaseIfAny, final int nextRequestIndex, final Request nextRequest)
    {
      boolean syncupInserted = false;
      
      //Don't insert anything if we didn't get a lease.
      if(leaseIfAny != null)
      {
        final long leaseSeqNum = leaseIfAny.getConnectionSeqNum();
        
        //Only the first lease on a new connection triggers a syncup.
        if(leaseSeqNum > seqNumForMostRecentLeaseIfAny)
        {
          // This is recorded even when the next request is already a syncup, so that syncup stands
          // as the one for this connection and no second syncup is inserted.
          seqNumForMostRecentLeaseIfAny = leaseSeqNum;
          
          // Syncups inserted for a new connection are never user-synchronous.
          final boolean nextRequestIsUserSynchronous = false;
          
          //If nextRequest is already a syncup, insertion isn't necessary.
          if(!nextRequest.getIsSyncup())
          {
            final Request syncupRequest = createSyncupRequest(nextRequestIsUserSynchronous, netState, currentTime);
            Log.trace("Inserting " + syncupRequest + " before " + nextRequest);
            // Inserting at nextRequestIndex moves nextRequest back by one so the syncup goes ahead
            // of it. The syncup takes the lease, and nextRequest stays unleased until a later
            // pass.
            requestQueue.insert(syncupRequest, nextRequestIndex);
            syncupRequest.acceptLease(leaseIfAny);
            syncupInserted = true;
          }
        }
      }
      
      return syncupInserted;
    }
     
    /**
     * Requests a connection lease from the network unless an earlier request in this pass has failed.
     * Updates {@link #netState} from the response.
     * 
     * @return     the granted lease, or {@code null} if none was granted or a prior attempt failed
     */
    private UaNetwork.ConnectionLease
    requestLeaseIfPriorAttemptHasNotFailed()
    {
      final UaNetwork.ConnectionLease newConnectionLeaseIfAny;
      
      // The flag lives only as long as this ProcessComputation. Once the network refuses a lease
      // in a pass, no further attempts are made until the next pass.
      if(priorLeaseRequestHasFailed)
        newConnectionLeaseIfAny = null;
      else
      {
        Log.trace("Acquiring connection lease.");
        UaNetwork.ResponseToLeaseRequest responseToLeaseRequest = network.grantConnectionLeaseOrConnect(-1L);
        newConnectionLeaseIfAny = responseToLeaseRequest.getLeaseIfAny();
        this.netState = responseToLeaseRequest.getStateSnapshot();
        
        priorLeaseRequestHasFailed = newConnectionLeaseIfAny==null;
      }
      return newConnectionLeaseIfAny;
    }

    /**
     * @return     whether the request was fulfilled due to a state change.
     */
    private boolean
    fulfillIfFailedDueToStateChange(final Request request)
    {
      final boolean machineCrashedOrPerformedNonSyncopalConnectionLeasedRequestWithoutLeaseBecauseState;
      if(!request.getShouldFailDueToNetStateChange(netState))
        machineCrashedOrPerformedNonSyncopalConnectionLeasedRequestWithoutLeaseBecauseState = false;
      else{
        Log.debug("State changed caused failure of " + request + ".");
        request.fulfill(4, connectionResultForLostConnectionIfAny, null);
        machineCrashedOrPerformedNonSyncopalConnectionLeasedRequestWithoutLeaseBecauseState = true;
      }
      return machineCrashedOrPerformedNonSyncopalConnectionLeasedRequestWithoutLeaseBecauseState;
    }
    
    /**
     * Fails timed-out requests; otherwise schedules a timeout check for the earliest pending timeout.
     * 
     * @return whether any request timed out.
     */
    private boolean
    checkTimeoutAndScheduleTimeoutRunnable()
    {
      // The queue is walked from back to front. Fulfilling does not remove entries, so the indices
      // stay valid either way.
      boolean requestIsFledgingOrHasJustTimedOut = false;
      
      long timeForNextPass = -1;
      
      for(int i = requestQueue.getSize() - 1; i >= 0; i--)
      {
        final Request request = requestQueue.getRequestAt(i);
        final long requestTimeoutTime = request.getTimeoutTimeIfNotFulfilled(currentTime);
        
        // A value of -1 comes only from requests that are already fulfilled.
        if(requestTimeoutTime == -1)
          ; //skip this request
        else if(requestTimeoutTime <= currentTime)
        {
          requestIsFledgingOrHasJustTimedOut = true;
          Log.warn("Timed out " + request + " in queue.");
          request.fulfill(3, null, "The request was taking much longer than expected. Stopped waiting.");
        }
        else if(timeForNextPass < 0 || requestTimeoutTime < timeForNextPass)
          timeForNextPass = requestTimeoutTime;
      }
      
      //Schedule a timeout check if nothing timed out and some request has a pending timeout.
      if(!requestIsFledgingOrHasJustTimedOut && timeForNextPass >= 0)
      {
        //Cancel a scheduled check that would run later than needed.
        if(timeoutTaskIfScheduled != null && timeoutTaskIfScheduled.getNextRunTime() > timeForNextPass)
        {
          timeoutTaskIfScheduled.cancelIfNotAlreadyRun();
          timeoutTaskIfScheduled = null;
        }
        if(timeoutTaskIfScheduled == null)
        {
          // The delay is positive because deadlines at or before currentTime were handled as
          // timeouts above.
          final long delay = timeForNextPass - currentTime;
          Log.trace("Schedule next request processing after " + delay + "ms");
          timeoutTaskIfScheduled = eventThreadManager.getTimer().scheduleTask(requestTimeoutRunnable, "Request Timeout Check", delay);
        }
      }
      
      return requestIsFledgingOrHasJustTimedOut;
    }
    
    private void
    updateSyncOpState()
    {
      final Request firstUserSyncInQ = requestQueue.getFirstUserSyncIfAny();
      final boolean hasUserSyncInQueue = firstUserSyncInQ != null;
    
      
      final Request outstandingRequestIfAny = requestQueue.getFirstOutstandingRequestIfAny();
      final boolean isOutstandingRequestUserSync = outstandingRequestIfAny != null && outstandingRequestIfAny.getIsUserSynchronous();
      
      final String messageIfInSyncOpSet;
      
      final UaNetwork.StateSnapshot netState = network.getStateSnapshot();
      
      // While the network is connecting and any user-synchronous work exists, the network state
      // name is shown instead of the request's own message.
      if(netState.getIsConnectingState() && (hasUserSyncInQueue || isOutstandingRequestUserSync))
        messageIfInSyncOpSet = netState.getStateName();  
      else if(isOutstandingRequestUserSync)
        messageIfInSyncOpSet = outstandingRequestIfAny.getHrMessageIfUserSync();
      else if(hasUserSyncInQueue)
        messageIfInSyncOpSet = firstUserSyncInQ.getHrMessageIfUserSync();
      else
        messageIfInSyncOpSet = null; //not in syncop set.
      userSyncOp.setIsInSyncOpSet(messageIfInSyncOpSet);
    }
  }
  
  private void
  fireRequestStateChanged(final RequestImpl request, final int modeCode)
  {
    Log.debug("Notifying request listeners of success.");
      
    // Listeners run in the order they were added.
    for(int i=0; i < listeners.getSize(); i++)
      ((Listener)listeners.get(i)).requestStateChanged(request, modeCode);
  }
  
  private void
  fireRequestFulfilled(final RequestImpl requestIfAny, final int fulfillmentCode, final String errorMessageIfAny, final ConnectionResult connectionResultIfAny)
  {
    for(int i=0; i < listeners.getSize(); i++)
      ((Listener)listeners.get(i)).requestFulfilled(requestIfAny, fulfillmentCode, errorMessageIfAny, connectionResultIfAny);
  }
  
  
//Helper Classes
  public static interface
  Listener
  {

    /**
     * Fired on the event thread when a request has been fulfilled.
     * 
     * @param  request the request that was fulfilled.
     * @param  fulfillmentCode code indicating how the request was fulfilled.
     * @param  errorMessageIfAny  human-readable error message describing what caused the error.
     *         {@code null} if none.
     * @param  connectionResultIfAny the connection result that caused the failure, if any.
     */
    void
    requestFulfilled(final RequestImpl request, final int fulfillmentCode, final String errorMessageIfAny,
                     final ConnectionResult connectionResultIfAny);
    
    /**
     * Fired when a request state transition occurs, e.g. when it is enqueued or sent.
     * 
     * @param  requestIfAny the request whose state changed.
     * @param  action code of the new state.
     */
    void
    requestStateChanged(final RequestImpl requestIfAny, final int action);
  }
  
  public static interface
  IncomingMessageQueue
  {
    boolean
    hasAnyMessagesForConnection(long connectionSeqNum);
  }
  
  public static interface
  Container
  {
    boolean getCanAttemptToConnect();
    SyncupRequest createRequest(final boolean isUserSynchronous);
  }
  
  //Support types.
  
  private final class Queue{
    /**
     * Index 0 is the head, the only request ever sent.
     */
    private final WlArrayList /*Request*/ requestList = new WlArrayList(16);
    
    /**
     * Adds the provided request to the end of the waiting line.
     */
    public void
    enqueue(final Request request)
    {
      if(request == null)
        throw new IllegalArgumentException("Attempt to enqueue request, but no request provided.");
      requestList.add(request);
      // State-change listeners run synchronously on the calling thread, unlike fulfillment
      // notifications.
      fireRequestStateChanged(request.getUaRequest(), 10);
      
      Log.debug("Enqueued " + request + ".");
    }
    
    public boolean
    getContainsUserSynchCallbackRequest()
    {
      final int size = requestList.getSize();
      boolean contains = false;
      
      for(int i = 0; i < size; i++)
      {
        Request request = (Request)requestList.get(i);
        if(request.getIsUserSynchrnonousCallback())
        {
          contains = true;
          break;
        }
      }
      
      return contains;
    }
    
    public boolean
    getContainsSyncupRequest()
    {
      final int size = requestList.getSize();
      boolean contains = false;
      
      for(int i = 0; i < size; i++)
      {
        Request request = (Request)requestList.get(i);
        if(request.getIsSyncup())
        {
          contains = true;
          break;
        }
      }
      
      return contains;
    }
    
    public void
    remove(final int index)
    {
      requestList.remove(index);
    }
    
    public void
    clear()
    {
      requestList.clear();
    }
    
    public boolean
    getIsEmpty()
    {
      return requestList.getSize() == 0;
    }
    
    public int
    getSize()
    {
      return requestList.getSize();
    }
    
    public Request
    getRequestAt(final int index)
    {
      return (Request)requestList.get(index);
    }
    
    /**
     * @return  the first request in the queue, or {@code null} if empty
     */
    public Request
    getFirstRequestIfAny()
    {
      return getIsEmpty()? null : getRequestAt(0);
    }
    
    /**
     * @return     the first user-synchronous {@code Request} in the queue, or {@code null} if none.
     */
    public Request
    getFirstUserSyncIfAny()
    {
      final int size = requestList.getSize();
      
      for(int i = 0; i < size; i++)
      {
        final Request request = (Request)requestList.get(i);
        final boolean requestIsOne = request.getIsUserSynchronous();
        if(requestIsOne)
          return request;
      }
      
      return null;
    }
    
    public Request
    getFirstOutstandingRequestIfAny()
    {
      final int size = requestList.getSize();
      
      for(int i = 0; i < size; i++)
      {
        final Request request = (Request)requestList.get(i);
        final boolean requestIsOutstanding = request.getIsOutstanding();
        if(requestIsOutstanding)
          return request;
      }
      
      return null;
    }
    
    
    public Request
    findRequestWithIdIfAny(final long requestId)
    {
      final int size = requestList.getSize();
      
      for(int i = 0; i < size; i++)
      {
        final Request request = (Request)requestList.get(i);
        if(requestId == request.getId())
          return request;
      }
      
      return null;
    }
    
    
    /**
     * Inserts the provided request at the given index.
     */
    public void
    insert(final Request request, final int index)
    {
      if(request == null)
        throw new IllegalArgumentException("Attempt to enqueue request, but no request provided.");
      requestList.insertAt(request, index);
    }
    
    
    /**
     * Removes all fulfilled requests from the queue.
     * 
     * @return Whether any requests were removed.
     */
    public boolean
    removeFulfilledRequests()
    {
      // Removal goes backwards so that the indices of requests not yet visited stay valid.
      boolean madeChange = false;
      
      //Remove backwards so that indices of unvisited requests stay valid.
      final int size = requestList.getSize();
      for(int i = size - 1; i >= 0; i--)
      {
        final Request request = (Request)requestList.get(i);
        
        if(request.getHasBeenFulfilled())
        {
          madeChange = true;
          remove(i);
        }
      }
    
      return madeChange;
    }
  }
  
  /**
   * A queued {@link RequestImpl} together with its connection lease, send time and fulfillment state.
   */
  final class Request
    implements MessageProvider
  {
    private final UaNetwork.StateSnapshot netStateWhenQueued;
    private final long timeEnqueued;
    
    private final RequestImpl uaRequest;
    
    private UaNetwork.ConnectionLease connectionLeaseIfAny = null;
    
    
    /**
     * @note       Will be '{@code -1}' until the request has been sent.
     */
    private long timeSentIfAny = -1;
    
    private boolean hasBeenFulfilled = false;
    
//Construction
    public Request(final RequestImpl uaRequest, final UaNetwork.StateSnapshot netStateWhenQueued, final long timeEnqueued)
    {
      if(uaRequest==null || netStateWhenQueued==null)
        throw new IllegalArgumentException();
      
      this.uaRequest = uaRequest;
      this.netStateWhenQueued = netStateWhenQueued;
      this.timeEnqueued = timeEnqueued;
      
      Log.trace("Created " + this + ".");
    }
    
    /**
     * @return     the unique numeric identifier of the wrapped {@code RequestImpl}.
     */
    public long
    getId()
    {
      return uaRequest.getId();
    }
    
    /**
     * @return     the Request's RequestImpl
     */
    public RequestImpl
    getUaRequest()
    {
      return uaRequest;
    }
    
    /**
     * @return     whether this {@code Request} has been assigned a lease.
     */
    public boolean
    getHasLease()
    {
      return connectionLeaseIfAny != null;
    }
    
    public boolean
    getHasBeenSent()
    {
      return timeSentIfAny>=0;
    }
    
    /**
     * @return {@code true} if {@link #fulfill(int, ConnectionResult, String)} has been called.
     */
    public boolean
    getHasBeenFulfilled()
    {
      return hasBeenFulfilled;
    }
    
    /**
     * @return     whether this request has been sent and not yet fulfilled.
     */
    public boolean
    getIsOutstanding()
    {
      return getHasBeenSent() && !hasBeenFulfilled;
    }
    
    /**
     * @return     whether this request is user-synchronous.
     */
    public boolean
    getIsUserSynchronous()
    {
      return uaRequest.getIsUserSynchronous();
    }
    
    /**
     * @return     human-readable message to display while the request is executing,
     *             or {@code null} if it's not user synchronous.
     */
    public String
    getHrMessageIfUserSync()
    {
      return uaRequest.getHrMessageIfUserSynchronous();  
    }
    
    /**
     * @return     the time when the request times out, 60s after its latest activity,
     *             -OR- {@code -1} if the request has already been fulfilled.
     *             The timeout is postponed while unprocessed messages exist for its connection.
     */
    public long
    getTimeoutTimeIfNotFulfilled(final long currentTime)
    {
      final long timeoutTimeIfNotOutstanding;
      if(hasBeenFulfilled)
      {
        timeoutTimeIfNotOutstanding = -1;
      }
      else
      {
        // The deadline runs 60s from the latest of the send time (-1 if unsent), the most recent
        // network traffic on any connection (-1 if none) and the enqueue time. For example,
        // enqueued at 1000, sent at 5000 and traffic at 8000 gives a timeout time of 68000.
        // Traffic on any connection pushes back every request's deadline.
        final long lastActivityIfAny = Math.max(timeSentIfAny, Math.max(timeOfMostRecentNetworkActivityIfAny, timeEnqueued));
        timeoutTimeIfNotOutstanding = lastActivityIfAny + 60000;
    
        // An expired, outstanding request whose connection still has unprocessed incoming messages
        // gets another 60s from now instead of timing out.
        if(timeoutTimeIfNotOutstanding <= currentTime && getIsOutstanding() && incomingQueue.hasAnyMessagesForConnection(getConnectionSeqNumIfSubmitted()))
        {
          Log.debug("Found unprocessed messages, postponing timeout of " + this + ".");
          return currentTime + 60000;
        }
      }
      
      return timeoutTimeIfNotOutstanding;
    }
    
    /**
     * @return     the sequence number of the current {@link UaNetwork.ConnectionLease} -OR- {@code -1}
     *             if no lease has been assigned.
     */
    public long
    getConnectionSeqNumIfSubmitted()
    {
      return connectionLeaseIfAny!=null? connectionLeaseIfAny.getConnectionSeqNum() : -1;
    }
    
    /**
     * @return     whether the uaRequest is a {@link SyncupRequest}.
     */
    public boolean
    getIsSyncup()
    {
      return uaRequest instanceof SyncupRequest;
    }
    
    /**
     * @return     whether the uaRequest is a user-synchronous {@link CallbackRequest}.
     */
    public boolean
    getIsUserSynchrnonousCallback()
    {
      return isCallbackRequest(uaRequest) && uaRequest.getIsUserSynchronous();
    }
    
    /**
     * @param     newNetState the current {@link UaNetwork.StateSnapshot}
     * @return    whether the request should be failed due to a network state change.
     *            Outstanding requests with unprocessed incoming messages for their connection never fail here.
     */
    public boolean
    getShouldFailDueToNetStateChange(final UaNetwork.StateSnapshot newNetState)
    {
      if(newNetState == null)
        throw new IllegalArgumentException("No state provided to evaluate request failure.");
      
      final boolean shouldFail;
      
      // An outstanding request whose connection still has unprocessed incoming messages is never
      // failed here, whatever the network state.
      if(getIsOutstanding() && incomingQueue.hasAnyMessagesForConnection(getConnectionSeqNumIfSubmitted()))
        shouldFail = false;
      else
      {
        final long requestSeqNum = netStateWhenQueued.getSeqNum();
        final long currentSeqNum = newNetState.getSeqNum();
        final int requestStateIndex = netStateWhenQueued.getState();
        final int currentStateIndex = newNetState.getState();
        
        // A sequence number that goes backwards is logged and treated as no reason to fail.
        if(requestSeqNum > currentSeqNum)
        {
          shouldFail = false;
          Log.error("Network sequence number (" + currentSeqNum + ") smaller than earlier value (" + requestSeqNum + ").");
        }
        else if (requestStateIndex == 0 || netStateWhenQueued.getIsConnectingState() || requestStateIndex == 5)
        {
          //Queued in state 0, 5 or a connecting state: fail once the network reaches state 6
          //or the sequence number has advanced.
          shouldFail = currentStateIndex == 6 || currentSeqNum > requestSeqNum;
        }
        else if(requestStateIndex == 6)
        {
          //Queued in state 6: fail after the next state 6 or once the sequence number has advanced further.
          if(currentSeqNum == requestSeqNum + 1 && currentStateIndex == 6 || currentSeqNum > requestSeqNum + 1)
            shouldFail = true;
          else
            shouldFail = false;
        }
        else
          shouldFail = true;
      }
      
      return shouldFail;
    }
    
//Overrides
    /**
     * String representation shows whether the request is outstanding, its ID and its type.
     */
    public String
    toString()
    {
      return new StringBuffer(getIsOutstanding()? "outstanding request" : "request")
                          .append(" #")
                          .append(getId())
                          .append(" (" + this.getTypeString() + ")")
                          .toString();
    }
    
//Request framework
    public void
    acceptLease(final UaNetwork.ConnectionLease newConnectionLease)
    {
      if(newConnectionLease == null)
      {
        Log.error("Attempt to assign 'null' lease to " + this + ".");
      }
      else
      {
        // A second lease replaces the first, which is released rather than kept.
        if(connectionLeaseIfAny != null)          
        {
          Log.error("Attempt to assign " + newConnectionLease + " to " + this + ", but already had one (" + connectionLeaseIfAny + ").");
          connectionLeaseIfAny.release();
        }
        
        connectionLeaseIfAny = newConnectionLease;
      }
    }
    
    /**
     * Sends this request over its connection lease.
     */
    public final void
    send(final long currentTime)
      throws Exception
    {
      Log.debug("Sending " + this + " (with UaRequest.id " + getUaRequest().getId() + ").");
      
      // The only caller sends the queue head after checking that it has a lease and has not been
      // sent, and it turns either exception into a failed fulfillment.
      if(connectionLeaseIfAny == null)
        throw new IllegalArgumentException("Attempt to send " + this + ", but no lease yet provided.");
      else if(timeSentIfAny >= 0)
        throw new Exception("Attempt to send " + this + ", but had already sent.");
      
      // The send time is set before sendMessage. If sendMessage throws, the request still counts
      // as sent, and sendingFailed does not log it as unsent.
      timeSentIfAny = currentTime;
      
      connectionLeaseIfAny.sendMessage(this);
    }
    
    public LwElement
    createMessage()
    {
      return uaRequest.createMessage();
    }
    
    public String
    getTypeString()
    {
      return uaRequest.getTypeString();
    }
    
    public void
    sendingSucceeded()
    {
      // This notification runs synchronously, like the enqueue notification.
      fireRequestStateChanged(uaRequest, 20);
    }
    
    public void
    sendingFailed(final String errorMessage)
    {
      Log.warn("Failed to send " + this + ".");
      
      if(!getHasBeenSent())
        Log.error("Sending of " + this + " failed, but request had not been sent.");
      
      final int fulfillmentCode = 2;
      fulfill(fulfillmentCode, null, errorMessage);
    }
    
    /**
     * Marks the request as fulfilled, releases its lease, disconnects if a syncup failed,
     * and notifies listeners on the event thread.
     */
    private void
    fulfill(final int fulfillmentCode, final ConnectionResult connectionResultIfAny, final String nonConnectionResultErrorMessageIfAny)
    {
      // The connection result's message is used only when that result reports an error. Otherwise
      // the caller's message, possibly null, is used.
      final String errorMessageIfAny = connectionResultIfAny==null || !connectionResultIfAny.getIsError()?
                                            nonConnectionResultErrorMessageIfAny : connectionResultIfAny.getErrorMessage();
      
      final String fulFillmentCodeMessage = RequestConstants.getFulfillmentModeName(fulfillmentCode);
      Log.debug(new StringBuffer()
          .append("Fulfilling (").append(fulFillmentCodeMessage).append(") ")
          .append(this).append(errorMessageIfAny != null? ": " + errorMessageIfAny : ".").toString());
      hasBeenFulfilled = true;
      
      
      if(connectionLeaseIfAny != null)
      {
        connectionLeaseIfAny.release();
        // A syncup fulfilled with any error message disconnects its leased connection. Other
        // request types only release their lease. The lease field is still set here, so its
        // sequence number remains available after release.
        if(getIsSyncup() && errorMessageIfAny != null)
        {
          network.startDisconnect(errorMessageIfAny, connectionLeaseIfAny.getConnectionSeqNum(), null);
        }
      }
      
      
      final String hrMessageIfAny = errorMessageIfAny!=null? "Unable to complete request. " + errorMessageIfAny : null;
      
      Log.trace("Notifying request listeners.");
      // Listeners are notified later on the event thread, so fulfill can be called mid-pass
      // without running listener code inside the queue scan. A listener exception is logged and
      // not propagated, and it ends the loop over the remaining listeners for this request.
      final Runnable runnable =
        new Runnable(){
          public void run(){
            try
            {
              fireRequestFulfilled(getUaRequest(), fulfillmentCode, hrMessageIfAny, connectionResultIfAny);
            }
            catch(Throwable t){
              Log.error("Request manager listener threw exception", t);
            }
          }
        };
        eventThreadManager.invokeLater(runnable, "Notification: Fulfilled " + this);
    }
  }
  
  final class UaModelStateTransitionImpl implements UaModelStateTransition
  {
    private final WlArrayList /*Listener*/ listenerList = new WlArrayList(3);
    
    //set when a user-synchronous callback succeeds; reset when transition done is fired.
    private boolean hasPerformedSuccessfulCallback;
    
    public UaModelStateTransitionImpl()
    {
      //nothing
    }
    
    //Query
    /**
     * @return  whether the request queue contains any user-synchronous requests.
     */
    public boolean
    isInTransition()
    { 
      // This is derived from the queue each time rather than stored. It stays true while any
      // user-synchronous request, sent or not, remains queued.
      return hasAnyUserSynchronousRequest();
    }
    
    
    /**
     * Adds the provided listener; listeners are notified in the order they were added.
     */
    public void
    addListener(final UaModelStateTransition.Listener listener)
    {
      listenerList.add(listener);
    }
    
    //Change & fire
    private void
    setHasPerformedSuccessfulCallback()
    {
      this.hasPerformedSuccessfulCallback = true;
    }
    
    /**
     * Resets the callback flag and notifies listeners on the event thread.
     */
    private void
    fireTransitionDone()
    {
      //Capture this from the thread in-context.
      final boolean hasPerformedCallbackThisTime = hasPerformedSuccessfulCallback;  
      
      Log.debug("Firing transition done" + (hasPerformedCallbackThisTime? " after callback." : "."));
      hasPerformedSuccessfulCallback = false;
      
      eventThreadManager.invokeLater(new Runnable(){
        public void
        run()
        {
          notifyListeners(hasPerformedCallbackThisTime);
        }
      },
      "Transition completion");
    }
    
    private void
    notifyListeners(final boolean performedCallbackSnapshot)
    {
      for(int i = 0; i < listenerList.getSize(); i++)
      {
        final UaModelStateTransition.Listener listener = (UaModelStateTransition.Listener)listenerList.get(i);
        
        listener.transitionCompleted(performedCallbackSnapshot);
      }  
    }
  }
  
  final class SyncStateImpl implements UaSyncState
  {
    private final WlArrayList /*Listener*/ listeners = new WlArrayList(5);
    
    public SyncStateImpl()
    {
      //nothing
    }
    
    public void
    addListener(Listener listener)
    {
      listeners.add(listener);
    }

    /**
     * Notifies listeners asynchronously on the event thread that a sync has started.
     */
    public void
    fireSyncStarted()
    {
      eventThreadManager.invokeLater(new Runnable()
        {
          public void
          run()
          {
            fireSyncStartedInternal();
          }
        },
        "Sync started");
    }

    /**
     * Notifies listeners asynchronously on the event thread that a sync has completed.
     */
    public void
    fireSyncCompleted()
    {
      eventThreadManager.invokeLater(new Runnable()
        {
          public void
          run()
          {
            fireSyncCompletedInternal();
          }
        },
        "Sync completed");
    }
    
    private void
    fireSyncCompletedInternal()
    {
      int numListeners = listeners.getSize();
      for(int i = 0; i < numListeners; i++)
      {
        Listener listener = (Listener)listeners.get(i);
        listener.handleSyncComplete();
      }
    }
    
    private void
    fireSyncStartedInternal()
    {
      int numListeners = listeners.getSize();
      for(int i = 0; i < numListeners; i++)
      {
        Listener listener = (Listener)listeners.get(i);
        listener.handleSyncStarted();
      }
    }
  }
  
  private final class NetworkListener implements UaNetwork.Listener
  {            
    public void
    messageContentSentOrReceived(final long connectionSeqNum)
    {
      // A negative clock is clamped to 0 so that -1 keeps meaning "no activity yet".
      timeOfMostRecentNetworkActivityIfAny = System.currentTimeMillis();
      if(timeOfMostRecentNetworkActivityIfAny < 0)
        timeOfMostRecentNetworkActivityIfAny = 0;
    }
    
    /**
     * Processes the request queue whenever the network state changes.
     */
    public void
    stateChanged(final UaNetwork.StateSnapshot oldState, final ConnectionResult connectionResult)
    {
      if(Log.getIsTraceEnabled())
        Log.trace("Network state changed from " + oldState.getStateName() +
                        (connectionResult==null? "" :  "(" + connectionResult.toString() + ")") );
      
      // The connection result is passed on so that requests failed by this change can report it.
      new ProcessComputation(connectionResult, null); 
    }
  }
  
  private final class RequestTimeoutRunnable implements Runnable
  {
    public void
    run()
    {
      // The field is cleared before processing so that the pass can schedule a new check.
      timeoutTaskIfScheduled = null;
      process();
    }
  }
  
  private final class UserSyncOp extends UserSynchronousOperation.WithMutableMessage
  {
    private final UserSynchronousOperationSet userSyncOpSet;
    private String syncOpDisplayMessageIfInSet = null;
    
    public UserSyncOp(final UserSynchronousOperationSet userSyncOpSet)
    {
      if(userSyncOpSet == null)
        throw new IllegalArgumentException();
      this.userSyncOpSet = userSyncOpSet;
    }
   
    public String
    getDisplayMessage()
    {
      // "Working" is shown while no message is set.
      return syncOpDisplayMessageIfInSet!=null? syncOpDisplayMessageIfInSet : "Working";
    }
    
    private void
    setIsInSyncOpSet(final String newMessageIfAny)
    {
      final String previousMessage = syncOpDisplayMessageIfInSet;
      syncOpDisplayMessageIfInSet = newMessageIfAny;
      
      // Moving from null to a message adds the operation to the set, and moving from a message to
      // null removes it. A change of text while staying in the set only fires a message change.
      if(previousMessage == null && newMessageIfAny != null)
        userSyncOpSet.add(this);
      else if(previousMessage != null && newMessageIfAny == null)
        userSyncOpSet.remove(this);
      else if(!ObjectUtil.refEquals(newMessageIfAny, previousMessage))
        fireMessageChanged();
    }
  }
  
}
