/*
 * Schedules a single wake-up alarm for a shift reminder and posts a notification when it fires.
 * set and cancel both use the same broadcast PendingIntent, built with a fixed request code, so a
 * new time replaces the old alarm. The time is also saved in private preferences, so isSet can
 * check it without asking AlarmManager. onReceive clears the saved time and shows a
 * high-importance notification that opens MainActivity.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;

/**
 * Local alarm that reminds the driver of an upcoming shift with a notification.
 * The scheduled time is kept in shared preferences.
 */
public final class ShiftReminder extends BroadcastReceiver {
    private static final String CHANNEL = "shift_reminder";
    private static final int REQUEST = 4721, NOTIFICATION = 4722;
    private static final String PREFS = "shift_reminder", KEY_AT = "at";

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra flag.
     */
    private static PendingIntent intent(Context context) {
        return PendingIntent.getBroadcast(context, REQUEST,
                new Intent(context, ShiftReminder.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * True only while the saved time is still ahead and within one minute of at: a saved time 30 s
     * off counts as set, 90 s off does not, and a missing time (0) never does.
     */
    public static boolean isSet(Context c, long at) {
        long current = prefs(c).getLong(KEY_AT, 0L);
        return current > System.currentTimeMillis() && Math.abs(current - at) < 60_000L;
    }

    public static void set(Context c, long at) {
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // RTC_WAKEUP uses wall-clock time and wakes the device. The preference is written only
        // after the alarm is registered, and not at all when there is no AlarmManager.
        manager.set(AlarmManager.RTC_WAKEUP, at, intent(c));
        prefs(c).edit().putLong(KEY_AT, at).apply();
    }

    public static void cancel(Context c) {
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(intent(c));
        // The saved time is cleared even when there is no AlarmManager.
        prefs(c).edit().remove(KEY_AT).apply();
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Uses the application context where one exists.
        context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Cleared first, so isSet reports false after the alarm fires, even if no notification is
        // shown.
        prefs(context).edit().remove(KEY_AT).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Notification channels exist from API 26; this one is created only if it is not yet
        // present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.shift_reminder_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION,
                new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        // A runtime failure while posting is swallowed, and the reminder is then just not shown.
        try {
            manager.notify(NOTIFICATION, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_nav_notification)
                    .setContentTitle(context.getString(R.string.shift_reminder_title))
                    .setContentText(context.getString(R.string.shift_reminder_text))
                    .setAutoCancel(true).setContentIntent(open).build());
        } catch (RuntimeException e) {}
    }
}
