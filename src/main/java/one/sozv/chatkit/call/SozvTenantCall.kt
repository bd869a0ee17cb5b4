package one.sozv.chatkit.call

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import one.sozv.chatkit.SozvForeground
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Native calls in a tenant room (room token + participant token), for the host app's Java code.
 *
 * Besides live calls, the call screen can show a placeholder: a ringing incoming call
 * ([showIncoming]) or a dialing screen ([presentDialing]) before the room exists. [present] and
 * [connectDialing] replace the placeholder with the live call.
 */
object SozvTenantCall {
    private const val TAG = "SozvTenantCall"

    /** People the host offers for a group call, instead of the server directory. */
    fun interface GroupDirectory {
        fun directory(
            roomToken: String,
            query: String,
            mode: SozvGroupDirectoryMode,
            done: (List<SozvGroupDirectorySection>) -> Unit,
        )
    }

    /** Called on the main thread whenever a group call's confirmed state changes. */
    @Volatile
    @JvmStatic
    var onGroupStateChanged: ((SozvGroupStateSnapshot) -> Unit)? = null

    @Volatile
    @JvmStatic
    var groupDirectory: GroupDirectory? = null

    private class Placeholder(
        val callId: String,
        val incoming: Boolean,
        val onDeclineWithChat: Runnable? = null,
        val onEnded: Runnable? = null,
        val onDeclined: Runnable? = null,
        val onAccepted: Runnable? = null,
        val onHangup: Runnable? = null,
    ) {
        @Volatile var answering = false
    }

    private class Live(val onChat: Runnable?, val onFinished: Runnable?, val context: Context, val outgoing: Boolean) {
        /** The call screen as last shown, kept for the "no answer" screen. */
        @Volatile var last: NativeCallScreenSnapshot? = null
    }

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var placeholder: Placeholder? = null
    private val live = ConcurrentHashMap<String, Live>()

    /** Prepares the call kit once the app starts; from API 24. */
    @JvmStatic
    fun install(app: Application) {
        SozvForeground.attach(app)
        NativeCallScreenStore.addListener { shown -> shown?.let { live[it.callId]?.last = it } }
        // The ongoing call follows the call screen from the start, so the strip sees every call.
        NativeOngoingCall.current()
    }

    /** The call id the call screen uses for a room. */
    @JvmStatic
    fun callIdFor(roomToken: String): String = "room-" + roomToken.trim()

    @JvmStatic
    fun hasMicrophonePermission(context: Context): Boolean = SozvMicAccess.hasPermission(context)

    /** A placeholder or a live native call is up. */
    @JvmStatic
    fun isActive(): Boolean = placeholder != null || SozvCallRuntime.getActiveCall() != null

    @JvmStatic
    fun getCurrentCallId(): String? = placeholder?.callId ?: SozvCallRuntime.activeCallId()

    internal fun isPlaceholder(callId: String): Boolean = placeholder?.callId == callId

    /**
     * Starts the live call of [args] on the call screen and returns its call id. A placeholder on
     * screen is ended first. [onChat] opens the call's chat from the screen; [onFinished] runs
     * once the call ended. Throws when the native runtime does not start.
     */
    @JvmStatic
    fun present(context: Context, args: SozvTenantCallArgs, onChat: Runnable?, onFinished: Runnable?): String {
        val callId = callIdFor(args.roomToken)
        endPlaceholder()
        live[callId] = Live(onChat, onFinished, context.applicationContext, args.isCaller)
        val config = SozvCallStartConfig(
            callId = callId,
            isVideo = args.isVideo,
            title = args.contactName.takeIf { it.isNotBlank() },
            avatarUrl = args.photoUrl,
            locale = args.locale,
            presentation = SozvCallPresentation(aiAnalysis = args.aiAnalysis, agent = args.agent),
            outgoing = args.isCaller,
            initialTargetPeerId = "remote",
            agentVoice = args.isAgent,
        )
        val state = try {
            SozvCallRuntime.start(context, config) { SozvTenantRoomSignaling(args) }
        } catch (error: RuntimeException) {
            live.remove(callId)
            throw error
        }
        if (!state.optBoolean("supported", false)) {
            live.remove(callId)
            throw IllegalStateException("native call did not start callId=$callId")
        }
        Log.i(TAG, "present callId=$callId role=${args.role} video=${args.isVideo}")
        SozvCallKit.launchCallScreen(context, callId)
        return callId
    }

    /**
     * Shows a ringing incoming call before its room is known. The screen's buttons call
     * [onAccepted], [onDeclined] (after [onDeclineWithChat] when declined with a message);
     * [onEnded] runs whenever the placeholder goes away.
     */
    @JvmStatic
    fun showIncoming(
        context: Context,
        args: SozvTenantCallArgs,
        onDeclineWithChat: Runnable?,
        onEnded: Runnable?,
        onDeclined: Runnable?,
        onAccepted: Runnable?,
    ) {
        val callId = callIdFor(args.roomToken)
        endPlaceholder()
        placeholder = Placeholder(callId, true, onDeclineWithChat, onEnded, onDeclined, onAccepted)
        NativeCallScreenStore.show(placeholderSnapshot(callId, args.contactName, args.photoUrl, true, args.isVideo, args.locale))
        SozvCallKit.launchCallScreen(context, callId)
    }

    /**
     * Shows the dialing screen of an outgoing call whose room is still being made; [fields] are
     * those of [SozvTenantCallArgs] (contactName, contactAvatarUrl, isVideo, locale). Returns the
     * screen's call id; [onHangup] runs when the user hangs up there.
     */
    @JvmStatic
    fun presentDialing(context: Context, fields: Map<String, Any?>, onHangup: Runnable?): String? {
        val callId = "dialing-" + UUID.randomUUID().toString()
        endPlaceholder()
        placeholder = Placeholder(callId, false, onHangup = onHangup)
        val name = (fields["contactName"] as? String)?.trim().orEmpty()
        val avatar = (fields["contactAvatarUrl"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        val video = fields["isVideo"] as? Boolean ?: false
        val locale = (fields["locale"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        NativeCallScreenStore.show(placeholderSnapshot(callId, name, avatar, false, video, locale))
        SozvCallKit.launchCallScreen(context, callId)
        return callId
    }

    /**
     * Joins the room of a dialing screen. Null when the dialing screen [callId] is no longer up
     * (the user hung up); otherwise the live call's id.
     */
    @JvmStatic
    fun connectDialing(
        context: Context,
        callId: String,
        args: SozvTenantCallArgs,
        onChat: Runnable?,
        onFinished: Runnable?,
    ): String? {
        val current = placeholder
        if (current == null || current.incoming || current.callId != callId) return null
        // The live call takes the dialing screen over; its hangup no longer applies.
        placeholder = null
        return present(context, args, onChat, onFinished)
    }

    /** Answers the ringing placeholder as its accept button would; false when none rings. */
    @JvmStatic
    fun answerIncoming(activity: Activity): Boolean {
        val current = placeholder?.takeIf { it.incoming && !it.answering } ?: return false
        return handleControlAction(activity, "accept", current.callId)
    }

    /** Brings the call screen of the current call back. */
    @JvmStatic
    fun expand(context: Context) {
        val callId = getCurrentCallId() ?: return
        if (NativeCallScreenStore.current()?.callId != callId) {
            NativeOngoingCall.current()?.takeIf { it.callId == callId }?.let { NativeCallScreenStore.restore(it) }
        }
        SozvCallKit.launchCallScreen(context, callId)
    }

    /** Closes the call screen; the call goes on in the strip. */
    @JvmStatic
    fun minimize() {
        main.post { NativeCallActivity.minimizeShown() }
    }

    /** Ends the placeholder if one is up, otherwise the active live call. */
    @JvmStatic
    fun end() {
        if (placeholder != null) {
            endPlaceholder()
            return
        }
        val callId = SozvCallRuntime.activeCallId() ?: return
        SozvCallRuntime.endCall(callId, "local-end")
    }

    /** Handles the screen actions of a placeholder; false for any other call. */
    internal fun handleControlAction(context: Context, action: String, callId: String): Boolean {
        val current = placeholder?.takeIf { it.callId == callId } ?: return false
        when (action) {
            "accept" -> {
                if (!current.incoming || current.answering) return true
                current.answering = true
                NativeCallScreenStore.update(NativeCallScreenPatch(callId, isIncoming = false))
                current.onAccepted?.run()
            }
            "reject", "end" -> {
                if (current.incoming && !current.answering) {
                    current.onDeclined?.run()
                } else if (!current.incoming) {
                    current.onHangup?.run()
                }
                if (placeholder === current) endPlaceholder()
            }
            "decline-chat" -> {
                if (current.incoming && !current.answering) {
                    current.onDeclineWithChat?.run()
                    current.onDeclined?.run()
                }
                if (placeholder === current) endPlaceholder()
            }
            // Other controls only change the placeholder screen.
            else -> NativeCallScreenStore.applyAction(callId, action)
        }
        return true
    }

    private fun endPlaceholder() {
        val current = placeholder ?: return
        placeholder = null
        NativeCallScreenStore.hide(current.callId)
        NativeOngoingCall.ended(current.callId)
        if (current.incoming) current.onEnded?.run()
    }

    internal fun onRuntimeEnded(callId: String, reason: String) {
        val ended = live.remove(callId) ?: return
        Log.i(TAG, "live call ended callId=$callId reason=$reason")
        ended.onFinished?.let { main.post(it) }
        // An outgoing call that nobody answered comes back as the "no answer" screen.
        val last = ended.last?.takeIf {
            ended.outgoing && !it.isConnected && SozvTenantProtocol.endReason(reason) == SozvCallEndReason.MISSED
        } ?: return
        main.post {
            NativeCallScreenStore.show(last.copy(unanswered = NativeCallUnansweredState(last.callerName, canRemind = true)))
            SozvCallKit.launchCallScreen(ended.context, callId)
        }
    }

    internal fun canOpenChat(): Boolean {
        val callId = SozvCallRuntime.activeCallId() ?: return false
        return live[callId]?.onChat != null
    }

    internal fun openChat(callId: String) {
        val chat = live[callId]?.onChat ?: return
        minimize()
        main.post(chat)
    }

    private fun placeholderSnapshot(
        callId: String,
        name: String,
        avatarUrl: String?,
        incoming: Boolean,
        video: Boolean,
        locale: String?,
    ): NativeCallScreenSnapshot = NativeCallScreenSnapshot(
        callId,
        name.ifBlank { NativeCallL10n.t("Call", locale) },
        avatarUrl,
        incoming,
        false,
        false,
        0.0,
        false,
        false,
        false,
        video,
        false,
        false,
        false,
        true,
        0,
        false,
        false,
        null,
        emptyList(),
        null,
        locale?.let { NativeCallScreenMetaState(it) },
    )
}
