/*
 * Stand-in for the data server the client logs in to (not part of the app; the real server can't be
 * had). Loopback only. It speaks the protocol as the client implements it:
 *  - HTTP GET /md/ua-dispatch?...: 'C' + 4 IP bytes + 2-byte port of its TCP listener
 *    ('E' + "code text" when a parameter is missing);
 *  - TCP: handshake with an MD5 challenge against the users of standin.properties (a wrong password
 *    is refused), then Twofish both ways (SecureChannel); the client sends length + UTF-8 "dap"
 *    documents, the server answers length + raw-deflated documents, or a negative length as a
 *    keep-alive;
 *  - the "HTTP(S) Only" protocol: POST /md/ua-proxy?...&connect|keepAlive|dap=true, answered with
 *    raw-deflated proxyEnvelope documents or the queued DAP documents;
 *  - HTTP GET /images/NAME.png: the pictures of its images/ directory (image fields).
 * What it serves and computes comes from its data files (see DataStore).
 *
 * Start: java -cp <classes> standin.data.DataServer [httpPort [tcpPort [dataDir]]]
 * (defaults 8765, any free port, stubs/standin/data). Client options: server "Other", server name
 * 127.0.0.1:<httpPort>, SSL off.
 */
package standin.data;

import com.raltelin.up.ua.proxy.common.UaProxyResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.w3c.dom.Element;

public final class DataServer {

    /** 127.0.0.1, where it listens and what the dispatcher hands out. */
    private static final byte[] LOOPBACK = {127, 0, 0, 1};

    /** How long a keepAlive poll of the HTTP protocol waits for a queued answer. */
    private static final long POLL_WAIT_MILLIS = 5000;

    /** Idle time after which the server sends a keep-alive on a TCP session. */
    private static final long KEEP_ALIVE_MILLIS = 15000;

    private final DataStore store;
    private final HttpServer http;
    private final ServerSocket tcp;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-data");
        t.setDaemon(true);
        return t;
    });
    private final List<Socket> openSockets = new ArrayList<>();
    /** Per user and agent: the session, kept across connections. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Per user and agent: answers waiting for a keepAlive poll of the HTTP protocol. */
    private final Map<String, BlockingQueue<byte[]>> proxyQueues = new HashMap<>();

    private DataServer(int httpPort, int tcpPort, File dataDir) throws Exception {
        this.store = new DataStore(dataDir);
        InetAddress loopback = InetAddress.getByAddress(LOOPBACK);
        this.tcp = new ServerSocket(tcpPort, 50, loopback);
        this.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/md/ua-dispatch", this::dispatch);
        http.createContext("/md/ua-proxy", this::proxy);
        http.createContext("/images/", ex -> images(ex, new File(dataDir, "images")));
        store.setImageBaseUrl("http://" + getServerName() + "/images/");
        http.setExecutor(workers);
    }

    /**
     * Starts a server on loopback.
     *
     * @param httpPort  port of the dispatcher and the HTTP protocol (0: any free port).
     * @param tcpPort   port of the TCP sessions (0: any free port).
     * @param dataDirIfAny  directory of the data files, null for stubs/standin/data (or the system
     *                  property standin.data.dir).
     */
    public static DataServer start(int httpPort, int tcpPort, File dataDirIfAny) throws Exception {
        File dir = dataDirIfAny != null ? dataDirIfAny
                : new File(System.getProperty("standin.data.dir", "stubs/standin/data"));
        DataServer server = new DataServer(httpPort, tcpPort, dir);
        server.http.start();
        server.workers.execute(server::acceptTcp);
        return server;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    /** The server name the client's options take (server "Other"). */
    public String getServerName() {
        return "127.0.0.1:" + getHttpPort();
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (openSockets) {
            for (Socket s : openSockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
        workers.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        File dir = args.length > 2 ? new File(args[2]) : null;
        DataServer server = start(httpPort, tcpPort, dir);
        System.out.println("Stand-in data server: dispatcher and HTTP protocol on 127.0.0.1:" + server.getHttpPort()
                + ", TCP sessions on 127.0.0.1:" + server.getTcpPort()
                + ". Client options: server Other, server name " + server.getServerName() + ", SSL off.");
    }

    private Session getSession(String user, String uaId) {
        synchronized (sessions) {
            return sessions.computeIfAbsent(user + '\n' + uaId, k -> new Session(store, user));
        }
    }

    // ----- dispatcher -------------------------------------------------------------------------

    private void dispatch(HttpExchange ex) throws IOException {
        Map<String, String> params = queryParams(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String missing = firstMissing(params, "agent", "user", "password", "role", "currentVersion");
        if (missing != null) {
            body.write('E');
            body.write(("1 Missing parameter " + missing + ".").getBytes(StandardCharsets.UTF_8));
        } else {
            body.write('C');
            body.write(LOOPBACK);
            int port = getTcpPort();
            body.write(port >> 8);
            body.write(port & 0xff);
        }
        reply(ex, "application/octet-stream", body.toByteArray());
    }

    // ----- TCP sessions -----------------------------------------------------------------------

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                synchronized (openSockets) {
                    openSockets.add(s);
                }
                workers.execute(() -> serveTcp(s));
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    System.err.println("Stand-in data server: accept failed: " + e);
                }
            }
        }
    }

    private void serveTcp(Socket socket) {
        try {
            SecureChannel channel = SecureChannel.accept(socket, store);
            if (channel == null) {
                return; // refused
            }
            Session session = getSession(channel.getUser(), channel.getUaId());
            workers.execute(() -> channel.sendKeepAlivesWhileOpen(KEEP_ALIVE_MILLIS));
            while (true) {
                String text = channel.readMessage();
                if (text == null) {
                    break;
                }
                Element dap;
                try {
                    dap = Xml.parse(text);
                } catch (Exception e) {
                    System.err.println("Stand-in data server: unreadable message skipped: " + e);
                    continue;
                }
                List<Xml.El> answer = session.handle(dap, channel.getUaId());
                if (answer == null) {
                    channel.sendKeepAlive();
                } else {
                    channel.sendMessage(deflate(dapDocument(answer)));
                }
            }
        } catch (Exception e) {
            if (!socket.isClosed()) {
                System.err.println("Stand-in data server: session ended: " + e);
            }
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            synchronized (openSockets) {
                openSockets.remove(socket);
            }
        }
    }

    // ----- "HTTP(S) Only" protocol --------------------------------------------------------------

    private void proxy(HttpExchange ex) throws IOException {
        Map<String, String> params = queryParams(ex.getRequestURI().getRawQuery());
        byte[] requestBody = ex.getRequestBody().readAllBytes();
        String user = params.get("user");
        String uaId = params.get("agent");
        String password = (user == null) ? null : store.getPasswordIfAny(user);
        String answer;
        if (password == null || !password.equals(params.get("password")) || uaId == null) {
            answer = UaProxyResponse.createDisconnected("1:Invalid username or password.").getResponseXmlString();
        } else if ("true".equals(params.get("connect"))) {
            answer = connectError(params);
            answer = (answer == null) ? UaProxyResponse.CONNECTED.getResponseXmlString()
                    : UaProxyResponse.createDisconnected(answer).getResponseXmlString();
        } else {
            BlockingQueue<byte[]> queue;
            synchronized (proxyQueues) {
                queue = proxyQueues.computeIfAbsent(user + '\n' + uaId, k -> new LinkedBlockingQueue<>());
            }
            if ("true".equals(params.get("dap"))) {
                List<Xml.El> messages;
                try {
                    messages = getSession(user, uaId).handle(
                            Xml.parse(new String(requestBody, StandardCharsets.UTF_8)), uaId);
                } catch (Exception e) {
                    throw new IOException("Unreadable message: " + e, e);
                }
                if (messages != null) {
                    queue.add(deflate(dapDocument(messages)));
                }
            } else {
                byte[] queued;
                try {
                    queued = queue.poll(POLL_WAIT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    queued = null;
                }
                if (queued != null) {
                    reply(ex, "application/octet-stream", queued);
                    return;
                }
            }
            answer = UaProxyResponse.NO_RESPONSE_DATA.getResponseXmlString();
        }
        reply(ex, "application/octet-stream", deflate(answer));
    }

    /** An encoded ConnectionResult ("code:text") when versions don't fit, else null. */
    private String connectError(Map<String, String> params) {
        int serverRevision = revisionOf(store.getSetting("server.version"));
        int minClientRevision = revisionOf(store.getSetting("client.minVersion"));
        if (parseIntOr(params.get("minServerRevision"), 0) > serverRevision) {
            return "7:Minimum supported server revision is " + params.get("minServerRevision") + ".";
        }
        if (parseIntOr(params.get("currentRevision"), 0) < minClientRevision) {
            return "6:Minimum supported client revision is " + minClientRevision + ".";
        }
        return null;
    }

    // ----- helpers ------------------------------------------------------------------------------

    static String dapDocument(List<Xml.El> messages) {
        Xml.El dap = new Xml.El("dap");
        if (messages.size() == 1) {
            dap.add(messages.get(0));
        } else {
            Xml.El composite = new Xml.El("composite");
            for (Xml.El m : messages) {
                composite.add(m);
            }
            dap.add(composite);
        }
        return dap.toString();
    }

    /** Raw deflate (no zlib header), as the client's ZInputStream(in, true) reads it. */
    static byte[] deflate(String text) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    static int revisionOf(String version) {
        return Integer.parseInt(version.substring(version.lastIndexOf('.') + 1));
    }

    private static int parseIntOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String firstMissing(Map<String, String> params, String... names) {
        for (String n : names) {
            if (params.get(n) == null) {
                return n;
            }
        }
        return null;
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * GET /images/NAME.png: a picture of the data directory's images/, or 404. Sent as plain bytes:
     * for image/* types the JVM under Robolectric answers URL.getContent() with an AWT image
     * producer where a device gives the stream the client reads.
     */
    private static void images(HttpExchange ex, File dir) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        File file = new File(dir, name);
        if (name.contains("/") || !name.endsWith(".png") || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        reply(ex, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
