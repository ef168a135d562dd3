package com.raltelin.util.bouncycastle.crypto;

import com.raltelin.util.bouncycastle.crypto.params.KeyParameter;
import com.raltelin.util.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Hands the ciphers of these packages on to the Bouncy Castle library (bcprov), whose interfaces
 * they copy: parameters are translated into the library's, and its exceptions back into these.
 */
public final class BcDelegation
{
    private BcDelegation()
    {
    }

    /**
     * @return the library's form of the given parameters.
     */
    public static org.bouncycastle.crypto.CipherParameters toBc(CipherParameters params)
    {
        if (params instanceof KeyParameter)
        {
            return new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey());
        }
        if (params instanceof ParametersWithIV)
        {
            ParametersWithIV withIv = (ParametersWithIV) params;
            return new org.bouncycastle.crypto.params.ParametersWithIV(toBc(withIv.getParameters()), withIv.getIV());
        }
        throw new IllegalArgumentException("Unsupported cipher parameters.");
    }

    /**
     * @return the library cipher behind the given cipher of these packages.
     */
    public static org.bouncycastle.crypto.BlockCipher toBc(BlockCipher cipher)
    {
        if (!(cipher instanceof BlockCipherDelegate))
        {
            throw new IllegalArgumentException("Unsupported block cipher.");
        }
        return ((BlockCipherDelegate) cipher).bcCipher;
    }

    /**
     * @return the given library exception as one of these packages.
     */
    public static DataLengthException fromBc(org.bouncycastle.crypto.DataLengthException e)
    {
        return new DataLengthException(e.getMessage());
    }

    /**
     * A block cipher of these packages that runs a library cipher.
     */
    public static abstract class BlockCipherDelegate implements BlockCipher
    {
        private final org.bouncycastle.crypto.BlockCipher bcCipher;

        protected BlockCipherDelegate(org.bouncycastle.crypto.BlockCipher bcCipher)
        {
            this.bcCipher = bcCipher;
        }

        public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException
        {
            bcCipher.init(forEncryption, toBc(params));
        }

        public String getAlgorithmName()
        {
            return bcCipher.getAlgorithmName();
        }

        public int getBlockSize()
        {
            return bcCipher.getBlockSize();
        }

        public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
            throws DataLengthException, IllegalStateException
        {
            try
            {
                return bcCipher.processBlock(in, inOff, out, outOff);
            }
            catch (org.bouncycastle.crypto.DataLengthException e)
            {
                throw fromBc(e);
            }
        }

        public void reset()
        {
            bcCipher.reset();
        }
    }
}
