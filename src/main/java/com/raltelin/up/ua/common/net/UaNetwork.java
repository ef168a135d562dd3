/*
 * Coordinates one network connection at a time, numbering each connection with a sequence number
 * and exposing a combined state built from the connection's own state and the network's shutdown
 * flags. Callers ask grantConnectionLeaseOrConnect for a lease; when no lease is available it
 * creates a connection through the factory and installs and starts it, or queues it to start once
 * the current one finishes disconnecting. Connections report back through their
 * ConnectionContainer, whose state-change calls reach notifyStateChanged, which queues listener
 * notifications and then runs checkWhetherConnectionDisconnected. That check retires the
 * disconnected connection, bumps the sequence number, swaps in any pending connection, finishes a
 * requested shutdown and fires disconnect and shutdown completion listeners. All mutable fields
 * are guarded by synchObj, and calls into connections and listeners are made with the lock
 * released.
 */
package com.raltelin.up.ua.common.net;

import com.raltelin.up.ua.common.incoming.IncomingMessage;
import com.raltelin.up.ua.common.outgoing.MessageProvider;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Every listener callback goes through notificationRunnableQueue rather than running on the
 * caller's thread, so a caller holding its own locks is never re-entered by a notification.
 */
public final class UaNetwork {

	/**
	 * Bounds for the valid state indexes; StateSnapshot rejects anything outside 0..7.
	 */
	private static final int STATE_INDEX__MIN = 0;
	
	private static final int STATE_INDEX__MAX = 7;

	/**
	 * States 1..4 count as connecting; while the reported state is one of these,
	 * grantConnectionLeaseOrConnect will not create another connection.
	 */
	private static final int STATE_INDEX__CONNECTING__MIN = 1;

	private static final int STATE_INDEX__CONNECTING__MAX = 4;
	
	/**
	 * Indexed by the STATE__ constants below, so the order of names must match their values.
	 */
	private static final String[] STATE_NAMES = {
		"Disconnected",
		"Setting Up",
		"Connecting",
		"Authenticating",
		"Refreshing",
		"Connected",
		"Disconnecting",
		"Shut Down"
	};
	
	public static final int STATE__DISCONNECTED = 0;
	
	public static final int STATE__CONNECTING__NOT_STARTED = 1;
	
	public static final int STATE__CONNECTING__ESTABLISHING_TRANSPORT = 2; 
	
	public static final int STATE__CONNECTING__AUTHENTICATING = 3;
	
	public static final int STATE__CONNECTING__INITIALIZING = 4;
	
	public static final int STATE__CONNECTED = 5;
	
	public static final int STATE__DISCONNECTING = 6;
	
	public static final int STATE__SHUTDOWN = 7;
	
	private final J2meLogger log;
	private final NotificationRunnableQueue notificationRunnableQueue;
	private final IncomingMessage.Undomer undomer;
	private final MessageRecipient incomingMessageRecipient;
	private final ConnectionFactory connectionFactory;
	
	/**
	 * Guards every mutable field and list of this instance, including each ConnectionContainer's
	 * assigned sequence number.
	 */
	private final Object synchObj = new Object();
	
	/**
	 * Shutdown completion listeners registered while a shutdown is still in progress; they are
	 * fired when checkWhetherConnectionDisconnected finishes the shutdown.
	 */
	private final WlArrayList shutdownCompletionListenerList = new WlArrayList(3);
	
	/**
	 * Disconnect listeners waiting for the current connection to be retired; drained and cleared
	 * in checkWhetherConnectionDisconnected.
	 */
	private final WlArrayList disconnectCompletionListenerList = new WlArrayList(3);
	
	private final WlArrayList listenerList = new WlArrayList(3);
	
	/**
	 * Sequence number of the current or next connection; it is incremented whenever a connection
	 * is retired or a shutdown finishes with no connection, so each connection keeps a distinct
	 * number.
	 */
	private long stateSeqNum = 0L;
	
	/**
	 * The installed connection, or null when disconnected or shut down; replaced only under
	 * synchObj.
	 */
	private Connection connectionIfAny = null;	
	
	/**
	 * A connection already created but not started, waiting for the current connection to
	 * disconnect; at most one is kept, and it is dropped on shutdown.
	 */
	private ConnectionContainer pendingNewConnectionContainerIfAny = null;
	
	/**
	 * Once true it stays true: no new connections are installed and later shutdown calls don't
	 * disconnect again.
	 */
	private boolean haveStartedShutdown = false;
	
	private boolean haveFinishedShutdown = false;
	
	/**
	 * Set by ConnectionContainer.notifyStateChanged to the cause of an abrupt disconnection, and
	 * cleared on any other state change; copied into each StateSnapshot.
	 */
	private ConnectionResult abruptDisconnectionResultIfAny = null;
	
	public UaNetwork(J2meLogger log, 
			NotificationRunnableQueue notificationRunnableQueue,
			IncomingMessage.Undomer undomer,
			MessageRecipient incomingMessageRecipient,
			ConnectionFactory connectionFactory) {
		
		// Every collaborator is required, since each is used without null checks later.
		if (log == null || notificationRunnableQueue == null
				|| undomer == null || incomingMessageRecipient == null
				|| connectionFactory == null) {
			throw new IllegalArgumentException();
		}
		
		this.log = log;
		this.notificationRunnableQueue = notificationRunnableQueue;
		this.undomer = undomer;
		this.incomingMessageRecipient = incomingMessageRecipient;
		this.connectionFactory = connectionFactory;
	}
	
	/**
	 * The returned instance is always immutable and thread safe.
	 */
	public StateSnapshot getStateSnapshot() {
		long seqNum;
		Connection connIfAny;
		boolean haveStartedShutdownSnapshot;
		boolean haveFinishedShutdownSnapshot;
		ConnectionResult abruptDisconnectionResultIfAnySnapshot;
		// Copies the fields under the lock, then queries the connection after releasing it so no
		// call into a Connection happens while synchObj is held.
		synchronized(synchObj) {
			seqNum = stateSeqNum;
			connIfAny = connectionIfAny;
			haveStartedShutdownSnapshot = haveStartedShutdown;
			haveFinishedShutdownSnapshot = haveFinishedShutdown;
			abruptDisconnectionResultIfAnySnapshot = abruptDisconnectionResultIfAny;
		}
		
		StateSnapshot result;
		if (connIfAny != null) {
			int connStateIndex = connIfAny.getStateSnapshot();
			
			// A connection that reports Disconnected or Shut Down has not yet been retired; the
			// reported seqNum is bumped to the number the network will hold once
			// checkWhetherConnectionDisconnected retires it, e.g. connection #0 disconnected
			// reports Disconnected with seqNum 1.
			if ((STATE_INDEX__MIN == connStateIndex) || (STATE_INDEX__MAX == connStateIndex)) {
				++seqNum;
				connStateIndex = STATE__DISCONNECTED;
			} else if (haveStartedShutdownSnapshot) {
				connStateIndex = STATE__DISCONNECTING;
			}
			
			result = new StateSnapshot(seqNum, connStateIndex, 
					abruptDisconnectionResultIfAnySnapshot);
		} else if (!haveFinishedShutdownSnapshot) {
			result = new StateSnapshot(seqNum, STATE__DISCONNECTED, 
					abruptDisconnectionResultIfAnySnapshot);
		} else {
			result = new StateSnapshot(seqNum, STATE__SHUTDOWN, 
					abruptDisconnectionResultIfAnySnapshot);
		}
		
		return result;
	}
	
	/**
	 * Returns a lease when the current connection grants one; otherwise returns the current state
	 * and, unless connecting or shutting down, creates a new connection so a later call can
	 * succeed.
	 */
	public ResponseToLeaseRequest grantConnectionLeaseOrConnect(long minimumLeaseDurationIfAny) {
		long seqNum;
		Connection connIfAny;
		boolean haveStartedShutdownSnapshot;
		boolean haveFinishedShutdownSnapshot;
		synchronized(synchObj) {
			seqNum = stateSeqNum;
			connIfAny = connectionIfAny;
			haveStartedShutdownSnapshot = haveStartedShutdown;
			haveFinishedShutdownSnapshot = haveFinishedShutdown;
		}

		ResponseToLeaseRequest result;
		if (connIfAny != null) {
			// The connection is asked with the network's sequence number, so it can tell which
			// connection number the request was made against.
			ResponseToLeaseRequest connResult = connIfAny.processLeaseGrantRequest(seqNum, 
					minimumLeaseDurationIfAny);
			int connStateIndex = connResult.getStateSnapshot().getState();
			
			// Same overrides as getStateSnapshot: a finished connection or a started shutdown
			// replaces the connection's answer with one that carries no lease.
			if ((STATE_INDEX__MIN == connStateIndex) || (STATE_INDEX__MAX == connStateIndex)) {
				++seqNum;
				result = new ResponseToLeaseRequest(seqNum, 
						STATE__DISCONNECTED);
			} else if (haveStartedShutdownSnapshot) {
				result = new ResponseToLeaseRequest(seqNum, STATE__DISCONNECTING);
			} else {
				result = connResult;
			}
			
			// A lease the connection granted but that was replaced by an override is released here
			// so it isn't held with no owner.
			if (result.getLeaseIfAny() == null 
					&& connResult.getLeaseIfAny() != null) {
				connResult.getLeaseIfAny().release();
			}
		} else {
			result = new ResponseToLeaseRequest(seqNum, haveFinishedShutdownSnapshot ? 
					STATE__SHUTDOWN : STATE__DISCONNECTED);
		}
		
		// If there is no lease available, but we're neither connecting nor 
		// shutting down, then we need to create a connection, if one has not 
		// been already created:
		if (result.getLeaseIfAny() == null
				&& !result.getStateSnapshot().getIsConnectingState()
				&& !haveStartedShutdownSnapshot) {
			// Constructing the container calls the factory outside the lock; the new connection is
			// not started yet and is simply dropped if it isn't installed below.
			ConnectionContainer connectionContainer = new ConnectionContainer();
			Connection newConnection = connectionContainer.getConnectionIfConstructed();
			if (null == newConnection) {
				log.error("Connection container not constructed.");
			} else {
				long newConnectionSeqNumIfDoStart;
				boolean doStartNewConnection;
				synchronized (synchObj) {
					// Shutdown may have started since the first snapshot; the new connection is
					// then discarded unstarted.
					if (haveStartedShutdown) {
						return result;
					} else if (connectionIfAny == null) {
						newConnectionSeqNumIfDoStart = stateSeqNum;
						connectionContainer.setIsConnectionOfNetwork(newConnectionSeqNumIfDoStart);
						connectionIfAny = newConnection;
						doStartNewConnection = true;
					} else {
						// Queue the new connection only if the installed connection is still the
						// one this call inspected and nothing is queued; otherwise it is
						// discarded.
						if (connIfAny == connectionIfAny && pendingNewConnectionContainerIfAny == null) {
							pendingNewConnectionContainerIfAny = connectionContainer;
						}
						newConnectionSeqNumIfDoStart = -1L;
						doStartNewConnection = false;
					}
				}
				// Listeners first see the network leave Disconnected for the new sequence number,
				// then the connection is started, outside the lock.
				if (doStartNewConnection) {
					this.notifyStateChanged(new StateSnapshot(newConnectionSeqNumIfDoStart, STATE__DISCONNECTED), 
							ConnectionResult.RESULT__SUCCESS);
					newConnection.start();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Anticipates a process that asynchronously calls this->notifyStateChanged(), 
	 * then calls back, via disconnectCompletionListenerIfAny, with message to display 
	 * (null for success). */
	public void startDisconnect(String messageIfError, long seqNumIfOnlyDisconnectSpecificPastConnection, 
			CompletionListener disconnectCompletionListenerIfAny) {
		
		boolean foundApplicableConnection;
		Connection connIfAny;
		// A non-negative seqNumIfOnlyDisconnectSpecificPastConnection limits the disconnect to
		// that connection number; a negative value matches any current connection.
		synchronized(synchObj) {
			connIfAny = connectionIfAny;
			foundApplicableConnection = (connIfAny != null) 
					&& (seqNumIfOnlyDisconnectSpecificPastConnection < 0 
							|| seqNumIfOnlyDisconnectSpecificPastConnection == stateSeqNum);

			// The listener is stored under the same lock as the match, so it can't miss the
			// retirement that fires the stored listeners.
			if (foundApplicableConnection && disconnectCompletionListenerIfAny != null) {
				disconnectCompletionListenerList.add(disconnectCompletionListenerIfAny);
			}
		}
		
		if (foundApplicableConnection) {
			connIfAny.startDisconnect(messageIfError);
		} else {
			// Nothing matched: the listener is still notified, always with a null message, meaning
			// success; any error message given is only logged.
			if (messageIfError != null) {
				log.error(new StringBuffer("Started network disconnect due to error (")
					.append(messageIfError).append("), but was already disconnected.").toString());
			}
			this.fireOperationCompleted(disconnectCompletionListenerIfAny, 
					null, "Disconnect");
		}
	}

	/**
	 * Shutdown either finishes at once when no connection exists, or disconnects the connection
	 * and finishes later in checkWhetherConnectionDisconnected.
	 */
	public void startShutdown(CompletionListener shutdownCompletionListenerIfAny) {
		Connection connIfAny;
		boolean doFinishShutdown;
		boolean hadStartedShutdownSnapshot;
		boolean haveFinishedShutdownSnapshot;
		long finishSeqNum;
		synchronized(synchObj) {
			// Immediate finish only on the first call and only with no connection installed.
			doFinishShutdown = !haveStartedShutdown && !haveFinishedShutdown 
				&& connectionIfAny == null;
			
			finishSeqNum = doFinishShutdown ? stateSeqNum : -1L;
			
			connIfAny = connectionIfAny;
			
			hadStartedShutdownSnapshot = haveStartedShutdown;
			
			// Set on every call; hadStartedShutdownSnapshot keeps whether this was the first.
			haveStartedShutdown = true;
			
			// Finishing bumps the sequence number and drops any queued connection so nothing
			// starts after shutdown.
			if (doFinishShutdown) {
				haveFinishedShutdown = true;
				++stateSeqNum;
				pendingNewConnectionContainerIfAny = null;
			}
			
			// Listener is kept for later only while the shutdown is unfinished; if it has already
			// finished, it is notified below instead.
			if (!haveFinishedShutdown && shutdownCompletionListenerIfAny != null) {
				shutdownCompletionListenerList.add(shutdownCompletionListenerIfAny);
			}
			
			haveFinishedShutdownSnapshot = haveFinishedShutdown;
		}
		
		// Only the first shutdown call asks the connection to disconnect; later calls just
		// register their listener.
		if (connIfAny != null && !hadStartedShutdownSnapshot) {
			connIfAny.startDisconnect(null);
		}
		
		// Reports leaving Disconnected under the pre-shutdown sequence number, e.g. seqNum 3 is
		// announced while stateSeqNum is now 4.
		if (doFinishShutdown) {
			notifyStateChanged(new StateSnapshot(finishSeqNum, STATE__DISCONNECTED), 
					ConnectionResult.RESULT__SUCCESS);
		}
		
		// Covers both a shutdown finished by this call and one finished earlier, so a late
		// caller's listener is still notified.
		if (haveFinishedShutdownSnapshot) {
			this.fireOperationCompleted(shutdownCompletionListenerIfAny, 
					null, "Network Shutdown");
		}
	}
	
	public void addListener(Listener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		
		synchronized(synchObj) {
			listenerList.add(listener);
		}
	}
	
	public void removeListener(Listener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		
		synchronized(synchObj) {			
			// Removes only the first matching entry, so a listener added twice stays registered
			// once.
			int index = listenerList.find(listener);
			if (index >= 0) {
				listenerList.remove(index);
			}
		}
	}
	
	/**
	 * getStateSnapshot returns one of the STATE__ indexes; a Connection reports its transitions
	 * through the ConnectionContainer it was created with.
	 */
	public interface Connection {
		int getStateSnapshot();
		ResponseToLeaseRequest processLeaseGrantRequest(long seqNum, 
				long minimumLeaseDurationIfAny);
		void startDisconnect(String commMessageIfDisconnectionWasDuetoCommunicationsProblem);
		void start();
	}

	/**
	 * A lease on the connection identified by its sequence number.
	 */
	public static abstract class ConnectionLease {
		
		private final long seqNum;

		protected ConnectionLease(long seqNum) {
			// Negative numbers are rejected because -1 marks an unassigned connection number
			// elsewhere in this class.
			if (seqNum < 0L) {
				throw new IllegalArgumentException();
			}
			
			this.seqNum = seqNum;
		}
		
		public final long getConnectionSeqNum() {
			return seqNum;
		}
		
		public final String toString() {
			return new StringBuffer("lease on connection #")
				.append(seqNum).toString();
		}
		
		public abstract void release();

		public abstract void sendMessage(MessageProvider messageProvider)
			throws Exception;
	}

	public interface ConnectionFactory {
		/**
		 * Receives the container so the connection can report state changes, messages and activity
		 * back to this network.
		 */
		Connection createConnectionInNotStartedState(ConnectionContainer container);
	}

	public interface NotificationRunnableQueue {
		/**
		 * Every notification in this class is delivered by this queue; the description is only a
		 * label.
		 */
		void runLater(Runnable runnable, String notificationDescription);
	}

	
	/**
	 * Interface to which {@link IncomingMessage}s received by connections 
	 * are delivered.
	 */
	public interface MessageRecipient {
		void acceptIncomingMessage(IncomingMessage message) 
			throws Exception;
	}

	public static final class ResponseToLeaseRequest {

		private final ConnectionLease leaseIfAny;

		private final StateSnapshot stateSnapshot;
		
		/**
		 * Builds a lease-less response, as used for every state override in
		 * grantConnectionLeaseOrConnect.
		 */
		public ResponseToLeaseRequest(long seqNum, int stateIndex) {
			this.leaseIfAny = null;
			this.stateSnapshot = new StateSnapshot(seqNum, stateIndex);
		}

		public ResponseToLeaseRequest(ConnectionLease leaseIfAny,
				StateSnapshot stateSnapshot) {
			
			if (stateSnapshot == null) {
				throw new IllegalArgumentException();
			}
			this.leaseIfAny = leaseIfAny;
			this.stateSnapshot = stateSnapshot;
		}
		
		public ConnectionLease getLeaseIfAny() {
			return leaseIfAny;
		}

		public StateSnapshot getStateSnapshot() {
			return stateSnapshot;
		}
	}
	
	/**
	 * Notified, asynchronously, when a disconnect or shutdown operation 
	 * has completed.
	 */
	public interface CompletionListener {
		
		/**
		 * @param operationErrorMessageIfAny an error message if the operation failed.
		 */
		void operationCompleted(String operationErrorMessageIfAny);
	}
	
	/**
	 * Immutable record of a sequence number and state index, plus the cause of the last abrupt
	 * disconnection if any; in stateChanged it describes the state being left.
	 */
	public static final class StateSnapshot {
		
		private final long seqNum;
	
		private final int state;
	
		private final ConnectionResult abruptDisconnectionResultIfAny;
	
		public StateSnapshot(long seqNum, int state, ConnectionResult abruptDisconnectionResultIfAny) {
			// Validating here keeps getStateName's array lookup within bounds.
			if ((state < UaNetwork.STATE_INDEX__MIN) || (state > UaNetwork.STATE_INDEX__MAX)) {
				throw new IllegalArgumentException();
			}
			this.seqNum = seqNum;
			this.state = state;
			this.abruptDisconnectionResultIfAny = abruptDisconnectionResultIfAny;
		}
	
		public StateSnapshot(long seqNum, int state) {
			this(seqNum, state, null);
		}
		
		public long getSeqNum() {
			return seqNum;
		}
		
		public int getState() {
			return state;
		}
		
		public String getStateName() {
			return STATE_NAMES[state];
		}
		
		public boolean getIsConnectingState() {
			// States 1 through 4: Setting Up, Connecting, Authenticating and Refreshing.
			return (state >= UaNetwork.STATE_INDEX__CONNECTING__MIN) && (state <= UaNetwork.STATE_INDEX__CONNECTING__MAX);
		}
	
		public ConnectionResult getAbruptDisconnectionResultIfAny() {
			return abruptDisconnectionResultIfAny;
		}
	}
	
	/**
	 * Carries the connection number so listeners can tell which connection had activity.
	 */
	private final class ContentTransactedNotificationRunnable
			extends NotificationRunnable {

		private final long seqNum;

		private ContentTransactedNotificationRunnable(long seqNum) {
			this.seqNum = seqNum;
		}

		public void callMethod(Listener listener) {
			listener.messageContentSentOrReceived(seqNum);
		}
	}
	
	public interface Listener {
		void messageContentSentOrReceived(long connectionSeqNum);
		void stateChanged(StateSnapshot priorState, ConnectionResult causeOfChange);
	}
	
	/**
	 * Handle through which one connection talks to the network; its sequence number stays -1 until
	 * the network installs its connection, and until then its notifications are logged as errors.
	 */
	public final class ConnectionContainer {
		
		/**
		 * Written only through setIsConnectionOfNetwork, whose callers hold synchObj, and read
		 * under synchObj.
		 */
		private long connectionSeqNumIfAssigned = -1L;
		
		private final Connection connectionIfConstructed;
		
		/**
		 * Calls the factory with this container before the constructor finishes; the result may be
		 * null, which grantConnectionLeaseOrConnect logs.
		 */
		private ConnectionContainer() {
			this.connectionIfConstructed = connectionFactory
				.createConnectionInNotStartedState(this);
		}
		
		public J2meLogger getLog() {
			return log;
		}

		public long getConnectionSeqNumIfStarted() {
			return getConnectionSeqNumIfAssigned();
		}
		
		/**
		 * Tolerates out-of-range indexes because it is meant for connection-supplied values, which
		 * StateSnapshot would reject.
		 */
		public String getStateName(int stateIndex) {
			return stateIndex < STATE_INDEX__MIN
				|| stateIndex > STATE_INDEX__MAX ? 
					"Unknown State" : STATE_NAMES[stateIndex];
		}
		
		/**
		 * Converts the document into a message tagged with this connection's number and hands it
		 * to the recipient on the caller's thread; exceptions from either step reach the caller.
		 */
		public void enqueueIncomingMessage(Document document) throws Exception {
			long seqNum = getConnectionSeqNumIfAssigned();
			if (seqNum < 0L) {
				throw new Exception("Attempt to create incoming mesage before " +
						"connection was started.");
			}
			long timeBeforeCreateMsg = System.currentTimeMillis();
			IncomingMessage incomingMsg = undomer.fromXml(document, seqNum);
			log.trace(new StringBuffer("Time to create message (")
				.append(incomingMsg.getTypeString()).append(") was ")
				.append(System.currentTimeMillis() - timeBeforeCreateMsg)
				.append("ms.").toString());

			incomingMessageRecipient.acceptIncomingMessage(incomingMsg);
		}
		
		/**
		 * hasDisconnectedAbruptly chooses whether causeOfChange is kept as the network's
		 * abrupt-disconnection result or that result is cleared.
		 */
		public void notifyStateChanged(int priorStateIndex, 
				ConnectionResult causeOfChange, boolean hasDisconnectedAbruptly) {
			
			if (causeOfChange == null) {
				throw new IllegalArgumentException();
			}
			
			long seqNum = getConnectionSeqNumIfAssigned();
			if (seqNum < 0L) {
				log.error(new StringBuffer("Attempt to fire state change " +
						"notification (leaving state #").append(priorStateIndex)
						.append("), ").append(" but connection was not started.")
						.toString());
			} else {
				synchronized (synchObj) {
					abruptDisconnectionResultIfAny = hasDisconnectedAbruptly ? 
							causeOfChange : null;
				}
				// The prior state carries this connection's number, so
				// checkWhetherConnectionDisconnected ignores reports from connections that are no
				// longer current.
				StateSnapshot priorState = new StateSnapshot(seqNum, priorStateIndex);
				UaNetwork.this.notifyStateChanged(priorState, causeOfChange);
			}
		}
		
		public void notifyMessageContentSentOrReceived() {
			long seqNum = getConnectionSeqNumIfAssigned();
			if (seqNum < 0L) {
				log.error("Attempt to fire activity notification, " +
						"but connection was not started.");
			} else {
				ContentTransactedNotificationRunnable contentTransactedRunnable = 
					new ContentTransactedNotificationRunnable(seqNum);
				// Unlike the message-provider notifications below, this goes to every registered
				// network listener.
				contentTransactedRunnable.schedule("Network Activity");
			}
		}

		/**
		 * The provider is notified later on the notification queue, and any exception it throws is
		 * logged, not propagated.
		 */
		public void notifyMessageProviderOfSuccess(final MessageProvider messageProvider) {
			if (messageProvider != null) {
				Runnable messageProviderNotificationRunnable = new Runnable() {
					public void run() {
						try {
							messageProvider.sendingSucceeded();
						} catch (Throwable t) {
							log.error(new StringBuffer("Exception notifying message provider (")
								.append(messageProvider.getTypeString())
								.append(") of success.").toString(), t);
						}
					}
				};

				notificationRunnableQueue.runLater(messageProviderNotificationRunnable, 
						new StringBuffer("Notification: Send (")
							.append(messageProvider.getTypeString())
							.append(") Success").toString());
			}
		}

		public void notifyMessageProviderOfFailure(final MessageProvider messageProvider, 
				final String mesgIfAny) {
			
			if (messageProvider != null) {
				Runnable messageProviderNotificationRunnable = new Runnable() {
					public void run() {
						String mesg;
						// A fixed fallback message is used when the connection supplies none, so
						// sendingFailed always receives text.
						if (mesgIfAny != null) {
							mesg = mesgIfAny;
						} else {
							mesg = "Unable to send message (uan-1).";
						}
						try {
							messageProvider.sendingFailed(mesg);
						} catch (Throwable t) {
							log.error(new StringBuffer("Exception notifying " +
									"message provider (")
								.append(messageProvider.getTypeString())
								.append(") of failure: ").append(mesg).toString(), t);
						}
					}
				};

				notificationRunnableQueue.runLater(messageProviderNotificationRunnable, 
						new StringBuffer("Notification: Send (")
							.append(messageProvider.getTypeString())
							.append(") Failed").toString());
			}
		}
		
		private Connection getConnectionIfConstructed() {
			return connectionIfConstructed;
		}

		/**
		 * Callers hold synchObj; the number is assigned only when the connection becomes the
		 * network's current connection.
		 */
		private void setIsConnectionOfNetwork(long connectionSeqNum) {
			this.connectionSeqNumIfAssigned = connectionSeqNum;
		}

		private long getConnectionSeqNumIfAssigned() {
			synchronized(synchObj) {
				return connectionSeqNumIfAssigned;
			}
		}
	}
	
	/**
	 * Each subclass supplies callMethod; run delivers it to every listener registered when the
	 * runnable executes.
	 */
	abstract class NotificationRunnable implements Runnable {
		
		public final void schedule(String notificationDescription) {
			notificationRunnableQueue.runLater(this, new StringBuffer(
					"Notification: ").append(notificationDescription).toString());
		}

		public final void run() {
			Listener[] listenersSnapshot;
			// Copies the list under the lock so listeners can add or remove themselves during
			// delivery without affecting this pass.
			synchronized (synchObj) {
				listenersSnapshot = new Listener[listenerList.getSize()];
				listenersSnapshot = (Listener[]) listenerList
					.toArray(listenersSnapshot);
			}
				
			for (int i = 0;i < listenersSnapshot.length; ++i) {
				// One failing listener is logged and the rest are still called.
				try {
					callMethod(listenersSnapshot[i]);
				} catch (Throwable t) {
					log.error("Network listener threw exception.", t);
				}
			}
		}
		
		public abstract void callMethod(Listener listener);
	}
	
	/**
	 * Queues the stateChanged notification, then checks at once whether the report means the
	 * current connection has disconnected.
	 */
	private void notifyStateChanged(final StateSnapshot priorState, 
			final ConnectionResult causeOfChange) {
		
		if (priorState == null || causeOfChange == null) {
			throw new IllegalArgumentException();
		}
		
		NotificationRunnable stateChangedNotificationRunnable = new NotificationRunnable() {
			public void callMethod(Listener listener) {
				listener.stateChanged(priorState, causeOfChange);
			}
		};
		String stateChangeMessage = new StringBuffer("Network left \"")
			.append(priorState.getStateName()).append(" [")
			.append(priorState.getSeqNum()).append("]\"").toString();
		log.debug(stateChangeMessage);
		stateChangedNotificationRunnable.schedule(stateChangeMessage);
		
		// This check can call back into notifyStateChanged when it starts a queued connection or
		// finishes shutdown; the second pass returns early because the new connection is no longer
		// disconnected or the shutdown has finished.
		checkWhetherConnectionDisconnected(priorState.getSeqNum(), causeOfChange);
	}

	private void fireOperationCompleted(CompletionListener completionListenerIfAny, 
			final String messageIfError, String operationName) {

		// A null listener becomes an empty array, which is only logged by the overload below.
		fireOperationCompleted(completionListenerIfAny != null ?
				new CompletionListener[] {completionListenerIfAny} : 
					new CompletionListener[] {}, messageIfError, 
					operationName);
	}
	
	private void fireOperationCompleted(final CompletionListener[] completionListeners, 
			final String messageIfError, final String operationName) {
		
		// All listeners of one operation are notified in a single queued runnable, each protected
		// from the others' exceptions.
		if (completionListeners != null && completionListeners.length > 0) {
			Runnable rescannableRunnable = new Runnable() {
				public void run() {
					for (int i = 0;i < completionListeners.length; ++i) {
						try {
							completionListeners[i].operationCompleted(messageIfError);
						} catch (Throwable ex) {
							log.error(new StringBuffer("Exception when " +
									"notifying listener (")
								.append(operationName).append(").").toString(), ex);
						}
					}
				}
			};
	
			notificationRunnableQueue.runLater(rescannableRunnable, 
					new StringBuffer("Notification: \"")
						.append(operationName).append("\" Completed").toString());
	
		} else {
			log.trace(new StringBuffer("Issuing notification (\"")
				.append(operationName).append("\" completed), but have no listeners.")
				.toString());
		}
	}
	
	/**
	 * Retires the current connection once it reports Disconnected and the report belongs to its
	 * sequence number, then starts the queued connection or finishes the shutdown.
	 */
	private void checkWhetherConnectionDisconnected(long connectionSeqNum, 
			ConnectionResult causeOfChange) {
		
		Connection connIfStillHave;
		long networkSeqNum;
		// First pass reads the state under the lock, and the connection is queried after release
		// so the lock isn't held while calling into it.
		synchronized (synchObj) {
			if (haveFinishedShutdown) {
				// SYNCHRONIZED RETURN out of block
				return;
			}
			networkSeqNum = stateSeqNum;
			connIfStillHave = connectionIfAny;
		}
		
		// Only proceed once the current connection has become disconnected
		if (!(connIfStillHave != null 
				&& connIfStillHave.getStateSnapshot() == STATE__DISCONNECTED 
				&& networkSeqNum == connectionSeqNum)) {
			return;
		}
		
		boolean doFinishShutdown;
		boolean wasStateChange;
		long seqNumToSubmitWithStateChangeIfApplicable;
		String disconnectionErrorStringIfAny;
		final CompletionListener[] disconnectListeners;
		final CompletionListener[] shutdownListenersIfDoShutdown;
		Connection connIfDoStillHave;
		// Second pass under the lock: another thread may already have retired or replaced this
		// connection since the first pass, in which case nothing is done.
		synchronized (synchObj) {
			if (haveFinishedShutdown 
					|| connectionIfAny != connIfStillHave) {
				
				// SYNCHRONIZED RETURN out of block
				return;
			}

			// A non-zero error code turns the cause's message into the error passed to disconnect
			// listeners; zero means success and passes null.
			disconnectionErrorStringIfAny = causeOfChange != null
					&& causeOfChange.getErrorCode() != 0 ? 
					causeOfChange.getErrorMessage() : null;
			// Pending disconnect listeners are taken and cleared so each is notified once.
			disconnectListeners = new CompletionListener[disconnectCompletionListenerList.getSize()];
			disconnectCompletionListenerList.toArray(disconnectListeners);
			disconnectCompletionListenerList.clear();
			// A shutdown requested while the connection was live is finished here, once that
			// connection is retired.
			doFinishShutdown = haveStartedShutdown && !haveFinishedShutdown;
			if (doFinishShutdown) {
				shutdownListenersIfDoShutdown = new CompletionListener[shutdownCompletionListenerList
				    .getSize()];
				shutdownCompletionListenerList.toArray(shutdownListenersIfDoShutdown);
			} else {
				shutdownListenersIfDoShutdown = null;
			}
			// The retired connection's number is incremented, e.g. retiring #2 makes the network,
			// and any queued connection, #3.
			seqNumToSubmitWithStateChangeIfApplicable = stateSeqNum + 1L;
			stateSeqNum = seqNumToSubmitWithStateChangeIfApplicable;
			
			// During shutdown any queued connection is dropped; otherwise a queued connection is
			// installed with the new number.
			if (doFinishShutdown || pendingNewConnectionContainerIfAny == null) {
				connIfDoStillHave = connectionIfAny = null;
			} else {
				pendingNewConnectionContainerIfAny.setIsConnectionOfNetwork(seqNumToSubmitWithStateChangeIfApplicable);
				connIfDoStillHave = connectionIfAny = pendingNewConnectionContainerIfAny.getConnectionIfConstructed();
			}
			pendingNewConnectionContainerIfAny = null;

			if (doFinishShutdown) {
				haveFinishedShutdown = true;
			}
			
			// A state change is reported when a shutdown finishes or a new connection takes over;
			// retiring a connection with nothing to replace it reports none.
			wasStateChange = !(!doFinishShutdown && connIfDoStillHave == null);
		}
		
		// Announces leaving Disconnected under the new number before the new connection starts,
		// matching grantConnectionLeaseOrConnect's order.
		if (wasStateChange) {
			notifyStateChanged(new StateSnapshot(seqNumToSubmitWithStateChangeIfApplicable, STATE__DISCONNECTED), 
					ConnectionResult.RESULT__SUCCESS);
		}

		if (connIfDoStillHave != null) {
			connIfDoStillHave.start();
		}
		
		// Disconnect listeners run before shutdown listeners, each batch on the notification
		// queue.
		fireOperationCompleted(disconnectListeners, disconnectionErrorStringIfAny, "Disconnect");
		
		if (doFinishShutdown) {
			fireOperationCompleted(shutdownListenersIfDoShutdown, null, "Network Shutdown");
		}
	}
}
