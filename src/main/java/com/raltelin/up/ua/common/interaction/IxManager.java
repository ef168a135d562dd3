/*
 * Keeps the UA's interactions indexed three ways: by interaction id, by the UA request id of their
 * client reference, and by task id. addInteraction builds each Interaction with the private
 * InteractionListener, so later changes and disposals reported by an interaction come back through
 * that listener. The listener updates the indexes and then forwards the event to every registered
 * listener. SetListener callers are wrapped in IxListenerAdapter so they share the same listener
 * list. Listeners on the request manager and its sync state move interactions between states when
 * callback requests finish, and reset not-yet-seen flags after a sync that began with no
 * interactions.
 */
package com.raltelin.up.ua.common.interaction;

import com.raltelin.up.interaction.api.ClientRequestRefId;
import com.raltelin.up.ua.common.action.CallbackAction;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.request.CallbackRequest;
import com.raltelin.up.ua.common.request.CommenceIxRequest;
import com.raltelin.up.ua.common.request.RequestConstants;
import com.raltelin.up.ua.common.request.RequestImpl;
import com.raltelin.up.ua.common.request.UaRequestManager;
import com.raltelin.up.ua.common.request.UaSyncState;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.j2me.J2meComparator;
import com.raltelin.util.j2me.collections.J2meCollectionUtils;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;
import java.util.Hashtable;

public final class IxManager {

    /**
     * Orders interactions by ascending last view time, so the most recently viewed one sorts last;
     * equal times compare as 0. Both arguments are cast to Interaction.
     */
    public static final class ViewedTimeComparator implements J2meComparator {

        public ViewedTimeComparator() {
        }

        public int compare(final Object obj1, final Object obj2) {
            if (!(obj1 instanceof Interaction) && (obj2 instanceof Interaction)) {
                throw new IllegalArgumentException();
            }
            final Interaction ix1 = (Interaction)obj1;
            final Interaction ix2 = (Interaction)obj2;
            final long t1 = ix1.getLastViewTime();
            final long t2 = ix2.getLastViewTime();
            return t1 > t2 ? 1 : (t1 < t2 ? -1 : 0);
        }
    }

    public interface SetListener {
        void ixnsChanged();
    }

    /**
     * Single instance handed to every Interaction this manager creates; it keeps the indexes in
     * step and then fans each event out to the registered listeners in list order.
     */
    private final class InteractionListener implements Interaction.Listener {

        public InteractionListener() {
        }

        public void interactionStateChanged(final Interaction ix) {
            // An interaction reaching state -1 gets a CommenceIxRequest queued before any listener
            // hears of the change.
            if (ix.getState() == -1) {
                requestManager.acceptRequest(new CommenceIxRequest(ix));
            }
            for (int i = 0; i < listeners.getSize(); i++) {
                ((Interaction.Listener)listeners.get(i)).interactionStateChanged(ix);
            }
        }

        public void interactionDisposed(final Interaction ix) {
            // Disposal removes the interaction from all three indexes before listeners are told,
            // so a listener that looks it up by id, request or task no longer finds it.
            interactions.remove(ix.getId());
            final ClientRequestRefId reqRefIdIfAny = ix.getClientRefId();
            if (reqRefIdIfAny != null) {
                ixnsForRequestMap.remove(ix.getClientRefId().getUaRequestId());
            }
            final String taskId = ix.getTaskIdIfAny();
            if (taskId != null) {
                final WlArrayList ixnsForTaskListIfAny = (WlArrayList)ixnsForTaskMap.get(taskId);
                if (ixnsForTaskListIfAny != null) {
                    // Entries are matched by id rather than by reference, and only the first match
                    // is removed. The task's list stays in the map even when it becomes empty, so
                    // getIxnsForTaskIfAny then returns an empty array rather than null.
                    for (int i = 0; i < ixnsForTaskListIfAny.getSize(); i++) {
                        final Interaction ixItem = (Interaction)ixnsForTaskListIfAny.get(i);
                        if (ix.sameIdAs(ixItem)) {
                            ixnsForTaskListIfAny.remove(i);
                            break;
                        }
                    }

                }
            }
            for (int i = 0; i < listeners.getSize(); i++) {
                ((Interaction.Listener)listeners.get(i)).interactionDisposed(ix);
            }

        }

        public void interactionAdded(final Interaction ix) {
            for (int i = 0; i < listeners.getSize(); i++) {
                ((Interaction.Listener)listeners.get(i)).interactionAdded(ix);
            }
        }

        public void ixDataUpdated(final Interaction ix, final boolean hadExistingData) {
            for (int i = 0; i < listeners.getSize(); i++) {
                ((Interaction.Listener)listeners.get(i)).ixDataUpdated(ix, hadExistingData);
            }
        }

        public void ixNameChanged(final Interaction ix) {
            for (int i = 0; i < listeners.getSize(); i++) {
                ((Interaction.Listener)listeners.get(i)).ixNameChanged(ix);
            }
        }

        public void ixIconIdChanged(final Interaction ix) {
            for (int i = 0; i < listeners.getSize(); i++) {
                ((Interaction.Listener)listeners.get(i)).ixIconIdChanged(ix);
            }
        }

        public void ixViewModeChanged(final Interaction ix) {
            for (int i = 0; i < listeners.getSize(); i++) {
                ((Interaction.Listener)listeners.get(i)).ixViewModeChanged(ix);
            }
        }
    }

    /**
     * Base for listeners that care only about additions; every other callback does nothing.
     */
    public static abstract class IxAddedListener implements Interaction.Listener {

        public abstract void interactionAdded(final Interaction ix);

        public void ixDataUpdated(final Interaction ix, final boolean hadExistingData) {
        }

        public void interactionStateChanged(final Interaction ix) {
        }

        public void ixNameChanged(final Interaction ix) {
        }

        @Override
        public void ixIconIdChanged(final Interaction interaction) {
        }

        public void interactionDisposed(final Interaction ix) {
        }

        public void ixViewModeChanged(final Interaction ix) {
        }
    }

    /**
     * Turns every interaction event into one ixnsChanged call, so a SetListener learns only that
     * the set changed, not how.
     */
    private static final class IxListenerAdapter implements Interaction.Listener {

        private final IxManager.SetListener listener;

        public IxListenerAdapter(final IxManager.SetListener listener) {
            this.listener = listener;
        }

        public void interactionAdded(final Interaction ix) {
            listener.ixnsChanged();
        }

        public void interactionDisposed(final Interaction ix) {
            listener.ixnsChanged();
        }

        public void interactionStateChanged(final Interaction ix) {
            // State changes are passed on only once the interaction is no longer in a transitional
            // state.
            if (!ix.getIsInTransitionalState()) {
                listener.ixnsChanged();
            }
        }

        public void ixDataUpdated(final Interaction ix, final boolean hadExistingData) {
            listener.ixnsChanged();
        }

        public void ixNameChanged(final Interaction ix) {
            listener.ixnsChanged();
        }

        @Override
        public void ixIconIdChanged(final Interaction ix) {
            listener.ixnsChanged();
        }

        @Override
        public void ixViewModeChanged(final Interaction ix) {
            listener.ixnsChanged();
        }

        /**
         * Equality follows the wrapped SetListener, which lets removeListener(SetListener) find
         * the registered adapter by building a fresh one around the same listener.
         */
        public boolean equals(final Object other) {
            return other instanceof IxListenerAdapter && ((IxListenerAdapter)other).listener.equals(listener);
        }
    }

    /**
     * Ties callback requests back to the interaction they came from, using the request's origin
     * interaction id.
     */
    private final class RequestStateListener implements UaRequestManager.Listener {

        public void requestStateChanged(final RequestImpl request, final int state) {
            // Only request states 10 and 20 matter here; for those, a dismissible origin
            // interaction is moved to state -2.
            if (state != 10 && state != 20) {
                return;
            }
            final Interaction ixn = getIxnForRequestIfCallbackAndHandlesIxn(request);
            if (ixn != null && ixn.getIsDismissible()) {
                ixn.changeState(-2);
            }
        }

        public void requestFulfilled(final RequestImpl request, final int code, final String errorIfAny,
                final ConnectionResult connectionResultIfAny) {
            // Successful codes are ignored; on an error code the origin interaction goes to state
            // 1, whether or not it is dismissible.
            if (!RequestConstants.isErrorCode(code)) {
                return;
            }
            final Interaction ixn = getIxnForRequestIfCallbackAndHandlesIxn(request);
            if (ixn != null) {
                ixn.changeState(1);
            }
        }

        /**
         * Returns null unless the request is a CallbackRequest that handles an interaction and
         * that interaction id is still known; a null origin id also yields null through
         * getInteractionById.
         */
        private Interaction getIxnForRequestIfCallbackAndHandlesIxn(final RequestImpl request) {
            Interaction interaction = null;
            if (request instanceof CallbackRequest) {
                final CallbackRequest callback = (CallbackRequest)request;
                if (callback.getHandlesInteraction()) {
                    final String originIxId = callback.getOriginInteractionIdIfAny();
                    interaction = getInteractionById(originIxId);
                }
            }
            return interaction;
        }
    }

    /**
     * handleSyncStarted must run before handleSyncComplete for the flag to describe the set as it
     * was when this sync began.
     */
    private final class SyncListener implements UaSyncState.Listener {


        public void handleSyncComplete() {
            // For example, if no interactions existed when the sync started, every interaction
            // present at completion, including all those the sync delivered, has its not-yet-seen
            // state reset.
            if (ixSetEmptyBeforeLastSync) {
                resetCurrentStateNotSeenForAllIxns();
            }
        }

        public void handleSyncStarted() {
            ixSetEmptyBeforeLastSync = !hasIxns();
        }
    }

    private final UaRequestManager requestManager;

    private final InvocationManager invocationMgr;

    private final FrameWidgetAdapter.Provider ixnFrameProvider;

    /**
     * Interaction id to Interaction; the main index, and the one getAllIxns, the name lookups and
     * the sorting methods read.
     */
    private final J2meHashMap interactions;

    /**
     * UA request id of an interaction's client reference to that Interaction; holds only
     * interactions created with a client reference.
     */
    private final J2meHashMap ixnsForRequestMap;

    private final IxManager.InteractionListener interactionListener;

    /**
     * Registered Interaction.Listener objects, including IxListenerAdapter wrappers for
     * SetListeners; duplicates are not filtered.
     */
    private final WlArrayList listeners;

    /**
     * Task id to a WlArrayList of the Interactions for that task.
     */
    private final J2meHashMap ixnsForTaskMap;

    /**
     * Whether the set was empty when the most recent sync started; read at sync completion.
     */
    private boolean ixSetEmptyBeforeLastSync;

    /**
     * All three collaborators are required. The constructor registers listeners on the request
     * manager and its sync state, so from then on this manager reacts to request and sync events.
     */
    public IxManager(final UaRequestManager reqMgr, final InvocationManager invocationMgr,
            final FrameWidgetAdapter.Provider frameDefMgr) {
        if (reqMgr == null || invocationMgr == null || frameDefMgr == null) {
            throw new IllegalArgumentException();
        }
        this.requestManager = reqMgr;
        this.invocationMgr = invocationMgr;
        this.ixnFrameProvider = frameDefMgr;
        interactions = new J2meHashMap();
        ixnsForRequestMap = new J2meHashMap();
        interactionListener = new IxManager.InteractionListener();
        listeners = new WlArrayList(4);
        ixnsForTaskMap = new J2meHashMap();
        reqMgr.getSyncState().addListener(new IxManager.SyncListener());
        reqMgr.addListener(new IxManager.RequestStateListener());
    }

    /**
     * A miss on a non-null id is logged at debug level and returns null; a null id returns null
     * without logging.
     */
    public Interaction getInteractionById(final String interactionId) {
        if (interactionId == null) {
            return null;
        }
        final Object interactionIfAny = interactions.get(interactionId);
        if (interactionIfAny == null) {
            Log.debug(new StringBuffer().append("No interaction for ixId: ").append(interactionId).toString());
            return null;
        } else {
            return (Interaction)interactionIfAny;
        }
    }

    public int getNumIxnsForTask(final String taskId) {
        final WlArrayList ixnsList = (WlArrayList)ixnsForTaskMap.get(taskId);
        return ixnsList == null ? 0 : ixnsList.getSize();
    }

    /**
     * Returns null when the task was never seen, but an array of length 0 when all its
     * interactions have since been disposed.
     */
    public UaIxn[] getIxnsForTaskIfAny(final String taskId) {
        final WlArrayList ixnsList = (WlArrayList)ixnsForTaskMap.get(taskId);
        if (ixnsList == null) {
            return null;
        }
        final UaIxn ixns[] = new UaIxn[ixnsList.getSize()];
        ixnsList.toArray(ixns);
        return ixns;
    }

    public boolean hasInteraction(final String interactionId) {
        return getInteractionById(interactionId) != null;
    }

    /**
     * ixName must be non-null; interactions are matched by equal names and returned in the map's
     * enumeration order.
     */
    public WlArrayList getInteractionsByName(final String ixName) {
        final WlArrayList result = new WlArrayList(4);
        for (final Enumeration e = interactions.getValuesEnumeration(); e.hasMoreElements();) {
            final Interaction ix = (Interaction)e.nextElement();
            if (ixName.equals(ix.getName())) {
                result.add(ix);
            }
        }
        return result;
    }

    public Interaction getIxByRequestIdIfAny(final String atiId) {
        return (Interaction)ixnsForRequestMap.get(atiId);
    }

    public WlArrayList getReportIxnsByName(final String ixName) {
        final WlArrayList ixnsWithName = getInteractionsByName(ixName);
        // Walks backwards so removing index i does not shift entries not yet checked.
        for (int i = ixnsWithName.getSize() - 1; i >= 0; i--) {
            final Interaction ixn = (Interaction)ixnsWithName.get(i);
            if (!ixn.getIsReportIxn()) {
                ixnsWithName.remove(i);
            }
        }

        return ixnsWithName;
    }

    /**
     * Groups all interactions by invocation id; each value is a WlArrayList of the Interactions
     * sharing that id.
     */
    public Hashtable getInteractionInvocationTable() {
        final Hashtable result = new Hashtable();
        for (final Enumeration e = interactions.getValuesEnumeration(); e.hasMoreElements();) {
            final Interaction ix = (Interaction)e.nextElement();
            WlArrayList ixs = (WlArrayList)result.get(ix.getInvocationId());
            if (ixs == null) {
                ixs = new WlArrayList(2);
                result.put(ix.getInvocationId(), ixs);
            }
            ixs.add(ix);
        }

        return result;
    }

    public Enumeration getAllIxns() {
        return interactions.getValuesEnumeration();
    }

    /**
     * Sorts all interactions by view time and scans from the newest down, so the first match is
     * the latest viewed for that invocation. For view times 5, 9 and 7 the order is 5, 7, 9 and
     * the scan starts at 9. Returns null when none matches.
     */
    public Interaction getMostRecentlyViewedIxnFor(final String invocationId) {
        final WlArrayList sortedIxns = J2meCollectionUtils.sort(interactions.getValuesEnumeration(),
                new ViewedTimeComparator());
        for (int i = sortedIxns.getSize() - 1; i >= 0; i--) {
            final Interaction ixn = (Interaction)sortedIxns.get(i);
            if (ixn.getInvocationId().equals(invocationId)) {
                return ixn;
            }
        }

        return null;
    }

    public Interaction getMostRecentlyViewedIxnIfAny() {
        final WlArrayList sortedIxns = J2meCollectionUtils.sort(interactions.getValuesEnumeration(),
                new ViewedTimeComparator());
        // The last element after an ascending sort has the latest view time; an empty set yields
        // null.
        return sortedIxns.getIsEmpty() ? null : (Interaction)sortedIxns.get(sortedIxns.getSize() - 1);
    }

    public Interaction[] getIxSortedByLastViewedTime() {
        final WlArrayList sortedIxns = J2meCollectionUtils.sort(interactions.getValuesEnumeration(),
                new ViewedTimeComparator());
        final Interaction[] ixns = new Interaction[sortedIxns.getSize()];
        sortedIxns.toArray(ixns);
        return ixns;
    }

    public boolean hasIxns() {
        return interactions.size() > 0;
    }

    public void addInteraction(final String interactionId, final String invocationId,
            final ClientRequestRefId clientRequestRefId, final String classId, final String name,
            final String iconIdIfAny, final long startTime,
            final long kpiChangeIntervalIfAny, final int state, final boolean ixOwnsFrames,
            final FieldPathParams ixnModeContextIfAny, final String ixModeIdIfAny, final boolean isError) {
        // The new Interaction is wired to the internal listener, invocation manager and frame
        // provider so it can report its own later changes.
        final Interaction interaction = new Interaction(interactionId, invocationId, clientRequestRefId, classId, name,
                iconIdIfAny, startTime, kpiChangeIntervalIfAny, state, ixOwnsFrames, ixnModeContextIfAny, ixModeIdIfAny,
                interactionListener, invocationMgr, ixnFrameProvider, isError);
        final String ixId = interaction.getId();
        final Interaction oldIx = (Interaction)interactions.get(ixId);
        // A known id does not replace the stored object: the existing interaction copies from the
        // newly built one and no interactionAdded event is raised, so the object other code
        // already holds stays the one in the map.
        if (oldIx == null) {
            interactions.put(ixId, interaction);
            if (clientRequestRefId != null) {
                // A second interaction with the same request id displaces the first in this index,
                // and only a warning is logged.
                final Object oldIxByRequestId = ixnsForRequestMap.put(clientRequestRefId.getUaRequestId(), interaction);
                if (oldIxByRequestId != null) {
                    Log.warn(new StringBuffer().append("Ixn for request (").append(interaction.getClientRefId())
                            .append(") overwritten.").toString());
                }
            }
            final String taskId = interaction.getTaskIdIfAny();
            if (taskId != null) {
                WlArrayList ixnsForTask = (WlArrayList)ixnsForTaskMap.get(taskId);
                if (ixnsForTask == null) {
                    ixnsForTask = new WlArrayList(2);
                    ixnsForTaskMap.put(taskId, ixnsForTask);
                }
                ixnsForTask.add(interaction);
            }
            // Listeners are notified only after all indexes contain the interaction.
            interactionListener.interactionAdded(interaction);
        } else {
            oldIx.updateFrom(interaction);
        }
    }

    /**
     * Unknown ids are ignored after the debug log in getInteractionById.
     */
    public void updateIxnState(final String interactionId, final int newState) {
        final Interaction ix = getInteractionById(interactionId);
        if (ix != null) {
            ix.changeState(newState);
        }
    }

    /**
     * Empties the three indexes without raising interactionDisposed for any interaction.
     */
    public void clearAllState() {
        interactions.clear();
        ixnsForTaskMap.clear();
        ixnsForRequestMap.clear();
    }

    public void removeInteractionsFor(final String invocationId) {
        // Matches are collected first because interactionDisposed removes entries from the
        // interactions map, which would otherwise change under the key enumeration.
        final WlArrayList interactionsToBeDisposed = new WlArrayList(2);
        for (final Enumeration ixIds = interactions.getKeysEnumeration(); ixIds.hasMoreElements();) {
            final String ixId = (String)ixIds.nextElement();
            final Interaction ix = (Interaction)interactions.get(ixId);
            if (ix != null && invocationId.equals(ix.getInvocationId())) {
                interactionsToBeDisposed.add(ix);
            }
        }

        for (int i = 0; i < interactionsToBeDisposed.getSize(); i++) {
            final Interaction ix = (Interaction)interactionsToBeDisposed.get(i);
            // Goes through the internal listener directly, so the indexes are updated and the
            // registered listeners told for each match.
            interactionListener.interactionDisposed(ix);
        }

    }

    public void resetCurrentStateNotSeenForAllIxns() {
        for (final Enumeration e = interactions.getValuesEnumeration(); e.hasMoreElements();) {
            final Interaction ix = (Interaction)e.nextElement();
            ix.resetCurrentStateNotYetSeen();
        }
    }

    /**
     * The interaction moves to state -3 before the dismiss callback request built by the action is
     * queued.
     */
    public void dismissIx(final Interaction ix, final CallbackAction dismissIxAction) {
        ix.changeState(-3);
        requestManager.acceptRequest(dismissIxAction.createCallbackRequest(ix, null));
    }

    /**
     * A null listener is rejected; the same listener added twice is held twice.
     */
    public void addListener(final Interaction.Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        } else {
            listeners.add(listener);
            return;
        }
    }

    /**
     * Each call wraps the SetListener in a new adapter, so adding one twice registers two
     * adapters.
     */
    public void addListener(final IxManager.SetListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        } else {
            listeners.add(new IxManager.IxListenerAdapter(listener));
            return;
        }
    }

    public Object removeListener(final Interaction.Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        } else {
            final Object removed = listeners.remove(listener);
            return removed;
        }
    }

    /**
     * Returns the given SetListener when a matching adapter was removed, else null.
     */
    public Object removeListener(final IxManager.SetListener setListener) {
        final Object removed = removeListener(new IxListenerAdapter(setListener));
        return removed == null ? null : setListener;
    }
}
