package rf.taxisoft.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.standin.Data.Account;
import rf.taxisoft.standin.TaxiServer.Fail;

/**
 * Stand-in for the taxi server that can't be had here: its HTTP side on loopback.
 *
 * GET /auth?login=&amp;password= : sign-in resolver, "host:port" of the TCP side or "ERROR:text".
 * GET /files/PATH : uploaded files, files under data/files, else a drawn PNG for *.png.
 * POST /files/upload : multipart, first part kept; {"uuid":..,"url":"/files/uploads/UUID.jpg"}.
 * GET /phrases/HEX.wav : a spoken-word stand-in, one tone per letter of the UTF-8 hex-coded word.
 * GET /update, GET /update/app-N.apk, POST /update/release : the app's update server (Updates).
 * POST /sendLogs : the app's log upload (manifest LogsUrl), kept as sent at /files/logs/UUID.
 * GET /tiles/regions.json, GET /tiles/styles/... : the offline map's tiles (manifest OfflineTilesUrl; Tiles).
 * GET /chat/index.html : the support widget (manifest ChatUrl), a plain page of the titles and user its query names.
 * Dispatcher (form or query parameters, JSON replies, error 400 {"error":..}):
 *   POST /dispatcher/order    fields of Order by name (from/to may name an address id of the
 *                             address book), in=seconds until a preliminary time, driver=login
 *                             to assign, client_balance/client_credit for ACCOUNT pay
 *   POST /dispatcher/assign   order, driver
 *   POST /dispatcher/cancel   order, reason (the client called it off)
 *   POST /dispatcher/message  driver (none = everybody), title, text
 *   POST /dispatcher/question driver, title, text, answer (repeat or "a|b"), timeout, timeout_answer, order
 *   POST /dispatcher/approve  driver, photo (repeat or "a|b"), remain (seconds)
 *   POST /dispatcher/goodbye  driver, text (ends the session)
 *   GET  /dispatcher/state    drivers, orders, questions and the event log
 */
final class HttpSide {
    private final TaxiServer server;
    private final int wantedPort;
    private HttpServer http;
    private java.util.concurrent.ExecutorService workers;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final Updates updates = new Updates();

    HttpSide(TaxiServer server, int port) {
        this.server = server;
        this.wantedPort = port;
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
        http.createContext("/", this::serve);
        workers = java.util.concurrent.Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "taxi-server-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        http.start();
    }

    void stop() {
        if (http != null)
            http.stop(0);
        if (workers != null)
            workers.shutdownNow();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void store(String path, byte[] content) {
        stored.put(path, content);
    }

    private void serve(HttpExchange x) throws IOException {
        try {
            final String path = x.getRequestURI().getPath();
            final Map<String, List<String>> p = params(x);
            if (path.equals("/auth"))
                reply(x, 200, "text/plain; charset=utf-8", auth(x, p).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/files/upload") && x.getRequestMethod().equals("POST"))
                upload(x);
            else if (path.startsWith("/files/"))
                file(x, path.substring("/files/".length()));
            else if (path.startsWith("/phrases/") && path.endsWith(".wav"))
                reply(x, 200, "audio/wav", speak(unhex(path.substring(9, path.length() - 4))));
            else if (path.startsWith("/dispatcher/"))
                json(x, 200, dispatcher(path.substring("/dispatcher/".length()), p));
            else if (path.equals("/update") || path.startsWith("/update/"))
                updates.serve(x, path, p);
            else if (path.startsWith("/tiles/"))
                new Tiles(server.data).serve(x, path);
            else if (path.equals("/chat/index.html"))
                reply(x, 200, "text/html; charset=utf-8", chat(p).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/sendLogs")) {
                final String name = "logs/" + UUID.randomUUID();
                final byte[] body = x.getRequestBody().readAllBytes();
                store(name, body);
                server.event("logs received: /files/%s (%d bytes)", name, body.length);
                reply(x, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            }
            else
                reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            json(x, 400, map("error", f.getMessage()));
        } catch (RuntimeException e) {
            json(x, 400, map("error", String.valueOf(e.getMessage())));
        }
    }

    /** The support widget's page: the welcome and the user the app puts in its query (SupportView.makeUrl). */
    private static String chat(Map<String, List<String>> p) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(one(p, "tiledesk_widgetTitle"))
                + "</title></head><body><h1>" + html(one(p, "tiledesk_wellcomeTitle")) + "</h1><p>"
                + html(one(p, "tiledesk_wellcomeMsg")) + "</p><p>" + html(one(p, "tiledesk_userFullname")) + "</p></body></html>";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------- sign-in resolver and files ----------

    private String auth(HttpExchange x, Map<String, List<String>> p) {
        synchronized (server) {
            final Account a = server.data.find(one(p, "login"), one(p, "password"));
            if (a == null)
                return "ERROR:Wrong login or password";
            if (a.blocked != null)
                return "ERROR:" + a.blocked;
        }
        // the host the caller reached us by, so the TCP side is found the same way
        String host = x.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty())
            host = TaxiServer.host();
        else if (host.lastIndexOf(':') > host.lastIndexOf(']'))
            host = host.substring(0, host.lastIndexOf(':'));
        return host + ":" + server.getTcpPort();
    }

    private void upload(HttpExchange x) throws IOException {
        final byte[] body = x.getRequestBody().readAllBytes();
        final String type = x.getRequestHeaders().getFirst("Content-Type");
        byte[] content = body;
        if (type != null && type.contains("boundary=")) {
            final byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            final int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), indexOf(body, boundary, 0));
            if (start < 0)
                throw new IllegalArgumentException("no file part");
            final int end = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1))
                    .getBytes(StandardCharsets.ISO_8859_1), start + 4);
            content = Arrays.copyOfRange(body, start + 4, end < 0 ? body.length : end);
        }
        if (content.length == 0)
            throw new IllegalArgumentException("empty file");
        final String uuid = UUID.randomUUID().toString();
        store("uploads/" + uuid + ".jpg", content);
        server.event("file uploaded: %s (%d bytes)", uuid, content.length);
        json(x, 200, map("uuid", uuid, "url", "/files/uploads/" + uuid + ".jpg"));
    }

    /** GET /files/PATH of this side and of the Worker API's. */
    void file(HttpExchange x, String path) throws IOException {
        if (path.contains(".."))
            throw new IllegalArgumentException("bad path");
        byte[] content = stored.get(path);
        if (content == null && server.dataDir != null && Files.isRegularFile(server.dataDir.resolve("files").resolve(path)))
            content = Files.readAllBytes(server.dataDir.resolve("files").resolve(path));
        if (content == null)
            try (InputStream in = HttpSide.class.getResourceAsStream("/files/" + path)) {
                if (in != null)
                    content = in.readAllBytes();
            }
        if (content == null && path.endsWith(".png"))
            content = picture(path);
        if (content == null) {
            reply(x, 404, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        server.event("file sent: %s", path);
        reply(x, 200, type, content);
    }

    /** A 96x96 PNG: a disc in a colour taken from the path on a light ground. */
    static byte[] picture(String seed) throws IOException {
        final int size = 96, colour = seed.hashCode() | 0x404040;
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                final double dx = x - size / 2.0 + 0.5, dy = y - size / 2.0 + 0.5;
                final boolean in = dx * dx + dy * dy < size * size / 4.5;
                raw.write(in ? colour >> 16 & 0xFF : 0xEE);
                raw.write(in ? colour >> 8 & 0xFF : 0xEE);
                raw.write(in ? colour & 0xFF : 0xEE);
            }
        }
        final ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        final byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(content.length).array());
        out.write(t);
        out.write(content);
        final CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(content);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** 16 kHz mono WAV: for each letter a 70 ms tone whose pitch follows the letter, then a pause. */
    static byte[] speak(String word) {
        final int rate = 16000, tone = rate * 70 / 1000, gap = rate * 30 / 1000;
        final int[] letters = word.codePoints().toArray();
        final int samples = letters.length * (tone + gap) + rate / 10;
        final ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int letter : letters) {
            final double hz = 220 + (letter % 48) * 12;
            for (int i = 0; i < tone; i++) {
                final double fade = Math.min(1, Math.min(i, tone - i) / (rate * 0.005));
                b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 9000 * fade));
            }
            for (int i = 0; i < gap; i++)
                b.putShort((short) 0);
        }
        while (b.hasRemaining())
            b.putShort((short) 0);
        return b.array();
    }

    static String hex(String s) {
        final StringBuilder out = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8))
            out.append(String.format("%02x", c & 0xFF));
        return out.toString();
    }

    private static String unhex(String hex) {
        final byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(out, StandardCharsets.UTF_8);
    }

    // ---------- dispatcher ----------

    private Object dispatcher(String command, Map<String, List<String>> p) throws Fail {
        synchronized (server) {
            final Orders orders = server.orders;
            switch (command) {
                case "order": {
                    final Objects.Order.Builder b = Objects.Order.newBuilder();
                    Objects.AccountInfo.Builder client = null;
                    Account driver = null;
                    for (Map.Entry<String, List<String>> e : p.entrySet())
                        for (String v : e.getValue())
                            switch (e.getKey()) {
                                case "in": b.setTime((int) (Orders.now() + Long.parseLong(v))); break;
                                case "driver": driver = account(v); break;
                                case "client_balance":
                                case "client_credit":
                                    if (client == null)
                                        client = Objects.AccountInfo.newBuilder();
                                    if (e.getKey().equals("client_balance"))
                                        client.setBalance(Double.parseDouble(v));
                                    else
                                        client.setCredit(Double.parseDouble(v));
                                    break;
                                case "from":
                                case "to": {
                                    final Objects.Address known = server.data.address(v.trim());
                                    if (known != null && e.getKey().equals("from"))
                                        b.setFrom(known);
                                    else if (known != null)
                                        b.addTo(known);
                                    else
                                        Data.set(b, e.getKey(), v);
                                    break;
                                }
                                default: Data.set(b, e.getKey(), v);
                            }
                    if (!b.hasFrom())
                        throw new Fail(400, "an order needs from");
                    final Orders.Order o = orders.create(b, client);
                    if (driver != null)
                        orders.assign(o, driver);
                    else
                        orders.publish(o);
                    return map("order", o.id, "price", o.proto.getPrice(), "zone", o.proto.getZoneId());
                }
                case "assign": {
                    final Orders.Order o = orders.get(Integer.parseInt(one(p, "order")));
                    orders.assign(o, account(one(p, "driver")));
                    return map("order", o.id, "driver", o.driver);
                }
                case "cancel": {
                    final Orders.Order o = orders.get(Integer.parseInt(one(p, "order")));
                    orders.cancelByClient(o, one(p, "reason"));
                    return map("order", o.id, "outcome", o.outcome);
                }
                case "message": {
                    final String to = one(p, "driver");
                    final Collection<Account> drivers = to.isEmpty() ? server.data.accounts.values() : List.of(account(to));
                    for (Account a : drivers)
                        server.message(a, one(p, "title"), one(p, "text"));
                    return map("sent", drivers.size());
                }
                case "question": {
                    final Account a = account(one(p, "driver"));
                    if (!a.online())
                        throw new Fail(409, a.login + " is offline");
                    final List<String> answers = list(p, "answer");
                    if (answers.isEmpty())
                        throw new Fail(400, "a question needs answers");
                    final String order = one(p, "order");
                    final int id = server.question(a, one(p, "title"), one(p, "text"), answers,
                            number(p, "timeout"), number(p, "timeout_answer"),
                            order.isEmpty() ? null : orders.get(Integer.parseInt(order)));
                    return map("question", id);
                }
                case "approve": {
                    final Account a = account(one(p, "driver"));
                    final List<String> photos = list(p, "photo");
                    if (photos.isEmpty())
                        throw new Fail(400, "name the photos wanted");
                    server.approval(a, photos, one(p, "remain").isEmpty() ? 0 : number(p, "remain"));
                    return map("driver", a.login, "photos", photos.size());
                }
                case "goodbye": {
                    final Account a = account(one(p, "driver"));
                    final boolean online = a.online();
                    server.goodbye(a, one(p, "text").isEmpty() ? "The session was ended by the dispatcher" : one(p, "text"));
                    return map("driver", a.login, "was_online", online);
                }
                case "state":
                    return state();
                default:
                    return server.worker.dispatcher(command, p);
            }
        }
    }

    private Map<String, Object> state() {
        final List<Object> drivers = new ArrayList<>();
        for (Account a : server.data.accounts.values()) {
            final Orders.Order o = server.orders.active(a);
            drivers.add(map("login", a.login, "name", a.name(), "online", a.online(), "zone", a.zoneId,
                    "break", a.onBreak, "workday", a.workday == null ? "CREATE" : a.workday.getStatus().name(),
                    "balance", a.balance.getBalance(), "rides_today", a.rides, "earned_today", a.earned,
                    "order", o == null ? null : o.id,
                    "location", a.location == null ? null : List.of(a.location.getLatitude(), a.location.getLongitude()),
                    "approval", a.approval == null ? null : a.approval.wanted.values()));
        }
        final List<Object> orders = new ArrayList<>();
        for (Orders.Order o : server.orders.all.values())
            orders.add(map("id", o.id, "from", o.proto.getFrom().getName(), "price", o.price(),
                    "driver", o.driver, "state", o.state == null ? null : o.state.name(), "outcome", o.outcome,
                    "waiting", o.waiting, "markups", o.markups, "rating", o.clientRating,
                    "preliminary", o.preliminary(), "way_points", o.track.size()));
        final List<Object> questions = new ArrayList<>();
        for (TaxiServer.Question q : server.questions.values())
            questions.add(map("id", q.id, "driver", q.login, "title", q.title, "answer", q.answer));
        return map("drivers", drivers, "orders", orders, "questions", questions, "events", server.events());
    }

    private Account account(String login) throws Fail {
        final Account a = server.data.byLogin(login);
        if (a == null)
            throw new Fail(404, "no driver " + login);
        return a;
    }

    // ---------- plumbing ----------

    private static Map<String, List<String>> params(HttpExchange x) throws IOException {
        final Map<String, List<String>> p = new LinkedHashMap<>();
        parse(p, x.getRequestURI().getRawQuery());
        final String type = x.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parse(p, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return p;
    }

    private static void parse(Map<String, List<String>> p, String query) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String one(Map<String, List<String>> p, String key) {
        final List<String> v = p.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0).trim();
    }

    private static int number(Map<String, List<String>> p, String key) {
        final String v = one(p, key);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static List<String> list(Map<String, List<String>> p, String key) {
        final List<String> out = new ArrayList<>();
        for (String v : p.getOrDefault(key, List.of()))
            for (String s : v.split("\\|"))
                if (!s.trim().isEmpty())
                    out.add(s.trim());
        return out;
    }

    private static Map<String, Object> map(Object... kv) {
        final Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (in[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static void json(HttpExchange x, int code, Object value) throws IOException {
        final StringBuilder s = new StringBuilder();
        write(s, value);
        reply(x, code, "application/json; charset=utf-8", s.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(StringBuilder s, Object v) {
        if (v == null) {
            s.append("null");
        } else if (v instanceof Map) {
            s.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first)
                    s.append(',');
                first = false;
                write(s, String.valueOf(e.getKey()));
                s.append(':');
                write(s, e.getValue());
            }
            s.append('}');
        } else if (v instanceof Collection) {
            s.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first)
                    s.append(',');
                first = false;
                write(s, o);
            }
            s.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            s.append(v);
        } else {
            s.append('"');
            for (char c : v.toString().toCharArray())
                if (c == '"' || c == '\\')
                    s.append('\\').append(c);
                else if (c < 0x20)
                    s.append(String.format("\\u%04x", (int) c));
                else
                    s.append(c);
            s.append('"');
        }
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
