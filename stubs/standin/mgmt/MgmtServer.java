/*
 * Stand-in for the management server that the wrap layer (com.brivefen.wrap.CCAPI) talks to: device
 * sense, sign-in, device registration, check-in and signed device commands. It is not the real
 * server: a small JDK HTTP server bound to the loopback address only, written from the requests the
 * client sends and the replies it parses.
 *
 * Settings (mgmt.properties beside this file, paths relative to it): the policy.json the app ships
 * (its urls.prefix gives the port and base path, urls.paths the paths, its "policy" object is the
 * policy handed out), the private key of the certificate named in metadata.server_cert, the users
 * it accepts (user.NAME=PASSWORD), the web sign-in of a user's enterprise (sso.NAME=saml or sm), the
 * lockout policy and the PBKDF2 iterations. Everyone else is refused. Start: main(--settings FILE,
 * --port N), or start()/startOnce() from a test.
 */
package standin.mgmt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class MgmtServer {
    public static final String DEFAULT_SETTINGS = "stubs/standin/mgmt/mgmt.properties";
    private static final String COOKIE = "MGMTSESSION";

    private static MgmtServer running;

    private final HttpServer http;
    private final String basePath;
    /** urls.prefix of the policy without a trailing "/": the address the app knows the server by */
    private final String prefixUrl;
    private final Map<String, String> paths = new LinkedHashMap<>();
    private final String policyText;
    private final Map<String, Object> lockoutPolicy = new LinkedHashMap<>();
    private final Map<String, String> users = new HashMap<>();
    /** user -> web sign-in provider type ("saml", "sm") of the user's enterprise */
    private final Map<String, String> webSignIn = new HashMap<>();
    private final PrivateKey signingKey;
    private final int pkcs5Iterations;
    private final SecureRandom random = new SecureRandom();
    private final byte[] kekGroup = new byte[32];
    private final byte[] ekGroup = new byte[32];

    /** device hash -> what the device said about itself */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** user -> device commands not yet delivered */
    private final Map<String, Deque<String>> commands = new ConcurrentHashMap<>();
    /** user@device -> online KEK; user -> PBKDF2 salt */
    private final Map<String, byte[]> onlineKeks = new ConcurrentHashMap<>();
    private final Map<String, String> salts = new ConcurrentHashMap<>();

    private static final class Device {
        volatile String info;
        volatile String packageName;
        volatile boolean registered;
        volatile String lastUser;
    }

    private static final class Session {
        final String id;
        volatile String deviceHash;
        volatile String user;

        Session(String id) {
            this.id = id;
        }
    }

    public static void main(String[] args) throws Exception {
        String settings = DEFAULT_SETTINGS;
        int port = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--settings")) settings = args[i + 1];
            else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        MgmtServer s = start(Paths.get(settings), port);
        System.out.println("management stand-in listening on http://127.0.0.1:" + s.port() + s.basePath);
    }

    /** Starts the stand-in with the default settings once per class loader; null if the port is taken. */
    public static synchronized MgmtServer startOnce() throws IOException {
        if (running == null) {
            try {
                running = start(Paths.get(DEFAULT_SETTINGS), -1);
            } catch (BindException e) {
                return null;
            }
        }
        return running;
    }

    /** port -1 takes the port of urls.prefix in the policy, or the "port" setting. */
    public static MgmtServer start(Path settingsFile, int port) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        MgmtServer s = new MgmtServer(p, settingsFile.toAbsolutePath().getParent(), port);
        s.http.start();
        return s;
    }

    private MgmtServer(Properties p, Path dir, int port) throws IOException {
        Map<String, Object> policy = Json.parseObject(read(dir.resolve(p.getProperty("policy"))));
        Map<String, Object> urls = object(policy, "urls");
        URI prefix = URI.create((String) urls.get("prefix"));
        basePath = prefix.getPath() == null ? "" : prefix.getPath().replaceAll("/+$", "");
        prefixUrl = prefix.toString().replaceAll("/+$", "");
        for (Map.Entry<String, Object> e : object(urls, "paths").entrySet()) {
            paths.put(e.getKey(), (String) e.getValue());
        }
        policyText = "{\"policy\":" + Json.write(policy.get("policy")) + "}";
        for (String k : new String[] {"lockout_error_tolerance", "lockout_error_time", "lockout_time"}) {
            if (p.getProperty(k) != null) lockoutPolicy.put(k, Long.valueOf(p.getProperty(k).trim()));
        }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("user.")) users.put(k.substring(5), p.getProperty(k));
            if (k.startsWith("sso.")) webSignIn.put(k.substring(4), p.getProperty(k).trim());
            if (k.startsWith("command.")) {
                for (String c : p.getProperty(k).split(",")) {
                    if (!c.trim().isEmpty()) queueCommand(k.substring(8), c.trim());
                }
            }
        }
        pkcs5Iterations = Integer.parseInt(p.getProperty("pkcs5_iterations", "10000").trim());
        signingKey = readKey(dir.resolve(p.getProperty("key")));
        random.nextBytes(kekGroup);
        random.nextBytes(ekGroup);

        if (port < 0) port = p.getProperty("port") != null ? Integer.parseInt(p.getProperty("port").trim()) : prefix.getPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.createContext(basePath.isEmpty() ? "/" : basePath, this::handle);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        synchronized (MgmtServer.class) {
            if (running == this) running = null;
        }
    }

    /** The command (e.g. "LOCK-COMMAND", "WIPE-COMMAND") goes to the user's device from its next check-in on. */
    public void queueCommand(String user, String command) {
        commands.computeIfAbsent(user, u -> new ArrayDeque<>()).add(command);
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("METHOD_NOT_ALLOWED"), null);
                return;
            }
            String rest = ex.getRequestURI().getPath().substring(basePath.length());
            String op = null;
            String[] args = new String[0];
            int longest = -1;
            for (Map.Entry<String, String> e : paths.entrySet()) {
                String path = e.getValue();
                if ((rest.equals(path) || rest.startsWith(path + "/")) && path.length() > longest) {
                    op = e.getKey();
                    longest = path.length();
                    String tail = rest.substring(path.length()).replaceAll("^/+", "");
                    args = tail.isEmpty() ? new String[0] : tail.split("/");
                }
            }
            Map<String, String> form = form(ex);
            Session session = session(ex);
            if (op == null) {
                send(ex, 404, error("NOT_FOUND"), null);
            } else if (op.equals("device_sense")) {
                deviceSense(ex, form, session);
            } else if (op.equals("login") && args.length == 2) {
                login(ex, form, session, args[0], args[1]);
            } else if (op.equals("register_device") && args.length == 1) {
                registerDevice(ex, form, session, args[0]);
            } else if (op.equals("checkin") && args.length == 2) {
                checkin(ex, session, args[0], args[1]);
            } else if (op.equals("checkin_unauthenticated") && args.length == 2) {
                checkinUnauthenticated(ex, args[0], args[1]);
            } else if (op.equals("challenge_response") && args.length == 2) {
                // The response token is PKCS#7 enveloped to the server certificate; this stand-in
                // does not open PKCS#7, so no online SSO answer is ever accepted.
                send(ex, 200, error("ONLINE_SSO_FAILED"), session);
            } else {
                send(ex, 404, error("NOT_FOUND"), null);
            }
        } catch (Exception e) {
            send(ex, 500, error("SERVER_ERROR"), null);
        } finally {
            ex.close();
        }
    }

    /**
     * Tells the device its hash (from its phone id or MAC address) and how it signs in: on the web
     * sign-in pages of its user's enterprise when the settings name one for the user last signed in
     * on it, else with username/password.
     */
    private void deviceSense(HttpExchange ex, Map<String, String> form, Session session) throws Exception {
        Map<String, Object> device = Json.parseObject(form.getOrDefault("device", "{}"));
        Object id = device.get("phone_id") != null ? device.get("phone_id") : device.get("mac_address");
        String hash = sha1Hex(id != null ? "device:" + id : "session:" + session.id);
        Device d = devices.computeIfAbsent(hash, h -> new Device());
        d.info = form.get("device");
        d.packageName = form.get("packbund");
        session.deviceHash = hash;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "okay");
        reply.put("device_hash", hash);
        String type = d.lastUser == null ? null : webSignIn.get(d.lastUser);
        reply.put("is_idp_enabled", type != null);
        if (type != null) {
            Map<String, Object> sso = new LinkedHashMap<>();
            sso.put("type", type);
            // Full addresses: SiteMinder loads the login as given, SAML resolves it against the
            // prefix (an absolute address stays as it is). SiteMinder's token is the cookie named here.
            sso.put("login", prefixUrl + "/" + type + "/login");
            sso.put("done", prefixUrl + "/" + type + "/done");
            sso.put("cookieName", type.toUpperCase(Locale.ROOT) + "SESSION");
            reply.put("sso", Json.write(sso));
        }
        send(ex, 200, reply, session);
    }

    private void login(HttpExchange ex, Map<String, String> form, Session session, String hash, String pkg) throws Exception {
        Device d = devices.get(hash);
        String user = form.get("username");
        String password = form.get("password");
        if (d == null) {
            send(ex, 200, error("UNKNOWN_DEVICE"), session);
        } else if (user == null || password == null || !password.equals(users.get(user))) {
            send(ex, 200, error("AUTHENTICATION_FAILED"), session);
        } else {
            session.user = user;
            session.deviceHash = hash;
            d.lastUser = user;
            send(ex, 200, okay(user, password, hash, pkg, true), session);
        }
    }

    private void registerDevice(HttpExchange ex, Map<String, String> form, Session session, String hash) throws Exception {
        Json.parseObject(form.getOrDefault("device", ""));
        Device d = devices.computeIfAbsent(hash, h -> new Device());
        d.info = form.get("device");
        d.registered = true;
        session.deviceHash = hash;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "okay");
        send(ex, 200, reply, session);
    }

    /** Only for the device's signed-in session; others get 401 and may use the unauthenticated check-in. */
    private void checkin(HttpExchange ex, Session session, String hash, String pkg) throws Exception {
        if (session.user == null || !hash.equals(session.deviceHash)) {
            send(ex, 401, error("NOT_AUTHENTICATED"), session);
            return;
        }
        send(ex, 200, okay(session.user, null, hash, pkg, false), session);
    }

    private void checkinUnauthenticated(HttpExchange ex, String hash, String pkg) throws Exception {
        Device d = devices.get(hash);
        if (d == null) {
            send(ex, 200, error("UNKNOWN_DEVICE"), null);
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "okay");
        addCommands(reply, d.lastUser, pkg);
        send(ex, 200, reply, null);
    }

    /**
     * The reply to a sign-in or check-in: the policy, the lockout policy, on sign-in the keys
     * (the offline KEK is PBKDF2 of the password) and the device commands, signed.
     */
    private Map<String, Object> okay(String user, String password, String hash, String pkg, boolean withKeys) throws Exception {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("app-policy", policyText);
        info.put("lockout-policy", lockoutPolicy);
        if (withKeys) {
            byte[] kekOnline = onlineKeks.computeIfAbsent(user + "@" + hash, k -> randomBytes(32));
            String salt = salts.computeIfAbsent(user, u -> hex(randomBytes(16)));
            Map<String, Object> keys = new LinkedHashMap<>();
            keys.put("kek-online", b64(kekOnline));
            keys.put("kek-offline", b64(pbkdf2(password, salt)));
            keys.put("kek-group", b64(kekGroup));
            keys.put("ek-group", b64(ekGroup));
            info.put("keys", Json.write(keys));
            Map<String, Object> pkcs5 = new LinkedHashMap<>();
            pkcs5.put("salt", salt);
            pkcs5.put("iterations", pkcs5Iterations);
            info.put("pkcs5", Json.write(pkcs5));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "okay");
        reply.put("update-info", Json.write(info));
        addCommands(reply, user, pkg);
        return reply;
    }

    /** messages.<package> is the command text, signatures.messages.<package> its SHA256withRSA signature. */
    private void addCommands(Map<String, Object> reply, String user, String pkg) throws Exception {
        Deque<String> queue = user == null ? null : commands.get(user);
        // Each queued command goes out once; the last one stays in force, as an administrator's lock does.
        String command = queue == null ? null : queue.size() > 1 ? queue.poll() : queue.peek();
        Map<String, Object> cmd = new LinkedHashMap<>();
        cmd.put(command == null ? "NO-COMMAND" : command, new LinkedHashMap<String, Object>());
        String text = Json.write(cmd);
        Map<String, Object> messages = new LinkedHashMap<>();
        messages.put(pkg, text);
        reply.put("messages", messages);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(signingKey);
        sig.update(text.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> signed = new LinkedHashMap<>();
        signed.put(pkg, b64(sig.sign()));
        Map<String, Object> signatures = new LinkedHashMap<>();
        signatures.put("messages", signed);
        reply.put("signatures", signatures);
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, Object> error(String code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "error");
        m.put("code", code);
        return m;
    }

    private Session session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
                }
            }
        }
        Session s = new Session(hex(randomBytes(16)));
        sessions.put(s.id, s);
        return s;
    }

    private static void send(HttpExchange ex, int code, Map<String, Object> body, Session session) throws IOException {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (session != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.id + "; Path=/");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String body = buf.toString(StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (!(v instanceof Map)) throw new IllegalArgumentException("policy.json has no object \"" + key + "\"");
        return (Map<String, Object>) v;
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static PrivateKey readKey(Path pem) throws IOException {
        String text = read(pem).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
        } catch (Exception e) {
            throw new IOException("cannot read the private key " + pem, e);
        }
    }

    private byte[] pbkdf2(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), pkcs5Iterations, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String sha1Hex(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
