package com.raltelin.util.bouncycastle.crypto.engines;

import com.raltelin.util.bouncycastle.crypto.BcDelegation;

/**
 * The AES block cipher (Bouncy Castle's engine).
 */
public class AESEngine
    extends BcDelegation.BlockCipherDelegate
{
    public AESEngine()
    {
        super(org.bouncycastle.crypto.engines.AESEngine.newInstance());
    }
}
