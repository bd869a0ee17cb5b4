package rf.taxisoft.driver.android_base.controls.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;

/**
 * The map providers offered and what the driver chose to open, per place.
 */
public final class MapProviders {

    public static final String OSM = "osm";
    public static final String YANDEX = "yandex";
    public static final String DGIS = "2gis";
    public static final String GOOGLE = "google";
    public static final String OTHER = "other";

    /**
     * Shared with MapPlace, whose keys also start with "map.". A per-place key looks like
     * "map.place.city:42".
     */
    private static final String PREFS = "navigation";
    private static final String AUTO = "map.auto";
    private static final String PLACE = "map.place.";
    private static final String PLACES = "map.places";

    private MapProviders() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The providers listed in the build's map_providers resource, in order.
     */
    public static List<String> offered(Context context) {
        List<String> out = new ArrayList<>();
        // Comma separated, with spaces and blanks dropped; " osm, google ,," gives osm, google.
        for (String v : context.getString(R.string.map_providers).split(",")) {
            if (!v.trim().isEmpty()) {
                out.add(v.trim());
            }
        }
        if (out.isEmpty()) {
            // Nothing configured; fall back to Google.
            out.add(GOOGLE);
        }
        return out;
    }

    /**
     * Anything unknown, including "other", gets the Google title.
     */
    public static int title(String provider) {
        if (OSM.equals(provider)) {
            return R.string.map_osm;
        }
        if (YANDEX.equals(provider)) {
            return R.string.map_yandex;
        }
        if (DGIS.equals(provider)) {
            return R.string.map_2gis;
        }
        return R.string.map_google;
    }

    /** The surfaces that are MapLibre instances under the hood. */
    public static boolean mapLibre(String provider) {
        return OSM.equals(provider) || YANDEX.equals(provider);
    }

    /**
     * Whether the phone can draw this surface: Google needs Play Services,
     * OSM needs Android 6; every other provider is not ready.
     */
    public static boolean ready(Context context, String provider) {
        if (GOOGLE.equals(provider)) {
            try {
                return GoogleApiAvailability
                        .getInstance()
                        .isGooglePlayServicesAvailable(context)
                        == com.google.android.gms.common.ConnectionResult.SUCCESS;
            } catch (RuntimeException e) {
                // If the check itself throws, Google counts as ready.
                return true;
            }
        }
        if (OSM.equals(provider)) {
            // API 23 is Android 6.0.
            return Build.VERSION.SDK_INT >= 23;
        }
        return false;
    }

    // ---- reading -------------------------------------------------------

    public static boolean byPlace(Context context) {
        return prefs(context).getBoolean(AUTO, true);
    }

    public static void setByPlace(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(AUTO, enabled).apply();
    }

    /**
     * What the driver chose for this place, else the choice for "other",
     * else the first offered provider.
     */
    public static String chosen(Context context, String place) {
        SharedPreferences prefs = prefs(context);
        // A null place skips the direct lookup and falls back to the "other" choice, then the
        // first offered provider.
        String picked = place == null ? null : prefs.getString(PLACE + place, null);
        if (picked == null) {
            picked = prefs.getString(PLACE + OTHER, null);
        }
        if (picked == null) {
            return offered(context).get(0);
        }
        return picked;
    }

    /** What to open for the place we are in now. */
    public static String current(Context context) {
        // With by-place off, or no place known yet, the choice stored for "other" is used.
        MapPlace.Place here = byPlace(context) ? MapPlace.get(context).current() : null;
        String choice = chosen(context, byPlace(context) && here != null ? here.key : OTHER);
        if (ready(context, choice)) {
            return choice;
        }
        // The choice cannot be drawn; take the first offered provider that can.
        for (String offered : offered(context)) {
            if (ready(context, offered)) {
                return offered;
            }
        }
        // Returned even when Google is not ready, so the result is never null.
        return GOOGLE;
    }

    public static boolean online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- writing -------------------------------------------------------

    /**
     * Remember a provider for this place; a known place is also moved to
     * the front of the stored place list.
     */
    public static void choose(Context context, MapPlace.Place place, String provider) {
        // A null place is stored under "other" and leaves the place list untouched.
        String key = place == null ? OTHER : place.key;
        SharedPreferences.Editor edit = prefs(context).edit()
                .putString(PLACE + key, provider);
        if (place != null) {
            List<MapPlace.Place> all = places(context);
            JSONArray out = new JSONArray();
            try {
                // The chosen place goes first with the current time. Others keep their time, and
                // an older entry with the same key is dropped.
                out.put(new JSONObject().put("key", place.key)
                        .put("name", place.name)
                        .put("at", System.currentTimeMillis()));
                for (MapPlace.Place kept : all) {
                    if (!kept.key.equals(place.key)) {
                        out.put(new JSONObject()
                                .put("key", kept.key).put("name", kept.name)
                                .put("at", kept.at));
                    }
                }
            } catch (JSONException ignored) {
            }
            edit.putString(PLACES, out.toString());
        }
        edit.apply();
    }

    /** Places the driver has chosen for, most recent first. */
    public static List<MapPlace.Place> places(Context context) {
        List<MapPlace.Place> out = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(
                    prefs(context).getString(PLACES, "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject v = all.getJSONObject(i);
                out.add(new MapPlace.Place(v.getString("key"),
                        v.optString("name"), v.optLong("at")));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }
}
