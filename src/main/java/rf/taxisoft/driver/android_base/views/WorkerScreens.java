/*
 * Keeps screen display settings shared by the whole process: whether money amounts are masked and
 * which profile fields are hidden. The mask flag is read lazily from shared preferences and saved
 * there again. Both settings are also fetched from the server with a GET to /api/settings/screens
 * through load, and every fetched or returned object is applied by accept. Setters change local
 * state at once, notify listeners, then send a PATCH and restore the previous values if it fails.
 * Every change, including a rollback, runs all registered listeners.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.lk.ProfileRules;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

final class WorkerScreens {
    static final String PAGE = "page";
    static final String BALANCE = "balance";
    static final String EARNINGS = "earnings";
    static final String GOAL = "goal";
    static final String REPORTS = "reports";
    static final String BADGES = "badges";
    static final String DOCS = "docs";
    static final String VEHICLE = "vehicle";
    static final String SECURITY = "security";

    private static final String PREFS = "worker_screens";
    private static final String KEY_HIDE = "hide_amounts";
    /**
     * Run in registration order on each change.
     */
    private static final List<Runnable> listeners = new ArrayList<>();
    /**
     * Profile field names to hide; accept and setProfileHidden keep it free of duplicates, and
     * accept also drops empty names.
     */
    private static final List<String> hidden = new ArrayList<>();
    /**
     * Null until first read from preferences or set by the server; after that the cached value is
     * used without touching preferences.
     */
    private static Boolean hideAmounts;
    /**
     * True only while a GET is in flight, so concurrent load calls do nothing.
     */
    private static boolean loading;
    /**
     * Set by any accepted non-null screens object, including a PATCH response, which makes later
     * unforced load calls return early.
     */
    private static boolean loaded;

    private WorkerScreens() {
    }

    // Если слушатель уже есть, второй раз его не сохраняем.
    static void addListener(Runnable listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Defaults to false when nothing is stored yet.
     */
    static boolean hideAmounts(Context context) {
        if (hideAmounts == null) {
            hideAmounts = prefs(context).getBoolean(KEY_HIDE, false);
        }
        return hideAmounts;
    }

    /**
     * Returns a fixed three-dot mask when hiding is on, otherwise the value unchanged.
     */
    static String amount(Context context, String value) {
        return hideAmounts(context) ? "•••" : value;
    }

    static boolean isHidden(String field) {
        return hidden.contains(field);
    }

    // Наружу отдаем копию списка
    static List<String> hiddenProfile() {
        return new ArrayList<>(hidden);
    }

    /**
     * The hide flag changes only when its key is present, but the hidden list is always replaced,
     * so a missing profile clears it; for example {"hide_amounts":true} empties the list, and
     * ["phone","","phone"] becomes ["phone"].
     */
    static void accept(Context context, JSONObject screens) {
        if (screens == null) return;
        loaded = true;
        if (screens.has(KEY_HIDE)) {
            hideAmounts = screens.optBoolean(KEY_HIDE);
            prefs(context).edit().putBoolean(KEY_HIDE, hideAmounts).apply();
        }
        JSONObject profile = screens.optJSONObject("profile");
        hidden.clear();
        JSONArray value = profile == null ? null : profile.optJSONArray("hidden");
        for (int index = 0; value != null && index < value.length(); ++index) {
            String field = value.optString(index, "");
            if (!field.isEmpty() && !hidden.contains(field)) hidden.add(field);
        }
        notifyListeners();
    }

    static void load(TaxiSoftApp app, boolean force) {
        // On error loaded stays false, so the next call retries.
        if (loading || (loaded && !force) || !ShiftsApi.isAvailable(app)) return;
        loading = true;
        final ShiftsApi api = new ShiftsApi(app);
        api.request("GET", "/api/settings/screens", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                loading = false;
                api.close();
                // If no screens object is found, accept returns at once and loaded is not set.
                accept(app, screensOf(response));
            }

            @Override
            public void onError(String error) {
                loading = false;
                api.close();
            }
        });
    }

    // Настройки могут прийти внутри data или без обертки.
    static JSONObject screensOf(JSONObject response) {
        // When data exists but has no screens, null is returned without checking the top level.
        if (response == null) return null;
        JSONObject data = response.optJSONObject("data") != null
                ? response.optJSONObject("data") : response;
        return data.optJSONObject("screens");
    }

    static void setHideAmounts(TaxiSoftApp app, boolean value) {
        // Captured before overwriting so the rollback restores it; this may read preferences if
        // nothing is cached yet.
        boolean old = hideAmounts(app);
        hideAmounts = value;
        prefs(app).edit().putBoolean(KEY_HIDE, value).apply();
        notifyListeners();
        try {
            write(app, new JSONObject().put(KEY_HIDE, value), () -> {
                hideAmounts = old;
                prefs(app).edit().putBoolean(KEY_HIDE, old).apply();
                notifyListeners();
            });
        } catch (JSONException ignored) {
        }
    }

    static void setProfileHidden(TaxiSoftApp app, String field, boolean hide) {
        // Snapshot for rollback; the PATCH below sends the whole list, not only the changed field.
        List<String> old = new ArrayList<>(hidden);
        if (hide) {
            if (!hidden.contains(field)) hidden.add(field);
        } else hidden.remove(field);
        notifyListeners();
        try {
            JSONObject profile = new JSONObject().put("hidden", new JSONArray(hidden));
            write(app, new JSONObject().put("profile", profile), () -> {
                hidden.clear();
                hidden.addAll(old);
                notifyListeners();
            });
        } catch (JSONException ignored) {
        }
    }

    private static void write(TaxiSoftApp app, JSONObject screens, Runnable rollback)
            throws JSONException {
        // Without the API the local change is kept and never rolled back; the hidden list lives
        // only in memory.
        if (!ShiftsApi.isAvailable(app)) return;
        final ShiftsApi api = new ShiftsApi(app);
        api.request("PATCH", "/api/settings/screens",
                new JSONObject().put("screens", screens), new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                api.close();
                // The server's reply overwrites local state.
                accept(app, screensOf(response));
            }

            @Override
            public void onError(String error) {
                api.close();
                // Local state is restored before the toast, whose text comes from
                // ProfileRules.errorText with a fallback string.
                rollback.run();
                Toast.makeText(app, ProfileRules.errorText(error,
                        app.getString(R.string.rules_save_failed)), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void notifyListeners() {
        // Iterates a copy so a listener may add or remove listeners while being notified.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    private static SharedPreferences prefs(Context context) {
        // Mode 0 is private mode; the application context makes the file independent of the
        // caller's lifetime.
        return context.getApplicationContext().getSharedPreferences(PREFS, 0);
    }
}
