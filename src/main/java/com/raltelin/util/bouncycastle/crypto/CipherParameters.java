package com.raltelin.util.bouncycastle.crypto;

/**
 * All parameter classes implement this.
 */
public interface CipherParameters {}
