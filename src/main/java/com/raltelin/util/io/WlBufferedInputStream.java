package com.raltelin.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * implements an input stream filter that reads into an internal byte array and parcels out data out of that array upon repeated reads.
 */
public final class WlBufferedInputStream extends InputStream {

	//
	// implements an input stream filter that reads into an internal byte array and parcels out data out of that array upon repeated reads.
	//
	//   We use the term 'read' for triggering a low-level reading into our buffer, and 'fetch' for successful calls into the read fxns which just extract data from our buffer.
	//
	// features:
	//   - is a filter which can wrap around any other existing input stream
	//
	//   - during instantiation, you are allowed to specify the desired buffer size; buffers smaller than MinInBufSize are enlarged to MinInBufSize
	//
	// BEHAVIOR DIFFERENCES FROM REAL BUFFERED INPUTSTREAM:
	//   - All error thrown from the constructor will be IllegalArgumentExceptions
	//



	//
	// CONSTANTS
	//


	private static final int KByte = 1024;

	private static final int MinInBufSize = 4 * KByte;



	//
	// MEMBER VARS
	//

	// the input stream which this stream buffers from
	private final InputStream inStream;

	// the buffer which holds data read from the input stream.
	private final byte[] inBuf;
	// tells how many bytes are filled in the buffer.
	private int numBytesInBuffer = 0;
	// tells the index in the buffer with the next byte to return.
	private int nextByteIndex = 0;



	//
	// CONSTRUCTOR
	//

	public WlBufferedInputStream(final InputStream inStream_, final int bufferSizeToTry) {
		if (inStream_ == null) {
			throw new IllegalArgumentException();
		}
		inStream = inStream_;
		// Requests below MinInBufSize (4096 bytes) are raised to it, so 100 gives a 4096-byte
		// buffer; zero or negative sizes are accepted the same way.
		inBuf = new byte[Math.max(MinInBufSize, bufferSizeToTry)];
	}



	//
	// QUERIES
	//

	// returns the unread bytes in our buffer plus what the underlying stream reports as available.
	public int available() throws IOException {
		// we add our buffered bytes to what available() of the underlying stream reports.
		return (numBytesInBuffer - nextByteIndex) + inStream.available();
	}



	//
	// OPERATIONS ON THE INPUTSTREAM ITSELF
	//


	// closes this stream, guaranteeing that any underlying streams are also closed.
	public void close() throws IOException {
		inStream.close();
	}



	//
	// READ FXNS
	//


	// Reads a single byte from this stream.
	public int read() throws IOException {
		// The buffer is refilled only once it is fully consumed, so bytes already buffered are
		// never discarded.
		if (nextByteIndex >= numBytesInBuffer) {
			final boolean foundEndOfStream = refillBuffer();
			if (foundEndOfStream) {
				return -1;
			}
		}
		// Masking maps signed bytes to 0..255, keeping -1 free to mean end of stream.
		return inBuf[nextByteIndex++] & 0xff;
	}


	// Reads bytes from this byte-input stream into the specified byte array.
	public int read(final byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}


	// read with all args, checking that the array is allocated and the range is within bounds.
	public int read(final byte[] buf, final int off, final int maxBytesToRead) throws IOException {
		// error handling:
		if (buf == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (maxBytesToRead < 0) || (off + maxBytesToRead > buf.length)) {
			throw new IndexOutOfBoundsException();
		}
		
		int numBytesToReturn;
		// A zero-length request returns 0 without touching the underlying stream, even at end of
		// stream.
		if (maxBytesToRead == 0) {
			numBytesToReturn = 0;
		} else {
			// make sure we have at least some data in our buffer to fetch from.
			if (nextByteIndex >= numBytesInBuffer) {
				final boolean foundEndOfStream = refillBuffer();
				if (foundEndOfStream) {
					return -1;
				}
			}
			
			// copy over whatever data we have from our buffer to the user's buffer.
			numBytesToReturn = Math.min(maxBytesToRead, (numBytesInBuffer - nextByteIndex));
			// At most the bytes left in the buffer are returned, so one call never spans two
			// refills and callers may get fewer bytes than asked.
			System.arraycopy(inBuf, nextByteIndex, buf, off, numBytesToReturn);
			nextByteIndex += numBytesToReturn;
		}
		return numBytesToReturn;
	}


	// SKIP FXN

	// Skips over and discards n bytes of data from this input stream.
	public long skip(final long n) throws IOException {
		long numBytesToSkip = 0;
		// Zero or negative n skips nothing. With buffered bytes left, the skip stops at the
		// buffer's end and does not reach into the underlying stream.
		if (n > 0) {
			// if there's no data in our buffer...
			if (nextByteIndex >= numBytesInBuffer) {
				// then just defer to the other input stream to do the skipping.
				numBytesToSkip = inStream.skip(n);
			} else {
				// otherwise, just modify our own internal index.
				numBytesToSkip = Math.min(n, numBytesInBuffer - nextByteIndex);
				nextByteIndex += numBytesToSkip;
			}
		}
		return numBytesToSkip;
	}




	//
	// PRIVATE HELPER FXNS
	//

	// Tries to refill the buffer by reading from the underlying stream.
	// @returns whether we found the end of the stream.
	private boolean refillBuffer() throws IOException {
		boolean foundEndOfStream = false;
		final int numBytesRead = inStream.read(inBuf);
		// A read returning zero bytes is also treated as end of stream; the counters stay as they
		// were, so the buffer remains exhausted.
		if (numBytesRead <= 0) {
			foundEndOfStream = true;
		} else {
			numBytesInBuffer = numBytesRead;
			nextByteIndex = 0;
		}
		return foundEndOfStream;
	}


}
