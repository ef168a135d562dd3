package com.raltelin.util.bouncycastle.crypto;

/**
 * the foundation class for the hard exceptions thrown by the crypto packages.
 */
public class RuntimeCryptoException extends RuntimeException
{
    /**
     * base constructor.
     */
    public RuntimeCryptoException() {}

    /**
     * create a RuntimeCryptoException with the given message.
     */
    public RuntimeCryptoException(String message) {
        // Unchecked base, so subclasses such as DataLengthException need no throws clause.
        super(message);
    }
}
