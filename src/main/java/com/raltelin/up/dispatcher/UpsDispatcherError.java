/*
 * Maps numeric dispatcher error codes to user-facing messages and wraps one checked code in an
 * immutable object. A static table indexed by code holds a message for each code from ERR_CODE_MIN
 * to ERR_CODE_MAX. The constructor rejects codes outside that range, so getMessage always finds a
 * filled slot, and ERR_CODE_NONE (0) cannot be wrapped.
 */
package com.raltelin.up.dispatcher;

/**
* <p>This class represents possible UPS dispatcher errors.</p>
*/
public final class UpsDispatcherError
{
    // ERROR CODE CONSTANTS
    public static final int ERR_CODE_NONE = 0;
	/**
	 * MIN shares its value with ERR_CODE_MISSING_ARGS and MAX with ERR_CODE_UA_NEEDS_UPGRADE; a
	 * new code above 14 needs MAX raised too, or the table is too short to hold its message and
	 * the constructor rejects it.
	 */
	public static final int ERR_CODE_MIN = 1;
	public static final int ERR_CODE_MISSING_ARGS = 1;
	public static final int ERR_CODE_BAD_USER = 2;
	public static final int ERR_CODE_BAD_PORT = 3;
	public static final int ERR_CODE_RESULT_NULL = 4;
	public static final int ERR_CODE_RESULT_UNKNOWN = 5;
	public static final int ERR_CODE_EXCEPTION = 6;
	public static final int ERR_CODE_NO_UPS_SERVERS = 7;
	public static final int ERR_CODE_UNKNOWN_UA = 8;
	public static final int ERR_CODE_NO_ROLES = 9;
	public static final int ERR_CODE_INIT_SESSION = 10;
    public static final int ERR_CODE_BAD_USER_ID = 11;
	public static final int ERR_CODE_TOO_FREQUENT_CONNECTION = 12;
	public static final int ERR_CODE_OTHER = 13;
	public static final int ERR_CODE_UA_NEEDS_UPGRADE = 14;
    public static final int ERR_CODE_MAX = 14;

	// UPS Login Error Strings
	public static final String[] ERR_STRINGS = new String[ERR_CODE_MAX + 1];
	static {
		// The array has ERR_CODE_MAX + 1 slots so a code indexes it directly; slot 0 for
		// ERR_CODE_NONE is never set and stays null.
		ERR_STRINGS[ERR_CODE_MISSING_ARGS] =
			"Invalid connection request (missing arguments).";
		ERR_STRINGS[ERR_CODE_BAD_USER] =
			"User, or role for user, cannot be found.";
		ERR_STRINGS[ERR_CODE_BAD_PORT] =
            "Invalid connection request (bad IP/port arguments).";
		ERR_STRINGS[ERR_CODE_RESULT_NULL] =
			"Could not connect to server.";
		ERR_STRINGS[ERR_CODE_RESULT_UNKNOWN] =
			"Could not connect to server. Unexpected error occurred.";
		ERR_STRINGS[ERR_CODE_EXCEPTION] =
			"Could not connect to server. Server error occurred.";
		ERR_STRINGS[ERR_CODE_NO_UPS_SERVERS] =
			"Server not ready.";
		ERR_STRINGS[ERR_CODE_UNKNOWN_UA] =
			"Server does not support current client version.";
		ERR_STRINGS[ERR_CODE_NO_ROLES] =
			"No roles are known for the specified user.";
		ERR_STRINGS[ERR_CODE_INIT_SESSION] =
			"User and role exist, but server could not initiate session.";
		ERR_STRINGS[ERR_CODE_BAD_USER_ID] =
			"Invalid user ID.";
		ERR_STRINGS[ERR_CODE_TOO_FREQUENT_CONNECTION] =
			"You have attempted too many connections recently and the " +
			"server has refused your request to connect. " +
			"Please wait a while and try to connect again.";
		ERR_STRINGS[ERR_CODE_OTHER] =
			"Could not connect to server due to an unexpected error.";
		ERR_STRINGS[ERR_CODE_UA_NEEDS_UPGRADE] =
            "Your client has to be upgraded.";
	}

	// Instance Vars
	private final int errorCode;

	/**
	 * Any code below 1 or above 14, including ERR_CODE_NONE, throws IllegalArgumentException, so
	 * every instance has a message.
	 */
	public UpsDispatcherError(int errorCode) {
		if ((errorCode < ERR_CODE_MIN) ||
			(errorCode > ERR_CODE_MAX)) {
			throw new IllegalArgumentException();
		}
		this.errorCode = errorCode;
	}

	/**
	 * Direct table lookup, for example code 12 returns the too-many-connections text; the
	 * constructor's range check keeps the result non-null.
	 */
	public String getMessage() {
		return ERR_STRINGS[errorCode];
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
