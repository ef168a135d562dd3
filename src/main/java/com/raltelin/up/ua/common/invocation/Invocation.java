/*
 * Holds one invocation: its ID, task ID and name, which are fixed when it is created, plus a modal
 * interaction ID that can change later. It can also tell whether an ID is the reports invocation
 * ID.
 */
package com.raltelin.up.ua.common.invocation;

public final class Invocation
{
    public Invocation(String id,
                      String taskId,
                      String name)
    {
        // All three identifiers are required, so the getters never return null for them.
        if (id == null || taskId == null || name == null)
        {
            throw new IllegalArgumentException();
        }
        this.invocationId = id;
        this.taskId = taskId;
        this.name = name;
    }

    /**
     * Set the modal ixnId, or null if there is none.
     */
    public void setModalIxnIfAny(String ixnId)
    {
        modalIxnIdIfAny = ixnId;
    }

    public String getTaskId()
    {
        return taskId;
    }

    public String getId()
    {
        return invocationId;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the modal ixnId if there is one.
     */
    public String getModalIxnIdIfAny()
    {
        return modalIxnIdIfAny;
    }

    public boolean getIsReportInvocation()
    {
        return isReportInvocationId(invocationId);
    }

    /**
     * Static so that callers can test a raw ID without holding an Invocation.
     */
    static public boolean isReportInvocationId(String invocationId)
    {
        return "WlVirtualReportsInvocationId".equals(invocationId);
    }

    private final String invocationId;
    private final String taskId;
    /**
     * Left non-final because setModalIxnIfAny replaces it after construction; it is null until
     * set.
     */
    private /*not final*/ String modalIxnIdIfAny;
    private final String name;

    public interface Provider
    {
        Invocation getInvocationById(String invocationIdIfAny);
    }
}
