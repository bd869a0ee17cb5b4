package rf.taxisoft.driver.android_base.chats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * «Из чего соединяться»: driver_android_call и client_call — каждое sdk или own.
 * Значение снимается с сервера и хранится в SharedPreferences; если сохранённого
 * значения нет или прочитать его не удалось — own.
 */
public final class CallTransport {

    /**
     * This literal is the only stored value that reads as sdk; anything else, and a missing key,
     * reads as own.
     */
    public static final String SDK = "sdk";
    public static final String OWN = "own";
    public static final String CALLS = "driver_android_call";
    public static final String CLIENT = "client_call";

    private static final String TAG = "OGGOChats";
    private static final String PREFS = "transport_flags";

    /** Решение по звонкам водителя через orders. */
    static final String ORDERS_PATH = "/api/sozv/transport?capability=driver_android_call";
    /** Решение и policy звонка клиента через orders. */
    static final String CLIENT_PATH = "/api/sozv/transport?capability=client_call";

    /** Источники ответа — уходят в лог вместе со значением. */
    static final String FROM_ORDERS = "orders";
    /** Ответа нет, действует сохранённое значение. */
    static final String KEPT = "kept";
    static final String FROM_ROOM = "sozv-room";

    /** Сколько считается свежим последний запрос/ответ. */
    static final long TTL_MS = 60_000L;
    /** Сколько ждать ответа при обработке push. */
    static final long PUSH_WAIT_MS = 1000L;

    /**
     * Start time of the last driver request, or 0 if none has been made or the last one failed.
     * refresh throttles on this value.
     */
    private static volatile long askedAt;
    /**
     * Set only when a driver answer is stored, so sdkForPush trusts memory for 60 s after a
     * success.
     */
    private static volatile long answeredAt;
    /** Чей ответ в памяти — имя уйдёт в лог вместе со значением. */
    private static volatile String answeredFrom = KEPT;

    /**
     * A single thread, so the driver request and the client request that follows it never run at
     * the same time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock in ask(); it points only at the driver task, not at the client
     * task queued after it.
     */
    private static Future<?> inFlight;

    private CallTransport() {}

    /** Текущее сохранённое решение по capability — sdk или own. */
    public static String of(Context ctx, String capability) {
        try {
            return SDK.equals(prefs(ctx).getString(capability, null)) ? SDK : OWN;
        } catch (RuntimeException e) {
            Log.w(TAG, "transport " + capability + ": " + e);
            return OWN;
        }
    }

    public static boolean sdk(Context ctx) {
        return SDK.equals(of(ctx, CALLS));
    }

    public static boolean clientSdk(Context ctx) {
        return SDK.equals(of(ctx, CLIENT));
    }

    /**
     * Спросить сервер, но не чаще раза в TTL_MS. Полученное значение пишется
     * в SharedPreferences.
     */
    public static void refresh(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        // The throttle counts from the start of a request, so a slow request still blocks repeats
        // until 60 s after it began.
        if (askedAt > 0 && now - askedAt < TTL_MS) return;
        ask(ctx.getApplicationContext(), "screen");
    }

    /** Спросить сервер сейчас, без учёта TTL. */
    public static void refreshNow(Context ctx, String why) {
        ask(ctx.getApplicationContext(), why);
    }

    /**
     * Решение для входящего push: свежий ответ берётся из памяти, иначе сервер
     * спрашивается заново и ответ ждётся не дольше PUSH_WAIT_MS (на главном
     * потоке не ждём вовсе).
     */
    public static boolean sdkForPush(Context ctx) {
        Context app = ctx.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        if (answeredAt > 0 && now - answeredAt < TTL_MS) {
            Log.i(TAG, "transport " + CALLS + "=" + of(app, CALLS) + " source=" + answeredFrom
                    + " (push: answer " + (now - answeredAt) / 1000 + " s old)");
            return sdk(app);
        }
        Future<?> f = ask(app, "push");
        // С главного потока ждать нельзя.
        if (Looper.myLooper() == Looper.getMainLooper()) return sdk(app);
        try {
            // On timeout the request keeps running, and the push uses the value stored before it.
            f.get(PUSH_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log.i(TAG, "transport " + CALLS + "=" + of(app, CALLS) + " source=" + KEPT
                    + " (push: no answer in " + PUSH_WAIT_MS + " ms)");
        } catch (Exception e) {
            Log.i(TAG, "transport " + CALLS + "=" + of(app, CALLS) + " source=" + KEPT
                    + " (push: " + e.getClass().getSimpleName() + ")");
        }
        return sdk(app);
    }

    /** Один запрос на всех: пока предыдущий не закончен, возвращается он. */
    private static synchronized Future<?> ask(final Context app, final String why) {
        // A caller that joins a running request gets that request's result; its own why is never
        // logged.
        if (inFlight != null && !inFlight.isDone()) return inFlight;
        final long started = askedAt = SystemClock.elapsedRealtime();
        inFlight = IO.submit(() -> askAndKeep(app, why, started));
        return inFlight;
    }

    private static void askAndKeep(Context app, String why, long t0) {
        // This path leaves askedAt set, so refresh stays quiet for TTL_MS on unsupported devices.
        if (!Chats.isSupported(app)) return;
        String value = null;
        String source = null;
        String failure = null;
        try {
            value = transportOf(TripData.data(Chats.api(app).requestBlocking(
                    "GET", ORDERS_PATH, null)));
            if (value != null) source = FROM_ORDERS;
            else failure = FROM_ORDERS + ": no transport in the answer";
        } catch (Exception e) {
            failure = FROM_ORDERS + ": " + e.getMessage();
        }
        // The room server is asked only when orders gave no usable value, including when orders
        // threw.
        if (value == null) {
            value = askByRoom(app);
            if (value != null) source = FROM_ROOM;
        }
        long took = SystemClock.elapsedRealtime() - t0;
        if (value == null) {
            // Неудачу не кэшируем: следующий refresh спросит снова.
            askedAt = 0;
            Log.i(TAG, "transport " + CALLS + "=" + of(app, CALLS) + " source=" + KEPT
                    + " (" + why + ", " + took + " ms; " + failure + ")");
            return;
        }
        String kept = remember(app, CALLS, value);
        answeredFrom = source;
        // answeredFrom and answeredAt are written only after the value is stored, so a reader
        // never sees a fresh time with no stored value.
        answeredAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "transport " + CALLS + "=" + value + " source=" + source
                + " (" + why + ", " + took + " ms"
                + (kept.equals(value) ? "" : ", was " + kept) + ")");
        // Звонок клиента спрашивается отдельной задачей после решения водителя.
        IO.submit(() -> askClient(app, why));
    }

    private static void askClient(Context app, String why) {
        long t0 = SystemClock.elapsedRealtime();
        String value = null;
        String failure = null;
        try {
            JSONObject data = TripData.data(Chats.api(app).requestBlocking(
                    "GET", CLIENT_PATH, null));
            value = transportOf(data, CLIENT);
            // The policy is stored even when the answer has no transport. It is left untouched
            // only when the request throws.
            ClientCall.rememberPolicy(app, data);
            if (value == null) failure = "no transport in the answer";
        } catch (Exception e) {
            failure = e.getMessage();
        }
        long took = SystemClock.elapsedRealtime() - t0;
        // A client failure does not reset askedAt and has no room fallback.
        if (value == null) {
            Log.i(TAG, "transport " + CLIENT + "=" + of(app, CLIENT) + " source=" + KEPT
                    + " (" + why + ", " + took + " ms; " + failure + ")");
            return;
        }
        String kept = remember(app, CLIENT, value);
        Log.i(TAG, "transport " + CLIENT + "=" + value + " source=" + FROM_ORDERS
                + " (" + why + ", " + took + " ms"
                + (kept.equals(value) ? "" : ", was " + kept) + ")");
    }

    /**
     * Достать решение из ответа orders.
     *
     * Поле «transport» может быть строкой или объектом по capability; без него
     * берётся «mode». Пусто → null, sdk → sdk, любое другое значение → own.
     */
    static String transportOf(JSONObject data) {
        return transportOf(data, CALLS);
    }

    /**
     * For the driver capability: {"transport":{"driver_android_call":"sdk"}} gives sdk,
     * {"transport":"SDK"} gives own because the match is case-sensitive, and {"mode":"  "} gives
     * null. A transport object without the capability gives null and does not fall back to mode.
     */
    static String transportOf(JSONObject data, String capability) {
        if (data == null) return null;
        Object t = data.opt("transport");
        String value;
        if (t instanceof JSONObject)
            value = ((JSONObject) t).optString(capability, "");
        else if (t instanceof String)
            value = (String) t;
        else
            value = data.optString("mode", "");
        value = value.trim();
        if (value.isEmpty()) return null;
        if (SDK.equals(value)) return SDK;
        return OWN;
    }

    /**
     * Резерв, если orders не ответил: transport спрашивается у сервера комнаты
     * по ключу участника одной из последних комнат.
     */
    private static String askByRoom(Context ctx) {
        String tenant = ctx.getString(R.string.sozv_tenant).trim();
        // An empty tenant string in resources turns the room fallback off.
        if (tenant.isEmpty()) return null;
        try {
            JSONObject response = Chats.api(ctx).requestBlocking(
                    "GET", "/api/sozv/rooms?limit=20", null);
            JSONObject data = TripData.data(response);
            SozvRoomLink link = roomFor(data.optJSONArray("items"));
            if (link == null) return null;
            return ask(link, tenant);
        } catch (Exception e) {
            return null;
        }
    }

    /** Первая незавершённая комната; если таких нет — первая из завершённых. */
    static SozvRoomLink roomFor(JSONArray items) {
        if (items == null) return null;
        SozvRoomLink ended = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            SozvRoomLink link = SozvRoomLink.parse(
                    item.optString("room_url"), item.optString("room_token"));
            // Entries whose URL or token does not parse are skipped, whatever their status.
            if (link == null) continue;
            String status = item.optString("status").toLowerCase(Locale.ROOT);
            // A status counts as closed when it is a substring of CLOSED, so "end" also counts as
            // closed. An empty status counts as open.
            if (status.isEmpty() || !CLOSED.contains(status)) return link;
            if (ended == null) ended = link;
        }
        return ended;
    }

    private static final String CLOSED = "ended closed expired cancelled";

    /** GET transport у сервера комнаты с ключом участника. */
    private static String ask(SozvRoomLink link, String tenant) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(link.origin + "/api/v1/tenants/"
                    + URLEncoder.encode(tenant, "UTF-8") + "/transport?capability=driver_android_call");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Sozv-Participant", link.participantToken);
            // Any reply other than 200 gives null, so the stored value is kept.
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
                // modeOf never returns null, so any 200 reply is stored, and an unreadable body is
                // stored as own.
                return modeOf(baos.toString("UTF-8"), CALLS);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Достать решение из ответа сервера комнаты: «mode», если ответ назван той же
     * capability, иначе «transport.<capability>». Только sdk даёт sdk, всё
     * остальное (в том числе неразборчивый ответ) — own.
     */
    static String modeOf(String responseBody, String capability) {
        try {
            JSONObject data = new JSONObject(responseBody);
            String value = data.optString("mode", "");
            // The capability field defaults to the one asked for. With capability
            // driver_android_call, the body {"capability":"client_call","mode":"sdk"} falls back
            // to transport.driver_android_call.
            if (value.isEmpty() || !capability.equals(
                    data.optString("capability", capability))) {
                JSONObject transport = data.optJSONObject("transport");
                value = transport != null ? transport.optString(capability, "") : "";
            }
            if (SDK.equals(value)) return SDK;
        } catch (Exception e) {
            // не JSON — это не sdk
        }
        return OWN;
    }

    /**
     * Записать решение. Возвращает предыдущее — чтобы смена значения была
     * видна в логе.
     */
    static String remember(Context ctx, String capability, String value) {
        String chosen = SDK.equals(value) ? SDK : OWN;
        SharedPreferences prefs = prefs(ctx);
        // A missing previous value reads as own, so the first write of own logs no change.
        String previous = SDK.equals(prefs.getString(capability, OWN)) ? SDK : OWN;
        prefs.edit().putString(capability, chosen)
                .putLong(capability + ".at", System.currentTimeMillis()).apply();
        return previous;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
