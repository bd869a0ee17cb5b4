package rf.taxisoft.driver.android_base.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lansania.navigation.NavCoordinate;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

/** Where the turns go: the built-in navigator or one of the map apps. */
public final class NavigatorChoice {
    /** SharedPreferences key of the chosen app. */
    public static final String KEY_APP = "oggo.worker.navigation_app";
    /** Built-in voice muted flag. */
    static final String KEY_MUTED = "muted";
    static final String KEY_SCREEN_ON = "oggo.worker.navigation_keep_screen_on";
    /** Whether to start a route together with the order. */
    static final String KEY_START_WITH_RIDE = "oggo.worker.navigation_start_with_ride";
    /** Which voice to use, per language: KEY_VOICE + "en". */
    static final String KEY_VOICE = "oggo.worker.navigation_voice_";
    /**
     * Every key of this class lives in this one file, opened through the application context so
     * all callers read and write the same preferences.
     */
    private static final String PREFERENCES = "navigation";

    /**
     * These ids are what KEY_APP stores; renaming one turns a stored choice into BLACKCOACH
     * through normalize().
     */
    public static final String BLACKCOACH = "blackcoach";
    public static final String WRUM = "wrum";
    public static final String YANDEX_NAVI = "yandex-navi";
    public static final String DGIS = "2gis";
    public static final String YANDEX = "yandex-maps";
    public static final String GOOGLE = "google-maps";
    public static final String WAZE = "waze";
    public static final String ASK = "ask";

    /** One choice; the title lives in resources. */
    public static final class App {
        public final String id;
        public final int titleRes;
        /** The installed-app check; null means always installed. */
        public final String packageName;
        public final int color;

        App(String id, int titleRes, String packageName, int color) {
            this.id = id;
            this.titleRes = titleRes;
            this.packageName = packageName;
            this.color = color;
        }

        public String title(Context context) {
            // The built-in navigator always shows the brand name.
            return context.getString(BLACKCOACH.equals(id) ? R.string.brand_name : titleRes);
        }

        /** Empty for all but the built-in navigator. */
        public String hint(Context context) {
            return BLACKCOACH.equals(id) ? context.getString(R.string.nav_builtin_hint) : "";
        }
    }

    /** The built-in navigator is first, ASK is last, external between. */
    public static final App[] APPS = {
            new App(BLACKCOACH, R.string.brand_name, null, 0),
            new App(WRUM, R.string.nav_app_wrum, "app.wrum", 0xFF11152B),
            new App(YANDEX_NAVI, R.string.nav_app_yandex_navi, "ru.yandex.yandexnavi", 0xFFFF5226),
            new App(DGIS, R.string.nav_app_2gis, "ru.dublgis.dgismobile", 0xFF29B24A),
            new App(YANDEX, R.string.nav_app_yandex_maps, "ru.yandex.yandexmaps", 0xFFE30613),
            new App(GOOGLE, R.string.nav_app_google, "com.google.android.apps.maps", 0xFF4285F4),
            new App(WAZE, R.string.nav_app_waze, "com.waze", 0xFF33CCFF),
            new App(ASK, R.string.nav_ask, null, 0xFF3A3A40),
    };

    private static App find(String id) {
        for (App app : APPS) {
            if (app.id.equals(id)) return app;
        }
        return null;
    }

    /** The offered apps: the built-in navigator, the external ones from nav_external_apps, then ASK. */
    public static List<App> apps(Context context) {
        List<App> out = new ArrayList<>();
        // APPS[0] must stay the built-in navigator; app() also falls back to it.
        out.add(APPS[0]);
        // The resource is a comma-separated id list, trimmed per entry. Unknown ids are dropped,
        // and BLACKCOACH and ASK are skipped so they stay first and last. "waze, 2gis,foo" gives
        // [blackcoach, waze, 2gis, ask]. An id listed twice is offered twice.
        for (String id : context.getString(R.string.nav_external_apps).split(",")) {
            App app = find(id.trim());
            if (app != null && !BLACKCOACH.equals(app.id) && !ASK.equals(app.id)) out.add(app);
        }
        out.add(app(ASK));
        return out;
    }

    private NavigatorChoice() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String selected(Context context) {
        // Nothing stored means the built-in navigator; ids unknown to APPS are mapped to it by
        // normalize().
        String id = normalize(prefs(context).getString(KEY_APP, BLACKCOACH));
        // An option that is no longer offered falls back to the built-in navigator.
        for (App app : apps(context)) {
            if (app.id.equals(id)) return id;
        }
        return BLACKCOACH;
    }

    public static void select(Context context, String id) {
        // A null or unknown id is stored as BLACKCOACH.
        prefs(context).edit().putString(KEY_APP, normalize(id)).apply();
    }

    /**
     * This checks against every APPS entry, not the offered list; selected() does the offered
     * check.
     */
    static String normalize(String id) {
        if (id == null) return BLACKCOACH;
        for (App app : APPS) {
            if (app.id.equals(id)) return id;
        }
        return BLACKCOACH;
    }

    public static App app(String id) {
        App selected = find(id);
        return selected != null ? selected : APPS[0];
    }

    /** On if the switch was never touched. */
    public static boolean voice(Context context) {
        return !prefs(context).getBoolean(KEY_MUTED, false);
    }

    /** Mutes or unmutes through TripNavigation. */
    public static void setVoice(Context context, boolean on) {
        TripNavigation.get(context).setMuted(!on);
    }

    /** The voice chosen for the language, or null if none was picked. */
    public static String voiceId(Context context, String language) {
        // voiceId, voiceLabel and pickVoice must build the same key; the label sits under that key
        // plus ".label".
        return prefs(context).getString(KEY_VOICE + NavigationVoiceStore.baseLanguage(language), null);
    }

    /** The shown name of the voice chosen for the language, or null. */
    public static String voiceLabel(Context context, String language) {
        return prefs(context).getString(KEY_VOICE + NavigationVoiceStore.baseLanguage(language) + ".label", null);
    }

    /** Stores the chosen voice with its label and tells the running navigation. */
    public static void pickVoice(Context context, String language, String id, String label) {
        String key = KEY_VOICE + NavigationVoiceStore.baseLanguage(language);
        // Id and label go in one edit so they are committed together.
        prefs(context).edit().putString(key, id).putString(key + ".label", label).apply();
        // apply() updates the in-memory preferences at once, so a voiceId() read after this sees
        // the new id.
        TripNavigation.get(context).voiceChanged();
    }

    /** Whether to start a route together with the order; on by default. */
    public static boolean startWithRide(Context context) {
        return prefs(context).getBoolean(KEY_START_WITH_RIDE, true);
    }

    public static void setStartWithRide(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_START_WITH_RIDE, on).apply();
    }

    /** Off by default. */
    public static boolean keepScreenOn(Context context) {
        return prefs(context).getBoolean(KEY_SCREEN_ON, false);
    }

    public static void setKeepScreenOn(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_SCREEN_ON, on).apply();
    }

    public static boolean isInstalled(Context context, App app) {
        // Null package means the built-in navigator or ASK.
        if (app.packageName == null) return true;
        try {
            context.getPackageManager().getPackageInfo(app.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /** Comma-separated titles of the offered external apps. */
    public static String externalList(Context context) {
        StringBuilder out = new StringBuilder();
        for (App app : apps(context)) {
            if (BLACKCOACH.equals(app.id) || ASK.equals(app.id)) continue;
            if (out.length() > 0) out.append(", ");
            out.append(app.title(context));
        }
        return out.toString();
    }

    /** Whether the built-in navigator is selected. */
    public static boolean isBuiltIn(Context context) {
        return BLACKCOACH.equals(selected(context));
    }

    public static String summary(Context context) {
        String id = selected(context);
        if (BLACKCOACH.equals(id)) {
            return context.getString(R.string.nav_summary_builtin, context.getString(R.string.brand_name));
        }
        return app(id).title(context);
    }

    /**
     * Starts a route together with the order, if the setting allows it.
     */
    public static void startWithRide(Context context, NavCoordinate destination, Runnable launchBuiltin) {
        if (!startWithRide(context)) return;
        lead(context, destination, launchBuiltin);
    }

    /**
     * Leads to the destination with the selected navigator; the built-in one is started by launchBuiltin.
     */
    public static void lead(Context context, NavCoordinate destination, Runnable launchBuiltin) {
        // A null destination does nothing, even for the built-in navigator.
        if (destination == null) return;
        String id = selected(context);
        if (BLACKCOACH.equals(id)) {
            // launchBuiltin must be non-null whenever the built-in navigator can be selected.
            launchBuiltin.run();
            return;
        }
        if (ASK.equals(id)) {
            ask(context, destination, launchBuiltin);
            return;
        }
        open(context, app(id), destination);
    }

    /** Opens the selected external app, or asks when none is selected. */
    public static void openExternal(Context context, NavCoordinate destination) {
        if (destination == null) return;
        String id = selected(context);
        // openExternal never starts the built-in navigator: it asks with a null launcher, which
        // hides that entry.
        if (BLACKCOACH.equals(id) || ASK.equals(id)) {
            ask(context, destination, null);
            return;
        }
        open(context, app(id), destination);
    }

    /**
     * Lets the driver pick one of the offered apps; apps that are not installed open in the browser.
     * The built-in navigator is offered only when it can be launched.
     */
    private static void ask(Context context, NavCoordinate destination, Runnable launchBuiltin) {
        // Without an Activity no dialog can be shown, so Google Maps opens right away.
        Activity host = activity(context);
        if (host == null) {
            open(context, app(GOOGLE), destination);
            return;
        }
        List<App> apps = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (App app : apps(context)) {
            if (ASK.equals(app.id)) continue;
            // The built-in entry is left out when there is nothing to launch it with, so the
            // dialog's launchBuiltin.run() only runs with a non-null Runnable.
            if (BLACKCOACH.equals(app.id) && launchBuiltin == null) continue;
            apps.add(app);
            // A not-installed app is still offered; open() falls back to webUri for it.
            labels.add(app.title(context) + (isInstalled(context, app) ? "" : context.getString(R.string.nav_in_browser)));
        }
        new AlertDialog.Builder(host, Ui.alertTheme())
                .setTitle(R.string.nav_choose_title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // which indexes apps, so apps and labels must be filled in step.
                    App chosen = apps.get(which);
                    if (BLACKCOACH.equals(chosen.id)) {
                        launchBuiltin.run();
                        return;
                    }
                    open(context, chosen, destination);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static String appUri(String id, double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; 55.75, 37.62
        // becomes "55.750000,37.620000".
        String point = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        if (WRUM.equals(id)) {
            try {
                // The route is a query value itself, so it is URL-encoded:
                // "/drive?to=55.750000,37.620000" becomes "%2Fdrive%3Fto%3D55.750000%2C37.620000".
                return "wrum://open?route=" + URLEncoder.encode("/drive?to=" + point, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
                return "wrum://open?route=%2Fdrive";
            }
        }
        if (WAZE.equals(id)) return "waze://?ll=" + point + "&navigate=yes";
        if (YANDEX.equals(id)) return "yandexmaps://maps.yandex.ru/?rtext=~" + point + "&rtt=auto";
        if (YANDEX_NAVI.equals(id)) {
            return String.format(Locale.US, "yandexnavi://build_route_on_map?lat_to=%.6f&lon_to=%.6f",
                    latitude, longitude);
        }
        if (DGIS.equals(id)) {
            // 2GIS takes longitude first, unlike the other apps.
            return String.format(Locale.US, "dgis://2gis.ru/routeSearch/rsType/car/to/%.6f,%.6f", longitude, latitude);
        }
        // Any id not matched above, GOOGLE included, gets the Google navigation URI.
        return "google.navigation:q=" + point + "&mode=d";
    }

    /** Browser fallback when the app cannot be opened. */
    static String webUri(String id, double latitude, double longitude) {
        String point = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        if (WRUM.equals(id)) return "https://wrum.app/drive?to=" + point;
        if (WAZE.equals(id)) return "https://waze.com/ul?ll=" + point + "&navigate=yes";
        if (YANDEX.equals(id) || YANDEX_NAVI.equals(id)) {
            return "https://yandex.com/maps/?rtext=~" + point + "&rtt=auto";
        }
        if (DGIS.equals(id)) {
            return String.format(Locale.US, "https://2gis.ru/routeSearch/rsType/car/to/%.6f,%.6f", longitude, latitude);
        }
        return "https://www.google.com/maps/dir/?api=1&destination=" + point + "&travelmode=driving";
    }

    private static void open(Context context, App app, NavCoordinate destination) {
        double latitude = destination.getLatitude();
        double longitude = destination.getLongitude();
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the context may be the application
            // context, where starting an activity without it throws.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri(app.id, latitude, longitude)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (ActivityNotFoundException ignored) {
            // no app, open it in the browser
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri(app.id, latitude, longitude)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.nav_none, Toast.LENGTH_LONG).show();
        }
    }

    private static Activity activity(Context context) {
        Context current = context;
        // Unwraps wrapped contexts until an Activity is found; a base context that is not a
        // wrapper ends the walk with null.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }
}
