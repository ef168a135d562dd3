/*
 * Keeps the live invocations keyed by ID and tells registered listeners about each addition,
 * removal and modal interaction change. Listeners are called in the order they were registered,
 * and only after the stored state has been updated, so they can read the new state back through
 * getInvocationById. clearAllState drops the invocations but keeps the listeners.
 */
package com.raltelin.up.ua.common.invocation;

import com.raltelin.util.j2me.collections.WlArrayList;

import java.util.Enumeration;
import java.util.Hashtable;

public final class InvocationManager implements Invocation.Provider
{
    public InvocationManager()
    {
        invocations = new Hashtable();
        listeners = new WlArrayList(2);
    }

    public Invocation getInvocationById(String invocationIdIfAny)
    {
        // Hashtable rejects a null key with a NullPointerException, so callers must pass a real ID
        // despite the parameter name.
        return(Invocation) invocations.get(invocationIdIfAny);
    }

    public boolean hasInvocations()
    {
        return invocations.size() > 0;
    }

    /**
     * @param invId the invocation whose modal interaction changes
     * @param ixnId the modal ixnId, or null if there is none
     */
    public void setModalIxn(String invId, String ixnId)
    {
        // For an unknown ID nothing is stored and no listener is notified.
        Invocation inv = getInvocationById(invId);
        if (inv != null)
        {
            inv.setModalIxnIfAny(ixnId);

            for (int i = 0; i < listeners.getSize(); ++i)
            {
                Listener listener = (Listener)listeners.get(i);
                listener.modalInteractionChanged(invId);
            }
        }
    }

    public void addInvocation(Invocation inv)
    {
        // An invocation with the same ID replaces the earlier one, and listeners still receive
        // invocationAdded.
        invocations.put(inv.getId(), inv);

        for (int i = 0; i < listeners.getSize(); ++i)
        {
            Listener listener = (Listener) listeners.get(i);
            listener.invocationAdded(inv.getId());
        }
    }

    public void removeInvocation(String invocationId)
    {
        // Listeners are notified even when no invocation had this ID.
        invocations.remove(invocationId);

        for (int i = 0; i < listeners.getSize(); ++i)
        {
            Listener listener = (Listener) listeners.get(i);
            listener.invocationRemoved(invocationId);
        }
    }

    public Enumeration getInvocations()
    {
        return invocations.elements();
    }

    public int getNumInvocations()
    {
        return invocations.size();
    }

    public boolean hasReportsInvocationOnly()
    {
        // True only when exactly one invocation is stored and it is held under one of the two
        // report IDs; a report invocation plus any other gives false.
        return invocations.size() == 1 && hasReportsInvocation();
    }

    public void addListener(Listener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException();
        }
        listeners.add(listener);
    }

    /**
     * Memory management
     */
    public void clearAllState()
    {
        // Listeners are not notified here and stay registered.
        invocations.clear();
    }

    //////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    //////////////////////////////////////////////////////////////////////////////

    private boolean hasReportsInvocation()
    {
        return (getInvocationById("WlVirtualReportsInvocationId") != null || getInvocationById("ReportsGenericMDA") != null);
    }

    // ----------------------------------------------------------------------
    // LISTENER
    // ----------------------------------------------------------------------

    public static interface Listener
    {
        void invocationAdded(String invocationId);

        void invocationRemoved(String invocationId);

        void modalInteractionChanged(String invocationId);
    }

    // ----------------------------------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------------------------------

    private final /*id -> Invocation*/ Hashtable invocations;
    private final WlArrayList listeners;
}
