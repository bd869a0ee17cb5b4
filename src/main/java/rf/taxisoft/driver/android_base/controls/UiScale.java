package rf.taxisoft.driver.android_base.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The app's own UI scale, in percent of the phone's density: everything measured in dp and sp
 * grows or shrinks with it.
 *
 * {@link #apply} is the one configuration override an activity gets in attachBaseContext, so it
 * also carries the app's light/dark choice ({@link UiTheme#night}) and language
 * ({@link UiLanguage#current}).
 */
public final class UiScale {

    private UiScale() {
    }

    /** The smallest percent offered. */
    public static final int MIN = 85;

    private static final String PREFERENCES = "UI";
    private static final String PREF_SCALE = "UI_SCALE";

    /** Screens are laid out for at least this width in dp. */
    private static final int DESIGN_WIDTH_DP = 360;
    /** The largest scale still leaves this width in dp. */
    private static final int SMALLEST_WIDTH_DP = 320;
    private static final int LARGEST = 150;

    /**
     * Overrides the activity's configuration: the density for the chosen scale, the night mode and
     * the language. Call it from attachBaseContext, after super.
     */
    public static void apply(Activity activity, Context base) {
        Configuration override = new Configuration();
        int percent = current(base);
        if (percent != 100)
            override.densityDpi = Math.max(1, Math.round(deviceDpi() * percent / 100f));
        boolean night = UiTheme.night(base);
        int uiMode = base.getResources().getConfiguration().uiMode;
        override.uiMode = (uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        Locale language = UiLanguage.current();
        if (language != null)
            override.setLocale(language);
        try {
            activity.applyOverrideConfiguration(override);
        } catch (IllegalStateException tooLate) {
            // The resources were already read; the activity keeps the phone's configuration.
        }
    }

    /** A context at {@code percent} for previews; the saved scale is not changed. */
    public static Context preview(Context context, int percent) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.densityDpi = Math.max(1, Math.round(deviceDpi() * percent / 100f));
        return context.createConfigurationContext(config);
    }

    /** The saved scale, or {@link #auto} when none is saved. */
    public static int current(Context context) {
        int saved = prefs(context).getInt(PREF_SCALE, 0);
        return saved > 0 ? saved : auto(context);
    }

    public static void choose(Context context, int percent) {
        prefs(context).edit().putInt(PREF_SCALE, percent).apply();
    }

    /** The scale that fits the screen: 100, or less on screens narrower than the design width. */
    public static int auto(Context context) {
        int fit = (int) (smallestWidthDp() * 100 / DESIGN_WIDTH_DP) / 5 * 5;
        return Math.max(MIN, Math.min(100, Math.min(fit, max(context))));
    }

    /** The largest scale that leaves the screen wide enough; at least 100. */
    public static int max(Context context) {
        int largest = (int) (smallestWidthDp() * 100 / SMALLEST_WIDTH_DP) / 5 * 5;
        return Math.max(100, Math.min(LARGEST, largest));
    }

    /** The phone's own density, without this app's override. */
    private static int deviceDpi() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    private static float smallestWidthDp() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return Math.min(metrics.widthPixels, metrics.heightPixels) / density;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
