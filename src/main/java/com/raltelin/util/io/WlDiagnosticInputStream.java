package com.raltelin.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Wraps around existing InputStreams and services read calls by calling upon that underlying InputStream, all the while collecting diagnostic statistics.
 */
public final class WlDiagnosticInputStream extends InputStream {

	//
	// features:
	//   - an input stream filter which reads from a specified input stream and collects read statistics
	//


	//
	// MEMBER VARS
	//

	private final byte[] oneByteBuf = new byte[1]; // to use when having to implement a one-byte 'read'


	private final InputStream inStream;

	// capture the time instantiated--> used for time-based binning.
	private final long streamInstantiationTime;
	/**
	 * Width limit of a bin, measured from the bin's first recorded operation; always positive.
	 */
	private final long maxMillisecondsPerBin;


	//
	// READ-READ STATISTICS
	//

	private final Vector readStatsBinList = new Vector(); // a Vector of ReadStatsBin objects
	/**
	 * Never null; finished bins move into readStatsBinList, and this one collects new operations.
	 */
	private ReadStatsBin currentReadStatsBin; // the current ReadStatsBin object, which may change from time to time.
	private long totalBytesRead = 0;


	// maintains statistics on read calls.
	// ALGORITHM: collect whatever stats you can in a bin. If that bin grows too big, swap in another one.
	private final class ReadStatsBin {

		private boolean includesSkip = false; // whether this bin includes statistics from skip operations
		private long numOperations = 0; // the number of read operations we've registered for this bin
		private long totNumBytesRead = 0; // the total number of bytes we've read for this bin

		private long firstTimeInBin; // the earliest time at which we read
		private long lastTimeInBin; // the last time we read in this bin

		public long getFirstTimeInBin() { return firstTimeInBin; }


		// constructor
		public ReadStatsBin() {
			// -1 marks a bin with no operations yet; add and toString both test for a negative
			// value.
			firstTimeInBin = -1;
			lastTimeInBin = -1;
		}

		// captures the stats for one read operation. isMutator
		public void add(final long curTimeInMs, final boolean wasPartSkip, final long numBytesNowRead) {
			includesSkip = includesSkip || wasPartSkip;
			numOperations++;
			totNumBytesRead += numBytesNowRead;

			// Only the first operation sets the start time, which fixes the bin's window.
			if (firstTimeInBin < 0) {
				firstTimeInBin = curTimeInMs;
			}
			lastTimeInBin = curTimeInMs;
		}

		public String toString() {
			final String retStr;
			if (firstTimeInBin < 0) {
				retStr = "No reads";
			} else {
				// Times are shown relative to stream creation; a first read at 5200 ms with
				// creation at 5000 ms prints as 200ms.
				final long relativeBinStartTime = firstTimeInBin - streamInstantiationTime;
				final long binWidth = lastTimeInBin - firstTimeInBin;
				retStr = relativeBinStartTime + "ms (over " + binWidth + "ms): " + numOperations + " read(s) of " + totNumBytesRead + " byte(s)";
			}
			return retStr;
		}

	}


	//
	// CONSTRUCTOR AND INITIALIZATION
	//


	public WlDiagnosticInputStream(final InputStream inStream_, final long maxMillisecondsPerBin_) {
		// arg check
		if ( (inStream_ == null) || (maxMillisecondsPerBin_ <= 0) ) {
			// A non-positive width is rejected because with it every operation would open a new
			// bin.
			throw new IllegalArgumentException();
		}

		// set input stream
		inStream = inStream_;
		maxMillisecondsPerBin = maxMillisecondsPerBin_;
		streamInstantiationTime = System.currentTimeMillis();

		// set up the statistics collection system
		currentReadStatsBin = new ReadStatsBin();
	}



	//
	// QUERIES
	//

	// returns what the underlying stream reports as available
	public int available() throws IOException {
		return inStream.available();
	}



	//
	// OPERATIONS ON THE INPUTSTREAM ITSELF
	//

	public void close() throws IOException {
		inStream.close();
	}


	//
	// READ FXNS
	//

	// Reads the next byte of data from the input stream
	public int read() throws IOException {
		// Single-byte reads go through the array path, so they are counted as operations too.
		final int numBytesRead = read(oneByteBuf, 0, 1);
		return ((numBytesRead > 0) ? (oneByteBuf[0] & 0xff) : -1);
	}


	// Reads up to len bytes of data from the input stream into an array of bytes.
	public int read(final byte[] buf, final int off, final int maxBytesToRead) throws IOException {
		final int numBytesRead = inStream.read(buf, off, maxBytesToRead);
		// end of stream (-1) counts as zero bytes read
		recordRead(false, buf.length, off, maxBytesToRead, Math.max(numBytesRead, 0));
		return numBytesRead;
	}


	// reads up to buf.length bytes of data from the input stream into an array of bytes.
	public int read(final byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}


	//
	// SKIP FXN
	//

	public long skip(final long n) throws IOException {
		final long numBytesSkipped = inStream.skip(n);
		// The requested count n fills both the size and request arguments, and the bin is marked
		// as including a skip; skipped bytes add to totalBytesRead.
		recordRead(true, n, 0, n, numBytesSkipped);
		return numBytesSkipped;
	}


	//
	// MARKING AND RESETTING
	//

	// does not support marking or resetting
	public boolean markSupported() {
		return false;
	}

	/* mark doesn't do anything*/
	public void mark(final int readlimit) {
		// doesn't do anything
	}
	
	/* reset always throws IOExceptions */
	public void reset() throws IOException {
		throw new IOException();
	}


	// OTHER

	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append("Read " + totalBytesRead + " bytes.\nBins: ");
		final int numBinsInList = readStatsBinList.size();
		for (int curRsbIndex = 0; curRsbIndex < numBinsInList; curRsbIndex++) {
			final ReadStatsBin curRsb = (ReadStatsBin)readStatsBinList.elementAt(curRsbIndex);
			buf.append("  " + curRsb.toString() + "\n");
		}
		// The current bin is printed last because it is not yet in the list; an unused stream
		// shows "No reads".
		buf.append("  " + currentReadStatsBin + "\n");
		return buf.toString();
	}

	//
	// PRIVATE HELPER FXNS
	//

	// keeps track of the fact that we have read (or rather, skipped) a certain number of bytes
	private void recordRead(final boolean readOrSkip, final long bufArraySize, final long startIndex, final long numBytesRequested, final long numBytesRead) {
		// One timestamp drives both the rollover check and the recorded time, so they always
		// agree.
		final long curTime = System.currentTimeMillis();
		final long firstTimeInBin = currentReadStatsBin.getFirstTimeInBin();

		// if we should make a new bin, then create a new one and put the old one away.
		if ((firstTimeInBin >= 0) && ((curTime - firstTimeInBin) >= maxMillisecondsPerBin)) {
			readStatsBinList.addElement(currentReadStatsBin);
			currentReadStatsBin = new ReadStatsBin();
		}

		// register the read-stats for the current bin.
		currentReadStatsBin.add(curTime, readOrSkip, numBytesRead);
		totalBytesRead += numBytesRead;
	}



}
