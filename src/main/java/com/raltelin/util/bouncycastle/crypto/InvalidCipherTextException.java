package com.raltelin.util.bouncycastle.crypto;

/**
 * this exception is thrown if a buffer that is meant to have proper
 * padding for the primitive/mode it's is applied with isn't. An example
 * of this would be in trying to decrypt data with an incorrect key.
 */
public class InvalidCipherTextException
    extends CryptoException
{
    /**
     * base constructor.
     */
    public InvalidCipherTextException() {}

    /**
     * create a InvalidCipherTextException with the given message.
     */
    public InvalidCipherTextException(String message) {
        // Checked through CryptoException, so padCount callers must catch or declare it;
        // getMessage() returns the message.
        super(message);
    }
}
