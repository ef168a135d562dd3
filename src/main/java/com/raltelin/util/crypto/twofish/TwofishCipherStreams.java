package com.raltelin.util.crypto.twofish;

import com.raltelin.util.crypto.CipherStreams;
import com.raltelin.util.crypto.InvalidKeyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides the CipherStreams implementation for the Twofish algorithm.
 */
public class TwofishCipherStreams implements CipherStreams
{
    private Object key;
    
    /**
     * Constructs a TwofishCipherStreams object with the given key for encryption and decryption.  See
     * TwofishAlgorithm for information on valid keys.
     * 
     * @param keyBytes  the key to be used for encryption and decryption
     * @throws InvalidKeyException  if the keyBytes is not a valid Twofish key
     */
    public TwofishCipherStreams (byte[] keyBytes) throws InvalidKeyException
    {
        key = TwofishAlgorithm.makeKey(keyBytes);
    }
    
    public InputStream getInputStream (InputStream ins) throws IOException
    {
        return new TwofishInputStream(ins, key);
    }
    
    public OutputStream getOutputStream (OutputStream outs) throws IOException
    {
        return new TwofishOutputStream(outs, key);
    }
    
}
