/*
 * Numeric codes for Unicode general categories: 31 fine-grained property values (1 to 31) and
 * seven broad categories (1 to 7), joined by categoryOfPropertyValueTable, which is indexed by
 * property value. The masks match those ranges, so a property value fits in five bits and a broad
 * category in three. The block constants split 65536 characters into 64 equal runs.
 */
package com.raltelin.util.unicode;

/**
 * The WlUnicodeConstants class.
 * 
 */
public final class WlUnicodeConstants {

    // Property-categorizing constants.

    static final int MAX_GEN_CATEG_PROP_VALUE = 31;
    /**
     * Broad categories run from GEN_CATEG__LETTER (1) up to this value, which is GEN_CATEG__OTHER.
     */
    static final int MAX_GEN_CATEG_VALUE = 7;

    /**
     * Index 0 of categoryOfPropertyValueTable holds -1, so this value maps to no broad category.
     */
    static final int GEN_CATEG_PROP__GENERAL_ONLY = 0x00;

    static final int GEN_CATEG_PROP__UNASSIGNED = 0x01;

    static final int GEN_CATEG_PROP__UPPERCASE_LETTER = 0x02;

    static final int GEN_CATEG_PROP__LOWERCASE_LETTER = 0x03;

    static final int GEN_CATEG_PROP__TITLECASE_LETTER = 0x04;

    static final int GEN_CATEG_PROP__MODIFIER_LETTER = 0x05;

    static final int GEN_CATEG_PROP__OTHER_LETTER = 0x06;

    static final int GEN_CATEG_PROP__NON_SPACING_MARK = 0x07;

    static final int GEN_CATEG_PROP__ENCLOSING_MARK = 0x08;

    static final int GEN_CATEG_PROP__COMBINING_SPACING_MARK = 0x09;

    static final int GEN_CATEG_PROP__DECIMAL_DIGIT_NUMBER = 0x0A;

    static final int GEN_CATEG_PROP__LETTER_NUMBER = 0x0B;

    static final int GEN_CATEG_PROP__OTHER_NUMBER = 0x0C;

    static final int GEN_CATEG_PROP__SPACE_SEPARATOR = 0x0D;

    static final int GEN_CATEG_PROP__LINE_SEPARATOR = 0x0E;

    static final int GEN_CATEG_PROP__PARAGRAPH_SEPARATOR = 0x0F;

    static final int GEN_CATEG_PROP__CONTROL = 0x10;

    static final int GEN_CATEG_PROP__FORMAT = 0x11;

    /**
     * Like GENERAL_ONLY, this maps to -1 in the table, while its neighbours PRIVATE_USE and
     * SURROGATE map to GEN_CATEG__OTHER.
     */
    static final int GEN_CATEG_PROP__DISALLOWED = 0x12;

    static final int GEN_CATEG_PROP__PRIVATE_USE = 0x13;

    static final int GEN_CATEG_PROP__SURROGATE = 0x14;

    static final int GEN_CATEG_PROP__DASH_PUNCTUATION = 0x15;

    static final int GEN_CATEG_PROP__START_PUNCTUATION = 0x16;

    static final int GEN_CATEG_PROP__END_PUNCTUATION = 0x17;

    static final int GEN_CATEG_PROP__CONNECTOR_PUNCTUATION = 0x18;

    static final int GEN_CATEG_PROP__OTHER_PUNCTUATION = 0x19;

    static final int GEN_CATEG_PROP__MATH_SYMBOL = 0x1A;

    static final int GEN_CATEG_PROP__CURRENCY_SYMBOL = 0x1B;

    static final int GEN_CATEG_PROP__MODIFIER_SYMBOL = 0x1C;

    static final int GEN_CATEG_PROP__OTHER_SYMBOL = 0x1D;

    static final int GEN_CATEG_PROP__INITIAL_QUOTE_PUNCTUATION = 0x1E;

    static final int GEN_CATEG_PROP__FINAL_QUOTE_PUNCTUATION = 0x1F;

    /**
     * Broad category codes start at 1; looking up MODIFIER_LETTER (5) in the table gives LETTER
     * (1).
     */
    static final int GEN_CATEG__LETTER = 0x01;

    static final int GEN_CATEG__MARK = 0x02;

    static final int GEN_CATEG__NUMBER = 0x03;

    static final int GEN_CATEG__PUNCTUATION = 0x04;

    static final int GEN_CATEG__SEPARATOR = 0x05;

    static final int GEN_CATEG__SYMBOL = 0x06;

    static final int GEN_CATEG__OTHER = 0x07;

    /**
     * Equals MAX_GEN_CATEG_PROP_VALUE, so masking any int yields 0 to 31, a valid index into the
     * 32-entry table.
     */
    static final int MASK__PROP_VALUE = 0x1F;
    /**
     * Equals MAX_GEN_CATEG_VALUE, keeping a masked value within 0 to 7.
     */
    static final int MASK__GEN_CATEG = 0x07;

    // Maps each general category property value to its general category (-1 if none).
    static final int[] categoryOfPropertyValueTable =
      {
      /* [ 00] */ -1,GEN_CATEG__OTHER,GEN_CATEG__LETTER,GEN_CATEG__LETTER,GEN_CATEG__LETTER,GEN_CATEG__LETTER,GEN_CATEG__LETTER,GEN_CATEG__MARK,GEN_CATEG__MARK,GEN_CATEG__MARK,GEN_CATEG__NUMBER,GEN_CATEG__NUMBER,GEN_CATEG__NUMBER,GEN_CATEG__SEPARATOR,GEN_CATEG__SEPARATOR,GEN_CATEG__SEPARATOR,GEN_CATEG__OTHER,GEN_CATEG__OTHER,
      /* [ 18] */ -1,GEN_CATEG__OTHER,GEN_CATEG__OTHER,GEN_CATEG__PUNCTUATION,GEN_CATEG__PUNCTUATION,GEN_CATEG__PUNCTUATION,GEN_CATEG__PUNCTUATION,GEN_CATEG__PUNCTUATION,GEN_CATEG__SYMBOL,GEN_CATEG__SYMBOL,GEN_CATEG__SYMBOL,GEN_CATEG__SYMBOL,GEN_CATEG__PUNCTUATION,GEN_CATEG__PUNCTUATION };

    // 64 blocks with 1024 characters per block.
    static final int NUM_BLOCKS = 64;
    /**
     * Together with NUM_BLOCKS this covers 64 × 1024 = 65536 characters.
     */
    static final int NUM_CHARS_PER_BLOCK = 1024;
}
