package com.raltelin.util.gzip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Input stream that inflates deflated data read from another stream.
 */
public class ZInputStream extends InflaterInputStream {

	/**
	 * @param in the deflated data.
	 * @param nowrap true for raw deflate data, false for data with a zlib header and checksum.
	 */
	public ZInputStream(InputStream in, boolean nowrap) {
		super(in, new Inflater(nowrap));
	}

	/**
	 * Closes the underlying stream and frees the inflater.
	 */
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			inf.end();
		}
	}
}
