package com.raltelin.up.ua.common.util.io;

import com.raltelin.util.io.WlBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads a UTF-8 byte stream as a Reader.
 *
 * Note that this class is reentrant, but not thread-safe.
 */
public final class WlUtf8InputStreamReader extends Reader
{
   // Instance vars:
   /**
    * Temporary buffer for single char reads.
    */
   private final char[] singleCharBuf = new char[1];


   /**
    * The InputStream from which to read a stream of UTF-8 octets to create UTF-8 strings.
    */
   private final InputStream inStream;


   /**
    * Constructor.
    *
    * @param inStream The InputStream from which to read a stream of octets to create Strings.
    * @param sizeOfInBuf The size in bytes of the internal buffer for inStream.
    */
   public WlUtf8InputStreamReader(InputStream inStream, int sizeOfInBuf)
   {
      if (inStream == null)
         throw new IllegalArgumentException();
      // The decoder pulls one byte at a time, so the stream is buffered to avoid a call to the
      // underlying stream per byte.
      this.inStream = new WlBufferedInputStream(inStream, sizeOfInBuf);
   }

   /**
    * Returns the encoding in use.
    *
    * @return The encoding in use.
    */
   public String getEncoding()
   {
      return "UTF-8";
   }

   /**
    * Reads a single character.
    *
    * @return The character read, or -1 if the end of the stream is reached.
    * @throws IOException Thrown if an I/O error occurs.
    */
   public int read() throws IOException
   {
      // Reuses one field buffer to avoid allocating on every call. This shared state is why the
      // class is not thread-safe.
      final int numBytesReadIfAny = read(singleCharBuf, 0, 1);

      final int result;
      // With a request of 1, a non-negative result means exactly one char was stored. The result
      // then lies in 0..65535.
      if (numBytesReadIfAny >= 0)
         result = (int)(singleCharBuf[0]) & 0x0000FFFF;
      else
         result = -1;

      return result;
   }

   /**
    * Reads characters into an array.
    *
    * @param charBuf The buffer into which the data is read.
    * @return The total number of characters read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
    * @throws IOException Thrown if an I/O error occurs.
    */
   public int read(char[] charBuf) throws IOException
   {
      return read(charBuf, 0, charBuf.length);
   }

   /**
    * Reads characters into a portion of an array.
    *
    * @param charBuf The buffer into which the data is read.
    * @param offset The start offset of the data.
    * @param maxCharsToRead The maximum number of characters to read.
    * @return The total number of characters read into the buffer, 0 if maxCharsToRead is 0, or -1 if there is no more data because the end of the stream has been reached.
    * @throws IOException Thrown if an I/O error occurs.
    */
   public int read(char[] charBuf, int offset, int maxCharsToRead) throws IOException
   {
      if ((charBuf == null) || (offset < 0) || (maxCharsToRead < 0) || ((offset + maxCharsToRead) > charBuf.length))
         throw new IllegalArgumentException();

      // read bytes from inStream, and stuff the resulting characters in charBuf

      final int numBytesToRead = maxCharsToRead;

      int numCharsRead = 0;
      // An empty request returns 0 without touching the stream.
      if (numBytesToRead != 0)
      {
         // Read UTF-8 code bytes from inStream until we have enough to make up the maximum
         // number of characters we can stuff in the supplied buffer, or until we've read
         // as many bytes as we can.
         while (numCharsRead < maxCharsToRead)
         {
            // Read first UTF-8 byte.
            final int utf8Byte1;
            {
               // Each pass decodes one whole sequence into one char, so more bytes than chars may
               // be consumed.
               final int nextOctet = inStream.read();
               // If we read no bytes, then we've hit the end of the stream and we're done.
               if (nextOctet < 0)
                  break;
               utf8Byte1 = nextOctet;
            }

            final int unicodeCodePoint;
            if ((utf8Byte1 & 0x80) == 0)
            {
               // only one byte in utf-8 code: 000 - 127

               unicodeCodePoint = utf8Byte1;
            }
            else
            {
               // Read second UTF-8 byte.
               final int utf8Byte2;
               {
                  // Every multi-byte form has at least two bytes, so the second is read before the
                  // length is known. Continuation bytes contribute only their low six bits.
                  final int nextOctet = inStream.read();
                  if (nextOctet < 0)
                     throw new IOException("Expected more UTF-8 bytes (2), but stream ended.");
                  utf8Byte2 = nextOctet;
               }

               // For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 192 + 41 = 233.
               if ((utf8Byte1 & 0xE0) == 0xC0)
               {
                  // two bytes in utf-8 code: 128 - 2047

                  unicodeCodePoint = ((utf8Byte1 & 0x1F) << 6) | (utf8Byte2 & 0x3F);
               }
               else
               {
                  // Read third UTF-8 byte.
                  final int utf8Byte3;
                  {
                     final int nextOctet = inStream.read();
                     if (nextOctet < 0)
                        throw new IOException("Expected more UTF-8 bytes (3), but stream ended.");
                     utf8Byte3 = nextOctet;
                  }

                  // For example, 0xE2 0x82 0xAC gives (2 << 12) | (2 << 6) | 0x2C = 8192 + 128 +
                  // 44 = 8364.
                  if ((utf8Byte1 & 0xF0) == 0xE0)
                  {
                     // three bytes in utf-8 code: 2048 - 65535

                     unicodeCodePoint = ((utf8Byte1 & 0x0F) << 12) | ((utf8Byte2 & 0x3F) << 6) | (utf8Byte3 & 0x3F);
                  }
                  else
                  {
                     // Read fourth UTF-8 byte.
                     final int utf8Byte4;
                     {
                        final int nextOctet = inStream.read();
                        if (nextOctet < 0)
                           throw new IOException("Expected more UTF-8 bytes (4), but stream ended.");
                        utf8Byte4 = nextOctet;
                     }

                     // Lead bytes 0x80-0xBF and 0xF8-0xFF reach the error below only after three
                     // more bytes are consumed. If the stream ends first, the "stream ended"
                     // message is reported instead.
                     if ((utf8Byte1 & 0xF8) == 0xF0)
                     {
                        // four bytes in utf-8 code: 65536 - 1114111

                        unicodeCodePoint = ((utf8Byte1 & 0x07) << 18) | ((utf8Byte2 & 0x3F) << 12) | ((utf8Byte3 & 0x3F) << 6) | (utf8Byte4 & 0x3F);
                     }
                     else
                     {
                        throw new IOException("Illegal UTF-8 encoding (bad first byte, " + utf8Byte1 + ").");
                     }
                  }
               }
            }

            final char newChar;
            // Code points above 0xFFFF become '?' rather than a surrogate pair, so one sequence
            // always yields one char. For example, 0xF0 0x9F 0x98 0x80 is 0x1F600 and yields '?'.
            if (unicodeCodePoint <= Character.MAX_VALUE)
            {
               newChar = (char)(unicodeCodePoint);
            } 
            else
            {
               // For code points that are too big to fit in a single char, use '?'.
               newChar = '?';
            }

            charBuf[offset + numCharsRead] = newChar;
            ++numCharsRead;
         }
      }

      final int numBytesActuallyRead;
      // -1 is returned only when a non-empty request decoded nothing. A batch cut short by end of
      // stream returns its count, and the next call returns -1.
      if ((numCharsRead > 0) || (numBytesToRead == 0))
         numBytesActuallyRead = numCharsRead;
      else
         numBytesActuallyRead = -1;

      return numBytesActuallyRead;
   }

   /**
    * Closes the stream and releases any system resources associated with it.
    *
    * @throws IOException Thrown if an I/O error occurs.
    */
   public void close() throws IOException
   {
      this.inStream.close();
   }

   /**
    * Marks the present position in the stream.
    *
    * @param notUsed The read ahead limit of characters that can be read before the mark becomes invalid.
    *
    * @throws IOException Thrown because mark is not supported by this class.
    */
   public void mark(int notUsed) throws IOException
   {
      // Callers must check markSupported first, because mark and reset always throw.
      throw new IOException();
   }

   /**
    * Tells whether this stream supports the mark() operation.
    *
    * @return false, since mark operations are not supported by this class.
    */
   public boolean markSupported()
   {
      return false;
   }

   /**
    * Resets the stream.
    *
    * @throws IOException Thrown because reset is not supported by this class.
    */
   public void reset() throws IOException
   {
      throw new IOException();
   }

   /**
    * Skips characters.
    *
    * @param maxCharsToSkip The maximum number of characters to skip.
    * @return The real number of characters skipped.
    * @throws IOException Thrown if an I/O error occurs.
    */
   public long skip(long maxCharsToSkip) throws IOException
   {
      if (maxCharsToSkip < 0)
         throw new IllegalArgumentException();

      long numCharsSkipped = 0;  // return value

      // A zero request returns 0 without reading.
      if (maxCharsToSkip != 0)
      {
         // Allocate a reasonably large "throw away" buffer to do the skipping.
         final int sizeOfSkipBuf = (int)(Math.min(1024, maxCharsToSkip));
         final char[] skipCharBuf = new char[sizeOfSkipBuf];  // No risk of integer truncation since sizeOfSkipBuf <= 1024.

         // Keep reading until enough characters have been skipped.
         while (numCharsSkipped < maxCharsToSkip)
         {
            final long charsRemaining = maxCharsToSkip - numCharsSkipped;  // How many chars we still have to skip.

            // Read the smaller of the amount of chars remaining to skip, and as full a buffer as possible.
            final int maxCharsToReadThisTime;
            {
               if (charsRemaining < skipCharBuf.length)
                  maxCharsToReadThisTime = (int)charsRemaining;   // Only seek for as many chars as we have left to skip.  No risk of integer truncation because charsRemaining < skipCharBuf.length.
               else
                  maxCharsToReadThisTime = skipCharBuf.length;  // Saturate the read buffer with as many chars as we can.
            }

            // Skipping decodes the characters, so malformed UTF-8 in the skipped range still
            // throws IOException.
            final int numCharsRead = read(skipCharBuf, 0, maxCharsToReadThisTime);
            // maxCharsToReadThisTime is at least 1 here, so only end of stream (-1) stops the loop
            // early.
            if (numCharsRead <= 0)
               break;   // If we're at end of stream, stop skipping.

            // Count the number of chars actually skipped during this iteration.
            numCharsSkipped += numCharsRead;
         }
      }

      // Once done, return the total number of chars skipped.
      return numCharsSkipped;
   }

   /**
    * Tells whether this stream is ready to be read.
    *
    * @throws IOException Thrown because ready is not supported by this class.
    */
   public boolean ready() throws IOException
   {
      // Readiness is never reported. Callers probing it always get an exception.
      throw new IOException();
   }
}
