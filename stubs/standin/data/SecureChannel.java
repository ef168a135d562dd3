/*
 * Stand-in data server (not part of the app; see DataServer): the server side of a TCP session, as
 * the client's ClientSecureConnection and TcpJ2meUaNetTransport expect it. Ints are 32-bit
 * big-endian, strings an int length and UTF-8 bytes.
 *  1. client: string "uaId+user+role";
 *  2. server: strings server version, oldest client version, latest client version; int length and
 *     a random challenge;
 *  3. client: string "version.revision", then MD5(challenge + MD5(password));
 *  4. server: one byte, 0xFF if that matches the user's password from the settings, else 0 (and the
 *     connection closes).
 * Then both directions are Twofish (key MD5(MD5(password)), each 16-byte block on its own). Every
 * flush is one segment: a 4-byte length, the data, zero padding to a whole block.
 */
package standin.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

final class SecureChannel {

    private static final int BLOCK = 16;
    private static final int MAX_STRING_LENGTH = 65536;

    private final DataOutputStream rawOut;
    private final DataInputStream in;
    private final TwofishEngine encryptor = new TwofishEngine();
    private final String uaId;
    private final String user;
    private long lastSendTime = System.currentTimeMillis();
    private volatile boolean open = true;

    private SecureChannel(DataInputStream rawIn, DataOutputStream rawOut, byte[] key,
            String uaId, String user) {
        this.rawOut = rawOut;
        this.uaId = uaId;
        this.user = user;
        encryptor.init(true, new KeyParameter(key));
        TwofishEngine decryptor = new TwofishEngine();
        decryptor.init(false, new KeyParameter(key));
        this.in = new DataInputStream(new SegmentInput(rawIn, decryptor));
    }

    /** Runs the handshake; returns the open channel, or null when the login was refused. */
    static SecureChannel accept(Socket socket, DataStore store) throws Exception {
        DataInputStream rawIn = new DataInputStream(socket.getInputStream());
        DataOutputStream rawOut = new DataOutputStream(socket.getOutputStream());

        String entityId = readString(rawIn);
        int first = entityId.indexOf('+');
        int last = entityId.lastIndexOf('+');
        String uaId = first < 0 ? entityId : entityId.substring(0, first);
        String user = (first < 0 || last <= first) ? "" : entityId.substring(first + 1, last);

        writeString(rawOut, store.getSetting("server.version"));
        writeString(rawOut, store.getSetting("client.minVersion"));
        writeString(rawOut, store.getSetting("client.latestVersion"));
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        rawOut.writeInt(challenge.length);
        rawOut.write(challenge);
        rawOut.flush();

        readString(rawIn); // the client's version; the client itself checked the revisions
        byte[] response = new byte[16];
        rawIn.readFully(response);

        String password = store.getPasswordIfAny(user);
        byte[] passwordHash = (password == null) ? null : md5(password.getBytes(StandardCharsets.UTF_8));
        boolean accepted = passwordHash != null && MessageDigest.isEqual(response, md5(challenge, passwordHash));
        rawOut.write(accepted ? 0xFF : 0);
        rawOut.flush();
        if (!accepted) {
            socket.close();
            return null;
        }
        return new SecureChannel(rawIn, rawOut, md5(passwordHash), uaId, user);
    }

    String getUaId() {
        return uaId;
    }

    String getUser() {
        return user;
    }

    /** The next message of the client, or null at the end of the stream. */
    String readMessage() throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            open = false;
            return null;
        }
        if (length < 0 || length > 16 * 1024 * 1024) {
            throw new IOException("Invalid message length " + length + ".");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Sends a deflated document: its length, then its bytes, in one segment. */
    void sendMessage(byte[] deflated) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(deflated.length + 4);
        new DataOutputStream(b).writeInt(deflated.length);
        b.write(deflated);
        sendSegment(b.toByteArray());
    }

    void sendKeepAlive() throws IOException {
        sendSegment(new byte[] {-1, -1, -1, -1}); // length -1
    }

    /** Sends a keep-alive whenever the channel has been quiet for the given time, until it closes. */
    void sendKeepAlivesWhileOpen(long quietMillis) {
        try {
            while (open) {
                long wait;
                synchronized (this) {
                    wait = lastSendTime + quietMillis - System.currentTimeMillis();
                }
                if (wait <= 0) {
                    sendKeepAlive();
                } else {
                    Thread.sleep(wait);
                }
            }
        } catch (Exception e) {
            open = false;
        }
    }

    private synchronized void sendSegment(byte[] data) throws IOException {
        int total = ((4 + data.length + BLOCK - 1) / BLOCK) * BLOCK;
        byte[] plain = new byte[total];
        plain[0] = (byte) (data.length >> 24);
        plain[1] = (byte) (data.length >> 16);
        plain[2] = (byte) (data.length >> 8);
        plain[3] = (byte) data.length;
        System.arraycopy(data, 0, plain, 4, data.length);
        byte[] cipher = new byte[total];
        for (int i = 0; i < total; i += BLOCK) {
            encryptor.processBlock(plain, i, cipher, i);
        }
        rawOut.write(cipher);
        rawOut.flush();
        lastSendTime = System.currentTimeMillis();
    }

    /** Decrypts the client's segments and yields their data without the lengths and the padding. */
    private static final class SegmentInput extends InputStream {
        private final DataInputStream raw;
        private final TwofishEngine decryptor;
        private final byte[] cipher = new byte[BLOCK];
        private final byte[] block = new byte[BLOCK];
        private int next = BLOCK;
        private int remainingInSegment;

        SegmentInput(DataInputStream raw, TwofishEngine decryptor) {
            this.raw = raw;
            this.decryptor = decryptor;
        }

        @Override
        public int read() throws IOException {
            while (next >= BLOCK || remainingInSegment == 0) {
                if (!readBlock()) {
                    return -1;
                }
                if (remainingInSegment == 0) {
                    remainingInSegment = ((block[0] & 0xff) << 24) | ((block[1] & 0xff) << 16)
                            | ((block[2] & 0xff) << 8) | (block[3] & 0xff);
                    next = 4;
                }
            }
            remainingInSegment--;
            return block[next++] & 0xff;
        }

        private boolean readBlock() throws IOException {
            int n = 0;
            while (n < BLOCK) {
                int r = raw.read(cipher, n, BLOCK - n);
                if (r < 0) {
                    if (n == 0) {
                        return false;
                    }
                    throw new EOFException("Stream ended inside a block.");
                }
                n += r;
            }
            decryptor.processBlock(cipher, 0, block, 0);
            next = 0;
            return true;
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_STRING_LENGTH) {
            throw new IOException("Invalid string length " + length + ".");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) {
            md5.update(p);
        }
        return md5.digest();
    }
}
