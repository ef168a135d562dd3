package com.raltelin.util.crypto;

/**
 * Thrown to indicate that a bad key was provided.
 */
public class InvalidKeyException extends Exception
{
  private static final long serialVersionUID = 741627951254406659L;
  
  public InvalidKeyException(final String exceptionString)
  {
    super(exceptionString);
  }
}
