/*
 * Keeps an ordered list of user-visible synchronous operations and reports the set's message to
 * one listener. Adding an operation hooks this set's listener into it, so its message changes and
 * any add, remove or clear all end in a single operationSetStatusChanged call. The message shown
 * is that of the most recently added operation still present. setListener has to be called before
 * the first add, remove, clear or message change, since every notification calls the listener
 * without a null check.
 */
package com.raltelin.up.ua.common.progress;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * This class manages a set of user synchronous operations, and alerts its observer when the state of the set changes.
 */
public final class UserSynchronousOperationSet
{
	
    private static final boolean DEBUG = false;
    
    private final OperationMessageListener operationMessageListener;
    private final WlArrayList operations;
    private Listener listener;
    

    public interface Listener
    {
        public void operationSetStatusChanged();
    }
    
    public UserSynchronousOperationSet()
    {
        operations = new WlArrayList(5);
        this.operationMessageListener = new OperationMessageListener();  
    }
    
    public void add(UserSynchronousOperation operation)
    {
        if (operation == null)
        {
            throw new IllegalArgumentException();
        }
        Log.trace("Added user synchronous operation '" + operation.getDisplayMessage() + "'.");
        operations.add(operation);
        // Hooked after the operation is stored, so a message change it reports already finds it in
        // the set.
        operation.setListener(operationMessageListener);
        fireChanged();
    }
    
    public void remove(UserSynchronousOperation operation)
    {
        if (operation == null)
        {
            throw new IllegalArgumentException();
        }
        int index = operations.find(operation);
        // Removing an operation that is not in the set does nothing and sends no notification.
        if (index < 0)
        {
            return;
        }

        operations.remove(index);
        Log.trace("Removed user synchronous operation '" + operation.getDisplayMessage() + "'.");
        operation.setListener(null);

        fireChanged();
    }
    
    /**
     * @return If one or more operations are in progress the returns the text string that 
     * should be shown to the user to inform them what is happening. Returns null if no operations
     * are in progress.
     */
    public String getDisplayMessage()
    {
        String result;
        if (operations.getSize() <= 0)
        {
            result = null;
        }
        else
        {
            // The last element is the newest, so with A then B added B's message is shown; once B
            // is removed, A's shows again.
            UserSynchronousOperation op = getOperation(operations.getSize() - 1);
            // Operations may have null messages, which fall back to a default message.
            result = op.getDisplayMessage();
            if (result == null)
            {
                result = "Working";
            }
        }
        return result;
    }
    
    public void setListener(Listener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException ();
        }
        
        // A second setListener replaces the first; only a warning is logged.
        if (this.listener != null)
        {
            Log.warn("UserSyncOp listener already set.");
        }
        
        this.listener = listener;
    }
    
    public final boolean hasAnyOperations()
    {
        return operations.getSize() > 0;
    }
    

    public final void clearAllState()
    {
        // Operations are dropped without detaching this set's listener from them.
        operations.clear();
        fireChanged();
    }
    
    public String toString()
    {
        int numOps = operations.getSize();
        if (numOps == 0)
        {
            return "No sync ops in set.";
        }
        
        StringBuffer b = new StringBuffer();
        b.append("Num sync ops = ").append(numOps).append(" {");
        for (int i = 0; i < numOps; i++)
        {
            if (i != 0)
            {
                b.append(" ,");
            }
            UserSynchronousOperation op = getOperation(i);
            String message = op.getDisplayMessage();
            if (message == null)
            {
                // For example, ops "Loading" and one with a null message give "Num sync ops = 2
                // {Loading ,Performing Unnamed Operation}".
                message = "Performing Unnamed Operation";
            }
            b.append(message);
        }
        b.append("}");
        
        return b.toString();
    }
    
    private void fireChanged()
    {
        listener.operationSetStatusChanged();
    }
    
    private UserSynchronousOperation getOperation(int index)
    {
        return (UserSynchronousOperation)operations.get(index);
    }
    
    private final class OperationMessageListener implements UserSynchronousOperation.Listener
    {
        public void displayMessageChanged()
        {
            fireChanged();
        }
    }
}
