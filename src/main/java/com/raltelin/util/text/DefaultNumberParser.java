package com.raltelin.util.text;

import com.raltelin.util.j2me.J2meDataFormatUtils;

/**
 * parseDoubleStrict is not part of NumberParser, so only callers typed as this class can reach it.
 */
public final class DefaultNumberParser implements NumberParser {
	/**
	 * Parses a double from the string.
	 */
	@Override
	public double parseDouble(final String stringToParse) {
		return J2meDataFormatUtils.parseDouble(stringToParse);
	}

	/**
	 * Parses a double from the string using the strict parser.
	 */
	public double parseDoubleStrict(final String stringToParse) {
		return J2meDataFormatUtils.parseDoubleStrict(stringToParse);
	}
}
