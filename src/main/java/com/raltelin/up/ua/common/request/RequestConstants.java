package com.raltelin.up.ua.common.request;

public final
class RequestConstants
{
    /** The default maximum time to wait for inactivity before terminating an active connection. */
    public static final long  DEFAULT_INACTIVITY_TIMEOUT  = 60000L;
    
    /** The default error message to send with a Request error. */
    public static final String  ERROR_MSG_DEFAULT  = "Unable to complete request.";
    
    /** Error message prefix to accompany an error message sent back from the server. */
    public static final String  ERROR_MSG_PREFIX_SERVER =
        "Server could not process request. Server error message: ";

    /**
     * Request status codes, kept apart from the fulfillment modes below.
     */
    public static final int  ST__QUEUED  = 10;
    public static final int  ST__SENT    = 20;

    /** Normal wake up call at the appointed time. */
    public static final int  NORMAL  = 0;

    /** Wake up due to error on the server side */
    public static final int  SERVER_ERROR  = 1;

    /** Wake up due to error in the send operation */
    public static final int  SEND_ERROR  = 2;

    /** Wake up due to a timeout */
    public static final int  TIMEOUT  = 3;

    /** Wake up due to disconnect */
    public static final int  DISCONNECTED  = 4;

    /** Wake up due to user hitting cancel button */
    public static final int  CANCELLED_BY_USER  = 5;
    
    /** Lowest legal integer for specifying fulfillment mode. */
    private static final int  FULFILLMENT_MODE_MIN  = NORMAL;
    
    /** Highest legal integer for specifying fulfillment mode. */
    private static final int  FULFILLMENT_MODE_MAX  = CANCELLED_BY_USER;
    
    /**
     * Indexed by fulfillment mode code, so the order must stay in step with NORMAL through
     * CANCELLED_BY_USER.
     */
    private static final
    String[]  FULFILLMENT_MODE_NAMES  = new String[]
                                            {
                                                "Success",
                                                "Server error",
                                                "Send error",
                                                "Timeout",
                                                "Disconnected",
                                                "Cancelled by user",
                                            };

    /**
     * Only NORMAL and CANCELLED_BY_USER are not errors. Any other value, even one outside the
     * defined range, counts as an error.
     */
    public static final
    boolean
    isErrorCode(final int  code)
    {
        return  ((code != NORMAL) && (code != CANCELLED_BY_USER));
    }
    
    public static final
    String
    getFulfillmentModeName(final int  fulfillmenModeIndex)
    {
        final String  fulfillmentModeName;
        
        // Out-of-range codes return a placeholder name instead of throwing.
        if ((fulfillmenModeIndex < FULFILLMENT_MODE_MIN)
            ||  (fulfillmenModeIndex > FULFILLMENT_MODE_MAX))
        {
            fulfillmentModeName = "Invalid mode";
        }
        else
        {
            fulfillmentModeName = FULFILLMENT_MODE_NAMES[fulfillmenModeIndex];
        }
        
        return  fulfillmentModeName;
    }
}
