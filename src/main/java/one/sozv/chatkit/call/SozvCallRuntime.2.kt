package one.sozv.chatkit.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

object SozvCallRuntime {
  private const val TAG = "SozvAndroidNativeMedia"

  private val mainHandler: Handler = Handler(Looper.getMainLooper())

  private val lock = Any()

  @Volatile
  private var eglBase: EglBase? = null

  @Volatile
  private var factoryInitialized = false

  @Volatile
  private var activeSession: CallSession? = null

  @Volatile
  private var heldSession: CallSession? = null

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
    if (action == "open-chat") {
      return null
    }
    /**
     * Swap and merge act on the active and held slots, so callId is ignored and the state reported
     * is that of whichever session is active afterwards.
     */
    if (action == "hold-swap") {
      swapHeld("screen")
      return activeSession?.state()
    }
    if (action == "hold-merge") {
      NativeCallMerge.merge(
        context,
        NativeCallScreenStore.current() ?: NativeOngoingCall.current(),
        NativeCallScreenStore.heldSnapshot(),
      )
      return activeSession?.state()
    }
    /**
     * Any action below needs a live session for callId; with none, nothing changes and null is
     * returned.
     */
    val session = session(callId) ?: return null
    if (action.startsWith("room-moderation:") || action == "room-hand:toggle") {
      session.handleRoomModerationAction(action)
      return session.state()
    }
    /**
     * Route actions are matched before the when, so any action the policy recognises never reaches
     * it.
     */
    val routeId = SozvAudioRoutePolicy.routeIdOf(action)
    if (routeId != null) {
      session.setAudioRoute(routeId)
      return session.state()
    }
    when (action) {
      "accept" -> {
        // Accept only refreshes the screen with the current connection flag; it does not change
        // the media.
        updateScreen(session.callId, session.isMediaConnected())
        return session.state()
      }
      "reject", "end" -> {
        // The stop reason becomes "local-reject" or "local-end".
        session.stop("local-$action")
        NativeCallScreenStore.hide(session.callId)
      }
      "toggle-mute" -> {
        // An organizer's mute cannot be lifted from this device.
        if (session.isMuted() && NativeRoomModerationStore.snapshot(session.callId)?.isSelfMuted == true) {
          Log.i(TAG, "unmute blocked by organizer callId=${session.callId}")
        } else {
          session.setMuted(!session.isMuted())
        }
      }
      "switch-camera" -> session.switchCamera()
      "toggle-video" -> session.updateDesiredVideo(!session.isLocalVideoEnabled())
      "toggle-speaker" -> session.setSpeaker(!session.isSpeakerEnabled())
    }
    /**
     * An action not listed above falls through and returns the current state unchanged.
     */
    return session.state()
  }

  internal fun setMuted(callId: String, muted: Boolean): Boolean {
    val session = session(callId) ?: return false
    // Returns true whenever the session exists, even when it was already in the requested state.
    if (session.isMuted() != muted) {
      session.setMuted(muted)
    }
    return true
  }

  internal fun isMuted(callId: String): Boolean? = session(callId)?.isMuted()

  internal fun releaseCapture(callId: String, reason: String): Boolean {
    val session = session(callId) ?: return false
    session.releaseCapture(reason)
    return true
  }

  @Throws(JSONException::class)
  fun setSpeaker(context: Context, callId: String?, enabled: Boolean): JSONObject? {
    // Only the active session is considered; a held session never matches. A null callId matches
    // whichever session is active, and only the argument is trimmed.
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
    return session.state(false)
  }

  private fun clearSession(session: CallSession) {
    // Unlike detachSession, this never promotes the held session, so the active slot can end up
    // empty.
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
    val egl =
      synchronized(lock) {
        // One EGL context is created lazily and shared by every session's codecs and by
        // configureRenderer, so frames can move between them without copying.
        eglBase ?: EglBase.create().also { eglBase = it }
      }

    // PeerConnectionFactory.initialize must run once per process. The volatile flag lets later
    // calls skip the lock, and the second check inside the lock stops two first callers from both
    // initializing.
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

    // Every call builds a new audio module, so the mic-level gate and record listener belong to
    // this factory only.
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
            recordListener?.onRecordError(errorMessage)
          }

          override fun onWebRtcAudioRecordStartError(
            errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
            errorMessage: String,
          ) {
            recordListener?.onRecordError(errorMessage)
          }

          override fun onWebRtcAudioRecordError(errorMessage: String) {
            recordListener?.onRecordError(errorMessage)
          }
        },
      )
      .setAudioRecordStateCallback(
        object : JavaAudioDeviceModule.AudioRecordStateCallback {
          override fun onWebRtcAudioRecordStart() {
            recordListener?.onRecordStart()
          }

          override fun onWebRtcAudioRecordStop() {
            recordListener?.onRecordStop()
          }
        },
      )
      .createAudioDeviceModule()

    // The two flags turn on the Intel VP8 hardware encoder and H.264 High profile.
    val encoderFactory = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
    val decoderFactory = DefaultVideoDecoderFactory(egl.eglBaseContext)
    val pcFactory = PeerConnectionFactory.builder()
      .setAudioDeviceModule(adm)
      .setVideoEncoderFactory(encoderFactory)
      .setVideoDecoderFactory(decoderFactory)
      .createPeerConnectionFactory()
    // The factory holds its own reference to the audio module, so this drops only the builder's
    // reference and the factory keeps working.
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
    // Posting to the main looper keeps updates in call order and touches the notification and
    // screen stores from one thread only.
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
   * A fixed snapshot for a call with no native session. Every flag is false except
   * isUsingFrontCamera, which matches the session's starting camera.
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

  private fun SozvIceServer.toWebrtc(): PeerConnection.IceServer? {
    // A server with no non-blank URL yields null, and mapNotNull drops it from the session's list.
    val urls = urls.map { it.trim() }.filter { it.isNotEmpty() }
    if (urls.isEmpty()) return null
    val builder = PeerConnection.IceServer.builder(urls)
    username?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setUsername(it) }
    credential?.trim()?.takeIf { it.isNotEmpty() }?.let { builder.setPassword(it) }
    return builder.createIceServer()
  }

  private fun SozvSessionDescription.toWebrtc(): SessionDescription =
    SessionDescription(
      if (type == SozvSessionDescription.Type.OFFER) {
        SessionDescription.Type.OFFER
      } else {
        SessionDescription.Type.ANSWER
      },
      sdp,
    )

  private fun SessionDescription.toSozv(): SozvSessionDescription =
    SozvSessionDescription(
      if (type == SessionDescription.Type.OFFER) {
        SozvSessionDescription.Type.OFFER
      } else {
        SozvSessionDescription.Type.ANSWER
      },
      description,
    )

  fun configureRenderer(renderer: SurfaceViewRenderer, mirror: Boolean) {
    // The renderer must share the runtime's EGL context to draw frames produced by the same
    // factory.
    renderer.init(sharedEglContext(), null)
    renderer.setEnableHardwareScaler(true)
    renderer.setMirror(mirror)
    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
  }

  /** One native call: its WebRTC media, signaling and per-peer state. */
  private class CallSession(
    private val appContext: Context,
    val config: SozvCallStartConfig,
    val signaling: SozvCallSignaling,
    val callId: String,
    private val isPublicRoom: Boolean,
    private val audioOnly: Boolean,
    private val outgoing: Boolean,
    val hooks: SozvCallRuntimeHooks,
    val voiceMedia: SozvVoiceMediaSignaling,
  ) {
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var audioRouter: SozvAudioRouter? = null
    private var audioSource: AudioSource? = null
    var audioTrack: AudioTrack? = null
    private var captureStoppedForHold = false

    @Volatile
    private var connectedSinceElapsedMs: Long? = null
    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null

    @Volatile
    var groupHeld = false

    @Volatile
    var held = false
    var joinedSignalingRoom = false
    private var lastSentMediaState: SozvLocalMediaState? = null
    private var localRenderer: VideoSink? = null

    @Volatile
    private var loggedMediaState: String? = null
    private var mediaConnected = false

    @Volatile
    private var micIssue: SozvMicIssue? = null
    private var micPermissionPollTick = 0
    var muted = false
    private var reconnectNoticeShown = false
    private var recordError: String? = null
    private var recordSilenced = false
    private var recording = false
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null
    private var remoteAccepted = false
    private var remoteRenderer: VideoSink? = null
    private var remoteVideoFrames = false
    private var renderedLocalTrack: VideoTrack? = null
    private var renderedRemoteTrack: VideoTrack? = null
    var signalingHandler: Handler? = null
    private var speakerEnabled = false

    @Volatile
    private var stopped = false

    @Volatile
    private var suppressEndedToast = false
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null

    /**
     * Incoming calls start with capture deferred; outgoing calls do not.
     */
    @Volatile
    private var captureDeferred = !outgoing
    private var targetPeerId: String? = null
    /**
     * Video is wanted from the start unless the call is audio-only.
     */
    private var desiredVideo = !audioOnly
    var usingFrontCamera = true

    @Volatile
    var groupSilenced: Set<String> = emptySet()
    /**
     * Insertion order is kept, so levels are published in the order peers first reported them.
     */
    private val peerAudioLevels = LinkedHashMap<String, Double>()
    private val talkLevelRunnable = object : Runnable {
      override fun run() {
        publishTalkLevels()
      }
    }
    private val signalingThread = HandlerThread("SozvCallSignaling")
    /**
     * Read once when the session is built; later grants are not seen by this initializer.
     */
    private var micPermissionGranted =
      appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    val peersWithoutMic = LinkedHashSet<String>()
    /**
     * Keeps the last record error and whether recording is running, as reported by the audio
     * module.
     */
    private val recordListener = object : NativeAudioRecordListener {
      override fun onRecordError(message: String) {
        recordError = message
      }

      override fun onRecordStart() {
        recording = true
      }

      override fun onRecordStop() {
        recording = false
      }
    }
    private var iceServers: List<PeerConnection.IceServer> = config.iceServers.mapNotNull { it.toWebrtc() }
    private val participantRenderersByPeerId = LinkedHashMap<String, VideoSink>()
    private val participantRenderedTracksByPeerId = LinkedHashMap<String, VideoTrack>()
    val peers = LinkedHashMap<String, MeshPeerContext>()
    val participantMetadataByPeerId = LinkedHashMap<String, MeshParticipantMetadata>()
    val peerOfferRole: MutableMap<String, Boolean> = mutableMapOf()
    val leftPeers: MutableSet<String> = mutableSetOf()
    val peerGone = SozvPeerGoneWatch()
    private val peerGoneRunnable = Runnable { checkPeerGone() }
    /**
     * Lazy, so the watch is built only on first use, around the same peerGone instance.
     */
    private val peerLossWatch by lazy { SozvPeerLossWatch(peerGone) }
    private val signalingListener = object : SozvCallSignaling.Listener {}
    private val moderationListener = object : NativeRoomModerationStore.Listener {}
  }
}
