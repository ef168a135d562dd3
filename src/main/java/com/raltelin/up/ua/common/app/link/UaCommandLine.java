/*
 * Turns a URL-encoded link string into an Action object, and builds such strings for the
 * open-report and start-activity commands. createActionFromCmdLineIfAny decodes the text.
 * createActionFromDecodedUrlIfAny then checks the fixed prefix, the '?', the command name and the
 * first '&'. After that, parseCmdLineParams splits the rest into name/value pairs. Malformed input
 * becomes a ShowMessageAction that carries a short reason instead of an exception, while a bare
 * prefix yields null. Callers act on the result through Action.Visitor, which has one visit method
 * per concrete action type.
 */
package com.raltelin.up.ua.common.app.link;

import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.util.j2me.collections.J2meHashMap;
import com.raltelin.util.net.UrlEncoderDecoder;

/**
 * Utility for creating, and parsing a command line from
 * and into a string form. 
 */
public final class UaCommandLine
{
    /**
     * Every command line must begin with this exact text, followed by '?', the command name, '&'
     * and then name=value pairs.
     */
    public static final String CMD_LINE_URL_PREFIX = "webalolink";
    
    private static final String CMD__OPEN_REPORT = "open-report";
    private static final String CMD__INVOKE_TASK = "start-activity";
    private static final String PARAM_NAME__REPORT_NAME   = "report-name";
    private static final String PARAM_NAME__TASK_NAME     = "task-name";
    /**
     * Optional parameter for every command; only the exact lowercase value of PARAM_VALUE__NO
     * turns refreshing off.
     */
    private static final String PARAM_NAME__REFRESH_FIRST = "refresh-first";
    private static final String PARAM_VALUE__NO = "no";
    
    /**
     * Base of the parsed commands. Each subclass forwards itself to the matching Visitor method in
     * accept, so callers branch on the type without instanceof checks.
     */
    public abstract static class Action
    {
        /**
         * Set once at construction; it tells the executor whether to sync data before running the
         * action.
         */
        private final boolean refreshBeforeExecuting;

        public Action(boolean refreshBeforeExecuting)
        {
            this.refreshBeforeExecuting = refreshBeforeExecuting;
        }

        public final boolean doRefreshBeforeExecuting()
        {
            return refreshBeforeExecuting;
        }

        public abstract void accept(Visitor visitor);
        
        public interface Visitor
        {
            void visitInvokeTask(InvokeTaskAction action);
            void visitOpenReportByName(OpenReportByReportNameAction action);
            void visitShowMessage(ShowMessageAction action);
        }
    }

    public static final class InvokeTaskAction extends Action
    {
        private final String taskLabelOnMainMenu;
        /**
         * Holds the parameters left after the reserved names were removed; it may be null or
         * empty.
         */
        private final J2meHashMap params;

        public InvokeTaskAction(
                String taskMainMenuLabel, 
                J2meHashMap paramNameValuePairs, 
                boolean refreshBeforeExecuting)
        {
            super(refreshBeforeExecuting);
            // Only the label is required; a null parameter map is accepted.
            if(taskMainMenuLabel == null)
            {
                throw new IllegalArgumentException();
            }
            taskLabelOnMainMenu = taskMainMenuLabel;
            params = paramNameValuePairs;
        }
        
        public String getTaskLabel()
        {
            return taskLabelOnMainMenu;
        }
        
        /**
         * Returns false for both a null and an empty map, so check this before using getParamMap.
         */
        public boolean hasParams()
        {
            return params != null && !params.isEmpty();
        }
        
        public J2meHashMap getParamMap()
        {
            return params;
        }
        
        @Override
        public void accept(Visitor visitor)
        {
            visitor.visitInvokeTask(this);
        }
    }

    public static final class OpenReportByReportNameAction extends Action
    {
        private final String reportName;

        public OpenReportByReportNameAction(String reportName, boolean refreshBeforeExecuting)
        {
            super(refreshBeforeExecuting);
            if(reportName == null)
            {
                throw new IllegalArgumentException();
            }
            this.reportName = reportName;
        }
        
        public String getReportName()
        {
            return reportName;
        }

        @Override
        public void accept(Visitor visitor)
        {
            visitor.visitOpenReportByName(this);
        }
    }
    
    /**
     * Carries a parse or validation error text. It always passes false to the base, so an executor
     * shows it at once without a refresh.
     */
    public static final class ShowMessageAction extends Action
    {
        private final String details;
        
        public ShowMessageAction(String details)
        {
            super(false);
            if(details == null)
            {
                throw new IllegalArgumentException();
            }
            this.details = details;
        }

        public String getDetails()
        {
            return details;
        }

        @Override
        public void accept(Visitor visitor)
        {
            visitor.visitShowMessage(this);
        }
    }
    
    /**
     * Returns null when the input fails the ObjectUtil.notEmpty check or is just the bare prefix,
     * so callers treat null as nothing to do. The whole string is decoded before it is split, so
     * an encoded '&' inside a value acts as a separator.
     */
    public static Action createActionFromCmdLineIfAny(String urlEncodedCmdLine)
    {
        Action action = null;
        if(ObjectUtil.notEmpty(urlEncodedCmdLine))
        {
            try
            {
                String cmdLine = UrlEncoderDecoder.decode(urlEncodedCmdLine);
                action = createActionFromDecodedUrlIfAny(cmdLine);
            }
            catch(Exception ex)
            {
                // Any failure in decoding or parsing, including an unexpected runtime exception,
                // is logged with the raw text and turned into a generic message action rather than
                // thrown.
                Log.warn("Could not interpret command line. "+urlEncodedCmdLine, ex);
                action = new ShowMessageAction("Could not interpret command line.");
            }
        }
        return action;
    }
    
    /**
     * Builds the line by plain concatenation and does not encode the name. For example, a report
     * named Sales gives webalolink?open-report&report-name=Sales, which the parser maps back to an
     * OpenReportByReportNameAction with refresh on.
     */
    public static String createOpenReportByNameCmdStr(String reportName)
    {
        StringBuffer sb = new StringBuffer(256);
        sb.append(CMD_LINE_URL_PREFIX).append('?').append(CMD__OPEN_REPORT).append('&');
        sb.append(PARAM_NAME__REPORT_NAME).append('=').append(reportName);
        return sb.toString();
    }
    
    /**
     * Uses the same layout as the report form. No refresh-first pair is written, so parsing the
     * result asks for a refresh.
     */
    public static String createInvokeTaskCmdStr(String taskName)
    {
        StringBuffer sb = new StringBuffer(256);
        sb.append(CMD_LINE_URL_PREFIX).append('?').append(CMD__INVOKE_TASK).append('&');
        sb.append(PARAM_NAME__TASK_NAME).append('=').append(taskName);
        return sb.toString();
    }

    private static Action createActionFromDecodedUrlIfAny(String cmdLine)
    {
        Action action;
        // An indexOf result of zero is a starts-with test; text where the prefix appears
        // elsewhere, or not at all, is rejected.
        if(cmdLine.indexOf(CMD_LINE_URL_PREFIX) !=0)
        {
            action = new ShowMessageAction(
                    "command must start with "+CMD_LINE_URL_PREFIX+".");
        }
        else
        {
            int prefixLength = CMD_LINE_URL_PREFIX.length();
            // The exact prefix with nothing after it is not an error and yields no action.
            if(cmdLine.length() == prefixLength)
            {
                action = null;
            }
            else if(cmdLine.charAt(prefixLength) != '?')
            {
                action = new ShowMessageAction("missing \"?\".");
            }
            else if(cmdLine.length() == prefixLength +1)
            {
                action = new ShowMessageAction("missing command.");
            }
            else
            {
                // The first '&' ends the command name. With webalolink?open-report&report-name=X,
                // prefixLength is 10, so the command runs from index 11 up to that '&' and equals
                // open-report.
                int indexOfFirstAmpersand = cmdLine.indexOf('&');
                // A command with no parameters at all, such as webalolink?open-report, is rejected
                // even though the '?' check passed.
                if(indexOfFirstAmpersand < 0)
                {
                    action = new ShowMessageAction("missing command parameters.");
                }
                else
                {
                    String command = cmdLine.substring(prefixLength+1, indexOfFirstAmpersand);
                    int i = indexOfFirstAmpersand+1;
                    J2meHashMap nameValueMap;
                    try
                    {
                        nameValueMap = parseCmdLineParams(cmdLine, i);
                    }
                    catch(Exception ex)
                    {
                        Log.warn("Could not parse command line.", ex);
                        // Returns directly from inside the nested branches; every other outcome
                        // flows to the single return at the end.
                        return new ShowMessageAction("Invalid parameter list.");
                    }
                    
                    // ----------------------------------
                    // determine whether to refresh data 
                    // before executing command.
                    // ----------------------------------
                    boolean refreshBeforeExec;
                    // Removing the refresh flag here, and the report or task name below, keeps
                    // reserved names out of the map that becomes the task's inputs.
                    String refreshBeforeExecStr = (String)nameValueMap.remove(PARAM_NAME__REFRESH_FIRST);
                    if(PARAM_VALUE__NO.equals(refreshBeforeExecStr))
                    {
                        // if explicitly set to no, then don't refresh.
                        refreshBeforeExec = false;
                    }
                    else
                    {
                        // by default, it should refresh first before executing command.
                        refreshBeforeExec = true;
                    }

                    // Matching is exact and case-sensitive; for this command, parameters other
                    // than the report name are ignored.
                    if(command.equals(CMD__OPEN_REPORT))
                    {
                        String reportName = (String)nameValueMap.remove(PARAM_NAME__REPORT_NAME);
                        if(reportName == null)
                        {
                            action = new ShowMessageAction("report name not specified.");
                        }
                        else
                        {
                            action = new OpenReportByReportNameAction(reportName, refreshBeforeExec);
                        }
                    }
                    else if(command.equals(CMD__INVOKE_TASK))
                    {
                        String taskName = (String)nameValueMap.remove(PARAM_NAME__TASK_NAME);
                        if(taskName == null)
                        {
                            action = new ShowMessageAction("task name not specified.");
                        }
                        else
                        {
                            // the remaining parameters are used as the task's inputs.
                            action = new InvokeTaskAction(taskName, nameValueMap, refreshBeforeExec);
                        }
                    }
                    else
                    {
                        // Also covers an empty command, as in webalolink?&a=1.
                        action = new ShowMessageAction("unrecognized command "+command);
                    }
                }
            }
        }
        return action;
    }

    /**
     * The name runs to the next '=' and the value to the next '&' after it or to the end, so a
     * value may itself contain '='. A segment without '=' stops parsing but keeps the pairs
     * already read: for a=1&b the map holds only a mapped to 1. When startIndex is already at the
     * end, the map stays empty.
     */
    private static J2meHashMap parseCmdLineParams(String cmdLine, int startIndex)
            throws Exception
    {
        J2meHashMap paramValues = new J2meHashMap();
        for(int curIndex = startIndex; curIndex < cmdLine.length();)
        {
            int equalsIndex = cmdLine.indexOf("=", curIndex);
            if(equalsIndex < 0)
            {
                Log.warn("Incomplete command line.");
                break;
            }
            String paramName = cmdLine.substring(curIndex, equalsIndex);
            int atSignIndex = cmdLine.indexOf("&", equalsIndex);
            String paramVal = cmdLine.substring(
                    equalsIndex+1, 
                    atSignIndex > 0 ? atSignIndex : cmdLine.length());
            paramValues.put(paramName, paramVal);
            if(atSignIndex < 0)
            {
                break;
            }
            // Moves past the '&'; a trailing '&' then ends the loop without adding an extra entry.
            curIndex = atSignIndex + 1;
        }
        return paramValues;
    }


}
