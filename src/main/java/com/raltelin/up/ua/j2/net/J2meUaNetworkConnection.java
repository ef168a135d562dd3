package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.net.AbstractUaNetworkConnection;
import com.raltelin.up.ua.common.net.UaNetwork;
import com.raltelin.up.ua.common.outgoing.MessageProvider;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.WlMeteredProgressListener;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.J2meTimer;
import com.raltelin.util.j2me.collections.J2meLinkedList;

/** Connection to the dispatcher that sends and receives messages
 * on separate threads.  State values: 0 = "Disconnected",
 * 1 = not started, 2 = "Connecting", 3 = "Authenticating",
 * 4 = "Initializing", 5 = "Connected", 6 = "Disconnecting". */
public final class J2meUaNetworkConnection extends AbstractUaNetworkConnection {

	/**
	 * How long we wait before sending a test message to make
	 * sure the connection is still alive.
	 */
	private static final long TIME_BETWEEN_KEEP_ALIVES = 20000;

	/**
	 * Time without activity after which the connection times out,
	 * unless a lease extends beyond it.
	 */
	private static final long INACTIVITY_TIMEOUT = 45000;

	/**
	 * Default length of a lease, in milliseconds.
	 */
	private static final long LEASE_DURATION__DEFAULT = 5 * 60 * 1000;

	/**
	 * The shortest lease granted when a minimum duration is requested, in milliseconds.
	 */
	private static final long LEASE_DURATION__MINIMUM = 60 * 1000;

	/**
	 * Shared amount of time we add to the time
	 * we might need to wait for an event (before rechecking).
	 */
	private static final long WAIT_MARGIN = 100;
	
	///////////////////////////////////////////////////////////////////////////
	// Instance variables
	
	private final Object synchObj = new Object();
	
	private final Configuration config;

	/**
	 * Requests to send messages to the server.  Managed using the
	 * <code>synchObj</code> lock.
	 */
	private final J2meLinkedList outgoingMessageProviderList = new J2meLinkedList();

	/**
	 * Managed using the <code>synchObj</code> lock.
	 */
	private int state = 1;

	/**
	 * Managed using the <code>synchObj</code> lock.
	 */
	private J2meUaNetTransport transportIfHaveAuthenticated = null;

	/**
	 * Managed using the <code>synchObj</code> lock.
	 */
	private boolean haveStartedSendThread = false;

	/**
	 * Managed using the synchObj lock.
	 */
	private boolean haveStartedReceiveThread = false;

	/**
	 * Managed using the <code>synchObj</code> lock.
	 */
	private boolean haveTerminatedSendThread = false;

	/**
	 * Managed using the synchObj lock.
	 */
	private boolean haveTerminatedReceiveThread = false;

	/**
	 * Managed using the <code>synchObj</code> lock.  Updated only while in
	 * the "Connected" or "Initializing" states.
	 */
	private int activeLeaseCount = 0;

	/**
	 * Managed using the <code>synchObj</code> lock.
	 */
	private long maxLeaseExpirationTimeIfAny = -1;

	/**
	 * This is an absolute time in milliseconds, or -1 if not set. It is managed using the synchObj
	 * lock and is only changed in "Initializing" or "Connected".
	 */
	private long inactivityTimeoutTimeIfAny = -1;

	private final J2meUaNetTransport.Factory transportFactory;

	private final J2meLogger logger;

	private final TimeoutManager timeoutManager;

	private final WlMeteredProgressListener readProgressListener;

	public J2meUaNetworkConnection(UaNetwork.ConnectionContainer network,
			J2meUaNetTransport.Factory transportFactory, J2meTimer timer, Configuration config) {
		super(network);

		if (timer == null || config == null || transportFactory == null) throw new IllegalArgumentException();

		this.config = config;
		this.transportFactory = transportFactory;
		this.logger = network.getLog();

		this.timeoutManager = new TimeoutManager(timer);

		this.readProgressListener = new WlMeteredProgressListener() {
			public void progressMade(float percentRemaining) {
				// Read progress counts as activity, so a long incoming message does not trip the
				// inactivity timeout.
				recordActivity(false);

				pushForwardInactivityTimeoutTime(INACTIVITY_TIMEOUT);
			}
		};
	}

	public int getStateSnapshot() {
		return state;
	}

	public void start() {
		int priorState;
		synchronized (synchObj) {
			// Only start from the not-started state:
			if (state != 1) return;

			priorState = state;
			setStateAndNotifyAll(2);
		}
		logDebug("Entered \"Connecting (to Dispatcher)\" state.");
		notifyStateChanged(priorState);

		// Start connecting.

		Runnable connectRunnable = new Runnable() {
			public void run() {
				try {
					logDebug("Start connecting.");
					
					connect();
				}
				catch (Throwable t) {
					logError("Exception connecting.", t);
				}
				finally {
					logDebug("Done connecting.");
				}
			}
		};
		// Connecting blocks, so it runs on its own thread and start returns at once.
		new Thread(connectRunnable, "Connecting").start();
	}

	public UaNetwork.ResponseToLeaseRequest processLeaseGrantRequest(final long connectionSeqNum, long minimumLeaseDurationIfAny) {
		// Send response.

		long now = System.currentTimeMillis();

		long leaseDuration;
		if (minimumLeaseDurationIfAny > 0) {
			// A requested duration is raised to at least one minute, so 30000 becomes 60000. Zero
			// or a negative value means the default of five minutes.
			leaseDuration = Math.max(minimumLeaseDurationIfAny, LEASE_DURATION__MINIMUM);
		}
		else {
			leaseDuration = LEASE_DURATION__DEFAULT;
		}

		int stateIndex;
		boolean haveGrantedLease;
		synchronized (synchObj) {
			// Get state info (only "Initializing" or "Connected" allow leases):
			stateIndex = state;
			boolean isEligibleForLease = stateIndex == 5 
							|| stateIndex == 4;
			haveGrantedLease = isEligibleForLease;

			// Record the granted lease:
			if (isEligibleForLease) {
				activeLeaseCount++;
				// The expiration only moves later, so a shorter new lease never cuts an earlier,
				// longer one.
				maxLeaseExpirationTimeIfAny = Math.max(maxLeaseExpirationTimeIfAny, now + leaseDuration);
			}
		}

		// Log and notify timeout manager.

		UaNetwork.ResponseToLeaseRequest response;
		try {
			UaNetwork.StateSnapshot stateSnapshot = new UaNetwork.StateSnapshot(connectionSeqNum, stateIndex);

			if (haveGrantedLease) {
				logTrace("Granted connection lease.");
				timeoutManager.updateTimeout(now);
			}
			else {
				logTrace("Denied connection lease (" + stateSnapshot.getStateName() + ").");
			}

			// Return result:
			UaNetwork.ConnectionLease lease = (haveGrantedLease) ? new LeaseImpl(connectionSeqNum) : null;
			response = new UaNetwork.ResponseToLeaseRequest(lease, stateSnapshot);
		}
		catch (Throwable t) {
			handleFatalError("Exception trying to create lease.", t);
			// After a failure the caller is given no lease, and the reported state is
			// "Disconnecting".
			response = new UaNetwork.ResponseToLeaseRequest(null, new UaNetwork.StateSnapshot(connectionSeqNum, 6));
		}

		return response;
	}

	public void startDisconnect(String messageIfError) {
		String logMessage = (messageIfError != null) ? messageIfError : "No error message";
		logDebug("Starting disconnect (Message: \"" + logMessage + "\")");

		// Skip if already disconnecting or already disconnected.

		int priorState;
		int finalState;

		boolean wasInitializingOrConnected = false;

		synchronized (this.synchObj) {
			if (this.state == 0
					|| this.state == 6)
			{
				return;
			}

			// Record state:
			priorState = this.state;
			wasInitializingOrConnected = this.state == 4
					|| this.state == 5;

			// Set state:
			if (state == 1) {
				// Not started yet, so there is nothing to clean up.
				setStateAndNotifyAll(0);
			}
			else {
				// We need to cleanup.  Enter disconnecting state.
				setStateAndNotifyAll(6);
			}

			// Record new state:
			finalState = this.state;
		}

		logDebug("Entered \"" + getStateName(finalState) + "\" state.");
		notifyStateChanged(priorState, messageIfError);

		// Start a thread to disconnect asynchronously if necessary:
		if (wasInitializingOrConnected) {
			logTrace("Starting runnable to close connections.");
			startRunnableToDisconnectAfterHaveAuthenticated();
		}
	}

	/**
	 * Connects the transport and, once authenticated, starts
	 * sending and receiving.
	 */
	private void connect() {
		// Do an initial test of network availability:
		if (!Platform.getInstance().getDevice().getHasNetworkCoverage()) {
			this.disconnectAbruptly(ConnectionResult.error(9));
			return;
		}

		// Try to connect.

		J2meUaNetTransport transport = this.transportFactory.create(config, readProgressListener, this.logger);
		J2meUaNetTransport.ConnectProgressCallback connectResultCallback = new J2meUaNetTransport.ConnectProgressCallback() {
			public boolean enteredAuthenticatingState() {
				return transitionToAuthenticatingOrDisconnect();
			}
		};

		try {
			transport.connect(connectResultCallback);
		}
		catch (ConnectionResult.ResultException ex) {
			disconnectAbruptly(ex.getResult());
			return;
		}
		catch (Exception e) {
			disconnectAbruptly(ConnectionResult.error("Unexpected failure.", e));
			return;
		}

		// Transition to initializing state or skip the state if disconnecting already.

		if (transitionToInitializingIfAuthenticating(transport)) {
			try {
				startSenderAndReceiverThreads();
			}
			catch (Throwable t) {
				// If the threads could not be started, no inactivity timeout is set.
				this.handleFatalError("Unable to start sending and receiving", t);
				return;
			}

			// Set first timeout:
			pushForwardInactivityTimeoutTime(INACTIVITY_TIMEOUT);
		}
	}

	private boolean transitionToAuthenticatingOrDisconnect() {
		boolean stateChanged = true;
		String errorMessageIfAny = null;
		
		int priorState;
		boolean transitionedToAuthenticating = false;
		synchronized (this.synchObj) {
			// Record state:
			priorState = state;

			// Skip authenticating unless we're still connecting:
			transitionedToAuthenticating = priorState == 2;
			// The return value tells the transport whether to go on. If a disconnect started while
			// connecting, nothing has been authenticated yet, so the state goes straight to
			// "Disconnected".
			if (transitionedToAuthenticating) {
				setStateAndNotifyAll(3);
			}
			else {
				setStateAndNotifyAll(0);

				errorMessageIfAny = "Disconnected while connecting.";
			}

			// Record new state:
			stateChanged = state != priorState;
		}

		// Notify:
		logDebug((errorMessageIfAny != null) ? ("Entered \"Disconnected\" state with message: \"" + errorMessageIfAny + "\".")
				: "Entered \"Authenticating\" state.");
		if (stateChanged) {
			notifyStateChanged(priorState, errorMessageIfAny);
		}

		return transitionedToAuthenticating;
	}

	private boolean transitionToInitializingIfAuthenticating(J2meUaNetTransport transport) {
		boolean stateChanged;
		int finalState;
		int priorState;
		boolean shouldRunDisconnectRunnable;
		synchronized (this.synchObj) {
			// Record state:
			priorState = this.state;

			// Start disconnecting asynchronously, if necessary:
			shouldRunDisconnectRunnable = this.state == 6;

			// Record the transport:
			this.transportIfHaveAuthenticated = transport;

			// Set state to initializing if we're still authenticating:
			if (this.state == 3) {
				setStateAndNotifyAll(4);
			}

			// Record final state:
			finalState = this.state;
			stateChanged = finalState != priorState;
		}

		// Log state change:
		logDebug((stateChanged) ? "Entered \"Initializing\" (a.k.a. \"Refreshing\") state."
				: "Stayed in \"" + getStateName(finalState) + "\" state rather than enter \"Initializing\".");
		if (stateChanged) {
			notifyStateChanged(priorState);
		}

		// Start disconnect handler if necessary:
		if (shouldRunDisconnectRunnable) {
			logDebug("Finished authentication but disconnection had been initiated during authentication; starting disconnect runnable.");
			startRunnableToDisconnectAfterHaveAuthenticated();
		}

		return stateChanged;
	}

	private void startSenderAndReceiverThreads() {
		Runnable senderProc = new Runnable() {
			public void run() {
				sendMessagesUntilDisconnect();
			}
		};
		Runnable receiverProc = new Runnable() {
			public void run() {
				receiveMessagesUntilDisconnect();
			}
		};

		// Start sender:
		new Thread(senderProc, "Connection (" + this.getConnectionSeqNumIfStarted() + ") Sender").start();
		
		// Start receiver:
		new Thread(receiverProc, "Connection (" + this.getConnectionSeqNumIfStarted() + ") Receiver").start();
	}

	private void startRunnableToDisconnectAfterHaveAuthenticated() {
		Runnable closeStreamsProc = new Runnable() {
			public void run() {
				try {
					logDebug("Starting closure of connection.");
					// The field is always set before the state reaches "Initializing", and this
					// runnable is started only after that point.
					transportIfHaveAuthenticated.close();
				}
				catch (Throwable t) {
					logError("Exception closing transport.", t);
				}
				finally {
					logInfo("Done closing connection.");
				}
			}
		};
		
		new Thread(closeStreamsProc, "Close Transport Connection (" + this.getConnectionSeqNumIfStarted() + ")").start();
	}

	/**
	 * IMPORTANT: Note that caller should hold <code>synchObj</code>
	 *		  lock.
	 */
	private void setStateAndNotifyAll(int newState) {
		this.state = newState;
		// This wakes the sender if it is waiting for messages, so it sees the new state.
		this.synchObj.notifyAll();
	}

	private void sendMessagesUntilDisconnect() {
		logDebug("Starting to send messages (until disconnect).");

		// Active until the sender is marked as terminated:

		long now = System.currentTimeMillis();
		long timeOfMostRecentKeepAliveOrStart = now;
		while (!this.haveTerminatedSendThread) {
			// Only keep-alives reset this clock, not ordinary messages. For example, if the last
			// keep-alive was 15000 ms ago, the wait is 5000 ms. The result is never negative.
			long timeUntilKeepAlive = Math.max(0, timeOfMostRecentKeepAliveOrStart + TIME_BETWEEN_KEEP_ALIVES - now);

			try {
				// Process outgoing message:

				boolean didKeepAlive;
				try {
					didKeepAlive = processOutgoingMessageOrWaitOrDisconnect(timeUntilKeepAlive);
					now = System.currentTimeMillis();

					if (didKeepAlive) {
						timeOfMostRecentKeepAliveOrStart = now;
					}
				}
				catch (Exception e) {
					this.handleFatalErrorIfNotDisconnecting("processing outgoing messages", e);
				}
			}
			catch (Throwable t) {
				this.handleFatalError("Exception processing outgoing message.", t);
			}
		}

		// Notify failure for any message providers in queue:

		MessageProvider[] messageProviders;
		synchronized (this.synchObj) {
			// Providers still queued are taken under the lock, but they are told of the failure
			// outside it.
			messageProviders = (MessageProvider[]) this.outgoingMessageProviderList.toArray(new MessageProvider[this.outgoingMessageProviderList.getSize()]);
			this.outgoingMessageProviderList.clear();
		}
		for (int i = 0; i < messageProviders.length; i++) {
			this.notifyMessageProviderOfFailure(messageProviders[i], "Connection to server was closed (2).");
		}

		logDebug("Stopped sending of messages.");
	}

	private boolean processOutgoingMessageOrWaitOrDisconnect(long timeUntilKeepAlive) throws Exception {
		boolean doSendKeepAlive = false;

		// Wait for and/or get outgoing message:

		boolean stateChanged;
		int priorState;
		MessageProvider messageProviderIfAny = null;
		synchronized (synchObj) {
			priorState = state;

			// Note sending started:
			if (!this.haveStartedSendThread)
				this.haveStartedSendThread = true;

			// Record as dead (i.e. stopped) when disconnecting or disconnected:
			if (state == 0 || state == 6) {
				// This marks the sender as stopped only once. The notify wakes anyone waiting on
				// the state, and the helper below may complete the move to "Disconnected".
				if (!haveTerminatedSendThread) {
					haveTerminatedSendThread = true;
					synchObj.notifyAll();
				}
				disconnectIfSenderAndReceiverNotRunning();
			}

			stateChanged = state != priorState;

			// Once marked stopped, the sender neither takes messages nor waits, so the loop in the
			// caller ends.
			if (!haveTerminatedSendThread) {
				// Send any enqueued message:

				if (!outgoingMessageProviderList.getIsEmpty()) {
					messageProviderIfAny = (MessageProvider)outgoingMessageProviderList.removeFirst();
				}
				else if (timeUntilKeepAlive <= 0) {
					doSendKeepAlive = true;
				}
				else {
					// Wait for message;
					if (timeUntilKeepAlive > 0)
						synchObj.wait(WAIT_MARGIN + timeUntilKeepAlive);
				}
			}
		}

		// Note state change:
		if (stateChanged) {
			logDebug("Entered \"Disconnected\" state (while sending).");
			notifyStateChanged(priorState);
		}

		// Send keep-alive:
		if (doSendKeepAlive) {
			// A null provider means a keep-alive. It records no activity and does not extend the
			// inactivity timeout.
			sendMessage(null); 
		}

		// Send message:
		if (messageProviderIfAny != null) {
			sendMessage(messageProviderIfAny);
		}

		return doSendKeepAlive;
	}

	private void sendMessage(MessageProvider messageProviderIfAny) throws Exception {
		try {
			// Construct message:

			String messageString = createMessageFromProviderIfPossible(messageProviderIfAny);
			
			// Send message:

			this.transportIfHaveAuthenticated.sendMessage(messageString);

			// Record that the message was actually sent at this point:

			if (messageProviderIfAny != null) {
				// Note activity:
				recordActivity(true);

				// Extend later timeouts:
				pushForwardInactivityTimeoutTime(INACTIVITY_TIMEOUT);

				// Notify message provider of success:
				this.notifyMessageProviderOfSuccess(messageProviderIfAny);
			}
		}
		catch (Exception e) {
			String s = (messageProviderIfAny != null) ? messageProviderIfAny.getTypeString() : "Keep-alive";
			String mesg = "Unable to send message (" + s + ").";

			Log.error(mesg, e);

			// The provider is told of the failure before the exception goes on to the sender loop,
			// which then handles it as a fatal error.
			if (messageProviderIfAny != null) {
				this.notifyMessageProviderOfFailure(messageProviderIfAny, mesg);
			}

			// Rethrow:
			throw e;
		}
	}

	private void receiveMessagesUntilDisconnect() {
		logDebug("Starting to receive messages (until disconnect).");

		// Read messages until the receiver is marked as terminated:
		while (!this.haveTerminatedReceiveThread) {
			try {
				try {
					processIncomingMessageOrDisconnect();
				}
				catch (Exception e) {
					this.handleFatalErrorIfNotDisconnecting("processing incoming messages", e);
				}
			}
			catch (Throwable t) {
				this.handleFatalError("Exception processing incoming message.", t);
			}
		}

		logDebug("Stopped reception of messages.");
	}

	private void processIncomingMessageOrDisconnect() throws Exception {
		// Disconnect if necessary:

		boolean stateChanged;
		int priorState;
		synchronized (synchObj) {
			priorState = state;

			// Record listening as started:
			if (!this.haveStartedReceiveThread)
				this.haveStartedReceiveThread = true;

			// Record as dead (i.e. stopped) when disconnecting or disconnected:
			if (state == 0 || state == 6) {
				if (!haveTerminatedReceiveThread) {
					haveTerminatedReceiveThread = true;
					synchObj.notifyAll();
				}
				disconnectIfSenderAndReceiverNotRunning();
			}

			stateChanged = state != priorState;
		}

		// Note state change:
		if (stateChanged) {
			logDebug("Entered \"Disconnected\" state (while receiving).");
			notifyStateChanged(priorState);
		}

		// Get the incoming message:
		
		if (!haveTerminatedReceiveThread) {
			Document doc = this.transportIfHaveAuthenticated.readMessageIfAnyOrBlock();
			if (doc != null) {
				getNetwork().enqueueIncomingMessage(doc);
			}
		}
	}

	private void disconnectIfSenderAndReceiverNotRunning() {
		// Disconnect if we've been told to disconnect and neither
		// the sender nor the receiver is still running:

		if (state == 6 && (!haveStartedReceiveThread || haveTerminatedReceiveThread)
				&& (!haveStartedSendThread || haveTerminatedSendThread))
		{
			this.setStateAndNotifyAll(0);
		}
	}

	private void pushForwardInactivityTimeoutTime(long additionalTime) {
		// Note potential timeout in the future:

		long now = System.currentTimeMillis();
		long laterTime = now + additionalTime;
		boolean updateNeeded;
		synchronized (this.synchObj) {
			// Skip unless initializing or connected:
			if (this.state != 4 && this.state != 5)
				return;

			// Update as necessary:
			updateNeeded = inactivityTimeoutTimeIfAny < 0 || inactivityTimeoutTimeIfAny < laterTime;
			if (updateNeeded)
				inactivityTimeoutTimeIfAny = laterTime;
		}

		// Restart timer as necessary:
		if (updateNeeded) {
			this.timeoutManager.updateTimeout(now);
		}
	}

	/**
	 * Returns amount of time until an inactivity or lease
	 * timeout expires, or -1 if no timeout needs to be set.
	 */
	private long computeTimeUntilTimeoutIfAny(long now, boolean startDisconnectIfTimeout) {
		// Compute time of next timeout:

		long timeUntilInactivityTimeoutIfAny;
		boolean haveLeasesSnapshot;
		long timeUntilFirstLeaseExpiresIfAny;
		synchronized (synchObj) {
			// Skip if there's no need to set a timeout:
			if (state != 4 && state != 5)
				return -1;

			// Compute time from expiration of inactivity timeout
			// if we are using one:
			timeUntilInactivityTimeoutIfAny = (inactivityTimeoutTimeIfAny < 0) ? -1 : Math.max(0, inactivityTimeoutTimeIfAny - now);

			// Record if there are active leases:
			haveLeasesSnapshot = this.activeLeaseCount > 0;

			// Compute time until lease expiration if there are leases:
			timeUntilFirstLeaseExpiresIfAny = -1;
			// The lease time is checked only while some lease is unreleased. The stored expiration
			// only ever grows, so it is the latest grant, not the first.
			if (haveLeasesSnapshot && maxLeaseExpirationTimeIfAny >= 0) {
				timeUntilFirstLeaseExpiresIfAny = Math.max(0, maxLeaseExpirationTimeIfAny - now);
			}
		}

		// Log expiration:
		
		if (timeUntilFirstLeaseExpiresIfAny == 0 && haveLeasesSnapshot) {
			this.logWarn("Have expired connection leases.");
		}

		// Use the later of the timeouts and report:

		long timeUntilTimeoutIfAny = Math.max(timeUntilInactivityTimeoutIfAny, timeUntilFirstLeaseExpiresIfAny);

		if (timeUntilTimeoutIfAny == 0 && startDisconnectIfTimeout) {
			logDebug("Starting disconnect after timeout.");
			startDisconnect(null);
		}

		return timeUntilTimeoutIfAny;
	}

	private void handleFatalErrorIfNotDisconnecting(String action, Throwable throwable) {
		// Log and start disconnecting if necessary:

		boolean wasDisconnecting;
		synchronized (this.synchObj) {
			wasDisconnecting = this.state == 6;
		}

		// Send and receive failures are expected once the transport is being closed, so they are
		// only logged at debug level.
		if (wasDisconnecting) {
			logDebug("Expected exception while \"Disconnecting\" (" + action + ").", throwable);
		}
		else {
			this.handleFatalError("Exception while " + action + ".", throwable);
		}
	}

	private void handleFatalError(String mesg, Throwable e) {
		// Log and disconnect:

		if (e != null) {
			this.logError(mesg, e);
		}
		else {
			this.logError(mesg);
		}

		this.startDisconnect(mesg);
	}

	private void disconnectAbruptly(ConnectionResult result) {
		// Skip if already disconnected:

		int priorState;

		synchronized (this.synchObj) {
			// Unlike startDisconnect, this goes straight to "Disconnected" even from
			// "Disconnecting".
			if (this.state == 0) return;

			// Record state:
			priorState = this.state;

			// Set state:
			this.setStateAndNotifyAll(0);
		}

		// Notify:

		Log.warn("Abruptly entered \"Disconnected\" state: " + result);
		this.notifyStateChangedDisconnectedAbruptly(priorState, result);
	}

	public static interface Configuration extends J2meUaNetTransport.Configuration {
	}

	//###########################################################################
	// LeaseImpl class

	/**
	 * Implements and manages a lease.
	 */
	private final class LeaseImpl extends UaNetwork.ConnectionLease {

		private boolean haveReleased = false;

		private LeaseImpl(long connectionSeqNum) {
			super(connectionSeqNum);
		}

		public void sendMessage(MessageProvider messageProvider) throws Exception {
			if (messageProvider == null)
				throw new IllegalArgumentException("Attempt to send message, but no message provided.");

			// Queue message if initializing or connected:

			boolean didEnqueue;
			synchronized (synchObj) {
				didEnqueue = state == 5
						|| state == 4;
				// Messages are queued only in "Initializing" or "Connected". Otherwise the
				// provider gets a failure right away.
				if (didEnqueue) {
					outgoingMessageProviderList.addLast(messageProvider);
					synchObj.notifyAll();
				}
			}

			// Log result:

			logDebug((didEnqueue) ? ("Enqueued message provider (" + messageProvider.getTypeString() + ").")
					: "Unable to send message (" + messageProvider.getTypeString() + "): connection was not initializing or connected.");

			// Notify the message provider of failure immediately:

			if (!didEnqueue) {
				notifyMessageProviderOfFailure(messageProvider, "Connection to server was closed (1).");
			}
		}

		public void release() {
			// Decrement number of leases and possibly cleanup state:

			int priorState;
			boolean stateChanged;
			synchronized (synchObj) {
				// Allow release to be called multiple times:
				if (haveReleased) return;
				// This is set before the state check, so a release during disconnect still counts
				// and a second call does nothing. In that case the lease count is left unchanged.
				haveReleased = true;

				// Skip if we're disconnecting or disconnected:
				if (state == 6
					|| state == 0)
				{
					return;
				}

				// Record prior state:
				priorState = state;

				// Decrement lease count:
				activeLeaseCount--;

				// Move to connected state if we're in the process of initializing:
				if (state == 4) {
					setStateAndNotifyAll(5);
				}

				// Record new state:
				stateChanged = state != priorState;
			}

			// Log:
			logDebug("Released lease" + ((stateChanged) ? " and entered \"Connected\" state." : "."));

			// Push forward timeout task:
			timeoutManager.updateTimeout(System.currentTimeMillis());

			// Inform state changed listeners:
			if (stateChanged) {
				notifyStateChanged(priorState);
			}
		}

	}

	//###########################################################################
	// TimeoutManager class

	private final class TimeoutManager implements Runnable {

		private final J2meTimer timer;
		private J2meTimer.Task timerTaskIfAny = null;
		private boolean updatingTimeout = false;

		private TimeoutManager(J2meTimer timer) {
			if (timer == null) throw new IllegalArgumentException();

			this.timer = timer;
		}

		public void updateTimeout(long now) {
			synchronized (this) {
				// A call that finds another update in progress returns at once without
				// rescheduling. The flag also keeps timerTaskIfAny to one updater at a time.
				if (this.updatingTimeout) return;
				this.updatingTimeout = true;
			}

			try {
				// Cancel old timer:
				if (timerTaskIfAny != null) {
					timerTaskIfAny.cancelIfNotAlreadyRun();
					timerTaskIfAny = null;
				}

				// Start a new timer as necessary:
				long timeUntilTimeoutIfAny = computeTimeUntilTimeoutIfAny(now, true);
				// Zero means a disconnect has just been started, and -1 means no timeout applies,
				// so neither schedules a task.
				if (timeUntilTimeoutIfAny > 0) {
					timerTaskIfAny = this.timer.scheduleTask(this, "Connection Timout Check", timeUntilTimeoutIfAny);
				}
			}
			finally {
				synchronized (this) {
					this.updatingTimeout = false;
				}
			}
		}

		public void run() {
			this.updateTimeout(System.currentTimeMillis());
		}

	}

}
