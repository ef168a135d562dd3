package com.raltelin.up.interaction.api;

/**
 * Constants for AppReports invocation upon login.
 */
public interface ReportInvocationConstants
{
    // String that is a id of report invocation (the ViewInvocation.invocationId field)
    public static final String RPT_INVOCATION__ID_STR = "WlVirtualReportsInvocationId";

    // String that is an invocation name given to soft-coded report invocation upon login
    public static final String RPT_INVOCATION__INV_NAME = "My Reports";
}
