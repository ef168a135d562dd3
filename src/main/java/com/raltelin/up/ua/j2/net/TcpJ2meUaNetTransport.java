/*
 * Connects to a server over TCP in two steps and then exchanges length-prefixed messages on that
 * connection. connect first resolves an IP and port, either by an HTTP query to a dispatcher URL
 * from the configuration or from an endpoint cached by an earlier query less than 30 minutes old.
 * It then opens the TCP connection, wraps it through SecureJ2meTcpConnectionFactory and keeps its
 * input and output streams in fields. sendMessage and readMessageIfAnyOrBlock use those fields, so
 * they need a prior connect that opened the connection. The dispatcher cache can be copied into a
 * DispatchInfoCache snapshot and passed to a new transport's constructor so that it can skip a
 * fresh dispatcher query.
 */
package com.raltelin.up.ua.j2.net;

import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.ua.j2.J2meDomBuilder;
import com.raltelin.up.ua.j2.J2mePlatformBase;
import com.raltelin.up.ua.proxy.common.DispatcherResponseParser;
import com.raltelin.util.ObjectUtil;
import com.raltelin.util.StreamUtil;
import com.raltelin.util.WlMeteredProgressListener;
import com.raltelin.util.crypto.ConnectionResult;
import com.raltelin.util.crypto.ConnectionResult.ResultException;
import com.raltelin.util.j2me.J2meLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple blocking sender / receiver agent for J2ME. Synchronously opens a
 * connection to the server, and sends/receives messages over it.
 */
public final class TcpJ2meUaNetTransport
    implements J2meUaNetTransport {

  /**
   * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes; a cached endpoint this old or older forces
   * a new dispatcher query.
   */
  private static final long DEST_ENDPOINT_TIME_TO_LIVE = 30 * 60 * 1000; // In milliseconds.

  private final Configuration config;
  private final J2meLogger log;

  /**
   * Passed to J2meDomBuilder on each message read, so it can report progress while the body is
   * consumed.
   */
  private final WlMeteredProgressListener readProgressListener;

  /**
   * Set by connect and closed by closeTcpConnection; the two stream fields below are taken from
   * it.
   */
  private TcpConnection tcpConnectionIfOpen;
  private InputStream inputStreamIfConnected;
  private OutputStream outputStreamIfConnected;

  /**
   * Zero until the first successful dispatcher query; with the endpoint still null, the first
   * connect queries the dispatcher unless a snapshot supplied these values.
   */
  private long timeOfLastConnectionToDispatcher = 0;
  /**
   * Together with the time above, these fields form the dispatcher cache; they change only after a
   * successful dispatcher query and are copied by getDispatchInfoCacheSnapshot.
   */
  private String lastDispatcherQueryUrlIfAny;
  private IpPortPair lastTcpDestEndPointIfAny;

  // Total time spent parsing incoming messages, in milliseconds.
  private long instrumentParseTime;

  public TcpJ2meUaNetTransport(Configuration config,
      WlMeteredProgressListener readListener, DispatchInfoCache dispatchInfoCacheSnapshotIfAny,
        J2meLogger log) {
    // The snapshot is optional, but the configuration, progress listener and logger are required.
    if (config == null || readListener == null || log == null) { throw new IllegalArgumentException(); }

    this.config = config;
    this.readProgressListener = readListener;
    this.log = log;
    // Restoring a snapshot lets the first connect reuse an endpoint that is still within its time
    // to live instead of querying the dispatcher again.
    if (dispatchInfoCacheSnapshotIfAny != null) {
      log.trace("Initializing dispatcher connection cached info.");
      this.lastDispatcherQueryUrlIfAny = dispatchInfoCacheSnapshotIfAny.lastDispatcherQueryUrlIfAny;
      this.lastTcpDestEndPointIfAny = dispatchInfoCacheSnapshotIfAny.lastTcpDestEndPointIfAny;
      this.timeOfLastConnectionToDispatcher = dispatchInfoCacheSnapshotIfAny.timeOfLastConnToDispatcher;
    }

    instrumentParseTime = 0;
  }

  /**
   * @see com.raltelin.up.ua.j2.net.J2meUaNetTransport#connect(com.raltelin.up.ua.j2.net.J2meUaNetTransport.ConnectProgressCallback)
   */
  @Override
  public void connect(ConnectProgressCallback connectCallback)
      throws ResultException {
    if (connectCallback == null) { throw new IllegalArgumentException(); }

    // Blocking retrieval of destination endpoint.
    IpPortPair ipAndPort = retrieveUaServerTcpEndpoint();

    // Only open the connection if the callback did not abort.
    if (connectCallback.enteredAuthenticatingState()) {
      // Reached only if the callback returned true; on false, the endpoint has been resolved and
      // possibly cached, but no connection or streams are set.
      this.log.trace(new StringBuffer("Attmpting to open tcp connection to ").append(
        ipAndPort.toShortString()).append(".").toString());
      // On failure this throws ResultException before the assignment, so the field keeps its
      // previous value.
      tcpConnectionIfOpen = makeTcpConnectionOrThrow(ipAndPort);
      this.log.debug("Established TCP connection.");

      // If the streams cannot be obtained, close the connection, as it will
      // not be usable.
      try {
        inputStreamIfConnected = tcpConnectionIfOpen.getInputStream();
        outputStreamIfConnected = tcpConnectionIfOpen.getOutputStream();
        // A null stream counts as failure; the ResultException thrown here is rethrown unchanged
        // by the first catch after the connection is closed.
        if (inputStreamIfConnected == null || outputStreamIfConnected == null) {
          throw new ResultException(ConnectionResult.error("Unable to communicate with server"));
        }
      } catch (ResultException e) {
        closeTcpConnection("when getting streams (1)");
        throw e;
      } catch (Throwable t) {
        this.log.error("Error getting streams.", t);
        closeTcpConnection("when getting streams (2)");
        throw new ResultException(ConnectionResult.error("Authenticated but unable to communicate with server", t));
      }
    }
  }

  /**
   * @see com.raltelin.up.ua.j2.net.J2meUaNetTransport#close()
   */
  @Override
  public void close() throws IOException {
    // closeTcpConnection logs and swallows every error, so this does not throw in practice despite
    // its signature.
    closeTcpConnection("closing");
  }

  /**
   * @see com.raltelin.up.ua.j2.net.J2meUaNetTransport#readMessageIfAnyOrBlock()
   */
  @Override
  public Document readMessageIfAnyOrBlock() throws Exception {
    // Returns null for a keep-alive frame; see readIncomingMessageIfAny for the length rules.
    return readIncomingMessageIfAny();
  }

  /**
   * @see com.raltelin.up.ua.j2.net.J2meUaNetTransport#sendMessage(java.lang.String)
   */
  @Override
  public void sendMessage(String messageString) throws Exception {
    if (messageString == null) { throw new IllegalArgumentException(); }

    // Framing is an int length written by StreamUtil.writeInt, followed by the UTF-8 bytes; the
    // length counts bytes, not characters, e.g. "hé" is 2 characters but 3 bytes.
    byte[] msgBytes = messageString.getBytes("UTF-8");
    int msgLength = msgBytes.length;
    // Uses the stream set by connect; before a successful connect the field is null and this line
    // throws NullPointerException.
    StreamUtil.writeInt(msgLength, this.outputStreamIfConnected);
    this.outputStreamIfConnected.write(msgBytes, 0, msgLength);
    // Flushing pushes the whole frame out now instead of leaving it buffered.
    this.outputStreamIfConnected.flush();

    this.log.trace(new StringBuffer("Flushed ").append(msgLength).append(" bytes.").toString());
  }

  /**
   * Immutable copy of the dispatcher cache. Because it is a non-static inner class, it can only be
   * created with an enclosing transport, whose logger its constructor uses.
   */
  public final class DispatchInfoCache {

    private final String lastDispatcherQueryUrlIfAny;
    private final IpPortPair lastTcpDestEndPointIfAny;
    private final long timeOfLastConnToDispatcher;

    public DispatchInfoCache(String lastDispatcherQueryUrlIfAny, IpPortPair lastTcpDestEndPointIfAny,
        long timeOfLastConnToDispatcher) {
      this.lastDispatcherQueryUrlIfAny = lastDispatcherQueryUrlIfAny;
      this.lastTcpDestEndPointIfAny = lastTcpDestEndPointIfAny;
      this.timeOfLastConnToDispatcher = timeOfLastConnToDispatcher;

      TcpJ2meUaNetTransport.this.log.trace(new StringBuffer(
        "Created dispatch info snapshot to endpoint(").append(lastTcpDestEndPointIfAny).append(").").toString());
    }
  }

  /**
   * The copy holds final fields, so it does not change when this transport later queries the
   * dispatcher again.
   */
  public DispatchInfoCache getDispatchInfoCacheSnapshot() {
    return new DispatchInfoCache(lastDispatcherQueryUrlIfAny, lastTcpDestEndPointIfAny, timeOfLastConnectionToDispatcher);
  }

  ////////////////// Private helpers.

  private IpPortPair retrieveUaServerTcpEndpoint()
      throws ResultException {
    // Taken before the query, so a successful query records the time the attempt started.
    long currentTime = System.currentTimeMillis();
    String dispatcherQryUrl = config.getConnectionProperties().computeDispatcherQueryUrl();

    // While the time is still 0, this equals the full clock value, far beyond the time to live.
    final long elapsedTimeSinceLastConnection = currentTime - timeOfLastConnectionToDispatcher;
    this.log.trace(new StringBuffer("Seconds since last dispatcher connection (")
    .append(elapsedTimeSinceLastConnection / 1000).append(").").toString());
    this.log.trace(new StringBuffer("Last dispatcher URL (")
    .append(config.getConnectionProperties().getUrlWithObfuscatedPassword(lastDispatcherQueryUrlIfAny))
    .append(").").toString());
    this.log.trace(new StringBuffer("Last TCP endpoint(").append(lastTcpDestEndPointIfAny).append(").").toString());

    IpPortPair ipAndPort;
    // Reuse the cache only when an endpoint exists, it is younger than 30 minutes and
    // ObjectUtil.refEquals matches the URL; e.g. 10 minutes old with the same URL reuses it, while
    // 30 minutes old queries again.
    if (lastTcpDestEndPointIfAny == null || elapsedTimeSinceLastConnection >= DEST_ENDPOINT_TIME_TO_LIVE
        || !(ObjectUtil.refEquals(dispatcherQryUrl, lastDispatcherQueryUrlIfAny))) {
      try {
        // Allows at most two tries: the first retryable failure decrements 2 to 1 and retries, and
        // the second decrements 1 to 0 and rethrows.
        int attemptsRemaining = 2;
        while (true) {
          try {
            ipAndPort = connectToDispatcherOrThrow(dispatcherQryUrl);
            // The cache is updated only after success, so a failed query leaves the old values in
            // place.
            timeOfLastConnectionToDispatcher = currentTime;
            lastTcpDestEndPointIfAny = ipAndPort;
            lastDispatcherQueryUrlIfAny = dispatcherQryUrl;
          } catch (ResultException e) {
            throw e;
          } catch (Exception e) {
            this.log.warn("Exception connecting to dispatcher.", e);
            // Retry on malformed address or DNS problems.
            String eMesg = e.getMessage();
            // "malformed address" is matched case-insensitively and "DNS" case-sensitively; an
            // exception with a null message is not retried.
            if (eMesg != null
                && (eMesg.toLowerCase().indexOf("malformed address") >= 0 || eMesg.indexOf("DNS") >= 0)
                && --attemptsRemaining > 0) {
              this.log.warn("Retrying after malformed address problem.", e);
              continue;
            }

            throw e;
          }

          break;
        }

        if (ipAndPort == null) { throw new ResultException(ConnectionResult.error("Did not get address from server")); }
      } catch (ResultException e) {
        throw e;
      } catch (Throwable t) {
        this.log.error("Error connecting to dispatcher.", t);
        throw new ResultException(ConnectionResult.error(t));
      }
    } else {
      this.log.trace("Skipping dispatcher connection, using cached endpoint.");
      ipAndPort = lastTcpDestEndPointIfAny;
    }

    return ipAndPort;
  }

  /**
   * Makes one HTTP request to the dispatcher URL and parses the body into an IP and port. A
   * non-200 status, an error reported by the dispatcher, a null IP or a negative port becomes a
   * ResultException, while I/O and other exceptions pass through unchanged so the caller's retry
   * check can inspect their messages.
   */
  private IpPortPair connectToDispatcherOrThrow(String dispQry) throws ResultException, Exception {
    UaHttpResponse dispatcherResponse = null;
    try {
      this.log.trace(new StringBuffer("Attempting to connect to dispatcher at (")
      .append(config.getConnectionProperties().getUrlWithObfuscatedPassword(dispQry))
      .append(").").toString());

      UaHttpRequest dispRequest = J2mePlatformBase.getConnectorFactory().createHttpRequest(dispQry);
      dispatcherResponse = dispRequest.createResponse();

      this.log.trace("Retrieving dispatcher HTTP response code.");
      int status = dispatcherResponse.getResponseCode();
      this.log.trace(new StringBuffer("Dispatcher HTTP response code (")
      .append(status)
      .append(").").toString());

      if (status != 200) {
        throw new ResultException(new ConnectionResult(2,
          new StringBuffer("Could not communicate with server. Code: ")
              .append(dispatcherResponse.getResponseCode())
              .append(" ")
              .append(dispatcherResponse.getResponseMessage())
              .append(".")
              .toString()
          ));
        }

      // The body is parsed only after status 200 has been confirmed.
      DispatcherResponseParser parser = new DispatcherResponseParser(dispatcherResponse.openInputStream());
      if (parser.isGotError()) {
        this.log.warn(new StringBuffer("Dispatcher error code (")
        .append(parser.getErrorCode())
        .append(").").toString());

        throw new ResultException(parser.createConnectionResult());
      } else {
        this.log.trace("Dispatcher connection succeeded.");
      }

      String ip = parser.getIp();
      int port = parser.getPort();
      // Port 0 passes this check; IpPortPair applies the same rule.
      if (ip == null || port < 0) {
        throw new ResultException(new ConnectionResult(2,
            "Could not get routing information from server."));
      }

      return new IpPortPair(parser.getIp(), parser.getPort());
    } finally {
      // Runs on success and on every failure; a failed close is only logged, so it cannot replace
      // the result or the original exception.
      if (dispatcherResponse != null) {
        try {
          dispatcherResponse.closeConnection();
        } catch (Throwable t) {
          this.log.warn("Failed to close dispatcher connection.", t);
        }
      }
    }
  }

  /**
   * Creates the plain TCP connection and hands it to SecureJ2meTcpConnectionFactory with the
   * connection properties; connect keeps the returned wrapper, not the raw connection. Any failure
   * other than ResultException is reported as failure to authenticate.
   */
  private TcpConnection makeTcpConnectionOrThrow(IpPortPair ipAndPort)
      throws ResultException {
    try {
      TcpConnection rawTcpConnection = J2mePlatformBase.getConnectorFactory().createTcpConnection(
        ipAndPort.getIp(), ipAndPort.getPort());

      TcpConnection tcpConnection = SecureJ2meTcpConnectionFactory.createOrThrow(config.getConnectionProperties(),
        rawTcpConnection);
      if (tcpConnection == null) { throw new ResultException(ConnectionResult.error("Did not get connection to server")); }
      return tcpConnection;
    } catch (ResultException e) {
      throw e;
    } catch (Throwable t) {
      this.log.error("Error authenticating.", t);
      throw new ResultException(ConnectionResult.error("Unable to authenticate with server", t));
    }
  }

  /**
   * Never throws: any error from close is logged together with the given condition text.
   */
  private void closeTcpConnection(String conditionMessage) {
    try {
      if (tcpConnectionIfOpen != null) { tcpConnectionIfOpen.close(); }
    } catch (Throwable t) {
      this.log.error(new StringBuffer("Exception closing TCP connection after error ").append(conditionMessage)
          .append(".").toString(), t);
    }
  }

  /**
   * Blocking call.
   */
  private Document readIncomingMessageIfAny()
      throws Exception {
    Document document;

    this.log.trace("Receiver blocking to read content length.");
    // Reads the same length prefix that sendMessage writes.
    int contentLength = StreamUtil.readInt(this.inputStreamIfConnected);
    this.log.trace(new StringBuffer("Content length is ").append(contentLength).append(" bytes.").toString());

    // Length rules: below -10 is an error, -10 to -1 is a keep-alive that yields null, and 0 or
    // more is a message body; e.g. -1 returns null and -11 throws IOException.
    if (contentLength < -10) { throw new IOException("Invalid content length."); }

    if (contentLength < 0) {
      this.log.trace("Received keep-alive.");
      document = null;
    } else {
      long startTime = System.currentTimeMillis();
      try {
        // Gives the stream, the byte count and the progress listener to J2meDomBuilder to build
        // the Document.
        document = J2meDomBuilder.createDocumentAndConsumeBytes(inputStreamIfConnected, contentLength,
            this.readProgressListener);
      } finally {
        // Timing runs in finally, so a failed parse also adds its time to instrumentParseTime.
        long elapsed = System.currentTimeMillis() - startTime;
        this.log.trace(new StringBuffer("Parsed incoming message in ")
        .append(elapsed)
        .append("ms")
        .toString());
        instrumentParseTime += elapsed;
        this.log.trace(new StringBuffer("Total time spent parsing incoming messages (ms): ")
        .append(instrumentParseTime).toString());
      }
    }

    return document;
  }

  /**
   * Immutable destination; the constructor rejects a null IP or a negative port, so every instance
   * holds both values.
   */
  private static final class IpPortPair {
    private final String ip;
    private final int port;

    public IpPortPair(String ip, int port) {
      if (ip == null || port < 0) { throw new IllegalArgumentException("IP address or port was not specified."); }

      this.ip = ip;
      this.port = port;
    }

    public String getIp() {
      return this.ip;
    }

    public int getPort() {
      return this.port;
    }

    @Override
    public String toString() {
      // Produces host:port text; toShortString builds exactly the same string.
      return new StringBuffer(this.ip).append(":").append(this.port).toString();
    }

    public String toShortString() {
      return new StringBuffer(this.ip).append(":").append(this.port).toString();
    }
  }
}
