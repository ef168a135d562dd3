package com.raltelin.util.crypto.md5;

import com.raltelin.util.crypto.MessageDigest;

import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest, computed by the platform's MD5 implementation.
 */
public final class Md5MessageDigest
  implements MessageDigest
{
  private final java.security.MessageDigest md5;

  public Md5MessageDigest()
  {
    try
    {
      md5 = java.security.MessageDigest.getInstance("MD5");
    }
    catch (final NoSuchAlgorithmException e)
    {
      throw new RuntimeException("MD5 is not available.");
    }
  }

  /**
   * Computes the digest of the bytes given since the last digest, and starts
   * a new one.
   */
  public byte[] computeDigest()
  {
    return md5.digest();
  }

  public int getDigestLength()
  {
    return 16;
  }

  public void update(final byte[] input)
  {
    md5.update(input);
  }
}
