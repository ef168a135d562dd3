package com.raltelin.up.ua.android.platform;

import java.util.Hashtable;

/**
 * Android-specific options.
 */
public abstract class AndroidOptions {

    /**
     * One shared table is returned to every caller, so a change made by one caller changes the
     * defaults for all. All values are strings, even numbers and flags.
     */
    private static final Hashtable DEFAULTS = new Hashtable();

    static {
        // HTTP / HTTPS Option
        DEFAULTS.put("networkProtocol", "HTTPS + TCP");

        // Polling durations.
        DEFAULTS.put("minPolling", "30");
        DEFAULTS.put("maxPolling", "60");

        // Polling is off by default.
        DEFAULTS.put("pollingEnabled", "false");

        DEFAULTS.put("stayInRam", "true");
    }

    public static Hashtable getDefaults() {
        return DEFAULTS;
    }
}
