/*
 * Runs the Action parsed from a link, either at once or after a data sync, depending on the
 * action's refresh flag. handleCommand stores the action as pending and then either starts
 * performSyncup or executes it. After a sync, the host calls handleSyncupComplete, which executes
 * whatever is still pending. A task action with parameters is remembered, and the next
 * handleCallbackRequestFulfilled copies those parameters into the top frame's widgets. Lookups and
 * user-visible errors all go through the Enclosure supplied by the host.
 */
package com.raltelin.up.ua.common.app.link;

import com.raltelin.up.ua.common.app.ixn.UaInvocSetUserActionApi;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.interaction.Interaction;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.widget.parser.FrameWidgetAdapter;
import com.raltelin.util.j2me.J2meLogger;
import com.raltelin.util.j2me.collections.WlArrayList;

/**
 * Execute commands from the link. Done in conjunction with sync up.
 */
public final class UaLinkCommandExecutor 
{
    /**
     * Lists the host services the executor uses: syncing, task and report lookup, error display
     * and access to the current frame.
     */
    public interface Enclosure
    {
        void performSyncup();
        
        UaInvocSetUserActionApi getTaskActionApi();
        
        String getTaskIdForLabelIfAny(String taskLabel);
        
        WlArrayList getReportIxnsByReportName(String reportName);
        
        void showError(String message);

        UaUiPlatformFrame getTopFrameIfAny();
    }
    
    private final Enclosure enclosure;
    private final J2meLogger logger;
    
    /**
     * Set by handleCommand and cleared just before execution, so each parsed action runs at most
     * once. A second command that arrives during a sync replaces an action that has not run yet.
     */
    private UaCommandLine.Action pendingActionIfAny;
    /**
     * Non-null only between invoking a task that has link parameters and the next
     * handleCallbackRequestFulfilled, which consumes it.
     */
    private UaCommandLine.InvokeTaskAction justExecutedInvokeTaskAction;

    public UaLinkCommandExecutor(Enclosure enclosure, J2meLogger logger)
    {
        super();
        if(enclosure == null || logger == null)
        {
            throw new IllegalArgumentException();
        }
        this.enclosure = enclosure;
        this.logger = logger;
    }

    public void handleCommand(String commandString)
    {
        if(commandString == null)
        {
            enclosure.showError("Invalid navigation command.");
        }
        else
        {
            // A null result means nothing to do, so neither a sync nor an error follows. Message
            // actions never ask for a refresh, so their errors appear at once.
            pendingActionIfAny = UaCommandLine.createActionFromCmdLineIfAny(commandString);
            if(pendingActionIfAny != null)
            {
                if(pendingActionIfAny.doRefreshBeforeExecuting())
                {
                    // sync up first.
                    enclosure.performSyncup();
                }
                else
                {
                    // execute immediately.
                    executeCommandLineActionIfAny();
                }
            }
        }
    }

    public void handleCallbackRequestFulfilled()
    {
        // -------------------------------------------------
        // pre-populate the invoked task's simple widget 
        // data from the command line parameters.
        // -------------------------------------------------
        if(justExecutedInvokeTaskAction != null)
        {
            populateTaskInputsFromCommandLine();
            // Cleared after populating, so the parameters apply to a single callback and later
            // callbacks leave the frame alone.
            justExecutedInvokeTaskAction = null;
        }
    }

    public void handleSyncupComplete()
    {
        // then invoke task after the syncup.
        executeCommandLineActionIfAny();
    }

    private void executeCommandLineActionIfAny()
    {
        if(pendingActionIfAny != null)
        {
            UaCommandLine.Action.Visitor visitor = new UaCommandLine.Action.Visitor()
            {
                public void visitInvokeTask(UaCommandLine.InvokeTaskAction action)
                {
                    // The label from the link is resolved to an id through the host; an unknown
                    // label ends with an error and no task is invoked.
                    String taskId = enclosure.getTaskIdForLabelIfAny(action.getTaskLabel());
                    if(taskId == null)
                    {
                        enclosure.showError("The specified task could not be found.");
                    }
                    else
                    {
                        enclosure.getTaskActionApi().invokeTask(taskId);
                        // Remembered only when there are inputs to fill, so tasks without
                        // parameters skip the later populate step.
                        if(action.hasParams())
                        {
                            justExecutedInvokeTaskAction = action;
                        }
                    }
                }

                public void visitShowMessage(UaCommandLine.ShowMessageAction action)
                {
                    enclosure.showError("Could not process the specified command. Details: "+action.getDetails());
                }

                public void visitOpenReportByName(UaCommandLine.OpenReportByReportNameAction action)
                {
                    String reportName = action.getReportName();
                    WlArrayList ixns = enclosure.getReportIxnsByReportName(reportName);
                    int numReportsWithName = ixns.getSize();
                    // Exactly one match is required; two reports that share the name produce the
                    // multiple-report error instead of opening either one.
                    if(numReportsWithName <= 0)
                    {
                        enclosure.showError(
                            "No report found with the name \""+reportName+
                            "\". The report may not be available "+
                            "anymore or the specified name is incorrect.");
                    }
                    else if(numReportsWithName > 1)
                    {
                        enclosure.showError("Multiple report found with the name \""+reportName+"\".");
                    }
                    else
                    {
                        enclosure.getTaskActionApi().selectInteraction((Interaction)ixns.get(0));
                    }
                }
            };
            logger.debug("Executing link command.");
            UaCommandLine.Action actionToExecute = pendingActionIfAny;
            // Cleared before dispatch, so any call back into this executor made during the visit
            // cannot run the same action again.
            pendingActionIfAny = null;
            actionToExecute.accept(visitor);
        }
    }

    private void populateTaskInputsFromCommandLine()
    {
        if(justExecutedInvokeTaskAction != null)
        {
            UaUiPlatformFrame topFrameIfAny = enclosure.getTopFrameIfAny();
            // Fills whatever frame is on top when the callback arrives; if no adapter is obtained,
            // the inputs are dropped with a warning.
            FrameWidgetAdapter frameWidgetAdapter = FrameWidgetAdapter.getFromPlatformFrame(topFrameIfAny);
            if(frameWidgetAdapter == null)
            {
                Log.warn("No frame to populate.");
            }
            else
            {
                frameWidgetAdapter.populateSimpleWidgetData(
                        justExecutedInvokeTaskAction.getParamMap());
            }
        }
    }
}
