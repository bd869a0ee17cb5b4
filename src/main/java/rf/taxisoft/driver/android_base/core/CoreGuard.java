/*
 * Keeps the core service coming back while the guard is armed. The armed flag lives in private
 * shared preferences. A single repeating AlarmManager tick, rebuilt after each firing, drives the
 * work. On each tick the receiver checks whether TaxiCoreService is running. If it is not, it
 * restarts it, but only when a saved login exists and location permission allows a background
 * start. arm() and soon() set the next tick, and disarm() clears the flag and cancels the alarm.
 */
package rf.taxisoft.driver.android_base.core;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import rf.taxisoft.driver.android_base.core.Logger.Logger;

/** Лёгкий сторож ядра.
 *
 *  Пока сторож взведён, раз в {@link #PERIOD} подниматься по {@link #ACTION}
 *  и, если ядро не живёт, а сохранённый вход есть, — запускать его.
 */
public class CoreGuard extends BroadcastReceiver {
    /**
     * 180000 ms, so ticks come every three minutes.
     */
    private static final long PERIOD = 180_000L;
    /**
     * 10000 ms, the short delay used by soon().
     */
    private static final long SOON = 10_000L;
    private static final String PREFS = "CoreGuard";
    private static final String KEY_ARMED = "armed";
    private static final String ACTION = "rf.taxisoft.driver.action.CORE_GUARD";
    private static final Logger logger = Logger.getForCurrentClass();

    /** Сторож взведён: запомнить это и поставить первый тик. */
    public static void arm(Context context) {
        // The flag is written only when it changes, which avoids needless preference commits on
        // repeated arm() calls.
        if(!prefs(context).getBoolean(KEY_ARMED, false)) {
            prefs(context).edit().putBoolean(KEY_ARMED, true).apply();
        }
        // Runs even when already armed: a new alarm with the same PendingIntent replaces the old
        // one, so arming restarts the three-minute countdown.
        schedule(context, PERIOD);
    }

    /** Сторожа больше нет: забыть и снять тик. */
    public static void disarm(Context context) {
        if(prefs(context).getBoolean(KEY_ARMED, false)) {
            prefs(context).edit().putBoolean(KEY_ARMED, false).apply();
        }
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(am != null) {
                // pending() builds an equal PendingIntent, so this matches and removes whatever
                // alarm schedule() set.
                am.cancel(pending(context));
            }
        } catch (Exception e) {
            logger.error(e, "guard cancel");
        }
    }

    /** Поднять ядро поскорее: если сторож взведён, следующий тик — через {@link #SOON}. */
    public static void soon(Context context) {
        // An unarmed guard stays silent; soon() never arms it by itself.
        if(armed(context)) {
            schedule(context, SOON);
        }
    }

    public static boolean armed(Context context) {
        return prefs(context).getBoolean(KEY_ARMED, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ticks with another action, and ticks that fire after disarm() has run, are dropped
        // without rescheduling.
        if(!ACTION.equals(intent.getAction()) || !armed(context)) {
            return;
        }
        if(TaxiCoreService.isRunning()) {
            // ядро живо — делать нечего
            logger.debug("guard: core alive");
        }
        else {
            // нет сохранённого входа — поднимать нечего, следующий тик не ставим
            if(!hasSavedLogin(context)) {
                logger.debug("guard: core down, no saved login, stop");
                // Returning here skips the schedule() at the end, so ticks stop until arm() or
                // soon() sets a new one.
                return;
            }
            // фоновый старт FGS напрямую — только на старом Android или с доступом к геопозиции в фоне
            if(hasLocation(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
                logger.debug("guard: core down, starting");
                try {
                    Intent in = new Intent(context, TaxiCoreService.class);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(in);
                    }
                    else {
                        context.startService(in);
                    }
                } catch (Exception e) {
                    // A failed start is only logged, and the tick below still runs so the next
                    // attempt comes one period later.
                    logger.error(e, "guard: start core");
                }
            }
            else {
                // фоновый старт недоступен — ждём следующего тика
                logger.debug("guard: core down, no location permission for a background start");
            }
        }
        // будильник одноразовый — ставим следующий тик
        schedule(context, PERIOD);
    }

    static boolean hasSavedLogin(Context context) {
        return AutoLogin.isEnabled(context);
    }

    static boolean hasLocation(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        // Below Android M, permissions are granted at install, so this always reports true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void schedule(Context context, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(am == null) {
                return;
            }
            // Uses elapsed realtime with a WAKEUP type so the tick counts through deep sleep and
            // wakes the device.
            long when = SystemClock.elapsedRealtime() + delayMs;
            PendingIntent pi = pending(context);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
            }
            else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
            }
            else {
                // On Android S and later, without the exact-alarm permission the inexact call is
                // used, so a tick may arrive later than delayMs.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
            }
        } catch (Exception e) {
            logger.error(e, "guard schedule");
        }
    }

    private static PendingIntent pending(Context context) {
        Intent in = new Intent(context, CoreGuard.class).setAction(ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The fixed request code and action give every call a matching PendingIntent.
        // FLAG_UPDATE_CURRENT reuses it instead of creating a second one.
        return PendingIntent.getBroadcast(context, 27229, in, flags);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
