/*
 * Keeps the driver's call channel selection in step with the server: refresh fetches it with GET,
 * set sends a PATCH with the toggled list, and connect posts to the sub-path and hands the
 * unwrapped reply to its caller. Successful GET and PATCH replies go through accept, which parses
 * them, caches the State in memory, writes the channel names to preferences as a comma-joined
 * string and runs the registered listeners. Static fields hold the cache, the last PATCH error, an
 * in-flight flag for refresh and an unavailable flag, all shared by every caller. state reads the
 * memory cache first and falls back to preferences.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Server-side call channel settings for the driver. This client keeps the
 * latest state in memory and in preferences and notifies listeners on change.
 */
public final class CallChannels {

    public static final String PATH = "/api/settings/call-channels";
    public static final String CONNECT_PATH = PATH + "/sozvon-connect";
    public static final String DRIVER_APP = "driver_app";
    public static final String SOZVON = "sozvon";

    private static final String PREFS = "call_channels";
    private static final String KEY = "channels";

    /**
     * Listeners run after each accepted reply and when the server reports the provider
     * requirement; addListener skips duplicates, so a listener runs once per change.
     */
    private static final List<Runnable> listeners = new ArrayList<>();
    private static State cached;
    private static String error;
    /**
     * Set while a GET is in flight so repeated refresh calls start no second request.
     */
    private static boolean loading;
    /**
     * Set by a WORKER_PROVIDER_REQUIRED error and cleared again only by accept.
     */
    private static boolean unavailable;

    private CallChannels() {}

    /** Cached list; null when nothing has been loaded or saved yet. */
    public static State state(Context c) {
        if (cached != null) return cached;
        String saved = prefs(c).getString(KEY, null);
        if (saved == null) return null;
        // A state rebuilt from preferences carries no connected, callHere or company values, since
        // only channel names are stored.
        State state = new State();
        // Unknown names in the saved string are dropped, and an empty result falls back to
        // driver_app, the same rule parse applies, so this state always has at least one channel.
        for (String chan : saved.split(",")) {
            if (isChannel(chan)) state.channels.add(chan);
        }
        if (state.channels.isEmpty()) state.channels.add(DRIVER_APP);
        return state;
    }

    public static boolean unavailable(Context c) {
        // Also true when ShiftsApi reports itself unavailable for this context, even if no server
        // error set the flag.
        return unavailable || !ShiftsApi.isAvailable(c);
    }

    public static String lastError() {
        return error;
    }

    public static void addListener(Runnable listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void changed() {
        // Iterates over a copy so a listener may add or remove listeners, such as a sheet
        // unregistering itself, without disturbing the loop.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    public static void refresh(final TaxiSoftApp app) {
        // A refresh asked for while one is in flight is dropped, not queued.
        if (loading || !ShiftsApi.isAvailable(app)) return;
        loading = true;
        final ShiftsApi api = new ShiftsApi(app);
        api.request("GET", PATH, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                api.close();
                loading = false;
                accept(app, body);
            }

            @Override public void onError(String message) {
                api.close();
                loading = false;
                // Only this error prefix marks the feature unavailable; other GET errors leave the
                // state and lastError untouched and notify nobody.
                if (message != null && message.startsWith("WORKER_PROVIDER_REQUIRED")) {
                    unavailable = true;
                    changed();
                }
            }
        });
    }

    public static void set(final TaxiSoftApp app, String channel,
                           boolean enabled, final Callback callback) {
        State current = state(app);
        // With no known state, toggled treats driver_app as on, matching what the sheet shows
        // before the first load.
        List<String> next = toggled(current == null ? null : current.channels,
                channel, enabled);
        // Example: current [sozvon] and turning sozvon off gives an empty list, so no request is
        // sent and the callback gets the need-one message at once.
        if (next.isEmpty()) {
            callback.onDone(app.getString(R.string.call_channels_need_one));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("channels", new JSONArray(next));
        } catch (JSONException e) {
            return;
        }

        final ShiftsApi api = new ShiftsApi(app);
        api.request("PATCH", PATH, body, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                api.close();
                // A success clears the stored error; accept runs before the callback, so listeners
                // and the caller both see the new state.
                error = null;
                accept(app, body);
                callback.onDone(null);
            }

            @Override public void onError(String message) {
                api.close();
                error = message;
                // The server's own need-one rejection maps to the same local message as the check
                // above.
                if (message != null && message.startsWith(
                        "DRIVER_CALL_CHANNEL_REQUIRED")) {
                    callback.onDone(app.getString(R.string.call_channels_need_one));
                } else {
                    callback.onDone(readable(app, message));
                }
            }
        });
    }

    public static void connect(final TaxiSoftApp app,
                               final ShiftsApi.Callback callback) {
        final ShiftsApi api = new ShiftsApi(app);
        api.request("POST", CONNECT_PATH, new JSONObject(), new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                api.close();
                // The caller receives data(body), so an enveloped reply arrives as its inner data
                // object.
                callback.onSuccess(data(body));
            }

            @Override public void onError(String message) {
                api.close();
                callback.onError(readable(app, message));
            }
        });
    }

    /**
     * Strips a leading upper-case code from server errors: "DRIVER_CALL_CHANNEL_REQUIRED: Choose
     * one" gives "Choose one", while "Timeout: retry", whose prefix has lower-case letters, or a
     * message with no ": " comes back unchanged; null or empty gives the generic failure string.
     */
    static String readable(Context c, String message) {
        if (message == null || message.isEmpty()) {
            return c.getString(R.string.call_channels_failed);
        }
        int colon = message.indexOf(": ");
        String code = colon > 0 ? message.substring(0, colon) : "";
        if (!code.matches("[A-Z_]+")) return message;
        return message.substring(colon + 2);
    }

    private static void accept(Context c, JSONObject body) {
        cached = parse(body);
        unavailable = false;
        // Only channel names reach preferences; connection and company details live in memory
        // only.
        prefs(c).edit().putString(KEY, join(cached.channels)).apply();
        changed();
    }

    /** Accepts both a `data` envelope and a bare body. */
    static JSONObject data(JSONObject body) {
        // Example: {"data":{"channels":["sozvon"]}} yields the inner object, but a body with its
        // own channels key is used as is even when it also has data; null yields an empty object,
        // so parse never sees null.
        JSONObject envelope = body == null ? null : body.optJSONObject("data");
        return envelope != null && !body.has("channels") ? envelope
                : body == null ? new JSONObject() : body;
    }

    static State parse(JSONObject body) {
        JSONObject data = data(body);
        State state = new State();
        JSONArray channels = data.optJSONArray("channels");
        // Duplicates and unknown names are skipped, and an empty or missing array falls back to
        // driver_app alone.
        for (int i = 0; channels != null && i < channels.length(); i++) {
            String channel = channels.optString(i, "");
            if (isChannel(channel) && !state.channels.contains(channel)) {
                state.channels.add(channel);
            }
        }
        if (state.channels.isEmpty()) state.channels.add(DRIVER_APP);

        JSONObject sozvon = data.optJSONObject("sozvon");
        if (sozvon != null) {
            Object connected = sozvon.opt("connected");
            // Values of the wrong JSON type leave connected and callHere null, which the sheet
            // reads as unknown.
            if (connected instanceof Boolean) state.connected = (Boolean) connected;
            Object callHere = sozvon.opt("call_here");
            if (callHere instanceof Number) state.callHere = ((Number) callHere).intValue();
        }
        JSONObject company = data.optJSONObject("company");
        if (company != null) {
            String name = company.optString("name", "").trim();
            // optString turns a JSON null into the text "null", so that text is treated as absent
            // and company stays empty.
            if (!"null".equals(name)) state.company = name;
        }
        return state;
    }

    /** When the selected channels are unknown, only the app is treated as enabled. */
    static List<String> toggled(List<String> current, String channel, boolean enabled) {
        List<String> result = new ArrayList<>();
        for (String known : new String[]{DRIVER_APP, SOZVON}) {
            boolean active = current == null ? DRIVER_APP.equals(known)
                    : current.contains(known);
            if (known.equals(channel)) active = enabled;
            if (active) result.add(known);
        }
        return result;
    }

    /**
     * True when sozvon is selected and connected but the server reports call_here as 0; the sheet
     * then shows the no-device warning.
     */
    static boolean noDevice(State state) {
        return state != null && state.has(SOZVON) && Boolean.TRUE.equals(state.connected)
                && state.callHere != null && state.callHere == 0;
    }

    /**
     * Lists sozvon before the app, joined with a middle dot; empty when nothing is known yet.
     */
    public static String summary(Context c) {
        State state = state(c);
        if (state == null) return "";
        List<String> parts = new ArrayList<>();
        if (state.has(SOZVON)) parts.add(c.getString(R.string.call_channels_sozvon));
        if (state.has(DRIVER_APP)) parts.add(c.getString(R.string.call_channels_driver_app_short));
        return TextUtils.join(" · ", parts);
    }

    private static boolean isChannel(String channel) {
        return DRIVER_APP.equals(channel) || SOZVON.equals(channel);
    }

    private static String join(List<String> channels) {
        StringBuilder out = new StringBuilder();
        for (String channel : channels) {
            if (out.length() > 0) out.append(',');
            out.append(channel);
        }
        return out.toString();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public interface Callback {
        void onDone(String error);
    }

    public static final class State {
        public final List<String> channels = new ArrayList<>();
        public Boolean connected;
        public Integer callHere;
        public String company = "";

        public boolean has(String channel) {
            return channels.contains(channel);
        }
    }
}
