package com.raltelin.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Caps reads at segmentLength bytes of a shared stream. close() skips past any unread part of the
 * segment but leaves the underlying stream open, so the next segment starts at the right position.
 */
public final class BoundedSegmentInputStream extends InputStream {

  /* Instance Variable Declarations */
  private long bytesRead = 0;
  
  private final InputStream in;
  private final long segmentLength;
  private final WlMeteredProgressListener readProgressListener;
  
  /* Instance Variable Declarations ---> Construction */
  /** Instantiates a new {@link BoundedSegmentInputStream}, reading from the given
    * {@link InputStream} but only returns no more than the given segmentLength of bytes
    * (if that many exist). If segmentLength bytes cannot be read, the stream will end
    * when bytes cease to be provided by the underlying stream.
    * @param in must not be null.
    * @param segmentLength must not be zero.
    * @param progressListenerIfAny may be null, an instance of {@link WlMeteredProgressListener}.
    */
  public BoundedSegmentInputStream(
    final InputStream in, 
    long segmentLength,
    WlMeteredProgressListener progressListenerIfAny) {
    
    // Zero is rejected because segmentLength is also the divisor in notifyProgressListener.
    if (in == null || segmentLength == 0)
      throw new IllegalArgumentException();
    
    this.in = in;
    this.segmentLength = segmentLength;
    this.readProgressListener = progressListenerIfAny;
  }
  /*------------------------------------------------------------------------------*/
  
  /* Instance Method Implementations ---> Method Override */
  
  public int read() throws IOException {
    
    if (this.bytesRead >= this.segmentLength)
      return -1;
    
    // else 
    int result = this.in.read();
    if (result >= 0) {
      this.bytesRead++;
      notifyProgressListener();
    }
    return result;
  }
  /*------------------------------------------------------------------------------*/
  
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  /*------------------------------------------------------------------------------*/
  
  public int read(byte[] b, int off, int len) throws IOException {
    
    // The segment is exhausted: report end of stream.
    if (len > 0 && this.bytesRead >= this.segmentLength)
      return -1;
    
    // The cast cannot overflow because the result is never above len. For example, a segment of 10
    // with 7 already read and len 4096 gives maxLen 3.
    int maxLen = (int) Math.min(this.segmentLength-this.bytesRead, len);
    
    // A zero-length request skips the end-of-segment check and is passed straight to the
    // underlying stream.
    int lengthRead = this.in.read(b, off, maxLen);
    if (lengthRead > 0) {
      this.bytesRead += lengthRead;
      notifyProgressListener();
    }
    
    return lengthRead;
  }
  /*------------------------------------------------------------------------------*/
  
  public int available() throws IOException {
    return (int) Math.min(this.segmentLength - this.bytesRead, 
      this.in.available()); }
  /*------------------------------------------------------------------------------*/
  
  public synchronized void mark(int readlimit) { 
    // This throws rather than ignoring the call, so callers must check markSupported() first.
    throw new IllegalStateException("Mark not supported."); }
  /*------------------------------------------------------------------------------*/
  
  public boolean markSupported() { return false; }
  /*------------------------------------------------------------------------------*/
  
  public synchronized void reset() throws IOException {
    throw new IOException("Reset not supported."); }
  /*------------------------------------------------------------------------------*/
  
  public long skip(long n) throws IOException {
    
    long skipped = 0;
    
    long maxSkipAmount = Math.min(this.segmentLength - this.bytesRead, n);
    if (maxSkipAmount > 0) {
      skipped = this.in.skip(maxSkipAmount);
    }
    
    // skip() does not notify the progress listener, so skipped bytes show no progress.
    this.bytesRead += skipped;
    return skipped;    
  }
  /*------------------------------------------------------------------------------*/
  
  public void close() throws IOException {
    
    // Skip forward until the segment length is reached.
    while (this.bytesRead < this.segmentLength) {
      
      // The loop fails if the underlying skip returns 0 or less before the segment is used up.
      // This includes the case where that stream has already ended.
      long skipped = this.in.skip(this.segmentLength - this.bytesRead);
      
      if (skipped <= 0) {
        throw new IOException(
          "Unable to read remainder of segment, stranding "
          + (this.segmentLength - this.bytesRead)
          + " bytes.");
      }
      // else
      
      this.bytesRead += skipped;
    }

    // Do not close input stream. There may be more segments in it.
  }
  /*------------------------------------------------------------------------------*/
  
  /* Instance Method Implementations ---> Non-Public */
  
  private void notifyProgressListener() {
    if (this.readProgressListener != null) {
      // This reports the fraction still unread, which falls from 1 to 0. For example, 25 bytes
      // read of a 100-byte segment gives 0.75.
      float percentRemaining = (float) (this.segmentLength - this.bytesRead) / this.segmentLength;
      this.readProgressListener.progressMade(percentRemaining);
    }
  }
  /*------------------------------------------------------------------------------*/
}
