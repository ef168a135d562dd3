/*
 * Wraps another Reader and copies every character read through it into a buffer; on close, prints
 * that buffer to standard error as tagged lines framed by start and end markers, then closes the
 * wrapped reader.
 */
package com.raltelin.up.ua.common.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Outputs raw data.
 */
public final class LoggingReader extends Reader
{
   private final Reader inner;
   private final StringBuffer buffer;

   /**
    * Constructor.
    *
    * @param inner The reader this encapsulates.
    */
   public LoggingReader(Reader inner)
   {
      this.inner = inner;
      buffer = new StringBuffer();
   }

   public void close() throws IOException
   {
      final String tag = Integer.toHexString(hashCode()) + " RAW: ";

      System.err.println(tag + "@@START@@");
      // Keeps each printed line, tag included, within 120 characters; a 12-character tag leaves
      // 108 characters of data per line.
      final int lineLength = (120 - tag.length());
      final char[] line = new char[lineLength];
      int start = 0;
      while (start < buffer.length())
      {
         final int end = Math.min(buffer.length(), start + lineLength);
         buffer.getChars(start, end, line, 0);
         System.err.println(tag + new String(line, 0, end - start));
         start = end;
      }
      System.err.println(tag + "@@END@@");
      inner.close();
   }

   public int read() throws IOException
   {
      int ch = inner.read();
      // The -1 end-of-stream value is not a character, so it is not logged.
      if (ch != -1) buffer.append((char)ch);
      return ch;
   }

   public int read(char[] str) throws IOException
   {
      int c = inner.read(str);
      if (c > 0) buffer.append(str, 0, c);
      return c;
   }

   public int read(char buf[], int start, int len) throws IOException
   {
      int c = inner.read(buf, start, len);
      if (c > 0) buffer.append(buf, start, c);
      return c;
   }
}
