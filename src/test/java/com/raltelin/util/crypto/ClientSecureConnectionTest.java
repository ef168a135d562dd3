/*
 * Runs a server peer written here on a loopback socket in one background thread and connects the
 * real ClientSecureConnection to it. startPeer must run first, since it opens the server socket
 * whose port connect reads. The peer plays the handshake, then either returns "refused" or hands
 * its streams to a Peer session for the encrypted exchange. Its Future carries the result, or any
 * assertion failure in the peer, back to the test thread. readSegment and writeSegment implement
 * the Twofish framing from the server's side, and tearDown stops the thread and closes the socket.
 */
package com.raltelin.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltelin.util.StreamUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.After;
import org.junit.Test;

/**
 * The client's side of the server handshake and of the Twofish session, against a server peer
 * written here from the protocol: the entity id, three version strings, a challenge answered by
 * MD5(challenge + MD5(password)), the result byte, then Twofish-128 (key MD5(MD5(password)))
 * segments of a 4-byte length, the data and zero padding.
 */
public class ClientSecureConnectionTest {

    /**
     * Non-ASCII, so the client and the peer must both hash the UTF-8 bytes for the digests to
     * agree.
     */
    private static final String PASSWORD = "s\u00e9cret";

    /**
     * One thread is enough, as each test starts at most one peer.
     */
    private final ExecutorService peer = Executors.newSingleThreadExecutor();
    private ServerSocket serverSocket;

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts a peer still blocked in accept or read when a test ends early.
        peer.shutdownNow();
        // Null when a test failed before startPeer ran.
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    @Test
    public void handshakeThenEncryptedMessagesBothWays() throws Exception {
        Future<String> server = startPeer(new Peer() {
            public String run(DataInputStream in, DataOutputStream out) throws Exception {
                // The session key is MD5 of the password's MD5, 16 bytes, which is what
                // Twofish-128 takes.
                byte[] key = md5(md5(PASSWORD.getBytes("UTF-8")));
                // Client to server: one segment holding an int-prefixed message.
                byte[] segment = readSegment(in, key);
                DataInputStream message = new DataInputStream(new java.io.ByteArrayInputStream(segment));
                // Inside the decrypted segment, the message carries its own 4-byte length before
                // the XML.
                byte[] xml = new byte[message.readInt()];
                message.readFully(xml);
                // Server to client.
                writeSegment(out, key, "<dap><syncLost></syncLost></dap>".getBytes("UTF-8"));
                // Returned through the Future and compared with what the client sent.
                return new String(xml, "UTF-8");
            }
        }, true);

        ClientSecureConnection client = connect();
        // The peer checks that the client sends "1.0.8344" back, built from these first two
        // arguments.
        ConnectionResult result = client.authenticate("1.0", 8344, 450);
        assertTrue(result.toString(), result.authenticated());

        byte[] sent = "<dap><syncup uaRequestId=\"1\"></syncup></dap>".getBytes("UTF-8");
        OutputStream secureOut = client.getOutputStream();
        StreamUtil.writeInt(sent.length, secureOut);
        secureOut.write(sent);
        secureOut.flush();
        // get waits up to ten seconds and rethrows any failure of the peer, so the peer's
        // assertions count for this test.
        assertEquals(new String(sent, "UTF-8"), server.get(10, TimeUnit.SECONDS));

        // 32 bytes: "<dap>" 5, "<syncLost>" 10, "</syncLost>" 11 and "</dap>" 6.
        byte[] received = new byte[32];
        // The client's input stream removes the length prefix and padding and decrypts, so only
        // the plain bytes arrive.
        StreamUtil.readFully(received, client.getInputStream());
        assertEquals("<dap><syncLost></syncLost></dap>", new String(received, "UTF-8"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A refusing peer never runs a session, so none is given.
        Future<String> server = startPeer(null, false);
        ClientSecureConnection client = connect();
        ConnectionResult result = client.authenticate("1.0", 8344, 450);
        assertEquals(ConnectionResult.INVALID_USERNAME_PASSWORD, result.getErrorCode());
        assertEquals("refused", server.get(10, TimeUnit.SECONDS));
    }

    private ClientSecureConnection connect() throws Exception {
        // Connects to whatever port the peer bound, which is why startPeer must come first.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
        socket.setSoTimeout(10000);
        String password = PASSWORD;
        // The peer asserts this entity id and expects the password as its MD5 digest.
        return new ClientSecureConnection(socket.getInputStream(), socket.getOutputStream(),
                "ua1+user+default-role", md5(password.getBytes("UTF-8")));
    }

    /**
     * The encrypted part of a session, run by the peer once the client is accepted; its return
     * value becomes the Future's result.
     */
    private interface Peer {
        String run(DataInputStream in, DataOutputStream out) throws Exception;
    }

    /**
     * The server's handshake; a refusing server expects another password.
     */
    private Future<String> startPeer(final Peer session, final boolean accept) throws Exception {
        // Port 0 takes any free port, with a backlog of one connection on the loopback address
        // only.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return peer.submit(new Callable<String>() {
            public String call() throws Exception {
                Socket socket = serverSocket.accept();
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // Handshake order: read the entity id, send three version strings and the
                // challenge, read the client's version, read the 16-byte answer and send one
                // result byte.
                assertEquals("ua1+user+default-role", readStr(in));
                writeStr(out, "1.07.0450");
                writeStr(out, "1.0.100");
                writeStr(out, "1.0.8344");
                // A fixed 16-byte challenge, sent with a 4-byte length before it.
                byte[] challenge = "0123456789abcdef".getBytes("UTF-8");
                out.writeInt(challenge.length);
                out.write(challenge);
                out.flush();
                assertEquals("1.0.8344", readStr(in));
                byte[] response = new byte[16];
                in.readFully(response);
                // A refusing peer checks against the digest of a different password, so a correct
                // client answer does not match.
                String expectedPassword = accept ? PASSWORD : "other";
                byte[] expected = md5(concat(challenge, md5(expectedPassword.getBytes("UTF-8"))));
                boolean ok = Arrays.equals(expected, response);
                // 0xFF accepts and 0x00 refuses.
                out.write(ok ? 0xFF : 0x00);
                out.flush();
                String result = !ok ? "refused" : session.run(in, out);
                // Closed after either outcome so the client sees the end of the stream.
                socket.close();
                return result;
            }
        });
    }

    private static byte[] readSegment(DataInputStream in, byte[] key) throws Exception {
        TwofishEngine engine = new TwofishEngine();
        engine.init(false, new KeyParameter(key));
        byte[] block = new byte[16];
        byte[] plain = new byte[16];
        in.readFully(block);
        // Only the first block is decrypted up front, to learn the length held in its first four
        // bytes.
        engine.processBlock(block, 0, plain, 0);
        int length = ((plain[0] & 0xFF) << 24) | ((plain[1] & 0xFF) << 16) | ((plain[2] & 0xFF) << 8) | (plain[3] & 0xFF);
        // The 4-byte length plus the data, rounded up to whole 16-byte blocks: length 43 gives 47,
        // then (47 + 15) / 16 = 3 blocks of 48 bytes.
        byte[] all = new byte[((length + 4 + 15) / 16) * 16];
        // The already-decrypted first block is reused instead of being read again.
        System.arraycopy(plain, 0, all, 0, 16);
        // Each block is decrypted on its own, without chaining between blocks.
        for (int off = 16; off < all.length; off += 16) {
            in.readFully(block);
            engine.processBlock(block, 0, all, off);
        }
        // Bytes between the end of the data and the end of the last block must be zero.
        for (int i = 4 + length; i < all.length; i++) {
            assertEquals("padding", 0, all[i]);
        }
        return Arrays.copyOfRange(all, 4, 4 + length);
    }

    private static void writeSegment(DataOutputStream out, byte[] key, byte[] data) throws Exception {
        TwofishEngine engine = new TwofishEngine();
        engine.init(true, new KeyParameter(key));
        // Same rounding as readSegment: 32 data bytes plus 4 give 36, rounded up to 48.
        byte[] plain = new byte[((data.length + 4 + 15) / 16) * 16];
        // The length is written big-endian, matching the shifts in readSegment.
        plain[0] = (byte) (data.length >> 24);
        plain[1] = (byte) (data.length >> 16);
        plain[2] = (byte) (data.length >> 8);
        plain[3] = (byte) data.length;
        System.arraycopy(data, 0, plain, 4, data.length);
        byte[] cipher = new byte[plain.length];
        // Each 16-byte block is encrypted independently with the same key.
        for (int off = 0; off < plain.length; off += 16) {
            engine.processBlock(plain, off, cipher, off);
        }
        out.write(cipher);
        out.flush();
    }

    private static String readStr(DataInputStream in) throws Exception {
        // A string is a 4-byte big-endian length followed by that many UTF-8 bytes.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private static void writeStr(DataOutputStream out, String s) throws Exception {
        byte[] bytes = s.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a, then appends b; used for challenge followed by password digest.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
