package com.raltelin.up.ua.common.app;

/**
 * A null result is the only sign of valid input. Callers in this package store the input only on
 * null.
 */
public interface InputValidator
{

    /**
     * Validates the specified input value.
     *
     * @param input The input string entered by the user.
     * @return null if input is valid, otherwise the problem with the input.
     */
    public String validate( final String input );
}
