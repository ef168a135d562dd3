package com.raltelin.util.crypto.twofish;

import com.raltelin.util.crypto.InvalidKeyException;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Twofish block cipher on single 16-byte blocks (each block on its own, no chaining), handed on
 * to the Bouncy Castle Twofish engine. Keys are 8, 16, 24 or 32 bytes long.
 */
public final class TwofishAlgorithm
{
    private static final int BLOCK_SIZE = 16;

    private TwofishAlgorithm()
    {
    }

    /**
     * @return the block size in bytes.
     */
    public static int blockSize()
    {
        return BLOCK_SIZE;
    }

    /**
     * Expands the given key bytes into a key object for blockEncrypt and blockDecrypt.
     *
     * @throws InvalidKeyException if the key bytes are not a valid Twofish key
     */
    public static Object makeKey(byte[] keyBytes) throws InvalidKeyException
    {
        if (keyBytes == null)
        {
            throw new InvalidKeyException("Empty key");
        }
        try
        {
            return new SessionKey(keyBytes);
        }
        catch (IllegalArgumentException e)
        {
            throw new InvalidKeyException("Invalid Twofish key length (" + keyBytes.length + ")");
        }
    }

    /**
     * Encrypts the block of the input starting at the given offset.
     *
     * @return a new array with the 16 bytes of ciphertext.
     */
    public static byte[] blockEncrypt(byte[] in, int inOffset, Object sessionKey)
    {
        return ((SessionKey) sessionKey).process(true, in, inOffset);
    }

    /**
     * Decrypts the block of the input starting at the given offset.
     *
     * @return a new array with the 16 bytes of plaintext.
     */
    public static byte[] blockDecrypt(byte[] in, int inOffset, Object sessionKey)
    {
        return ((SessionKey) sessionKey).process(false, in, inOffset);
    }

    /**
     * One engine per direction, so a sending and a receiving thread can share the key.
     */
    private static final class SessionKey
    {
        private final TwofishEngine encryptor = new TwofishEngine();
        private final TwofishEngine decryptor = new TwofishEngine();

        SessionKey(byte[] keyBytes)
        {
            encryptor.init(true, new KeyParameter(keyBytes));
            decryptor.init(false, new KeyParameter(keyBytes));
        }

        byte[] process(boolean forEncryption, byte[] in, int inOffset)
        {
            final TwofishEngine engine = forEncryption ? encryptor : decryptor;
            final byte[] out = new byte[BLOCK_SIZE];
            synchronized (engine)
            {
                engine.processBlock(in, inOffset, out, 0);
            }
            return out;
        }
    }
}
