package one.sozv.chatkit.call

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

object SozvCallRuntime {

    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Bundles the EGL context, peer connection factory and audio device module that a session
     * takes over.
     */
    class NativeMediaFactory(
        val egl: EglBase,
        val factory: PeerConnectionFactory,
        val adm: JavaAudioDeviceModule,
    )

    internal class CallSession(
        private val appContext: Context,
        val config: SozvCallStartConfig,
        val signaling: SozvCallSignaling,
    ) {
        private var audioDeviceModule: JavaAudioDeviceModule? = null
        private var audioRouter: SozvAudioRouter? = null
        private var audioSource: AudioSource? = null
        var audioTrack: AudioTrack? = null

        @Volatile
        var connectedSinceElapsedMs: Long? = null
            private set
        private var egl: EglBase? = null
        private var factory: PeerConnectionFactory? = null
        @Volatile var groupHeld = false
        @Volatile var held = false
        var joinedSignalingRoom = false
        private var lastSentMediaState: SozvLocalMediaState? = null
        private var mediaConnected = false

        @Volatile
        var micIssue: SozvMicIssue? = null
            private set
        var muted = false
        private var recordError: String? = null
        private var recording = false
        private var remoteAccepted = false
        lateinit var signalingHandler: Handler
        private var speakerEnabled = false
        // Read from both the main thread and the signaling thread.
        @Volatile private var stopped = false
        private var videoTrack: VideoTrack? = null

        val callId: String = config.callId.trim()
        val isPublicRoom = config.isRoom
        private val audioOnly = config.presentation.agent != null
        private val outgoing = config.outgoing
        val hooks = signaling as? SozvCallRuntimeHooks
        val voiceMedia: SozvVoiceMediaSignaling? = (signaling as? SozvTenantRoomSignaling)?.voiceMedia
        @Volatile private var captureDeferred = voiceMedia?.captureDeferred == true
        // A blank initial target counts as no target.
        private var targetPeerId: String? = config.initialTargetPeerId?.trim()?.takeIf { it.isNotEmpty() }
        // A non-null startWithLocalVideo overrides isVideo for the initial camera state.
        private var desiredVideo = config.startWithLocalVideo ?: config.isVideo
        var usingFrontCamera = true
        @Volatile var groupSilenced: Set<String> = emptySet()
        private val peerAudioLevels = LinkedHashMap<String, Double>()
        private val talkLevelRunnable = object : Runnable {
            override fun run() {
                pollTalkLevels()
            }
        }
        private val signalingThread = HandlerThread("SozvAndroidNativeMedia-$callId")
        // Permission is read once, when the session is constructed.
        private var micPermissionGranted = SozvMicAccess.hasPermission(appContext)
        val peersWithoutMic = LinkedHashSet<String>()
        private val recordListener = object : NativeAudioRecordListener {
            override fun onRecordStarted() {
                // Record callbacks are handed to onMediaThread, so the mic flags are updated there
                // rather than on the callback's thread.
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
        private var iceServers: List<PeerConnection.IceServer> = emptyList()
        private val participantRenderersByPeerId = LinkedHashMap<String, VideoSink>()
        private val participantRenderedTracksByPeerId = LinkedHashMap<String, VideoTrack>()
        val peers = LinkedHashMap<String, MeshPeerContext>()
        val participantMetadataByPeerId = LinkedHashMap<String, MeshParticipantMetadata>()
        val peerOfferRole = mutableMapOf<String, Boolean>() // peerTo -> we created the offer
        val leftPeers = mutableSetOf<String>()
        val peerGone = SozvPeerGoneWatch()
        private val peerGoneRunnable = Runnable { checkPeerGone() }
        // Ends the call once the peer stays lost while media is down and the call isn't held.
        private val peerLossWatch by lazy {
            // Scheduling and cancelling go through signalingHandler, so the watch can only run
            // after start() has assigned it.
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
                        // The call screen is hidden only after stop() has run.
                        NativeCallScreenStore.hide(callId)
                    }
                },
            )
        }
        private val signalingListener = object : SozvCallSignalingListener {}
        private val moderationListener = object : SozvCallModerationListener {}

        val localPeerId: String
            get() = signaling.localPeerId

        fun start() {
            // The thread must be started and signalingHandler assigned before anything posts to
            // it, including the peer-loss watch, which reaches signalingHandler lazily.
            signalingThread.start()
            signalingHandler = Handler(signalingThread.looper)
            mainHandler.post {
                // A stop that lands before this post runs leaves no audio router behind.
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
            // This runs after the main-thread post above, on the per-call signaling thread, so the
            // audio router and the media setup start in parallel and neither waits for the other.
            signalingHandler.post {
                try {
                    val media = voiceMedia?.takeWarmMedia(1600L)
                    if (media != null) {
                        // Warm media from a pre-roll is rebound to this session's hold/stop state
                        // and record listener, so its level gating and mic events follow this
                        // call.
                        media.levelGate.set { !held && !stopped }
                        media.record.setTarget(recordListener)
                    }
                    val nativeMedia = media?.media
                        ?: SozvCallRuntime.ensureFactory(appContext, { !held && !stopped }, recordListener)
                    val factory = nativeMedia.factory
                    egl = nativeMedia.egl
                    this.factory = factory
                    audioDeviceModule = nativeMedia.adm
                    audioSource = media?.audioSource ?: factory.createAudioSource(MediaConstraints())
                    val track = media?.audioTrack
                        ?: factory.createAudioTrack("sozv_android_audio_$callId", audioSource)
                    // The outgoing track starts silent if the call is already muted, held or
                    // group-held when media comes up.
                    track.setEnabled(!muted && !held && !groupHeld)
                    audioTrack = track
                    registerRecordingCallback()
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
                    val early = voiceMedia?.takeIf { it.wantsEarlyOffer }
                    if (early != null) {
                        // Early offer: signaling connects before the ICE servers are fetched.
                        signaling.connect(signalingListener)
                        val servers = media?.iceServers
                            ?: signaling.fetchIceServers().mapNotNull { it.toWebrtc() }
                        iceServers = servers
                        // The mark notes whether the servers came from warm media.
                        early.mediaMark("ice", "servers=${servers.size}${if (media != null) " prewarm" else ""}")
                        startEarlyOffer(early, media)
                    } else {
                        val servers = media?.iceServers
                            ?: signaling.fetchIceServers().mapNotNull { it.toWebrtc() }
                        iceServers = servers
                        voiceMedia?.mediaMark("ice", "servers=${servers.size}")
                        if (media != null) {
                            adoptWarmPeer(media)
                        }
                        signaling.moderation?.setListener(moderationListener)
                        signaling.connect(signalingListener)
                    }
                    updateScreenFromState()
                    // Talk-level polling first runs 300 ms after setup.
                    signalingHandler.postDelayed(talkLevelRunnable, 300L)
                } catch (e: Throwable) {
                    Log.e("SozvAndroidNativeMedia", "start failed callId=$callId", e)
                    showRoomNotice(callStartFailureNoticeKey(e))
                    stop("start-failed")
                }
            }
        }

        // Callers can pass active = false to describe the session as already ended.
        fun state(active: Boolean = !stopped): JSONObject {
            val obj = JSONObject()
            obj.put("supported", true)
            obj.put("active", active)
            obj.put("connected", mediaConnected)
            // && binds tighter than ||: answered means media connected, the remote side accepted,
            // or an incoming call has joined the signaling room.
            obj.put("answered", mediaConnected || remoteAccepted || !outgoing && joinedSignalingRoom)
            obj.put("preferWebFallback", false)
            // Video is reported when either the local camera is wanted or remote video exists.
            obj.put("isVideo", desiredVideo || hasRemoteVideo())
            obj.put("isLocalVideoEnabled", desiredVideo)
            obj.put("hasRemoteVideo", hasRemoteVideo())
            obj.put("hasRemoteVideoFrames", hasRemoteVideoFrames())
            // Outbound audio is reported only once media is connected and a track exists.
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
            // "starting" is reported until a local media state has been sent.
            obj.put("audioState", lastSentMediaState?.audioState ?: "starting")
            // micIssue is left out entirely when there is none.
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

        fun isStopped(): Boolean = stopped

        fun baseSnapshot(): NativeCallScreenSnapshot {
            val snapshot = initialSnapshot(config)
            // An incoming direct call without a display name falls back to a generic title.
            val callerName = if (!outgoing && config.displayName.isNullOrBlank() && !isPublicRoom) {
                NativeCallL10n.t("Call")
            } else {
                snapshot.callerName
            }
            // Live flags are laid over the initial snapshot, so the result reflects current media,
            // mute, speaker and video state.
            return snapshot.copy(
                callerName = callerName,
                isMediaConnected = isMediaConnected(),
                isMuted = isMuted(),
                isSpeakerEnabled = isSpeakerEnabled(),
                isLocalVideoEnabled = isLocalVideoEnabled(),
            )
        }

        fun isHeld(): Boolean = held
    }
}
