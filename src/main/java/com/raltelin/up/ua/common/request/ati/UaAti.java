/*
 * Read-only view of one submission: its ids, a numeric state with matching human-readable labels,
 * optional action arguments and, when failed, an error message and a way to dismiss it.
 */
package com.raltelin.up.ua.common.request.ati;

import com.raltelin.up.ua.common.interaction.data.FieldValueMap;

/**
 * Represents an ati.
 */
public interface UaAti {

  String toString();

  String getAtiId();

  String getTaskId();

  int getState();

  // ST = ATI state
  int ST__PENDING = 10;
  int ST__QUEUED = 20;
  int ST__SENT = 30;
  int ST__FAILED = 40;
  int ST__UNKOWN = 50;

  // HR = Human-Readable
  String HR_STATE__PENDING = "Submitted";
  String HR_STATE__QUEUED = "Being sent";
  String HR_STATE__SENT = "Sent to server";
  String HR_STATE__FAILED = "Failed";
  String HR_STATE__UNKNOWN = "Unknown";

  interface Failed {
    String getErrorMessage();

    void dismiss()
      throws Exception;
  }

  FieldValueMap getActionArgsIfAny();

  Failed getIfFailed();

  /**
   * Utility methods for atis.
   */
  final class Util {

    /**
     * Maps each state constant to its label; any other value, including ST__UNKOWN, falls to the
     * default and yields "Unknown".
     */
    public static String getHrStateName(final UaAti ati) {
      int atiState = ati.getState();
      String result;
      switch (atiState) {
        case ST__PENDING:
          result = HR_STATE__PENDING;
          break;
        case ST__QUEUED:
          result = HR_STATE__QUEUED;
          break;
        case ST__SENT:
          result = HR_STATE__SENT;
          break;
        case ST__FAILED:
          result = HR_STATE__FAILED;
          break;
        default:
          result = HR_STATE__UNKNOWN;
      }
      return (result);
    }
  }

}
