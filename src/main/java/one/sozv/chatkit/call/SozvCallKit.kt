package one.sozv.chatkit.call

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Entry of the native call UI into the host app: the [host] gets the call screen's actions and
 * the runtime's call events; [launchCallScreen] opens the call screen.
 */
object SozvCallKit {

    /** What the host app does for the native calls. Everything but control actions is optional. */
    interface Host {
        /** A control of the call screen or the strip: "accept", "end", "toggle-mute", .... */
        fun onControlAction(context: Context, action: String, callId: String)

        /** The active or held call changed. */
        fun onRuntimeCallsChanged(activeCallId: String?, heldCallId: String?, reason: String) {}

        fun onRuntimeHoldChanged(callId: String, held: Boolean) {}

        fun onRuntimeEnded(callId: String, reason: String) {}

        /** The "Call back" action of the ended-call toast, or null for none. */
        fun callBackAction(callId: String): Runnable? = null

        /** The server refused the call session as invalid. */
        fun onSessionInvalid(callId: String, token: String?) {}

        fun onScreenRestored(callId: String, restored: Boolean) {}

        val canOpenChat: Boolean get() = false

        fun onOpenChat(context: Context, callId: String) {}

        /** Merges [otherCallId] into the room [roomCallId]; false when it cannot. */
        fun onMergeCalls(context: Context, roomCallId: String, otherCallId: String): Boolean = false
    }

    /**
     * The default host: placeholders and tenant calls go to [SozvTenantCall], everything else to
     * [SozvCallRuntime].
     */
    object DefaultHost : Host {
        override fun onControlAction(context: Context, action: String, callId: String) {
            if (SozvTenantCall.handleControlAction(context, action, callId)) return
            if (action == "open-chat") {
                onOpenChat(context, callId)
                return
            }
            val state = SozvCallRuntime.handleControlAction(context, callId, action)
            // Ending a call the runtime no longer knows still takes its screen down.
            if (state == null && (action == "end" || action == "reject")) NativeCallScreenStore.hide(callId)
        }

        override fun onRuntimeEnded(callId: String, reason: String) {
            SozvTenantCall.onRuntimeEnded(callId, reason)
        }

        override val canOpenChat: Boolean get() = SozvTenantCall.canOpenChat()

        override fun onOpenChat(context: Context, callId: String) {
            SozvTenantCall.openChat(callId)
        }
    }

    @Volatile
    @JvmStatic
    var host: Host = DefaultHost

    /** Opens the call screen; from a non-Activity context in a new task. */
    @JvmStatic
    fun launchCallScreen(context: Context, callId: String) {
        val intent = Intent(context, NativeCallActivity::class.java)
            .putExtra(NativeCallActivity.EXTRA_CALL_ID, callId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
