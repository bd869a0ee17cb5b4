package one.sozv.chatkit.call

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import one.sozv.chatkit.SozvForeground
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.VideoSink
import java.util.Collections
import java.util.LinkedHashSet

/**
 * Process-wide native-media call runtime. Holds the active call, at
 * most one held call, and the EGL context shared by every renderer.
 * Changes to the active and held calls are reported to the current
 * [SozvCallKit.host].
 */
object SozvCallRuntime {
    private const val EARLY_NONE = 0
    private const val EARLY_PENDING = 1
    private const val EARLY_PROVIDED = 2
    private const val EARLY_SENT = 3
    private const val HOLD_ARM_WINDOW_MS = 30_000L
    const val LOCAL_STREAM_ID = "sozv-android-native-stream"
    private const val LOCAL_TALK_LEVEL_KEY = "__local__"
    private const val MAX_UNANSWERED_OFFER_RETRIES = 2
    private const val MIC_PERMISSION_POLL_TICKS = 7
    private const val PEER_GONE_CHECK_MS = 1000L
    const val PEER_GONE_MS = 8000L
    const val PEER_GONE_REASON = "local-peer-gone"
    private const val TAG = "SozvAndroidNativeMedia"
    private const val TALK_LEVEL_INTERVAL_MS = 300L
    private const val UNANSWERED_OFFER_RETRY_MS = 8000L
    private const val WARM_MEDIA_WAIT_MS = 1600L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    @Volatile private var activeSession: CallSession? = null

    /**
     * Second call kept on hold while the active one is on screen.
     * At most one is held at a time.
     */
    @Volatile private var heldSession: CallSession? = null

    /**
     * While the elapsed-realtime clock is before this instant, the next
     * call that starts holds the current call instead of stopping it.
     */
    @Volatile private var holdNextStartUntilMs = 0L

    @Volatile private var eglBase: EglBase? = null
    @Volatile private var factoryInitialized = false

    /**
     * Recently ended call ids, oldest first.
     */
    private val endedCallIds: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())

    private val MODERATION_TARGET_ACTIONS = setOf(
        SozvModerationAction.MUTE,
        SozvModerationAction.ALLOW,
        SozvModerationAction.REMOVE,
        SozvModerationAction.GIVE_FLOOR,
    )

    /**
     * Active and held call ids last reported to the host, so an
     * unchanged pair is not reported again.
     */
    private var notifiedCalls: Pair<String?, String?> = null to null

    /**
     * The two sessions changed: pushes active and held to the host
     * after the caller committed the shift. Unchanged, nothing is
     * sent.
     */
    private fun notifyCallsChanged(reason: String) {
        // The pair is read and compared under the lock, so two callers racing after the same shift
        // report it once. The host is called outside the lock.
        val next = synchronized(lock) {
            (activeSession?.callId to heldSession?.callId)
                .also { if (it == notifiedCalls) return }.also {
                    notifiedCalls = it
                }
        }
        Log.i(TAG, "calls changed reason=$reason " +
            "active=${next.first} held=${next.second}")
        // A failing host is only logged. The runtime state has already shifted and is not rolled
        // back.
        runCatching { SozvCallKit.host.onRuntimeCallsChanged(next.first, next.second, reason) }
            .onFailure { Log.w(TAG, "host onRuntimeCallsChanged failed reason=$reason", it) }
    }

    /**
     * The EGL context shared by every renderer, created on first use.
     */
    fun sharedEglContext(): EglBase.Context = synchronized(lock) {
        (eglBase ?: EglBase.create().also { eglBase = it }).eglBaseContext
    }

    /**
     * Start a call, or return the existing one if it is already
     * running. A held call with this id is swapped back in instead.
     * The [SozvCallSignaling] is resolved only when a new session is
     * actually built.
     */
    fun start(
        context: Context,
        config: SozvCallStartConfig,
        signaling: () -> SozvCallSignaling,
    ): JSONObject {
        val callId = config.callId.trim()
        // A blank id never reaches the session slots. The untrimmed id is echoed back in the
        // unsupported state.
        if (callId.isEmpty()) return unsupportedState(config.callId)

        val appContext = context.applicationContext
        (appContext as? Application)?.let(SozvForeground::attach)

        var heldCurrent = false
        var swapOnly = false

        val session = synchronized(lock) {
            val active = activeSession
            val held = heldSession
            when {
                // Already running: only the desired video changes.
                active != null && active.callId == callId -> {
                    // A non-null startWithLocalVideo overrides isVideo. Only when it is null does
                    // isVideo decide.
                    active.updateDesiredVideo(config.startWithLocalVideo ?: config.isVideo)
                    active
                }
                // The held call: resuming it is a swap.
                held != null && held.callId == callId -> {
                    swapOnly = true
                    held
                }
                else -> {
                    // The armed window is consumed by any new start, even one with no current call
                    // to hold.
                    val armed = holdNextStartUntilMs > SystemClock.elapsedRealtime()
                    holdNextStartUntilMs = 0L
                    val carry = (config.holdCurrent || armed) &&
                        active != null && !active.isStopped
                    val ongoing = if (carry) {
                        // The ongoing-call snapshot is taken before the slots shift, so it still
                        // describes the call that goes on hold.
                        NativeOngoingCall.current()
                    } else {
                        null
                    }
                    // The active slot is empty while the old call is held or stopped. A concurrent
                    // session() lookup then finds nothing rather than a half-moved call.
                    activeSession = null
                    if (carry && active != null) {
                        // The current call goes on hold; a previously held
                        // call gives way to it.
                        heldSession = null
                        held?.stop("superseded-held")
                        heldSession = active
                        active.setHeld(true)
                        NativeCallScreenStore.moveToHeld(active.callId, ongoing)
                        Log.i(TAG, "start: callId=${active.callId} held" +
                            " for callId=$callId")
                        heldCurrent = true
                    } else {
                        active?.stop("superseded")
                    }
                    // A restarted id must not keep answering true from wasEnded.
                    endedCallIds.remove(callId)
                    // Signaling is resolved only here, under the lock, and only when a new session
                    // is built.
                    val created = CallSession(appContext!!, config, signaling())
                    activeSession = created
                    created.start()
                    created
                }
            }
        }

        // Resuming the held call goes through swapHeld, which does its own host notification and
        // screen swap.
        if (swapOnly) {
            swapHeld("start")
            return session.state()
        }
        notifyCallsChanged(if (heldCurrent) "start-hold" else "start")
        // The screen is replaced only when it shows a different call, so a repeated start keeps
        // the current screen state.
        if (NativeCallScreenStore.current()?.callId != callId) {
            NativeCallScreenStore.show(initialSnapshot(config))
        }
        // localVideoEnabled is what the config asked for. localCameraActive is what the session
        // actually has running.
        updateScreen(
            callId,
            mediaConnected = session.isMediaConnected,
            localVideoEnabled = config.isVideo || config.startWithLocalVideo == true,
            localCameraActive = session.isLocalVideoEnabled,
            hasRemoteVideoTrack = session.hasRemoteVideo(),
            hasRemoteVideoFrames = session.hasRemoteVideoFrames(),
            usingFrontCamera = session.isUsingFrontCamera,
            isPublicRoom = session.isPublicRoom,
        )
        return session.state()
    }

    private fun initialSnapshot(config: SozvCallStartConfig): NativeCallScreenSnapshot {
        val fallbackTitle = if (config.isRoom) "Room" else "Outgoing call"
        val effectiveVideo = config.isVideo || config.startWithLocalVideo == true
        return NativeCallScreenSnapshot(
            config.callId.trim(),
            config.displayName?.trim().orEmpty().ifEmpty { NativeCallL10n.t(fallbackTitle) },
            config.avatarUrl?.trim()?.takeUnless { it.isEmpty() },
            false,
            false,
            false,
            0.0,
            false,
            false,
            false,
            effectiveVideo,
            false,
            false,
            false,
            true,
            0,
            config.isRoom,
            config.isRoomOrganizer,
            config.shareUrl?.trim()?.takeUnless { it.isEmpty() },
            emptyList(),
            null,
            config.locale?.trim()?.takeUnless { it.isEmpty() }?.let {
                NativeCallScreenMetaState(it)
            },
            presentation = config.presentation,
        )
    }

    // Remembers an ended call id; only the 16 most recent are kept,
    // the eldest goes first.
    private fun noteEnded(callId: String) {
        // This locks the synchronized set's own monitor, so remove, add and trim run as one step
        // against other set operations.
        synchronized(endedCallIds) {
            // Re-adding an id alone would keep its old position. Removing it first moves it to the
            // newest end.
            endedCallIds.remove(callId)
            endedCallIds.add(callId)
            // With 17 entries the first, oldest one is dropped, leaving 16.
            while (endedCallIds.size > 16) {
                endedCallIds.remove(endedCallIds.first())
            }
        }
    }

    fun wasEnded(callId: String?): Boolean {
        val id = callId?.trim() ?: return false
        // An id whose session is still active or held never counts as ended.
        return id.isNotEmpty() && session(id) == null && id in endedCallIds
    }

    /**
     * True when the active or held call has another id and is not
     * stopped.
     */
    fun hasLiveCallOtherThan(callId: String?): Boolean {
        // A null or blank id becomes "", so any live call then counts as other.
        val current = callId?.trim().orEmpty()
        return synchronized(lock) {
            listOfNotNull(activeSession, heldSession)
                .any { it.callId != current && !it.isStopped }
        }
    }

    /**
     * Base snapshot of the active call, or null when there is none or
     * it has stopped.
     */
    fun activeCallSnapshot(): NativeCallScreenSnapshot? {
        val active = activeSession?.takeUnless { it.isStopped } ?: return null
        return active.baseSnapshot()
    }

    /**
     * Session for the named call, whichever slot holds it. A null or
     * blank callId finds nothing.
     */
    private fun session(callId: String?): CallSession? {
        // The volatile slots are read without the lock. A concurrent shift can make the answer
        // briefly stale.
        val requested = callId?.trim()
        if (requested.isNullOrEmpty()) return null
        val active = activeSession
        if (active != null && active.callId == requested) return active
        val held = heldSession
        if (held != null && held.callId == requested) return held
        return null
    }

    /** State of the call with this id, active or held. */
    fun getCall(callId: String): JSONObject? = session(callId)?.state()

    /** State of the active call. */
    fun getActiveCall(): JSONObject? = activeSession?.state()

    /** The id of the active call. */
    fun activeCallId(): String? = activeSession?.callId

    /** State of the held call. */
    fun getHeldCall(): JSONObject? = heldSession?.state()

    /** The held call's id. */
    fun heldCallId(): String? = heldSession?.callId

    /**
     * Hold, rather than stop, the current call if another call starts
     * within the next thirty seconds.
     */
    fun armHoldForNextCall() {
        // For example, at elapsedRealtime 100_000 a start before 130_000 holds the current call.
        holdNextStartUntilMs = SystemClock.elapsedRealtime() + HOLD_ARM_WINDOW_MS
    }

    /** Cancels [armHoldForNextCall]. */
    fun disarmHoldForNextCall() {
        holdNextStartUntilMs = 0L
    }

    /**
     * Puts the active call on hold and resumes the held one. The held
     * call is resumed once the other call's media is on hold. False when
     * there are not two calls.
     */
    fun swapHeld(reason: String = "swap"): Boolean {
        // The ongoing-call snapshot is taken before the swap, while it still describes the call
        // about to be held.
        val snapshot = NativeOngoingCall.current()
        // Both slots are exchanged under one lock, so no reader sees the same session in both
        // slots or either slot empty.
        val (toHold, toResume) = synchronized(lock) {
            val active = activeSession ?: return false
            val held = heldSession ?: return false
            activeSession = held
            heldSession = active
            active to held
        }
        Log.i(TAG, "swap reason=$reason hold=${toHold.callId} resume=${toResume.callId}")
        notifyCallsChanged(reason)
        // The resume runs in the hold callback, so the two calls' media never run unheld at once.
        toHold.setHeld(true) {
            toResume.setHeld(false)
        }
        // Screen store changes run on the main thread. The ongoing call is replaced only when swap
        // reports false in its second value.
        mainHandler.post {
            val swapped = NativeCallScreenStore.swap(toResume.callId, snapshot)
            if (swapped != null && !swapped.second) {
                NativeOngoingCall.replace(swapped.first)
            }
        }
        return true
    }

    /**
     * Turn hold on or off for a call by id. Both directions need the
     * other call to exist: hold if it is the active one and another is
     * held, resume if it is the held one; anything else is nothing to
     * do and answers false.
     */
    fun setCallHeld(callId: String, held: Boolean): Boolean {
        val session = session(callId) ?: return false
        // This is an identity comparison: the found session is the held one only if it is that
        // same object.
        val isHeld = session === heldSession
        // Holding needs a held call to trade places with. A lone active call is left as is and
        // answers false.
        if (held && !isHeld && heldSession != null) return swapHeld("system-hold")
        if (!held && isHeld) return swapHeld("system-unhold")
        return false
    }

    /** State of the active call when it is a public room. */
    fun getActivePublicRoomCall(): JSONObject? =
        activeSession?.takeIf { it.isPublicRoom }?.state()

    /** True when the active or held call has this id. */
    fun hasActiveCall(callId: String): Boolean = session(callId) != null

    fun hasLocalVideoTrack(callId: String): Boolean =
        session(callId)?.hasLocalVideoTrack() == true

    fun attachRenderers(
        callId: String,
        remoteRenderer: VideoSink?,
        localRenderer: VideoSink?,
    ) {
        session(callId)?.attachRenderers(remoteRenderer, localRenderer)
    }

    fun detachRenderers(
        callId: String,
        remoteRenderer: VideoSink?,
        localRenderer: VideoSink?,
    ) {
        session(callId)?.detachRenderers(remoteRenderer, localRenderer)
    }

    fun attachParticipantRenderer(callId: String, peerId: String?, renderer: VideoSink?) {
        session(callId)?.attachParticipantRenderer(peerId, renderer)
    }

    fun detachParticipantRenderer(callId: String, peerId: String?, renderer: VideoSink?) {
        session(callId)?.detachParticipantRenderer(peerId, renderer)
    }

    fun connectedSinceElapsedMs(callId: String): Long? = session(callId)?.connectedSinceElapsedMs

    /** Microphone issue of the call with this id, if any. */
    fun micIssue(callId: String?): SozvMicIssue? = session(callId)?.micIssue

    /** Lets the active and held calls re-check the microphone permission. */
    fun onMicPermissionChanged(context: Context, reason: String) {
        // The sessions are copied under the lock and refreshed outside it, so a session's refresh
        // never runs while the lock is held.
        val sessions = synchronized(lock) {
            listOfNotNull(activeSession, heldSession)
        }
        Log.i(TAG, "mic permission changed reason=$reason " +
            "granted=${SozvMicAccess.hasPermission(context)} sessions=${sessions.size}")
        for (session in sessions) {
            session.refreshMicPermission(reason)
        }
    }

    fun retryMicrophone(callId: String?) {
        session(callId)?.retryMicrophone()
    }
}
