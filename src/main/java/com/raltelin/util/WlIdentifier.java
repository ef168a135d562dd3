package com.raltelin.util;

import com.raltelin.util.unicode.WlUnicodeUtils;

/**
 * Character classes of XML identifiers (names).
 */
public final class WlIdentifier {

	private WlIdentifier() {
	}

	/**
	 * Whether the character is an XML 1.0 NameChar: a letter, a digit, '.', '-', '_', ':', a
	 * combining mark or an extender.
	 */
	public static boolean getIsNameChar(char ch) {
		return ch == '.' || ch == '-' || ch == '_' || ch == ':'
				// Extenders that are not letters themselves (the others are modifier letters).
				|| ch == (char) 0xB7 || ch == (char) 0x387
				|| WlUnicodeUtils.getIsLetter(ch) || WlUnicodeUtils.getIsDigit(ch)
				|| WlUnicodeUtils.getIsMark(ch)
				// Ideographic letter numbers such as U+3007 count as letters in XML names.
				|| WlUnicodeUtils.getCharHasPropertyIndex(ch, WlUnicodeUtils.PROP_INDEX__LETTER_NUMBER);
	}
}
