/*
 * Turns a parsed XML document into an IncomingMessage by reading the first child of the root
 * element and choosing a message class from its node-name index. When the supplied condition
 * holds, a "Preparing data" synchronous operation is added to the shared operation set before
 * parsing and removed afterwards. Both the add and the remove are posted through the platform's
 * event-thread manager rather than done on the calling thread. Composite messages pass this
 * undomer back into createMessage for their children.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.progress.UserSynchronousOperation;
import com.raltelin.up.ua.common.progress.UserSynchronousOperationSet;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.UaBooleanCondition;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.xml.parser.Document;

public final class DapUndomer implements IncomingMessage.Undomer {
	/**
	 * A single shared instance, so the queued remove targets exactly the object the queued add
	 * inserted.
	 */
	private final UserSynchronousOperation parsingSyncOp =
		new UserSynchronousOperation.WithFixedMessage("Preparing data");

	private final UserSynchronousOperationSet syncOpSet;
	private final UaBooleanCondition shouldPerformSyncUndoming;

	public DapUndomer(final UserSynchronousOperationSet syncOpSet,
			final UaBooleanCondition shouldPerformSyncUndoming) {
		if (syncOpSet == null || shouldPerformSyncUndoming == null) {
			throw new IllegalArgumentException();
		}
		this.syncOpSet = syncOpSet;
		this.shouldPerformSyncUndoming = shouldPerformSyncUndoming;
	}

	public IncomingMessage fromXml(final Document document,
			final long connectionSeqNum)
					throws Exception {
		// The condition is read once, so registration and deregistration stay paired even if its
		// value changes during parsing.
		final boolean shouldAddSyncOp =
				shouldPerformSyncUndoming.getOrComputeIsTrue();
		try {
			if (shouldAddSyncOp) {
				registerParseOpWithSyncOp();
			}

			final int rootId		= document.getDocumentElement();
			final int msgElementId	= XmlUtil.getFirstChildElement(document,rootId);
			// Only the root's first child element is turned into a message; further children of
			// the root are not read.
			return createMessage(document, msgElementId, connectionSeqNum);
		} catch (Exception e) {
			// Errors are logged and rethrown to the caller. The finally block still queues the
			// deregistration.
			Log.error("Failed to parse incoming XML.", e);
			throw e;
		} finally {
			// Runs on success, on a thrown exception, and when createMessage returns null, so
			// every queued add gets a matching queued remove.
			if (shouldAddSyncOp) {
				deregisterParseOpWithSyncOp();
			}
		}
	}

	private void registerParseOpWithSyncOp() {
		final Runnable runnable = new Runnable() {
			public final void run() {
				syncOpSet.add(parsingSyncOp);
			}
		};
		// The add is posted via invokeLater instead of being run inline, so the set is changed
		// only through the event-thread manager.
		Platform.getInstance().getEventThreadManager().invokeLater(
				runnable, "RegisterDapUndomerSyncOp");
	}

	private void deregisterParseOpWithSyncOp() {
		final Runnable runnable = new Runnable() {
			public final void run() {
				syncOpSet.remove(parsingSyncOp);
			}
		};
		Platform.getInstance().getEventThreadManager().invokeLater(
				runnable, "UnregisterDapUndomerSyncOp");
	}

	public IncomingMessage createMessage(final Document document, final int msgElementId, final long connectionSeqNum) {
		final IncomingMessage message;

		// Selection uses the interned name index. The name string is read only for logging.
		int nodeNameIndex = document.getNodeNameIndex(msgElementId);
		String elementName = document.getNodeName(msgElementId);
		Log.trace("Undoming message: " + elementName);

		// The chain is checked top to bottom. A composite hands this undomer to its children, so
		// nested elements are resolved through this same method.
		if (UpsUaXmlNamespace.NNI_MENU == nodeNameIndex) {
			message = new MenuDefinitionMessage(document,msgElementId,connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_REQUEST_FULFILLED == nodeNameIndex) {
			message = RequestFulfilledMessage.fromXml(document, msgElementId,connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_COMPOSITE ==  nodeNameIndex) {
			message = CompositeMessage.fromXml(document, msgElementId, connectionSeqNum, this);
		} else if (UpsUaXmlNamespace.NNI_SYNCUP_COMPLETE == nodeNameIndex) {
			message = SyncupCompleteMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_INTERACTION_ADDED == nodeNameIndex) {
			message = IxAddedMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_INTERACTION_READY == nodeNameIndex) {
			message = IxReadyMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_IX_STATE_CHANGED == nodeNameIndex) {
			message = IxStateChangedMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_IX_DATA == nodeNameIndex) {
			message = IxDataMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_FRAME_DEFINITIONS == nodeNameIndex) {
			message = new FrameDefinitionMessage(document,msgElementId,connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_INVOCATIONS_ADDED == nodeNameIndex) {
			message = InvocationsAddedMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_INVOCATIONS_REMOVED == nodeNameIndex) {
			message = InvocationsRemovedMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if(UpsUaXmlNamespace.NNI_SYNC_LOST == nodeNameIndex) {
			message = SyncLostMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if(UpsUaXmlNamespace.NNI_IX_NAME_CHANGED == nodeNameIndex) {
			message = IxAttrsChangedMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_MODAL_IXN_CHANGED == nodeNameIndex) {
			message = ModalIxnChangedMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_USER_INFO == nodeNameIndex) {
			message = UserInfoIncomingMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_DEFAULT_SETTINGS == nodeNameIndex) {
			message = DefaultSettingsIncomingMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else if (UpsUaXmlNamespace.NNI_SERVER_PROPERTIES == nodeNameIndex) {
			message = ServerPropertiesIncomingMessage.fromXml(document, msgElementId, connectionSeqNum);
		} else {
			// Unknown elements produce a warning and null. Callers, including fromXml and
			// CompositeMessage, receive that null.
			Log.warn("Received unrecognized message: '" + elementName + "'.");
			message = null;
		}
		return message;
	}
}
