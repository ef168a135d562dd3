package com.raltelin.util.bouncycastle.crypto;

/**
 * Unchecked, so callers of processBlock need not declare or catch it.
 */
public class DataLengthException extends RuntimeCryptoException
{
    /**
     * base constructor.
     */
    public DataLengthException() {}

    /**
     * create a DataLengthException with the given message.
     */
    public DataLengthException(String message) {
         super(message);
    }
}
