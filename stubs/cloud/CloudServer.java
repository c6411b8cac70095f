/*
 * Stand-in for the cloud, used by the tests and the start (not the real cloud). A plain server on
 * loopback that answers the device server's cloud client the way its code reads the replies:
 *
 *   GET/HEAD {base}/get_system_live_nodes[?uid=&did=]  lookup: {"rst":"ok","data":{group:[node]}}, every
 *            node pointing back at this server (US, GC, CS, NTP, BLOCK, UGCBE, FSRC)
 *   POST {base}/register_client   body: the client_info JSON, header X-Client-Id: did
 *            -> data {user_id, api_key}; a did that is already registered gets error 414
 *   POST {base}/restore_client    form client_id, mac_addr -> data {user_id, api_key} of that did
 *   POST {base}/signin_client     form client_id, client_key, client_timezone, force_act, client_info
 *            -> data {auth_token, chat_token, auth_timeout (epoch s)}; sets the chat password
 *   POST {base}/geo/api_digital_signage/json, {base}/file/api/v2/json   form data={"id","method",
 *            "client_info","auth":{"auth_token",..},"params":[p]} (JSON-RPC); an unknown auth_token
 *            gets error 415, an expired one 416
 *   POST {base}/file/upload_batch_files_process   multipart client_info, auth, fields, userfile
 *   PUT  {base}/oss/{bucket}/{object}   OSS-signed upload with the keys of refresh_ali_sts
 *   POST {base}/v1/write/metric?token=..   third-party metrics (a Guance-like JSON array), kept as posted
 *            (metrics()); without a token 401
 *   GET  {base}/files/{name}   a file a test put there (putFile), from the offset a Range asks, with its
 *                              ETag (304 when If-None-Match names it)
 *   GET  {base}/time   the clock in epoch seconds ("1734350000.123")
 *   GET  {base}/block_list   {"list":[{"pkg","version","method"}]}
 *
 * Replies are {"rst":"ok","req_method":m,"data":{..}} or {"rst":"error","error_code":c,
 * "error_msg":..,"req_method":m}. Uploaded files are kept under the folder it is given. The chat
 * (CS node) is CloudChat. Run: java cloud.CloudServer PORT DIR [XMPP_PORT] [DOMAIN]; it prints its base
 * URL, then takes operator lines on stdin (push USER {json} | msg USER text | drop USER | received | stop).
 */
package cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CloudServer {
    /** Every node group the device's lookup readers use. */
    public static final List<String> ALL_GROUPS =
            Collections.unmodifiableList(java.util.Arrays.asList("US", "GC", "CS", "NTP", "BLOCK", "UGCBE", "FSRC"));

    private final HttpServer http;
    private final ExecutorService executor;
    private final CloudChat chat;
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextUserId = new AtomicLong(100001);
    private final AtomicLong nextFile = new AtomicLong(1);

    /** did -> {user_id, api_key, mac}. */
    private final Map<String, Client> clients = new HashMap<>();
    /** auth_token -> its session. */
    private final Map<String, Session> tokens = new HashMap<>();
    /** STS AccessKeyId -> {secret, security token}. */
    private final Map<String, String[]> stsKeys = new HashMap<>();
    /** blob_key -> prepare_blob_for_oss params plus bucket/object_str/remote_stat. */
    private final Map<String, Map<String, Object>> blobs = new HashMap<>();
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private final List<File> uploads = new ArrayList<>();
    private final List<String> metrics = new ArrayList<>();
    private final Map<String, Function<Map<String, Object>, String>> handlers = new HashMap<>();
    private final Map<String, List<Object[]>> errors = new HashMap<>();
    private final List<String> groups = new ArrayList<>(ALL_GROUPS);
    private String blockList = "[]";
    private String timeZone;
    /** name -> bytes served at GET {base}/files/{name}. */
    private final Map<String, byte[]> files = new HashMap<>();
    private int redCode;
    private int redInterTm;
    private int[] redRange = new int[0];
    private long tokenLifetimeSec = 24 * 3600;

    private static final class Client {
        final long userId;
        final String apiKey;
        final String did;
        String mac = "";

        Client(long userId, String apiKey, String did) {
            this.userId = userId;
            this.apiKey = apiKey;
            this.did = did;
        }
    }

    private static final class Session {
        final Client client;
        final String chatToken;
        long timeoutSec;

        Session(Client client, String chatToken, long timeoutSec) {
            this.client = client;
            this.chatToken = chatToken;
            this.timeoutSec = timeoutSec;
        }
    }

    private CloudServer(int port, File dir, int xmppPort, String domain) throws Exception {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't make " + dir);
        }
        chat = new CloudChat(domain, xmppPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the cloud on loopback: HTTP on [port] (0 picks one), chat on a free port, files under [dir]. */
    public static CloudServer start(int port, File dir) throws Exception {
        return new CloudServer(port, dir, 0, "localhost");
    }

    public static CloudServer start(int port, File dir, int xmppPort, String domain) throws Exception {
        return new CloudServer(port, dir, xmppPort, domain);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java cloud.CloudServer PORT DIR [XMPP_PORT] [DOMAIN]");
            System.exit(2);
        }
        int xmppPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        String domain = args.length > 3 ? args[3] : "localhost";
        CloudServer server = start(Integer.parseInt(args[0]), new File(args[1]), xmppPort, domain);
        System.out.println(server.baseUrl());
        System.out.println("xmpp " + server.xmppDomain() + " 127.0.0.1:" + server.xmppPort());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        // Operator lines on stdin: "push USER {json}", "msg USER text", "drop USER", "data METHOD JSON", "stop".
        java.io.BufferedReader in = new java.io.BufferedReader(
                new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].equals("push") && w.length == 3) {
                System.out.println("push " + w[1] + " online=" + server.pushCommand(w[1], w[2]));
            } else if (w[0].equals("msg") && w.length == 3) {
                System.out.println("msg " + w[1] + " online=" + server.pushMessage(w[1], w[2]));
            } else if (w[0].equals("drop") && w.length >= 2) {
                System.out.println("drop " + w[1] + " sessions=" + server.dropChat(w[1]));
            } else if (w[0].equals("data") && w.length == 3) {
                server.setData(w[1], w[2]);
                System.out.println("data " + w[1] + " set");
            } else if (w[0].equals("received")) {
                System.out.println("received " + Json.write(server.chatReceived()));
            } else if (w[0].equals("stop")) {
                break;
            } else if (!w[0].isEmpty()) {
                System.out.println("? push USER JSON | msg USER TEXT | drop USER | data METHOD JSON | received | stop");
            }
            System.out.flush();
        }
        if (line != null) {
            server.stop();
            System.exit(0);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int xmppPort() {
        return chat.port();
    }

    public String xmppDomain() {
        return chat.domain;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        chat.stop();
    }

    // ---- what tests and the operator use ----

    /** Pushes a remote command: [json] ({"cmd":...}) wrapped as the device reads it. True when the user is online. */
    public boolean pushCommand(String user, String json) {
        return chat.send(user, CloudChat.CONTROL_PREFIX + json + CloudChat.CONTROL_SUFFIX);
    }

    /** Sends [body] as it is (e.g. a malformed payload). True when the user is online. */
    public boolean pushMessage(String user, String body) {
        return chat.send(user, body);
    }

    /** The chat sessions (full JIDs) of [user], e.g. "100001@localhost/signage-server". */
    public List<String> chatResources(String user) {
        return chat.resources(user);
    }

    /** Creates the chat account [user] with [password] (or sets its password), as signin_client does. */
    public void setChatAccount(String user, String password) {
        chat.setAccount(user, password);
    }

    /** Makes the chat stop (or start again) reading and answering, as a dead link would. */
    public void silenceChat(boolean silent) {
        chat.silence(silent);
    }

    /** Drops [user]'s chat connections, as a lost network would. */
    public int dropChat(String user) {
        return chat.drop(user);
    }

    /** Chat messages that reached no online user (replies the devices send to cloud@domain): {from,to,body}. */
    public List<Map<String, Object>> chatReceived() {
        synchronized (chat.received) {
            return new ArrayList<>(chat.received);
        }
    }

    /** The files kept so far (multipart uploads and OSS PUTs), oldest first. */
    public synchronized List<File> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The bodies posted to {base}/v1/write/metric so far, oldest first. */
    public synchronized List<String> metrics() {
        return new ArrayList<>(metrics);
    }

    /** JSON-RPC calls so far: {path, method, did, params (parsed), request (whole)}. */
    public synchronized List<Map<String, Object>> calls() {
        return new ArrayList<>(calls);
    }

    /** The user_id issued to [did], or -1. */
    public synchronized long userIdOf(String did) {
        Client c = clients.get(did);
        return c == null ? -1 : c.userId;
    }

    /**
     * What the cloud answers to [method]: [handler] gets the call ({path, method, did, params,
     * request}) and returns the reply's data as JSON text.
     */
    public synchronized void setHandler(String method, Function<Map<String, Object>, String> handler) {
        handlers.put(method, handler);
    }

    /** The data the cloud holds for [method] (e.g. the app updates of chk_apk_update), as JSON text. */
    public void setData(String method, String dataJson) {
        setHandler(method, call -> dataJson);
    }

    /**
     * The next call of [method] is answered {"rst":"error","error_code":code,"error_msg":msg}; for
     * "oss_put" the next OSS PUT gets HTTP status code with OSS error code msg.
     */
    public synchronized void failNext(String method, int code, String msg) {
        errors.computeIfAbsent(method, k -> new ArrayList<>()).add(new Object[]{code, msg});
    }

    /** The node groups the lookup answers with (default ALL_GROUPS; without UGCBE reports go up as multipart). */
    public synchronized void setGroups(String... names) {
        groups.clear();
        Collections.addAll(groups, names);
    }

    /** The block list served to the BLOCK node: a JSON array of {"pkg","version","method"}. */
    public synchronized void setBlockList(String listJson) {
        blockList = listJson;
    }

    /** Serves [data] at GET {base}/files/{name} (from the offset a "Range: bytes=N-" asks); returns its URL. */
    public synchronized String putFile(String name, byte[] data) {
        files.put(name, data);
        return baseUrl() + "/files/" + name;
    }

    /** The zone get_time_zone_from_ip places every device in (null: the stand-in's own zone). */
    public synchronized void setTimeZone(String zoneId) {
        timeZone = zoneId;
    }

    /** The FSRC red-code entry of the lookup. */
    public synchronized void setRedCode(int code, int interTm, int recoveryMin, int recoveryMax) {
        redCode = code;
        redInterTm = interTm;
        redRange = new int[]{recoveryMin, recoveryMax};
    }

    /** Lifetime of the auth tokens issued from now on. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetimeSec = seconds;
    }

    /** Makes every issued auth token expired: the next call with one gets error 416. */
    public synchronized void expireTokens() {
        long past = System.currentTimeMillis() / 1000 - 1;
        for (Session s : tokens.values()) {
            s.timeoutSec = past;
        }
    }

    /** Forgets every issued auth token: the next call with one gets error 415. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/get_system_live_nodes")) {
                if (method.equals("HEAD")) {
                    send(ex, 200, "application/json", null);
                } else {
                    send(ex, 200, "application/json", lookup());
                }
            } else if (path.equals("/time")) {
                long now = System.currentTimeMillis();
                send(ex, 200, "text/plain", method.equals("HEAD") ? null
                        : String.format(Locale.US, "%d.%03d", now / 1000, now % 1000));
            } else if (path.equals("/block_list")) {
                String list;
                synchronized (this) {
                    list = blockList;
                }
                send(ex, 200, "application/json", "{\"list\":" + list + "}");
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path.substring("/files/".length()));
                }
                String range = ex.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("^bytes=(\\d+)-.*$", "$1"));
                String etag = data == null ? null : "\"" + md5(data) + "\"";
                if (data == null) {
                    send(ex, 404, "text/plain", "Not found: " + path);
                } else if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                } else {
                    ex.getResponseHeaders().set("ETag", etag);
                    if (range != null) {
                        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                    }
                    ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(data, from, data.length - from);
                    }
                }
            } else if (path.equals("/v1/write/metric") && method.equals("POST")) {
                String body = new String(readBody(ex), StandardCharsets.UTF_8);
                String query = ex.getRequestURI().getQuery();
                if (query == null || !query.matches("(.*&)?token=[^&]+.*")) {
                    send(ex, 401, "application/json", "{\"error\":\"no token\"}");
                } else {
                    synchronized (this) {
                        metrics.add(body);
                    }
                    send(ex, 200, "application/json", "{}");
                }
            } else if (path.startsWith("/oss/") && method.equals("PUT")) {
                ossPut(ex, path.substring("/oss/".length()));
            } else if (method.equals("POST") && (path.equals("/register_client")
                    || path.equals("/restore_client") || path.equals("/signin_client"))) {
                String api = path.substring(1);
                send(ex, 200, "application/json", account(api, ex.getRequestHeaders(), readBody(ex)));
            } else if (method.equals("POST") && isMultipart(ex.getRequestHeaders())) {
                send(ex, 200, "application/json", multipart(ex, path));
            } else if (method.equals("POST")) {
                send(ex, 200, "application/json", jsonRpc(path, new String(readBody(ex), StandardCharsets.UTF_8)));
            } else {
                send(ex, 404, "text/plain", "Not found: " + method + " " + path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        Headers h = ex.getResponseHeaders();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        h.set("Date", format.format(new Date()));
        h.set("Content-Type", type + "; charset=utf-8");
        if (body == null || ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String ok(String method, Object data) {
        return Json.write(Json.map("rst", "ok", "req_method", method, "data", data));
    }

    private static String error(String method, int code, String msg) {
        return Json.write(Json.map("rst", "error", "error_code", code, "error_msg", msg, "req_method", method));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    // ---- lookup ----

    private synchronized String lookup() {
        String base = baseUrl();
        Map<String, Object> data = new LinkedHashMap<>();
        for (String g : groups) {
            String id = g.toLowerCase(Locale.US) + "-1";
            switch (g) {
                case "CS":
                    data.put(g, Collections.singletonList(Json.map("name", g, "node_id", id,
                            "ip_addr", "127.0.0.1", "port", chat.port(), "base_url", base,
                            "c_domain", chat.domain, "c_host", "127.0.0.1", "c_port", chat.port())));
                    break;
                case "FSRC":
                    List<Object> range = new ArrayList<>();
                    for (int r : redRange) {
                        range.add(r);
                    }
                    data.put(g, Collections.singletonList(Json.map("red_code", redCode,
                            "inter_tm", redInterTm, "inter_range", range)));
                    break;
                default:
                    String url = base;
                    if (g.equals("NTP")) {
                        url = base + "/time";
                    } else if (g.equals("BLOCK")) {
                        url = base + "/block_list";
                    } else if (g.equals("UGCBE")) {
                        url = base + "/oss";
                    }
                    data.put(g, Collections.singletonList(Json.map("name", g, "node_id", id,
                            "ip_addr", "127.0.0.1", "port", port(), "base_url", url)));
            }
        }
        return ok("get_system_live_nodes", data);
    }

    // ---- accounts ----

    /** A form body, tolerating unencoded values; client_info (JSON, sent last) takes the rest. */
    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        int i = 0;
        while (i < body.length()) {
            int eq = body.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String key = body.substring(i, eq);
            int end = key.equals("client_info") ? body.length() : body.indexOf('&', eq + 1);
            if (end < 0) {
                end = body.length();
            }
            String raw = body.substring(eq + 1, end);
            String value = raw;
            if (!raw.startsWith("{")) {
                try {
                    value = URLDecoder.decode(raw, "UTF-8");
                } catch (Exception e) {
                    value = raw;
                }
            }
            m.put(key, value);
            i = end + 1;
        }
        return m;
    }

    private synchronized String account(String api, Headers headers, byte[] bytes) {
        String body = new String(bytes, StandardCharsets.UTF_8);
        List<Object[]> failing = errors.get(api);
        if (failing != null && !failing.isEmpty()) {
            Object[] e = failing.remove(0);
            return error(api, (Integer) e[0], (String) e[1]);
        }
        switch (api) {
            case "register_client": {
                String did = headers.getFirst("X-Client-Id");
                Map<String, String> form = body.trim().startsWith("{") ? Collections.emptyMap() : form(body);
                if (did == null || did.isEmpty()) {
                    did = form.get("client_id");
                }
                if (did == null || did.isEmpty()) {
                    return error(api, 400, "No client id");
                }
                if (clients.containsKey(did)) {
                    return error(api, 414, "Client " + did + " is registered, restore it");
                }
                Client c = new Client(nextUserId.getAndIncrement(), hex(16), did);
                clients.put(did, c);
                return ok(api, Json.map("user_id", c.userId, "api_key", c.apiKey));
            }
            case "restore_client": {
                Map<String, String> form = form(body);
                Client c = clients.get(form.get("client_id"));
                if (c == null) {
                    return error(api, 404, "Unknown client " + form.get("client_id"));
                }
                if (form.containsKey("mac_addr")) {
                    c.mac = form.get("mac_addr");
                }
                return ok(api, Json.map("user_id", c.userId, "api_key", c.apiKey));
            }
            default: {
                Map<String, String> form = form(body);
                Client c = clients.get(form.get("client_id"));
                if (c == null) {
                    return error(api, 404, "Unknown client " + form.get("client_id"));
                }
                if (!c.apiKey.equals(form.get("client_key"))) {
                    return error(api, 401, "Wrong client key");
                }
                String authToken = hex(16);
                Session s = new Session(c, hex(12), System.currentTimeMillis() / 1000 + tokenLifetimeSec);
                tokens.put(authToken, s);
                chat.setAccount(String.valueOf(c.userId), s.chatToken);
                return ok(api, Json.map("auth_token", authToken, "chat_token", s.chatToken,
                        "auth_timeout", s.timeoutSec));
            }
        }
    }

    /** Checks an auth object; returns an error reply, or null when its token is good. */
    private String checkAuth(String method, Map<String, Object> auth) {
        String token = auth == null ? "" : Json.str(auth.get("auth_token"));
        Session s = tokens.get(token);
        if (s == null) {
            return error(method, 415, "Invalid auth token");
        }
        if (s.timeoutSec < System.currentTimeMillis() / 1000) {
            return error(method, 416, "Auth token expired");
        }
        return null;
    }

    // ---- JSON-RPC ----

    private String jsonRpc(String path, String body) {
        String text = body.startsWith("data=") ? body.substring(5) : body;
        Map<String, Object> req = Json.object(text);
        if (req == null) {
            try {
                req = Json.object(URLDecoder.decode(text, "UTF-8"));
            } catch (Exception ignored) {
                // stays null
            }
        }
        if (req == null) {
            return error("", 400, "Request is not JSON-RPC: data={...} expected");
        }
        String method = Json.str(req.get("method"));
        Object params = req.get("params");
        Object param = params instanceof List && !((List<?>) params).isEmpty() ? ((List<?>) params).get(0) : null;
        Map<String, Object> auth = Json.obj(req.get("auth"));
        Function<Map<String, Object>, String> handler;
        Map<String, Object> call;
        synchronized (this) {
            String denied = checkAuth(method, auth);
            if (denied != null) {
                return denied;
            }
            call = Json.map("path", path, "method", method, "did", Json.str(auth.get("auth_id")),
                    "params", param, "request", req);
            calls.add(call);
            List<Object[]> failing = errors.get(method);
            if (failing != null && !failing.isEmpty()) {
                Object[] e = failing.remove(0);
                return error(method, (Integer) e[0], (String) e[1]);
            }
            handler = handlers.get(method);
        }
        if (handler != null) {
            return ok(method, new Json.Raw(handler.apply(call)));
        }
        return ok(method, builtIn(method, Json.obj(param), Json.str(auth.get("auth_id"))));
    }

    /** The answers the cloud builds itself; any other method is taken with empty data. */
    private synchronized Object builtIn(String method, Map<String, Object> p, String did) {
        if (p == null) {
            p = new LinkedHashMap<>();
        }
        switch (method) {
            case "refresh_ali_sts": {
                String ak = "STS." + hex(8);
                String sk = hex(16);
                String st = hex(24);
                stsKeys.put(ak, new String[]{sk, st});
                return Json.map("Credentials", Json.map("AccessKeyId", ak, "AccessKeySecret", sk,
                        "SecurityToken", st));
            }
            case "prepare_blob_for_oss": {
                String blobKey = hex(12);
                String name = Json.str(p.get("file_name"));
                String object = Json.str(p.getOrDefault("module", "file")) + "/" + (did.isEmpty() ? "device" : did)
                        + "/" + blobKey + "-" + (name.isEmpty() ? "blob" : name);
                Map<String, Object> blob = new LinkedHashMap<>(p);
                blob.put("bucket", "reports");
                blob.put("object_str", object);
                blobs.put(blobKey, blob);
                return Json.map("blob_key", blobKey, "object_str", object, "bucket", "reports");
            }
            case "update_blob_for_oss": {
                Map<String, Object> blob = blobs.get(Json.str(p.get("blob_key")));
                if (blob != null) {
                    blob.put("remote_stat", p.get("remote_stat"));
                }
                return Json.map("blob_key", p.get("blob_key"), "remote_stat", p.get("remote_stat"));
            }
            case "get_time_zone_from_ip": {
                String zone = timeZone != null ? timeZone : TimeZone.getDefault().getID();
                int slash = zone.indexOf('/');
                return Json.map("req_ip", p.get("req_ip"), "time_zone", zone,
                        "country_name", slash > 0 && !zone.startsWith("Etc/") ? zone.substring(0, slash) : "",
                        "city_name", slash > 0 ? zone.substring(slash + 1) : zone,
                        // no place data here: the meridian of the zone's offset, on the equator
                        "latitude", 0.0, "longitude", TimeZone.getTimeZone(zone).getRawOffset() / 240_000.0);
            }
            default:
                return new LinkedHashMap<String, Object>();
        }
    }

    // ---- uploads ----

    private static boolean isMultipart(Headers h) {
        String type = h.getFirst("Content-Type");
        return type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data");
    }

    private String multipart(HttpExchange ex, String path) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return error("", 400, "No multipart boundary");
        }
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = readBody(ex);
        Map<String, String> fields = new LinkedHashMap<>();
        List<Object[]> files = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(dataEnd, headEnd + 4));
            String name = headerParam(head, "name");
            String fileName = headerParam(head, "filename");
            if (fileName != null) {
                files.add(new Object[]{name, fileName, data});
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        Map<String, Object> auth = Json.object(fields.getOrDefault("auth", ""));
        String method = path.replaceAll("^/+", "");
        synchronized (this) {
            String denied = checkAuth(method, auth);
            if (denied != null) {
                return denied;
            }
            String did = Json.str(auth.get("auth_id"));
            List<Object> kept = new ArrayList<>();
            for (Object[] f : files) {
                File dest = new File(new File(dir, "uploads/" + safe(did.isEmpty() ? "device" : did)),
                        nextFile.getAndIncrement() + "-" + safe((String) f[1]));
                dest.getParentFile().mkdirs();
                Files.write(dest.toPath(), (byte[]) f[2]);
                uploads.add(dest);
                kept.add(Json.map("field", f[0], "file_name", f[1], "size", ((byte[]) f[2]).length,
                        "md5", md5((byte[]) f[2]), "path", dest.getAbsolutePath()));
            }
            Map<String, Object> call = Json.map("path", path, "method", method, "did", did,
                    "params", new LinkedHashMap<String, Object>(fields), "request", Json.map("files", kept));
            calls.add(call);
            List<Object[]> failing = errors.get(method);
            if (failing != null && !failing.isEmpty()) {
                Object[] e = failing.remove(0);
                return error(method, (Integer) e[0], (String) e[1]);
            }
            return ok(method, Json.map("files", kept));
        }
    }

    private static String headerParam(String head, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + param + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String safe(String name) {
        String s = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                s.append(String.format("%02x", x & 0xff));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An OSS PutObject: checks the signature against the keys refresh_ali_sts gave, then keeps the file. */
    private void ossPut(HttpExchange ex, String resource) throws IOException {
        Headers h = ex.getRequestHeaders();
        byte[] body = readBody(ex);
        String auth = h.getFirst("Authorization");
        String token = h.getFirst("x-oss-security-token");
        String[] keys = null;
        String ak = "";
        String signature = "";
        if (auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 0) {
            ak = auth.substring(4, auth.lastIndexOf(':'));
            signature = auth.substring(auth.lastIndexOf(':') + 1);
        }
        synchronized (this) {
            keys = stsKeys.get(ak);
            List<Object[]> failing = errors.get("oss_put"); // failNext("oss_put", status, OSS error code)
            if (failing != null && !failing.isEmpty()) {
                Object[] e = failing.remove(0);
                sendOssError(ex, (Integer) e[0], (String) e[1], "Failing as asked");
                return;
            }
        }
        if (keys == null || !keys[1].equals(token)) {
            sendOssError(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist.");
            return;
        }
        String md5Header = h.getFirst("Content-MD5");
        String type = h.getFirst("Content-Type");
        String toSign = "PUT\n" + (md5Header == null ? "" : md5Header) + "\n" + (type == null ? "" : type) + "\n"
                + h.getFirst("Date") + "\n" + "x-oss-security-token:" + token + "\n" + "/" + resource;
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keys[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!expected.equals(signature)) {
            sendOssError(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match.");
            return;
        }
        File dest = new File(dir, "oss/" + resource);
        if (!dest.getCanonicalPath().startsWith(new File(dir, "oss").getCanonicalPath() + File.separator)) {
            sendOssError(ex, 400, "InvalidObjectName", "Bad object name");
            return;
        }
        dest.getParentFile().mkdirs();
        Files.write(dest.toPath(), body);
        synchronized (this) {
            uploads.add(dest);
        }
        ex.getResponseHeaders().set("ETag", "\"" + md5(body).toUpperCase(Locale.US) + "\"");
        send(ex, 200, "text/plain", "");
    }

    private static void sendOssError(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + message + "</Message></Error>");
    }
}
