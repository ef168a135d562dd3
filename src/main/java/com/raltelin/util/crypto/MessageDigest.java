package com.raltelin.util.crypto;

/**
 * Defines an interface that is able to generate a message digest.
 */
public interface MessageDigest
{

  /**
   * Computes a digest based on previous calls to {@link #update}.
   *
   * @return The digest as an array of bytes.
   */
  byte[] computeDigest();

  /**
   * Gets the length of the digest in bytes when this object is used.
   *
   * @return the size of digests in bytes.
   */
  int getDigestLength();

  /**
   * Updates the digest using the given array of bytes.
   *
   * @param  input  the array of bytes to use for the update.
   */
  void update(final byte[] input);
}
