package com.raltelin.util.bouncycastle.crypto;

/**
 * the foundation class for the exceptions thrown by the crypto packages.
 */
public class CryptoException
    extends Exception
{
    /**
     * base constructor.
     */
    public CryptoException() {}

    /**
     * create a CryptoException with the given message.
     */
    public CryptoException(
        String message) {
        // The message is kept by Exception and returned by getMessage().
        super(message);
    }
}
