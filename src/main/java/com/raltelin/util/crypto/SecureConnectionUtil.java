package com.raltelin.util.crypto;

import com.raltelin.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class has utility functions shared by the client and server code.
 */
final class SecureConnectionUtil
  implements SecureConnectionConstants
{
  static void writeOutVersion(final String clientVersion,
    final int clientRevision, final OutputStream douts)
    throws IOException
  {
    final byte[] versionArray =
      new StringBuffer(String.valueOf(clientVersion)).append('.')
                          .append(Integer.toString(
                            clientRevision)).toString().getBytes(
                              UTF_8);
    
    StreamUtil.writeInt(versionArray.length, douts);
    douts.write(versionArray);
  }

  /**
   * Reads one 'revision' level from the server and handles that number
   * appropriately.
   *
   * @param dins the input stream to read from.
   *
   * @return the least significant number of the version, or a negative number
   *         upon error. <code>-1</code> will be returned if the internal
   *         string length is too large (probably means an invalid
   *         configuration). <code>-2</code> will be returned to indicate an
   *         invalid version format (nothing after the last period).
   *         <code>-3</code> will be returned to indicate an unexpected
   *         (invalid) character set/encoding.
   */
  static final int readInRevision(final InputStream dins)
    throws IOException
  {
    int result = -3;
    
    try
    {
      int versionLength = StreamUtil.readInt(dins);
      if (versionLength < 0
        || versionLength > SecureConnectionConstants.MAX_STRING_LENGTH)
      {
        result = -1;
      }
      else
      {
        final byte[] versionArray = new byte[versionLength];
        StreamUtil.readFully(versionArray, dins, null);
        final String serverVersion = new String(versionArray, UTF_8);

        // The revision is the part after the last period, or the whole
        // string if there is no period.
        final int indexOfPeriod = serverVersion.lastIndexOf('.');
        if (indexOfPeriod > 0)
        {
          final int indexOfStartOfRevision = indexOfPeriod + 1;
          if (serverVersion.length() > indexOfStartOfRevision)
          {
            final String serverRevision =
              serverVersion.substring(indexOfStartOfRevision);

            result = Integer.parseInt(serverRevision);
          }
          else
          {
            // There was no second bit of data after the last period.
            result = -2;
          }
        }
        else
        {
          result = Integer.parseInt(serverVersion);
        }
      }
    }
    catch (final UnsupportedEncodingException uee)
    {
      // leave result as-is
    }
    catch (final NumberFormatException nfe)
    {
      result = -2;
    }

    return result;
  }
}
