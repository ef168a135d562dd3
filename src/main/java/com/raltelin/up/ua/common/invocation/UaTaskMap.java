/*
 * Declares how to look up tasks, some of which are ATIs, by ID or by label, and how to be told
 * when the task map has loaded.
 */
package com.raltelin.up.ua.common.invocation;

/**
 * Represent ATIs, or tasks in the task hierarchy.
 */
public interface UaTaskMap
{
    interface Task
    {
        String getId();

        String getLabel();

        /**
         * Named for the ATI case; which value a non-ATI task returns is up to the implementation.
         */
        String getInputIxnClassIdIfAti();

        boolean getIsAti();
    }

    interface Listener
    {
        public void taskMapLoaded();
    }



    /** PUBLIC METHODS */

    public void addListener(Listener aListener);

    /**
     * Gives the input interaction class ID for an ATI task when given only its ID.
     */
    public String getInputIxnClassIdIfAti(String taskId);

    public String getLabelForTaskIfAny(String taskId);

    public Task getTask(String taskId);

    public String getTaskIdForLabelIfAny(String aTaskLabel);
}
