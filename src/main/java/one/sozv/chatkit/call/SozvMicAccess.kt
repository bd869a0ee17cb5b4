package one.sozv.chatkit.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import one.sozv.chatkit.SozvForeground

/** Microphone permission checks and the local media state built from them. */
object SozvMicAccess {
    private const val PREFS = "sozv_mic_access"
    private const val KEY_GRANTED_ONCE = "granted_once"

    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Remembers that the permission was granted, so a later denial without rationale reads as blocked. */
    fun noteGranted(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_GRANTED_ONCE, true).apply()
    }

    /**
     * Denied and the system will not ask again: it was granted once and the foreground activity
     * gets no rationale. Without a foreground activity it is not known, and false.
     */
    fun isBlocked(context: Context): Boolean {
        if (hasPermission(context)) return false
        val activity = SozvForeground.activity() ?: return false
        val grantedOnce = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_GRANTED_ONCE, false)
        return grantedOnce && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
    }

    /** "granted", "blocked" or "denied". */
    fun permissionWire(context: Context): String = when {
        hasPermission(context) -> "granted"
        isBlocked(context) -> "blocked"
        else -> "denied"
    }

    /** The state to report: unavailable with an issue, ok while recording, else still starting. */
    fun localState(context: Context, issue: SozvMicIssue?, recording: Boolean): SozvLocalMediaState =
        SozvLocalMediaState(
            micPermission = permissionWire(context),
            audioState = when {
                issue != null -> "unavailable"
                recording -> "ok"
                else -> "starting"
            },
            reason = issue?.wire,
        )
}
