package com.raltelin.util.unicode;

import com.raltelin.util.j2me.collections.J2meHashMap;

import java.util.Enumeration;

/**
 * This class defines various utilities for Unicode support across
 * various J2se, J2me and J9 profiles.
 * Since J2me doesn't define various facilities of J2se, we define
 * a subset of J2se's Unicode facilities that has been found to be useful
 * in Raltelin applications, found here.
 *
 * All characters are represented in terms of 16-bit Java chars in this
 * class.  Characters that lie in supplementary planes 1-16 (code points that
 * are less than or equal to 1114111) are not represented here -- they may
 * be added if they are needed.
 *
 * Java supports "surrogate pairs" where it encodes a code point that is
 * greater than 65535 using two chars.  This class does not support the
 * encoding of such surrogate pairs.
 *
 * This class does NOT support normalization of Unicode characters or strings
 * (since it may not be necessary).
 */
public final class WlUnicodeUtils {

    /**
     * A property index is (major category << 5) | minor code. Bits 5-7 hold the major category
     * 1-7, and bits 0-4 hold the minor code. Minor codes are unique across all majors, and every
     * value 1-31 except 18 is used once. Minor 0 is kept to mean "any property in this major
     * category", as in PROP_INDEX__MARK = 64.
     */
    public final static int PROP_INDEX__LETTER                                 = (1 << 5) | 0;
    public final static int PROP_INDEX__UPPERCASE_LETTER                       = (1 << 5) | 2;
    public final static int PROP_INDEX__TITLECASE_LETTER                       = (1 << 5) | 4;
    public final static int PROP_INDEX__LOWERCASE_LETTER                       = (1 << 5) | 3;
    public final static int PROP_INDEX__MODIFIER_LETTER                        = (1 << 5) | 5;
    public final static int PROP_INDEX__OTHER_LETTER                           = (1 << 5) | 6;

    /**
     * Minor 0: getCharHasPropertyIndex treats this as a test of the whole major category, not of a
     * stored property value.
     */
    public final static int PROP_INDEX__MARK                                   = (2 << 5);
    public final static int PROP_INDEX__NON_SPACING_MARK                       = (2 << 5) |  7;
    public final static int PROP_INDEX__COMBINING_SPACING_MARK                 = (2 << 5) |  9;
    public final static int PROP_INDEX__ENCLOSING_MARK                         = (2 << 5) |  8;

    public final static int PROP_INDEX__NUMBER                                 = (3 << 5);
    public final static int PROP_INDEX__DECIMAL_DIGIT_NUMBER                   = (3 << 5) | 10;
    public final static int PROP_INDEX__LETTER_NUMBER                          = (3 << 5) | 11;
    public final static int PROP_INDEX__OTHER_NUMBER                           = (3 << 5) | 12;

    public final static int PROP_INDEX__PUNCTUATION                            = (4 << 5);
    public final static int PROP_INDEX__CONNECTOR_PUNCTUATION                  = (4 << 5) | 24;
    public final static int PROP_INDEX__DASH_PUNCTUATION                       = (4 << 5) | 21;
    public final static int PROP_INDEX__START_PUNCTUATION                      = (4 << 5) | 22;
    public final static int PROP_INDEX__END_PUNCTUATION                        = (4 << 5) | 23;
    public final static int PROP_INDEX__INITIAL_QUOTE_PUNCTUATION              = (4 << 5) | 30;
    public final static int PROP_INDEX__FINAL_QUOTE_PUNCTUATION                = (4 << 5) | 31;
    public final static int PROP_INDEX__OTHER_PUNCTUATION                      = (4 << 5) | 25;

    public final static int PROP_INDEX__SEPARATOR                              = (5 << 5);
    public final static int PROP_INDEX__SPACE_SEPARATOR                        = (5 << 5) | 13;
    public final static int PROP_INDEX__LINE_SEPARATOR                         = (5 << 5) | 14;
    public final static int PROP_INDEX__PARAGRAPH_SEPARATOR                    = (5 << 5) | 15;

    public final static int PROP_INDEX__SYMBOL                                 = (6 << 5);
    public final static int PROP_INDEX__MATH_SYMBOL                            = (6 << 5) | 26;
    public final static int PROP_INDEX__CURRENCY_SYMBOL                        = (6 << 5) | 27;
    public final static int PROP_INDEX__MODIFIER_SYMBOL                        = (6 << 5) | 28;
    public final static int PROP_INDEX__OTHER_SYMBOL                           = (6 << 5) | 29;

    public final static int PROP_INDEX__OTHER                                  = (7 << 5);
    public final static int PROP_INDEX__CONTROL                                = (7 << 5) | 16;
    public final static int PROP_INDEX__FORMAT                                 = (7 << 5) | 17;
    public final static int PROP_INDEX__UNASSIGNED                             = (7 << 5) | 1;
    public final static int PROP_INDEX__PRIVATE_USE                            = (7 << 5) | 19;
    public final static int PROP_INDEX__SURROGATE                              = (7 << 5) | 20;

    /**
     * Direct lookup for chars 0-255, indexed by char value, so it must have exactly 256 entries.
     * Each value is a property value numbered like the low five bits of the PROP_INDEX constants.
     * It takes priority over row 0 of the compressed table for these chars.
     */
    private final static int [] iso8859_1PropertyValues = new int [] {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        13, 25, 25, 25, 27, 25, 25, 25, 22, 23, 25, 26, 25, 21, 25, 25,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 25, 25, 26, 26, 26, 25,
        25,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,
         2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2, 22, 25, 23, 28, 24,
        28,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,
         3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3, 22, 26, 23, 26, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        13, 25, 27, 27, 27, 27, 29, 29, 28, 29,  3, 30, 26, 17, 29, 28,
        29, 26, 12, 12, 28,  3, 29, 25, 28, 12,  3, 31, 12, 12, 12, 25,
         2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,
         2,  2,  2,  2,  2,  2,  2, 26,  2,  2,  2,  2,  2,  2,  2,  3,
         3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,
         3,  3,  3,  3,  3,  3,  3, 26,  3,  3,  3,  3,  3,  3,  3,  3
    };

    /**
     * Compressed property table for the whole 16-bit range: 64 rows, one per 1024-char block, read
     * by lookupPropertyValue. Each entry packs a start offset in bits 0-9 and a property value in
     * bits 10-14. Entries in a row must be in ascending offset order, and the first must have
     * offset 0. A row with a single entry gives the whole block one property value. Property
     * values must use the same numbering as the minor codes of the PROP_INDEX constants, because
     * getCharHasPropertyIndex compares them directly.
     */
    private final static char[][] basicMultilingualPlaneCharTypeTable = new char [][] {
    {'\u4000','\u3420','\u6421','\u6c24','\u6425','\u5828','\u5c29','\u642a','\u682b','\u642c','\u542d','\u642e','\u2830','\u643a',
    '\u683c','\u643f','\u0841','\u585b','\u645c','\u5c5d','\u705e','\u605f','\u7060','\u0c61','\u587b','\u687c','\u5c7d','\u687e',
    '\u407f','\u34a0','\u64a1','\u6ca2','\u74a6','\u70a8','\u74a9','\u0caa','\u78ab','\u68ac','\u44ad','\u74ae','\u70af','\u74b0',
    '\u68b1','\u30b2','\u70b4','\u0cb5','\u74b6','\u64b7','\u70b8','\u30b9','\u0cba','\u7cbb','\u30bc','\u64bf','\u08c0','\u68d7',
    '\u08d8','\u0cdf','\u68f7','\u0cf8','\u0900','\u0d01','\u0902','\u0d03','\u0904','\u0d05','\u0906','\u0d07','\u0908','\u0d09',
    '\u090a','\u0d0b','\u090c','\u0d0d','\u090e','\u0d0f','\u0910','\u0d11','\u0912','\u0d13','\u0914','\u0d15','\u0916','\u0d17',
    '\u0918','\u0d19','\u091a','\u0d1b','\u091c','\u0d1d','\u091e','\u0d1f','\u0920','\u0d21','\u0922','\u0d23','\u0924','\u0d25',
    '\u0926','\u0d27','\u0928','\u0d29','\u092a','\u0d2b','\u092c','\u0d2d','\u092e','\u0d2f','\u0930','\u0d31','\u0932','\u0d33',
    '\u0934','\u0d35','\u0936','\u0d37','\u0939','\u0d3a','\u093b','\u0d3c','\u093d','\u0d3e','\u093f','\u0d40','\u0941','\u0d42',
    '\u0943','\u0d44','\u0945','\u0d46','\u0947','\u0d48','\u094a','\u0d4b','\u094c','\u0d4d','\u094e','\u0d4f','\u0950','\u0d51',
    '\u0952','\u0d53','\u0954','\u0d55','\u0956','\u0d57','\u0958','\u0d59','\u095a','\u0d5b','\u095c','\u0d5d','\u095e','\u0d5f',
    '\u0960','\u0d61','\u0962','\u0d63','\u0964','\u0d65','\u0966','\u0d67','\u0968','\u0d69','\u096a','\u0d6b','\u096c','\u0d6d',
    '\u096e','\u0d6f','\u0970','\u0d71','\u0972','\u0d73','\u0974','\u0d75','\u0976','\u0d77','\u0978','\u0d7a','\u097b','\u0d7c',
    '\u097d','\u0d7e','\u0981','\u0d83','\u0984','\u0d85','\u0986','\u0d88','\u0989','\u0d8c','\u098e','\u0d92','\u0993','\u0d95',
    '\u0996','\u0d99','\u099c','\u0d9e','\u099f','\u0da1','\u09a2','\u0da3','\u09a4','\u0da5','\u09a6','\u0da8','\u09a9','\u0daa',
    '\u09ac','\u0dad','\u09ae','\u0db0','\u09b1','\u0db4','\u09b5','\u0db6','\u09b7','\u0db9','\u19bb','\u09bc','\u0dbd','\u19c0',
    '\u09c4','\u11c5','\u0dc6','\u09c7','\u11c8','\u0dc9','\u09ca','\u11cb','\u0dcc','\u09cd','\u0dce','\u09cf','\u0dd0','\u09d1',
    '\u0dd2','\u09d3','\u0dd4','\u09d5','\u0dd6','\u09d7','\u0dd8','\u09d9','\u0dda','\u09db','\u0ddc','\u09de','\u0ddf','\u09e0',
    '\u0de1','\u09e2','\u0de3','\u09e4','\u0de5','\u09e6','\u0de7','\u09e8','\u0de9','\u09ea','\u0deb','\u09ec','\u0ded','\u09ee',
    '\u0def','\u09f1','\u11f2','\u0df3','\u09f4','\u0df5','\u09f6','\u0df9','\u09fa','\u0dfb','\u09fc','\u0dfd','\u09fe','\u0dff',
    '\u0a00','\u0e01','\u0a02','\u0e03','\u0a04','\u0e05','\u0a06','\u0e07','\u0a08','\u0e09','\u0a0a','\u0e0b','\u0a0c','\u0e0d',
    '\u0a0e','\u0e0f','\u0a10','\u0e11','\u0a12','\u0e13','\u0a14','\u0e15','\u0a16','\u0e17','\u0a18','\u0e19','\u0a1a','\u0e1b',
    '\u0a1c','\u0e1d','\u0a1e','\u0e1f','\u0a20','\u0e21','\u0a22','\u0e23','\u0a24','\u0e25','\u0a26','\u0e27','\u0a28','\u0e29',
    '\u0a2a','\u0e2b','\u0a2c','\u0e2d','\u0a2e','\u0e2f','\u0a30','\u0e31','\u0a32','\u0e33','\u0637','\u0e50','\u16b0','\u72c2',
    '\u16c6','\u72d2','\u16e0','\u72e5','\u16ee','\u72ef','\u1f00','\u0758','\u1f5d','\u0770','\u7374','\u0776','\u177a','\u077b',
    '\u677e','\u077f','\u7384','\u0b86','\u6787','\u0b88','\u078b','\u0b8c','\u078d','\u0b8e','\u0f90','\u0b91','\u07a2','\u0ba3',
    '\u0fac','\u07cf','\u0fd0','\u0bd2','\u0fd5','\u0bd8','\u0fd9','\u0bda','\u0fdb','\u0bdc','\u0fdd','\u0bde','\u0fdf','\u0be0',
    '\u0fe1','\u0be2','\u0fe3','\u0be4','\u0fe5','\u0be6','\u0fe7','\u0be8','\u0fe9','\u0bea','\u0feb','\u0bec','\u0fed','\u0bee',
    '\u0fef','\u0bf4','\u0ff5','\u6bf6','\u0bf7','\u0ff8','\u0bf9','\u0ffb','\u07fc'}

   ,{'\u0800','\u0c30','\u0860','\u0c61','\u0862','\u0c63','\u0864','\u0c65','\u0866','\u0c67','\u0868','\u0c69','\u086a','\u0c6b',
   '\u086c','\u0c6d','\u086e','\u0c6f','\u0870','\u0c71','\u0872','\u0c73','\u0874','\u0c75','\u0876','\u0c77','\u0878','\u0c79',
   '\u087a','\u0c7b','\u087c','\u0c7d','\u087e','\u0c7f','\u0880','\u0c81','\u7482','\u1c83','\u0487','\u2088','\u088a','\u0c8b',
   '\u088c','\u0c8d','\u088e','\u0c8f','\u0890','\u0c91','\u0892','\u0c93','\u0894','\u0c95','\u0896','\u0c97','\u0898','\u0c99',
   '\u089a','\u0c9b','\u089c','\u0c9d','\u089e','\u0c9f','\u08a0','\u0ca1','\u08a2','\u0ca3','\u08a4','\u0ca5','\u08a6','\u0ca7',
   '\u08a8','\u0ca9','\u08aa','\u0cab','\u08ac','\u0cad','\u08ae','\u0caf','\u08b0','\u0cb1','\u08b2','\u0cb3','\u08b4','\u0cb5',
   '\u08b6','\u0cb7','\u08b8','\u0cb9','\u08ba','\u0cbb','\u08bc','\u0cbd','\u08be','\u0cbf','\u08c0','\u0cc2','\u08c3','\u0cc4',
   '\u08c5','\u0cc6','\u08c7','\u0cc8','\u08c9','\u0cca','\u08cb','\u0ccc','\u08cd','\u0cce','\u04cf','\u08d0','\u0cd1','\u08d2',
   '\u0cd3','\u08d4','\u0cd5','\u08d6','\u0cd7','\u08d8','\u0cd9','\u08da','\u0cdb','\u08dc','\u0cdd','\u08de','\u0cdf','\u08e0',
   '\u0ce1','\u08e2','\u0ce3','\u08e4','\u0ce5','\u08e6','\u0ce7','\u08e8','\u0ce9','\u08ea','\u0ceb','\u08ec','\u0ced','\u08ee',
   '\u0cef','\u08f0','\u0cf1','\u08f2','\u0cf3','\u08f4','\u0cf5','\u04f6','\u08f8','\u0cf9','\u04fa','\u0900','\u0d01','\u0902',
   '\u0d03','\u0904','\u0d05','\u0906','\u0d07','\u0908','\u0d09','\u090a','\u0d0b','\u090c','\u0d0d','\u090e','\u0d0f','\u0510',
   '\u0931','\u0557','\u1559','\u655a','\u0560','\u0d61','\u0588','\u6589','\u558a','\u058b','\u1d91','\u05a2','\u1da3','\u05ba',
   '\u1dbb','\u65be','\u1dbf','\u65c0','\u1dc1','\u65c3','\u1dc4','\u05c5','\u19d0','\u05eb','\u19f0','\u65f3','\u05f5','\u4600',
   '\u0604','\u660c','\u760e','\u1e10','\u0616','\u661b','\u061c','\u661f','\u0620','\u1a21','\u063b','\u1640','\u1a41','\u1e4b',
   '\u0659','\u2a60','\u666a','\u1a6e','\u1e70','\u1a71','\u66d4','\u1ad5','\u1ed6','\u46dd','\u22de','\u1edf','\u16e5','\u1ee7',
   '\u76e9','\u1eea','\u1aee','\u2af0','\u1afa','\u76fd','\u1aff','\u6700','\u070e','\u470f','\u1b10','\u1f11','\u1b12','\u1f30',
   '\u074b','\u1b4d','\u0750','\u1b80','\u1fa6','\u1bb1','\u07b2'}

   ,{'\u0400','\u1d01','\u2503','\u1904','\u053a','\u1d3c','\u193d','\u253e','\u1d41','\u2549','\u1d4d','\u054e','\u1950','\u1d51',
   '\u0555','\u1958','\u1d62','\u6564','\u2966','\u6570','\u0571','\u1d81','\u2582','\u0584','\u1985','\u058d','\u198f','\u0591',
   '\u1993','\u05a9','\u19aa','\u05b1','\u19b2','\u05b3','\u19b6','\u05ba','\u1dbc','\u19bd','\u25be','\u1dc1','\u05c5','\u25c7',
   '\u05c9','\u25cb','\u1dcd','\u05ce','\u25d7','\u05d8','\u19dc','\u05de','\u19df','\u1de2','\u05e4','\u29e6','\u19f0','\u6df2',
   '\u31f4','\u75fa','\u05fb','\u1e01','\u2603','\u0604','\u1a05','\u060b','\u1a0f','\u0611','\u1a13','\u0629','\u1a2a','\u0631',
   '\u1a32','\u0634','\u1a35','\u0637','\u1a38','\u063a','\u1e3c','\u063d','\u263e','\u1e41','\u0643','\u1e47','\u0649','\u1e4b',
   '\u064e','\u1a59','\u065d','\u1a5e','\u065f','\u2a66','\u1e70','\u1a72','\u0675','\u1e81','\u2683','\u0684','\u1a85','\u068e',
   '\u1a8f','\u0692','\u1a93','\u06a9','\u1aaa','\u06b1','\u1ab2','\u06b4','\u1ab5','\u06ba','\u1ebc','\u1abd','\u26be','\u1ec1',
   '\u06c6','\u1ec7','\u26c9','\u06ca','\u26cb','\u1ecd','\u06ce','\u1ad0','\u06d1','\u1ae0','\u1ee2','\u06e4','\u2ae6','\u06f0',
   '\u6ef1','\u06f2','\u1f01','\u2702','\u0704','\u1b05','\u070d','\u1b0f','\u0711','\u1b13','\u0729','\u1b2a','\u0731','\u1b32',
   '\u0734','\u1b35','\u073a','\u1f3c','\u1b3d','\u273e','\u1f3f','\u2740','\u1f41','\u0744','\u2747','\u0749','\u274b','\u1f4d',
   '\u074e','\u1f56','\u2757','\u0758','\u1b5c','\u075e','\u1b5f','\u0762','\u2b66','\u7770','\u1b71','\u0772','\u1f82','\u1b83',
   '\u0784','\u1b85','\u078b','\u1b8e','\u0791','\u1b92','\u0796','\u1b99','\u079b','\u1b9c','\u079d','\u1b9e','\u07a0','\u1ba3',
   '\u07a5','\u1ba8','\u07ab','\u1bae','\u07b6','\u1bb7','\u07ba','\u27be','\u1fc0','\u27c1','\u07c3','\u27c6','\u07c9','\u27ca',
   '\u1fcd','\u07ce','\u27d7','\u07d8','\u2be7','\u33f0','\u77f3','\u6ff9','\u77fa','\u07fb'}

   ,{'\u0400','\u2401','\u0404','\u1805','\u040d','\u180e','\u0411','\u1812','\u0429','\u182a','\u0434','\u1835','\u043a','\u1c3e',
   '\u2441','\u0445','\u1c46','\u0449','\u1c4a','\u044e','\u1c55','\u0457','\u1860','\u0462','\u2866','\u0470','\u2482','\u0484',
   '\u1885','\u048d','\u188e','\u0491','\u1892','\u04a9','\u18aa','\u04b4','\u18b5','\u04ba','\u1cbc','\u18bd','\u24be','\u1cbf',
   '\u24c0','\u04c5','\u1cc6','\u24c7','\u04c9','\u24ca','\u1ccc','\u04ce','\u24d5','\u04d7','\u18de','\u04df','\u18e0','\u04e2',
   '\u28e6','\u04f0','\u2502','\u0504','\u1905','\u050d','\u190e','\u0511','\u1912','\u0529','\u192a','\u053a','\u253e','\u1d41',
   '\u0544','\u2546','\u0549','\u254a','\u1d4d','\u054e','\u2557','\u0558','\u1960','\u0562','\u2966','\u0570','\u2582','\u0584',
   '\u1985','\u0597','\u199a','\u05b2','\u19b3','\u05bc','\u19bd','\u05be','\u19c0','\u05c7','\u1dca','\u05cb','\u25cf','\u1dd2',
   '\u05d5','\u1dd6','\u05d7','\u25d8','\u05e0','\u25f2','\u65f4','\u05f5','\u1a01','\u1e31','\u1a32','\u1e34','\u063b','\u6e3f',
   '\u1a40','\u1646','\u1e47','\u664f','\u2a50','\u665a','\u065c','\u1a81','\u0683','\u1a84','\u0685','\u1a87','\u0689','\u1a8a',
   '\u068b','\u1a8d','\u068e','\u1a94','\u0698','\u1a99','\u06a0','\u1aa1','\u06a4','\u1aa5','\u06a6','\u1aa7','\u06a8','\u1aaa',
   '\u06ac','\u1aad','\u1eb1','\u1ab2','\u1eb4','\u06ba','\u1ebb','\u1abd','\u06be','\u1ac0','\u06c5','\u16c6','\u06c7','\u1ec8',
   '\u06ce','\u2ad0','\u06da','\u1adc','\u06de','\u1b00','\u7701','\u6704','\u7713','\u1f18','\u771a','\u2b20','\u332a','\u7734',
   '\u1f35','\u7736','\u1f37','\u7738','\u1f39','\u5b3a','\u5f3b','\u5b3c','\u5f3d','\u273e','\u1b40','\u0748','\u1b49','\u076b',
   '\u1f71','\u277f','\u1f80','\u6785','\u1f86','\u1b88','\u078c','\u1f90','\u0798','\u1f99','\u07bd','\u77be','\u1fc6','\u77c7',
   '\u07cd','\u77cf','\u07d0'}

   ,{'\u1800','\u0422','\u1823','\u0428','\u1829','\u042b','\u242c','\u1c2d','\u2431','\u1c32','\u0433','\u1c36','\u2438','\u1c39',
   '\u043a','\u2840','\u644a','\u1850','\u2456','\u1c58','\u045a','\u08a0','\u04c6','\u18d0','\u04f9','\u64fb','\u04fc','\u1900',
   '\u055a','\u195f','\u05a3','\u19a8','\u05fa','\u1a00','\u0607','\u1a08','\u0647','\u1a48','\u0649','\u1a4a','\u064e','\u1a50',
   '\u0657','\u1a58','\u0659','\u1a5a','\u065e','\u1a60','\u0687','\u1a88','\u0689','\u1a8a','\u068e','\u1a90','\u06af','\u1ab0',
   '\u06b1','\u1ab2','\u06b6','\u1ab8','\u06bf','\u1ac0','\u06c1','\u1ac2','\u06c6','\u1ac8','\u06cf','\u1ad0','\u06d7','\u1ad8',
   '\u06ef','\u1af0','\u070f','\u1b10','\u0711','\u1b12','\u0716','\u1b18','\u071f','\u1b20','\u0747','\u1b48','\u075b','\u6761',
   '\u2b69','\u3372','\u077d','\u1ba0','\u07f5'}

   ,{'\u0400','\u1801','\u666d','\u1a6f','\u0677','\u3680','\u1a81','\u5a9b','\u5e9c','\u069d','\u1aa0','\u66eb','\u2eee','\u06f1',
   '\u1b00','\u070d','\u1b0e','\u1f12','\u0715','\u1b20','\u1f32','\u6735','\u0737','\u1b40','\u1f52','\u0754','\u1b60','\u076d',
   '\u1b6e','\u0771','\u1f72','\u0774','\u1b80','\u47b4','\u27b6','\u1fb7','\u27be','\u1fc6','\u27c7','\u1fc9','\u67d4','\u17d7',
   '\u67d8','\u6fdb','\u1bdc','\u1fdd','\u07de','\u2be0','\u07ea','\u33f0','\u07fa'}

   ,{'\u6400','\u5406','\u6407','\u1c0b','\u340e','\u040f','\u2810','\u041a','\u1820','\u1443','\u1844','\u0478','\u1880','\u1ca9',
   '\u04aa','\u1900','\u051d','\u1d20','\u2523','\u1d27','\u2529','\u052c','\u2530','\u1d32','\u2533','\u1d39','\u053c','\u7540',
   '\u0541','\u6544','\u2946','\u1950','\u056e','\u1970','\u0575','\u75e0','\u0600'}

   ,{'\u0400','\u0d00','\u152c','\u0d62','\u056c','\u0a00','\u0e01','\u0a02','\u0e03','\u0a04','\u0e05','\u0a06','\u0e07','\u0a08',
   '\u0e09','\u0a0a','\u0e0b','\u0a0c','\u0e0d','\u0a0e','\u0e0f','\u0a10','\u0e11','\u0a12','\u0e13','\u0a14','\u0e15','\u0a16',
   '\u0e17','\u0a18','\u0e19','\u0a1a','\u0e1b','\u0a1c','\u0e1d','\u0a1e','\u0e1f','\u0a20','\u0e21','\u0a22','\u0e23','\u0a24',
   '\u0e25','\u0a26','\u0e27','\u0a28','\u0e29','\u0a2a','\u0e2b','\u0a2c','\u0e2d','\u0a2e','\u0e2f','\u0a30','\u0e31','\u0a32',
   '\u0e33','\u0a34','\u0e35','\u0a36','\u0e37','\u0a38','\u0e39','\u0a3a','\u0e3b','\u0a3c','\u0e3d','\u0a3e','\u0e3f','\u0a40',
   '\u0e41','\u0a42','\u0e43','\u0a44','\u0e45','\u0a46','\u0e47','\u0a48','\u0e49','\u0a4a','\u0e4b','\u0a4c','\u0e4d','\u0a4e',
   '\u0e4f','\u0a50','\u0e51','\u0a52','\u0e53','\u0a54','\u0e55','\u0a56','\u0e57','\u0a58','\u0e59','\u0a5a','\u0e5b','\u0a5c',
   '\u0e5d','\u0a5e','\u0e5f','\u0a60','\u0e61','\u0a62','\u0e63','\u0a64','\u0e65','\u0a66','\u0e67','\u0a68','\u0e69','\u0a6a',
   '\u0e6b','\u0a6c','\u0e6d','\u0a6e','\u0e6f','\u0a70','\u0e71','\u0a72','\u0e73','\u0a74','\u0e75','\u0a76','\u0e77','\u0a78',
   '\u0e79','\u0a7a','\u0e7b','\u0a7c','\u0e7d','\u0a7e','\u0e7f','\u0a80','\u0e81','\u0a82','\u0e83','\u0a84','\u0e85','\u0a86',
   '\u0e87','\u0a88','\u0e89','\u0a8a','\u0e8b','\u0a8c','\u0e8d','\u0a8e','\u0e8f','\u0a90','\u0e91','\u0a92','\u0e93','\u0a94',
   '\u0e95','\u069c','\u0aa0','\u0ea1','\u0aa2','\u0ea3','\u0aa4','\u0ea5','\u0aa6','\u0ea7','\u0aa8','\u0ea9','\u0aaa','\u0eab',
   '\u0aac','\u0ead','\u0aae','\u0eaf','\u0ab0','\u0eb1','\u0ab2','\u0eb3','\u0ab4','\u0eb5','\u0ab6','\u0eb7','\u0ab8','\u0eb9',
   '\u0aba','\u0ebb','\u0abc','\u0ebd','\u0abe','\u0ebf','\u0ac0','\u0ec1','\u0ac2','\u0ec3','\u0ac4','\u0ec5','\u0ac6','\u0ec7',
   '\u0ac8','\u0ec9','\u0aca','\u0ecb','\u0acc','\u0ecd','\u0ace','\u0ecf','\u0ad0','\u0ed1','\u0ad2','\u0ed3','\u0ad4','\u0ed5',
   '\u0ad6','\u0ed7','\u0ad8','\u0ed9','\u0ada','\u0edb','\u0adc','\u0edd','\u0ade','\u0edf','\u0ae0','\u0ee1','\u0ae2','\u0ee3',
   '\u0ae4','\u0ee5','\u0ae6','\u0ee7','\u0ae8','\u0ee9','\u0aea','\u0eeb','\u0aec','\u0eed','\u0aee','\u0eef','\u0af0','\u0ef1',
   '\u0af2','\u0ef3','\u0af4','\u0ef5','\u0af6','\u0ef7','\u0af8','\u0ef9','\u06fa','\u0f00','\u0b08','\u0f10','\u0716','\u0b18',
   '\u071e','\u0f20','\u0b28','\u0f30','\u0b38','\u0f40','\u0746','\u0b48','\u074e','\u0f50','\u0758','\u0b59','\u075a','\u0b5b',
   '\u075c','\u0b5d','\u075e','\u0b5f','\u0f60','\u0b68','\u0f70','\u077e','\u0f80','\u1388','\u0f90','\u1398','\u0fa0','\u13a8',
   '\u0fb0','\u07b5','\u0fb6','\u0bb8','\u13bc','\u73bd','\u0fbe','\u73bf','\u0fc2','\u07c5','\u0fc6','\u0bc8','\u13cc','\u73cd',
   '\u0fd0','\u07d4','\u0fd6','\u0bd8','\u07dc','\u73dd','\u0fe0','\u0be8','\u73ed','\u07f0','\u0ff2','\u07f5','\u0ff6','\u0bf8',
   '\u13fc','\u73fd','\u07ff'}

   ,{'\u3400','\u440c','\u5410','\u6416','\u7818','\u7c19','\u581a','\u781b','\u7c1d','\u581e','\u781f','\u6420','\u3828','\u3c29',
   '\u442a','\u342f','\u6430','\u7839','\u7c3a','\u643b','\u603f','\u6441','\u6844','\u5845','\u5c46','\u6447','\u6852','\u6453',
   '\u6054','\u0455','\u6457','\u0458','\u345f','\u4460','\u0464','\u446a','\u3070','\u0c71','\u0472','\u3074','\u687a','\u587d',
   '\u5c7e','\u0c7f','\u3080','\u688a','\u588d','\u5c8e','\u048f','\u6ca0','\u04b2','\u1cd0','\u20dd','\u1ce1','\u20e2','\u1ce5',
   '\u04eb','\u7500','\u0902','\u7503','\u0907','\u7508','\u0d0a','\u090b','\u0d0e','\u0910','\u0d13','\u7514','\u0915','\u7516',
   '\u0919','\u751e','\u0924','\u7525','\u0926','\u7527','\u0928','\u7529','\u092a','\u752e','\u0d2f','\u0930','\u7532','\u0933',
   '\u0d34','\u1935','\u0d39','\u753a','\u053c','\u0d3d','\u093e','\u6940','\u0945','\u0d46','\u754a','\u694b','\u054c','\u3153',
   '\u2d60','\u0584','\u6990','\u7595','\u699a','\u759c','\u69a0','\u75a1','\u69a3','\u75a4','\u69a6','\u75a7','\u69ae','\u75af',
   '\u69ce','\u75d0','\u69d2','\u75d3','\u69d4','\u75d5','\u69f4','\u7700','\u6b08','\u770c','\u6b20','\u7722','\u5b29','\u5f2a',
   '\u772b','\u6b7c','\u777d','\u6b9b','\u5bb4','\u5fb5','\u67b6','\u77b7','\u07d1'}

   ,{'\u7400','\u0427','\u7440','\u044b','\u3060','\u749c','\u30ea','\u7500','\u69b7','\u75b8','\u69c1','\u75c2','\u69f8','\u7600',
   '\u0618','\u7619','\u6a6f','\u7670','\u067e','\u7680','\u0692','\u76a0','\u06a2','\u7701','\u0705','\u7706','\u070a','\u770c',
   '\u0728','\u7729','\u074c','\u774d','\u074e','\u774f','\u0753','\u7756','\u0757','\u7758','\u075f','\u7761','\u5b68','\u5f69',
   '\u5b6a','\u5f6b','\u5b6c','\u5f6d','\u5b6e','\u5f6f','\u5b70','\u5f71','\u5b72','\u5f73','\u5b74','\u5f75','\u3376','\u7794',
   '\u0795','\u7798','\u07b0','\u77b1','\u07bf','\u6bd0','\u5be6','\u5fe7','\u5be8','\u5fe9','\u5bea','\u5feb','\u07ec','\u6bf0'}

   ,{'\u7400','\u6900','\u5983','\u5d84','\u5985','\u5d86','\u5987','\u5d88','\u5989','\u5d8a','\u598b','\u5d8c','\u598d','\u5d8e',
   '\u598f','\u5d90','\u5991','\u5d92','\u5993','\u5d94','\u5995','\u5d96','\u5997','\u5d98','\u6999','\u59d8','\u5dd9','\u59da',
   '\u5ddb','\u69dc','\u59fc','\u5dfd','\u69fe','\u7700','\u070e'}

   ,{'\u0400','\u7680','\u069a','\u769b','\u06f4','\u7700','\u07d6','\u77f0','\u07fc'}

   ,{'\u3400','\u6401','\u7404','\u1405','\u1806','\u2c07','\u5808','\u5c09','\u580a','\u5c0b','\u580c','\u5c0d','\u580e','\u5c0f',
   '\u5810','\u5c11','\u7412','\u5814','\u5c15','\u5816','\u5c17','\u5818','\u5c19','\u581a','\u5c1b','\u541c','\u581d','\u5c1e',
   '\u7420','\u2c21','\u1c2a','\u5430','\u1431','\u7436','\u2c38','\u143b','\u183c','\u643d','\u743e','\u0440','\u1841','\u0497',
   '\u1c99','\u709b','\u149d','\u189f','\u54a0','\u18a1','\u60fb','\u14fc','\u18ff','\u0500','\u1905','\u052d','\u1931','\u058f',
   '\u7590','\u3192','\u7596','\u19a0','\u05b8','\u19f0','\u7600','\u061f','\u3220','\u762a','\u0644','\u7650','\u3251','\u7660',
   '\u067e','\u767f','\u3280','\u768a','\u32b1','\u76c0','\u06ff','\u7700'}

   ,{'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}

   ,{'\u1800','\u05b6','\u75c0','\u1a00'}

   ,{'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}
   ,{'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}

   ,{'\u1800','\u07a6'}

   ,{'\u1800'}

   ,{'\u1800','\u048d','\u7490','\u04c7'}

   ,{'\u0400'}

   ,{'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}, {'\u1800'}

   ,{'\u1800','\u07a4'}

   ,{'\u5000'}, {'\u5000'}

   ,{'\u4c00'}, {'\u4c00'}, {'\u4c00'}, {'\u4c00'}, {'\u4c00'}, {'\u4c00'}

   ,{'\u4c00','\u1900','\u062e','\u1a30','\u066b','\u0f00','\u0707','\u0f13','\u0718','\u1b1d','\u1f1e','\u1b1f','\u6b29','\u1b2a',
   '\u0737','\u1b38','\u073d','\u1b3e','\u073f','\u1b40','\u0742','\u1b43','\u0745','\u1b46','\u07b2','\u1bd3'}

   ,{'\u1800','\u593e','\u5d3f','\u0540','\u1950','\u0590','\u1992','\u05c8','\u19f0','\u6dfc','\u75fd','\u05fe','\u1e00','\u0610',
   '\u1e20','\u0624','\u6630','\u5631','\u6233','\u5a35','\u5e36','\u5a37','\u5e38','\u5a39','\u5e3a','\u5a3b','\u5e3c','\u5a3d',
   '\u5e3e','\u5a3f','\u5e40','\u5a41','\u5e42','\u5a43','\u5e44','\u6645','\u5a47','\u5e48','\u6649','\u624d','\u6650','\u0653',
   '\u6654','\u5658','\u5a59','\u5e5a','\u5a5b','\u5e5c','\u5a5d','\u5e5e','\u665f','\u6a62','\u5663','\u6a64','\u0667','\u6668',
   '\u6e69','\u666a','\u066c','\u1a70','\u0675','\u1a76','\u06fd','\u46ff','\u0700','\u6701','\u6f04','\u6705','\u5b08','\u5f09',
   '\u670a','\u6b0b','\u670c','\u570d','\u670e','\u2b10','\u671a','\u6b1c','\u671f','\u0b21','\u5b3b','\u673c','\u5f3d','\u733e',
   '\u633f','\u7340','\u0f41','\u5b5b','\u6b5c','\u5f5d','\u6b5e','\u5b5f','\u5f60','\u6761','\u5b62','\u5f63','\u6764','\u6365',
   '\u1b66','\u1770','\u1b71','\u179e','\u1ba0','\u07bf','\u1bc2','\u07c8','\u1bca','\u07d0','\u1bd2','\u07d8','\u1bda','\u07dd',
   '\u6fe0','\u6be2','\u73e3','\u77e4','\u6fe5','\u07e7','\u77e8','\u6be9','\u77ed','\u07ef','\u47f9','\u77fc','\u07fe'}

    };

    /**
     * Name and inclusive code point range of one Unicode block. Only the name is checked; start
     * and end are stored as given, with no ordering check.
     */
    private final static class BlockDefinition {
        private final String name;
        private final int startingCodePoint;
        private final int endingCodePoint;

        public BlockDefinition(final String name, final int startingCodePoint,
                final int endingCodePoint) {
            // A null name is rejected here because the static initializer later calls stripSpaces
            // on it, which would fail with NullPointerException.
            if (name == null) {
                throw new IllegalArgumentException();
            }
            this.name = name;
            this.startingCodePoint = startingCodePoint;
            this.endingCodePoint = endingCodePoint;
        }

        public String getName() {
            return name;
        }

        public int getStartingCodePoint() {
            return startingCodePoint;
        }

        public int getEndingCodePoint() {
            return endingCodePoint;
        }
    }

    /**
     * A block id is the position in this array, so inserting, removing or reordering entries
     * changes every later id. Ranges run in ascending order, with gaps between some blocks. Ranges
     * above 0xFFFF are only returned by the getters; nothing here maps a char to a block.
     */
    private final static BlockDefinition [] blockDefinitions = new BlockDefinition [] {
        new BlockDefinition("Basic Latin",                                   0x0000,  0x007F),
        new BlockDefinition("Latin-1 Supplement",                            0x0080,  0x00FF),
        new BlockDefinition("Latin Extended-A",                              0x0100,  0x017F),
        new BlockDefinition("Latin Extended-B",                              0x0180,  0x024F),
        new BlockDefinition("IPA Extensions",                                0x0250,  0x02AF),
        new BlockDefinition("Spacing Modifier Letters",                      0x02B0,  0x02FF),
        new BlockDefinition("Combining Diacritical Marks",                   0x0300,  0x036F),
        new BlockDefinition("Greek and Coptic",                              0x0370,  0x03FF),
        new BlockDefinition("Cyrillic",                                      0x0400,  0x04FF),
        new BlockDefinition("Cyrillic Supplementary",                        0x0500,  0x052F),
        new BlockDefinition("Armenian",                                      0x0530,  0x058F),
        new BlockDefinition("Hebrew",                                        0x0590,  0x05FF),
        new BlockDefinition("Arabic",                                        0x0600,  0x06FF),
        new BlockDefinition("Syriac",                                        0x0700,  0x074F),
        new BlockDefinition("Thaana",                                        0x0780,  0x07BF),
        new BlockDefinition("Devanagari",                                    0x0900,  0x097F),
        new BlockDefinition("Bengali",                                       0x0980,  0x09FF),
        new BlockDefinition("Gurmukhi",                                      0x0A00,  0x0A7F),
        new BlockDefinition("Gujarati",                                      0x0A80,  0x0AFF),
        new BlockDefinition("Oriya",                                         0x0B00,  0x0B7F),
        new BlockDefinition("Tamil",                                         0x0B80,  0x0BFF),
        new BlockDefinition("Telugu",                                        0x0C00,  0x0C7F),
        new BlockDefinition("Kannada",                                       0x0C80,  0x0CFF),
        new BlockDefinition("Malayalam",                                     0x0D00,  0x0D7F),
        new BlockDefinition("Sinhala",                                       0x0D80,  0x0DFF),
        new BlockDefinition("Thai",                                          0x0E00,  0x0E7F),
        new BlockDefinition("Lao",                                           0x0E80,  0x0EFF),
        new BlockDefinition("Tibetan",                                       0x0F00,  0x0FFF),
        new BlockDefinition("Myanmar",                                       0x1000,  0x109F),
        new BlockDefinition("Georgian",                                      0x10A0,  0x10FF),
        new BlockDefinition("Hangul Jamo",                                   0x1100,  0x11FF),
        new BlockDefinition("Ethiopic",                                      0x1200,  0x137F),
        new BlockDefinition("Cherokee",                                      0x13A0,  0x13FF),
        new BlockDefinition("Unified Canadian Aboriginal Syllabics",         0x1400,  0x167F),
        new BlockDefinition("Ogham",                                         0x1680,  0x169F),
        new BlockDefinition("Runic",                                         0x16A0,  0x16FF),
        new BlockDefinition("Tagalog",                                       0x1700,  0x171F),
        new BlockDefinition("Hanunoo",                                       0x1720,  0x173F),
        new BlockDefinition("Buhid",                                         0x1740,  0x175F),
        new BlockDefinition("Tagbanwa",                                      0x1760,  0x177F),
        new BlockDefinition("Khmer",                                         0x1780,  0x17FF),
        new BlockDefinition("Mongolian",                                     0x1800,  0x18AF),
        new BlockDefinition("Limbu",                                         0x1900,  0x194F),
        new BlockDefinition("Tai Le",                                        0x1950,  0x197F),
        new BlockDefinition("Khmer Symbols",                                 0x19E0,  0x19FF),
        new BlockDefinition("Phonetic Extensions",                           0x1D00,  0x1D7F),
        new BlockDefinition("Latin Extended Additional",                     0x1E00,  0x1EFF),
        new BlockDefinition("Greek Extended",                                0x1F00,  0x1FFF),
        new BlockDefinition("General Punctuation",                           0x2000,  0x206F),
        new BlockDefinition("Superscripts and Subscripts",                   0x2070,  0x209F),
        new BlockDefinition("Currency Symbols",                              0x20A0,  0x20CF),
        new BlockDefinition("Combining Diacritical Marks for Symbols",       0x20D0,  0x20FF),
        new BlockDefinition("Letterlike Symbols",                            0x2100,  0x214F),
        new BlockDefinition("Number Forms",                                  0x2150,  0x218F),
        new BlockDefinition("Arrows",                                        0x2190,  0x21FF),
        new BlockDefinition("Mathematical Operators",                        0x2200,  0x22FF),
        new BlockDefinition("Miscellaneous Technical",                       0x2300,  0x23FF),
        new BlockDefinition("Control Pictures",                              0x2400,  0x243F),
        new BlockDefinition("Optical Character Recognition",                 0x2440,  0x245F),
        new BlockDefinition("Enclosed Alphanumerics",                        0x2460,  0x24FF),
        new BlockDefinition("Box Drawing",                                   0x2500,  0x257F),
        new BlockDefinition("Block Elements",                                0x2580,  0x259F),
        new BlockDefinition("Geometric Shapes",                              0x25A0,  0x25FF),
        new BlockDefinition("Miscellaneous Symbols",                         0x2600,  0x26FF),
        new BlockDefinition("Dingbats",                                      0x2700,  0x27BF),
        new BlockDefinition("Miscellaneous Mathematical Symbols-A",          0x27C0,  0x27EF),
        new BlockDefinition("Supplemental Arrows-A",                         0x27F0,  0x27FF),
        new BlockDefinition("Braille Patterns",                              0x2800,  0x28FF),
        new BlockDefinition("Supplemental Arrows-B",                         0x2900,  0x297F),
        new BlockDefinition("Miscellaneous Mathematical Symbols-B",          0x2980,  0x29FF),
        new BlockDefinition("Supplemental Mathematical Operators",           0x2A00,  0x2AFF),
        new BlockDefinition("Miscellaneous Symbols and Arrows",              0x2B00,  0x2BFF),
        new BlockDefinition("CJK Radicals Supplement",                       0x2E80,  0x2EFF),
        new BlockDefinition("Kangxi Radicals",                               0x2F00,  0x2FDF),
        new BlockDefinition("Ideographic Description Characters",            0x2FF0,  0x2FFF),
        new BlockDefinition("CJK Symbols and Punctuation",                   0x3000,  0x303F),
        new BlockDefinition("Hiragana",                                      0x3040,  0x309F),
        new BlockDefinition("Katakana",                                      0x30A0,  0x30FF),
        new BlockDefinition("Bopomofo",                                      0x3100,  0x312F),
        new BlockDefinition("Hangul Compatibility Jamo",                     0x3130,  0x318F),
        new BlockDefinition("Kanbun",                                        0x3190,  0x319F),
        new BlockDefinition("Bopomofo Extended",                             0x31A0,  0x31BF),
        new BlockDefinition("Katakana Phonetic Extensions",                  0x31F0,  0x31FF),
        new BlockDefinition("Enclosed CJK Letters and Months",               0x3200,  0x32FF),
        new BlockDefinition("CJK Compatibility",                             0x3300,  0x33FF),
        new BlockDefinition("CJK Unified Ideographs Extension A",            0x3400,  0x4DBF),
        new BlockDefinition("Yijing Hexagram Symbols",                       0x4DC0,  0x4DFF),
        new BlockDefinition("CJK Unified Ideographs",                        0x4E00,  0x9FFF),
        new BlockDefinition("Yi Syllables",                                  0xA000,  0xA48F),
        new BlockDefinition("Yi Radicals",                                   0xA490,  0xA4CF),
        new BlockDefinition("Hangul Syllables",                              0xAC00,  0xD7AF),
        new BlockDefinition("High Surrogates",                               0xD800,  0xDB7F),
        new BlockDefinition("High Private Use Surrogates",                   0xDB80,  0xDBFF),
        new BlockDefinition("Low Surrogates",                                0xDC00,  0xDFFF),
        new BlockDefinition("Private Use Area",                              0xE000,  0xF8FF),
        new BlockDefinition("CJK Compatibility Ideographs",                  0xF900,  0xFAFF),
        new BlockDefinition("Alphabetic Presentation Forms",                 0xFB00,  0xFB4F),
        new BlockDefinition("Arabic Presentation Forms-A",                   0xFB50,  0xFDFF),
        new BlockDefinition("Variation Selectors",                           0xFE00,  0xFE0F),
        new BlockDefinition("Combining Half Marks",                          0xFE20,  0xFE2F),
        new BlockDefinition("CJK Compatibility Forms",                       0xFE30,  0xFE4F),
        new BlockDefinition("Small Form Variants",                           0xFE50,  0xFE6F),
        new BlockDefinition("Arabic Presentation Forms-B",                   0xFE70,  0xFEFF),
        new BlockDefinition("Halfwidth and Fullwidth Forms",                 0xFF00,  0xFFEF),
        new BlockDefinition("Specials",                                      0xFFF0,  0xFFFF),
        new BlockDefinition("Linear B Syllabary",                            0x10000, 0x1007F),
        new BlockDefinition("Linear B Ideograms",                            0x10080, 0x100FF),
        new BlockDefinition("Aegean Numbers",                                0x10100, 0x1013F),
        new BlockDefinition("Old Italic",                                    0x10300, 0x1032F),
        new BlockDefinition("Gothic",                                        0x10330, 0x1034F),
        new BlockDefinition("Ugaritic",                                      0x10380, 0x1039F),
        new BlockDefinition("Deseret",                                       0x10400, 0x1044F),
        new BlockDefinition("Shavian",                                       0x10450, 0x1047F),
        new BlockDefinition("Osmanya",                                       0x10480, 0x104AF),
        new BlockDefinition("Cypriot Syllabary",                             0x10800, 0x1083F),
        new BlockDefinition("Byzantine Musical Symbols",                     0x1D000, 0x1D0FF),
        new BlockDefinition("Musical Symbols",                               0x1D100, 0x1D1FF),
        new BlockDefinition("Tai Xuan Jing Symbols",                         0x1D300, 0x1D35F),
        new BlockDefinition("Mathematical Alphanumeric Symbols",             0x1D400, 0x1D7FF),
        new BlockDefinition("CJK Unified Ideographs Extension B",            0x20000, 0x2A6DF),
        new BlockDefinition("CJK Compatibility Ideographs Supplement",       0x2F800, 0x2FA1F),
        new BlockDefinition("Tags",                                          0xE0000, 0xE007F),
        new BlockDefinition("Variation Selectors Supplement",                0xE0100, 0xE01EF),
        new BlockDefinition("Supplementary Private Use Area-A",              0xF0000, 0xFFFFF),
        new BlockDefinition("Supplementary Private Use Area-B",              0x100000,0x10FFFF)
    };

    /**
     * These maps are filled by the static block below. Java runs static initializers in text
     * order, so these and blockDefinitions must stay above that block.
     */
    private final static J2meHashMap blockNameToIdMap                    = new J2meHashMap();
    private final static J2meHashMap propertyStringToPropertyIndexMap    = new J2meHashMap();
    private final static J2meHashMap propertyIndexToPropertyStringMap    = new J2meHashMap();

    // Init the HashMap's.
    static {
        // Any exception thrown here fails class initialization with ExceptionInInitializerError,
        // and every later use of the class fails too.
        for (int i = 0; i < blockDefinitions.length; i++) {
            String blockName = blockDefinitions[i].getName();
            // Map keys are stripped names, so this check fires only when a raw name equals an
            // earlier stripped key. That happens for duplicated names with no spaces.
            if (blockNameToIdMap.get(blockName) != null) {
                throw new RuntimeException(
                    "Duplicated Unicode block name: " + blockName);
            }
            String strippedBlockName = stripSpaces(blockName);
            // Catches names that differ only in spaces, for example "Tai Le" and "TaiLe", which
            // would map to the same key.
            if (blockNameToIdMap.get(strippedBlockName) != null) {
                throw new RuntimeException(
                    "Duplicated Unicode block name when spaces stripped: " +
                    strippedBlockName);
            }

            // Key is the name without spaces so lookupBlockId can ignore spaces. The value is the
            // array position, which is the block id.
            blockNameToIdMap.put(strippedBlockName, new Integer(i));
        }

        // General codes map to the minor-0 indices, so looking up "L" gives a whole-category index
        // of 32.
        propertyStringToPropertyIndexMap.put("L",   new Integer(PROP_INDEX__LETTER) );
        propertyStringToPropertyIndexMap.put("M",   new Integer(PROP_INDEX__MARK) );
        propertyStringToPropertyIndexMap.put("N",   new Integer(PROP_INDEX__NUMBER) );
        propertyStringToPropertyIndexMap.put("P",   new Integer(PROP_INDEX__PUNCTUATION) );
        propertyStringToPropertyIndexMap.put("Z",   new Integer(PROP_INDEX__SEPARATOR) );
        propertyStringToPropertyIndexMap.put("S",   new Integer(PROP_INDEX__SYMBOL) );
        propertyStringToPropertyIndexMap.put("C",   new Integer(PROP_INDEX__OTHER) );

        propertyStringToPropertyIndexMap.put("Lu",  new Integer(PROP_INDEX__UPPERCASE_LETTER) );
        propertyStringToPropertyIndexMap.put("Ll",  new Integer(PROP_INDEX__LOWERCASE_LETTER) );
        propertyStringToPropertyIndexMap.put("Lt",  new Integer(PROP_INDEX__TITLECASE_LETTER) );
        propertyStringToPropertyIndexMap.put("Lm",  new Integer(PROP_INDEX__MODIFIER_LETTER) );
        propertyStringToPropertyIndexMap.put("Lo",  new Integer(PROP_INDEX__OTHER_LETTER) );

        propertyStringToPropertyIndexMap.put("Mn",  new Integer(PROP_INDEX__NON_SPACING_MARK) );
        propertyStringToPropertyIndexMap.put("Mc",  new Integer(PROP_INDEX__COMBINING_SPACING_MARK) );
        propertyStringToPropertyIndexMap.put("Me",  new Integer(PROP_INDEX__ENCLOSING_MARK) );

        propertyStringToPropertyIndexMap.put("Nd",  new Integer(PROP_INDEX__DECIMAL_DIGIT_NUMBER) );
        propertyStringToPropertyIndexMap.put("Nl",  new Integer(PROP_INDEX__LETTER_NUMBER) );
        propertyStringToPropertyIndexMap.put("No",  new Integer(PROP_INDEX__OTHER_NUMBER) );

        // Pc connector
        propertyStringToPropertyIndexMap.put("Pc",  new Integer(PROP_INDEX__CONNECTOR_PUNCTUATION) );
        // Pd dash
        propertyStringToPropertyIndexMap.put("Pd",  new Integer(PROP_INDEX__DASH_PUNCTUATION) );
        // Ps open
        propertyStringToPropertyIndexMap.put("Ps",  new Integer(PROP_INDEX__START_PUNCTUATION) );
        // Pe close
        propertyStringToPropertyIndexMap.put("Pe",  new Integer(PROP_INDEX__END_PUNCTUATION) );
        // Pi start
        propertyStringToPropertyIndexMap.put("Pi",  new Integer(PROP_INDEX__INITIAL_QUOTE_PUNCTUATION) );
        // Pf end
        propertyStringToPropertyIndexMap.put("Pf",  new Integer(PROP_INDEX__FINAL_QUOTE_PUNCTUATION) );
        // Po other
        propertyStringToPropertyIndexMap.put("Po",  new Integer(PROP_INDEX__OTHER_PUNCTUATION) );

        // Zs spaces
        propertyStringToPropertyIndexMap.put("Zs",  new Integer(PROP_INDEX__SPACE_SEPARATOR) );
        // Zl line
        propertyStringToPropertyIndexMap.put("Zl",  new Integer(PROP_INDEX__LINE_SEPARATOR) );
        // Zp paragraph
        propertyStringToPropertyIndexMap.put("Zp",  new Integer(PROP_INDEX__PARAGRAPH_SEPARATOR) );

        // Sm math
        propertyStringToPropertyIndexMap.put("Sm",  new Integer(PROP_INDEX__MATH_SYMBOL) );
        // Sc currency
        propertyStringToPropertyIndexMap.put("Sc",  new Integer(PROP_INDEX__CURRENCY_SYMBOL) );
        // Sk modifier
        propertyStringToPropertyIndexMap.put("Sk",  new Integer(PROP_INDEX__MODIFIER_SYMBOL) );
        // So other
        propertyStringToPropertyIndexMap.put("So",  new Integer(PROP_INDEX__OTHER_SYMBOL) );

        // Cc control
        propertyStringToPropertyIndexMap.put("Cc",  new Integer(PROP_INDEX__CONTROL) );
        // Cf format
        propertyStringToPropertyIndexMap.put("Cf",  new Integer(PROP_INDEX__FORMAT) );
        // Co private use
        propertyStringToPropertyIndexMap.put("Co",  new Integer(PROP_INDEX__PRIVATE_USE) );
        // Cn not assigned (unassigned)
        propertyStringToPropertyIndexMap.put("Cn",  new Integer(PROP_INDEX__UNASSIGNED) );
        // Cs surrogate
        propertyStringToPropertyIndexMap.put("Cs",  new Integer(PROP_INDEX__SURROGATE) );

        // Builds the reverse map. This works because every code maps to a distinct index. If two
        // codes shared an index, the one enumerated last would win, in an order set by the map.
        final Enumeration en = propertyStringToPropertyIndexMap.getKeysEnumeration();
        while (en.hasMoreElements()) {
            final String s = (String) en.nextElement();
            final Integer i = (Integer) propertyStringToPropertyIndexMap.get(s);
            propertyIndexToPropertyStringMap.put(i, s);
        }
    }

    /**
     * Returns the index for the specified characters when used with
     * {@link #getCharHasPropertyIndex}.
     *
     * @param  ch the character to determine it's property index
     * @return The property index of <code>ch</code>
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getCharHasPropertyIndex
     */
    public static int getPropertyIndexOfChar(char ch) {
        // May be -1 if no table entry matched, which the next check turns into
        // IllegalArgumentException.
        final int propertyValue = getPropertyValue(ch);
        throwIfPropertyValueIsInvalid(propertyValue);
        // The constants table is indexed by property value, so it needs an entry for every value
        // that passes the check above (0-31 except 18).
        final int category =
            WlUnicodeConstants.categoryOfPropertyValueTable[propertyValue];
        throwIfCategoryIsInvalid(category);
        // Rebuilds the index from the table's category. For example, property value 2 with
        // category 1 gives (1 << 5) | 2 = 34, which equals PROP_INDEX__UPPERCASE_LETTER.
        final int propertyIndex =
            getPropertyIndexOfCategoryAndPropertyValue(category, propertyValue);
        return propertyIndex;
    }

    /**
     * Determines if a char has a specified property index.
     * This method can be used to determine if a character lies
     * in a particular general category (e.g., letter) or
     * if it lies in a specific category within a general category
     * (e.g., Lu - uppercase letter, Ll - lowercase letter).
     *
     * Examples:
     *
     * getCharHasPropertyIndex('A', PROP_INDEX__UPPERCASE_LETTER) will
     * return true
     *
     * getCharHasPropertyIndex('A', PROP_INDEX__LETTER) will return true
     *
     * getCharHasPropertyIndex('0', PROP_INDEX__DECIMAL_DIGIT_NUMBER) will
     * return true
     *
     * getCharHasPropertyIndex('a', PROP_INDEX__LOWERCASE_LETTER) will
     * return true
     *
     * @param ch the character to be tested to determine if it lies
     *        in the requested property
     * @param propertyIndex the property index.  This can be
     *        {@link #PROP_INDEX__LETTER}, {@link #PROP_INDEX__UPPERCASE_LETTER}, etc.
     *        General property index values (e.g, PROP_INDEX__LETTER,
     *        PROP_INDEX__NUMBER, PROP_INDEX__PUNCTUATION) have a minor-category
     *        value (the last 5 bits of the propertyIndex - see below) of 0x0,
     *        and that makes them "general" properties.
     * @return <code>true</code> if the specified character lies in
     *         the requested property index
     */
    public static boolean getCharHasPropertyIndex(char ch, final int propertyIndex) {
        boolean result = true;

        // Rejects category 0 (indices 0-31) and minor code 18 before any lookup. An index with a
        // valid category and an unused minor code is not rejected; it simply matches nothing.
        throwIfPropertyIndexIsInvalid(propertyIndex);

        // Only bits 5-7 are read. Bits above 7 are dropped, so 0x122 validates and behaves like
        // 0x22.
        final int category      = (propertyIndex >> 5) & 0x7; // 3 bits of major-category code
        final int minorCategory = propertyIndex & 0x1F;  // 5 bits of minor-category code
        final boolean isGeneralOnly = (minorCategory == 0);

        final int propValue = getPropertyValue(ch);

        // For a specific index only the minor code is compared with the char's property value; the
        // category bits are not checked against the char. For example, (3 << 5) | 2 = 98 passes
        // validation and matches the same chars as PROP_INDEX__UPPERCASE_LETTER (34). A property
        // value of -1 just gives false here.
        if (!isGeneralOnly) {
            if (propValue != minorCategory) {
                result = false;
            }
        } else {
            // General path: a property value of -1 or 18 from the tables makes
            // getPropertyIsInCategory throw IllegalArgumentException, unlike the specific path.
            result = getPropertyIsInCategory(propValue, category);
        }

        return result;
    }

    /**
     * Returns whether or not <code>ch</code> is an uppercase or a lowercase letter.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__UPPERCASE_LETTER},
     * {@link WlUnicodeUtils#PROP_INDEX__LOWERCASE_LETTER}, {@link WlUnicodeUtils#PROP_INDEX__TITLECASE_LETTER},
     * {@link WlUnicodeUtils#PROP_INDEX__MODIFIER_LETTER}, or {@link WlUnicodeUtils#PROP_INDEX__OTHER_LETTER}.
     *
     * @param ch The character to be tested to see if it's a letter.
     *
     * @return <code>true</code> if <code>ch</code> is a letter, otherwise
     * <code>false</code>.
     */
    public static boolean getIsLetter(char ch) {
        return getCharHasPropertyIndex(ch, PROP_INDEX__LETTER);
    }

    /**
     * Returns whether or not <code>ch</code> is decimal digit (a digit in
     * the range 0-9).  This can be any Unicode character that is in the range 0-9.
     *
     * @param ch The character to be tested to see if it's a digit
     *
     * @return <code>true</code> if <code>ch</code> is a digit, otherwise
     * <code>false</code>.
     */
    public static boolean getIsDigit(char ch) {
        // Matches any char whose stored property value is the decimal-digit code 10, whatever the
        // script, not just ASCII '0'-'9'.
        return getCharHasPropertyIndex(ch, PROP_INDEX__DECIMAL_DIGIT_NUMBER);
    }

    /**
     * Returns whether or not <code>ch</code> is an uppercase or a lowercase letter,
     * or a digit in the range 0-9.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__UPPERCASE_LETTER},
     * {@link WlUnicodeUtils#PROP_INDEX__LOWERCASE_LETTER}, {@link WlUnicodeUtils#PROP_INDEX__TITLECASE_LETTER},
     * {@link WlUnicodeUtils#PROP_INDEX__MODIFIER_LETTER}, {@link WlUnicodeUtils#PROP_INDEX__OTHER_LETTER},
     * {@link WlUnicodeUtils#PROP_INDEX__DECIMAL_DIGIT_NUMBER}.
     *
     * @param ch The character to be tested to see if it's a letter.
     *
     * @return <code>true</code> if <code>ch</code> is a letter, otherwise
     * <code>false</code>.
     */
    public static boolean getIsLetterOrDigit(char ch) {
        // Two separate lookups: a general-category test for letters, then a specific-value test
        // for digits.
        return getIsLetter(ch) || getIsDigit(ch);
    }

    /**
     * Returns whether or not <code>ch</code> is a punctuation character.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__CONNECTOR_PUNCTUATION},
     * {@link WlUnicodeUtils#PROP_INDEX__DASH_PUNCTUATION}, {@link WlUnicodeUtils#PROP_INDEX__START_PUNCTUATION},
     * {@link WlUnicodeUtils#PROP_INDEX__END_PUNCTUATION},
     * {@link WlUnicodeUtils#PROP_INDEX__INITIAL_QUOTE_PUNCTUATION},
     * {@link WlUnicodeUtils#PROP_INDEX__FINAL_QUOTE_PUNCTUATION}, or
     * {@link WlUnicodeUtils#PROP_INDEX__OTHER_PUNCTUATION}.
     *
     * @param ch The character to be tested to see if it's a punctuation character.
     *
     * @return <code>true</code> if <code>ch</code> is a punctuation character,
     * otherwise <code>false</code>.
     */
    public static boolean getIsPunctuation(char ch) {
        return getCharHasPropertyIndex(ch, PROP_INDEX__PUNCTUATION);
    }

    /**
     * Returns whether or not <code>ch</code> is a separator character.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__SPACE_SEPARATOR},
     * {@link WlUnicodeUtils#PROP_INDEX__LINE_SEPARATOR}, or
     * {@link WlUnicodeUtils#PROP_INDEX__PARAGRAPH_SEPARATOR}.
     *
     * @param ch The character to be tested to see if it's a separator character;
     *           this can be a space character, non-breaking space, line separator,
     *           etc.
     *
     * @return <code>true</code> if <code>ch</code> is a line, paragraph, and/or
     * space separator character; otherwise, it returns <code>false</code>.
     */
    public static boolean getIsSeparator(char ch) {
        return getCharHasPropertyIndex(ch, PROP_INDEX__SEPARATOR);
    }

    /**
     * Returns whether or not <code>ch</code> is a combining mark.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__NON_SPACING_MARK},
     * {@link WlUnicodeUtils#PROP_INDEX__COMBINING_SPACING_MARK} or
     * {@link WlUnicodeUtils#PROP_INDEX__ENCLOSING_MARK}.
     *
     * @param ch The character to be tested to see if it's a combining mark.
     *
     * @return <code>true</code> if <code>ch</code> is a combining mark,
     * otherwise <code>false</code>.
     */
    public static boolean getIsMark(char ch) {
        return getCharHasPropertyIndex(ch, PROP_INDEX__MARK);
    }

    /**
     * Returns whether or not <code>ch</code> is a symbol.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__MATH_SYMBOL},
     * {@link WlUnicodeUtils#PROP_INDEX__CURRENCY_SYMBOL},
     * {@link WlUnicodeUtils#PROP_INDEX__MODIFIER_SYMBOL} or
     * {@link WlUnicodeUtils#PROP_INDEX__OTHER_SYMBOL}.
     *
     * @param ch The character to be tested to see if it's a symbol.
     *
     * @return <code>true</code> if <code>ch</code> is a symbol,
     * otherwise <code>false</code>.
     */
    public static boolean getIsSymbol(char ch) {
        return getCharHasPropertyIndex(ch, PROP_INDEX__SYMBOL);
    }

    /**
     * Returns whether or not <code>ch</code> is a number.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__DECIMAL_DIGIT_NUMBER},
     * {@link WlUnicodeUtils#PROP_INDEX__LETTER_NUMBER} or
     * {@link WlUnicodeUtils#PROP_INDEX__OTHER_NUMBER}.
     *
     * @param ch The character to be tested to see if it's a number.
     *
     * @return <code>true</code> if <code>ch</code> is a number,
     * otherwise <code>false</code>.
     */
    public static boolean getIsNumber(char ch) {
        return getCharHasPropertyIndex(ch, PROP_INDEX__NUMBER);
    }

    /**
     * Returns whether or not <code>ch</code> is another type of character
     * that may not fall into any other broad category.
     * That is, it determines whether <code>ch</code> falls into one of
     * the following categories:  {@link WlUnicodeUtils#PROP_INDEX__CONTROL},
     * {@link WlUnicodeUtils#PROP_INDEX__FORMAT},
     * {@link WlUnicodeUtils#PROP_INDEX__UNASSIGNED},
     * {@link WlUnicodeUtils#PROP_INDEX__PRIVATE_USE} or
     * {@link WlUnicodeUtils#PROP_INDEX__SURROGATE}.
     *
     * @param ch The character to be tested to see if it's one of
     * these "other" character types: null, a hidden control character,
     * or a non-printable format character.
     *
     * @return <code>true</code> if <code>ch</code> is one of the above "other"
     * character types; otherwise, <code>false</code>.
     */
    public static boolean getIsOther(char ch) {
        return getCharHasPropertyIndex(ch, PROP_INDEX__OTHER);
    }

    /**
     * Given a "property index," this method returns the abbreviated string
     * of that property.  For example, given the property index for PROP_INDEX__LETTER,
     * it returns "L".
     *
     * @param propertyIndex the property index
     *
     * @return The abbreviated property string, or null if the property index is
     *         invalid.
     */
    public static String getPropertyStringForPropertyIndex(int propertyIndex) {
        // Returns null for any index not in the map, including indices that
        // getCharHasPropertyIndex accepts, such as 98.
        return (String) propertyIndexToPropertyStringMap.get(new Integer(propertyIndex));
    }

    /**
     * Given the abbreviated name of a property, this method returns the property index.
     *
     * @param propStr the abbreviated property name ("L", "Lu", etc)
     *
     * @return The property index, or -1 if the property string
     *         is invalid.
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getPropertyStringForPropertyIndex
     */
    public static int getPropertyIndexForPropertyStr(String propStr) {
        // No case folding is done, so only the exact codes from the static block match, for
        // example "Lu" but not "LU".
        final Integer i = (Integer) propertyStringToPropertyIndexMap.get(propStr);
        return (i != null ? i.intValue() : -1);
    }

    /**
     * Given the name of a Unicode block, this method returns a block id.
     * All characters in different blocks are guaranteed to have different id's.
     * The "name" of a Unicode block must be one of these strings in order to
     * match blocks (spaces are ignored):
     *
     * <ul>
     * <li>Basic Latin</li>
     * <li>Latin-1 Supplement</li>
     * <li>Latin Extended-A</li>
     * <li>Latin Extended-B</li>
     * <li>IPA Extensions</li>
     * <li>Spacing Modifier Letters</li>
     * <li>Combining Diacritical Marks</li>
     * <li>Greek and Coptic</li>
     * <li>Cyrillic</li>
     * <li>Cyrillic Supplementary</li>
     * <li>Armenian</li>
     * <li>Hebrew</li>
     * <li>Arabic</li>
     * <li>Syriac</li>
     * <li>Thaana</li>
     * <li>Devanagari</li>
     * <li>Bengali</li>
     * <li>Gurmukhi</li>
     * <li>Gujarati</li>
     * <li>Oriya</li>
     * <li>Tamil</li>
     * <li>Telugu</li>
     * <li>Kannada</li>
     * <li>Malayalam</li>
     * <li>Sinhala</li>
     * <li>Thai</li>
     * <li>Lao</li>
     * <li>Tibetan</li>
     * <li>Myanmar</li>
     * <li>Georgian</li>
     * <li>Hangul Jamo</li>
     * <li>Ethiopic</li>
     * <li>Cherokee</li>
     * <li>Unified Canadian Aboriginal Syllabics</li>
     * <li>Ogham</li>
     * <li>Runic</li>
     * <li>Tagalog</li>
     * <li>Hanunoo</li>
     * <li>Buhid</li>
     * <li>Tagbanwa</li>
     * <li>Khmer</li>
     * <li>Mongolian</li>
     * <li>Limbu</li>
     * <li>Tai Le</li>
     * <li>Khmer Symbols</li>
     * <li>Phonetic Extensions</li>
     * <li>Latin Extended Additional</li>
     * <li>Greek Extended</li>
     * <li>General Punctuation</li>
     * <li>Superscripts and Subscripts</li>
     * <li>Currency Symbols</li>
     * <li>Combining Diacritical Marks for Symbols</li>
     * <li>Letterlike Symbols</li>
     * <li>Number Forms</li>
     * <li>Arrows</li>
     * <li>Mathematical Operators</li>
     * <li>Miscellaneous Technical</li>
     * <li>Control Pictures</li>
     * <li>Optical Character Recognition</li>
     * <li>Enclosed Alphanumerics</li>
     * <li>Box Drawing</li>
     * <li>Block Elements</li>
     * <li>Geometric Shapes</li>
     * <li>Miscellaneous Symbols</li>
     * <li>Dingbats</li>
     * <li>Miscellaneous Mathematical Symbols-A</li>
     * <li>Supplemental Arrows-A</li>
     * <li>Braille Patterns</li>
     * <li>Supplemental Arrows-B</li>
     * <li>Miscellaneous Mathematical Symbols-B</li>
     * <li>Supplemental Mathematical Operators</li>
     * <li>Miscellaneous Symbols and Arrows</li>
     * <li>CJK Radicals Supplement</li>
     * <li>Kangxi Radicals</li>
     * <li>Ideographic Description Characters</li>
     * <li>CJK Symbols and Punctuation</li>
     * <li>Hiragana</li>
     * <li>Katakana</li>
     * <li>Bopomofo</li>
     * <li>Hangul Compatibility Jamo</li>
     * <li>Kanbun</li>
     * <li>Bopomofo Extended</li>
     * <li>Katakana Phonetic Extensions</li>
     * <li>Enclosed CJK Letters and Months</li>
     * <li>CJK Compatibility</li>
     * <li>CJK Unified Ideographs Extension A</li>
     * <li>Yijing Hexagram Symbols</li>
     * <li>CJK Unified Ideographs</li>
     * <li>Yi Syllables</li>
     * <li>Yi Radicals</li>
     * <li>Hangul Syllables</li>
     * <li>High Surrogates</li>
     * <li>High Private Use Surrogates</li>
     * <li>Low Surrogates</li>
     * <li>Private Use Area</li>
     * <li>CJK Compatibility Ideographs</li>
     * <li>Alphabetic Presentation Forms</li>
     * <li>Arabic Presentation Forms-A</li>
     * <li>Variation Selectors</li>
     * <li>Combining Half Marks</li>
     * <li>CJK Compatibility Forms</li>
     * <li>Small Form Variants</li>
     * <li>Arabic Presentation Forms-B</li>
     * <li>Halfwidth and Fullwidth Forms</li>
     * <li>Specials</li>
     * <li>Linear B Syllabary</li>
     * <li>Linear B Ideograms</li>
     * <li>Aegean Numbers</li>
     * <li>Old Italic</li>
     * <li>Gothic</li>
     * <li>Ugaritic</li>
     * <li>Deseret</li>
     * <li>Shavian</li>
     * <li>Osmanya</li>
     * <li>Cypriot Syllabary</li>
     * <li>Byzantine Musical Symbols</li>
     * <li>Musical Symbols</li>
     * <li>Tai Xuan Jing Symbols</li>
     * <li>Mathematical Alphanumeric Symbols</li>
     * <li>CJK Unified Ideographs Extension B</li>
     * <li>CJK Compatibility Ideographs Supplement</li>
     * <li>Tags</li>
     * <li>Variation Selectors Supplement</li>
     * <li>Supplementary Private Use Area-A</li>
     * <li>Supplementary Private Use Area-B</li>
     * </ul>
     *
     * @param blockName the name of the Unicode block; must not be null
     * @return The id of the block for the specified name, or -1 if the
     *         string is not a valid block name.
     */
    public static int lookupBlockId(final String blockName) {
        // Checked here because stripSpaces would otherwise fail with NullPointerException.
        if (blockName == null) {
            throw new IllegalArgumentException();
        }
        // Only U+0020 is removed, so "BasicLatin" and "Basic  Latin" both match. Tabs and other
        // spaces are kept, and case is not folded.
        final String s = stripSpaces(blockName);
        final Integer blockInt = (Integer) blockNameToIdMap.get(s);
        return (blockInt != null ? blockInt.intValue() : -1);
    }

    /**
     * Given a block id, this method returns the name of the Unicode block
     * (as it is defined for WlUnicodeUtils.lookupBlockId).
     *
     * @param blockId the id of the Unicode block
     *
     * @return The name of the unicode block.
     * @throws IllegalArgumentException if the block id is invalid.
     *
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getStartingCodePointForBlockId
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getEndingCodePointForBlockId
     * @see com.raltelin.util.unicode.WlUnicodeUtils#lookupBlockId
     */
    public static String getBlockNameForBlockId(int blockId) {
        // Ids come from lookupBlockId and equal array positions. Out-of-range ids throw
        // IllegalArgumentException, not ArrayIndexOutOfBoundsException.
        checkBlockId(blockId);
        return blockDefinitions[blockId].getName();
    }

    /**
     * Given a block id, this method returns the first code point
     * in the Unicode block.
     *
     * @param blockId the id of the Unicode block
     * @return The first code point in the Unicode block.
     * @throws IllegalArgumentException if the block id is invalid.
     *
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getBlockNameForBlockId
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getEndingCodePointForBlockId
     * @see com.raltelin.util.unicode.WlUnicodeUtils#lookupBlockId
     */
    public static int getStartingCodePointForBlockId(int blockId) {
        checkBlockId(blockId);
        return blockDefinitions[blockId].getStartingCodePoint();
    }

    /**
     * Given a block id, this method returns the last code point
     * in the Unicode block.
     *
     * @param blockId the id of the Unicode block
     * @return The last code point in the Unicode block.
     * @throws IllegalArgumentException if the block id is invalid.
     *
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getBlockNameForBlockId
     * @see com.raltelin.util.unicode.WlUnicodeUtils#getStartingCodePointForBlockId
     * @see com.raltelin.util.unicode.WlUnicodeUtils#lookupBlockId
     */
    public static int getEndingCodePointForBlockId(int blockId) {
        checkBlockId(blockId);
        return blockDefinitions[blockId].getEndingCodePoint();
    }

    // -----------------------------------------------------------------
    //  PRIVATE METHODS USED INTERNALLY IN WlUnicodeUtils BUT NOT
    //  VISIBLE TO EXTERNAL ENTITIES
    // -----------------------------------------------------------------

    /**
     * Returns the value of the property as "stored" in bits 14-10 for the
     * propValueTable.  Property values and their meanings are defined in
     * com.raltelin.util.unicode.WlUnicodeConstants.
     *
     * @param propValueTable a "property value table" - an array of arrays
     * @return the "stored" property value of the character
     *
     * @see com.raltelin.util.unicode.WlUnicodeConstants
     */
    static int lookupPropertyValue(char ch, char[][] propValueTable) {
        // Stays -1 only if no entry matched. Callers then either throw (general-category checks)
        // or treat it as no match (specific checks).
        int result = -1;

        // Get the block number for this character's property value

        final int unicodeValue = (int) ch & 0xFFFF;
        // This should never be greater than 63
        final int block = unicodeValue / 1024;
        // Each row covers 1024 chars. For example, ch = 0x0905 (2309) gives block 2 and offset
        // 2309 - 2048 = 261.
        int offsetInBlock = unicodeValue % 1024;
        // A char is at most 0xFFFF, so block is 0-63, and the table must have exactly 64 rows or a
        // high char throws ArrayIndexOutOfBoundsException.
        final char[] tableRow = propValueTable[block];
        final int tableRowLen = tableRow.length;
        final int tableRowLenMinus1 = tableRowLen - 1;

        // Now that we know the block and the offset into the block, we
        // can find the property value

        int leftBoundary = 0;
        int rightBoundary = tableRowLenMinus1;
        int middle;
        int startIndex;
        int nextStartIndex;
        int tableEntry;

        // Binary search over one row. Each entry holds a start offset in its low 10 bits and a
        // property value in bits 10-14. An entry covers offsets from its own start up to one below
        // the next entry's start, and the last entry runs to offset 1023. For example, an entry (7
        // << 10) | 0x40 = 0x1C40 gives property value 7 from offset 0x40 onward. The loop ends
        // only if the row is sorted by ascending offset and its first entry has offset 0. Under
        // those rules the matching entry always stays between the two bounds, so a match is found
        // before the bounds meet.
        while (leftBoundary <= rightBoundary) {
            middle = (leftBoundary + rightBoundary) / 2;
            tableEntry = tableRow[middle];

            // Low 10 bits are the start offset within the 1024-char block (0-1023).
            startIndex = tableEntry & 0x3FF;

            if (middle < tableRowLenMinus1) {
                nextStartIndex = tableRow[middle + 1] & 0x3FF;
            } else {
                // This -1 is never compared, because the last entry matches through the middle ==
                // last test before nextStartIndex is read.
                nextStartIndex = -1;
            }

            // A hit needs offset >= this start and either no next entry or offset below the next
            // start. The extra equality clause matters only when the next entry's offset is not
            // greater than this one's, which never happens in a sorted row with distinct offsets.
            if ((offsetInBlock >= startIndex && (middle == tableRowLenMinus1 ||
                    (middle < tableRowLenMinus1 && offsetInBlock < nextStartIndex))) ||
                    offsetInBlock == startIndex) {
                // Bits 10-14 hold the property value, so the result is 0-31. Bit 15 of the entry
                // is ignored.
                result = (tableEntry >> 10) & 0x1F;
                break;
            } else {
                if (offsetInBlock < startIndex) {
                    // The bound is set to middle, not middle - 1, so the entry at middle stays in
                    // range. While left < right, middle < right, so the range still shrinks. A row
                    // whose first offset is above 0 could reach left == right here with no match
                    // and never leave the loop.
                    rightBoundary = middle;
                } else {
                    leftBoundary = (middle + 1);
                }
            }
        }

        return result;
    }

    // Returns whether or not the specified property, defined by its propValue, which
    // is given in param "propValue", is in the "category" as
    // defined by the param "category".  "category" should be one
    // of the values defined in WlUnicodeConstants.java.
    private static boolean getPropertyIsInCategory(final int propValue,
            final int category) {
        throwIfPropertyValueIsInvalid(propValue);
        throwIfCategoryIsInvalid(category);

        // Category comes only from the constants table, so a char is in a major category exactly
        // when its stored property value maps there.
        return (category ==
                WlUnicodeConstants.categoryOfPropertyValueTable[propValue]);
    }

    // Returns the property value for the character, which will be
    // in a range 0-31.  Values for the property (e.g., "L", "Lu", "P",
    // etc.) and their meanings are defined in WlUnicodeConstants.java.
    private static int getPropertyValue(final char ch) {
        final int propValue;
        final int chVal = (int) ch;

        // chVal is never negative for a char. Values 0-255 use the direct table, and everything
        // else goes to the compressed one.
        if (chVal >= 0 && chVal < iso8859_1PropertyValues.length) {
            propValue = iso8859_1PropertyValues[chVal];
        } else {
            // Returns -1 if no entry matched. Callers must handle that instead of assuming 0-31.
            propValue = lookupPropertyValue(ch, basicMultilingualPlaneCharTypeTable);
        }

        return propValue;
    }

    // This makes the "propertyIndex" we use, which is a "character type"
    // or "character classification index", as we will often call it in
    // this file.  Given the category, and a property value that lies in that
    // category, we will always get the same property index.
    private static int getPropertyIndexOfCategoryAndPropertyValue(
            final int category, final int propertyValue) {
        throwIfCategoryIsInvalid(category);
        throwIfPropertyValueIsInvalid(propertyValue);

        // Valid inputs give 33-255, for example (6 << 5) | 27 = 219 for
        // PROP_INDEX__CURRENCY_SYMBOL.
        return (category << 5) | propertyValue;
    }

    private static void throwIfCategoryIsInvalid(final int categ) {
        // Category 0 is rejected because it would collide with a bare minor code. Only 1-7 fit in
        // the three bits used.
        if (categ <= 0 || categ > 0x07) {
            throw new IllegalArgumentException();
        }
    }

    private static void throwIfPropertyIndexIsInvalid(final int propertyIndex) {
        // Same split as getCharHasPropertyIndex. Bits above 7 are ignored, so only the category
        // and minor code are validated.
        final int category = (propertyIndex >> 5) & 0x7; // 3 bits of major-category code
        throwIfCategoryIsInvalid(category);
        final int propertyValue = propertyIndex & 0x1F;  // 5 bits of minor-category code
        throwIfPropertyValueIsInvalid(propertyValue);
    }

    /**
     * Zero passes, since it is the minor code of the general-category indices. Values above 31 can
     * only come from callers passing unmasked numbers.
     */
    private static void throwIfPropertyValueIsInvalid(final int propertyValue) {
        // 18 is never a valid property value
        if (propertyValue < 0 ||
                propertyValue == 18 || propertyValue > 0x1F) {
            throw new IllegalArgumentException();
        }
    }

    private static void checkBlockId(final int blockId) {
        // Valid ids are 0 to blockDefinitions.length - 1, the same positions stored in
        // blockNameToIdMap.
        if ((blockId < 0) || (blockId >= blockDefinitions.length)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Removes only the ASCII space U+0020. The name must not be null.
     */
    private static String stripSpaces(final String name) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);
            if (ch != ' ') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
