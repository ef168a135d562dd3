/*
 * Declares an IOException subclass, created with or without a detail message, so any existing
 * IOException handler also catches it.
 */
package com.raltelin.util.gzip;

import java.io.IOException;

/**
 * Thrown for internal ZStream errors.
 */
public class ZStreamException extends IOException {
	private static final long serialVersionUID = -6338398438104696222L;

	public ZStreamException() {
		super();
	}
	public ZStreamException(String message) {
		super(message);
	}

}
