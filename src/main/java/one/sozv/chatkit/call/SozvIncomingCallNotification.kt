package one.sozv.chatkit.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import kotlin.math.max

import one.sozv.chatkit.R

/**
 * Full-screen incoming-call notification, plus the missed-call notification and
 * the readiness / DND-access helpers around them.
 *
 * On Android 12+ this uses `NotificationCompat.CallStyle`, which supplies the
 * Accept/Decline actions and the caller plaque. Below Android 12 there is no
 * CallStyle, so a custom [RemoteViews] reproduces the same plaque.
 *
 * Full-screen takeover needs the `USE_FULL_SCREEN_INTENT` permission
 * ([readiness]). Channels are split with/without DND bypass, depending on
 * whether notification-policy access is granted.
 */
object SozvIncomingCallNotification {

    /** Group key for every incoming-call notification. */
    const val CALL_GROUP = "one.sozv.chatkit.call.incoming"

    /**
     * Creates the incoming-call channel if missing — the `_dnd` variant, which
     * bypasses DND, when notification-policy access is granted — and deletes the
     * variant of the other mode. Returns the id of the channel to post to.
     */
    @JvmStatic
    fun ensureCallChannel(
        context: Context,
        baseId: String,
        name: String,
        configure: (NotificationChannel) -> Unit = {},
    ): String {
        // Channels exist only on API 26+. Below that, baseId comes back unchanged and the builder
        // ignores it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return baseId
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return baseId
        val bypassDnd = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
            manager.isNotificationPolicyAccessGranted
        // With baseId "calls", the DND-access mode posts to "calls_dnd" and the other mode posts
        // to "calls".
        val channelId = if (bypassDnd) "${baseId}_dnd" else baseId
        val oppositeChannelId = if (bypassDnd) baseId else "${baseId}_dnd"

        // A channel's settings are fixed once it is created, so it is only built when absent.
        // configure runs before setBypassDnd, so the DND-access channel bypasses DND whatever
        // configure sets.
        if (manager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                configure(this)
                // Only the DND-access channel bypasses DND.
                if (bypassDnd) {
                    setBypassDnd(true)
                }
            }
            manager.createNotificationChannel(channel)
        }
        // The channel of the other mode is stale; failures to delete it are ignored.
        if (manager.getNotificationChannel(oppositeChannelId) != null) {
            // Only one mode's channel is kept. A failed delete leaves the stale channel in place
            // and does not stop the call.
            runCatching { manager.deleteNotificationChannel(oppositeChannelId) }
        }
        return channelId
    }

    // ───────── DND access (notification policy) ─────────

    /** True on API 23+ when the app lacks notification-policy access; false below
     * and when there is no notification manager. */
    @JvmStatic
    fun needsDndAccess(context: Context): Boolean {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return false
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return !manager.isNotificationPolicyAccessGranted
    }

    /** The Settings page where notification-policy access is granted. The user
     * toggles it on for this app, after which the DND-exempt channel is selected. */
    @JvmStatic
    fun dndAccessSettingsIntent(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Localized (title, body, button) for the DND-access prompt. */
    @JvmStatic
    fun dndAccessPrompt(locale: String?): Triple<String, String, String> = Triple(
        NativeCallL10n.t("Calls during Do Not Disturb", locale),
        NativeCallL10n.t("Allow access to Do Not Disturb so that calls ring and show even when it is on.", locale),
        NativeCallL10n.t("Open settings", locale),
    )

    // ───────── readiness ─────────

    /** How capable the device is of showing an incoming-call notification right now. */
    enum class Readiness(val wire: String) {
        /** Everything in place — a call will ring and pop up. */
        READY("ready"),
        /** The app's notifications are off, so a call is missed while closed. */
        NOTIFICATIONS_OFF("notifications_off"),
        /** The call channel is disabled, so a call is missed while closed. */
        CHANNEL_OFF("channel_off"),
        /** Notifications work, but full-screen takeover (`USE_FULL_SCREEN_INTENT`)
         * is off — a call shows only as a heads-up banner, not over the lock screen. */
        FULL_SCREEN_OFF("full_screen_off");

        /** True when an incoming call can still be shown (ready or a degraded heads-up). */
        val willShow: Boolean get() = this == READY || this == FULL_SCREEN_OFF
    }

    /**
     * The current readiness. Pass [channelId] to also check that call channel.
     */
    @JvmStatic
    @JvmOverloads
    fun readiness(context: Context, channelId: String? = null): Readiness {
        // This check comes first because app-wide notifications being off hides every channel and
        // full-screen state behind it.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return Readiness.NOTIFICATIONS_OFF
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        if (channelId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missing channel or a null manager yields null importance, which is not
            // IMPORTANCE_NONE, so only a channel that exists and is switched off counts as
            // CHANNEL_OFF.
            val channelOff = manager?.getNotificationChannel(channelId)
                ?.importance == NotificationManager.IMPORTANCE_NONE
            if (channelOff) return Readiness.CHANNEL_OFF
        }
        // canUseFullScreenIntent exists only on API 34+, so older devices skip this check. A null
        // manager gives null, which is not false, so it never reports FULL_SCREEN_OFF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            manager?.canUseFullScreenIntent() == false
        ) {
            return Readiness.FULL_SCREEN_OFF
        }
        return Readiness.READY
    }

    /** The Settings page that fixes [readiness], or null when there is nothing to
     * fix. */
    @JvmStatic
    @JvmOverloads
    fun readinessSettingsIntent(context: Context, readiness: Readiness, channelId: String? = null): Intent? {
        val packageName = context.packageName
        val intent = when (readiness) {
            // READY returns from the function directly, so no intent or flag is built.
            Readiness.READY -> return null
            Readiness.NOTIFICATIONS_OFF -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                )
            }
            // Without a channel id, this falls back to the app's notification settings page.
            Readiness.CHANNEL_OFF -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
            // Only API 34+ produces FULL_SCREEN_OFF, and that is where this settings action
            // exists.
            Readiness.FULL_SCREEN_OFF -> Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.fromParts("package", packageName, null),
            )
        }
        // NEW_TASK lets these intents start from a non-Activity context.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Open the fix for [readiness]; true when something launched. Falls back to the
     * app-info page when the primary screen fails to open. */
    @JvmStatic
    @JvmOverloads
    fun openReadinessSettings(context: Context, readiness: Readiness, channelId: String? = null): Boolean {
        val primary = readinessSettingsIntent(context, readiness, channelId) ?: return false
        // startActivity throws when no activity handles the intent. The failure is caught, and the
        // app-info page is tried instead.
        if (runCatching { context.startActivity(primary) }.isSuccess) return true
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // False means neither screen could be opened.
        return runCatching { context.startActivity(fallback) }.isSuccess
    }

    /** Localized (title, body, button) for the prompt matching a [readiness]; null
     * when ready. */
    @JvmStatic
    fun readinessPrompt(readiness: Readiness, locale: String?): Triple<String, String, String>? = when (readiness) {
        Readiness.READY -> null
        Readiness.NOTIFICATIONS_OFF -> Triple(
            NativeCallL10n.t("Incoming calls won't show", locale),
            NativeCallL10n.t("Notifications are off for the app, so a call is missed while the app is closed.", locale),
            NativeCallL10n.t("Turn on", locale),
        )
        Readiness.CHANNEL_OFF -> Triple(
            NativeCallL10n.t("Incoming calls won't show", locale),
            NativeCallL10n.t("Call notifications are off, so a call is missed while the app is closed.", locale),
            NativeCallL10n.t("Turn on", locale),
        )
        Readiness.FULL_SCREEN_OFF -> Triple(
            NativeCallL10n.t("Calls won't open on the lock screen", locale),
            NativeCallL10n.t("Allow full-screen notifications so an incoming call opens over the lock screen.", locale),
            NativeCallL10n.t("Allow", locale),
        )
    }

    // ───────── build ─────────

    /**
     * Everything needed to render the incoming-call notification. The app passes
     * its own small icon, pending intents, and avatar.
     */
    data class Spec(
        val callerName: String,
        val subtitle: String? = null,
        val isVideo: Boolean = false,
        /** Locale for the status text and the Accept/Decline labels. */
        val locale: String? = null,
        val avatar: Bitmap? = null,
        /** Tint applied to the avatar placeholder (and the pre-12 accent). */
        val accentColor: Int? = null,
        val smallIcon: Int,
        /** Fired when the body is tapped. */
        val contentIntent: PendingIntent,
        /** Fired for keyguard takeover; null disables the full-screen content. */
        val fullScreenIntent: PendingIntent? = contentIntent,
        val answerIntent: PendingIntent,
        val declineIntent: PendingIntent,
        /** Auto-dismiss delay, relative to now; at least one second. */
        val timeoutAfterMs: Long? = null,
        /** Raise `FLAG_INSISTENT` so the sound loops. */
        val insistent: Boolean = true,
    )

    /**
     * Render the notification. The status and Accept/Decline labels are localized
     * from [Spec.locale].
     */
    fun build(context: Context, channelId: String, spec: Spec): Notification {
        /**
         * The same 96dp bitmap serves the CallStyle person, the large icon and the pre-12 plaque.
         * Initials on the accent fill stand in when no picture is given.
         */
        val avatar = spec.avatar?.let { circle(it, dp(context, 96f)) }
            ?: initialsAvatar(spec.callerName, spec.accentColor ?: DEFAULT_ACCENT, dp(context, 96f))
        val statusText = statusText(spec)

        /**
         * GROUP_ALERT_CHILDREN lets the individual call notifications sound, while a group summary
         * stays silent.
         */
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(spec.smallIcon)
            .setContentTitle(spec.callerName)
            .setContentText(statusText)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(spec.contentIntent)
            .setGroup(CALL_GROUP)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setShowWhen(false)
        /**
         * The flag true marks this as a high-priority full-screen intent. With a null
         * fullScreenIntent the notification posts as an ordinary heads-up.
         */
        spec.fullScreenIntent?.let { builder.setFullScreenIntent(it, true) }
        /**
         * Short delays are raised to one second: 200 becomes 1000, and 5000 stays 5000.
         */
        spec.timeoutAfterMs?.let { builder.setTimeoutAfter(max(1_000L, it)) }

        /**
         * CallStyle exists only on API 31+. Below that, the plaque RemoteViews supplies the Accept
         * and Decline buttons.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder()
                .setName(spec.callerName)
                .setIcon(IconCompat.createWithBitmap(avatar))
                .setImportant(true)
                .build()
            val call = NotificationCompat.CallStyle
                .forIncomingCall(caller, spec.declineIntent, spec.answerIntent)
                .setIsVideo(spec.isVideo)
            builder.setStyle(call)
            builder.setLargeIcon(avatar)
        } else {
            val views = plaque(context, spec, avatar, statusText)
            builder.setCustomContentView(views)
                .setCustomHeadsUpContentView(views)
            // The accent is applied only on the pre-12 path. CallStyle sets its own colours.
            spec.accentColor?.let { builder.setColor(it) }
        }

        val notification = builder.build()
        /**
         * FLAG_INSISTENT is set on the built Notification, which makes the sound repeat until the
         * notification is cancelled or opened.
         */
        if (spec.insistent) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        return notification
    }

    // ───────── missed call ─────────

    /**
     * Everything needed to render a missed-call notification. The app passes its
     * own small icon and the pending intents that open or call back.
     */
    data class MissedSpec(
        val callerName: String,
        /** Localized time line, e.g. "Today, 17:24". Null or blank hides it. */
        val timeText: String?,
        /** Locale for the title and the call-back action label. */
        val locale: String? = null,
        val smallIcon: Int,
        /** Fired when the body is tapped. */
        val contentIntent: PendingIntent,
        /** Fired by the inline Call back action. Null hides that action. */
        val callBackIntent: PendingIntent?,
        /** Notification accent color; null keeps the platform default. */
        val accentColor: Int? = null,
    )

    /**
     * A missed-call notification: localized "Missed call" title, the caller's name
     * and time, and a direct Call back action.
     */
    fun buildMissed(context: Context, channelId: String, spec: MissedSpec): Notification {
        val title = NativeCallL10n.t("Missed call", spec.locale)
        val name = spec.callerName.trim().ifEmpty { null }
        val time = spec.timeText?.trim()?.ifEmpty { null }
        /**
         * Blank parts are dropped before joining. "Ann" with "Today, 17:24" gives "Ann · Today,
         * 17:24". "Ann" with a blank time gives "Ann". Both blank give "".
         */
        val detail = listOfNotNull(name, time).joinToString(" · ")
        val callBack = NativeCallL10n.t("Call back", spec.locale)

        val views = RemoteViews(context.packageName, R.layout.sozv_missed_call_notification).apply {
            setTextViewText(R.id.sozvMissedNotifTitle, title)
            setTextViewText(R.id.sozvMissedNotifText, detail)
            setTextViewText(R.id.sozvMissedNotifCallBackLabel, callBack)
            // let returns Unit, which is non-null, so the elvis branch runs only when
            // callBackIntent is null. It then hides the inline button.
            spec.callBackIntent
                ?.let { setOnClickPendingIntent(R.id.sozvMissedNotifCallBack, it) }
                ?: setViewVisibility(R.id.sozvMissedNotifCallBack, android.view.View.GONE)
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(spec.smallIcon)
            .setContentTitle(title)
            .setContentText(detail)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(spec.contentIntent)
            .setCustomContentView(views)
            .setCustomHeadsUpContentView(views)
        spec.accentColor?.let { builder.setColor(it) }
        // The Call back action is also offered as a standard notification action.
        spec.callBackIntent?.let { builder.addAction(0, callBack, it) }

        return builder.build()
    }

    // ───────── rendering ─────────

    fun statusText(spec: Spec): String {
        val base = NativeCallL10n.t(
            if (spec.isVideo) "Incoming video call…" else "Incoming audio call…",
            spec.locale,
        )
        // The subtitle is dropped when it is blank or already appears in the caller name, ignoring
        // case. Caller "Team Alpha" with subtitle "alpha" shows only the base text.
        val detail = spec.subtitle?.trim()
            ?.takeIf { it.isNotEmpty() && !spec.callerName.contains(it, ignoreCase = true) }
        return if (detail != null) "$base · $detail" else base
    }

    /** Pre-Android 12 custom view with the caller, status and Accept/Decline
     * buttons; used as both the content and the heads-up view. */
    private fun plaque(
        context: Context,
        spec: Spec,
        avatar: Bitmap,
        statusText: String,
    ): RemoteViews = RemoteViews(context.packageName, R.layout.sozv_incoming_call_notification).apply {
        setImageViewBitmap(R.id.sozvIncomingNotifAvatar, avatar)
        setTextViewText(R.id.sozvIncomingNotifName, spec.callerName)
        setTextViewText(R.id.sozvIncomingNotifStatus, statusText)
        setImageViewResource(
            R.id.sozvIncomingNotifAcceptIcon,
            if (spec.isVideo) R.drawable.ic_native_video_fill else R.drawable.ic_native_phone_fill,
        )
        setOnClickPendingIntent(R.id.sozvIncomingNotifDecline, spec.declineIntent)
        setOnClickPendingIntent(R.id.sozvIncomingNotifAccept, spec.answerIntent)
        setContentDescription(R.id.sozvIncomingNotifDecline, NativeCallL10n.t("Decline", spec.locale))
        setContentDescription(R.id.sozvIncomingNotifAccept, NativeCallL10n.t("Accept", spec.locale))
        setTextViewText(R.id.sozvIncomingNotifDeclineLabel, NativeCallL10n.t("Decline", spec.locale))
        setTextViewText(R.id.sozvIncomingNotifAcceptLabel, NativeCallL10n.t("Accept", spec.locale))
    }

    private fun circle(source: Bitmap, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Center-crop the source into a square, then scale to the target size.
        val side = minOf(source.width, source.height)
        val cropped = Bitmap.createBitmap(
            source,
            (source.width - side) / 2,
            (source.height - side) / 2,
            side,
            side,
        )
        val scaled = Bitmap.createScaledBitmap(cropped, size, size, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // The CLAMP shader fills only the drawn circle, so the corners of out stay transparent.
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }

    /**
     * Render a circular avatar of [name]'s initials on a [color] fill, used when no
     * picture is available. Up to two letters are taken from the name's words; the
     * text is dark over light fills (by perceived luminance), white otherwise.
     */
    private fun initialsAvatar(name: String, color: Int, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
        })
        val text = initials(name)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Luminance runs from 0 to 1. Pure yellow scores about 0.89 and gets dark text. Pure
            // blue scores 0.114 and gets white.
            this.color = if (luminance(color) > 0.6) Color.parseColor("#1B1F27") else Color.WHITE
            // The text height is 38% of the diameter, so two letters fit inside the circle.
            textSize = size * 0.38f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // Center the glyphs vertically around the middle (ascent+descent is the text box).
        val baseline = radius - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, radius, baseline, textPaint)
        return out
    }

    /**
     * The name is split on whitespace and middle dots. take(2) runs before dropping words with no
     * letter or digit, so "— Bob Lee" gives "B", not "BL". "ann lee" gives "AL", "#1 fan" gives
     * "1F", and a blank name gives "?".
     */
    internal fun initials(name: String): String = name.split(Regex("[\\s·]+"))
        .filter { it.isNotBlank() }
        .take(2)
        .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar() }
        .joinToString("")
        .ifEmpty { "?" }

    /**
     * These are weighted RGB sums scaled to 0..1, with green counting most.
     */
    private fun luminance(color: Int): Double =
        (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0

    /**
     * The result is truncated to whole pixels. 96dp at density 2.0 is 192 px.
     */
    private fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics,
        ).toInt()

    /** Fallback accent when [Spec.accentColor] is null. */
    private val DEFAULT_ACCENT = Color.parseColor("#4B8BDE")
}
