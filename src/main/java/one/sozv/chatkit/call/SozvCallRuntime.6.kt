package one.sozv.chatkit.call

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import one.sozv.chatkit.voice.SozvAgentVoice
import org.webrtc.AudioSource
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Runtime des appels WebRTC natifs : sessions active et tenue, média local, pairs, rendu et fin d'appel.
 */
internal object SozvCallRuntime {
  private const val TAG = "SozvAndroidNativeMedia"

  /** Appel actif (non tenu). */
  @Volatile private var activeSession: CallSession? = null
  /** Appel tenu. */
  @Volatile private var heldSession: CallSession? = null
  private val lock = Any()
  internal val mainHandler = Handler(Looper.getMainLooper())

  internal class CallSession(
    val callId: String,
    val signaling: SozvCallSignaling,
    private val isPublicRoom: Boolean,
  ) {
    lateinit var signalingHandler: Handler
    @Volatile private var stopped = false

    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    val peers = LinkedHashMap<String, MeshPeerContext>()
    val participantMetadataByPeerId = LinkedHashMap<String, MeshParticipantMetadata>()
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var remoteRenderer: VideoSink? = null
    private var localRenderer: VideoSink? = null
    private var renderedRemoteTrack: VideoTrack? = null
    private var renderedLocalTrack: VideoTrack? = null
    private val participantRenderersByPeerId = LinkedHashMap<String, VideoSink>()
    private val participantRenderedTracksByPeerId = LinkedHashMap<String, VideoTrack>()
    private val peerAudioLevels = LinkedHashMap<String, Double>()
    private val talkLevelRunnable = Runnable { pollTalkLevels() }
    // The "local-peer-gone" reason selects the "other person ended" toast text in stop.
    private val peerGoneRunnable = Runnable { stop("local-peer-gone") }
    private val signalingThread = HandlerThread("CallSignaling-$callId")
    private var audioRouter: SozvAudioRouter? = null

    /** Supprime le toast de fin d'appel. */
    @Volatile private var suppressEndedToast = false

    /** Instant (elapsedRealtime) de la connexion ; null tant que l'appel n'a pas été connecté. */
    @Volatile private var connectedSinceElapsedMs: Long? = null

    @Volatile var held = false

    fun detachRenderers(oldRemoteRenderer: VideoSink?, oldLocalRenderer: VideoSink?) {
      mainHandler.post {
        // The identity check keeps a renderer attached after this call from being removed by a
        // late detach.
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
      val key = peerId?.trim().orEmpty()
      mainHandler.post {
        if (key.isBlank() || stopped) return@post
        // When the renderer changes, the old sink is taken off its track before being replaced. A
        // null renderer removes the entry.
        if (participantRenderersByPeerId[key] !== nextRenderer) {
          participantRenderedTracksByPeerId[key]?.removeSink(participantRenderersByPeerId[key])
          participantRenderedTracksByPeerId.remove(key)
          if (nextRenderer == null) participantRenderersByPeerId.remove(key)
          else participantRenderersByPeerId[key] = nextRenderer
        }
        // Runs even when the renderer is unchanged, so a track that arrived later gets attached.
        attachParticipantRemoteTrackToRenderer(key)
      }
    }

    fun detachParticipantRenderer(peerId: String?, oldRenderer: VideoSink?) {
      val key = peerId?.trim().orEmpty()
      mainHandler.post {
        if (key.isBlank()) return@post
        val current = participantRenderersByPeerId[key] ?: return@post
        // A null oldRenderer removes whatever renderer is current for this peer.
        if (oldRenderer != null && current !== oldRenderer) return@post
        participantRenderedTracksByPeerId[key]?.removeSink(current)
        participantRenderedTracksByPeerId.remove(key)
        participantRenderersByPeerId.remove(key)
      }
    }

    fun stop(reason: String) {
      // Repeated calls return here, so teardown runs once. The flag is set before any release so
      // that onMediaThread and attachParticipantRenderer drop later work.
      if (stopped) return
      stopped = true
      showReconnecting(false)
      signalingHandler.post { peerLossWatch.release() }
      mainHandler.post {
        audioRouter?.release()
        audioRouter = null
        SozvAudioRoutes.clear(callId)
      }
      // Read before NativeCallScreenStore.hide below, which clears the screen entry that holds the
      // caller name.
      val endedCallerName = NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.callerName?.trim().orEmpty()
      // Whole seconds, rounded down: connected 61500 ms ago gives 61. Stays null when the call
      // never connected, which turns off both the callback action and the ended toast.
      val talkedSeconds = connectedSinceElapsedMs?.let { (SystemClock.elapsedRealtime() - it) / 1000L }
      val callbackAction =
        if (talkedSeconds != null && !suppressEndedToast) {
          runCatching { SozvCallKit.host.callBackAction(callId) }.getOrNull()
        } else {
          null
        }
      // Taken before detachSession, because after it this session is no longer in either slot.
      val tracked = synchronized(lock) { activeSession === this || heldSession === this }
      val wasHeld = held
      // Si l'appel qui se termine libère la place, l'appel tenu est promu.
      val promoted = detachSession(this)
      val promotedPair = if (promoted != null) NativeCallScreenStore.promoteHeld(callId) else null
      if (promotedPair != null && !promotedPair.second) NativeOngoingCall.replace(promotedPair.first)
      NativeCallScreenStore.hide(callId)
      NativeRoomModerationStore.clear(callId)
      noteEnded(callId)
      NativeOngoingCall.ended(callId)
      runCatching { SozvCallKit.host.onRuntimeEnded(callId, reason) }.onFailure { error ->
        Log.w(TAG, "host onRuntimeEnded failed callId=$callId", error)
      }
      if (tracked) notifyCallsChanged(if (promoted != null) "held-resumed" else if (wasHeld) "held-ended" else "ended")
      // Appel tenu remonté automatiquement au premier plan si l'actif vient de se terminer.
      promoted?.let {
        Log.i(TAG, "stop callId=$callId -> resume held callId=${it.callId}")
        it.setHeld(false)
      }
      Log.i(
        TAG,
        "ended toast callId=$callId reason=$reason talked=${talkedSeconds != null} suppressed=$suppressEndedToast promoted=${promoted != null}",
      )
      // Pas de toast de fin pour un appel vocal d'agent.
      val agentVoice = SozvAgentVoice.isVoiceCall(callId)
      // The toast shows only for a connected call that left no held call in the foreground, was
      // not superseded, and is not an agent voice call.
      if (talkedSeconds != null && !suppressEndedToast && promoted == null && !reason.startsWith("superseded") && !agentVoice) {
        SozvCallToast.showEnded(
          endedCallerName,
          talkedSeconds,
          if (reason == "local-peer-gone") "The other person ended the call" else "Call ended",
          callbackAction?.let { action -> { action.run() } },
        )
      }
      runCatching { signaling.moderation?.listener = null }
      // Both calls are wrapped so that a signaling failure cannot stop the media release below.
      runCatching { signaling.leave(reason) }.onFailure { error ->
        Log.w(TAG, "signaling leave failed callId=$callId", error)
      }

      // Sinks are removed on the main thread first. Media is then released on the signaling
      // thread, so tracks and the factory are disposed only after no renderer still holds them.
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
      runCatching { signalingHandler.removeCallbacks(talkLevelRunnable) }
      runCatching { signalingHandler.removeCallbacks(peerGoneRunnable) }
      peerAudioLevels.clear()
      NativeCallTalkLevels.clear(callId)
      peers.values.forEach { peer ->
        peer.remoteVideoTrack?.removeSink(remoteRenderer)
        participantRenderersByPeerId[peer.peerId]?.let { renderer ->
          peer.remoteVideoTrack?.removeSink(renderer)
        }
        runCatching { peer.pc.close() }
      }
      peers.clear()
      participantRenderersByPeerId.clear()
      participantRenderedTracksByPeerId.clear()
      runCatching { videoCapturer?.stopCapture() }
      runCatching { videoCapturer?.dispose() }
      videoCapturer = null
      runCatching { surfaceTextureHelper?.dispose() }
      surfaceTextureHelper = null
      videoTrack = null
      runCatching { videoSource?.dispose() }
      videoSource = null
      runCatching { audioSource?.dispose() }
      audioSource = null
      runCatching { factory?.dispose() }
      factory = null
      audioDeviceModule = null
      clearSession(this)
      // Called last. quitSafely lets messages already queued run, then the thread ends. After
      // that, signalingHandler.post no longer runs anything.
      runCatching { signalingThread.quitSafely() }
    }

    // stopped is checked twice: stop may run between the post and the execution of the block.
    internal fun onMediaThread(block: () -> Unit) {
      if (stopped) return
      signalingHandler.post {
        if (!stopped) block()
      }
    }

    internal fun handleParticipants(participants: List<SozvCallParticipant>) {
      val selfPeerId = localPeerId
      // The local peer and blank ids are never stored as participants.
      val nextParticipants = participants.filter { it.peerId.isNotBlank() && it.peerId != selfPeerId }
      participantMetadataByPeerId.clear()
      nextParticipants.forEach { participant -> participantMetadataByPeerId[participant.peerId] = participant.toMetadata() }
      if (isPublicRoom) {
        // In a public room the target is the first remaining participant in list order, or null
        // when none are left.
        updateTargetPeer(nextParticipants.firstOrNull()?.peerId)
      }
      updateScreenFromState()
    }
  }
}
