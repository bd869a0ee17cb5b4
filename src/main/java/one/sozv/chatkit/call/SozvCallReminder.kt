/*
 * Schedules and shows a post-call "Remind me" notification. `schedule` packs the caller name,
 * locale and a generated id into a broadcast intent and sets an inexact wakeup alarm on the
 * elapsed-realtime clock. When the alarm fires, `SozvCallReminderReceiver` passes those extras to
 * `show`, which ensures the channel exists and posts a localized notification. The one id serves
 * as the alarm's request code, the tap intent's request code and the notification id.
 */
package one.sozv.chatkit.call

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import one.sozv.chatkit.R

/**
 * Post-call "Remind me" timer. Schedules a local notification [DELAY_MS] (by default)
 * after [schedule] is called, using an **inexact** alarm ([AlarmManager.set]).
 */
object SozvCallReminder {

    private const val TAG = "SozvCallReminder"
    const val CHANNEL_ID = "sozv_call_reminder"
    const val DELAY_MS = 10 * 60 * 1000L
    const val EXTRA_NAME = "sozv.reminder.name"
    const val EXTRA_LOCALE = "sozv.reminder.locale"
    const val EXTRA_ID = "sozv.reminder.id"

    fun schedule(context: Context, callerName: String, locale: String?, delayMs: Long = DELAY_MS) {
        val app = context.applicationContext
        // Mixing in boot-relative time gives reminders for the same caller, scheduled at different
        // moments, different request codes, so they normally don't replace each other.
        val id = "$callerName${SystemClock.elapsedRealtime()}".hashCode()

        val intent = Intent(app, SozvCallReminderReceiver::class.java).apply {
            putExtra(EXTRA_NAME, callerName)
            putExtra(EXTRA_LOCALE, locale)
            putExtra(EXTRA_ID, id)
        }
        // If a PendingIntent with the same request code already exists, FLAG_UPDATE_CURRENT
        // replaces its extras.
        val pending = PendingIntent.getBroadcast(
            app,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Without an alarm service, nothing is scheduled and nothing is logged.
        val alarm = app.getSystemService(AlarmManager::class.java) ?: return
        runCatching {
            // Inexact wakeup alarm on the elapsed-realtime clock.
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pending)
        }.onFailure { Log.w(TAG, "schedule failed: ${it.message}") }
        // This line is logged whether or not `set` succeeded; the default 600000 ms logs "reminder
        // in 600s".
        Log.i(TAG, "reminder in ${delayMs / 1000}s")
    }

    /** Invoked from [SozvCallReminderReceiver] when the timer elapses. */
    internal fun show(context: Context, callerName: String, locale: String?, id: Int) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once, so its name keeps the locale of the first reminder
            // shown.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        NativeCallL10n.t("Remind me", locale),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        }
        // Tapping the reminder opens the app.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // If the package has no launch intent, the notification is posted without a tap action.
        val pending = launch?.let {
            PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val title = NativeCallL10n.t("Call back {name}", locale).replace("{name}", callerName)
        val text = NativeCallL10n.t("You asked to be reminded about this call", locale)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_native_phone_fill)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .apply { if (pending != null) setContentIntent(pending) }
            .build()
        // The pair of tag and id identifies this notification for later updates or cancellation.
        runCatching { nm.notify(CHANNEL_ID, id, notification) }
            .onFailure { Log.w(TAG, "notify failed: ${it.message}") }
    }
}
