package com.raltelin.util.crypto;

import com.raltelin.util.StreamUtil;
import com.raltelin.util.crypto.md5.Md5MessageDigest;
import com.raltelin.util.crypto.twofish.TwofishCipherStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Instances of this class perform the client side of the authentication
 * protocol.
 */
public final class ClientSecureConnection
  implements SecureConnectionConstants
{

  /**
   * The entity id of the entity for this connection.
   */
  private final String entityId;

  /**
   * The password hash that is used by the client.
   */
  private final byte[] passwordHash;

  /**
   * The input stream that can read unencrypted data.
   */
  private final InputStream dins;

  /**
   * The output stream that can write unencrypted data.
   */
  private final OutputStream douts;

  /**
   * The input stream that can read encrypted data. This stream is
   * decrypted and only readable after authentication, otherwise it is
   * <code>null</code>.
   */
  private InputStream secureInputStream;

  /**
   * The output stream that can write encrypted data. This stream is
   * encrypted and only writable after authentication, otherwise it is
   * <code>null</code>.
   */
  private OutputStream secureOutputStream;

  /**
   * Constructs a new client secure connection, with the specified input and
   * output streams, and user password.
   *
   * @param  ins           the input stream.
   * @param  outs          the output stream.
   * @param  entityId      the entity ID.
   * @param  passwordHash  the user's password hash.
   *
   * @throws IllegalArgumentException if any of the parameters are
   *                                  <code>null</code>.
   */
  public ClientSecureConnection(final InputStream ins,
    final OutputStream outs, final String entityId,
    final byte[] passwordHash)
  {
    if ((ins == null) || (outs == null) || (entityId == null) ||
      (passwordHash == null))
    {
      throw new IllegalArgumentException();
    }

    dins = ins;
    douts = outs;
    this.entityId = entityId;
    this.passwordHash = passwordHash;
  }

  /**
   * Performs authentication of user over the underlying input and output
   * streams.
   *
   * @param  clientVersion          the client (code) version.
   * @param  clientRevision         the client (code) revision, checked
   *                                against the minimum client revision the
   *                                server accepts.
   * @param  minimumServerRevision  the minimum server revision this client
   *                                supports.
   *
   * @return the result of the authentication.
   */
  public final ConnectionResult authenticate(final String clientVersion,
    final int clientRevision, final int minimumServerRevision)
  {
    final StringBuffer msg = new StringBuffer(120);
    try
    {
      final byte[] entityIdUtfStringAsArray = entityId.getBytes(UTF_8);
      StreamUtil.writeInt(entityIdUtfStringAsArray.length, douts);
      douts.write(entityIdUtfStringAsArray);
      douts.flush();

      final MessageDigest messageDigest = new Md5MessageDigest();

      final int serverRevision =
        SecureConnectionUtil.readInRevision(dins);
      if (serverRevision < 0)
      {
        return new ConnectionResult(
          ConnectionResult.SOCKET_CLOSED_PREMATURELY,
          "Error reading server revision with code " +
          serverRevision + ".");
      }

      final int minClientRevision =
        SecureConnectionUtil.readInRevision(dins);
      if (minClientRevision < 0)
      {
        return new ConnectionResult(
          ConnectionResult.SOCKET_CLOSED_PREMATURELY,
          "Error reading earliest allowed client revision with code " +
          minClientRevision + ".");
      }

      final int latestClientRevision =
        SecureConnectionUtil.readInRevision(dins);
      if (latestClientRevision < 0)
      {
        return new ConnectionResult(
          ConnectionResult.SOCKET_CLOSED_PREMATURELY,
          "Error reading latest allowed client improvement revision" +
          " with code " + latestClientRevision + ".");
      }

      if (minimumServerRevision > serverRevision)
      {
        msg.append("Minimum supported server revision is ");
        msg.append(minimumServerRevision);
        msg.append(". Configured server revision is ");
        msg.append(serverRevision).append('.');

        return new ConnectionResult(ConnectionResult.SERVER_REVISION_TOO_OLD,
          msg.toString());
      }
      else if (minClientRevision > clientRevision)
      {
        msg.append("Minimum supported client revision is ");
        msg.append(minClientRevision);
        msg.append(". Current client revision is ");
        msg.append(clientRevision).append('.');

        return new ConnectionResult(
          ConnectionResult.CLIENT_REVISION_TOO_OLD, msg.toString());
      }

      // Challenge/response.
      // The challenge is like a NONCE: data that the client must answer with
      // the correct response. The response is a hash of the challenge and
      // the password hash.

      final int challengeLength = StreamUtil.readInt(dins);
      {
        if (challengeLength < 0 || challengeLength > MAX_STRING_LENGTH)
        {
          msg.append("Server declared challenge of length [");
          msg.append(Integer.toString(challengeLength));
          msg.append("].");

          return new ConnectionResult(
            ConnectionResult.PROTOCOL_ERROR, msg.toString());
        }
      }

      final byte[] challenge = new byte[challengeLength];
      StreamUtil.readFully(challenge, dins, null);

      SecureConnectionUtil.writeOutVersion(clientVersion,
        clientRevision, douts);

      messageDigest.update(challenge);
      messageDigest.update(passwordHash);

      final byte[] response = messageDigest.computeDigest();
      douts.write(response);
      douts.flush();

      final int successValue = dins.read();
      if (successValue < 0)
      {
        return new ConnectionResult(
          ConnectionResult.SOCKET_CLOSED_PREMATURELY,
          "Error reading authentication result.");
      }

      final byte success = (byte) successValue;
      if (success != -1)
      {
        return new ConnectionResult(
          ConnectionResult.INVALID_USERNAME_PASSWORD,
          "Invalid challenge response.");
      }

      // authentication succeeded, compute keys
      messageDigest.update(passwordHash);

      final byte[] keyData = messageDigest.computeDigest();
      final CipherStreams cipherStreams = new TwofishCipherStreams(keyData);
      secureInputStream = cipherStreams.getInputStream(dins);
      secureOutputStream = cipherStreams.getOutputStream(douts);
    }
    catch (InvalidKeyException e)
    {
      return new ConnectionResult(
        ConnectionResult.UNEXPECTED_ERROR, "Invalid encryption key.");
    }
    catch (IOException e)
    {
      return new ConnectionResult(
        ConnectionResult.SOCKET_CLOSED_PREMATURELY, e.getMessage());
    }
    catch (final Throwable t)
    {
      t.printStackTrace();
      return new ConnectionResult(
        ConnectionResult.UNEXPECTED_ERROR, t.getMessage());
    }

    return ConnectionResult.RESULT__SUCCESS;
  }

  /**
   * Returns the input stream that decrypts data read through this object.
   *
   * @return the decrypting input stream.
   */
  public final InputStream getInputStream()
  {
    return secureInputStream;
  }

  /**
   * Returns the output stream that encrypts written data from this object.
   *
   * @return the output stream.
   */
  public final OutputStream getOutputStream()
  {
    return secureOutputStream;
  }
}
