/*
 * Checks three conditions that keep the app working in the background: exemption from battery
 * optimization, no system restriction on background activity, and location permission that holds
 * in the background. It turns them into a one-line summary, a settings sheet and a reminder shown
 * at most once a day. The sheet reads each state once when it is filled and attaches actions that
 * call the request methods. Those methods try a chain of settings screens through start, falling
 * back to the app details screen and then to general settings. One private preferences file holds
 * the last reminder time and how often the background location dialog was shown. Autostart rows
 * appear only when the device maker matches the fixed table of component names.
 */
package rf.taxisoft.driver.android_base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.views.SystemSheet;

/** One screen for everything that lets the app keep working in the background. */
public final class BackgroundWork {
    /**
     * Logs reminder failures and settings screens that could not be opened.
     */
    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * One private preferences file holds both the reminder timestamp and the location dialog
     * counter.
     */
    private static final String PREFS = "BackgroundWork";
    private static final String KEY_REMINDED = "reminded_at";
    private static final String KEY_LOCATION_ASKED = "location_asked";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, the minimum gap between two
     * reminders.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Permission for location access in the background; locationAlways checks it only from Android
     * 10 (Q) on.
     */
    private static final String BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    /**
     * Request code sent with the background location dialog, so the permission result can be
     * matched to this request.
     */
    private static final int AR_LOCATION_ALWAYS = 602;

    // vendor key (contained in Build.MANUFACTURER/BRAND), label, autostart component candidates
    private static final String[][] AUTOSTART = {
            {"xiaomi", "Xiaomi", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"redmi", "Xiaomi", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"poco", "Xiaomi", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "Huawei", "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"honor", "Honor", "com.hihonor.systemmanager/com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"oppo", "OPPO", "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
                    "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"realme", "realme", "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"vivo", "vivo", "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"oneplus", "OnePlus", "com.oneplus.security/com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"asus", "ASUS", "com.asus.mobilemanager/com.asus.mobilemanager.autostart.AutoStartActivity"},
            {"meizu", "Meizu", "com.meizu.safe/com.meizu.safe.permission.SmartBGActivity"},
    };

    /**
     * Only static helpers; no instances are made.
     */
    private BackgroundWork() {
    }

    /** Everything that can throttle a background app is allowed. */
    public static boolean ok(Context context) {
        // Needs all three conditions; the overlay and autostart rows that the sheet also shows do
        // not count here.
        return batteryAllowed(context) && !backgroundBlocked(context) && locationAlways(context);
    }

    // --- state

    public static boolean batteryAllowed(Context context) {
        // Before Android 6 (M) there is no battery optimization, so the app counts as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the power service is unavailable the check passes instead of reporting a problem.
        return power == null || power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** The system restricts this app's background activity. */
    public static boolean backgroundBlocked(Context context) {
        // The restriction query exists only from Android 9 (P); earlier versions are reported as
        // not blocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing activity service also counts as not blocked.
        return am != null && am.isBackgroundRestricted();
    }

    public static boolean locationAlways(Context context) {
        // From Android 10 the separate background permission is required; before that, fine
        // location is enough.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? BACKGROUND_LOCATION : android.Manifest.permission.ACCESS_FINE_LOCATION;
        return granted(context, permission);
    }

    /** One phrase stating where the app stands, worst problem first. */
    public static String summary(Context context) {
        // The order decides which problem is named when several hold: restriction, then battery,
        // then location. For example, battery not exempt and location missing yields the battery
        // phrase.
        if (backgroundBlocked(context)) {
            return context.getString(R.string.bg_restricted);
        }
        if (!batteryAllowed(context)) {
            return context.getString(R.string.bg_optimized);
        }
        if (!locationAlways(context)) {
            return context.getString(R.string.bg_location_summary);
        }
        return context.getString(R.string.bg_on);
    }

    // --- sheet

    public static SystemSheet.Popup sheet() {
        return new SystemSheet.Popup() {
            @Override
            protected void fill(SystemSheet sheet, TaxiSoftApp app) {
                Context context = sheet.context();
                // The states are read once here, and every row and button action below uses these
                // snapshots. They do not change if the user grants something while the sheet stays
                // open.
                boolean battery = batteryAllowed(context);
                boolean blocked = backgroundBlocked(context);
                boolean location = locationAlways(context);
                boolean done = battery && !blocked && location;

                sheet.head(R.drawable.ic_ui_battery_saver, done ? Ui.GREEN : Ui.ORANGE,
                        context.getString(R.string.bg_title),
                        context.getString(done ? R.string.bg_state_on : R.string.bg_state_off));
                sheet.text(context.getString(R.string.bg_text));

                // Rows that are already allowed get a null action; only rows with a problem carry
                // a request callback.
                sheet.row(R.drawable.ic_ui_battery_saver, battery ? Ui.GREEN : Ui.ORANGE,
                        context.getString(R.string.bg_battery),
                        context.getString(battery ? R.string.bg_allowed : R.string.bg_battery_off),
                        battery ? null : () -> requestBattery(context));
                // This row appears only where backgroundBlocked can be true, from Android 9 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    sheet.row(R.drawable.ic_ui_work, blocked ? Ui.RED : Ui.GREEN,
                            context.getString(R.string.bg_activity),
                            context.getString(blocked ? R.string.bg_activity_off : R.string.bg_allowed),
                            blocked ? () -> openAppDetails(context) : null);
                }
                // There are three possible texts: allowed, foreground location only (hasLocation
                // true) or no location at all.
                sheet.row(R.drawable.ic_ui_location, location ? Ui.GREEN : Ui.ORANGE,
                        context.getString(R.string.bg_location),
                        context.getString(location ? R.string.bg_allowed
                                : hasLocation(context) ? R.string.bg_location_off
                                : R.string.bg_location_none),
                        location ? null : () -> requestLocationAlways(context));
                if (!location) {
                    sheet.note(context.getString(R.string.location_disclosure_message));
                }
                // The overlay row appears from Android 10 on. It is gray rather than orange when
                // missing, and it does not affect done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    boolean overApps = OverlayHelper.checkPermission(context);
                    sheet.row(R.drawable.ic_ui_call, overApps ? Ui.GREEN : Ui.GRAY,
                            context.getString(R.string.bg_calls_over),
                            context.getString(overApps ? R.string.bg_allowed : R.string.bg_calls_over_off),
                            overApps ? null : () -> requestOverApps(context));
                }
                // No state is read for autostart, so its row is always gray and always carries the
                // action.
                String vendor = autostartVendor();
                if (vendor != null) {
                    sheet.row(R.drawable.ic_ui_gear, Ui.GRAY,
                            context.getString(R.string.bg_autostart),
                            context.getString(R.string.bg_autostart_detail, vendor),
                            () -> openAutostart(context));
                }
                // When done, a single button has no action; otherwise there are two buttons with
                // ids 0 and 1.
                if (done) {
                    sheet.button(context.getString(R.string.bg_done), 0, null);
                } else {
                    sheet.button(context.getString(R.string.bg_later), 0, null);
                    // Each press fixes one problem, in the same order as summary: restriction
                    // through app details, then battery, then location.
                    sheet.button(context.getString(R.string.bg_allow), 1, () -> {
                        if (blocked) {
                            openAppDetails(context);
                        } else if (!battery) {
                            requestBattery(context);
                        } else {
                            requestLocationAlways(context);
                        }
                    });
                }
            }
        };
    }

    // --- reminder

    /** Shows the sheet at most once a day while something is off. */
    public static void remindDaily(TaxiSoftApp app) {
        // Any exception is logged and swallowed, so a failed check never reaches the caller.
        try {
            // Nothing is shown or recorded while all conditions hold.
            if (ok(app)) {
                return;
            }
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            // A missing key reads as 0, so the first reminder shows at once.
            long last = prefs.getLong(KEY_REMINDED, 0);
            // now < last covers a clock set back, where a future timestamp would otherwise block
            // reminders. Example: last = 1,000 and now = 90,000,000 gives 89,999,000 ≥ 86,400,000,
            // so the sheet is shown.
            if (now - last >= DAY || now < last) {
                // The timestamp is saved before the sheet is added, so the day counts even if
                // showing it fails.
                prefs.edit().putLong(KEY_REMINDED, now).apply();
                logger.debug("background work restricted: battery=%b blocked=%b location=%b",
                        batteryAllowed(app), backgroundBlocked(app), locationAlways(app));
                // The sheet is handed to the app, which decides how to display it.
                app.addPopupView(sheet());
            }
        } catch (Exception e) {
            logger.error(e, "background work reminder");
        }
    }

    // --- requests

    public static void requestBattery(Context context) {
        // There is nothing to request before Android 6.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // the direct system dialog first, then the general list, then the app details
        if (start(context, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName())))) {
            return;
        }
        if (start(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return;
        }
        // Last resort, which itself falls back to general settings.
        openAppDetails(context);
    }

    public static void requestLocationAlways(Context context) {
        // requestPermissions needs an activity. It is the context itself, or the app's main
        // activity when the application context is TaxiSoftApp; otherwise it is null and only
        // settings can open.
        Activity activity = context instanceof Activity ? (Activity) context
                : context.getApplicationContext() instanceof TaxiSoftApp
                ? ((TaxiSoftApp) context.getApplicationContext()).getMainActivity() : null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Number of background location dialogs shown so far, 0 if never.
        int asked = prefs.getInt(KEY_LOCATION_ASKED, 0);
        // the system dialog is asked at most twice, after that only the settings screen opens
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && activity != null
                && hasLocation(context)
                && asked < 2) {
            // The dialog is used only when foreground location is already held. The counter rises
            // before the request, so a dismissed dialog still counts. Example: asked goes 0 → 1 →
            // 2, and the third call opens app details.
            prefs.edit().putInt(KEY_LOCATION_ASKED, asked + 1).apply();
            activity.requestPermissions(new String[]{BACKGROUND_LOCATION}, AR_LOCATION_ALWAYS);
            return;
        }
        // Reached before Android 10, without an activity, without foreground location, or after
        // two dialogs.
        openAppDetails(context);
    }

    public static void requestOverApps(Context context) {
        // Opens this package's overlay setting, or app details if that screen cannot start.
        if (start(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())))) {
            return;
        }
        openAppDetails(context);
    }

    // --- intents

    private static boolean hasLocation(Context context) {
        // Either precision counts here, unlike locationAlways, which needs fine location before
        // Android 10.
        return granted(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        // Before Android 6 permissions are granted at install, so they are treated as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openAppDetails(Context context) {
        // App details for this package, or general settings if that fails; the result of that last
        // attempt is ignored.
        if (start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())))) {
            return;
        }
        start(context, new Intent(Settings.ACTION_SETTINGS));
    }

    private static String[] autostartEntry() {
        // Maker and brand are joined and lower-cased so that a key can match either. The first
        // table entry whose key is a substring wins, so table order matters.
        String vendor = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        for (String[] entry : AUTOSTART) {
            if (vendor.contains(entry[0])) {
                return entry;
            }
        }
        return null;
    }

    static String autostartVendor() {
        String[] entry = autostartEntry();
        // Index 1 holds the label shown in the sheet.
        return entry == null ? null : entry[1];
    }

    static void openAutostart(Context context) {
        String[] entry = autostartEntry();
        if (entry != null) {
            // Candidates from index 2 on are tried in order, and the first that starts ends the
            // search.
            for (int i = 2; i < entry.length; i++) {
                if (start(context, new Intent().setComponent(
                        ComponentName.unflattenFromString(entry[i])))) {
                    return;
                }
            }
        }
        // Reached when no entry matches or no candidate screen could be started.
        openAppDetails(context);
    }

    private static boolean start(Context context, Intent intent) {
        try {
            // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity;
            // the flag is added to the caller's intent.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // True only means startActivity did not throw.
            return true;
        } catch (Exception e) {
            // a missing settings screen only means the caller tries the next one
            logger.debug("no settings screen %s: %s", intent, e.getClass().getSimpleName());
            return false;
        }
    }
}
