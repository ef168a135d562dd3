/*
 * Drains a bounded queue of incoming messages on the event thread. The constructor installs a
 * listener on the queue, and each enqueue schedules one runnable through invokeLater. Each
 * runnable dequeues at most one message without waiting and dispatches it, so every enqueue leads
 * to one dispatch attempt. While a message is dispatched, a fixed "Processing" operation is
 * registered in the synchronous operation set and removed afterwards. Any Throwable is logged and
 * reported through the error callback so that later messages are still processed.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.progress.UserSynchronousOperation;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.collection.BoundedQueue;

public final class MessageDispatcher {
	
	// // Inner Type(s) ///////////////////////////////////////////
	
	final class QueueListener implements BoundedQueue.Listener {

		public void objectEnqueued() {
			Log.trace("Dispatcher notified of incoming message.");
			// One runnable is scheduled per enqueued object; the message itself is not passed
			// along but taken from the queue when the runnable runs.
			Platform.getInstance().getEventThreadManager().invokeLater(
					new Runnable() {
						public final void run() {
							dispatchMessageOnEventThread();
						}
					}, "Message Dispatcher");
		}
		
	}
	
	// // Private Data Members ///////////////////////////////////////////
	
	private final UserSynchronousOperation msgDispatchingOp = 
			new UserSynchronousOperation.WithFixedMessage("Processing");

	private final DispatchingContext context;

	private final BoundedQueue incomingQueue;

	private final UserSynchronousOperationSet syncOpSet;
	
	private final Action.ErrorCallback errorCallback;

	// // Constructors ///////////////////////////////////////////

	public MessageDispatcher(final DispatchingContext context,
			final BoundedQueue incomingQueue,
			final UserSynchronousOperationSet syncOpSet,
			final Action.ErrorCallback errorCallback) {
		if (context == null || incomingQueue == null || syncOpSet == null ||
				errorCallback == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		this.incomingQueue = incomingQueue;
		this.syncOpSet = syncOpSet;
		this.errorCallback = errorCallback;
		// Registering here means notifications start as soon as construction finishes; all four
		// collaborators are checked for null above.
		incomingQueue.setListener(new QueueListener());
	}

	// // Private Method(s) ///////////////////////////////////////////
	
	private void dispatchMessageOnEventThread() {
		// All UI update must happen on the EventThread

		// Will only dispatch one message per EventThread runnable.
		
		Log.trace("Dispatching message.");
		
		// dequeueNoWait can return null when the queue is already empty; that case is logged as
		// NONE and nothing is dispatched.
		final IncomingMessage message = 
				(IncomingMessage) incomingQueue.dequeueNoWait();
		
		Log.debug(new StringBuffer("Dispatching message: ").append(
				message != null ? message.getDebugString() : "NONE")
				.toString());
		
		if (message != null) {
			try {
				// The operation is added inside the try so that the finally block always removes
				// it, whether dispatch returns or throws.
				syncOpSet.add(msgDispatchingOp);
				message.dispatch(context);
			} catch (Throwable ex) {
				Log.error(new StringBuffer("Dispatch failed: ").append(
				message.getDebugString()).toString(), ex);
				// A failure drops the message after showing the alert; the value 2 is passed
				// through to showAlert as given.
				errorCallback.showAlert(
						"Failed to process an incoming message from the server " + 
						" due to an internal error."
						+ " Please ensure your settings are correct.", 
						2);
			} finally {
				syncOpSet.remove(msgDispatchingOp);
			}
		}

	}
}
