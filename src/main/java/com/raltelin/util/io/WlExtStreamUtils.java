package com.raltelin.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WlExtStreamUtils {

	// returns everything in the stream
	public static byte[] readAllBytesAndClose(final InputStream inStream) throws IOException {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];

		// read all data
		try {
		while (true) {
			final int numReadIfAny = inStream.read(buf);
			// Only a negative count ends the loop; a zero-byte read just loops again.
			if (numReadIfAny < 0) {
				break;
			} else {
				outStream.write(buf, 0, numReadIfAny);
			}
		}

		} finally {
		// close the physical resources
		outStream.close();
		// Closed whether reading ends normally or with an exception.
		inStream.close();
		}
		return outStream.toByteArray();
	}

	
}
