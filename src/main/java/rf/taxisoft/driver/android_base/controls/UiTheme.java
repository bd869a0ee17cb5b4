package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Light or dark for the modern screens: Auto (dark from sunset to sunrise at the last known
 * position), System (the phone's night mode), Light or Dark, plus the separate night-map choice.
 *
 * The classic screens keep their own day/night choice (UiSettings theme mode with the DayTheme /
 * NightTheme meta-data themes); {@link #night} follows it there.
 */
public final class UiTheme {

    private UiTheme() {
    }

    public static final int AUTO = 0;
    public static final int SYSTEM = 1;
    public static final int LIGHT = 2;
    public static final int DARK = 3;

    private static final String PREFERENCES = "UI";
    private static final String PREF_MODE = "UI_THEME";
    private static final String PREF_NIGHT_MAP = "UI_NIGHT_MAP";
    private static final String PREF_LAT = "UI_THEME_LAT";
    private static final String PREF_LON = "UI_THEME_LON";

    private static final long DAY = 24 * 60 * 60_000L;

    /** Whether the modern screens, and so this theme choice, are in use. */
    public static boolean enabled(Context context) {
        return ShiftsApi.isAvailable(context);
    }

    /** 0 = Auto, 1 = System, 2 = Light, 3 = Dark. */
    public static int mode(Context context) {
        int mode = prefs(context).getInt(PREF_MODE, AUTO);
        return mode < AUTO || mode > DARK ? AUTO : mode;
    }

    public static void choose(Context context, int mode) {
        prefs(context).edit().putInt(PREF_MODE, mode).apply();
    }

    /** Whether the map also goes dark with the dark theme. */
    public static boolean nightMap(Context context) {
        return prefs(context).getBoolean(PREF_NIGHT_MAP, true);
    }

    public static void setNightMap(Context context, boolean nightMap) {
        prefs(context).edit().putBoolean(PREF_NIGHT_MAP, nightMap).apply();
    }

    /** Whether the screens should be dark now. */
    public static boolean night(Context context) {
        if (!enabled(context))
            return new UiSettings(context).getThemeMode() == UiSettings.THEME_NIGHT;
        switch (mode(context)) {
            case LIGHT:
                return false;
            case DARK:
                return true;
            case SYSTEM:
                return systemNight();
            default:
                double[] at = position(context);
                // Without any position Auto follows the phone.
                if (at == null) return systemNight();
                return Sun.at(at[0], at[1], System.currentTimeMillis()).night;
        }
    }

    /** When {@link #night} may next change by itself (Auto only), else 0. */
    public static long nextCheck(Context context) {
        if (!enabled(context) || mode(context) != AUTO) return 0;
        double[] at = position(context);
        if (at == null) return 0;
        return Sun.at(at[0], at[1], System.currentTimeMillis()).next;
    }

    /**
     * Today's {sunrise, sunset} in epoch ms at the last known position; a shorter array when the
     * sun does not rise or set today; null without a position.
     */
    public static long[] today(Context context) {
        double[] at = position(context);
        if (at == null) return null;
        // The local solar day, as Sun counts it.
        long day = (System.currentTimeMillis() + (long) (at[1] / 15.0 * 3600000)) / DAY;
        double[] events = Sun.events(at[0], at[1], day);
        if (events.length < 2) return new long[0];
        return new long[]{(long) events[0], (long) events[1]};
    }

    private static boolean systemNight() {
        int mode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The freshest last-known position of any provider; it is remembered so Auto still works
     * before the next fix.
     */
    private static double[] position(Context context) {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                    try {
                        Location location = manager.getLastKnownLocation(provider);
                        if (location != null && (best == null || location.getTime() > best.getTime()))
                            best = location;
                    } catch (RuntimeException ignored) {
                        // No permission or no such provider.
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        SharedPreferences prefs = prefs(context);
        if (best != null) {
            float lat = (float) best.getLatitude(), lon = (float) best.getLongitude();
            // Written only when it moved, since night() runs often.
            if (prefs.getFloat(PREF_LAT, Float.NaN) != lat || prefs.getFloat(PREF_LON, Float.NaN) != lon)
                prefs.edit().putFloat(PREF_LAT, lat).putFloat(PREF_LON, lon).apply();
            return new double[]{best.getLatitude(), best.getLongitude()};
        }
        if (!prefs.contains(PREF_LAT)) return null;
        return new double[]{prefs.getFloat(PREF_LAT, 0), prefs.getFloat(PREF_LON, 0)};
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
