package com.raltelin.util.bouncycastle.crypto;

/**
 * Block cipher engines are expected to conform to this interface.
 */
public interface BlockCipher
{
    /**
     * Intialise the cipher and, possibly, the key schedule.
     * 
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     * @exception IllegalArgumentException if the params argument is
     * inappropriate.
     */
    public void init(
        boolean         forEncryption, 
        CipherParameters params) 
        throws IllegalArgumentException;
        
    /** The name of the algorithm this cipher implements. */
    public String getAlgorithmName();
    
    /** Return the block size for this cipher (in bytes). */
    public int getBlockSize();
    
    /** Process a block. */
    public int processBlock(
        byte[]  in, 
        int     inOff, 
        byte[]  out, 
        int     outOff) 
        throws DataLengthException, IllegalStateException;
    
    /** Reset the cipher. After resetting the cipher is in the same state as
     * it was after the last init (if there was one). */
    public void reset();
}
