/*
 * Describes a set of interactions that can be listed, looked up by id or by task, and watched
 * through a Listener that is told only that the set changed.
 */
package com.raltelin.up.ua.common.interaction;

/**
 * The interactions currently on the UA, with change notifications.
 */
public interface UaIxSet {

    public interface Listener {

        public abstract void ixnsChanged();
    }

    public abstract void addListener(final Listener listener);

    public abstract UaIxn[] getAllIxns();

    public abstract UaIxn getInteractionById(final String interactionId);

    public abstract UaIxn[] getIxnsForTaskIfAny(final String taskId);

    public abstract int getNumIxnsForTask(final String taskId);

    public abstract void removeListener(final Listener listener);
}
