/*
 * Holds a symmetric key as its own copy of the given bytes, taken in the constructor.
 */
package com.raltelin.util.bouncycastle.crypto.params;

import com.raltelin.util.bouncycastle.crypto.CipherParameters;

/**
 * A symmetric key.
 */
public class KeyParameter
    implements CipherParameters
{
    private final byte[] key;

    public KeyParameter(
        byte[]  key)
    {
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
    }

    public byte[] getKey()
    {
        // Returns the internal array itself, not a copy.
        return key;
    }
}
