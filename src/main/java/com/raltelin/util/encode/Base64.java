package com.raltelin.util.encode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Provides a Base64 encoding/decoding utility.
 * <p>
 * UTF-8 is used to encode Strings as bytes and to decode bytes as Strings.
 */
public final class Base64
{
    
    /**
     * The Base64 alphabet, indexed by six bit value.  Used to compute the encoding and decoding tables.
     */
    private static final String SIX_BIT_ENCODING_STRING =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        
    /**
     * SIX_BIT_DECODING_OF_CHAR[c] == -1 if the char is not a valid encoding character.
     * SIX_BIT_DECODING_OF_CHAR[c] >= 0 if the char is an encoding of that six bit number.
     */
    static final int[] SIX_BIT_DECODING_OF_CHAR = computeSixBitDecodingOfChar();
    
    /**
     * Results of {@link DecoderByteSource#decodeNextChar()} that are not bytes.
     */
    private static final int DECODE_CHAR_RESULT__NO_BYTE_PRODUCED = -2;
    private static final int DECODE_CHAR_RESULT__END_OF_ENCODING = -1;
    
    /** Maximum width of lines in the output. */
    private static final int MAX_LINE_WIDTH = 64;
    
    /**
     * Maps each possible twelve bit value to its two encoding chars, the first char in the high byte
     * and the second char in the low byte. For example, the first entry is 'A' followed by 'A', the
     * next entry is 'A' followed by 'B', and entry 64 is 'B' followed by 'A'.
     */
    private static final int[] TWO_CHAR_ENCODINGS_OF_TWELVE_BITS = computeTwoCharEncodingsOfTwelveBits();
    
    /**
     * Encodes the given string into a string of Base64 characters.  The string is encoded as bytes using UTF-8
     * encoding, and then these bytes are converted to Base64 using the encodeBytes method.
     * 
     * @param unencodedString
     * @param enableLineWrap  false when the encoded string should not be wrapped to lines of length 64
     * @return the Base64 string representing the given string
     * @see #encodeBytes(byte[], boolean)
     */
    public static String encodeString(String unencodedString, boolean enableLineWrap)
    {
        byte[] bytes;
        try
        {
            bytes = unencodedString.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("Unable to decode UTF-8.");
        }
        return encodeBytes(bytes, enableLineWrap);
    }
    
    /**
     * Decodes the Base64 encoding of a UTF-8 encoded string of bytes back into the string that was encoded.
     * This uses the {@link #decodeToBytes(String)} method and then decodes the resulting bytes using
     * UTF-8 just as the {@link #encodeString(String, boolean)} method encoded them prior to using
     * {@link #encodeBytes(byte[], boolean)} to encode the bytes as Base64.
     * 
     * @param encodedString
     * @return the string represented by the Base64 encoded UTF-8 bytes
     * @throws Exception  if the encoded string cannot be decoded as a Base64-encoded representation of a
     * sequence of bytes
     * @see #decodeToBytes(String)
     */
    public static String decodeToString(String encodedString) throws Exception
    {
        return bytesToString(decodeToBytes(encodedString));
    }

    /**
     * Encodes the given array of integers, each integer as its four bytes from the most significant
     * to the least significant.
     * 
     * @param ints
     * @param enableLineWrap
     * @return the Base64 encoding of the given array of integers
     */
    public static String encodeInts(int[] ints, boolean enableLineWrap)
    {
        return encodeByteSource(new IntArrayByteSource(ints), enableLineWrap);
    }
    
    /**
     * Decodes a given integer array, assuming that the encoded integers are in big endian order. A number
     * of decoded bytes that is not a multiple of four indicates that some of the integers were not
     * completely encoded, and an Exception is thrown when this occurs.
     * 
     * @param encodedInts  a base64-encoded representation of a sequence of integers
     * @return the integers represented by the encoded integers
     * @throws Exception  if the number of decoded bytes is not a multiple of four
     */
    public static int[] decodeToInts(String encodedInts) throws Exception
    {
        DecoderByteSource byteSource = new DecoderByteSource(encodedInts);
        int numBytes = byteSource.getNumBytes();
        if (numBytes % 4 != 0) throw new Exception("Base64 encoded string contained an incomplete encoding of an integer.");
        int[] ints = new int[numBytes / 4];
        for (int i = 0; i < ints.length; i++)
        {
            int intValue = ((byteSource.nextByte()) << 24) | (((byteSource.nextByte()) << 16) & 0xff0000) |
                        (((byteSource.nextByte()) << 8) & 0xff00) | ((byteSource.nextByte()) & 0xff);
            ints[i] = intValue;
        }
        return ints;
    }
    
    /**
     * Encodes the given byte array into a string of base64 characters.
     * 
     * @param bytes  the input bytes to encode as a base64-encoded string
     * @param enableLineWrap
     * @return the base64-encoded version of the given bytes
     */
    public static String encodeBytes(byte[] bytes, boolean enableLineWrap)
    {
        return encodeByteSource(new ByteArrayByteSource(bytes), enableLineWrap);
    }
    
    /**
     * Encodes the given byte array into a string of base64 characters.
     * 
     * @param bytes  the input bytes to encode as a base64-encoded string
     * @param offset  the offset from which bytes will be base64-encoded
     * @param len  the number of bytes (starting at offset) to encode
     * @return the base64-encoded version of the given bytes
     */
    public static String encodeBytes(byte[] bytes, int offset, int len, boolean enableLineWrap)
    {
        return encodeByteSource(new ByteArrayByteSource(bytes, offset, len), enableLineWrap);
    }
    
    /**
     * Decodes a base64-encoded byte array back into the byte array that was encoded.
     * 
     * @param encodedBytes  the encoded data (may contain several newline characters)
     * @return the original bytes
     * @throws RuntimeException  if the number of encoding characters leaves a single character over
     */
    public static byte[] decodeToBytes(String encodedBytes) throws IOException
    {
        DecoderByteSource byteSource = new DecoderByteSource(encodedBytes);
        byte[] bytes = byteSource.getAllBytes();
        return bytes;
    }
    
    /**
     * Bytes to String converter that uses UTF-8 as the encoding.
     * 
     * @param bytes  the input bytes
     * @param offset  the starting position with which a String will be created from the given bytes
     * @param length  the maximum number of bytes to consume when creating the String
     * @return the String from the given bytes decoded using UTF-8
     */
    private static String bytesToString(byte[] bytes, int offset, int length)
    {
        try
        {
            String newString = new String(bytes, offset, length, "UTF-8");
            return newString;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("Unable to encode UTF-8.");
        }
    }
    
    /**
     * Bytes to String converter that uses UTF-8 as the encoding.
     * 
     * @param bytes  the input bytes
     * @return the String representation of the given bytes converted using UTF-8
     */
    private static String bytesToString(byte[] bytes)
    {
        return bytesToString(bytes, 0, bytes.length);
    }
    
    /**
     * Encodes a given ByteSource as a base64-encoded String using the {@link #SIX_BIT_ENCODING_STRING} to
     * encode each six bits of plaintext. If line wrapping is enabled, this will insert \n characters after
     * every 64 characters of output.
     * 
     * @param source  provides the source of bytes
     * @param enableLineWrap
     * @return the base64-encoded output for the given ByteSource
     */
    private static String encodeByteSource(ByteSource source, boolean enableLineWrap)
    {

        // Choose the buffer size to hold the chars needed to encode the given number of bytes, including
        // additional bytes for line wrapping, plus four extra bytes.
        int bufferSize = ((source.getNumBytes() + 2) / 3) * 4;
        if (enableLineWrap) bufferSize += (bufferSize + MAX_LINE_WIDTH - 1) / MAX_LINE_WIDTH * 2;
        bufferSize += 4;
        FixedLengthByteBuffer result = new FixedLengthByteBuffer(bufferSize);

        int numCharsInLine = 0;
        boolean amDone = false;
        do
        {

            // If enableLineWrap is true, add a \n character after MAX_LINE_WIDTH number of characters are
            // output for the current line.
            if (enableLineWrap && numCharsInLine >= MAX_LINE_WIDTH)
            {
                result.add((int)'\n');
                numCharsInLine = 0;
            }
        
            // Get the next three bytes.  Each encoding of three bytes takes four chars in the output.
            // Partial three-byte blocks at the end are padded with the 0x3d ('=') character.
            int unencodedByteTriplet = source.nextThreeBytes();
            int numBytesInTriplet = unencodedByteTriplet >>> 30;
            int unencodedTwelveBits = (unencodedByteTriplet & 0xfff000) >>> 12;
            int firstTwoByteEncoding = TWO_CHAR_ENCODINGS_OF_TWELVE_BITS[unencodedTwelveBits];
            unencodedTwelveBits = unencodedByteTriplet & 0xfff;
            int secondTwoByteEncoding = TWO_CHAR_ENCODINGS_OF_TWELVE_BITS[unencodedTwelveBits];
            switch (numBytesInTriplet)
            {
                case 0:
                    amDone = true;
                    break;
                case 1:
                    result.add((firstTwoByteEncoding & 0xff00) >> 8);
                    result.add(firstTwoByteEncoding & 0xff);
                    result.add(0x3d);
                    result.add(0x3d);
                    amDone = true;
                    break;
                case 2:
                    result.add((firstTwoByteEncoding & 0xff00) >> 8);
                    result.add(firstTwoByteEncoding & 0xff);
                    result.add((secondTwoByteEncoding & 0xff00) >> 8);
                    result.add(0x3d);
                    amDone = true;
                    break;
                case 3:
                    result.add((firstTwoByteEncoding & 0xff00) >> 8);
                    result.add(firstTwoByteEncoding & 0xff);
                    result.add((secondTwoByteEncoding & 0xff00) >> 8);
                    result.add(secondTwoByteEncoding & 0xff);
                    break;
                default:
                    break;
            }
            numCharsInLine += 4;
            
        }
        while (!amDone);
        
        return bytesToString(result.getBytes(), 0, result.getNumBytes());
            
    }

    /**
     * Computes the entries of TWO_CHAR_ENCODINGS_OF_TWELVE_BITS.
     * Each entry is a 16 bit number holding the encoding char of the high six bits followed by the
     * encoding char of the low six bits, as 8 bit chars.
     */
    private static int[] computeTwoCharEncodingsOfTwelveBits()
    {
        int[] encodings = new int[64*64];
        for (int i = 0; i < encodings.length; i++)
        {
            int sixBits = i >>> 6;
            int highOrderChar = SIX_BIT_ENCODING_STRING.charAt(sixBits);
            sixBits = i & 63;
            int lowOrderChar = SIX_BIT_ENCODING_STRING.charAt(sixBits);

            encodings[i] = (highOrderChar << 8) | lowOrderChar;
        }
        return encodings;
    }

    /**
     * Populates the SIX_BIT_DECODING_OF_CHAR array. The decoding of a char is a number between 0 and 63.
     * If the char is not a valid Base64 encoding char, the value is set to -1.
     */
    private static int[] computeSixBitDecodingOfChar()
    {
        int[] decodings = new int[256];
        for (int i = 0; i < decodings.length; i++)
        {
            decodings[i] = SIX_BIT_ENCODING_STRING.indexOf((char)i);
        }
        return decodings;
    }

    /**
     * Provides a simple one-dimensional byte-based interface over the data to be encoded or decoded.
     */
    private static interface ByteSource
    {
        
        /**
         * Returns the total number of original bytes in this source.
         * 
         * @return the number of original bytes in this source
         */
        public int getNumBytes();
        
        /**
         * Indicates whether this source has more bytes.
         * 
         * @return true when this source has more bytes
         */
        public boolean getHasNextByte();
        
        /**
         * Returns the next byte from this source.
         * 
         * @return the next byte from this source
         */
        public byte nextByte();
        
        /**
         * Returns up to the next three bytes from this source in the low 24 bits of the result, the first
         * byte most significant.  Missing bytes are zero.  The number of bytes actually retrieved (0 to 3)
         * is stored in the two most significant bits of the result.
         * 
         * @return the next three bytes in the source, with the number of bytes retrieved
         */
        public int nextThreeBytes();
        
    }
    
    /**
     * Provides a buffer that stores a fixed number of bytes without allowing additional bytes to be added.
     */
    private static final class FixedLengthByteBuffer
    {
        private final byte[] buffer;
        private int numBbytesInBuffer;
        public FixedLengthByteBuffer (int bufferSize)
        {
            if (bufferSize < 0) throw new IllegalArgumentException();
            this.buffer = new byte[bufferSize];
            this.numBbytesInBuffer = 0;
        }
        public int getNumBytes()
        {
            return numBbytesInBuffer;
        }
        public byte[] getBytes()
        {
            return buffer;
        }
        public void add (int newByte)
        {
            buffer[numBbytesInBuffer] = (byte)newByte;
            numBbytesInBuffer++;
        }
    }

    /**
     * Implementation of ByteSource that retrieves bytes from an array passed in to its constructor.
     * There is also a constructor for a given offset and length within the given array.
     */
    private static final class ByteArrayByteSource extends AbstractByteSource
    {
        
        private final byte[] bytes;
        private final int initialOffset;
        private final int len;
        private int position;

        /**
         * Constructs a ByteArrayByteSource to read bytes from the first byte of the given array to the
         * last byte of the given array, and then for no more bytes to remain.  No more calls to
         * getHasNextByte() return true thereafter.
         * 
         * @param bytes  the byte source array
         */
        private ByteArrayByteSource (byte[] bytes)
        {
            this(bytes, 0, bytes.length);
        }
        
        /**
         * Constructs a ByteArrayByteSource to read the bytes from the given array from the given offset
         * up to len number of bytes after that offset, and then for no more bytes to remain.  No more
         * calls to getHasNextByte() return true thereafter.
         * 
         * @param bytes   the byte source array
         * @param offset  the offset from which to start reading bytes from the array
         * @param len  the maximum number of bytes to read starting at the given offset
         * @throws IllegalArgumentException  if the array is null, or the offset or
         * length is less than 0
         */
        private ByteArrayByteSource (byte[] bytes, int offset, int len)
        {
            if (bytes == null || offset < 0 || len < 0) throw new IllegalArgumentException();
            this.bytes = bytes;
            this.len = len;
            this.position = offset;
            this.initialOffset = offset;
        }
        
        public int getNumBytes()
        {
            return this.len;
        }
        
        public byte nextByte()
        {
            return this.bytes[this.position++];
        }

        public boolean getHasNextByte()
        {
            return this.position < this.initialOffset + this.len;
        }

    }
    
    private static abstract class AbstractByteSource implements ByteSource
    {

        public final int nextThreeBytes()
        {
            int value = 0;
            int numBytesGotten = 0;
            
            // The first byte goes to bits 16 to 23.
            if (getHasNextByte())
            {
                numBytesGotten++;
                value |= (((int)nextByte()) & 0xff) << 16;
            }
            
            // The second byte goes to bits 8 to 15.
            if (getHasNextByte())
            {
                numBytesGotten++;
                value |= (((int)nextByte()) & 0xff) << 8;
            }
            
            // The third byte goes to bits 0 to 7.
            if (getHasNextByte())
            {
                numBytesGotten++;
                value |= (((int)nextByte()) & 0xff);
            }
            
            // Include the number of bytes retrieved in the value's most significant 2 bits.
            value |= (numBytesGotten << 30);
            
            return value;
        }

    }
    
    /**
     * Provides a ByteSource of plaintext bytes of data by decoding a Base64 String.
     */
    private static final class DecoderByteSource extends AbstractByteSource
    {

        private final char[] encodedBytes;
        private final int encodedBytesLength;
        private int numBytesIfComputed;

        /** Index of next char to decode. */
        private int nextCharIndex;

        /** The partially assembled byte from the six bit values decoded so far. */
        private int currentByte;

        /** Decoding state that determines how the next six bits are combined into currentByte. */
        private int bitOffset;
        private int equalsCount;
        
        /** The next decoded byte, or negative if there is no next byte. */
        private int nextByteIfAny;
        
        /**
         * Constructs a DecoderByteSource to decode the given String of Base64-encoded bytes to a
         * ByteSource that provides each of the bytes and then returns false for {@link #getHasNextByte()}.
         * 
         * @param encodedBytes  the Base64 String
         * @throws IllegalArgumentException  if the String of Base64-encoded bytes is null
         */
        private DecoderByteSource(String encodedBytes)
        {
            super();
            if (encodedBytes == null) throw new IllegalArgumentException();
            this.numBytesIfComputed = -1;
            this.encodedBytes = encodedBytes.toCharArray();
            this.encodedBytesLength = this.encodedBytes.length;
            reset();
        }
        
        public int getNumBytes()
        {
            computeNumBytesIfNotAlreadyComputed();
            return this.numBytesIfComputed;
        }
        
        public byte[] getAllBytes()
        {
            int numBytes = getNumBytes();
            byte[] bytes = new byte[numBytes];
            reset();
            int pos = 0;
            while (this.nextByteIfAny >= 0)
            {
                bytes[pos++] = (byte) this.nextByteIfAny;
                do
                {
                    this.nextByteIfAny = decodeNextChar();
                    this.nextCharIndex++;
                } while (this.nextByteIfAny == DECODE_CHAR_RESULT__NO_BYTE_PRODUCED);
            }
            return bytes;
        }
        
        public boolean getHasNextByte()
        {
            return this.nextByteIfAny >= 0;
        }
        
        public byte nextByte()
        {
            if (this.nextByteIfAny < 0)
            {
                throw new RuntimeException("Attempt to get next byte from Base64 encoded data, but there was " +
                            "no next byte.");
            }
            byte returnValue = (byte) this.nextByteIfAny;
            do
            {
                this.nextByteIfAny = decodeNextChar();
                this.nextCharIndex++;
            } while (this.nextByteIfAny == DECODE_CHAR_RESULT__NO_BYTE_PRODUCED);
            return returnValue;
        }
        
        private void reset()
        {
            
            this.nextCharIndex = 0;
            this.currentByte = 0;
            this.bitOffset = 2;
            this.equalsCount = 0;

            do
            {
                this.nextByteIfAny = decodeNextChar();
                this.nextCharIndex++;
            } while (this.nextByteIfAny == DECODE_CHAR_RESULT__NO_BYTE_PRODUCED);
            
        }
        
        private void computeNumBytesIfNotAlreadyComputed()
        {

            if (this.numBytesIfComputed >= 0) return;
            
            // Count the valid encoding characters before the first '=' to find the number of bytes.
            int[] sixBitDecoding = SIX_BIT_DECODING_OF_CHAR;
            char[] chars = this.encodedBytes;
            
            int lengthBeforeEquals = -1;
            for (int i = 0; i < chars.length; i++)
            {
                if (chars[i] == '=')
                {
                    lengthBeforeEquals = i;
                    break;
                }
            }
            if (lengthBeforeEquals < 0) lengthBeforeEquals = this.encodedBytesLength;
            
            int encodingCharCount = 0;
            for (int i = 0; i < lengthBeforeEquals; i++)
            {
                char c = chars[i];
                if ((c & 0xff) == c && sixBitDecoding[c] >= 0) encodingCharCount++;
            } 
            int numCharQuartets = encodingCharCount / 4;
            int numLeftOverChars = encodingCharCount % 4;
            int numBytesFromQuartets = numCharQuartets * 3;
            
            // Each four chars yield three bytes; two or three left over chars yield one or two more bytes.
            int numBytes;
            switch (numLeftOverChars)
            {
                case 0:
                    numBytes = numBytesFromQuartets;
                    break;
                case 1:
                    throw new RuntimeException("Invalid encoding.");
                case 2:
                    numBytes = numBytesFromQuartets + 1;
                    break;
                case 3:
                    numBytes = numBytesFromQuartets + 2;
                    break;
                default:
                    throw new RuntimeException();
            }
            this.numBytesIfComputed = numBytes;
            
        }

        /**
         * Decodes the char at nextCharIndex.
         * @return the decoded byte, {@link #DECODE_CHAR_RESULT__END_OF_ENCODING} when the end of the
         * encoding is reached, or {@link #DECODE_CHAR_RESULT__NO_BYTE_PRODUCED} when no byte was decoded
         * with this call.
         */
        private int decodeNextChar()
        {

            if (nextCharIndex >= encodedBytesLength) return DECODE_CHAR_RESULT__END_OF_ENCODING;

            char nextChar = encodedBytes[nextCharIndex];
            if (nextChar < 0 || nextChar >= 256) return DECODE_CHAR_RESULT__NO_BYTE_PRODUCED;
            
            int sixBitsIfAny = SIX_BIT_DECODING_OF_CHAR[nextChar];
            if (sixBitsIfAny < 0 && nextChar != '=') return DECODE_CHAR_RESULT__NO_BYTE_PRODUCED;

            if (equalsCount > 0)
            {
                if (nextChar == '=')
                {
                    equalsCount++;
                    return DECODE_CHAR_RESULT__NO_BYTE_PRODUCED;
                }
                else
                {
                    return DECODE_CHAR_RESULT__END_OF_ENCODING;
                }
            }

            if (nextChar == '=')
            {
                equalsCount++;
                return DECODE_CHAR_RESULT__NO_BYTE_PRODUCED;
            }
            
            switch (bitOffset)
            {

                case 0:
                    currentByte |= sixBitsIfAny;
                    int returnByte = currentByte & 0xff;
                    currentByte = 0;
                    bitOffset = 2;
                    return returnByte;
                case 2:
                    currentByte |= (sixBitsIfAny << 2);
                    bitOffset = -4;
                    return DECODE_CHAR_RESULT__NO_BYTE_PRODUCED;
                case -2:
                    currentByte |= (sixBitsIfAny >> 2);
                    returnByte = currentByte & 0xff;
                    currentByte = (sixBitsIfAny << 6) & 0xff;
                    bitOffset = 0;
                    return returnByte;
                case -4:
                    currentByte |= (sixBitsIfAny >> 4);
                    returnByte = currentByte & 0xff;
                    currentByte = (sixBitsIfAny << 4) & 0xff;
                    bitOffset = -2;
                    return returnByte;
                default:
                    throw new RuntimeException();
            }
            
        }
        
    }
    
    
    /**
     * Implementation of ByteSource that retrieves bytes from an array of integers.
     * This reads the bytes of each integer from the most significant to the least significant byte.
     */
    private static final class IntArrayByteSource extends AbstractByteSource
    {

        private final int[] ints;
        private int position = 0;
        
        /**
         * Constructs an IntArrayByteSource to read the bytes of all integers of the given array, and
         * then for no more bytes to remain.  No more calls to getHasNextByte() return true thereafter.
         * 
         * @param ints  the array of ints from which bytes will be retrieved
         * @throws IllegalArgumentException  if the given array is null
         */
        private IntArrayByteSource(int[] ints)
        {
            super();
            if (ints == null) throw new IllegalArgumentException();
            this.ints = ints;
        }
        
        public int getNumBytes()
        {
            return this.ints.length * 4;
        }
        
        public boolean getHasNextByte()
        {
            return this.position / 4 < this.ints.length;
        }
        
        public byte nextByte()
        {
            int prevPosition = this.position++;
            int value = this.ints[prevPosition / 4];
            byte b;
            switch (prevPosition % 4)
            {
                case 0:
                    b = (byte) (value >>> 24);
                    break;
                case 1:
                    b = (byte) (value >>> 16);
                    break;
                case 2:
                    b = (byte) (value >>> 8);
                    break;
                case 3:
                    b = (byte) (value & 0xff);
                    break;
                default:
                    throw new RuntimeException();
            }
            return b;
        }

    }

}
