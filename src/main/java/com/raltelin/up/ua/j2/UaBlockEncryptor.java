/*
 * Declares paired byte-array operations that encrypt and decrypt input.
 */
package com.raltelin.up.ua.j2;

public interface UaBlockEncryptor
{
    byte[] encrypt( byte[] input );
    byte[] decrypt( byte[] input );
}
