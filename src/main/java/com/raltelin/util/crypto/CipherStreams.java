package com.raltelin.util.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines the operations of a cipher, allowing input and output streams to be
 * created.
 */
public interface CipherStreams
{

  /**
   * Creates a new input stream that decrypts as it reads from the specified
   * {@link InputStream}.
   *
   * @param  in  the underlying input stream to create a decrypting input
   *             stream from.
   *
   * @return the newly created decrypting input stream.
   */
  InputStream getInputStream(final InputStream in)
    throws IOException;

  /**
   * Creates a new output stream that encrypts as it writes to the specified
   * {@link OutputStream}.
   *
   * @param  out  the underlying output stream to create an encrypting output
   *              stream for.
   *
   * @return the newly created encrypting output stream.
   */
  OutputStream getOutputStream(final OutputStream out)
    throws IOException;
}
