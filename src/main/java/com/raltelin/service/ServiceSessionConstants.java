package com.raltelin.service;

/**
 * Bunch of constants related to service sessions.
 */
public interface ServiceSessionConstants {

    /**
     * AWSELB is the cookie name AWS Elastic Load Balancing uses for sticky sessions.
     */
    public static final String
        WL_APP_SESSION__COOKIE_NAME = "wl-app-session",
        AWSELB_COOKIE_NAME = "AWSELB";

} // ServiceSessionConstants
