/*
 * Runs native WebRTC calls from a process-wide singleton that keeps one active call session and at
 * most one held session, and routes screen actions, renderer changes and permission events to the
 * matching session by trimmed call id. Each CallSession owns a handler thread. Signaling
 * callbacks, peer-connection setup, offer/answer exchange, hold changes and a 300 ms talk-level
 * poll run on that thread, while renderers, the audio router and call-screen patches run on the
 * main thread. Slot changes happen under a shared lock and are then reported to the host, the
 * call-screen store and the ongoing-call notification. A session's start must run before anything
 * posts to it, and stop unhooks renderers on the main thread before media is released on the
 * session thread.
 */
package one.sozv.chatkit.call

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvNotice
import one.sozv.chatkit.voice.SozvAgentVoice
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
/**
 * Process-wide native-media call runtime. Holds the active call, at
 * most one held call, and the EGL context shared by every renderer.
 * Changes to the active and held calls are reported to the current
 * [SozvCallKit.host].
 */
object SozvCallRuntime {
    /**
     * Values of MeshPeerContext.earlyOffer, in the order a prepared offer moves through them: no
     * early offer, offer being created or gathering, offer handed to the voice signaling, and
     * offer sent or accepted. MeshPeerObserver.onIceCandidate compares against the raw values 1
     * and 2, which are EARLY_PENDING and EARLY_PROVIDED.
     */
    private const val EARLY_NONE = 0
    private const val EARLY_PENDING = 1
    private const val EARLY_PROVIDED = 2
    private const val EARLY_SENT = 3
    /**
     * Length of the window opened by armHoldForNextCall. Any start that builds a new session
     * consumes and clears the window, whether or not it was used.
     */
    private const val HOLD_ARM_WINDOW_MS = 30_000L
    /**
     * Stream id put on every local audio and video sender and on precreated video transceivers, so
     * all local tracks share one stream.
     */
    const val LOCAL_STREAM_ID = "sozv-android-native-stream"
    /**
     * Key for the local level inside peerAudioLevels. It sits beside peer ids and is removed
     * before the loudest remote speaker is picked.
     */
    private const val LOCAL_TALK_LEVEL_KEY = "__local__"
    /**
     * In public rooms, an offer still in HAVE_LOCAL_OFFER is resent with an ICE restart at most
     * this many times per peer context.
     */
    private const val MAX_UNANSWERED_OFFER_RETRIES = 2
    /**
     * With the 300 ms poll interval, a missing microphone permission is rechecked about every 2.1
     * seconds (7 × 300 ms).
     */
    private const val MIC_PERMISSION_POLL_TICKS = 7
    /**
     * Interval at which checkPeerGone runs while the peer-gone watch is following a peer that left
     * signaling.
     */
    private const val PEER_GONE_CHECK_MS = 1000L
    const val PEER_GONE_MS = 8000L
    /**
     * Stop reason used by checkPeerGone. Only this exact reason makes stop use the peer-ended
     * toast title.
     */
    const val PEER_GONE_REASON = "local-peer-gone"
    private const val TAG = "SozvAndroidNativeMedia"
    /**
     * Delay between talk-level polls. Each poll re-posts the same runnable with this delay, even
     * after a failure.
     */
    private const val TALK_LEVEL_INTERVAL_MS = 300L
    /**
     * Delay before an unanswered public-room offer is checked. With two retries, offers go out at
     * about 0 s, 8 s and 16 s.
     */
    private const val UNANSWERED_OFFER_RETRY_MS = 8000L
    /**
     * Upper bound passed to takeWarmMedia. The wait happens on the session thread, so the main
     * thread is never blocked by it.
     */
    private const val WARM_MEDIA_WAIT_MS = 1600L

    /**
     * Main-looper handler. Renderer sinks, the audio router, call-screen updates and notices are
     * reached through posts to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the two session slots, EGL creation, the one-time WebRTC initialization and
     * notifiedCalls. Java monitors are reentrant, so a session stopped inside start can run
     * detachSession under the same lock.
     */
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

    /**
     * Created lazily under lock by sharedEglContext or ensureFactory. It is then reused by every
     * renderer and by each factory's video encoder and decoder.
     */
    @Volatile private var eglBase: EglBase? = null
    /**
     * Flag for the double-checked PeerConnectionFactory.initialize in ensureFactory. The second
     * check inside the lock keeps initialization to one run per process.
     */
    @Volatile private var factoryInitialized = false

    /**
     * Recently ended call ids, oldest first.
     */
    private val endedCallIds: MutableSet<String> =
        Collections.synchronizedSet(LinkedHashSet())

    /** Moderation actions that carry a target peer in the `room-action:<wire>:<peerId>` form. */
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
        // The pair is built and compared under lock. The return inside the inline lambdas leaves
        // the whole function, so an unchanged pair sends nothing: reporting active "a" with held
        // null twice logs only once.
        val next = synchronized(lock) {
            (activeSession?.callId to heldSession?.callId)
                .also { if (it == notifiedCalls) return }.also {
                    notifiedCalls = it
                }
        }
        Log.i(TAG, "calls changed reason=$reason " +
            "active=${next.first} held=${next.second}")
        // The host is called after the lock is released. A throwing host is only logged, and
        // because notifiedCalls already holds the new pair, that pair is not reported again.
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
        // Blank or whitespace-only ids are refused with the unsupported state, which echoes the
        // untrimmed id the caller passed.
        val callId = config.callId.trim()
        if (callId.isEmpty()) return unsupportedState(config.callId)

        // The session keeps only the application context. When it is an Application, it is
        // attached to the foreground tracker that showRoomNotice and isAppOnScreen later query.
        val appContext = context.applicationContext
        (appContext as? Application)?.let(SozvForeground::attach)

        // Set inside the locked block and read after it, so the swap, notification and screen
        // calls below run outside the lock.
        var heldCurrent = false
        var swapOnly = false

        // The whole slot decision runs under lock, including building and starting a new session.
        // Two concurrent starts therefore cannot both install a session in the active slot.
        val session = synchronized(lock) {
            val active = activeSession
            val held = heldSession
            when {
                // Already running: only the desired video changes.
                active != null && active.callId == callId -> {
                    // startWithLocalVideo, when set, overrides isVideo. For example, isVideo true
                    // with startWithLocalVideo false keeps the camera off.
                    active.updateDesiredVideo(config.startWithLocalVideo ?: config.isVideo)
                    active
                }
                // The held call: resuming it is a swap.
                held != null && held.callId == callId -> {
                    swapOnly = true
                    held
                }
                else -> {
                    // Example: armed at 1,000 ms, the window lasts until 31,000 ms. A start at
                    // 20,000 ms holds the current call; a start at 40,000 ms does not. Either way
                    // the window is cleared right here.
                    val armed = holdNextStartUntilMs > SystemClock.elapsedRealtime()
                    holdNextStartUntilMs = 0L
                    // Holding needs a live active call. With none, or with a stopped one, the new
                    // call simply replaces it.
                    val carry = (config.holdCurrent || armed) &&
                        active != null && !active.isStopped
                    val ongoing = if (carry) {
                        // Read before the active call is moved, so the held screen entry receives
                        // the notification state of the call going on hold.
                        NativeOngoingCall.current()
                    } else {
                        null
                    }
                    // The active slot is emptied first. The stop calls below then find their
                    // session in neither slot the way detachSession checks, so they promote
                    // nothing and report no change.
                    activeSession = null
                    if (carry && active != null) {
                        // The current call goes on hold; a previously held
                        // call gives way to it.
                        heldSession = null
                        // The held slot was cleared just before, so the old held call stops as
                        // untracked: it resumes nothing and sends no calls-changed report.
                        held?.stop("superseded-held")
                        heldSession = active
                        // The hold's media change is posted to the held call's own thread and runs
                        // independently of the new session.
                        active.setHeld(true)
                        NativeCallScreenStore.moveToHeld(active.callId, ongoing)
                        Log.i(TAG, "start: callId=${active.callId} held" +
                            " for callId=$callId")
                        heldCurrent = true
                    } else {
                        // Without holding, the previous active call stops as superseded. stop
                        // skips the ended toast for reasons starting with "superseded".
                        active?.stop("superseded")
                    }
                    // A reused id is no longer reported by wasEnded once its new session exists.
                    endedCallIds.remove(callId)
                    // The signaling factory is invoked only here, so the other two branches never
                    // build a signaling object.
                    val created = CallSession(appContext!!, config, signaling())
                    activeSession = created
                    // Returns quickly: it starts the session thread and posts media setup to it.
                    created.start()
                    created
                }
            }
        }

        // Resuming a held call goes through swapHeld, which takes the lock and notifies on its
        // own. The returned state is read before the swap's posted media work has run.
        if (swapOnly) {
            swapHeld("start")
            return session.state()
        }
        // For an already-running call the active and held ids are unchanged, so this notify sends
        // nothing.
        notifyCallsChanged(if (heldCurrent) "start-hold" else "start")
        // A call already on screen keeps its snapshot. Otherwise a fresh one built from the config
        // is shown before the patch below.
        if (NativeCallScreenStore.current()?.callId != callId) {
            NativeCallScreenStore.show(initialSnapshot(config))
        }
        // For a new session these flags still hold their initial values, because media setup runs
        // later on the session thread; updateScreenFromState pushes the real values afterwards.
        updateScreen(
            callId,
            connected = session.isMediaConnected,
            isVideo = config.isVideo || config.startWithLocalVideo == true,
            localVideo = session.isLocalVideoEnabled,
            remoteVideo = session.hasRemoteVideo(),
            remoteFrames = session.hasRemoteVideoFrames(),
            frontCamera = session.isUsingFrontCamera,
            isPublicRoom = session.isPublicRoom,
        )
        return session.state()
    }

    /**
     * Blank display names fall back to a localized "Room" or "Outgoing call", and blank avatar,
     * share URL and locale become null. The effective-video rule matches the one start uses.
     */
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
                // Meta state is attached only when a non-blank locale was given.
                NativeCallScreenMetaState(it)
            },
            presentation = config.presentation,
        )
    }

    // Remembers an ended call id; only the 16 most recent are kept,
    // the eldest goes first.
    private fun noteEnded(callId: String) {
        // The synchronized wrapper uses the set itself as its monitor, so this remove-add-trim
        // sequence is atomic against other set calls. Removing first moves a repeated id to the
        // newest end of the LinkedHashSet, so a re-ended call is not trimmed early.
        synchronized(endedCallIds) {
            endedCallIds.remove(callId)
            endedCallIds.add(callId)
            while (endedCallIds.size > 16) {
                endedCallIds.remove(endedCallIds.first())
            }
        }
    }

    /**
     * A call counts as ended only while no slot holds its id. A restarted call with the same id
     * therefore reports false.
     */
    fun wasEnded(callId: String?): Boolean {
        val id = callId?.trim() ?: return false
        return id.isNotEmpty() && session(id) == null && id in endedCallIds
    }

    /**
     * True when the active or held call has another id and is not
     * stopped.
     */
    fun hasLiveCallOtherThan(callId: String?): Boolean {
        // A null or blank id becomes empty, and then any live call counts as other.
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
        val requested = callId?.trim()
        if (requested.isNullOrEmpty()) return null
        // Both volatile slots are read without the lock, so the result can be out of date as soon
        // as it is returned.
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
        // Uses elapsedRealtime, which wall-clock changes do not affect. Calling again extends the
        // window to thirty seconds from now.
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
        // Read before taking the lock and later handed to the screen store, which needs the
        // notification state of the call going on hold.
        val snapshot = NativeOngoingCall.current()
        // A missing active or held call returns false from swapHeld itself and leaves both slots
        // untouched.
        val (toHold, toResume) = synchronized(lock) {
            val active = activeSession ?: return false
            val held = heldSession ?: return false
            activeSession = held
            heldSession = active
            active to held
        }
        Log.i(TAG, "swap reason=$reason hold=${toHold.callId} resume=${toResume.callId}")
        // The host hears of the new pair before any media change.
        notifyCallsChanged(reason)
        // The resume runs in the callback of the call being held. That callback fires after its
        // media was put on hold on its own thread, or at once if it was already held or stopped,
        // so the resumed call's audio never starts first.
        toHold.setHeld(true) {
            toResume.setHeld(false)
        }
        // The screen swap is posted to the main thread. The ongoing-call notification is replaced
        // with the swap's first value only when its second value is false.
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
        // Example: with A active and B held, setCallHeld(A, true) and setCallHeld(B, false) both
        // swap. With no held call, setCallHeld(A, true) returns false and A stays active.
        val session = session(callId) ?: return false
        val isHeld = session === heldSession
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

    /**
     * Renderer changes are posted by the session to the main thread. An unknown id is ignored.
     */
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

    /**
     * Null when the id matches no call, or when the call has not connected yet.
     */
    fun connectedSinceElapsedMs(callId: String): Long? = session(callId)?.connectedSinceElapsedMs

    /** Microphone issue of the call with this id, if any. */
    fun micIssue(callId: String?): SozvMicIssue? = session(callId)?.micIssue

    /** Lets the active and held calls re-check the microphone permission. */
    fun onMicPermissionChanged(context: Context, reason: String) {
        // The slots are copied under lock and the refresh runs outside it. Each session then
        // rechecks on its own thread.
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

    /**
     * Result of ensureFactory. The session keeps the factory and audio device module and disposes
     * the factory when it stops.
     */
    class NativeMediaFactory(
        val egl: EglBase,
        val factory: PeerConnectionFactory,
        val adm: JavaAudioDeviceModule,
    )

    /**
      * Runs a call-screen control action. Hold actions work on the active session; all other
      * actions need the session for [callId]. Returns the resulting call state, or null.
      */
    fun handleControlAction(context: Context, callId: String, action: String): JSONObject? {
        /**
         * Here opening the chat changes nothing and returns no state.
         */
        if (action == "open-chat") {
            return null
        }
        /**
         * Hold actions act on the slot pair, not on callId, and answer with the state of the
         * resulting active call.
         */
        if (action == "hold-swap") {
            swapHeld("screen")
            return activeSession?.state()
        }
        if (action == "hold-merge") {
            // The merge receives the on-screen snapshot, or the notification's snapshot when no
            // screen is shown, together with the held snapshot.
            NativeCallMerge.merge(
                context,
                NativeCallScreenStore.current() ?: NativeOngoingCall.current(),
                NativeCallScreenStore.heldSnapshot(),
            )
            return activeSession?.state()
        }
        /**
         * From here on, an unknown callId returns null.
         */
        val session = session(callId) ?: return null
        if (action.startsWith("room-moderation:") || action == "room-hand:toggle") {
            session.handleRoomModerationAction(action)
            return session.state()
        }
        /**
         * Audio-route actions are recognized by the route policy. A non-route action yields null
         * and falls through to the cases below.
         */
        val routeId = SozvAudioRoutePolicy.routeIdOf(action)
        if (routeId != null) {
            session.setAudioRoute(routeId)
            return session.state()
        }
        when (action) {
            "accept" -> {
                // Accept only re-pushes the current connected flag, since media and signaling are
                // already running.
                updateScreen(session.callId, session.isMediaConnected)
                return session.state()
            }
            "reject", "end" -> {
                // The session stops and its screen is hidden. The state returned below then
                // reports active false, because stop set the stopped flag.
                session.stop("local-$action")
                NativeCallScreenStore.hide(session.callId)
            }
            "toggle-mute" -> {
                // An organizer's mute cannot be lifted from this device.
                if (session.isMuted && NativeRoomModerationStore.snapshot(session.callId)?.isSelfMuted == true) {
                    Log.i(TAG, "unmute blocked by organizer callId=${session.callId}")
                } else {
                    // Muting is always allowed; only unmuting is refused, and only while this
                    // call's moderation snapshot marks the local user as muted.
                    session.setMuted(!session.isMuted)
                }
            }
            "switch-camera" -> session.switchCamera()
            "toggle-video" -> session.updateDesiredVideo(!session.isLocalVideoEnabled)
            "toggle-speaker" -> session.setSpeaker(!session.isSpeakerEnabled)
        }
        /**
         * Camera switching and video toggling post their work, so the returned state can predate
         * it. toggle-video may also be reset to false later when the camera fails.
         */
        return session.state()
    }

    /**
     * True whenever the call exists, even when it was already in the requested state and nothing
     * changed.
     */
    internal fun setMuted(callId: String, muted: Boolean): Boolean {
        val session = session(callId) ?: return false
        if (session.isMuted != muted) {
            session.setMuted(muted)
        }
        return true
    }

    internal fun isMuted(callId: String): Boolean? = session(callId)?.isMuted

    internal fun releaseCapture(callId: String, reason: String): Boolean {
        val session = session(callId) ?: return false
        session.releaseCapture(reason)
        return true
    }

    @Throws(JSONException::class)
    fun setSpeaker(context: Context, callId: String?, enabled: Boolean): JSONObject? {
        // Only the active call is considered. A null callId takes it as is; otherwise its id must
        // equal the trimmed callId.
        val session = activeSession
            ?.takeIf { callId == null || it.callId == callId.trim() }
            ?: return null
        session.setSpeaker(enabled)
        return session.speakerState()
    }

    fun endCall(callId: String, reason: String?): JSONObject? {
        val session = session(callId) ?: return null
        session.stop(reason ?: "end-call")
        NativeCallScreenStore.hide(session.callId)
        // The state is built with active false while teardown may still be running on the
        // session's threads.
        return session.state(false)
    }

    /**
     * The identity checks clear only a slot that still points at this session. A newer session
     * placed in the slot meanwhile is left alone.
     */
    private fun clearSession(session: CallSession) {
        synchronized(lock) {
            if (activeSession === session) {
                activeSession = null
            }
            if (heldSession === session) {
                heldSession = null
            }
        }
    }

    /** Drops [session]; if it was the active one, the held session takes its place and is returned. */
    private fun detachSession(session: CallSession): CallSession? =
        synchronized(lock) {
            // Example: with A active and B held, detaching A makes B active, empties the held slot
            // and returns B. Detaching B only empties the held slot and returns null.
            if (activeSession === session) {
                val promoted = heldSession
                activeSession = promoted
                heldSession = null
                promoted
            } else {
                if (heldSession === session) {
                    heldSession = null
                }
                null
            }
        }

    /**
      * Creates the shared EGL context and initializes WebRTC once, then builds a
      * PeerConnectionFactory with its own audio device module. [micLevelGate] decides per
      * capture buffer whether the local mic level is fed; [recordListener] receives
      * AudioRecord errors and start/stop changes.
      */
    internal fun ensureFactory(
        context: Context,
        micLevelGate: () -> Boolean = { true },
        recordListener: NativeAudioRecordListener? = null,
    ): NativeMediaFactory {
        // The shared EGL context is created here if no renderer asked for it first.
        val egl =
            synchronized(lock) {
                eglBase ?: EglBase.create().also { eglBase = it }
            }

        // The unlocked check skips the lock once initialization has happened.
        if (!factoryInitialized) {
            synchronized(lock) {
                if (!factoryInitialized) {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions(),
                    )
                    factoryInitialized = true
                }
            }
        }

        // Each call builds its own audio device module and factory. Only the EGL context and the
        // one-time initialization are shared between calls.
        val adm = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            // feed the raw capture buffers to the in-call mic level while the caller allows it
            .setSamplesReadyCallback { samples ->
                if (micLevelGate()) {
                    NativeMicLevel.onSamples(samples.data, samples.audioFormat)
                }
            }
            .setAudioRecordErrorCallback(
                object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                    override fun onWebRtcAudioRecordInitError(errorMessage: String) {
                        recordListener?.onRecordError("init", errorMessage)
                    }

                    override fun onWebRtcAudioRecordStartError(
                        errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                        errorMessage: String,
                    ) {
                        // The start error code becomes part of the kind, as "start-" followed by
                        // the lowercased code name.
                        recordListener?.onRecordError("start-${errorCode.name.lowercase()}", errorMessage)
                    }

                    override fun onWebRtcAudioRecordError(errorMessage: String) {
                        recordListener?.onRecordError("record", errorMessage)
                    }
                },
            )
            .setAudioRecordStateCallback(
                object : JavaAudioDeviceModule.AudioRecordStateCallback {
                    override fun onWebRtcAudioRecordStart() {
                        recordListener?.onRecordStarted()
                    }

                    override fun onWebRtcAudioRecordStop() {
                        recordListener?.onRecordStopped()
                    }
                },
            )
            .createAudioDeviceModule()

        // Hardware-capable encoder factory sharing the EGL context, with the Intel VP8 and H.264
        // high-profile options turned on.
        val encoderFactory = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(egl.eglBaseContext)
        val pcFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
        adm.release()
        return NativeMediaFactory(egl, pcFactory, adm)
    }

    /**
      * Pushes runtime media state to the ongoing-call notification and the call screen.
      * Posted to the main thread so updates keep their order.
      */
    internal fun updateScreen(
        callId: String,
        connected: Boolean? = null,
        audioSessionActive: Boolean? = null,
        muted: Boolean? = null,
        speaker: Boolean? = null,
        isVideo: Boolean? = null,
        localVideo: Boolean? = null,
        remoteVideo: Boolean? = null,
        remoteFrames: Boolean? = null,
        frontCamera: Boolean? = null,
        isPublicRoom: Boolean? = null,
        participantSummaries: List<NativeRoomParticipantSummaryState>? = null,
        roomAdmissionPending: Boolean? = null,
    ) {
        // One post carries all values, so the notification and the call screen change together and
        // in the order the updates were posted.
        mainHandler.post {
            NativeOngoingCall.applyRuntimeUpdate(callId, connected, muted, speaker, isVideo, localVideo, remoteVideo)
            NativeCallScreenStore.update(
                NativeCallScreenPatch(
                    callId = callId,
                    connected = connected,
                    audioSessionActive = audioSessionActive,
                    muted = muted,
                    speaker = speaker,
                    isVideo = isVideo,
                    localVideo = localVideo,
                    remoteVideo = remoteVideo,
                    remoteFrames = remoteFrames,
                    frontCamera = frontCamera,
                    isPublicRoom = isPublicRoom,
                    participantSummaries = participantSummaries,
                    roomAdmissionPending = roomAdmissionPending,
                ),
            )
        }
    }

    /**
     * Has the same keys as a session's state except held, micPermission, audioState and micIssue.
     * Every flag is off, the front camera is assumed, and the given id is echoed.
     */
    fun unsupportedState(callId: String): JSONObject =
        JSONObject().apply {
            put("supported", false)
            put("active", false)
            put("connected", false)
            put("answered", false)
            put("preferWebFallback", false)
            put("isVideo", false)
            put("isLocalVideoEnabled", false)
            put("hasRemoteVideo", false)
            put("hasRemoteVideoFrames", false)
            put("hasOutboundAudioRtp", false)
            put("hasOutboundVideoRtp", false)
            put("isUsingFrontCamera", true)
            put("audioSessionActive", false)
            put("nativeSessionOwned", false)
            put("isPublicRoom", false)
            put("callDomain", "direct")
            put("callSurface", "nativeCallScreen")
            put("mediaOwner", "tauri-webview")
            put("systemUiMode", "native")
            put("outgoing", false)
            put("callId", callId)
        }

    /**
     * Blank strings become null, and isOwner false becomes null. userId keeps only positive
     * numbers: "42" gives 42, while "0" or "abc" give null.
     */
    private fun SozvCallParticipant.toMetadata(): MeshParticipantMetadata =
        MeshParticipantMetadata(
            peerId = peerId,
            displayName = displayName?.trim()?.takeIf { it.isNotEmpty() },
            avatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() },
            isOwner = if (isOwner) true else null,
            isKnown = isKnown,
            connectionState = connectionState?.trim()?.takeIf { it.isNotEmpty() },
            userId = userId?.toLongOrNull()?.takeIf { it > 0 },
        )

    /**
     * URLs are trimmed and blanks dropped. A server left with no URL yields null, which start's
     * mapNotNull leaves out. A blank username or credential is not set.
     */
    private fun SozvIceServer.toWebrtc(): PeerConnection.IceServer? {
        val urls = urls.map { it.trim() }.filter { it.isNotEmpty() }
        if (urls.isEmpty()) return null
        val builder = PeerConnection.IceServer.builder(urls)
        username?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setUsername(it) }
        credential?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setPassword(it) }
        return builder.createIceServer()
    }

    /**
     * Any type other than OFFER is handed to WebRTC as an ANSWER.
     */
    private fun SozvSessionDescription.toWebrtc(): SessionDescription =
        SessionDescription(
            if (type == SozvSessionDescription.Type.OFFER) {
                SessionDescription.Type.OFFER
            } else {
                SessionDescription.Type.ANSWER
            },
            sdp,
        )

    /**
     * Every local description other than an offer is reported as an answer.
     */
    private fun SessionDescription.toSozv(): SozvSessionDescription =
        SozvSessionDescription(
            if (type == SessionDescription.Type.OFFER) {
                SozvSessionDescription.Type.OFFER
            } else {
                SozvSessionDescription.Type.ANSWER
            },
            description,
        )

    /**
     * init binds the renderer to the shared EGL context, the same one the decoders use. Frames are
     * cropped to fill the view, and mirroring is left to the caller.
     */
    fun configureRenderer(renderer: SurfaceViewRenderer, mirror: Boolean) {
        renderer.init(sharedEglContext(), null)
        renderer.setEnableHardwareScaler(true)
        renderer.setMirror(mirror)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    }

    /**
     * Per-peer roster data from the signaling's participant list. It feeds room summaries,
     * active-speaker names and moderation user ids.
     */
    private data class MeshParticipantMetadata(
        val peerId: String,
        val displayName: String?,
        val avatarUrl: String?,
        val isOwner: Boolean?,
        val isKnown: Boolean?,
        val connectionState: String?,
        val userId: Long? = null
    )

    /**
     * Per-peer connection state, changed on the session thread. heldSenders keeps (sender id,
     * track kind) pairs recorded when hold detached them, so resume can put the right track back
     * on each sender.
     */
    internal data class MeshPeerContext(
        val peerId: String,
        val pc: PeerConnection,
        var isMakingOffer: Boolean = false,
        /** Offers sent without an answer yet. */
        var unansweredOfferRetries: Int = 0,
        var didSetRemoteDescription: Boolean = false,
        var audioSender: RtpSender? = null,
        var videoSender: RtpSender? = null,
        var audioTransceiver: RtpTransceiver? = null,
        var videoTransceiver: RtpTransceiver? = null,
        var connected: Boolean = false,
        var remoteVideoTrack: VideoTrack? = null,
        /** Inbound video has actually rendered at least one frame. */
        var hasRemoteVideoFrames: Boolean = false,
        val pendingCandidates: MutableList<IceCandidate> = mutableListOf(),
        val heldSenders: MutableList<Pair<String, String>> = mutableListOf()
    ) {
        // Early-offer state; kept outside the data properties, so not part of equals/copy.
        var earlyOffer: Int = 0
        var earlyGather: SozvEarlyOfferGather? = null
    }

    /**
     * Observer base that logs failures and ignores successes. Callers override only the callbacks
     * they need.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {
            Log.w("SozvAndroidNativeMedia", "sdp create failed: $error")
        }
        override fun onSetFailure(error: String?) {
            Log.w("SozvAndroidNativeMedia", "sdp set failed: $error")
        }
    }

    /**
     * One native call: its WebRTC media, signaling and per-peer state. Peer maps and levels are
     * changed from signalingHandler posts, and stopped ends the talk-level loop.
     */
    private class CallSession(
        private val appContext: Context,
        val config: SozvCallStartConfig,
        val signaling: SozvCallSignaling,
    ) {
        private var audioDeviceModule: JavaAudioDeviceModule? = null
        private var audioRouter: SozvAudioRouter? = null
        private var audioSource: AudioSource? = null
        var audioTrack: AudioTrack? = null
        /**
         * Set when hold stopped the camera capture. Resume restarts capture only in that case.
         */
        private var captureStoppedForHold = false

        /** Instant (elapsedRealtime) of the first connection; null until the call has connected. */
        @Volatile
        var connectedSinceElapsedMs: Long? = null
            private set
        /**
         * The EGL context and factory come from ensureFactory or from warm media. ensurePeer and
         * ensureLocalVideoTrack return null until they are set.
         */
        private var egl: EglBase? = null
        private var factory: PeerConnectionFactory? = null
        // Group-call hold. Local audio is only on with `!held && !groupHeld`.
        @Volatile var groupHeld = false
        /**
         * Slot hold. setHeld sets it at once, and the media change follows on the session thread.
         */
        @Volatile var held = false
        /**
         * Set once the signaling reports the join. An incoming call counts as answered from then
         * on.
         */
        var joinedSignalingRoom = false
        /**
         * Last media state sent over signaling. publishMicState sends again only when the computed
         * state differs.
         */
        private var lastSentMediaState: SozvLocalMediaState? = null
        private var localRenderer: VideoSink? = null
        @Volatile private var loggedMediaState: String? = null
        /**
         * True while at least one peer's ICE is connected or completed. It is recomputed on every
         * ICE change.
         */
        private var mediaConnected = false

        /**
         * Read by the runtime from any thread; written only by publishMicState.
         */
        @Volatile
        var micIssue: SozvMicIssue? = null
            private set
        // Counts talk-level polls while the microphone permission is missing.
        private var micPermissionPollTick = 0
        private var muted = false
        /**
         * Whether the reconnecting toast is up, so show and hide are not repeated.
         */
        private var reconnectNoticeShown = false
        /**
         * Kind of the last AudioRecord error, such as "init" or "record". It is cleared when
         * recording starts, on retry and on a new permission grant.
         */
        private var recordError: String? = null
        /**
         * True while the system reports every voice-communication recording as silenced.
         */
        private var recordSilenced = false
        private var recording = false
        private var recordingCallback: AudioManager.AudioRecordingCallback? = null
        /**
         * Set when the remote side accepts. It makes an outgoing call count as answered before
         * media flows.
         */
        private var remoteAccepted = false
        private var remoteRenderer: VideoSink? = null
        /**
         * Once any peer has rendered a frame this stays true, even after that peer is closed.
         */
        private var remoteVideoFrames = false
        /**
         * Tracks currently feeding the main renderers. They are compared by identity so a sink is
         * never added twice.
         */
        private var renderedLocalTrack: VideoTrack? = null
        private var renderedRemoteTrack: VideoTrack? = null
        /**
         * Created in start. Every post in the session goes through it, so posting methods need
         * start to have run.
         */
        lateinit var signalingHandler: Handler
        private var speakerEnabled = false
        // Lifecycle guard, read from both the main thread and the signaling thread: tasks already
        // queued do nothing once the session has stopped.
        @Volatile private var stopped = false

        /** Suppresses the call-ended toast. */
        @Volatile private var suppressEndedToast = false
        private var surfaceTextureHelper: SurfaceTextureHelper? = null
        private var videoCapturer: VideoCapturer? = null
        private var videoSource: VideoSource? = null
        private var videoTrack: VideoTrack? = null

        /**
         * Trimmed once; all store keys and lookups use this form.
         */
        val callId: String = config.callId.trim()
        val isPublicRoom = config.isRoom
        /**
         * An agent presentation makes the call audio-only. No video transceiver is looked up or
         * precreated, and offers and answers do not ask to receive video.
         */
        private val audioOnly = config.presentation.agent != null
        private val outgoing = config.outgoing
        /**
         * Optional extra callbacks, present only when the signaling also implements the hooks
         * interface.
         */
        val hooks = signaling as? SozvCallRuntimeHooks
        val voiceMedia: SozvVoiceMediaSignaling? = (signaling as? SozvTenantRoomSignaling)?.voiceMedia
        /**
         * While true, new peers do not record audio and audio senders stay inactive.
         * releaseCapture clears it.
         */
        @Volatile private var captureDeferred = voiceMedia?.captureDeferred == true
        // A blank initial target counts as no target.
        private var targetPeerId: String? = config.initialTargetPeerId?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * The local camera wish. It is reset to false whenever the camera fails to start.
         */
        private var desiredVideo = config.startWithLocalVideo ?: config.isVideo
        var usingFrontCamera = true
        /**
         * Peers whose audio the group media state silences on this device.
         */
        @Volatile var groupSilenced: Set<String> = emptySet()
        /**
         * Visual levels per peer id, plus the local key. They are filled from stats callbacks and
         * trimmed to current peers on each poll.
         */
        private val peerAudioLevels = LinkedHashMap<String, Double>()
        /**
         * A single object is re-posted each time, so removeCallbacks in releaseMedia can cancel
         * the pending poll.
         */
        private val talkLevelRunnable = object : Runnable {
            override fun run() {
                pollTalkLevels()
            }
        }
        /**
         * Dedicated thread per call. Its handler serializes signaling callbacks and media changes.
         */
        private val signalingThread = HandlerThread("SozvAndroidNativeMedia-$callId")
        /**
         * Sampled at construction. It is refreshed on permission events and, while missing, on
         * every seventh poll.
         */
        private var micPermissionGranted = SozvMicAccess.hasPermission(appContext)
        /**
         * Peers that reported no microphone. publishPeerMicState shows a flag while any remain.
         */
        val peersWithoutMic = LinkedHashSet<String>()
        /**
         * Called by the audio device module on its own threads. Each change hops to the session
         * thread before touching recording state.
         */
        private val recordListener = object : NativeAudioRecordListener {
            override fun onRecordStarted() {
                onMediaThread {
                    recording = true
                    recordError = null
                    publishMicState("record-start")
                }
            }

            override fun onRecordStopped() {
                onMediaThread {
                    recording = false
                    publishMicState("record-stop")
                }
            }

            override fun onRecordError(kind: String, message: String?) {
                onMediaThread {
                    recording = false
                    recordError = kind
                    Log.w(
                        "SozvAndroidNativeMedia",
                        "mic record error callId=$callId kind=$kind permission=$micPermissionGranted message=$message",
                    )
                    publishMicState("record-error-$kind")
                }
            }
        }
        /**
         * Filled in start before any peer is created, since ensurePeer builds each connection
         * configuration from it.
         */
        private var iceServers: List<PeerConnection.IceServer> = emptyList()
        /**
         * Renderers requested per participant, and the tracks currently feeding them, both keyed
         * by peer id.
         */
        private val participantRenderersByPeerId = LinkedHashMap<String, VideoSink>()
        private val participantRenderedTracksByPeerId = LinkedHashMap<String, VideoTrack>()
        /**
         * Live peer connections by peer id in creation order. The first key serves as the fallback
         * target.
         */
        val peers = LinkedHashMap<String, MeshPeerContext>()
        val participantMetadataByPeerId = LinkedHashMap<String, MeshParticipantMetadata>()
        val peerOfferRole = mutableMapOf<String, Boolean>() // peerTo -> we created the offer
        /**
         * Direct-call peers that left signaling but whose media is kept. A later offer or ready
         * removes them, and a ready then counts as a restart.
         */
        val leftPeers = mutableSetOf<String>()
        /**
         * Tracks leave times and inbound packet counts to decide when a peer that left is gone for
         * good.
         */
        val peerGone = SozvPeerGoneWatch()
        private val peerGoneRunnable = Runnable { checkPeerGone() }
        // Ends the call once the peer stays lost while media is down and the call isn't held.
        private val peerLossWatch by lazy {
            SozvPeerLossWatch(
                schedule = { task: Runnable, delayMs: Long ->
                    signalingHandler.postDelayed(task, delayMs)
                },
                cancel = { task: Runnable ->
                    signalingHandler.removeCallbacks(task)
                },
                onStableGone = {
                    if (!stopped && !mediaConnected && !held) {
                        Log.i("SozvAndroidNativeMedia", "peer lost 30s \u2014 ending callId=$callId")
                        stop("local-peer-lost")
                        NativeCallScreenStore.hide(callId)
                    }
                },
            )
        }
        // Signaling callbacks arrive on the signaling's own threads; each is handed to
        // onMediaThread, so peers and media are only touched on this call's signaling thread.
        private val signalingListener = object : SozvCallSignalingListener {
            override fun onJoined(localPeerId: String) {
                onMediaThread {
                    joinedSignalingRoom = true
                    updateScreenFromState()
                }
            }

            override fun onPeerReady(peerId: String, shouldOffer: Boolean) {
                onMediaThread { handlePeerReady(peerId, shouldOffer) }
            }

            override fun onPeerLeft(peerId: String) {
                onMediaThread { handlePeerLeft(peerId) }
            }

            override fun onPeerClosed(peerId: String) {
                onMediaThread {
                    peerOfferRole.remove(peerId)
                    closePeer(peerId, reason = "peer-closed")
                    // The target falls back to the first remaining peer. With none left,
                    // updateTargetPeer ignores the null and the old target stays.
                    updateTargetPeer(peers.keys.firstOrNull())
                    updateScreenFromState()
                }
            }

            override fun onParticipants(participants: List<SozvCallParticipant>) {
                onMediaThread { handleParticipants(participants) }
            }

            override fun onRemoteOffer(peerId: String, description: SozvSessionDescription) {
                onMediaThread { handleRemoteOffer(peerId, description) }
            }

            override fun onRemoteAnswer(peerId: String, description: SozvSessionDescription) {
                onMediaThread { handleRemoteAnswer(peerId, description) }
            }

            override fun onRemoteIce(peerId: String, candidate: SozvIceCandidate) {
                onMediaThread { handleRemoteIce(peerId, candidate) }
            }

            override fun onStatus(status: SozvCallStatus, raw: String?) {
                onMediaThread { handleStatus(status, raw.orEmpty()) }
            }

            override fun onEnded(reason: SozvCallEndReason, raw: String?) {
                onMediaThread { handleEnded(reason, raw) }
            }

            override fun onError(error: SozvCallSignalingError) {
                // Logged on the signaling's own thread. Non-fatal errors change nothing.
                Log.w(TAG, "signaling error callId=$callId code=${error.code} fatal=${error.fatal} message=${error.message}")
                // A fatal error ends the call; others only get logged.
                if (error.fatal) onMediaThread { stop("remote-error-${error.code}") }
            }

            override fun onRemoteMediaState(peerId: String?, userId: String?, microphone: Boolean, reason: String?) {
                // Media state without a peer id is ignored.
                val key = peerId ?: return
                onMediaThread {
                    // Set add and remove report whether anything changed, so the screen is updated
                    // only on a real change.
                    val changed = if (microphone) peersWithoutMic.remove(key) else peersWithoutMic.add(key)
                    if (changed) publishPeerMicState()
                }
            }

            override fun onRemoteHold(held: Boolean, peerId: String?, userId: String?) {
                // Goes straight to the main thread, since only the screen store is touched.
                mainHandler.post {
                    NativeCallScreenStore.updateCallExtras(callId) { it.copy(remoteHeld = held) }
                }
            }

            override fun onGroupMedia(selfHeld: Boolean, silencedPeers: Set<String>) {
                onMediaThread {
                    groupHeld = selfHeld
                    groupSilenced = silencedPeers
                    // Local audio follows every hold; each remote line is silenced while either
                    // end of it is held.
                    audioTrack?.setEnabled(!muted && !held && !groupHeld)
                    for (context in peers.values.toList()) {
                        setRemoteAudioEnabled(context, !held && !groupHeld && context.peerId !in groupSilenced)
                    }
                    updateScreenFromState()
                }
            }
        }

        // Room moderation state from the signaling: stored per call, an organizer's mute is
        // applied to the local track, and the screen is refreshed on the main thread.
        private val moderationListener = object : SozvCallModerationListener {
            override fun onModerationState(json: String) {
                // Runs on the signaling's thread. An organizer mute is applied only while not
                // already muted, and this listener never unmutes.
                val snapshot = NativeRoomModerationStore.update(callId, json, localPeerId, signaling.localUserId)
                if (snapshot?.isSelfMuted == true && !muted) setMuted(true)
                mainHandler.post { NativeCallScreenStore.refreshModeration(callId) }
            }
        }

        /**
         * Empty until the signaling knows its own peer id. Handlers compare senders against it to
         * drop their own echoes.
         */
        val localPeerId: String
            get() = signaling.localPeerId.orEmpty()

        fun start() {
            // The thread and handler come first, because every later step of the session posts to
            // them.
            signalingThread.start()
            signalingHandler = Handler(signalingThread.looper)
            // The audio router lives on the main thread. Its lambdas report the current video wish
            // and whether the call is live and not held, read each time they are called.
            mainHandler.post {
                if (stopped) return@post
                val router = SozvAudioRouter(
                    appContext,
                    callId,
                    { desiredVideo || config.isVideo || config.agentVoice },
                    { !held && !stopped },
                    { routes -> onAudioRoutes(routes) },
                )
                router.start()
                audioRouter = router
            }
            signalingHandler.post {
                try {
                    // Waits on the session thread for up to 1.6 s. Null means a fresh factory is
                    // built instead.
                    val media = voiceMedia?.takeWarmMedia(WARM_MEDIA_WAIT_MS)
                    if (media != null) {
                        // Warm media was built before this session existed. Its level gate and
                        // record listener are pointed at this session here.
                        media.levelGate.set { !held && !stopped }
                        media.record.setTarget(recordListener)
                    }
                    val nativeMedia = media?.media
                        ?: SozvCallRuntime.ensureFactory(appContext, { !held && !stopped }, recordListener)
                    val factory = nativeMedia.factory
                    egl = nativeMedia.egl
                    this.factory = factory
                    audioDeviceModule = nativeMedia.adm
                    // Warm media brings its own audio source and track. Otherwise both are made
                    // from this session's factory.
                    audioSource = media?.audioSource ?: factory.createAudioSource(MediaConstraints())
                    val track = media?.audioTrack
                        ?: factory.createAudioTrack("sozv_android_audio_$callId", audioSource)
                    // Starts disabled when muted or held, so a call that starts on hold captures
                    // nothing.
                    track.setEnabled(!muted && !held && !groupHeld)
                    audioTrack = track
                    registerRecordingCallback()
                    // The first publish sends the initial media state over signaling and sets
                    // micIssue.
                    publishMicState("start")
                    if (!micPermissionGranted) {
                        Log.w(
                            "SozvAndroidNativeMedia",
                            "call started without RECORD_AUDIO callId=$callId outgoing=$outgoing",
                        )
                    }
                    if (desiredVideo) {
                        ensureLocalVideoTrack("start")
                    }
                    if (captureDeferred) {
                        Log.i("SozvAndroidNativeMedia", "audio capture deferred (voice pre-roll) callId=$callId")
                    }
                    // The early path applies only when the voice signaling asks for an early
                    // offer.
                    val early = voiceMedia?.takeIf { it.wantsEarlyOffer }
                    if (early != null) {
                        // Early offer: signaling connects before the ICE servers are fetched.
                        signaling.connect(signalingListener)
                        val servers = media?.iceServers
                            ?: signaling.fetchIceServers().mapNotNull { it.toWebrtc() }
                        iceServers = servers
                        early.mediaMark("ice", "servers=${servers.size}${if (media != null) " prewarm" else ""}")
                        startEarlyOffer(early, media)
                    } else {
                        // Regular path, in order: ICE servers, then the warm peer, then the
                        // moderation listener, and finally the signaling connection.
                        val servers = media?.iceServers
                            ?: signaling.fetchIceServers().mapNotNull { it.toWebrtc() }
                        iceServers = servers
                        voiceMedia?.mediaMark("ice", "servers=${servers.size}")
                        if (media != null) {
                            // The prewarmed connection becomes peer "remote" before connecting, so
                            // it is already in the peer map when signaling callbacks arrive.
                            adoptWarmPeer(media)
                        }
                        signaling.moderation?.setListener(moderationListener)
                        signaling.connect(signalingListener)
                    }
                    updateScreenFromState()
                    // Starts the talk-level loop, which re-posts itself until the session stops.
                    signalingHandler.postDelayed(talkLevelRunnable, TALK_LEVEL_INTERVAL_MS)
                } catch (e: Throwable) {
                    Log.e("SozvAndroidNativeMedia", "start failed callId=$callId", e)
                    // Any failure ends the call, including one thrown by a signaling call. A
                    // SecurityException shows the microphone notice; anything else shows the
                    // generic start failure.
                    showRoomNotice(callStartFailureNoticeKey(e))
                    stop("start-failed")
                }
            }
        }

        /**
         * active defaults to the live flag. Example for answered: an incoming call whose signaling
         * join finished is answered with no media yet, while an outgoing one needs media or an
         * ACCEPTED status.
         */
        fun state(active: Boolean = !stopped): JSONObject {
            val obj = JSONObject()
            obj.put("supported", true)
            obj.put("active", active)
            obj.put("connected", mediaConnected)
            obj.put("answered", mediaConnected || remoteAccepted || !outgoing && joinedSignalingRoom)
            obj.put("preferWebFallback", false)
            obj.put("isVideo", desiredVideo || hasRemoteVideo())
            obj.put("isLocalVideoEnabled", desiredVideo)
            obj.put("hasRemoteVideo", hasRemoteVideo())
            obj.put("hasRemoteVideoFrames", hasRemoteVideoFrames())
            // The outbound RTP flags are inferred from connection and track presence, not read
            // from statistics.
            obj.put("hasOutboundAudioRtp", mediaConnected && audioTrack != null)
            obj.put("hasOutboundVideoRtp", desiredVideo && videoTrack != null)
            obj.put("isUsingFrontCamera", usingFrontCamera)
            obj.put("audioSessionActive", true)
            obj.put("nativeSessionOwned", true)
            obj.put("isPublicRoom", isPublicRoom)
            obj.put("callDomain", if (isPublicRoom) "publicRoom" else "direct")
            obj.put("callSurface", if (isPublicRoom) "nativeRoomShell" else "nativeCallScreen")
            obj.put("mediaOwner", "android-native")
            obj.put("systemUiMode", "native")
            obj.put("outgoing", outgoing)
            obj.put("callId", callId)
            obj.put("held", held)
            obj.put("micPermission", SozvMicAccess.permissionWire(appContext))
            // Shows "starting" until the first media state has been sent.
            obj.put("audioState", lastSentMediaState?.audioState ?: "starting")
            micIssue?.let { obj.put("micIssue", it.wire) }
            return obj
        }

        @Throws(JSONException::class)
        fun speakerState(): JSONObject {
            val obj = JSONObject()
            obj.put("supported", true)
            obj.put("active", !stopped)
            obj.put("connected", mediaConnected)
            obj.put("answered", mediaConnected || remoteAccepted || !outgoing && joinedSignalingRoom)
            obj.put("outgoing", outgoing)
            obj.put("callId", callId)
            obj.put("speakerEnabled", speakerEnabled)
            obj.put("speakerApplied", true)
            return obj
        }

        val isStopped: Boolean get() = stopped

        /**
         * Starts from the config snapshot and overlays the live connected, mute, speaker and video
         * flags.
         */
        fun baseSnapshot(): NativeCallScreenSnapshot {
            val snapshot = initialSnapshot(config)
            // An incoming direct call without a display name falls back to a generic title.
            val callerName = if (!outgoing && config.displayName.isNullOrBlank() && !isPublicRoom) {
                NativeCallL10n.t("Call")
            } else {
                snapshot.callerName
            }
            return snapshot.copy(
                callerName = callerName,
                isConnected = isMediaConnected,
                isMuted = isMuted,
                isSpeaker = isSpeakerEnabled,
                isLocalVideoEnabled = isLocalVideoEnabled,
            )
        }

        fun isHeld(): Boolean = held

        /**
         * onMediaApplied runs exactly once. It runs at once when nothing changes or the post
         * fails; otherwise it runs in the finally of the posted work, even if the session stopped
         * meanwhile.
         */
        fun setHeld(next: Boolean, onMediaApplied: (() -> Unit)? = null) {
            if (stopped || held == next) {
                onMediaApplied?.invoke()
                return
            }
            // The flag flips before the media work, so level gates and router checks read the new
            // value at once.
            held = next
            Log.i("SozvAndroidNativeMedia", "hold callId=$callId held=$next")

            // Signaling and host are told first. Failures of either are only logged and do not
            // undo the hold.
            runCatching { signaling.sendHold(next) }
                .onFailure { Log.w("SozvAndroidNativeMedia", "sendHold failed callId=$callId", it) }

            runCatching {
                SozvCallKit.host.onRuntimeHoldChanged(callId, next)
            }.onFailure {
                Log.w("SozvAndroidNativeMedia", "host onRuntimeHoldChanged failed callId=$callId", it)
            }

            if (next) {
                // On hold the renderers are dropped, so after resume the screen has to attach them
                // again.
                releaseRenderersForHold()
            }

            val posted = signalingHandler.post {
                try {
                    if (stopped) return@post
                    applyHoldToMedia()
                    if (!next) {
                        // Only on resume are the audio route reapplied and the screen refreshed.
                        configureAudioSession()
                        updateScreenFromState()
                    }
                } finally {
                    onMediaApplied?.invoke()
                }
            }
            if (!posted) {
                onMediaApplied?.invoke()
            }
        }

        /**
         * Order on hold: local track and module mic off, senders detached, remote audio muted,
         * camera stopped. On resume, senders and remote audio come back first, then the mic and
         * the local track, then the camera.
         */
        private fun applyHoldToMedia() {
            if (held) {
                audioTrack?.setEnabled(false)
                // Failures to mute the module microphone are ignored.
                runCatching { audioDeviceModule?.setMicrophoneMute(true) }
            }
            peers.values.toList().forEach { context ->
                runCatching {
                    if (held) {
                        detachSendersForHold(context)
                    } else {
                        restoreSendersAfterHold(context)
                        // After the restore, ensureLocalMediaSenders fills in tracks and
                        // directions on senders the held list did not cover.
                        ensureLocalMediaSenders(context)
                    }
                }.onFailure { error ->
                    Log.w(
                        "SozvAndroidNativeMedia",
                        "hold media update failed callId=$callId peerId=${context.peerId}",
                        error
                    )
                }
                runCatching {
                    setRemoteAudioEnabled(context, !held)
                }.onFailure { error ->
                    Log.w(
                        "SozvAndroidNativeMedia",
                        "hold remote audio update failed callId=$callId peerId=${context.peerId}",
                        error
                    )
                }
            }
            if (!held) {
                runCatching { audioDeviceModule?.setMicrophoneMute(false) }
                // Enabled again only if not muted and not under group hold.
                audioTrack?.setEnabled(!muted && !groupHeld)
            }
            if (held) {
                // Capture is stopped only for an existing camera that was wanted.
                // captureStoppedForHold remembers this for resume.
                if (desiredVideo && videoCapturer != null) {
                    runCatching { videoCapturer?.stopCapture() }
                    captureStoppedForHold = true
                }
            } else if (captureStoppedForHold) {
                captureStoppedForHold = false
                // Restarted at the same 640×480, 24 fps used for the first start.
                runCatching { videoCapturer?.startCapture(640, 480, 24) }
                    .onFailure { error ->
                        Log.w("SozvAndroidNativeMedia", "resume capture failed callId=$callId", error)
                    }
            }
            logHoldMedia("apply")
        }

        /**
         * Senders come from the refreshed transceivers plus the cached audio and video senders.
         */
        private fun peerSenders(context: MeshPeerContext): List<RtpSender> {
            val transceivers = liveTransceivers(context)
            val fromTransceivers = transceivers.mapNotNull { runCatching { it.sender }.getOrNull() }
            val fromTracks = listOfNotNull(context.audioSender, context.videoSender)
            // Drop senders whose id can no longer be read, and keep one sender per id.
            return (fromTransceivers + fromTracks)
                .filter { sender -> runCatching { sender.id() }.isSuccess }
                .distinctBy { it.id() }
        }

        // Re-resolves the peer's audio and video transceivers against the connection's
        // current list, preferring the one with the same mid.
        private fun liveTransceivers(context: MeshPeerContext): List<RtpTransceiver> {
            // Mids are read before the refresh, so the same media line can be found again in the
            // connection's current list.
            val audioMid = context.audioTransceiver?.let { runCatching { it.mid }.getOrNull() }
            val videoMid = context.videoTransceiver?.let { runCatching { it.mid }.getOrNull() }
            val fresh =
                runCatching { context.pc.transceivers.toList() }
                    .onFailure {
                        Log.w(
                            "SozvAndroidNativeMedia",
                            "peer transceivers unavailable callId=$callId peerId=${context.peerId}",
                            it
                        )
                    }
                    .getOrDefault(emptyList())
            if (context.audioTransceiver != null) {
                // Example: a cached audio transceiver with mid "0" is replaced by the live audio
                // transceiver with mid "0". If none matches, the first live audio one is used, or
                // null if there is none. The cached sender follows.
                context.audioTransceiver = sameLine(fresh, MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, audioMid)
                context.audioSender =
                    context.audioTransceiver?.let { runCatching { it.sender }.getOrNull() }
            }
            if (context.videoTransceiver != null) {
                context.videoTransceiver = sameLine(fresh, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoMid)
                context.videoSender =
                    context.videoTransceiver?.let { runCatching { it.sender }.getOrNull() }
            }
            // The whole fresh list is returned, including stopped transceivers and those of other
            // kinds.
            return fresh
        }

        private fun sameLine(
            fresh: List<RtpTransceiver>,
            mediaType: MediaStreamTrack.MediaType,
            mid: String?
        ): RtpTransceiver? {
            val ofKind = fresh.filter { transceiver ->
                runCatching {
                    // Stopped transceivers and those whose state cannot be read are left out.
                    !transceiver.isStopped && transceiver.mediaType == mediaType
                }.getOrDefault(false)
            }
            if (mid != null) {
                ofKind.firstOrNull { runCatching { it.mid }.getOrNull() == mid }?.let { return it }
            }
            return ofKind.firstOrNull()
        }

        private fun setSenderActive(sender: RtpSender, active: Boolean) {
            // Deactivation always applies. While capture is deferred, only video senders are
            // activated, so audio senders stay silent.
            if (active && captureDeferred) {
                val kind = runCatching { sender.track()?.kind() }.getOrNull()
                if (kind != "video") return
            }
            runCatching {
                val parameters = sender.parameters ?: return@runCatching
                val encodings = parameters.encodings
                if (encodings.isNullOrEmpty()) return@runCatching
                // setParameters is skipped when every encoding already has the wanted flag.
                if (encodings.all { it.active == active }) return@runCatching
                encodings.forEach { it.active = active }
                sender.setParameters(parameters)
            }.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "hold sender active=$active failed callId=$callId", error)
            }
        }

        private fun detachSendersForHold(context: MeshPeerContext) {
            // Each sender's id and kind are recorded once. A second hold adds nothing, because the
            // id is already listed.
            peerSenders(context).forEach { sender ->
                val kind = runCatching { sender.track()?.kind() }.getOrNull()
                val senderId = runCatching { sender.id() }.getOrNull()
                if (kind != null && senderId != null &&
                    context.heldSenders.none { it.first == senderId }
                ) {
                    context.heldSenders.add(senderId to kind)
                }
                setSenderActive(sender, false)
                // Clearing the track keeps the sender and its transceiver in place, so resume can
                // set the track again without a new offer.
                runCatching { sender.setTrack(null, false) }
                    .onFailure { error ->
                        Log.w("SozvAndroidNativeMedia", "hold setTrack(null) failed callId=$callId", error)
                    }
            }
        }

        val isMuted: Boolean get() = muted

        val isSpeakerEnabled: Boolean get() = speakerEnabled

        val isLocalVideoEnabled: Boolean get() = desiredVideo

        val isUsingFrontCamera: Boolean get() = usingFrontCamera

        val isMediaConnected: Boolean get() = mediaConnected

        fun hasLocalVideoTrack(): Boolean = videoTrack != null

        fun hasRemoteVideo(): Boolean =
            peers.values.any { it.remoteVideoTrack != null }

        /**
         * The session-wide flag is checked first, so frames stay reported after the peer that sent
         * them is closed.
         */
        fun hasRemoteVideoFrames(): Boolean =
            if (remoteVideoFrames) true else peers.values.any { it.hasRemoteVideoFrames }

        fun setMuted(nextMuted: Boolean) {
            // The flag changes on the calling thread. The track follows on the session thread,
            // combined with hold and group hold.
            muted = nextMuted
            signalingHandler.post {
                audioTrack?.setEnabled(!nextMuted && !held && !groupHeld)
                updateScreenFromState()
            }
        }

        fun setSpeaker(enabled: Boolean) {
            // The flag is set at once and the router applies it on the main thread. The router may
            // later report a different route through onAudioRoutes.
            speakerEnabled = enabled
            mainHandler.post { audioRouter?.setSpeaker(enabled, "user") }
            updateScreenFromState()
        }

        fun setAudioRoute(routeId: String) {
            mainHandler.post { audioRouter?.select(routeId, reason = "user") }
        }

        /**
         * Router reports overwrite the speaker flag, so the speaker state reflects the route
         * actually in use.
         */
        private fun onAudioRoutes(routes: SozvAudioRouteState) {
            if (stopped) return
            speakerEnabled = routes.isSpeaker
            updateScreenFromState()
        }

        fun setRemoteAudioEnabled(context: MeshPeerContext, enabled: Boolean) {
            // Every inbound audio track of the peer gets volume 0 and is disabled, or gets volume
            // 1 and is enabled.
            val receivers = runCatching { context.pc.receivers }.getOrNull() ?: return
            for (receiver in receivers) {
                val track = runCatching { receiver.track() }.getOrNull() as? AudioTrack ?: continue
                runCatching { track.setVolume(if (enabled) 1.0 else 0.0) }
                runCatching { track.setEnabled(enabled) }
            }
        }

        fun updateDesiredVideo(enabled: Boolean) {
            // Set before the post, so state() reports the wish at once; the posted work may reset
            // it.
            desiredVideo = enabled
            signalingHandler.post {
                // Cualquier fallo se registra y desactiva el video local en vez
                // de propagarse fuera del hilo de señalización.
                try {
                    if (stopped) return@post
                    if (enabled) {
                        val track = ensureLocalVideoTrack("toggle")
                        // No camera track means video is turned off.
                        if (track == null) { desiredVideo = false }
                    }
                    for (context in peers.values.toList()) {
                        try {
                            ensureLocalMediaSenders(context)
                            // Solo se renegocia desde STABLE para no cruzarse con
                            // otra negociación en curso.
                            val signaling = safePeerSignalingState(context, "toggle-video")
                            if (signaling == PeerConnection.SignalingState.STABLE) {
                                createAndSendOffer(context, "toggle-video")
                            }
                        } catch (t: Throwable) {
                            Log.w(
                                "SozvAndroidNativeMedia",
                                "toggle video peer update failed callId=$callId peerId=${context.peerId}",
                                t
                            )
                        }
                    }
                    updateScreenFromState()
                } catch (t: Throwable) {
                    Log.w("SozvAndroidNativeMedia", "toggle video failed callId=$callId enabled=$enabled", t)
                    desiredVideo = false
                    updateScreenFromState()
                }
            }
        }

        fun switchCamera() {
            // Without a camera capturer only the preference flips, and the next camera creation
            // starts from that side.
            signalingHandler.post {
                try {
                    if (stopped) return@post
                    val camera = videoCapturer as? CameraVideoCapturer
                    if (camera == null) {
                        usingFrontCamera = !usingFrontCamera
                        updateScreenFromState()
                        return@post
                    }
                    camera.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                        override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                            usingFrontCamera = isFrontCamera
                            updateScreenFromState()
                        }

                        override fun onCameraSwitchError(errorDescription: String?) {
                            Log.w("SozvAndroidNativeMedia", "switchCamera failed callId=$callId error=$errorDescription")
                        }
                    })
                } catch (t: Throwable) {
                    Log.w("SozvAndroidNativeMedia", "switchCamera crashed callId=$callId", t)
                }
            }
        }

        fun attachRenderers(nextRemoteRenderer: VideoSink?, nextLocalRenderer: VideoSink?) {
            // A changed renderer is unhooked from its old track and the rendered track is cleared,
            // so the attach calls below add the new sink.
            mainHandler.post {
                if (stopped) return@post
                if (remoteRenderer !== nextRemoteRenderer) {
                    renderedRemoteTrack?.removeSink(remoteRenderer)
                    renderedRemoteTrack = null
                    remoteRenderer = nextRemoteRenderer
                }
                if (localRenderer !== nextLocalRenderer) {
                    renderedLocalTrack?.removeSink(localRenderer)
                    renderedLocalTrack = null
                    localRenderer = nextLocalRenderer
                }
                attachBestRemoteTrackToRenderer()
                attachLocalTrackToRenderer()
            }
        }

        private fun releaseRenderersForHold() {
            // Participant renderers are forgotten too, so their tiles have to be attached again
            // after resume.
            mainHandler.post {
                renderedRemoteTrack?.removeSink(remoteRenderer)
                renderedRemoteTrack = null
                remoteRenderer = null
                renderedLocalTrack?.removeSink(localRenderer)
                renderedLocalTrack = null
                localRenderer = null
                for ((peerId, renderer) in participantRenderersByPeerId) {
                    participantRenderedTracksByPeerId[peerId]?.removeSink(renderer)
                }
                participantRenderedTracksByPeerId.clear()
                participantRenderersByPeerId.clear()
            }
        }

        private fun logHoldMedia(reason: String) {
            // Logs, per peer, each sender's kind and encoding flags and each receiver's kind and
            // enabled state.
            for (context in peers.values) {
                val senders = peerSenders(context).joinToString { sender ->
                    val kind = runCatching { sender.track()?.kind() }.getOrNull() ?: "none"
                    val active = runCatching { sender.parameters?.encodings?.map { it.active } }.getOrNull()
                    "$kind:$active"
                }
                val receivers = runCatching { context.pc.receivers.toList() }.getOrDefault(emptyList())
                    .joinToString { receiver ->
                        val track = runCatching { receiver.track() }.getOrNull()
                        val kind = track?.kind() ?: "none"
                        val enabled = runCatching { track?.enabled() }.getOrNull()
                        "$kind:$enabled"
                    }
                Log.i(
                    "SozvAndroidNativeMedia",
                    "hold media $reason callId=$callId held=$held peerId=${context.peerId}" +
                        " senders=[$senders] receivers=[$receivers] localAudio=${audioTrack?.enabled()}"
                )
            }
        }

        private fun restoreSendersAfterHold(context: MeshPeerContext) {
            // The list is copied and cleared first, so a failure below leaves no stale ids for the
            // next resume.
            val senders = context.heldSenders.toList()
            context.heldSenders.clear()
            // Senders that vanished while held are skipped.
            val senderById = peerSenders(context).associateBy { it.id() }
            for ((senderId, kind) in senders) {
                val sender = senderById[senderId] ?: continue
                // Audio goes back only with microphone permission, and video only while still
                // wanted. Otherwise the sender stays without a track.
                val track = when (kind) {
                    "audio" -> if (micPermissionGranted) audioTrack else null
                    "video" -> if (desiredVideo) videoTrack else null
                    else -> null
                }
                if (track != null) {
                    runCatching { sender.setTrack(track, false) }
                        .onFailure {
                            Log.w(
                                "SozvAndroidNativeMedia",
                                "resume setTrack failed callId=$callId kind=$kind",
                                it
                            )
                        }
                }
            }
            // Every current sender is activated, not only the restored ones. setSenderActive still
            // keeps audio off while capture is deferred.
            senderById.values.forEach { setSenderActive(it, true) }
        }

        fun detachRenderers(oldRemoteRenderer: VideoSink?, oldLocalRenderer: VideoSink?) {
            mainHandler.post {
                // Only the renderer passed in is removed. A newer renderer attached since then is
                // kept.
                if (oldRemoteRenderer != null && remoteRenderer === oldRemoteRenderer) {
                    renderedRemoteTrack?.removeSink(oldRemoteRenderer)
                    renderedRemoteTrack = null
                    remoteRenderer = null
                }
                if (oldLocalRenderer != null && localRenderer === oldLocalRenderer) {
                    renderedLocalTrack?.removeSink(oldLocalRenderer)
                    renderedLocalTrack = null
                    localRenderer = null
                }
            }
        }

        fun attachParticipantRenderer(peerId: String?, nextRenderer: VideoSink?) {
            // Peer ids are trimmed and a blank id does nothing. A null renderer removes the
            // mapping.
            val key = peerId?.trim().orEmpty()
            mainHandler.post {
                if (key.isBlank() || stopped) return@post
                if (participantRenderersByPeerId[key] !== nextRenderer) {
                    participantRenderedTracksByPeerId[key]?.removeSink(participantRenderersByPeerId[key])
                    participantRenderedTracksByPeerId.remove(key)
                    if (nextRenderer == null) participantRenderersByPeerId.remove(key)
                    else participantRenderersByPeerId[key] = nextRenderer
                }
                attachParticipantRemoteTrackToRenderer(key)
            }
        }

        fun detachParticipantRenderer(peerId: String?, oldRenderer: VideoSink?) {
            val key = peerId?.trim().orEmpty()
            mainHandler.post {
                if (key.isBlank()) return@post
                val current = participantRenderersByPeerId[key] ?: return@post
                // A null oldRenderer removes whatever renderer is mapped. A different mapped
                // renderer is kept.
                if (oldRenderer != null && current !== oldRenderer) return@post
                participantRenderedTracksByPeerId[key]?.removeSink(current)
                participantRenderedTracksByPeerId.remove(key)
                participantRenderersByPeerId.remove(key)
            }
        }

        fun stop(reason: String) {
            // stopped is set first, so queued posts and onMediaThread calls do nothing from here
            // on.
            if (stopped) return
            stopped = true
            // Any reconnecting toast is hidden as the call ends.
            showReconnecting(false)
            // The loss watch is released on the session thread, where its timers were scheduled.
            signalingHandler.post { peerLossWatch.release() }
            mainHandler.post {
                audioRouter?.release()
                audioRouter = null
                SozvAudioRoutes.clear(callId)
            }
            // The caller name and talk time are read before the screen is hidden below.
            val endedCallerName = NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.callerName?.trim().orEmpty()
            // Example: connected at 10,000 ms and stopped at 75,500 ms gives 65 seconds. A call
            // that never connected gives null and no toast.
            val talkedSeconds = connectedSinceElapsedMs?.let { (SystemClock.elapsedRealtime() - it) / 1000L }
            val callbackAction =
                if (talkedSeconds != null && !suppressEndedToast) {
                    runCatching { SozvCallKit.host.callBackAction(callId) }.getOrNull()
                } else {
                    null
                }
            // Read before detaching, because detachSession removes the session from its slot.
            val tracked = synchronized(lock) { activeSession === this || heldSession === this }
            val wasHeld = held
            // Si l'appel qui se termine libère la place, l'appel tenu est promu.
            val promoted = detachSession(this)
            // The screen promotes the held entry. Its notification replaces the ended one only
            // when the second value is false.
            val promotedPair = if (promoted != null) NativeCallScreenStore.promoteHeld(callId) else null
            if (promotedPair != null && !promotedPair.second) NativeOngoingCall.replace(promotedPair.first)
            NativeCallScreenStore.hide(callId)
            NativeRoomModerationStore.clear(callId)
            noteEnded(callId)
            NativeOngoingCall.ended(callId)
            runCatching { SozvCallKit.host.onRuntimeEnded(callId, reason) }.onFailure { error ->
                Log.w(TAG, "host onRuntimeEnded failed callId=$callId", error)
            }
            // Only a call that was in a slot reports the change: "held-resumed" when a held call
            // was promoted, "held-ended" for a held call, otherwise "ended".
            if (tracked) notifyCallsChanged(if (promoted != null) "held-resumed" else if (wasHeld) "held-ended" else "ended")
            // Appel tenu remonté automatiquement au premier plan si l'actif vient de se terminer.
            promoted?.let {
                Log.i(TAG, "stop callId=$callId -> resume held callId=${it.callId}")
                // The promoted call resumes its own media; no completion callback is needed.
                it.setHeld(false)
            }
            Log.i(
                TAG,
                "ended toast callId=$callId reason=$reason talked=${talkedSeconds != null} suppressed=$suppressEndedToast promoted=${promoted != null}",
            )
            // Pas de toast de fin pour un appel vocal d'agent.
            val agentVoice = SozvAgentVoice.isVoiceCall(callId)
            // No toast for calls that never connected, suppressed ends, promotions, superseded
            // starts or agent voice calls.
            if (talkedSeconds != null && !suppressEndedToast && promoted == null && !reason.startsWith("superseded") && !agentVoice) {
                SozvCallToast.showEnded(
                    endedCallerName,
                    talkedSeconds,
                    if (reason == PEER_GONE_REASON) SozvCallToast.PEER_ENDED_TITLE else SozvCallToast.ENDED_TITLE,
                    callbackAction?.let { action -> { action.run() } },
                )
            }
            // The moderation listener is removed before leaving. Failures here are ignored or only
            // logged.
            runCatching { signaling.moderation?.setListener(null) }
            runCatching { signaling.leave(reason) }.onFailure { error ->
                Log.w(TAG, "signaling leave failed callId=$callId", error)
            }

            // Renderers are unhooked on the main thread first, and only then is media released on
            // the session thread, so no track is disposed while it still feeds a view.
            mainHandler.post {
                releaseRenderersOnMain()
                signalingHandler.post {
                    releaseMedia(reason)
                }
            }
        }

        private fun releaseRenderersOnMain() {
            runCatching { renderedRemoteTrack?.removeSink(remoteRenderer) }
            renderedRemoteTrack = null
            remoteRenderer = null
            runCatching { renderedLocalTrack?.removeSink(localRenderer) }
            renderedLocalTrack = null
            localRenderer = null
            participantRenderersByPeerId.forEach { (peerId, renderer) ->
                runCatching { participantRenderedTracksByPeerId[peerId]?.removeSink(renderer) }
            }
            participantRenderedTracksByPeerId.clear()
        }

        private fun releaseMedia(reason: String) {
            Log.i(TAG, "stop callId=$callId reason=$reason")
            unregisterRecordingCallback()
            // Pending poll and peer-gone checks are removed. A check already running returns early
            // because stopped is set.
            runCatching { signalingHandler.removeCallbacks(talkLevelRunnable) }
            runCatching { signalingHandler.removeCallbacks(peerGoneRunnable) }
            peerAudioLevels.clear()
            NativeCallTalkLevels.clear(callId)
            // Sinks are removed before each connection is closed and disposed.
            peers.values.forEach { peer ->
                peer.remoteVideoTrack?.removeSink(remoteRenderer)
                participantRenderersByPeerId[peer.peerId]?.let { renderer ->
                    peer.remoteVideoTrack?.removeSink(renderer)
                }
                runCatching { peer.pc.close() }
                runCatching { peer.pc.dispose() }
            }
            peers.clear()
            participantRenderersByPeerId.clear()
            participantRenderedTracksByPeerId.clear()
            runCatching { videoCapturer?.stopCapture() }
            runCatching { videoCapturer?.dispose() }
            videoCapturer = null
            runCatching { surfaceTextureHelper?.dispose() }
            surfaceTextureHelper = null
            runCatching { videoTrack?.dispose() }
            videoTrack = null
            runCatching { videoSource?.dispose() }
            videoSource = null
            runCatching { audioTrack?.dispose() }
            audioTrack = null
            runCatching { audioSource?.dispose() }
            audioSource = null
            // The factory belongs to this call and is disposed with it; the module reference is
            // only dropped.
            runCatching { factory?.dispose() }
            factory = null
            audioDeviceModule = null
            // Clears any slot that still points to this session. Normally stop has already
            // detached it.
            clearSession(this)
            // quitSafely lets messages that are already due run before the thread ends.
            runCatching { signalingThread.quitSafely() }
        }

        internal fun onMediaThread(block: () -> Unit) {
            // Checked on the calling thread and again when the block runs, so a stop in between
            // drops the block.
            if (stopped) return
            signalingHandler.post {
                if (!stopped) block()
            }
        }

        internal fun handleParticipants(participants: List<SozvCallParticipant>) {
            val selfPeerId = localPeerId
            // The local peer and blank ids are left out, and the metadata map is replaced as a
            // whole.
            val nextParticipants = participants.filter { it.peerId.isNotBlank() && it.peerId != selfPeerId }
            participantMetadataByPeerId.clear()
            nextParticipants.forEach { participant -> participantMetadataByPeerId[participant.peerId] = participant.toMetadata() }
            if (isPublicRoom) {
                // In public rooms the first listed participant becomes the target. Direct calls
                // set the target in handlePeerReady.
                updateTargetPeer(nextParticipants.firstOrNull()?.peerId)
            }
            updateScreenFromState()
        }

        /**
         * Decides who keeps its offer on glare: the hooks when present, otherwise the side
         * that was told to offer for this peer.
         */
        private fun shouldWinGlare(peerId: String): Boolean =
            hooks?.shouldWinGlare(peerId) ?: (peerOfferRole[peerId] == true)

        internal fun handleRemoteOffer(
            from: String,
            description: SozvSessionDescription,
        ) {
            // Empty senders and echoes of our own peer id are ignored.
            if (from.isEmpty()) return
            if (from == localPeerId) return

            val sdp = description.toWebrtc()

            // An offer from an unknown peer creates its connection. Null means there is no factory
            // yet.
            val context = ensurePeer(from) ?: return
            // Glare: while our own offer is outstanding, the winning side keeps it and ignores the remote offer.
            if (context.isMakingOffer || context.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                if (shouldWinGlare(from)) {
                    Log.i("SozvAndroidNativeMedia", "mesh glare ignored callId=$callId peerId=$from")
                    return
                }
            }
            // An offer shows the peer is back, so its left mark and gone watch are cleared.
            leftPeers.remove(from)
            peerGone.back(from)

            context.pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) = Unit

                    override fun onSetSuccess() {
                        if (stopped) return
                        // Candidates that arrived before the remote description were buffered.
                        // They are added only now, on the signaling thread, because the connection
                        // can use them only after that description is set.
                        onMediaThread {
                            context.didSetRemoteDescription = true
                            flushRemoteCandidates(context)
                        }
                        // The answer is created on the WebRTC callback thread right after the
                        // remote description is set. It asks to receive video only when the call
                        // is not audio-only and the camera is wanted.
                        context.pc.createAnswer(
                            object : SdpObserver {
                                override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                                    if (stopped) return
                                    val local = sessionDescription ?: return
                                    context.pc.setLocalDescription(
                                        object : SdpObserver {
                                            override fun onCreateSuccess(desc: SessionDescription?) = Unit

                                            override fun onSetSuccess() {
                                                // The description as set is preferred over the
                                                // created one, which is used only if the local
                                                // description cannot be read.
                                                signaling.sendAnswer(from, (context.pc.localDescription ?: local).toSozv())
                                                updateScreenFromState()
                                            }

                                            override fun onCreateFailure(error: String?) = Unit

                                            override fun onSetFailure(error: String?) = Unit
                                        },
                                        local,
                                    )
                                }

                                override fun onSetSuccess() = Unit

                                override fun onCreateFailure(error: String?) = Unit

                                override fun onSetFailure(error: String?) = Unit
                            },
                            mediaConstraints(!(audioOnly || !desiredVideo)),
                        )
                    }

                    override fun onCreateFailure(error: String?) = Unit

                    override fun onSetFailure(error: String?) = Unit
                },
                sdp,
            )
        }

        internal fun handlePeerReady(
            peerId: String,
            shouldOffer: Boolean,
        ) {
            if (peerId.isBlank() || peerId == localPeerId) return
            // Stored for glare decisions and for the early-offer path, which sends once this role
            // says to offer.
            peerOfferRole[peerId] = shouldOffer
            if (!isPublicRoom) {
                // In direct calls the latest ready peer becomes the target.
                updateTargetPeer(peerId)
            }
            val context = ensurePeer(peerId) ?: return
            // A peer that had left signaling and comes back gets its offer with an ICE restart.
            val restarted = leftPeers.remove(peerId)
            peerGone.back(peerId)
            val reason = if (restarted) "peer-ready-restart" else "peer-ready"
            // Example: shouldOffer true while earlyOffer is PENDING sends nothing here, and
            // provideEarly sends later because the stored role is true. With NONE or SENT, a
            // regular offer is created.
            if (!shouldOffer ||
                context.earlyOffer == EARLY_NONE || context.earlyOffer == EARLY_SENT
            ) {
                if (shouldOffer) {
                    createAndSendOffer(context, reason, iceRestart = restarted)
                }
                updateScreenFromState()
                return
            }
            // An early offer is in progress: send the prepared one instead of creating a second offer.
            if (context.earlyOffer == EARLY_PROVIDED) {
                sendEarlyOffer(context, "peer-ready")
            }
            updateScreenFromState()
        }

        internal fun handlePeerLeft(peerId: String) {
            // A leaving peer no longer counts as without microphone.
            if (peersWithoutMic.remove(peerId)) {
                publishPeerMicState()
            }
            if (isPublicRoom) {
                // In public rooms a leaving participant is dropped together with its connection,
                // role and metadata.
                participantMetadataByPeerId.remove(peerId)
                peerOfferRole.remove(peerId)
                closePeer(peerId, reason = "participant_left")
                updateTargetPeer(peers.keys.firstOrNull())
            } else if (peers.containsKey(peerId)) {
                // Leaving signaling alone does not close the media; the peer-gone watch decides that.
                leftPeers.add(peerId)
                Log.i(
                    "SozvAndroidNativeMedia",
                    "peer left signaling, keeping media callId=$callId peerId=$peerId watch=${config.endWhenPeerGone}",
                )
                // Only with endWhenPeerGone is the leave timed. The pending check is replaced
                // rather than duplicated.
                if (config.endWhenPeerGone) {
                    peerGone.left(peerId, SystemClock.elapsedRealtime())
                    signalingHandler.removeCallbacks(peerGoneRunnable)
                    signalingHandler.postDelayed(peerGoneRunnable, PEER_GONE_CHECK_MS)
                }
            }
            updateScreenFromState()
        }

        /** Periodic check that stops the call once a peer that left signaling is gone for good. */
        private fun checkPeerGone() {
            if (stopped || !config.endWhenPeerGone) return
            // Returns the id of a peer the watch considers gone at this instant, or null.
            val peerId = peerGone.gone(SystemClock.elapsedRealtime())
            if (peerId != null) {
                Log.i(
                    "SozvAndroidNativeMedia",
                    "peer gone callId=$callId peerId=$peerId: left signaling, no inbound RTP 8000ms",
                )
                stop(reason = PEER_GONE_REASON)
                return
            }
            if (peerGone.watching) {
                signalingHandler.postDelayed(peerGoneRunnable, PEER_GONE_CHECK_MS)
            }
        }

        internal fun handleRemoteAnswer(
            from: String,
            description: SozvSessionDescription,
        ) {
            if (from.isEmpty()) return
            if (from == localPeerId) return
            // Answers from unknown peers are ignored. Unlike offers, they never create a
            // connection.
            val context = peers[from] ?: return
            // An answer is only valid while our offer is outstanding.
            if (context.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                Log.i(
                    "SozvAndroidNativeMedia",
                    "mesh answer ignored callId=$callId peerId=$from signaling=${context.pc.signalingState()}",
                )
                return
            }
            val sdp = description.toWebrtc()
            context.pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) = Unit

                    override fun onSetSuccess() {
                        if (stopped) return
                        onMediaThread {
                            context.didSetRemoteDescription = true
                            flushRemoteCandidates(context)
                        }
                        updateScreenFromState()
                    }

                    override fun onCreateFailure(error: String?) = Unit

                    override fun onSetFailure(error: String?) = Unit
                },
                sdp,
            )
        }

        private fun adoptWarmPeer(warm: SozvWarmMedia): MeshPeerContext {
            // The prewarmed connection is filed under the placeholder id "remote", starts as
            // PROVIDED, and has its observer redirected to this session.
            val context =
                MeshPeerContext(
                    peerId = "remote",
                    pc = warm.pc,
                    audioSender = warm.audioSender,
                )
            context.earlyOffer = EARLY_PROVIDED
            peers["remote"] = context
            warm.observer.setTarget(MeshPeerObserver("remote"))
            if (!captureDeferred) {
                // Recording and the audio sender are switched on only when capture is not
                // deferred.
                runCatching { warm.pc.setAudioRecording(true) }
                warm.audioSender?.let { setSenderActive(it, true) }
            }
            ensureLocalMediaSenders(context)
            Log.i("SozvAndroidNativeMedia", "mesh peer adopted from prewarm callId=$callId ${warm.decision}")
            return context
        }

        /**
         * Prepares an offer before the remote peer is known, so it can be handed to the voice
         * signaling for a fast start. A prewarmed connection is adopted when available.
         */
        private fun startEarlyOffer(
            early: SozvVoiceMediaSignaling,
            warm: SozvWarmMedia?,
        ) {
            // The unknown remote side is targeted under the placeholder "remote".
            updateTargetPeer("remote")
            if (warm != null) {
                val context = adoptWarmPeer(warm)
                // With warm media, the gather already running is reused and no new offer is
                // created.
                context.earlyGather = warm.gather
                context.earlyOffer = EARLY_PENDING
                waitEarlyGathering(early, context, source = "prewarm")
                return
            }
            val context =
                ensurePeer("remote") ?: run {
                    // Without a connection, the voice signaling is told there is no early offer.
                    early.provideEarlyOffer(null) {}
                    return
                }
            context.earlyOffer = EARLY_PENDING
            context.earlyGather = SozvEarlyOfferGather(SystemClock.elapsedRealtime())
            context.isMakingOffer = true
            context.pc.createOffer(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) {
                        // A null description counts as a failure.
                        val local = description ?: return failEarlyOffer(early, context)
                        context.pc.setLocalDescription(
                            object : SdpObserver {
                                override fun onCreateSuccess(desc: SessionDescription?) = Unit

                                override fun onSetSuccess() {
                                    waitEarlyGathering(early, context, source = "offer")
                                }

                                override fun onCreateFailure(error: String?) = failEarlyOffer(early, context)

                                override fun onSetFailure(error: String?) = failEarlyOffer(early, context)
                            },
                            local,
                        )
                    }

                    override fun onSetSuccess() = Unit

                    override fun onCreateFailure(error: String?) = failEarlyOffer(early, context)

                    override fun onSetFailure(error: String?) = failEarlyOffer(early, context)
                },
                mediaConstraints(!(audioOnly || !desiredVideo)),
            )
        }

        internal fun failEarlyOffer(
            early: SozvVoiceMediaSignaling,
            context: MeshPeerContext,
        ) {
            context.isMakingOffer = false
            // Resetting to NONE lets handlePeerReady and the candidate observer treat the peer as
            // a regular one.
            context.earlyOffer = EARLY_NONE
            early.provideEarlyOffer(null) {}
            // The peer may already be ready and expecting our offer: fall back to a regular one.
            if (!stopped && peerOfferRole[context.peerId] == true) {
                createAndSendOffer(context, reason = "early-offer-failed")
            }
        }

        internal fun waitEarlyGathering(
            early: SozvVoiceMediaSignaling,
            context: MeshPeerContext,
            source: String,
        ) {
            // Polling stops once the session has stopped or the state has left PENDING.
            if (stopped || context.earlyOffer != EARLY_PENDING) return
            val collector = context.earlyGather
            if (collector == null) {
                failEarlyOffer(early, context)
                return
            }
            // The current local SDP, whether gathering has finished, and the current time are fed
            // to the collector.
            val sdp = runCatching { context.pc.localDescription?.description }.getOrNull()
            val complete =
                runCatching { context.pc.iceGatheringState() }.getOrNull() ==
                    PeerConnection.IceGatheringState.COMPLETE
            // observe returns null while gathering should continue; otherwise it returns the
            // decision.
            val deadline = collector.observe(sdp, complete, SystemClock.elapsedRealtime())
            if (deadline == null) {
                // Still gathering: poll again shortly.
                signalingHandler.postDelayed({ waitEarlyGathering(early, context, source) }, 20)
                return
            }
            provideEarly(early, context, source, deadline)
        }

        private fun provideEarly(
            early: SozvVoiceMediaSignaling,
            context: MeshPeerContext,
            source: String,
            decision: SozvEarlyOfferGather.Decision,
        ) {
            val local = runCatching { context.pc.localDescription }.getOrNull() ?: return failEarlyOffer(early, context)
            // Marked PROVIDED before handing over, so trickled candidates stay suppressed.
            context.earlyOffer = EARLY_PROVIDED
            // A decision against the offer still passes null to the voice signaling. The offer is
            // then sent only on the regular path.
            if (!decision.useOffer) {
                early.mediaMark("offer", "$decision source=$source fast=no")
                Log.i(
                    "SozvAndroidNativeMedia",
                    "early offer without external candidate — join_room path callId=$callId $decision",
                )
                early.provideEarlyOffer(null) {}
                if (peerOfferRole[context.peerId] == true) {
                    sendEarlyOffer(context, reason = "peer-ready-early")
                }
                return
            }
            early.mediaMark("offer", "$decision source=$source")
            // The callback may arrive on another thread. It hops to the session thread and moves
            // PROVIDED to SENT only if nothing changed the state meanwhile.
            early.provideEarlyOffer(local.toSozv()) {
                onMediaThread {
                    if (context.earlyOffer == EARLY_PROVIDED) context.earlyOffer = EARLY_SENT
                    Log.i(
                        "SozvAndroidNativeMedia",
                        "early offer accepted by server (fast start) callId=$callId",
                    )
                }
            }
            // If the peer has already asked for our offer, the prepared offer is also sent
            // directly.
            if (peerOfferRole[context.peerId] == true) {
                sendEarlyOffer(context, reason = "peer-ready-early")
            }
        }

        private fun sendEarlyOffer(
            context: MeshPeerContext,
            reason: String,
        ) {
            val local = runCatching { context.pc.localDescription }.getOrNull()
            // The prepared offer is reused only while it is still the pending local offer.
            if (local == null || context.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                // The prepared offer is no longer usable: create a regular one.
                context.earlyOffer = EARLY_NONE
                createAndSendOffer(context, reason)
                return
            }
            context.earlyOffer = EARLY_SENT
            // Sent under the peer's real id, separately from the handoff to the voice signaling.
            signaling.sendOffer(context.peerId, local.toSozv())
            Log.i("SozvAndroidNativeMedia", "mesh early offer sent callId=$callId peerId=${context.peerId} reason=$reason")
        }

        fun releaseCapture(reason: String) {
            onMediaThread {
                // Acts only once: later calls find capture no longer deferred and do nothing.
                if (!captureDeferred) return@onMediaThread
                captureDeferred = false
                val contexts = peers.values.toList()
                // Recording is turned on for every peer even while held. Audio senders are
                // activated only when not held; resume activates them otherwise.
                contexts.forEach { context -> runCatching { context.pc.setAudioRecording(true) } }
                if (!held) {
                    contexts.forEach { context ->
                        liveTransceivers(context)
                            .filter { runCatching { it.mediaType }.getOrNull() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }
                            .mapNotNull { runCatching { it.sender }.getOrNull() }
                            .forEach { setSenderActive(it, true) }
                        runCatching { ensureLocalMediaSenders(context) }
                    }
                }
                Log.i("SozvAndroidNativeMedia", "audio capture released callId=$callId reason=$reason peers=${contexts.size} held=$held")
            }
        }

        internal fun handleRemoteIce(
            from: String,
            remote: SozvIceCandidate,
        ) {
            if (from.isEmpty()) return
            if (from == localPeerId) return
            // Blank candidates are ignored.
            if (remote.candidate.isBlank()) return
            val context = ensurePeer(from) ?: return
            // Without an sdpMid the m-line index picks the matching transceiver's mid.
            val mid = remote.sdpMid?.takeIf { it.isNotEmpty() }
                ?: runCatching { liveTransceivers(context).getOrNull(remote.sdpMLineIndex)?.mid }.getOrNull()
                ?: ""
            // Example: sdpMid null with index 1 takes the mid of the second live transceiver, or
            // an empty mid if there is none. The original index is kept.
            val candidate = IceCandidate(mid, remote.sdpMLineIndex, remote.candidate)
            // Candidates are buffered until the remote description is set, and
            // flushRemoteCandidates then adds them in arrival order.
            if (!context.didSetRemoteDescription) {
                context.pendingCandidates += candidate
            } else {
                context.pc.addIceCandidate(candidate)
            }
        }

        internal fun handleStatus(
            status: SozvCallStatus,
            raw: String,
        ) {
            when (status) {
                SozvCallStatus.ACCEPTED -> {
                    remoteAccepted = true
                    updateScreenFromState()
                }
                SozvCallStatus.WAITING_ADMISSION -> {
                    Log.i("SozvAndroidNativeMedia", "room join pending callId=$callId")
                    // Admission changes patch only the pending flag on the screen.
                    updateScreen(callId = callId, roomAdmissionPending = true)
                }
                SozvCallStatus.ADMITTED -> {
                    Log.i("SozvAndroidNativeMedia", "room join approved callId=$callId")
                    updateScreen(callId = callId, roomAdmissionPending = false)
                }
                // The reconnect notice only matters once the call has been connected.
                SozvCallStatus.RECONNECTING -> {
                    if (connectedSinceElapsedMs != null) showReconnecting(true)
                    updateScreenFromState()
                }
                else -> {
                    // All other statuses hide the reconnecting toast once media is up.
                    if (mediaConnected) showReconnecting(false)
                    updateScreenFromState()
                }
            }
        }

        private fun showReconnecting(show: Boolean) {
            // Runs on the main thread. The flag prevents showing the toast twice and hides only
            // what was shown; agent voice calls never show it.
            mainHandler.post {
                if (show) {
                    if (!stopped && !reconnectNoticeShown && !SozvAgentVoice.isVoiceCall(callId)) {
                        reconnectNoticeShown = true
                        SozvCallToast.showReconnecting()
                    }
                } else if (reconnectNoticeShown) {
                    reconnectNoticeShown = false
                    SozvCallToast.hideReconnecting()
                }
            }
        }

        internal fun handleEnded(reason: SozvCallEndReason, raw: String?) {
            // Example: reason BUSY with a null raw text stops with "remote-busy". A non-blank raw
            // text is used as the reason as is.
            val stopReason = raw?.trim()?.takeIf { it.isNotEmpty() }
                ?: "remote-${reason.name.lowercase(Locale.US)}"
            // Ends that come with their own notice show no ended toast, and a transfer suppresses
            // it too.
            if (reason in setOf(
                    SozvCallEndReason.REMOVED,
                    SozvCallEndReason.FULL,
                    SozvCallEndReason.ADMISSION_REJECTED,
                    SozvCallEndReason.FORBIDDEN,
                    SozvCallEndReason.BUSY,
                    SozvCallEndReason.REJECTED,
                )
            ) {
                suppressEndedToast = true
            }
            if (raw == "transferred") {
                suppressEndedToast = true
            }
            when (reason) {
                SozvCallEndReason.REMOVED -> {
                    NativeRoomModerationStore.clear(callId)
                    showRoomNotice("You were removed from the call")
                }
                SozvCallEndReason.FULL -> showRoomNotice("The call is full")
                SozvCallEndReason.ADMISSION_REJECTED ->
                    showRoomNotice("The organizer did not approve this room entry request.")
                SozvCallEndReason.FORBIDDEN -> showRoomNotice(callForbiddenNoticeKey(raw))
                // Busy and declined use the caller name from the screen rather than a room notice.
                SozvCallEndReason.BUSY -> showBusyNotice()
                SozvCallEndReason.REJECTED -> showDeclinedNotice()
                else -> Unit
            }
            stop(stopReason)
        }

        fun handleRoomModerationAction(action: String) {
            // Before start there is no session thread, so the action is dropped.
            if (!::signalingHandler.isInitialized) return
            val moderation = signaling.moderation ?: return
            // The screen snapshot is read on the calling thread, and only when it belongs to this
            // call.
            val snapshot = NativeCallScreenStore.current()?.takeIf { it.callId == callId }
            val selfName = snapshot?.callMeta?.selfName
            signalingHandler.post {
                if (stopped) return@post
                if (action == "room-hand:toggle") {
                    // The hand is toggled from the moderation store's view of the local user.
                    val selfHandRaised = NativeRoomModerationStore.snapshot(callId)?.isSelfHandRaised ?: false
                    moderation.send(
                        if (selfHandRaised) SozvModerationAction.LOWER_HAND else SozvModerationAction.RAISE_HAND,
                        selfName = selfName,
                    )
                    return@post
                }
                // Targeted actions arrive as "<prefix>:<wire>:<peerId>".
                val parts = action.split(":", limit = 3)
                // limit = 3 keeps any colons inside the peer id. A wire that matches no action, or
                // an action without a target, sends nothing.
                val moderationAction = SozvModerationAction.values().firstOrNull { it.wire == parts.getOrNull(1) }
                if (parts.size == 3 && moderationAction != null && moderationAction in MODERATION_TARGET_ACTIONS) {
                    val targetPeerId = parts[2]
                    // The user id comes from the screen summaries, else from the signaling
                    // metadata. Non-positive ids are not sent.
                    val userId = snapshot?.participantSummaries?.firstOrNull { it.peerId == targetPeerId }?.userId
                        ?: participantMetadataByPeerId[targetPeerId]?.userId
                    val targetUserId = userId?.takeIf { it > 0L }?.toString()
                    moderation.send(moderationAction, targetPeerId, targetUserId, selfName)
                }
            }
        }

        private fun showBusyNotice() {
            val callerName = NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.callerName?.trim()
            SozvCallToast.showBusy(callerName ?: "")
        }

        private fun showDeclinedNotice() {
            val callerName = NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.callerName?.trim()
            SozvCallToast.showDeclined(callerName ?: "")
        }

        private fun showRoomNotice(key: String) {
            // Translated on the calling thread and shown on the main thread.
            val message = NativeCallL10n.t(key)
            mainHandler.post {
                val activity = SozvForeground.activity()
                if (activity != null) {
                    SozvNotice.show(activity, message, SozvNotice.Kind.ERROR)
                    return@post
                }
                // No foreground activity: fall back to a plain toast.
                runCatching {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
                }
            }
        }

        private fun ensurePeer(peerId: String): MeshPeerContext? {
            // Returns null for the local peer, before the factory exists, or when creation fails.
            if (peerId == localPeerId) return null
            peers[peerId]?.let { return it }
            val factory = factory ?: return null
            val configuration = PeerConnection.RTCConfiguration(iceServers)
            // Unified Plan with continual gathering, so candidates keep coming after network
            // changes.
            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            val connection = factory.createPeerConnection(configuration, MeshPeerObserver(peerId)) ?: return null
            if (captureDeferred) {
                // With deferred capture, the new connection does not record audio yet.
                runCatching { connection.setAudioRecording(false) }
            }
            val context = MeshPeerContext(peerId, connection)
            peers[peerId] = context
            // Local tracks are attached as soon as the connection exists.
            ensureLocalMediaSenders(context)
            Log.i(TAG, "mesh peer created callId=$callId peerId=$peerId")
            return context
        }

        internal fun closePeer(peerId: String, reason: String) {
            // Renderer sinks are unhooked first. The connection is then closed but not disposed.
            val context = peers.remove(peerId) ?: return
            context.remoteVideoTrack?.removeSink(remoteRenderer)
            participantRenderersByPeerId[peerId]?.let { sink ->
                context.remoteVideoTrack?.removeSink(sink)
            }
            participantRenderedTracksByPeerId.remove(peerId)
            context.pc.close()
            Log.i(TAG, "mesh peer closed callId=$callId peerId=$peerId reason=$reason")
        }

        private fun createAndSendOffer(context: MeshPeerContext, reason: String, iceRestart: Boolean = false) {
            // One offer at a time per peer, and none after the session stopped.
            if (context.isMakingOffer || stopped) return
            if (context.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                // An ICE restart over a pending local offer rolls it back first, then retries.
                if (iceRestart && context.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    context.pc.setLocalDescription(
                        object : SimpleSdpObserver() {
                            override fun onSetSuccess() {
                                signalingHandler.post {
                                    if (!stopped) {
                                        createAndSendOffer(context, reason, true)
                                    }
                                }
                            }
                        },
                        SessionDescription(SessionDescription.Type.ROLLBACK, ""),
                    )
                }
                // Any other non-stable state leaves the offer to the negotiation already under
                // way.
                return
            }
            // Senders are refreshed before the offer so it reflects the current tracks.
            ensureLocalMediaSenders(context)
            context.isMakingOffer = true
            // Example for the receive flag: a direct audio call still offers to receive video,
            // because it is not a public room. A public room with no local or remote video does
            // not.
            context.pc.createOffer(
                object : SimpleSdpObserver() {
                    override fun onCreateSuccess(description: SessionDescription) {
                        signalingHandler.post {
                            // A peer that was replaced or closed meanwhile drops the offer.
                            if (stopped || peers[context.peerId] !== context) {
                                context.isMakingOffer = false
                                return@post
                            }
                            // The offer is sent without waiting for setLocalDescription to finish.
                            context.pc.setLocalDescription(SimpleSdpObserver(), description)
                            signaling.sendOffer(context.peerId, description.toSozv())
                            // Cleared after sending, and then the unanswered check is armed.
                            context.isMakingOffer = false
                            scheduleUnansweredOfferCheck(context)
                        }
                    }

                    override fun onCreateFailure(error: String?) {
                        super.onCreateFailure(error)
                        signalingHandler.post { context.isMakingOffer = false }
                    }
                },
                mediaConstraints(!audioOnly && (desiredVideo || hasRemoteVideo() || !isPublicRoom), iceRestart),
            )
        }

        internal fun scheduleUnansweredOfferCheck(context: MeshPeerContext) {
            // Only public rooms retry, and never more than twice per peer context.
            if (!isPublicRoom || context.unansweredOfferRetries >= MAX_UNANSWERED_OFFER_RETRIES) return
            signalingHandler.postDelayed({
                // Retries only if the same context is still in HAVE_LOCAL_OFFER after 8 s. The
                // resend uses an ICE restart, which first rolls back the pending offer.
                if (!stopped &&
                    peers[context.peerId] === context &&
                    !context.isMakingOffer &&
                    context.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                ) {
                    context.unansweredOfferRetries = context.unansweredOfferRetries + 1
                    Log.i(
                        TAG,
                        "mesh offer unanswered callId=$callId peerId=${context.peerId} " +
                            "retry=${context.unansweredOfferRetries}",
                    )
                    createAndSendOffer(context, "offer-unanswered", true)
                }
            }, UNANSWERED_OFFER_RETRY_MS)
        }

        internal fun ensureLocalMediaSenders(context: MeshPeerContext) {
            // While held, senders are detached instead, so hold also applies to peers added during
            // it.
            if (held) {
                detachSendersForHold(context)
                return
            }
            val audioTrack = this.audioTrack
            if (audioTrack != null) {
                // The track's enabled state always follows the mute and group-hold flags, even when no track is sent.
                audioTrack.setEnabled(!muted && !held && !groupHeld)
                // Without microphone permission the sender stays attached but carries no track.
                val track = if (micPermissionGranted) audioTrack else null
                // An existing audio transceiver is reused. addTrack is used only once, when none
                // exists.
                val transceiver = preferredTransceiver(context, MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
                if (transceiver != null) {
                    val sender = transceiver.sender
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    sender?.setStreams(listOf(LOCAL_STREAM_ID))
                    sender?.setTrack(track, false)
                    context.audioTransceiver = transceiver
                    context.audioSender = sender
                    Log.i(
                        TAG,
                        "mesh local audio attached via transceiver callId=$callId peerId=${context.peerId} " +
                            "mid=${transceiver.mid} track=${track != null}",
                    )
                } else if (context.audioSender == null) {
                    val sender = context.pc.addTrack(audioTrack, listOf(LOCAL_STREAM_ID))
                    // addTrack needs a track, so without permission the sender is emptied right
                    // after.
                    if (track == null) {
                        sender?.setTrack(null, false)
                    }
                    context.audioSender = sender
                    Log.i(
                        TAG,
                        "mesh local audio attached via addTrack callId=$callId peerId=${context.peerId} " +
                            "track=${track != null}",
                    )
                } else if (track != null) {
                    // An existing sender gets the track back only if it currently has none.
                    val currentTrack = runCatching { context.audioSender?.track() }.getOrNull()
                    if (currentTrack == null) {
                        runCatching { context.audioSender?.setTrack(track, false) }
                            .onSuccess {
                                Log.i(
                                    TAG,
                                    "mesh local audio track set on existing sender callId=$callId " +
                                        "peerId=${context.peerId}",
                                )
                            }
                            .onFailure { e ->
                                Log.w(TAG, "mesh local audio track set failed callId=$callId", e)
                            }
                    }
                }
                // With deferred capture the audio sender is kept inactive.
                if (captureDeferred) {
                    context.audioSender?.let { setSenderActive(it, false) }
                }
            }
            // Direct calls always get a video transceiver, created receive-only if missing, so
            // video can start later. Rooms use one only if present, and audio-only calls use none.
            val transceiver = when {
                audioOnly -> null
                !isPublicRoom -> ensureDirectPassiveVideoTransceiver(context, "ensure-local-media")
                else -> preferredTransceiver(context, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
            }
            if (desiredVideo) {
                // The camera is created lazily here when wanted.
                ensureLocalVideoTrack("sender:${context.peerId}")
            }
            val videoTrack = this.videoTrack
            if (desiredVideo && videoTrack != null) {
                // The track is enabled whenever it is attached.
                videoTrack.setEnabled(true)
                if (transceiver != null) {
                    val sender = transceiver.sender
                    transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    sender?.setStreams(listOf(LOCAL_STREAM_ID))
                    sender?.setTrack(videoTrack, false)
                    context.videoTransceiver = transceiver
                    context.videoSender = sender
                    Log.i(
                        TAG,
                        "mesh local video attached via transceiver callId=$callId peerId=${context.peerId} " +
                            "mid=${transceiver.mid}",
                    )
                } else if (context.videoSender == null) {
                    // Without a transceiver, addTrack runs once. Later calls only set the track on
                    // that sender.
                    context.videoSender = context.pc.addTrack(videoTrack, listOf(LOCAL_STREAM_ID))
                    Log.i(TAG, "mesh local video attached via addTrack callId=$callId peerId=${context.peerId}")
                } else {
                    context.videoSender?.setTrack(videoTrack, false)
                }
            } else {
                // Without video the transceiver becomes receive-only and the sender loses its
                // track.
                setVideoTransceiverDirectionSafely(
                    context,
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                    "disable-video",
                )
                context.videoSender?.setTrack(null, false)
            }
        }

        private fun ensureDirectPassiveVideoTransceiver(
            context: MeshPeerContext,
            reason: String
        ): RtpTransceiver? {
            // An existing video transceiver is cached and returned instead of adding another.
            preferredTransceiver(context, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)?.let {
                context.videoTransceiver = it
                context.videoSender = it.sender
                return it
            }

            return runCatching {
                // A creation failure is logged and yields null.
                context.pc.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                        listOf(LOCAL_STREAM_ID)
                    )
                )
            }.onSuccess { transceiver ->
                context.videoTransceiver = transceiver
                context.videoSender = transceiver.sender
                Log.i(
                    "SozvAndroidNativeMedia",
                    "mesh passive video transceiver precreated callId=$callId peerId=${context.peerId} mid=${transceiver.mid} reason=$reason"
                )
            }.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "mesh passive video transceiver precreate failed callId=$callId peerId=${context.peerId} reason=$reason", error)
            }.getOrNull()
        }

        private fun preferredTransceiver(
            context: MeshPeerContext,
            mediaType: MediaStreamTrack.MediaType
        ): RtpTransceiver? {
            val cached = when (mediaType) {
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO -> context.audioTransceiver
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO -> context.videoTransceiver
            }
            // The cached transceiver is tried first, then the first live one of the kind.
            safeTransceiver(context, cached, mediaType, "cached")?.let { return it }

            liveTransceivers(context).forEach { transceiver ->
                safeTransceiver(context, transceiver, mediaType, "peer-list")?.let { return it }
            }
            return null
        }

        private fun safePeerSignalingState(context: MeshPeerContext, reason: String): PeerConnection.SignalingState? {
            // Null when the state cannot be read, and the caller then skips renegotiation.
            return runCatching { context.pc.signalingState() }
                .onFailure { error ->
                    Log.w("SozvAndroidNativeMedia", "peer signaling state unavailable callId=$callId peerId=${context.peerId} reason=$reason", error)
                }
                .getOrNull()
        }

        private fun safeTransceiver(
            context: MeshPeerContext,
            transceiver: RtpTransceiver?,
            mediaType: MediaStreamTrack.MediaType,
            source: String
        ): RtpTransceiver? {
            transceiver ?: return null
            // A transceiver that throws when read is treated as disposed and dropped from the
            // cache.
            return runCatching {
                transceiver.takeIf { !it.isStopped && it.mediaType == mediaType }
            }.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "disposed transceiver ignored callId=$callId peerId=${context.peerId} source=$source mediaType=$mediaType", error)
                if (context.audioTransceiver === transceiver) {
                    context.audioTransceiver = null
                }
                if (context.videoTransceiver === transceiver) {
                    context.videoTransceiver = null
                }
            }.getOrNull()
        }

        private fun setVideoTransceiverDirectionSafely(
            context: MeshPeerContext,
            direction: RtpTransceiver.RtpTransceiverDirection,
            reason: String
        ) {
            val transceiver = safeTransceiver(
                context = context,
                transceiver = context.videoTransceiver,
                mediaType = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                source = reason
            ) ?: return
            // A direction change that throws also drops the cached transceiver.
            runCatching {
                transceiver.setDirection(direction)
            }.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "set video transceiver direction failed callId=$callId peerId=${context.peerId} reason=$reason", error)
                if (context.videoTransceiver === transceiver) {
                    context.videoTransceiver = null
                }
            }
        }

        private fun ensureLocalVideoTrack(reason: String): VideoTrack? {
            // Returns the existing track, or builds enumerator, capturer, texture helper and
            // source in that order, disposing what was made when a later step fails. A missing
            // factory, EGL context or camera returns null without touching desiredVideo; failed
            // steps set it to false.
            videoTrack?.let { return it }
            val factoryRef = factory ?: return null
            val eglRef = egl ?: return null
            val enumeratorResult = runCatching { Camera2Enumerator(appContext) }
            enumeratorResult.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "camera enumerator failed callId=$callId reason=$reason", error)
                desiredVideo = false
            }
            val enumerator = enumeratorResult.getOrNull() ?: return null
            // Example: preferring front on a device with only a back camera picks the back one,
            // and usingFrontCamera is updated from the chosen device.
            val deviceName = selectCameraDevice(enumerator, usingFrontCamera)
                ?: selectCameraDevice(enumerator, !usingFrontCamera)
                ?: return null
            val capturerResult = runCatching { enumerator.createCapturer(deviceName, null) }
            capturerResult.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "camera capturer creation failed callId=$callId device=$deviceName reason=$reason", error)
                desiredVideo = false
            }
            val capturer = capturerResult.getOrNull() ?: return null
            val helperResult = runCatching {
                SurfaceTextureHelper.create("SozvNativeCamera-$callId", eglRef.eglBaseContext)
            }
            helperResult.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "camera texture helper creation failed callId=$callId reason=$reason", error)
                desiredVideo = false
                runCatching { capturer.dispose() }
            }
            val helper = helperResult.getOrNull() ?: return null
            val sourceResult = runCatching {
                factoryRef.createVideoSource(false)
            }
            sourceResult.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "camera video source creation failed callId=$callId reason=$reason", error)
                desiredVideo = false
                runCatching { capturer.dispose() }
                runCatching { helper.dispose() }
            }
            val source = sourceResult.getOrNull() ?: return null
            runCatching {
                capturer.initialize(helper, appContext, source.capturerObserver)
                // Capture starts at 640×480 and 24 fps.
                capturer.startCapture(640, 480, 24)
            }.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "camera capture start failed callId=$callId device=$deviceName reason=$reason", error)
                desiredVideo = false
                runCatching { capturer.stopCapture() }
                runCatching { capturer.dispose() }
                runCatching { source.dispose() }
                runCatching { helper.dispose() }
                return null
            }
            usingFrontCamera = enumerator.isFrontFacing(deviceName)
            val track = factoryRef.createVideoTrack("sozv_android_video_$callId", source)
            // Enabled only if video is still wanted after the steps above.
            track.setEnabled(desiredVideo)

            videoCapturer = capturer
            surfaceTextureHelper = helper
            videoSource = source
            videoTrack = track

            Log.i("SozvAndroidNativeMedia", "local video track created callId=$callId reason=$reason front=$usingFrontCamera")
            // The local renderer is attached on the main thread.
            mainHandler.post { attachLocalTrackToRenderer() }
            return track
        }

        private fun selectCameraDevice(enumerator: Camera2Enumerator, preferFront: Boolean): String? {
            // The first device name facing the wanted side, or null.
            return enumerator.deviceNames.firstOrNull { name ->
                if (preferFront) {
                    enumerator.isFrontFacing(name)
                } else {
                    enumerator.isBackFacing(name)
                }
            }
        }

        private fun assignRemoteVideoTrack(peerId: String, track: VideoTrack?) {
            val context = peers[peerId] ?: return
            // The same track again changes nothing.
            if (context.remoteVideoTrack === track) return

            context.remoteVideoTrack?.removeSink(remoteRenderer)
            participantRenderersByPeerId[peerId]?.let { sink ->
                context.remoteVideoTrack?.removeSink(sink)
            }
            participantRenderedTracksByPeerId.remove(peerId)
            context.remoteVideoTrack = track
            context.hasRemoteVideoFrames = false
            track?.let {
                it.setEnabled(true)
                // A peer with new remote video becomes the featured target. Clearing the track
                // leaves the target as it was.
                targetPeerId = peerId
            }

            // Renderers are updated on the main thread.
            mainHandler.post {
                attachBestRemoteTrackToRenderer()
                attachParticipantRemoteTrackToRenderer(peerId)
                updateScreenFromState()
            }
            Log.i("SozvAndroidNativeMedia", "remote video ${if (track == null) "cleared" else "attached"} callId=$callId peerId=$peerId")
        }

        private fun attachBestRemoteTrackToRenderer() {
            if (stopped) return
            val renderer = remoteRenderer ?: return
            // The target's video wins; otherwise the first peer with video in map order is used.
            val selected = targetPeerId?.let { peers[it] }?.remoteVideoTrack
                ?: peers.values.firstNotNullOfOrNull { it.remoteVideoTrack }
            // Nothing changes if the renderer already shows the chosen track.
            if (renderedRemoteTrack === selected) return

            renderedRemoteTrack?.removeSink(renderer)
            renderedRemoteTrack = selected
            selected?.addSink(renderer)
        }

        private fun attachParticipantRemoteTrackToRenderer(peerId: String) {
            if (stopped) return
            val renderer = participantRenderersByPeerId[peerId] ?: return
            val selected = peers[peerId]?.remoteVideoTrack
            val rendered = participantRenderedTracksByPeerId[peerId]
            if (rendered === selected) return
            rendered?.removeSink(renderer)
            if (selected != null) {
                participantRenderedTracksByPeerId[peerId] = selected
                selected.addSink(renderer)
            } else {
                participantRenderedTracksByPeerId.remove(peerId)
            }
            Log.i("SozvAndroidNativeMedia", "participant renderer ${if (selected == null) "cleared" else "attached"} callId=$callId peerId=$peerId")
        }

        private fun attachLocalTrackToRenderer() {
            if (stopped) return
            val renderer = localRenderer ?: return
            val track = videoTrack
            if (renderedLocalTrack === track) return

            renderedLocalTrack?.removeSink(renderer)
            renderedLocalTrack = track
            track?.addSink(renderer)
        }

        fun markRemoteVideoFrame(peerId: String) {
            val context = peers[peerId] ?: return
            // Only the first frame of each peer context reports media connected and refreshes the
            // screen.
            if (context.hasRemoteVideoFrames) return

            context.hasRemoteVideoFrames = true
            remoteVideoFrames = true
            signaling.reportMediaConnected(peerId)
            updateScreenFromState()
            Log.i("SozvAndroidNativeMedia", "remote video frame callId=$callId peerId=$peerId")
        }

        fun flushRemoteCandidates(context: MeshPeerContext) {
            // The list is copied and cleared before the candidates are added.
            val pending = context.pendingCandidates.toList()
            context.pendingCandidates.clear()
            pending.forEach { candidate ->
                context.pc.addIceCandidate(candidate)
            }
        }

        private fun mediaConstraints(
            receiveVideo: Boolean,
            iceRestart: Boolean = false
        ): MediaConstraints {
            // Classic offer/answer constraints: audio is always requested, video on request, and
            // an ICE restart when asked.
            return MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (receiveVideo) "true" else "false"))
                if (iceRestart) {
                    mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
                }
            }
        }

        fun updateTargetPeer(peerId: String?) {
            // Blank ids and the local peer never become the target.
            if (peerId.isNullOrBlank() || peerId == localPeerId) return
            targetPeerId = peerId
        }

        private fun logMediaState() {
            // Uses the microphone availability last sent, or the permission before anything was
            // sent. A line equal to the last one is not logged again.
            val micAvailable = lastSentMediaState?.micAvailable ?: micPermissionGranted
            val hasVideoTrack = desiredVideo && videoTrack != null
            val line = SozvTenantProtocol.mediaStateLogLine(
                micAvailable = micAvailable,
                videoAvailable = hasVideoTrack,
                muted = muted,
            )
            if (line == loggedMediaState) return
            loggedMediaState = line
            Log.i(TAG, "$line callId=$callId")
        }

        // Pushes the current per-call media flags and, for public rooms,
        // the participant roster onto the call screen.
        fun updateScreenFromState() {
            logMediaState()
            // Example: an audio call (config.isVideo false) whose peer adds a video track with no
            // frames yet shows no remote video; once a frame arrives, it does.
            updateScreen(
                callId = callId,
                connected = mediaConnected,
                audioSessionActive = true,
                muted = muted,
                speaker = speakerEnabled,
                isVideo = desiredVideo || hasRemoteVideoFrames() || (config.isVideo && hasRemoteVideo()),
                localVideo = desiredVideo,
                remoteVideo = hasRemoteVideoFrames() || (config.isVideo && hasRemoteVideo()),
                remoteFrames = hasRemoteVideoFrames(),
                frontCamera = usingFrontCamera,
                isPublicRoom = isPublicRoom,
                participantSummaries = if (isPublicRoom) currentParticipantSummaries() else null,
            )
        }

        private fun currentParticipantSummaries(): List<NativeRoomParticipantSummaryState> {
            // Peers with a connection come first, then roster entries without one. The local peer
            // and blank ids are dropped.
            val seenPeerIds = LinkedHashSet<String>()
            seenPeerIds.addAll(peers.keys)
            seenPeerIds.addAll(participantMetadataByPeerId.keys)
            // Featured is the target, else the first peer with a remote video track.
            val featuredPeerId = targetPeerId ?: peers.entries.firstOrNull { it.value.remoteVideoTrack != null }?.key
            return seenPeerIds
                .filter { it.isNotBlank() && it != localPeerId }
                .map { peerId ->
                    val peer = peers[peerId]
                    val metadata = participantMetadataByPeerId[peerId]
                    NativeRoomParticipantSummaryState(
                        peerId = peerId,
                        displayName = metadata?.displayName?.takeIf { it.isNotBlank() } ?: NativeCallL10n.t("Participant"),
                        avatarUrl = metadata?.avatarUrl?.trim()?.takeIf { it.isNotEmpty() },
                        isOwner = metadata?.isOwner,
                        isKnown = metadata?.isKnown,
                        connectionState = when {
                            // Connected ICE wins. Otherwise the roster's non-blank state is used,
                            // else "connecting".
                            peer?.connected == true -> "connected"
                            !metadata?.connectionState?.trim().isNullOrEmpty() -> metadata!!.connectionState!!.trim()
                            else -> "connecting"
                        },
                        hasRemoteVideo = peer?.remoteVideoTrack != null || peer?.hasRemoteVideoFrames == true,
                        isFeatured = peerId == featuredPeerId,
                        talkLevel = peerAudioLevels[peerId] ?: 0.0,
                        userId = metadata?.userId?.takeIf { it > 0L },
                    )
                }
                .uniqueLiveParticipants()
        }

        private fun pollTalkLevels() {
            if (stopped) return
            // While the microphone permission is missing, check it again every 7th poll.
            if (!micPermissionGranted && ++micPermissionPollTick % MIC_PERMISSION_POLL_TICKS == 0) {
                refreshMicPermissionNow("poll")
            }
            try {
                val senderSnapshot = peers.values.toList()
                for (context in senderSnapshot) {
                    val pid = context.peerId
                    try {
                        // getStats answers on another thread. The sums are computed there and the
                        // results are posted back to the session thread.
                        context.pc.getStats { report ->
                            var bestInbound = 0.0
                            var bestLocal = 0.0
                            // Sum of packetsReceived over every inbound-rtp report.
                            var packetsReceived = 0L
                            for (stats in report.statsMap.values) {
                                if (stats.type == "inbound-rtp") {
                                    // Packets are summed over every inbound stream of the peer,
                                    // audio and video, and feed the peer-gone watch.
                                    packetsReceived +=
                                        (stats.members["packetsReceived"] as? Number)?.toLong() ?: 0L
                                }
                                val kind = stats.members["kind"] as? String
                                if (kind != "audio") continue
                                val level = (stats.members["audioLevel"] as? Number)?.toDouble()
                                    ?: continue
                                when (stats.type) {
                                    "inbound-rtp" -> bestInbound = maxOf(bestInbound, level)
                                    "media-source" -> bestLocal = maxOf(bestLocal, level)
                                }
                            }
                            signalingHandler.post {
                                if (stopped) return@post
                                peerAudioLevels[pid] =
                                    NativeCallTalkLevels.visualLevel(bestInbound)
                                // Every peer's report overwrites the local level, so the last
                                // answer of the poll wins.
                                peerAudioLevels[LOCAL_TALK_LEVEL_KEY] =
                                    NativeCallTalkLevels.visualLevel(bestLocal)
                                if (config.endWhenPeerGone) {
                                    peerGone.inbound(pid, packetsReceived, SystemClock.elapsedRealtime())
                                }
                            }
                        }
                    } catch (_: Throwable) {
                        // One peer's failure must not stop sampling the others.
                    }
                }
                // Drop levels of peers that have left.
                peerAudioLevels.keys.retainAll(senderSnapshot.map { it.peerId }.toSet() + LOCAL_TALK_LEVEL_KEY)
                // Raw microphone level fed by the capture callback. The orb shows the larger of it
                // and the stats level, or zero when muted.
                val micPcm = NativeMicLevel.take()
                val micLocal = NativeCallTalkLevels.visualLevel(micPcm)
                val orbPeerLevel = if (!muted) {
                    maxOf(peerAudioLevels[LOCAL_TALK_LEVEL_KEY] ?: 0.0, micLocal)
                } else 0.0

                // Remote levels only, without the local key.
                val activeSpeakerLevels = peerAudioLevels.toMutableMap().also {
                    it.remove(LOCAL_TALK_LEVEL_KEY)
                }
                // Loudest remote peer by visual level; on a tie the first found is kept.
                val loudestEntry = activeSpeakerLevels.maxByOrNull { it.value }
                val peerSpeakerLevel = loudestEntry?.value ?: 0.0
                // Name of the loudest remote peer, once it is above the speaking threshold.
                val speakerName = if (loudestEntry != null && loudestEntry.value > 0.05) {
                    participantMetadataByPeerId[loudestEntry.key]?.displayName?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
                // While not connected and everything is silent, nothing is published.
                if (mediaConnected || peerSpeakerLevel > 0.0 || orbPeerLevel > 0.0) {
                    NativeCallTalkLevels.publish(
                        NativeCallTalkLevel(
                            callId = callId,
                            remoteLevel = peerSpeakerLevel,
                            orbLevel = orbPeerLevel,
                            activeSpeakerName = speakerName,
                            activeLevels = activeSpeakerLevels,
                        ),
                    )
                }
            } catch (error: Throwable) {
                Log.w(TAG, "talk level poll failed callId=$callId", error)
            } finally {
                // Re-post even after a failure so polling keeps running.
                if (!stopped) {
                    signalingHandler.postDelayed(talkLevelRunnable, TALK_LEVEL_INTERVAL_MS)
                }
            }
        }

        fun refreshMicPermission(reason: String) {
            onMediaThread { refreshMicPermissionNow(reason) }
        }

        private fun refreshMicPermissionNow(reason: String) {
            val granted = SozvMicAccess.hasPermission(appContext)
            // On the timer poll, a new grant is only acted on while the app is on screen;
            // other reasons always proceed.
            if (granted && !micPermissionGranted && !isAppOnScreen() && reason == "poll") {
                return
            }
            // Example: a permission granted in settings while the app is in the background is
            // skipped by the poll, but any non-poll refresh applies it.
            if (granted && !micPermissionGranted) {
                // Just granted: restart audio capture so the call sends real microphone audio.
                SozvMicAccess.noteGranted(appContext)
                micPermissionGranted = true
                recordError = null
                Log.i(TAG, "RECORD_AUDIO granted mid-call callId=$callId reason=$reason")
                // Capture is restarted so the new permission takes effect on the running call.
                restartAudioCapture("permission-$reason")
            } else if (!granted) {
                // Revoked mid-call or still denied; polling will notice a later grant.
                micPermissionGranted = false
            }
            // Called every time; publishMicState itself sends only changes.
            publishMicState("permission-$reason")
        }

        // True while an activity of the app is in the foreground or the call screen shows this call.
        private fun isAppOnScreen(): Boolean =
            SozvForeground.activity() != null ||
                NativeCallActivity.isShowingCall(callId)

        fun retryMicrophone() {
            onMediaThread {
                // Clears the error and silenced marks, rechecks permission, and restarts capture
                // when granted.
                recordError = null
                recordSilenced = false
                refreshMicPermissionNow("retry")
                if (micPermissionGranted) {
                    restartAudioCapture("retry")
                }
                publishMicState("retry")
            }
        }

        private fun restartAudioCapture(reason: String) {
            // Skipped when stopped, before the track exists, or while held; resume later
            // reattaches the track.
            if (stopped) return
            val track = audioTrack ?: return
            if (held) {
                android.util.Log.i(TAG, "audio capture restart deferred (held) callId=$callId reason=$reason")
                return
            }
            // Audio senders of all live transceivers across every peer.
            val senders = peers.values.toList()
                .flatMap { liveTransceivers(it) }
                .filter { runCatching { it.mediaType }.getOrNull() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }
                .mapNotNull { runCatching { it.sender }.getOrNull() }

            // Senders are paused, the recorder state reset, and then the track is put back and the
            // senders reactivated.
            senders.forEach { setSenderActive(it, false) }
            resetWebRtcRecordState(reason)
            // The existing mute and group-hold state is applied to the track again after the reset.
            track.setEnabled(!muted && !groupHeld)
            senders.forEach { sender ->
                runCatching { sender.setTrack(track, false) }
                    .onFailure { android.util.Log.w(TAG, "capture restart attach failed callId=$callId", it) }
                setSenderActive(sender, true)
            }
            // A final pass covers peers whose audio sender did not come from a transceiver.
            peers.values.toList().forEach { runCatching { ensureLocalMediaSenders(it) } }
            android.util.Log.i(TAG, "audio capture restart callId=$callId reason=$reason senders=${senders.size} peers=${peers.size}")
        }

        // Clears libwebrtc's cached record state via reflection, unless a record thread is still alive.
        private fun resetWebRtcRecordState(reason: String) {
            val adm = audioDeviceModule ?: return
            val audioInput = adm.audioInput ?: return
            runCatching {
                // Reads a private field of the audio input. If the record thread is still set,
                // nothing is reset.
                val threadField = audioInput.javaClass.getDeclaredField("audioThread")
                threadField.isAccessible = true
                if (threadField.get(audioInput) != null) {
                    Log.w(
                        "SozvAndroidNativeMedia",
                        "webrtc record state reset skipped (record thread alive) " +
                            "callId=$callId reason=$reason",
                    )
                    return
                }
                runCatching {
                    val release = audioInput.javaClass.getDeclaredMethod("releaseAudioResources")
                    release.isAccessible = true
                    release.invoke(audioInput)
                }
                // A missing field throws, and the whole reset is then logged as failed.
                for (fieldName in listOf("nativeCalledInitRecording", "nativeCalledStartRecording")) {
                    val field = audioInput.javaClass.getDeclaredField(fieldName)
                    field.isAccessible = true
                    (field.get(audioInput) as? AtomicBoolean)?.set(false)
                }
            }.onSuccess {
                Log.i(
                    "SozvAndroidNativeMedia",
                    "webrtc record state reset callId=$callId reason=$reason",
                )
            }.onFailure { e ->
                Log.w(
                    "SozvAndroidNativeMedia",
                    "webrtc record state reset failed callId=$callId reason=$reason",
                    e,
                )
            }
        }

        // Derives the microphone issue from permission and record state, in a fixed
        // precedence order so overlapping causes surface the most actionable one.
        private fun currentMicIssue(): SozvMicIssue? = when {
            // Example: no permission and a blocked permission gives BLOCKED. With permission, a
            // record error gives RECORD_ERROR even if the recording is also silenced.
            !micPermissionGranted && SozvMicAccess.isBlocked(appContext) -> SozvMicIssue.BLOCKED
            !micPermissionGranted -> SozvMicIssue.NO_PERMISSION
            recordError != null -> SozvMicIssue.RECORD_ERROR
            recordSilenced && recording && !held -> SozvMicIssue.SILENCED
            else -> null
        }

        // Recomputes the issue, publishes it to the call screen (main thread), and sends
        // the local media state over signaling only when it actually changed.
        private fun publishMicState(reason: String) {
            // The issue is compared with the last one, so the screen is only patched on a change.
            val issue = currentMicIssue()
            if (issue != micIssue) {
                micIssue = issue
                Log.i(
                    "SozvAndroidNativeMedia",
                    "mic state callId=$callId issue=${issue?.wire ?: "none"} recording=$recording " +
                        "reason=$reason",
                )
                mainHandler.post {
                    NativeCallScreenStore.updateCallExtras(callId) { it.copy(micIssue = issue) }
                }
            }
            // The signaling state is derived separately and checked against the last one sent.
            val state = SozvMicAccess.localState(appContext, issue, recording)
            if (state != lastSentMediaState) {
                lastSentMediaState = state
                runCatching { signaling.sendMediaState(state) }
                    .onFailure { e ->
                        Log.w("SozvAndroidNativeMedia", "sendMediaState failed callId=$callId", e)
                    }
            }
            logMediaState()
        }

        // Publishes whether any mesh peer is without a microphone to the call screen.
        fun publishPeerMicState() {
            val muted = peersWithoutMic.isNotEmpty()
            mainHandler.post {
                NativeCallScreenStore.updateCallExtras(callId) { it.copy(peerMicUnavailable = muted) }
            }
        }

        private fun registerRecordingCallback() {
            // Recording callbacks exist only from Android 10, so older versions never report
            // silencing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return
            val callback = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>?) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
                    val ours = configs
                        ?.filter { it.clientAudioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION }
                        ?: emptyList()
                    // Silenced only when there are voice-communication recordings and all of them
                    // are silenced; no such recording means not silenced.
                    val silenced = ours.isNotEmpty() && ours.all { it.isClientSilenced }
                    onMediaThread {
                        if (silenced != recordSilenced) {
                            recordSilenced = silenced
                            Log.w(
                                "SozvAndroidNativeMedia",
                                "mic silenced=$silenced callId=$callId voiceRecordings=${ours.size}",
                            )
                            publishMicState("silenced-$silenced")
                        }
                    }
                }
            }
            // Callbacks are delivered on the session handler, and the callback is kept only if
            // registration worked.
            runCatching { audioManager.registerAudioRecordingCallback(callback, signalingHandler) }
                .onSuccess { recordingCallback = callback }
                .onFailure { e ->
                    Log.w("SozvAndroidNativeMedia", "registerAudioRecordingCallback failed callId=$callId", e)
                }
        }

        private fun unregisterRecordingCallback() {
            val callback = recordingCallback ?: return
            // Cleared first, so a second call does nothing.
            recordingCallback = null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val audioManager =
                appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            runCatching { audioManager.unregisterAudioRecordingCallback(callback) }
        }

        private fun configureAudioSession() {
            mainHandler.post {
                audioRouter?.reapply()
            }
        }

        /**
         * ICE and track callbacks for one peer id. ICE changes update session state and the screen
         * on the thread where they arrive; track callbacks hand their work to the session thread.
         */
        inner class MeshPeerObserver(
            private val peerId: String,
        ) : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.i("SozvAndroidNativeMedia", "iceConnectionState callId=$callId peerId=$peerId state=$state")
                // Both CONNECTED and COMPLETED count as connected.
                val connectedOrDone =
                    state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED
                peers[peerId]?.connected = connectedOrDone
                val wasConnected = mediaConnected
                mediaConnected = peers.values.any { it.connected }
                // Example: with one peer that was connected, going DISCONNECTED makes
                // mediaConnected false and shows the reconnecting toast; a later CONNECTED hides
                // it.
                val dropped =
                    wasConnected &&
                        !mediaConnected &&
                        connectedSinceElapsedMs != null &&
                        (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED)
                if (dropped) showReconnecting(true) else if (mediaConnected && !wasConnected) showReconnecting(false)
                // Set only once per call, so reconnecting keeps the first connection time.
                if (mediaConnected && connectedSinceElapsedMs == null) {
                    connectedSinceElapsedMs = SystemClock.elapsedRealtime()
                    voiceMedia?.mediaMark("ice_connected", "state=$state")
                }
                // The loss watch hears about connections and about drops, failures and closes.
                // Other states, such as CHECKING, are not passed on.
                if (
                    mediaConnected ||
                    state == PeerConnection.IceConnectionState.DISCONNECTED ||
                    state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.CLOSED
                ) {
                    peerLossWatch.onMedia(
                        mediaConnected,
                        connectedSinceElapsedMs != null,
                        held,
                    )
                }
                hooks?.onMediaConnectionChanged(mediaConnected)
                if (connectedOrDone) {
                    // Each connected or completed change reports media connected for this peer.
                    signaling.reportMediaConnected(peerId)
                }
                updateScreenFromState()
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit

            override fun onIceCandidate(candidate: IceCandidate?) {
                if (candidate == null) return
                // While a prepared offer is pending or provided (the values 1 and 2 of the early
                // states), local candidates are not trickled. Once the offer is sent or abandoned,
                // they are.
                val earlyOffer = peers[peerId]?.earlyOffer ?: 0
                if (earlyOffer == 1 || earlyOffer == 2) return
                signaling.sendIce(
                    peerId,
                    SozvIceCandidate(
                        candidate = candidate.sdp,
                        sdpMid = candidate.sdpMid,
                        sdpMLineIndex = candidate.sdpMLineIndex,
                    ),
                )
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit

            override fun onAddStream(stream: MediaStream?) = Unit

            override fun onRemoveStream(stream: MediaStream?) = Unit

            override fun onDataChannel(dataChannel: DataChannel?) = Unit

            override fun onRenegotiationNeeded() = Unit

            override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) = Unit

            override fun onTrack(transceiver: RtpTransceiver?) {
                // Audio tracks arriving while held, group held or silenced start muted, matching
                // setRemoteAudioEnabled.
                val track = transceiver?.receiver?.track()
                if (track is AudioTrack && (held || groupHeld || groupSilenced.contains(peerId))) {
                    runCatching { track.setVolume(0.0) }
                    track.setEnabled(false)
                }
                if (track is VideoTrack) {
                    // The assignment happens on the session thread.
                    onMediaThread { assignRemoteVideoTrack(peerId, track) }
                    // onFrame can be called repeatedly from another thread; compareAndSet limits
                    // the log and the frame report to the first frame.
                    val firstFrame = AtomicBoolean(false)
                    val frameProbe = object : VideoSink {
                        override fun onFrame(frame: VideoFrame?) {
                            if (firstFrame.compareAndSet(false, true)) {
                                Log.i(
                                    "SozvAndroidNativeMedia",
                                    "remote video first frame callId=$callId peerId=$peerId track=${track.id()}",
                                )
                                onMediaThread { markRemoteVideoFrame(peerId) }
                            }
                        }
                    }
                    // The probe stays attached to the track, and its first frame is reported on
                    // the session thread.
                    runCatching { track.addSink(frameProbe) }
                }
            }
        }
    }

    /** Notice key for a call whose media could not start. */
    private fun callStartFailureNoticeKey(error: Throwable): String =
        if (error is SecurityException) "Allow microphone access to make calls" else "Could not start the call"

    /** Notice key for a refused room join; an invalid session asks to sign in again. */
    private fun callForbiddenNoticeKey(raw: String?): String =
        if (raw?.contains("session_invalid") == true) "Your session has expired, sign in again" else "You can't join this call"

    /**
     * One row per person. Someone who rejoined can show up under a new peer id while the old one
     * lingers; rows of the same user id are merged, the connected row winning over the first seen.
     */
    private fun List<NativeRoomParticipantSummaryState>.uniqueLiveParticipants(): List<NativeRoomParticipantSummaryState> {
        // Example: rows p1 (user 7, connecting), p2 (user 7, connected) and p3 (no user) give p2
        // under key user:7 in p1's position, and p3 under its peer key.
        val byPerson = LinkedHashMap<String, NativeRoomParticipantSummaryState>()
        for (row in this) {
            val key = row.userId?.let { "user:$it" } ?: "peer:${row.peerId}"
            val seen = byPerson[key]
            if (seen == null || (seen.connectionState != "connected" && row.connectionState == "connected")) {
                byPerson[key] = row
            }
        }
        return byPerson.values.toList()
    }
}
