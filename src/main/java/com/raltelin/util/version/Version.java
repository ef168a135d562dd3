package com.raltelin.util.version;

/**
 * The Version class.
 * 
 */
public class Version {

    /**
     * The NAME constant.
     * 
     */
    public static final String NAME;

    /**
     * The REVISION constant.
     * 
     */
    public static final int REVISION;

    /**
     * The NUMBER constant.
     * 
     */
    public static final String NUMBER;

    /**
     * The SERVER_MINIMUM_VERSION constant.
     * <p>
     * Note: this is a string version (e.g. "5.00.012") which is different from
     * REVISION.
     * 
     */
    public static final String SERVER_MINIMUM_VERSION =
        "1.07.0000";

    /**
     * The SERVER_MINIMUM_REVISION int value.
     * 
     */
    public static final int SERVER_MINIMUM_REVISION = 450;

    /**
     * The CLIENT_MINIMUM_VERSION constant.
     * <p>
     * Note: this is a string version (e.g. "5.00.012") which is different from
     * REVISION.
     *  
     */
    public static final String CLIENT_MINIMUM_VERSION =
        "1.07.0000";

    /**
     * The CLIENT_MINIMUM_REVISION int value.
     * 
     */
    public static final int CLIENT_MINIMUM_REVISION = 3534;
    
    /**
     * The BUILD_ID string.
     * <p>
     * This is the unique ID associated with this build.
     * 
     */
    public static final String BUILD_ID;

    /**
     * The CLIENT_LATEST_IMPROVEMENT_VERSION constant.
     * 
     */
    public static final String CLIENT_LATEST_IMPROVEMENT_VERSION =
        "1.07.0000";
    
    /**
     * The CLIENT_LATEST_IMPROVEMENT_REVISION constant.
     * <p>
     * See {@link #CLIENT_LATEST_IMPROVEMENT_VERSION}.
     */
    public static final int CLIENT_LATEST_IMPROVEMENT_REVISION = 450;
    
    static {
        // Assigning these here rather than at the declaration keeps them from being compile-time
        // constants, so other classes read them from this class at run time.
        NAME = GeneratedVersionConstants.VERSION_NAME;
        REVISION = GeneratedVersionConstants.VERSION_REVISION;
        NUMBER = GeneratedVersionConstants.VERSION_NUMBER;
        BUILD_ID = getBuildId();
    }

    /**
     * Return the first seven characters of the commit ID, or 
     * "undefined" if the commit ID is missing or too short.
     */
    private static final String getBuildId() {
        String buildId = GeneratedVersionConstants.VERSION_COMMIT_ID;
        int buildIdStrLen = 7;
        // Without this check, an ID shorter than seven characters would make substring throw.
        if (buildId == null || buildId.length() < buildIdStrLen) {
            return "undefined";
        }
        else {
            // A 40-character commit ID yields its first seven characters.
            return buildId.substring(0, buildIdStrLen);
        }
    }
    
    public static final String getRevisionDescription() {
        // Produces, for example, "Revision 8344 (build 8af8275)".
        return new StringBuffer("Revision ").append(REVISION).append(" (build ").append(BUILD_ID).append(")").toString();
    }
}
