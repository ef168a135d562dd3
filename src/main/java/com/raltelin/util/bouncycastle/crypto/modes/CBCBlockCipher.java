package com.raltelin.util.bouncycastle.crypto.modes;

import com.raltelin.util.bouncycastle.crypto.BcDelegation;
import com.raltelin.util.bouncycastle.crypto.BlockCipher;

/**
 * Cipher-block-chaining mode over a block cipher (Bouncy Castle's mode).
 */
public class CBCBlockCipher
    extends BcDelegation.BlockCipherDelegate
{
    /**
     * @param cipher the block cipher to chain; its init is done through this mode's init.
     */
    public CBCBlockCipher(
        BlockCipher cipher)
    {
        super(org.bouncycastle.crypto.modes.CBCBlockCipher.newInstance(BcDelegation.toBc(cipher)));
    }
}
