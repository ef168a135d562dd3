package com.raltelin.util.crypto.twofish;

import com.raltelin.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an InputStream which reads ciphertext from an underlying stream and returns the decrypted plaintext.
 */
public final class TwofishInputStream extends InputStream
{
    
    private final InputStream inStream;
    private final Object key;
    
    /**
     * Holds a block of decrypted bytes, along with a possible segment length prefix.  Note that this
     * array is replaced by a new array each time a block is decrypted.
     */
    private byte[] decryptedBytes;
    
    /**
     * Index within decryptedBytes from which data will be retrieved when available.
     */
    private int nextByteIndex;
    
    /**
     * Number of bytes remaining in the current "segment" of a Twofish encrypted stream.  A segment
     * contains a 4 byte length prefix and then the data, followed by 0 to 15 bytes of padding.  The
     * segments make it possible to ignore the padding.  
     */
    private int numRemainingBytesInSegment;
    
    /**
     * Initializes the TwofishInputStream so that decrypted bytes can be read from it.  For each segment
     * of data to be decrypted, the first four bytes reveal the segment length, not including padding.
     * Padding bytes are ignored and do not result in additional bytes of data when reading.  The other
     * bytes of the segment are decrypted and returned by calls to read().  Once all bytes of the current
     * segment are read, the next calls to read() will start reading and decrypting the next segment.
     * 
     * @param inStream  the encrypted data stream
     * @param key  the symmetric key
     * @throws IllegalArgumentException  if either parameter is null
     * @see TwofishAlgorithm
     * @see TwofishOutputStream
     */
    public TwofishInputStream (InputStream inStream, Object key)
    {
        if (inStream == null || key == null) throw new IllegalArgumentException();
        this.inStream = inStream;
        this.key = key;
        decryptedBytes = new byte[TwofishAlgorithm.blockSize()];
        nextByteIndex = decryptedBytes.length;
        numRemainingBytesInSegment = 0;
    }
    
    /**
     * Returns the next byte of plaintext, reading encrypted bytes from the underlying data stream and
     * decrypting them as needed.
     * 
     * @return the next byte of plaintext from the encrypted stream, or -1 if there are no more bytes
     * @see java.io.InputStream#read()
     */
    public int read () throws IOException
    {
        
        // Return a byte from the current segment if available, reading additional bytes from the
        // underlying stream as necessary.
        while (nextByteIndex >= decryptedBytes.length || numRemainingBytesInSegment == 0)
        {
            
            // Read the next block.  If EOF is reached without any bytes read, return -1.
            try
            {
                readNextBlock();
            } 
            catch (StreamUtil.NotEnoughBytesException e)
            {
                if (e.getNumBytesRead() != 0) throw e;
                return -1;
            }
            
            // If there are no more bytes remaining in the current segment, retrieve the length for the
            // next segment from the length prefix.
            if (numRemainingBytesInSegment == 0)
            {
                numRemainingBytesInSegment |= decryptedBytes[nextByteIndex++] & 0xff;
                numRemainingBytesInSegment <<= 8;
                numRemainingBytesInSegment |= decryptedBytes[nextByteIndex++] & 0xff;
                numRemainingBytesInSegment <<= 8;
                numRemainingBytesInSegment |= decryptedBytes[nextByteIndex++] & 0xff;
                numRemainingBytesInSegment <<= 8;
                numRemainingBytesInSegment |= decryptedBytes[nextByteIndex++] & 0xff;
            }
        }
        
        // Decrease the number of bytes remaining in the current segment and return the next byte.
        numRemainingBytesInSegment--;
        return decryptedBytes[nextByteIndex++] & 0xff;
        
    }

    /**
     * Returns the number of bytes remaining in the current segment of plaintext.  The underlying
     * stream's available bytes would not indicate this correctly, because of the padding and the
     * length prefix of each segment.
     * 
     * @return the number of bytes remaining in the current segment of plaintext
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
    {
        return numRemainingBytesInSegment;
    }
    
    /**
     * Closes the underlying encrypted stream.  No more plaintext can be read once this method is called.
     * 
     * @throws IOException  if the underlying stream closing fails
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException
    {
        inStream.close();
    }
    
    /**
     * Indicates that the TwofishInputStream does not support mark and reset.
     * 
     * @return false
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported()
    {
        return false;
    }
    
    /**
     * Attempts to read the given number of bytes into the given array at the given offset.  This is
     * implemented simply using the TwofishInputStream's read() method to read and decrypt a single byte
     * at a time until the given number is read or, after at least one byte, the current segment ends.
     * 
     * @param b  the array into which bytes will be read and decrypted
     * @param off  the offset at which to insert bytes into the array
     * @param len  the maximum number of bytes to read and decrypt
     * @return the number of bytes written into the array, or -1 if the end of the stream was reached
     * before any byte was read
     * 
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read (byte[] b, int off, int len) throws IOException
    {
        int numReadBytes = 0;
        while (numReadBytes < len && (numReadBytes == 0 || numRemainingBytesInSegment > 0))
        {
            int readByte = read();
            if (readByte == -1) return (numReadBytes > 0)? numReadBytes: -1;
            b[off + numReadBytes++] = (byte)(readByte & 0xff);
        }
        return numReadBytes;
    }
    
    /**
     * Attempts to read as many bytes as possible into the given array and returns the actual
     * number of bytes read.  This is implemented by calling TwofishInputStream's read(byte[], int, int)
     * method.
     * 
     * @param b  the array into which bytes will be read and decrypted
     * @return the number of bytes read into the array prior to reaching the end of the stream
     * @see java.io.InputStream#read(byte[])
     */
    public int read (byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }
    
    /**
     * Skips the given number of decrypted bytes by reading them and throwing them out.  If the end of
     * the stream is reached, the number decrypted and skipped will be less than the requested number of
     * bytes to skip.
     * 
     * @param n  the number of decrypted bytes to skip
     * @return the number of decrypted bytes skipped
     * @see java.io.InputStream#skip(long)
     */
    public long skip (long n) throws IOException
    {
        int numSkippedBytes;
        for (numSkippedBytes = 0; numSkippedBytes < n; numSkippedBytes++)
        {
            if (read() == -1) return numSkippedBytes;
        }
        return numSkippedBytes;
    }
    
    /**
     * Calling this method will result in an IOException because mark is not supported by the
     * TwofishInputStream.
     */
    public void reset() throws IOException
    {
        throw new IOException();
    }
    
    /**
     * Sets decryptedBytes to the decrypted contents of the next block read from the underlying data
     * stream.  It is illegal to call this method if the underlying data stream is not positioned at the
     * start of a block.
     * 
     * @throws IOException  if the block cannot be read
     */
    private void readNextBlock() throws IOException
    {
        byte[] encryptedBytes = decryptedBytes;
        StreamUtil.readFully(encryptedBytes, inStream, null);
        decryptedBytes = TwofishAlgorithm.blockDecrypt(encryptedBytes, 0, key);
        nextByteIndex = 0;
    }
    
}
