package com.raltelin.up.ua.common.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltelin.up.ua.common.util.StringMatcher;

/**
 * The rules by which a shown value becomes a call, an email or a browser action (ActionFactory
 * asks them in that order): US numbers with dashes, UK numbers by their pattern, addresses with a
 * top-level domain of letters, and web addresses by scheme, "www." or a known domain ending.
 */
public class SpecialActionRulesTest {

    @Test
    public void phoneNumbers() {
        assertTrue(StringMatcher.isPhoneNumber("555-010-0199"));
        assertTrue(StringMatcher.isPhoneNumber("1-555-010-0199"));
        assertTrue(StringMatcher.isPhoneNumber("555-0100"));
        assertTrue(StringMatcher.isPhoneNumber("+44 20 7946 0000"));
        assertTrue(StringMatcher.isPhoneNumber("02079460000"));
        assertFalse(StringMatcher.isPhoneNumber("5550100199"));
        assertFalse(StringMatcher.isPhoneNumber("555-010-019"));
        assertFalse(StringMatcher.isPhoneNumber("sales@example.com"));
    }

    @Test
    public void emailAddresses() {
        assertTrue(StringMatcher.isValidEmail("sales@example.com"));
        assertTrue(StringMatcher.isValidEmail("first.last+x@sub.example.org"));
        assertFalse(StringMatcher.isValidEmail("sales@example"));
        assertFalse(StringMatcher.isValidEmail("@example.com"));
        assertTrue(StringMatcher.isValidEmail("sales@example.comms"));
        assertFalse(StringMatcher.isValidEmail("sa les@example.com"));
    }

    @Test
    public void webAddresses() {
        assertTrue(StringMatcher.isUrl("http://www.example.com/sales"));
        assertTrue(StringMatcher.isUrl("www.example.de"));
        assertTrue(StringMatcher.isUrl("example.org"));
        assertFalse(StringMatcher.isUrl("example.co.uk"));
        assertFalse(StringMatcher.isUrl("ftp://example.de/file"));
    }
}
