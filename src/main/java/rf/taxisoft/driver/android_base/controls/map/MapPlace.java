/*
 * Keeps the driver's current city, settled from a local cache of 0.05-degree squares and refreshed
 * from the server's city-detect endpoint. update() first applies any cached answer for the fix's
 * square. It then sends at most one request at a time, and only when the fix is over 3 km from the
 * last asked location or the last ask is over 30 minutes old. Each answer is stored under the
 * square of the fix it was asked about and becomes current. Listeners run only when the city key
 * changes, and the last key and name persist across restarts.
 */
package rf.taxisoft.driver.android_base.controls.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * The city the user is in, taken from the server.
 * <p>
 * The server is asked only when the location has moved far enough or the
 * last answer is old, and answers are cached by a rounded square.
 */
public final class MapPlace {

    /** A place is its city's id, or "other" outside any. */
    public static final class Place {
        public final String key;
        public final String name;
        public final long at;

        public Place(String key, String name, long at) {
            this.key = key;
            this.name = name;
            this.at = at;
        }

        public boolean other() {
            return "other".equals(key);
        }
    }

    /**
     * Distance in metres and age in milliseconds (30 minutes) beyond which a new fix triggers
     * another server request.
     */
    private static final float AGAIN_M = 3000f;
    private static final long AGAIN_MS = 30 * 60 * 1000L;

    private static MapPlace instance;

    public static synchronized MapPlace get(Context context) {
        if (instance == null) {
            instance = new MapPlace(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final List<Runnable> listeners = new ArrayList<>();
    private ShiftsApi api;

    private Place current;

    private Location askedAt;
    private long askedWhen;
    private boolean asking;

    private MapPlace(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("navigation", Context.MODE_PRIVATE);
        String key = prefs.getString("map.here.key", null);
        if (key != null) {
            current = new Place(key, prefs.getString("map.here.name", ""), 0L);
        }
    }

    public Place current() {
        return current;
    }

    public void addListener(Runnable listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Feed a location fix.  Settles the place from the cache immediately
     * and, when the fix has moved far enough or the last answer is old,
     * asks the server.
     */
    public void update(Location fix) {
        if (fix == null) {
            return;
        }

        // The cached answer is applied even when a request follows, so the place can change twice
        // for one fix.
        Place cached = cached(fix);
        if (cached != null) {
            set(cached);
        }

        boolean moved = askedAt == null || askedAt.distanceTo(fix) > AGAIN_M;
        boolean aged = SystemClock.elapsedRealtime() - askedWhen > AGAIN_MS;
        // Example: an ask 2 km away 10 minutes ago is neither moved nor aged, so nothing is sent;
        // a 4 km move or a 40-minute gap sends again, unless a request is still outstanding.
        if (asking || !moved && !aged) {
            return;
        }
        // Requests need the context to be the TaxiSoftApp and the shifts API to be available.
        // Otherwise only the cache is used, and askedAt stays unchanged so the next fix checks
        // again.
        if (!(context instanceof TaxiSoftApp)
                || !ShiftsApi.isAvailable(context)) {
            return;
        }

        // The flag and position are recorded before the request, so fixes arriving meanwhile
        // return early on asking.
        asking = true;
        askedAt = new Location(fix);
        askedWhen = SystemClock.elapsedRealtime();

        if (api == null) {
            api = new ShiftsApi((TaxiSoftApp) context);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("latitude", fix.getLatitude())
                    .put("longitude", fix.getLongitude())
                    .put("save", false);
        } catch (JSONException ignored) {
        }

        // Snapshot the location this answer is about.
        Location place = new Location(fix);

        api.request("POST", "/api/settings/city/detect", body,
                new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        asking = false;
                        // The city may sit at the top level or under data; a missing city or an id
                        // of 0 settles as "other" with an empty name.
                        JSONObject city = reply == null ? null
                                : reply.optJSONObject("detected_city");
                        if (city == null && reply != null
                                && reply.optJSONObject("data") != null) {
                            city = reply.optJSONObject("data")
                                    .optJSONObject("detected_city");
                        }
                        Place settled = city == null || city.optLong("id") == 0
                                ? new Place("other", "", 0L)
                                : new Place("city:" + city.optLong("id"),
                                city.optString("name"), 0L);
                        // Cached under the square of the fix that was asked about, not where the
                        // device is when the answer arrives.
                        remember(place, settled);
                        set(settled);
                    }

                    @Override
                    public void onError(String message) {
                        asking = false;
                        // Allow another attempt on the next fix.
                        askedWhen = 0L;
                    }
                });
    }

    private void set(Place place) {
        // Only a key change updates preferences and notifies; a new name for the same key is not
        // stored.
        if (current == null || !current.key.equals(place.key)) {
            current = place;
            prefs.edit()
                    .putString("map.here.key", place.key)
                    .putString("map.here.name", place.name).apply();
            // Iterates over a copy, so a listener may add or remove listeners while it runs.
            for (Runnable r : new ArrayList<>(listeners)) {
                r.run();
            }
        }
    }

    // ---- cache by rounded square (never cache individual positions) ----

    private static String square(Location at) {
        // Floors to a 1/20-degree grid. Example: 55.7558, 37.6173 gives map.sq.55.75_37.60.
        // Flooring rather than truncating sends -33.87 to -33.90, so each square has one key.
        double u = Math.floor(at.getLatitude() * 20) / 20;
        double v = Math.floor(at.getLongitude() * 20) / 20;
        return String.format(Locale.ROOT, "map.sq.%.2f_%.2f", u, v);
    }

    private void remember(Location at, Place place) {
        prefs.edit().putString(square(at), place.key + "\n" + place.name).apply();
    }

    private Place cached(Location at) {
        String v = prefs.getString(square(at), null);
        if (v == null) {
            return null;
        }
        // Splits at the first newline; a value without one is taken as a key with an empty name.
        int n = v.indexOf('\n');
        return n < 0 ? new Place(v, "", 0L)
                : new Place(v.substring(0, n), v.substring(n + 1), 0L);
    }
}
