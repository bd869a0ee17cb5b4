package one.sozv.chatkit.call

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper

/**
 * The audio routes of the running calls, as their routers last published them. With a device
 * connected, a tap on the speaker control opens a route picker instead of toggling the speaker.
 */
object SozvAudioRoutes {
    private val lock = Any()
    private val states = HashMap<String, SozvAudioRouteState>()

    fun publish(state: SozvAudioRouteState) {
        synchronized(lock) { states[state.callId] = state }
    }

    fun state(callId: String): SozvAudioRouteState? = synchronized(lock) { states[callId] }

    fun clear(callId: String) {
        synchronized(lock) { states.remove(callId) }
    }

    /**
     * The speaker control was tapped. True when a picker was shown (a device is connected and an
     * Activity is at hand); false means the caller toggles the speaker itself.
     */
    fun tap(context: Context, callId: String): Boolean {
        val state = state(callId)?.takeIf { it.hasExternal && it.available.size > 1 } ?: return false
        val activity = context.activity() ?: return false
        val locale = NativeCallL10n.preferredLocale
        val routes = state.available
        val labels = routes.map { SozvAudioRoutePolicy.label(it, locale) }.toTypedArray()
        val checked = routes.indexOfFirst { it.id == state.current?.id }
        AlertDialog.Builder(activity)
            .setTitle(NativeCallL10n.t("Audio", locale))
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                val route = routes.getOrNull(which) ?: return@setSingleChoiceItems
                SozvCallKit.host.onControlAction(activity, SozvAudioRoutePolicy.ACTION_PREFIX + route.id, callId)
            }
            .show()
        return true
    }

    private tailrec fun Context.activity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity()
        else -> null
    }
}
