/*
 * Wraps the outcome of a connection or authentication attempt as an error code, an optional detail
 * string and, for successes, an optional client revision. Every constructor funnels into the
 * three-argument one, which forces the code into the range 0 to 11 so it can always index the
 * twelve-entry message table. Results can be flattened to text with toEncodedString and rebuilt
 * with fromEncodedString, and the static error factories build failures from codes, messages or
 * exceptions. ResultException carries a result through exception-based control flow.
 */
package com.raltelin.util.crypto;

/**
 * Encapsulates the result of connecting to a server.
 */
public final class ConnectionResult
{

  /**
   * Separates the numeric code from the detail in the encoded form, for example "4:Connection
   * reset".
   */
  private static final char ENCODING_DELIM = ':';
  /**
   * Shared success instance with code NO_ERROR, no detail and revision -1.
   */
  public static final ConnectionResult RESULT__SUCCESS =
    new ConnectionResult();
  public static final ConnectionResult FAILED = new ConnectionResult(ConnectionResult.UNEXPECTED_ERROR,(String)null);

  /**
   * No error, everything's fine.
   */
  public static final int NO_ERROR = 0;

  /**
   * Invalid username or password.
   */
  public static final int INVALID_USERNAME_PASSWORD = 1;

  /**
   * Some manner of communication error.
   */
  public static final int COMMUNICATION_ERROR = 2;

  /**
   * Some manner of unexpected error.
   */
  public static final int UNEXPECTED_ERROR = 3;

  /**
   * Error with socket closing.
   */
  public static final int SOCKET_CLOSED_PREMATURELY = 4;

  /**
   * Problem with the protocol.
   */
  public static final int PROTOCOL_ERROR = 5;

  /**
   * Client side is too old. Must upgrade.
   */
  public static final int CLIENT_REVISION_TOO_OLD = 6;

  /**
   * Server side is too old. The client can't work with this one.
   */
  public static final int SERVER_REVISION_TOO_OLD = 7;

  /**
   * The server or port number is invalid.
   */
  public static final int INVALID_SERVER = 8;

  /**
   * Network not available.
   */
  public static final int NETWORK_NOT_AVAILABLE = 9;

  /**
   * SSL Error.
   */
  public static final int SSL_ERROR = 10;

  /**
   * The messages for the specified errors.
   */
  private final String ERROR_MSGS[] = new String[]
    {
      // NO_ERROR
      "Success.",
      // INVALID_USERNAME_PASSWORD
      "Invalid username or password.",
      // COMMUNICATION_ERROR
      "Encountered a server communication error. Please try again later.",
      // UNEXPECTED_ERROR
      "Encountered an unexpected communication problem. Please try again later.",
      // SOCKET_CLOSED_PREMATURELY
      "Connection lost during authentication.",
      // PROTOCOL_ERROR
      "Communication protocol error.",
      // CLIENT_REVISION_TOO_OLD
      "Client must be upgraded before connecting to server.",
      // SERVER_REVISION_TOO_OLD
      "Client is too new for the server. Please ensure your are connecting to the correct server.",
      // INVALID_SERVER
      "Invalid server or port.",
      // NETWORK_NOT_AVAILABLE
      "Network not available. Please check your Wi-Fi or mobile connection.",
      // SSL_ERROR
      "Cannot establish an HTTPS connection to the server. The server certificate is not valid or not trusted. Please try using HTTP instead.",
      // OTHER
      "Problem communicating with server." 
    };

  /**
   * Bounds for valid codes, one per entry of ERROR_MSGS, so any accepted code indexes the table
   * without going out of range.
   */
  private static final int ERROR_CODE__MIN = NO_ERROR;
  private static final int ERROR_CODE__MAX = 11;  
  
  /**
   * Any other error.
   */
  public static final int OTHER = ERROR_CODE__MAX;

  /**
   * Always within ERROR_CODE__MIN to ERROR_CODE__MAX after construction.
   */
  private final int errorCode;
  private final String errorDetailIfAny;

  /**
   * Is -1 unless a caller passes a revision, as createSuccessResultWithKnownRevision does.
   */
  private final int clientRevisionIfSuccessAndKnown;

  /**
   * Constructs a new instance with the specified message number, and which
   * includes additional error message (if available). Error codes out of
   * range become {@link #OTHER}.
   *
   * @param  errorCode                        the error code.
   * @param  additionalErrorMessage           the additional error message (if
   *                                          available).
   * @param  clientRevisionIfSuccessAndKnown  the client revision, or
   *                                          <code>-1</code> if not known.
   */
  public ConnectionResult(final int errorCode,
    final String additionalErrorMessage,
    final int clientRevisionIfSuccessAndKnown)
  {
    // Out-of-range codes collapse to OTHER: -5 and 12 both become 11, while 11 itself is kept.
    this.errorCode = (((errorCode < ERROR_CODE__MIN) || (errorCode > ERROR_CODE__MAX)) ? OTHER : errorCode);
     
    errorDetailIfAny = additionalErrorMessage;
    this.clientRevisionIfSuccessAndKnown = clientRevisionIfSuccessAndKnown;
  }

  public ConnectionResult()
  {
    this(NO_ERROR, (String)null);
  }

  public ConnectionResult(final int errorCode,
    final String additionalErrorMessage)
  {
    this(errorCode, additionalErrorMessage, -1);
  }

  public ConnectionResult(final String errMsg)
  {
    this(OTHER, errMsg);
  }

  public ConnectionResult(final int errCode)
  {
    this(errCode, (String)null);
  }

  /**
   * Throws IllegalArgumentException on null input or a code part that is not an integer; a parsed
   * code outside the range still becomes OTHER through the constructor.
   */
  public static ConnectionResult fromEncodedString(final String encodedString)
  {
    if (encodedString == null)
    {
      throw new IllegalArgumentException(
        "Invalid encoded ConnectionResult");
    }

    // Splits at the first delimiter only, so a detail that itself contains colons, such as
    // "3:a:b", keeps "a:b" intact.
    final int colonIndex = encodedString.indexOf(ENCODING_DELIM);

    String additionalMsg = null;
    final String errorCodeStr;
    // "4:" yields an empty detail rather than null, while "4" with no delimiter yields a null
    // detail.
    if (colonIndex > -1)
    {
      additionalMsg = encodedString.substring(colonIndex + 1);
      errorCodeStr = encodedString.substring(0, colonIndex);
    }
    else
    {
      errorCodeStr = encodedString;
    }

    final int errorCode;
    try
    {
      errorCode = Integer.parseInt(errorCodeStr);
    }
    catch (final Exception e)
    {
      throw new IllegalArgumentException("Invalid error code: " +
        errorCodeStr);
    }

    // The client revision is not part of the encoding, so a decoded result always reports -1.
    return new ConnectionResult(errorCode, additionalMsg);
  }

  public boolean getIsError()
  {
    return (errorCode != NO_ERROR);
  }

  /**
   * Writes the code, then the delimiter and detail only when a detail exists, so fromEncodedString
   * recovers the same code and detail.
   */
  public String toEncodedString()
  {
    final StringBuffer b = new StringBuffer(128);
    b.append(errorCode);
    if (errorDetailIfAny != null)
    {
      b.append(ENCODING_DELIM).append(errorDetailIfAny);
    }

    return b.toString();
  }

  /**
   * Example: code 4 with detail "Timed out" gives "Network Message #4: Connection lost during
   * authentication. Timed out".
   */
  public String toString()
  {
    String errCode = "Network Message #" + errorCode + ": " + ERROR_MSGS[errorCode];
    if (errorDetailIfAny != null)
    {
      errCode = errCode + " " + errorDetailIfAny;
    }

    return errCode;
  }

  public static final ConnectionResult error(final int errorCode)
  {
    return new ConnectionResult(errorCode, null);
  }
  
  public static final ConnectionResult error(final int errorCode,
    final String detailMessage)
  {
    return new ConnectionResult(errorCode, detailMessage);
  }

  public static final ConnectionResult error(final String errorMessage)
  {
    return new ConnectionResult(OTHER, errorMessage);
  }

  /**
   * t must not be null; with a cause message the detail reads "errorMessage: cause." and otherwise
   * "errorMessage.", always with code OTHER.
   */
  public static final ConnectionResult error(final String errorMessage, final Throwable t)
  {
    final String s = ((t.getMessage() != null) ? errorMessage + ": " + t.getMessage() : errorMessage);
    return new ConnectionResult(OTHER, s + '.');
  }

  public static final ConnectionResult error(final Throwable t)
  {
    final ConnectionResult result;
    // Matches against the fully qualified class name, so for example
    // javax.net.ssl.SSLHandshakeException maps to SSL_ERROR; any other throwable becomes OTHER
    // with a generic detail and its own message is dropped.
    if (t.getClass().getName().indexOf("SSL") != -1)
    {
      result = ConnectionResult.error(ConnectionResult.SSL_ERROR);
    }
    else
    {
      result = ConnectionResult.error("Unable to establish connection with server");
    }
    
    return result;
  }
  
  /**
   * The only factory that records a client revision; the code is NO_ERROR and there is no detail.
   */
  public static final ConnectionResult createSuccessResultWithKnownRevision(
    final int revisionNumber)
  {
    return new ConnectionResult(NO_ERROR, null, revisionNumber);
  }

  public final boolean authenticated()
  {
    return (errorCode == NO_ERROR);
  }

  /**
   * Returns just the table text for the code; getDetailedErrorMessage appends the detail after a
   * space when one is present.
   */
  public final String getErrorMessage()
  {
    final String result = ERROR_MSGS[errorCode];
    
    return result;
  }

  public final String getDetailedErrorMessage()
  {
    return ERROR_MSGS[errorCode] +
      ((errorDetailIfAny != null) ? " " + errorDetailIfAny : "");
  }

  public final String getErrorDetailIfAny()
  {
    return errorDetailIfAny;
  }

  public final int getErrorCode()
  {
    return errorCode;
  }
  
  public final int getClientRevisionIfSuccessAndKnown()
  {
    return clientRevisionIfSuccessAndKnown;
  }

  public static final class ResultException extends Exception
  {
    private static final long serialVersionUID = -2802300190911404875L;

    private final ConnectionResult result;

    public ResultException(final ConnectionResult result)
    {
      // The exception message is the table text only, so any detail must be read from getResult().
      super(result.getErrorMessage());

      this.result = result;    
    }
    
    public ConnectionResult getResult()
    {
      return result;
    }
  }
}
