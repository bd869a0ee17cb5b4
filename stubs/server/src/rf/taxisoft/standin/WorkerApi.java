package rf.taxisoft.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rf.taxisoft.standin.Data.Account;
import rf.taxisoft.standin.TaxiServer.Fail;

/**
 * Stand-in for the taxi server that can't be had here: the Worker REST API of the modern screens,
 * https on loopback (certificate from {@link Tls}), JSON in and out. A call is signed by
 * "Authorization: Bearer SID" with the session id of the driver's TCP sign-in; an unknown or
 * ended session gets 401 SESSION_EXPIRED. Errors are {"error":{"code","message"}} with an HTTP
 * status. The state is per driver ({@link Worker}), filled from worker-api.json (keyed by
 * login, "default" for the others), and joins the TCP side's state: the workday is the one the
 * TCP side holds, orders are its orders, money moves its balance.
 *
 * Areas: {@link WorkerShifts} (session, workday, reports), {@link WorkerRuns} (pooling runs,
 * doctor visits, orders, navigation routes), {@link WorkerProfile} (settings, vehicles,
 * documents, finance, voices), {@link WorkerSozv} (chat and call rooms, handed out as links to
 * the chat/call stand-in at {@link #roomOrigin}).
 *
 * Dispatcher commands (HttpSide /dispatcher/..., form or query parameters):
 *   workday        driver, action (start|pause|unpause|end): as the dispatcher's office does it
 *   device         driver, name: another device takes the worker session (SESSION_NOT_ACTIVE
 *                  here until the app claims it); name empty gives it back
 *   push_token     driver, state (invalid|none|ok)
 *   run            driver, run, status (SCHEDULED|CANCELLED|...), start (seconds from now)
 *   plan           driver, start (seconds from now), hours, service, status (CONFIRMED|PENDING)
 *   room           driver, order (optional), name, text: a client (of the order) writes to the driver
 *   worker_state   driver: the driver's worker state as JSON
 *   revoke         driver: the API no longer takes the driver's session id (401 SESSION_EXPIRED),
 *                  as when the token was revoked elsewhere; the TCP side keeps the session
 */
public final class WorkerApi implements AutoCloseable {
    /** One certificate per class loader: the app's long-lived HTTP clients keep trusting it. */
    private static Tls tls;

    final TaxiServer server;
    private final JsonObject data;
    private final Map<String, Worker> workers = new HashMap<>();
    private final WorkerShifts shifts = new WorkerShifts(this);
    private final WorkerRuns runs = new WorkerRuns(this);
    private final WorkerProfile profile = new WorkerProfile(this);
    final WorkerSozv sozv = new WorkerSozv(this);
    private int wantedPort;
    private HttpsServer https;
    private ExecutorService threads;
    private volatile String roomOrigin;
    final long started = System.currentTimeMillis();

    /** An answer other than 200: HTTP status, error code and message. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One call: method, path without query, query parameters, JSON body, the driver. */
    static final class Call {
        final String method, path;
        final Map<String, String> query = new LinkedHashMap<>();
        final JsonObject body;
        final String[] parts;
        Account account;
        Worker worker;
        String sid;

        Call(String method, String path, String rawQuery, JsonObject body) {
            this.method = method;
            this.path = path;
            this.body = body;
            parts = path.substring(1).split("/");
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    final int eq = pair.indexOf('=');
                    if (pair.isEmpty())
                        continue;
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
        }

        boolean is(String m, String p) {
            return method.equals(m) && path.equals(p);
        }

        /** Path of n parts starting with the given ones; "*" matches any part. */
        boolean matches(String m, String... pattern) {
            if (!method.equals(m) || parts.length != pattern.length)
                return false;
            for (int i = 0; i < pattern.length; i++)
                if (!pattern[i].equals("*") && !pattern[i].equals(parts[i]))
                    return false;
            return true;
        }

        long id(int part) throws ApiError {
            try {
                return Long.parseLong(parts[part]);
            } catch (NumberFormatException e) {
                throw new ApiError(404, "NOT_FOUND", "No " + parts[part - 1] + " " + parts[part]);
            }
        }

        int intQuery(String key, int fallback) {
            try {
                return query.containsKey(key) ? Integer.parseInt(query.get(key)) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** Handles the calls of one area: an answer, or null when the call is not its own. */
    interface Area {
        JsonElement handle(Call c) throws ApiError;
    }

    WorkerApi(TaxiServer server, Path dataFile) throws IOException {
        this.server = server;
        final Path file = dataFile != null ? dataFile.resolveSibling("worker-api.json") : null;
        try (InputStream in = file != null && Files.isRegularFile(file) ? Files.newInputStream(file)
                : WorkerApi.class.getResourceAsStream("/worker-api.json") != null
                ? WorkerApi.class.getResourceAsStream("/worker-api.json")
                : Files.newInputStream(Path.of("stubs/server/data/worker-api.json"))) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The port to listen on (0 = a free one); before the start. */
    public WorkerApi port(int port) {
        wantedPort = port;
        return this;
    }

    void start() throws IOException {
        try {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls().context()));
        } catch (GeneralSecurityException e) {
            throw new IOException("no TLS for the worker API", e);
        }
        https.createContext("/", this::serve);
        threads = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "worker-api");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(threads);
        https.start();
        // the drivers portal of the company settings, unless the data file names one
        synchronized (server) {
            if (!server.data.settings.hasDriversPortalUrl())
                server.data.settings.setDriversPortalUrl(url() + "auth/token?sid={sid}");
        }
    }

    @Override
    public void close() {
        if (https != null)
            https.stop(0);
        if (threads != null)
            threads.shutdownNow();
    }

    private static synchronized Tls tls() throws GeneralSecurityException {
        if (tls == null)
            tls = new Tls();
        return tls;
    }

    /** The certificate the app's runs have to trust. */
    public static X509Certificate certificate() throws GeneralSecurityException {
        return tls().certificate();
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /** "https://host:port/": the manifest meta-data WorkerApiUrl. */
    public String url() {
        return "https://" + TaxiServer.host() + ":" + port() + "/";
    }

    /** The chat/call stand-in, when a run has one: rooms are opened there, links point at it. */
    volatile rf.taxisoft.standin.chat.ChatServer chat;

    /** Opens the driver's rooms in the chat/call stand-in and points the room links at it. */
    public void setChat(rf.taxisoft.standin.chat.ChatServer chat) {
        this.chat = chat;
        setRoomOrigin(chat == null ? null : chat.origin());
    }

    /** Origin of the chat/call stand-in the room links point at (default: the HTTP side). */
    public void setRoomOrigin(String origin) {
        roomOrigin = origin == null ? null : origin.replaceAll("/+$", "");
    }

    String roomOrigin() {
        final String o = roomOrigin;
        return o != null ? o : server.httpUrl().replaceAll("/+$", "");
    }

    // ---------- drivers ----------

    /** The driver's money: the currency of the company's first rate. */
    JsonObject currency(Worker w) {
        final JsonObject c = obj(w.state, "currency");
        if (c != null)
            return c.deepCopy();
        final rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects.Rate rate = server.data.rate(0);
        final String sign = rate == null ? "" : rate.getCurrency().getSign();
        return o("code", server.data.banks.getBankItemsCount() > 0 ? server.data.banks.getBankItems(0).getCurrencyCode() : "",
                "sign", sign, "after", rate == null || rate.getCurrency().getAfter());
    }

    /** Files uploaded to /files/upload (the profile photo), by uuid. */
    final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();

    /** The worker state of a driver, made from the data file on first use. */
    Worker worker(Account a) {
        Worker w = workers.get(a.login);
        if (w == null) {
            final JsonObject accounts = data.getAsJsonObject("accounts");
            JsonObject own = accounts.has(a.login) ? accounts.getAsJsonObject(a.login)
                    : accounts.getAsJsonObject("default");
            own = times(own.deepCopy(), started).getAsJsonObject();
            w = new Worker(a, own);
            workers.put(a.login, w);
        }
        return w;
    }

    /** Session ids the API no longer takes (dispatcher "revoke"). */
    private final java.util.Set<String> revoked = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private Account bySession(String sid) {
        if (sid == null || sid.isEmpty() || revoked.contains(sid))
            return null;
        for (Account a : server.data.accounts.values())
            if (a.online() && sid.equals(a.session.sessionId))
                return a;
        return null;
    }

    // ---------- HTTP ----------

    private void serve(HttpExchange x) throws IOException {
        int status = 200;
        JsonElement out;
        try {
            final byte[] raw = x.getRequestBody().readAllBytes();
            JsonObject body = new JsonObject();
            if (raw.length > 0 && x.getRequestURI().getPath().startsWith("/api/")) {
                try {
                    final JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                    if (parsed.isJsonObject())
                        body = parsed.getAsJsonObject();
                } catch (com.google.gson.JsonParseException e) {
                    throw new ApiError(400, "INVALID_JSON", "The body is not JSON");
                }
            }
            final Call c = new Call(x.getRequestMethod(), x.getRequestURI().getPath(), x.getRequestURI().getRawQuery(), body);
            if (c.path.startsWith("/static/")) {
                file(x, c.path.substring(8));
                return;
            }
            if (c.path.equals("/files/upload") && c.method.equals("POST")) {
                out = upload(x, raw);
                HttpSide.reply(x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (c.path.startsWith("/files/uploads/")) {
                final byte[] file = uploads.get(c.path.substring(15).replaceAll("\\.jpg$", ""));
                if (file == null)
                    throw new ApiError(404, "NOT_FOUND", "No file");
                HttpSide.reply(x, 200, "image/jpeg", file);
                return;
            }
            if (c.path.startsWith("/files/")) {
                server.http.file(x, c.path.substring(7));
                return;
            }
            if (!c.path.startsWith("/api/")) {
                portal(x, c);
                return;
            }
            final String auth = x.getRequestHeaders().getFirst("Authorization");
            c.sid = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (server) {
                c.account = bySession(c.sid);
                if (c.account == null)
                    throw new ApiError(401, "SESSION_EXPIRED", "The session has ended. Sign in again.");
                c.worker = worker(c.account);
                out = route(c);
            }
        } catch (ApiError e) {
            status = e.status;
            out = o("error", o("code", e.code, "message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = o("error", o("code", "SERVER_ERROR", "message", String.valueOf(e)));
        }
        HttpSide.reply(x, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The first part of a multipart upload: {"uuid", "url"}. */
    private JsonObject upload(HttpExchange x, byte[] body) throws ApiError {
        final String type = x.getRequestHeaders().getFirst("Content-Type");
        byte[] content = body;
        if (type != null && type.contains("boundary=")) {
            final String text = new String(body, StandardCharsets.ISO_8859_1);
            final String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            final int start = text.indexOf("\r\n\r\n", text.indexOf(boundary));
            final int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
            if (start < 0)
                throw new ApiError(400, "NO_FILE", "No file part");
            content = java.util.Arrays.copyOfRange(body, start + 4, end < 0 ? body.length : end);
        }
        if (content.length == 0)
            throw new ApiError(400, "NO_FILE", "The file is empty");
        final String uuid = java.util.UUID.randomUUID().toString();
        uploads.put(uuid, content);
        server.event("file uploaded: %s (%d bytes)", uuid, content.length);
        return o("uuid", uuid, "url", "/files/uploads/" + uuid + ".jpg");
    }

    private JsonElement route(Call c) throws ApiError {
        if (!c.path.startsWith("/api/"))
            throw new ApiError(404, "NOT_FOUND", "No " + c.path);
        for (Area area : new Area[]{shifts, runs, profile, sozv}) {
            final JsonElement out = area.handle(c);
            if (out != null)
                return out;
        }
        throw new ApiError(404, "NOT_FOUND", "No " + c.method + " " + c.path);
    }

    /**
     * The drivers portal (a web site the app shows in a WebView): /auth/token?token=SID signs in
     * and goes on to redirect; any other page shows its path for a signed-in session.
     */
    private void portal(HttpExchange x, Call c) throws IOException {
        final String sid = c.query.containsKey("token") ? c.query.get("token") : c.query.get("sid");
        final Account a;
        synchronized (server) {
            a = bySession(sid);
        }
        final String page = c.path.equals("/auth/token") ? c.query.getOrDefault("redirect", "/") : c.path;
        final String html = a == null ? "<html><body><h1>Sign in</h1></body></html>"
                : "<html><body><h1>Drivers portal</h1><p>" + a.name() + "</p><p>" + page.replace("<", "&lt;")
                + "</p></body></html>";
        HttpSide.reply(x, a == null ? 401 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Pictures the API names by relative path: bank logos (SVG) and vehicle photos (PNG). */
    private void file(HttpExchange x, String path) throws IOException {
        final byte[] bytes;
        final String type;
        if (path.endsWith(".svg")) {
            final int hue = Math.abs(path.hashCode()) % 360;
            bytes = ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                    + "<circle cx=\"24\" cy=\"24\" r=\"22\" fill=\"hsl(" + hue + ",60%,45%)\"/></svg>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "image/svg+xml";
        } else {
            bytes = HttpSide.picture(path);
            type = "image/png";
        }
        HttpSide.reply(x, 200, type, bytes);
    }

    /** The worker session is held by another device: work calls answer SESSION_NOT_ACTIVE. */
    static void activeHere(Call c) throws ApiError {
        if (c.worker.otherDevice != null)
            throw new ApiError(409, "SESSION_NOT_ACTIVE", "Work continues on another device ("
                    + c.worker.otherDevice + "). Take it over to work here.");
    }


    // ---------- dispatcher ----------

    /** A dispatcher command of HttpSide; Fail(404) for a command that is not the worker API's. */
    Object dispatcher(String command, Map<String, List<String>> p) throws Fail {
        final Account a = server.data.byLogin(one(p, "driver"));
        if (a == null)
            throw new Fail(404, "no driver " + one(p, "driver"));
        final Worker w = worker(a);
        switch (command) {
            case "workday":
                return shifts.dispatcherAction(a, w, one(p, "action"));
            case "device":
                w.otherDevice = one(p, "name").isEmpty() ? null : one(p, "name");
                server.event("%s: worker session %s", a.login, w.otherDevice == null ? "here" : "on " + w.otherDevice);
                return HttpSideMap.of("driver", a.login, "other_device", w.otherDevice);
            case "push_token":
                w.pushTokenInvalid = one(p, "state").equals("invalid");
                if (one(p, "state").equals("none"))
                    a.pushToken = null;
                return HttpSideMap.of("driver", a.login, "token", a.pushToken, "invalid", w.pushTokenInvalid);
            case "run":
                return runs.dispatcherRun(w, p);
            case "plan":
                return shifts.dispatcherPlan(w, p);
            case "room":
                return sozv.dispatcherRoom(a, w, p);
            case "revoke":
                if (!a.online())
                    throw new Fail(409, a.login + " is not signed in");
                revoked.add(a.session.sessionId);
                server.event("%s: worker session revoked", a.login);
                return HttpSideMap.of("driver", a.login, "revoked", true);
            case "worker_state":
                return HttpSideMap.of("driver", a.login, "state", w.state.toString(),
                        "current_car_id", a.info.getCurrentCarId(), "other_device", w.otherDevice);
            default:
                throw new Fail(404, "no dispatcher command " + command);
        }
    }

    static String one(Map<String, List<String>> p, String key) {
        final List<String> v = p.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0).trim();
    }

    /** Small ordered maps for dispatcher replies (HttpSide writes them as JSON). */
    static final class HttpSideMap {
        static Map<String, Object> of(Object... kv) {
            final Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2)
                m.put((String) kv[i], kv[i + 1] instanceof JsonElement ? kv[i + 1].toString() : kv[i + 1]);
            return m;
        }
    }

    // ---------- JSON ----------

    static JsonObject o(Object... kv) {
        final JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], v(kv[i + 1]));
        return o;
    }

    static JsonArray a(Object... items) {
        final JsonArray a = new JsonArray();
        for (Object item : items)
            a.add(v(item));
        return a;
    }

    static JsonElement v(Object value) {
        if (value == null)
            return JsonNull.INSTANCE;
        if (value instanceof JsonElement)
            return (JsonElement) value;
        if (value instanceof String)
            return new JsonPrimitive((String) value);
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value);
        if (value instanceof Iterable) {
            final JsonArray a = new JsonArray();
            for (Object item : (Iterable<?>) value)
                a.add(v(item));
            return a;
        }
        throw new IllegalArgumentException("no JSON for " + value.getClass());
    }

    static String str(JsonObject o, String key, String fallback) {
        final JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? fallback : e.getAsString();
    }

    static double num(JsonObject o, String key, double fallback) {
        final JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? fallback : e.getAsDouble();
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    static long lng(JsonObject o, String key, long fallback) {
        return (long) num(o, key, fallback);
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        final JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive())
            return fallback;
        final String s = e.getAsString();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    static JsonObject obj(JsonObject o, String key) {
        final JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            if (o != null)
                o.add(key, e);
        }
        return e.getAsJsonArray();
    }

    static List<JsonObject> objects(JsonArray array) {
        final List<JsonObject> out = new ArrayList<>();
        if (array != null)
            for (JsonElement e : array)
                if (e.isJsonObject())
                    out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject byId(JsonArray array, String key, long id) {
        for (JsonObject item : objects(array))
            if (lng(item, key, -1) == id)
                return item;
        return null;
    }

    /** {"items": [...]} with an optional page of limit/offset. */
    static JsonObject page(Call c, List<? extends JsonElement> all) {
        final int offset = Math.max(0, c.intQuery("offset", 0));
        final int limit = c.intQuery("limit", all.size());
        final JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && items.size() < limit; i++)
            items.add(all.get(i));
        return o("items", items, "total", all.size(), "limit", limit, "offset", offset);
    }

    static JsonObject data(JsonElement inner) {
        return o("data", inner);
    }

    /** Millisecond UTC text, as the app's TripData.timestamp reads it. */
    static String iso(long ms) {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long parseIso(String text) {
        try {
            return java.time.Instant.parse(text).toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Times of the data file relative to the server's start: "@+3600" (ISO text of now plus an
     * hour), "@s-86400" (Unix seconds), "@d+1 09:30" (ISO text of that local time, days from
     * today), "@date+30" (yyyy-MM-dd, days from today).
     */
    static JsonElement times(JsonElement e, long base) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                entry.setValue(times(entry.getValue(), base));
        } else if (e.isJsonArray()) {
            final JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++)
                a.set(i, times(a.get(i), base));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("@")) {
            final String s = e.getAsString();
            if (s.startsWith("@s"))
                return new JsonPrimitive(base / 1000 + Long.parseLong(s.substring(2).replace("+", "")));
            if (s.startsWith("@date")) {
                final java.time.LocalDate d = java.time.LocalDate.now().plusDays(Long.parseLong(s.substring(5).replace("+", "")));
                return new JsonPrimitive(d.toString());
            }
            if (s.startsWith("@d")) {
                final String[] p = s.substring(2).split(" ");
                final java.time.LocalDateTime t = java.time.LocalDate.now().plusDays(Long.parseLong(p[0].replace("+", "")))
                        .atTime(java.time.LocalTime.parse(p[1]));
                return new JsonPrimitive(iso(t.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
            }
            return new JsonPrimitive(iso(base + Long.parseLong(s.substring(1).replace("+", "")) * 1000));
        }
        return e;
    }

    /** The worker state of one driver: a JSON document the areas read and change. */
    static final class Worker {
        final Account account;
        final JsonObject state;
        /** Name of the device that holds the worker session, null while this one does. */
        String otherDevice;
        boolean pushTokenInvalid;
        int nextId = 5000;

        Worker(Account account, JsonObject state) {
            this.account = account;
            this.state = state;
        }

        JsonArray list(String key) {
            return arr(state, key);
        }

        JsonObject object(String key) {
            JsonObject o = obj(state, key);
            if (o == null) {
                o = new JsonObject();
                state.add(key, o);
            }
            return o;
        }
    }

    static Map<String, Object> mapOf(Object... kv) {
        return HttpSideMap.of(kv);
    }
}
