/*
 * Wraps the library's padded buffered block cipher behind the interfaces of these packages. The
 * constructor and init translate the given cipher and parameters through BcDelegation. Each
 * processing call goes straight to the one library object, and its DataLengthException and
 * InvalidCipherTextException are rethrown as the same-named types of these packages. Calls keep
 * the library's order: init, any number of processBytes calls, then doFinal, which handles the
 * padded last block.
 */
package com.raltelin.util.bouncycastle.crypto.paddings;

import com.raltelin.util.bouncycastle.crypto.BcDelegation;
import com.raltelin.util.bouncycastle.crypto.BlockCipher;
import com.raltelin.util.bouncycastle.crypto.CipherParameters;
import com.raltelin.util.bouncycastle.crypto.DataLengthException;
import com.raltelin.util.bouncycastle.crypto.InvalidCipherTextException;

/**
 * A buffered block cipher with PKCS7 padding (Bouncy Castle's).
 */
public class PaddedBufferedBlockCipher
{
    /**
     * Holds the buffered partial block between calls, so processBytes and doFinal must run on the
     * same instance after init.
     */
    private final org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher bcCipher;

    public PaddedBufferedBlockCipher(
        BlockCipher     cipher)
    {
        // toBc throws IllegalArgumentException unless the cipher is a BlockCipherDelegate, such as
        // this package's AESEngine or CBCBlockCipher.
        bcCipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(BcDelegation.toBc(cipher));
    }

    public void init(
        boolean             forEncryption,
        CipherParameters    params)
        throws IllegalArgumentException
    {
        // A KeyParameter becomes the library's key, and a ParametersWithIV is converted
        // recursively so its IV is kept; any other parameters raise IllegalArgumentException
        // before the library is called.
        bcCipher.init(forEncryption, BcDelegation.toBc(params));
    }

    public int getOutputSize(
        int len)
    {
        return bcCipher.getOutputSize(len);
    }

    public int processBytes(
        byte[]      in,
        int         inOff,
        int         len,
        byte[]      out,
        int         outOff)
        throws DataLengthException, IllegalStateException
    {
        try
        {
            // Returns the number of bytes written to out, which can be fewer than len because a
            // partial block stays buffered.
            return bcCipher.processBytes(in, inOff, len, out, outOff);
        }
        catch (org.bouncycastle.crypto.DataLengthException e)
        {
            throw BcDelegation.fromBc(e);
        }
    }

    public int doFinal(
        byte[]  out,
        int     outOff)
        throws DataLengthException, IllegalStateException, InvalidCipherTextException
    {
        try
        {
            return bcCipher.doFinal(out, outOff);
        }
        catch (org.bouncycastle.crypto.InvalidCipherTextException e)
        {
            // Only the message is carried over; the library exception's cause and stack trace are
            // not kept.
            throw new InvalidCipherTextException(e.getMessage());
        }
        catch (org.bouncycastle.crypto.DataLengthException e)
        {
            throw BcDelegation.fromBc(e);
        }
    }
}
