package com.raltelin.util.net;

/**
 * URL encoding and decoding of Strings.
 *
 * <p>
 * Encoding considerations: Default encoding is UTF-8.
 * </p>
 */
public final class UrlEncoderDecoder {

    /**
     * Indexed by byte value 0-255. Only the unreserved set is true, so everything else, including
     * space and '*', is percent-encoded.
     */
    private static final boolean[] IS_UNRESERVED_CHARS = new boolean[256];
    static {
        for (int i = 65; i <= 90; ++i) {
            IS_UNRESERVED_CHARS[i] = true; // A-Z.
        }
        for (int i = 97; i <= 122; ++i) {
            IS_UNRESERVED_CHARS[i] = true; // a-z.
        }
        for (int i = 48; i <= 57; ++i) {
            IS_UNRESERVED_CHARS[i] = true; // 0-9.
        }
        // Additional unreserved characters indicated in RFC 3986.
        IS_UNRESERVED_CHARS[45] = true; // -
        IS_UNRESERVED_CHARS[46] = true; // .
        IS_UNRESERVED_CHARS[95] = true; // _
        IS_UNRESERVED_CHARS[126] = true; // ~
    }

    /**
     * Encodes a String using the UTF-8 encoding.
     *
     * @param unEncodedString
     *            an un-encoded String.
     * @return a URL-safe, encoded String.
     */
    public static String encode(final String unEncodedString) {
        byte[] stringBytes;
        try {
        	// A null input also lands in this catch and surfaces as the RuntimeException.
        	stringBytes = unEncodedString.getBytes("UTF-8");
        } catch (final Exception e) {
        	throw new RuntimeException("Could not convert String to byte array.");
        }

        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < stringBytes.length; ++i) {
        	// Masking turns the signed byte into 0-255 so it can index the table. Multi-byte
        	// characters are encoded byte by byte, so 'é' becomes %c3%a9.
        	final int ch = stringBytes[i] & 0xff;
        	if (IS_UNRESERVED_CHARS[ch]) {
        		buffer.append((char) ch);
        	} else {
        		// toHexString gives lowercase digits with no padding, so a byte like 0x0a needs
        		// the added zero to yield %0a.
        		final String hexString = Integer.toHexString(ch);
        		if (hexString.length() == 1) {
        			buffer.append("%0");
        		} else {
        			buffer.append('%');
        		}
        		buffer.append(hexString);
        	}
        }
        return buffer.toString();
    }

    /**
     * Decodes a URL-safe encoded String back to the original String.
     *
     * @param encodedString
     *            a URL-safe encoded String.
     * @return an un-encoded String.
     * @throws Exception
     *             Thrown if encodedString contains a malformed sequence of
     *             encoded octets (such as a '%' not followed by two hex digits
     *             or only the first surrogate of a surrogate pair).
     */
    public static String decode(final String encodedString) throws Exception {
        // '+' becomes a space, while "%2B" still decodes to '+'.
        final boolean mapPlusToSpace = true;

        // The buffer holding UTF-8 bytes is allocated with a fixed number of
        // bytes per input character, which is enough for any UTF-8 sequence
        // (at most 4 bytes per character).
        final int encodedLength = encodedString.length();
        final byte[] utf8Bytes = new byte[encodedLength * 8];
        int numUtf8Bytes = 0;
        for (int i = 0; i < encodedLength; i++) {
            final int encodedChar = encodedString.charAt(i) & 0xffff;
            if (encodedChar == '%') {
                // Encoded octet.
                if ((i + 2) >= encodedLength) {
                    throw new Exception(
                        "Encoded string is invalid ('%' without octet).");
                }
                final String hexString = encodedString.substring(i + 1, i + 3);
                i += 2; // Skip the two digits.
                // Characters that are not hex digits throw NumberFormatException rather than the
                // Exception above.
                final int utf8Byte = Integer.parseInt(hexString, 16);
                // Bytes are stored as given. A malformed UTF-8 sequence built from them comes out
                // as replacement characters from the final String constructor, not as an
                // exception.
                utf8Bytes[numUtf8Bytes++] = (byte) utf8Byte;
            }
            else if (encodedChar < 128) {
                // Non-percent-encoded ASCII character.
                final int unEncodedChar = (encodedChar == '+') && mapPlusToSpace
                    ? ' ' // Plus-sign encoding of spaces.
                    : encodedChar;
                utf8Bytes[numUtf8Bytes++] = (byte) unEncodedChar;
            }
            else {
                // Non-percent-encoded non-ASCII character: Convert to UTF-8.
                // A character in the surrogate range must be the high surrogate
                // of a pair, and the low surrogate follows it.
                int utf16word1;
                int utf16word2;
                int unEncodedChar;

                if ((encodedChar >= 0xD800) && (encodedChar < 0xE000)) {
                    utf16word1 = encodedChar;

                    // The first character must be a high surrogate.
                    if (utf16word1 >= 0xDC00) {
                        throw new Exception(
                            "Encoded string is invalid (second surrogate found first).");
                    }

                    // Get the next character.
                    if ((i + 1) >= encodedLength) {
                        throw new Exception(
                            "Encoded string is invalid (single surrogate).");
                    }
                    utf16word2 = encodedString.charAt(++i) & 0xffff;

                    // This should be a 'low' surrogate (DC00 to DFFF).
                    if ((utf16word2 < 0xDC00) || (utf16word2 >= 0xE000)) {
                        throw new Exception(
                            "Encoded string is invalid (bad second surrogate).");
                    }

                    // This should be a valid surrogate pair. Extract the
                    // extended (U+10000 to U+10FFFF) code point.
                    final int unicodeNonBmp = 0x10000 + (((utf16word1 - 0xD800) << 10) |
                        (utf16word2 - 0xDC00));
                    // Example: D83D followed by DE00 gives 0x10000 + ((0x3D << 10) | 0x200) =
                    // 0x1F600.
                    unEncodedChar = unicodeNonBmp;
                }
                else {
                    // A character of the Basic Multilingual Plane is its own
                    // code point.
                    unEncodedChar = encodedChar;
                }

                // Get the UTF-8 encoding of the code point.
                if (unEncodedChar < 0x80) {
                    // 1-byte UTF-8 sequence.
                    utf8Bytes[numUtf8Bytes++] = (byte) unEncodedChar;
                }
                else if (unEncodedChar < 0x800) {
                    // 2-byte UTF-8 sequence.
                    final int byte1 = 0x80 | (unEncodedChar & 0x3f); // Byte 1 = bits 0-5.
                    // For U+00E9: byte0 = 0xC0 | 0x03 = 0xC3 and byte1 = 0x80 | 0x29 = 0xA9.
                    final int byte0 = 0xC0 | (unEncodedChar >> 6); // Byte 0 = bits 6-10.
                    final int maskByte0 = byte0 & 0xff;
                    final int maskByte1 = byte1 & 0xff;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte0;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte1;
                }
                else if (unEncodedChar < 0x10000) {
                    // 3-byte UTF-8 sequence.
                    final int byte2 = 0x80 | (unEncodedChar & 0x3f); // Byte 2 = bits 0-5
                    final int byte1 = 0x80 | ((unEncodedChar >> 6) & 0x3f); // Byte 1 = bits 6-11.
                    // For U+20AC this yields 0xE2, 0x82, 0xAC.
                    final int byte0 = 0xE0 | (unEncodedChar >> 12); // Byte 0 = bits 12-15.
                    final int maskByte0 = byte0 & 0xff;
                    final int maskByte1 = byte1 & 0xff;
                    final int maskByte2 = byte2 & 0xff;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte0;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte1;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte2;
                }
                else {
                    // 4-byte UTF-8 sequence.
                    final int byte3 = 0x80 | (unEncodedChar & 0x3f); // Byte 3 = bits 0-5.
                    // Byte 2 = bits 6-11.
                    final int byte2 = 0x80 | ((unEncodedChar >> 6) & 0x3f);
                    // Byte 1 = bits 12-17.
                    final int byte1 = 0x80 | ((unEncodedChar >> 12) & 0x3f);
                    // Byte 0 = bits 18-20.
                    final int byte0 = 0xF0 | (unEncodedChar >> 18);
                    // For U+1F600 this yields 0xF0, 0x9F, 0x98, 0x80.
                    final int maskByte0 = byte0 & 0xff;
                    final int maskByte1 = byte1 & 0xff;
                    final int maskByte2 = byte2 & 0xff;
                    final int maskByte3 = byte3 & 0xff;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte0;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte1;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte2;
                    utf8Bytes[numUtf8Bytes++] = (byte) maskByte3;
                }
            }
        }

        // Now, we have an array of all the UTF8 bytes. We can create our
        // new String.
        return new String(utf8Bytes, 0, numUtf8Bytes, "UTF-8");
    }
}
