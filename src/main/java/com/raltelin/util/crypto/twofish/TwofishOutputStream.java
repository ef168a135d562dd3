package com.raltelin.util.crypto.twofish;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides an OutputStream that encrypts data using the Twofish encryption algorithm.  See TwofishAlgorithm
 * for more information on the transformation of plaintext into ciphertext.
 */
public class TwofishOutputStream extends OutputStream
{

    private final Object key;
    private final OutputStream outs;
    private ByteArrayOutputStream bufferOutputStream;
    
    /**
     * Constructs a TwofishOutputStream to encrypt plaintext with the given symmetric key into the given
     * output stream.  The plaintext data should not have the 4-byte length prefix used for this
     * implementation of Twofish encryption, as this will be prepended by this stream.
     * 
     * @param outs  the output stream receiving the ciphertext
     * @param key  the symmetric key to use to encrypt the plaintext
     */
    public TwofishOutputStream (OutputStream outs, Object key)
    {
        this.key = key;
        this.outs = outs;
        this.bufferOutputStream = new ByteArrayOutputStream(8 * 1024);
        resetBufferStream();
    }
    
    /**
     * Writes the given byte to the buffer.
     */
    public void write(int b) throws IOException
    {
        bufferOutputStream.write(b);
    }
    
    /**
     * Does nothing.
     */
    public void close() throws IOException
    {
    }
    
    /**
     * Writes the given bytes to the buffer.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        bufferOutputStream.write(b, off, len);
    }
    
    /**
     * Writes the given bytes to the buffer.
     */
    public void write(byte[] b) throws IOException
    {
        bufferOutputStream.write(b);
    }

    /**
     * Pads the buffer, encrypts the contents, and writes the ciphertext to the underlying stream.  Then
     * flushes the underlying stream.  The decrypted length is the size of the buffer minus 4 bytes for
     * the length prefix.
     * 
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException
    {

        // Pad the buffer, including the 4-byte length prefix, to the end of the block.  No padding is
        // added when it already ends on a block boundary.
        int dataLength = bufferOutputStream.size() - 4;
        int padLength = (((dataLength + 3) / 16 + 1) * 16) - dataLength - 4;
        for (int i = 0; i < padLength; i++)
        {
            bufferOutputStream.write(0);
        }

        // Encrypt and send the message data.  Make sure to fill in the 4-byte length prefix before
        // encrypting.
        byte[] plaintext = bufferOutputStream.toByteArray();
        resetBufferStream();
        plaintext[3] = (byte)dataLength;
        plaintext[2] = (byte)(dataLength >> 8);
        plaintext[1] = (byte)(dataLength >> 16);
        plaintext[0] = (byte)(dataLength >> 24);
        int plaintextLength = plaintext.length;
        for (int i = 0; i < plaintextLength; i += 16)
        {
            byte[] ciphertext = TwofishAlgorithm.blockEncrypt(plaintext, i, key);
            outs.write(ciphertext);
        }
        outs.flush();

    }
    
    /**
     * Resets the buffer to an empty stream with the four reserved bytes for the prepended length prefix.
     */
    private void resetBufferStream()
    {
        this.bufferOutputStream = new ByteArrayOutputStream();
        this.bufferOutputStream.write(0);
        this.bufferOutputStream.write(0);
        this.bufferOutputStream.write(0);
        this.bufferOutputStream.write(0);
    }

}
