package com.raltelin.util.text;

/**
 * Interface for parsing floating point numbers from strings.
 */
public interface NumberParser {
	/**
	 * Parse the string into a floating point value and return it.
	 */
	public double parseDouble(final String stringToParse);
}
