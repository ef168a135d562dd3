package com.raltelin.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary format: big-endian ints and longs, arrays prefixed with a 4-byte count, and strings
 * written as length-prefixed UTF-8. Short input throws EOFException.
 */
public final class StreamUtil {

  /** Writes whatever is left in the input stream to the output stream; does not flush afterwards.
    * @param inStream {@link InputStream} containing input data; must be non-null.
    * @param outStream the {@link OutputStream} to write to; must be non-null.
    * @return number of bytes written
    * @throws IOException
    */
  public static int writeInputStreamToOutputStream(final InputStream inStream, final OutputStream outStream)
  throws IOException {
    int totNumBytesWritten = 0;

    final int bufSize = 4096;
    final byte[] buf = new byte[bufSize];

    while (true) {
      final int numBytesReadIfAny = inStream.read(buf);
      // Only a negative count ends the copy. A zero count writes nothing and reads again.
      if (numBytesReadIfAny < 0) break;

      // else
      outStream.write(buf, 0, numBytesReadIfAny);
      totNumBytesWritten += numBytesReadIfAny;
    }

    return totNumBytesWritten;
  }
  /*----------------------------------------------------------------------------*/


  public static void write(OutputStream stream, int[] a) throws IOException {
    writeInt(a.length, stream);
    for(int i = 0; i < a.length; i++) {
      writeInt(a[i], stream);
    }
  }

  /** Reads the remaining bytes of the stream as a byte array.
   * 
   * @param inStream input stream, must be non-null.
   * @return the bytes read
   * @throws IOException
   */
  public static byte[] readByteArray(final InputStream inStream) throws IOException {

    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

    final int bufSize = 4096;
    final byte[] buf = new byte[bufSize];
    while (true) {
      int numBytesRead = inStream.read(buf);
      // A zero return is treated as an error here, while the other copy loops simply retry.
      if (numBytesRead == 0) {
        throw new IOException("Zero bytes returned from InputStream.read().");
      }
      if (numBytesRead < 0) {
        break;
      } // else
      outStream.write(buf, 0, numBytesRead);
    }

    return outStream.toByteArray();
  }
  /*----------------------------------------------------------------------------*/

  public static int[] readIntArray(InputStream stream) throws IOException {
    int len = checkLength(readInt(stream));
    // The first allocation is capped at 1024, and the array grows only as elements actually
    // arrive. A corrupt length prefix therefore fails at EOF instead of allocating the claimed
    // size up front. For example, len 5000 grows through 1024, 2048, 4096 and 5000.
    int [] a = new int[Math.min(len, 1024)];
    for(int i = 0; i < len; i++) {
      if (i == a.length) {
        int [] grown = new int[grownCapacity(a.length, len)];
        System.arraycopy(a, 0, grown, 0, a.length);
        a = grown;
      }
      a[i] = readInt(stream);
    }
    return a;
  }

  private static int checkLength(int len) throws IOException {
    // A negative length can only come from corrupt data, so it is rejected before any allocation.
    if (len < 0) {
      throw new IOException("Negative length: " + len);
    }
    return len;
  }

  private static int grownCapacity(int current, int required) {
    // Doubling is done in long so it cannot overflow int. The floor of 1 lets growth start from an
    // empty array. The result is capped at required.
    return (int) Math.min(Math.max((long) current * 2, 1), required);
  }

  public static void write(OutputStream stream, String[] a) throws IOException {
    writeInt(a.length, stream);
    for(int i = 0; i < a.length; i++) {
      writeUtf8(a[i], stream);
    }
  }

  public static String[] readStringArray(InputStream stream) throws IOException {
    int len = checkLength(readInt(stream));
    String [] a = new String[Math.min(len, 1024)];
    for(int i = 0; i < len; i++) {
      if (i == a.length) {
        String [] grown = new String[grownCapacity(a.length, len)];
        System.arraycopy(a, 0, grown, 0, a.length);
        a = grown;
      }
      a[i] = readUtf8(stream);
    }
    return a;
  }

  public static final void writeInt(int i, OutputStream out) throws IOException {
    // The most significant byte goes first, matching readInt.
    out.write((i >> 24) & 0xFF);
    out.write((i >> 16) & 0xFF);
    out.write((i >>  8) & 0xFF);
    out.write((i >>  0) & 0xFF);
  }
  /*----------------------------------------------------------------------------*/
  
  public static final void writeLong(long l, OutputStream out) throws IOException {
    byte[] bytes = {
        (byte) ((l >>> 56) & 0xFF),
        (byte) ((l >>> 48) & 0xFF),
        (byte) ((l >>> 40) & 0xFF),
        (byte) ((l >>> 32) & 0xFF),
        (byte) ((l >>> 24) & 0xFF),
        (byte) ((l >>> 16) & 0xFF),
        (byte) ((l >>> 8 ) & 0xFF),
        (byte) ((l >>> 0 ) & 0xFF),
    };
    out.write(bytes, 0, bytes.length);
  }
  /*----------------------------------------------------------------------------*/
  

  /** Reads a big-endian long from the input stream.
   * @param in
   * @return the long read
   * @throws IOException
   */
  public static final long readLong(final InputStream in) throws IOException {
    long result = 0;

    int b = 0;
    for (int i=0; i<8; i++) {
      b = in.read();
      if (b < 0) {
        throw new EOFException();
      }

      byte bytedata = (byte) (b & 0xFF);
      // XOR into the zeroed low byte acts as OR. Shifting after every byte except the last fills
      // exactly 64 bits. For example, bytes 00 … 00 01 give 1.
      result ^= (bytedata & 0xFF);
      if (i < 7) {
        result <<= 8;
      }
    }
    return result;
  }
  /*----------------------------------------------------------------------------*/

  /** Writes the given char c to the given output stream as two big-endian bytes.
   * @param c
   * @param out
   * @throws IOException
   */
  public static final void writeChar(char c, OutputStream out) throws IOException {
    byte[] bytes = {
        (byte) ((c >>> 8) & 0xFF),
        (byte) ((c >>> 0) & 0xFF)
    };
    out.write(bytes, 0, bytes.length);
  }
  /*----------------------------------------------------------------------------*/

  /** Reads a char from the given input stream, treating the two bytes read from the input stream
   * as a char. Character-encodings are ignored; the first byte is used as the high byte and
   * the second byte as the low byte.
   */
  public static final char readChar(final InputStream in) throws IOException {
    int ch1 = in.read();
    int ch2 = in.read();
    // OR-ing the values is negative if either one is -1, so a single test catches EOF on either
    // byte.
    if ((ch1 | ch2) < 0)
      throw new EOFException();
    return((char)((ch1 << 8) + ch2));
  }
  /*----------------------------------------------------------------------------*/

  /** Reads a big-endian signed 32-bit integer.
   */
  public static final int readInt(final InputStream in) throws IOException {
    int ch1, ch2, ch3, ch4;

    try {
      ch1 = in.read(); 
      ch2 = in.read(); 
      ch3 = in.read(); 
      ch4 = in.read();
      if ((ch1 | ch2 | ch3 | ch4) < 0) {
        // Gives the 1-based position of the first missing byte.
        final int whichNegative = ch1 < 0 ? 1 : (ch2 < 0 ? 2 : (ch3 < 0 ? 3 : 4));
        throw new EOFException("readInt: EOF reading byte " + whichNegative + " of 4.");
      }
    } catch (IOException e) {
      throw e;
    }

    // A first byte of 0x80 or more makes the result negative, so the value is signed.
    return((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));	
  }
  /*----------------------------------------------------------------------------*/


  public static final int readShort(final InputStream in) throws IOException {
    int ch1 = in.read();
    int ch2 = in.read();
    if ((ch1 | ch2) < 0)
      throw new EOFException();
    // The short cast sign-extends: bytes FF FE give -2, returned as an int.
    return((short)((ch1 << 8) + (ch2 << 0)));
  }

  /** Writes a string to the given output stream so readUtf8 may be used to parse it.
   *  The format is 4 bytes containing a signed 32-bit int (most significant first) giving
   *  the length of the encoded data, followed by the UTF-8 bytes of the string.
   */
  public static final void writeUtf8(String s, OutputStream out) throws IOException {
    // The prefix counts encoded bytes, not chars. For example, "é" is written with length 2.
    byte[] utfByteData = s.getBytes("UTF-8");
    int utfByteDataLength = utfByteData.length;
    writeInt(utfByteDataLength, out);
    out.write(utfByteData);
  }
  /*----------------------------------------------------------------------------*/

  public static final String readUtf8(final InputStream in) throws IOException {
    int lengthOfUtfByteData = checkLength(readInt(in));
    final byte[] utfByteData = readByteData(in, lengthOfUtfByteData);

    final String result = new String(utfByteData, "UTF-8");
    return result;
  }

  private static byte[] readByteData(final InputStream in, final int length) throws IOException {
    final int bufSize = 4096;
    // Short lengths are allocated directly. Longer ones are read in 4096-byte chunks, so a bogus
    // length fails at EOF before the full claimed size is buffered.
    if (length <= bufSize) {
      final byte[] data = new byte[length];
      readFully(data, in);
      return data;
    }
    final ByteArrayOutputStream outStream = new ByteArrayOutputStream(bufSize);
    byte[] buf = new byte[bufSize];
    int remaining = length;
    while (remaining > 0) {
      if (remaining < buf.length) {
        buf = new byte[remaining];
      }
      try {
        readFully(buf, in);
      } catch (NotEnoughBytesException e) {
        // This reports the total read across all chunks. For example, with length 10000, 1808
        // bytes remaining and 100 read in the last chunk, it reports 8292.
        throw new NotEnoughBytesException(length - remaining + e.getNumBytesRead(), length);
      }
      outStream.write(buf, 0, buf.length);
      remaining -= buf.length;
    }
    return outStream.toByteArray();
  }
  /*----------------------------------------------------------------------------*/

  public static final class NotEnoughBytesException extends EOFException {

    private static final long serialVersionUID = 1882967168605522955L;

    private final int numBytesRead;

    public NotEnoughBytesException(int numBytesRead, int numExpected) {
      super("Stream was closed after " + numBytesRead + " byte(s); expected " + numExpected + " byte(s).");
      this.numBytesRead = numBytesRead;
    }

    public int getNumBytesRead() { return this.numBytesRead; }
  }

  public static final void readFully(byte[] buf, final InputStream inStream) throws EOFException, IOException {
    StreamUtil.readFully(buf, inStream, null);
  }
  /*----------------------------------------------------------------------------*/

  /** Fills the given byte array with successively read bytes until either an EOF is hit (in which 
    * case an EOFException is thrown) or the array has been filled. Will never return anything but 
    * a fully filled array.
    * If a listener was specified, its progressMade() is invoked after each read. Because this method 
    * blocks, GUI representations of the meter need to run on other threads. Progress indications 
    * proceed from 1 to 0.
    * 
    * @param data byte array to be filled, must be non-null.
    * @param ins {@link InputStream} to read data from, must be non-null. 
    * @param listener may be null.
    */
  public static final void readFully(byte[] data, InputStream ins, WlMeteredProgressListener listener) 
  throws EOFException, IOException {
    try {

      int totBytesRead = 0;
      int bytesLeft = data.length;      
      while (bytesLeft>0) {

        int bytesRead = ins.read(data, totBytesRead, bytesLeft);
        if (bytesRead < 0) {
          throw new NotEnoughBytesException(totBytesRead, data.length);

        } 
        else if (bytesRead == 0) {
          // For robust handling, attempt read again.
          int singleByte = ins.read();
          if (singleByte < 0) {
            throw new NotEnoughBytesException(totBytesRead, data.length);
          }
          // else -- otherwise, put this byte in the array.
          data[totBytesRead] = (byte) singleByte;
          bytesRead++;
        }
        // else -- bytesRead>0, nothing special to do

        totBytesRead += bytesRead;      
        bytesLeft -= bytesRead;            

        if (listener != null) {
          // Reports the fraction still unread, and it reaches 0 when the array is full.
          listener.progressMade(((float) bytesLeft) / data.length);
        }      
      }


    } catch (IOException e) {
      // Just rethrow.
      throw e;
    }    
  }
  /*----------------------------------------------------------------------------*/

  /** Returns the big-endian byte encoding of the given int. */
  public static final byte[] encodeBigEndian(int i) {
    // Same byte order as writeInt.
    byte[] result = {
        (byte) ((i>>>24) & 0xFF),
        (byte) ((i>>>16) & 0xFF),
        (byte) ((i>>>8 ) & 0xFF),
        (byte) (i & 0xFF)
    };
    return result;
  }


  public static final String readStreamAsString(InputStream ins, String encoding) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte[] buf = new byte[4096];
    while (true) {
      int nRead = ins.read(buf);
      // Only -1 ends the loop, so a zero-length read just repeats.
      if (nRead == -1) {
        break;
      }
      baos.write(buf,0,nRead);
    }
    String resultBytesRead = new String(baos.toByteArray(),encoding);
    return resultBytesRead;
  }
  /*----------------------------------------------------------------------------*/

  public static void copy(InputStream ins, OutputStream outs, final boolean doCloseOutput) throws IOException {
    byte[] buf = new byte[1024];
    while (true) {
      int numRead = ins.read(buf);
      if (numRead < 0) {
        break;
      }
      outs.write(buf, 0, numRead);
    }
    outs.flush();
    // Output is always flushed but closed only on request. The input stream is never closed.
    if (doCloseOutput) {
      outs.close();
    }
  }
  /*----------------------------------------------------------------------------*/

}
/* eof */
