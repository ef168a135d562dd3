package com.raltelin.util.crypto;

/**
 * This interface contains constants that are used in communication between
 * server and client.
 */
interface SecureConnectionConstants
{
  /**
   * The maximum size of an allocated buffer for reading strings.
   */
  int MAX_STRING_LENGTH = 65536;

  /**
   * The standard UTF-8 encoding.
   */
  String UTF_8 = "UTF-8";
}
