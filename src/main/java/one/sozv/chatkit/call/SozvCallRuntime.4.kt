package one.sozv.chatkit.call

import android.os.Handler
import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.VideoCapturer
import org.webrtc.audio.JavaAudioDeviceModule

object SozvCallRuntime {

  internal class CallSession(
    private val callId: String,
    internal val signaling: SozvCallSignaling,
  ) {
    private var audioDeviceModule: JavaAudioDeviceModule? = null

    internal var audioTrack: AudioTrack? = null

    private var captureStoppedForHold: Boolean = false

    @Volatile
    internal var groupHeld: Boolean = false

    @Volatile
    internal var held: Boolean = false

    internal var muted: Boolean = false

    internal lateinit var signalingHandler: Handler

    @Volatile
    var stopped: Boolean = false
      private set

    private var videoCapturer: VideoCapturer? = null

    @Volatile
    private var captureDeferred: Boolean = false

    private var desiredVideo: Boolean = false

    internal val peers = linkedMapOf<String, MeshPeerContext>()

    fun setHeld(next: Boolean, onMediaApplied: (() -> Unit)?) {
      // A repeated or late call still runs the callback, so a caller waiting on it is never left
      // hanging.
      if (stopped || held == next) {
        onMediaApplied?.invoke()
        return
      }
      held = next
      Log.i("SozvAndroidNativeMedia", "hold callId=$callId held=$next")

      // Failures here and in the host notification are only logged, so the media change below
      // still happens.
      runCatching { signaling.sendHold(next) }
        .onFailure { Log.w("SozvAndroidNativeMedia", "sendHold failed callId=$callId", it) }

      runCatching {
        SozvCallKit.host.onRuntimeHoldChanged(callId, next)
      }.onFailure {
        Log.w("SozvAndroidNativeMedia", "host onRuntimeHoldChanged failed callId=$callId", it)
      }

      if (next) {
        releaseRenderersForHold()
      }

      // Media changes run on the signaling handler's thread. The callback sits in finally, so it
      // fires even if applying throws or the session stopped in between.
      val posted = signalingHandler.post {
        try {
          if (stopped) return@post
          applyHoldToMedia()
          if (!next) {
            configureAudioSession()
            updateScreenFromState()
          }
        } finally {
          onMediaApplied?.invoke()
        }
      }
      // post returns false when the handler cannot take the task. The callback then runs right
      // here instead of never.
      if (!posted) {
        onMediaApplied?.invoke()
      }
    }

    private fun applyHoldToMedia() {
      // Local audio is silenced before any sender is detached.
      if (held) {
        audioTrack?.setEnabled(false)
        runCatching { audioDeviceModule?.setMicrophoneMute(true) }
      }
      // Each peer's failures are logged on their own, so one broken peer does not stop the others
      // from being updated.
      peers.values.toList().forEach { context ->
        runCatching {
          if (held) {
            detachSendersForHold(context)
          } else {
            restoreSendersAfterHold(context)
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
      // On resume the track stays off while muted or group-held.
      if (!held) {
        runCatching { audioDeviceModule?.setMicrophoneMute(false) }
        audioTrack?.setEnabled(!muted && !groupHeld)
      }
      // The flag records that hold stopped capture, so resume restarts only capture it stopped
      // itself.
      if (held) {
        if (desiredVideo && videoCapturer != null) {
          runCatching { videoCapturer?.stopCapture() }
          captureStoppedForHold = true
        }
      } else if (captureStoppedForHold) {
        captureStoppedForHold = false
        runCatching { videoCapturer?.startCapture(640, 480, 24) }
          .onFailure { error ->
            Log.w("SozvAndroidNativeMedia", "resume capture failed callId=$callId", error)
          }
      }
      logHoldMedia("apply")
    }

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
      // Mids are read before the fields below are overwritten.
      val audioMid = context.audioTransceiver?.let { runCatching { it.mid }.getOrNull() }
      val videoMid = context.videoTransceiver?.let { runCatching { it.mid }.getOrNull() }
      // If the list cannot be read, it is empty, which clears both transceivers and their senders.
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
      // Only kinds the peer already had are re-resolved. With no match, the transceiver and sender
      // become null.
      if (context.audioTransceiver != null) {
        context.audioTransceiver = sameLine(fresh, MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, audioMid)
        context.audioSender =
          context.audioTransceiver?.let { runCatching { it.sender }.getOrNull() }
      }
      if (context.videoTransceiver != null) {
        context.videoTransceiver = sameLine(fresh, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, videoMid)
        context.videoSender =
          context.videoTransceiver?.let { runCatching { it.sender }.getOrNull() }
      }
      return fresh
    }

    private fun sameLine(
      fresh: List<RtpTransceiver>,
      mediaType: MediaStreamTrack.MediaType,
      mid: String?
    ): RtpTransceiver? {
      // Stopped transceivers, and any whose state throws on read, are excluded.
      val ofKind = fresh.filter { transceiver ->
        runCatching {
          !transceiver.isStopped && transceiver.mediaType == mediaType
        }.getOrDefault(false)
      }
      if (mid != null) {
        ofKind.firstOrNull { runCatching { it.mid }.getOrNull() == mid }?.let { return it }
      }
      // Falls back to the first of that kind when there is no mid or no mid match.
      return ofKind.firstOrNull()
    }

    private fun setSenderActive(sender: RtpSender, active: Boolean) {
      // While capture is deferred, only video senders may be switched on.
      if (active && captureDeferred) {
        val kind = runCatching { sender.track()?.kind() }.getOrNull()
        if (kind != "video") return
      }
      runCatching {
        val parameters = sender.parameters ?: return@runCatching
        val encodings = parameters.encodings
        if (encodings.isNullOrEmpty()) return@runCatching
        // Skips setParameters when every encoding already has the wanted state.
        if (encodings.all { it.active == active }) return@runCatching
        encodings.forEach { it.active = active }
        sender.setParameters(parameters)
      }.onFailure { error ->
        Log.w("SozvAndroidNativeMedia", "hold sender active=$active failed callId=$callId", error)
      }
    }

    private fun detachSendersForHold(context: MeshPeerContext) {
      peerSenders(context).forEach { sender ->
        val kind = runCatching { sender.track()?.kind() }.getOrNull()
        val senderId = runCatching { sender.id() }.getOrNull()
        // Each sender id is recorded once with its kind, so the senders can be put back after
        // hold.
        if (kind != null && senderId != null &&
          context.heldSenders.none { it.first == senderId }
        ) {
          context.heldSenders.add(senderId to kind)
        }
        setSenderActive(sender, false)
        // The track is removed without handing its ownership to the sender.
        runCatching { sender.setTrack(null, false) }
          .onFailure { error ->
            Log.w("SozvAndroidNativeMedia", "hold setTrack(null) failed callId=$callId", error)
          }
      }
    }

  }
}
