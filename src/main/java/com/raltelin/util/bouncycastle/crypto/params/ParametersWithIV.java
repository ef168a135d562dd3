/*
 * Pairs other cipher parameters with an initialization vector; BcDelegation.toBc unwraps the inner
 * parameters recursively.
 */
package com.raltelin.util.bouncycastle.crypto.params;

import com.raltelin.util.bouncycastle.crypto.CipherParameters;

/**
 * Cipher parameters together with an initialization vector.
 */
public class ParametersWithIV
    implements CipherParameters
{
    private final byte[]              iv;
    private final CipherParameters    parameters;

    public ParametersWithIV(
        CipherParameters    parameters,
        byte[]              iv)
    {
        // The IV is copied, so later changes to the caller's array do not reach it; the inner
        // parameters are kept by reference.
        this.iv = new byte[iv.length];
        this.parameters = parameters;
        System.arraycopy(iv, 0, this.iv, 0, iv.length);
    }

    public byte[] getIV()
    {
        return iv;
    }

    public CipherParameters getParameters()
    {
        return parameters;
    }
}
