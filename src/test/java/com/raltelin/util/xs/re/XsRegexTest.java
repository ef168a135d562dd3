/*
 * Checks XsRegex.matchOrGetReasonIsInvalidIfAny, which returns null when the whole text matches
 * the pattern and a non-null reason otherwise. The patterns are an XML name, a code of fixed shape
 * and a character class ending in a hyphen.
 */
package com.raltelin.util.xs.re;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Field validation patterns, as forms check their inputs.
 */
public class XsRegexTest {

    @Test
    public void validationPatternMatchesAndRejects() {
        // An XML name: \i then name characters (\c).
        String namePattern = "\\i\\c*";
        // Hyphen, dot, colon, underscore and é are all accepted as name characters after the
        // first.
        assertNull(XsRegex.matchOrGetReasonIsInvalidIfAny("item-1.a:b_\u00e9", namePattern));
        assertNotNull(XsRegex.matchOrGetReasonIsInvalidIfAny("item 1", namePattern));
        // A digit cannot start a name, and the match must cover the whole text, so the valid tail
        // "item" is not enough.
        assertNotNull(XsRegex.matchOrGetReasonIsInvalidIfAny("1item", namePattern));

        String codePattern = "[A-Z]{2}\\d{4}";
        assertNull(XsRegex.matchOrGetReasonIsInvalidIfAny("AB1234", codePattern));
        // Four digits are required, so three fail.
        assertNotNull(XsRegex.matchOrGetReasonIsInvalidIfAny("AB123", codePattern));
    }

    @Test
    public void hyphenAtTheEndOfAClassIsALiteral() {
        String phonePattern = "[0-9-]+";
        assertNull(XsRegex.matchOrGetReasonIsInvalidIfAny("555-0134", phonePattern));
        // The space is outside the class, so the text does not match as a whole.
        assertNotNull(XsRegex.matchOrGetReasonIsInvalidIfAny("555 0134", phonePattern));
    }
}
