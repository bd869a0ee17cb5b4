package one.sozv.chatkit.call

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Drives call media through libwebrtc and feeds [NativeCallScreenStore].
 */
object SozvCallRuntime {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Per-call media state. peers keeps insertion order.
     */
    private class CallSession(
        val appContext: Context,
        val callId: String,
        val signaling: SozvCallSignaling,
        val voiceMedia: SozvVoiceMediaSignaling?,
        val hooks: SozvCallRuntimeHooks?,
        val peers: LinkedHashMap<String, MeshPeerContext> = linkedMapOf(),
    ) {
        lateinit var signalingHandler: Handler

        var audioDeviceModule: JavaAudioDeviceModule? = null
        var audioRouter: SozvAudioRouter? = null
        var mediaConnected = false
        @Volatile var connectedSinceElapsedMs: Long? = null
        @Volatile var held = false
        @Volatile var groupHeld = false
        @Volatile var groupSilenced: Set<String> = emptySet()
        val peersWithoutMic = linkedSetOf<String>()
        var recordError: String? = null
        var recording = false
        // Microphone.
        var micPermissionGranted = false
        var recordSilenced = false
        @Volatile var micIssue: SozvMicIssue? = null
        var lastSentMediaState: SozvLocalMediaState? = null
        var recordingCallback: AudioManager.AudioRecordingCallback? = null

        // Clears libwebrtc's cached record state via reflection, unless a record thread is still alive.
        private fun resetWebRtcRecordState(reason: String) {
            val adm = audioDeviceModule ?: return
            val audioInput = adm.audioInput ?: return
            runCatching {
                val threadField = audioInput.javaClass.getDeclaredField("audioThread")
                threadField.isAccessible = true
                // A non-null audioThread means a record thread still exists, so the flags below
                // are left untouched and only a skip is logged.
                if (threadField.get(audioInput) != null) {
                    Log.w(
                        "SozvAndroidNativeMedia",
                        "webrtc record state reset skipped (record thread alive) " +
                            "callId=$callId reason=$reason",
                    )
                    return
                }
                // This has its own runCatching so that a missing or throwing releaseAudioResources
                // still lets the flags below be cleared.
                runCatching {
                    val release = audioInput.javaClass.getDeclaredMethod("releaseAudioResources")
                    release.isAccessible = true
                    release.invoke(audioInput)
                }
                // A field that is not an AtomicBoolean is passed over by the safe cast, but a
                // missing field throws and fails the whole reset through onFailure.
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
            // BLOCKED is checked before NO_PERMISSION because both need the permission to be
            // missing. SILENCED counts only while recording and not held, so a held call never
            // reports it.
            !micPermissionGranted && SozvMicAccess.isBlocked(appContext) -> SozvMicIssue.BLOCKED
            !micPermissionGranted -> SozvMicIssue.NO_PERMISSION
            recordError != null -> SozvMicIssue.RECORD_ERROR
            recordSilenced && recording && !held -> SozvMicIssue.SILENCED
            else -> null
        }

        // Recomputes the issue, publishes it to the call screen (main thread), and sends
        // the local media state over signaling only when it actually changed.
        private fun publishMicState(reason: String) {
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
            val state = SozvMicAccess.localState(appContext, issue, recording)
            // This is compared apart from the issue because the state also depends on recording,
            // which can change while the issue stays the same.
            if (state != lastSentMediaState) {
                // This is recorded before sending, so a failed send is not repeated until the
                // state changes again.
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
                NativeCallScreenStore.updateCallExtras(callId) { it.copy(peerMicMuted = muted) }
            }
        }

        private fun registerRecordingCallback() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return
            val callback = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>?) {
                    // Repeated here because clientAudioSource and isClientSilenced need API Q
                    // inside the callback too.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
                    val ours = configs
                        ?.filter { it.clientAudioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION }
                        ?: emptyList()
                    // Silenced only when at least one VOICE_COMMUNICATION recording exists and
                    // every one of them is silenced; an empty list counts as not silenced.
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
            // recordingCallback is set only on success, so unregister is never attempted for a
            // callback that was not registered.
            runCatching { audioManager.registerAudioRecordingCallback(callback, signalingHandler) }
                .onSuccess { recordingCallback = callback }
                .onFailure { e ->
                    Log.w("SozvAndroidNativeMedia", "registerAudioRecordingCallback failed callId=$callId", e)
                }
        }

        private fun unregisterRecordingCallback() {
            val callback = recordingCallback ?: return
            // This is cleared before the SDK and service checks, so a second call is a no-op
            // either way.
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

        inner class MeshPeerObserver(
            private val peerId: String,
        ) : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.i("SozvAndroidNativeMedia", "iceConnectionState callId=$callId peerId=$peerId state=$state")
                val connectedOrDone =
                    state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED
                peers[peerId]?.connected = connectedOrDone
                // This is captured before recomputing. mediaConnected is true while any peer is
                // CONNECTED or COMPLETED, so one peer dropping in a mesh does not count as a drop.
                val wasConnected = mediaConnected
                mediaConnected = peers.values.any { it.connected }
                // Reconnecting shows only after a real connection was lost to DISCONNECTED or
                // FAILED; CLOSED never shows it.
                val dropped =
                    wasConnected &&
                        !mediaConnected &&
                        connectedSinceElapsedMs != null &&
                        (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED)
                if (dropped) showReconnecting(true) else if (mediaConnected && !wasConnected) showReconnecting(false)
                // connectedSinceElapsedMs is set once, at the first connection, and is not reset
                // here, so ice_connected is marked once per session.
                if (mediaConnected && connectedSinceElapsedMs == null) {
                    connectedSinceElapsedMs = SystemClock.elapsedRealtime()
                    voiceMedia?.mediaMark("ice_connected", "state=$state")
                }
                // NEW and CHECKING do not reach peerLossWatch unless another peer keeps media
                // connected.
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
                // This is sent on each CONNECTED or COMPLETED event, so one peer can report twice,
                // for example CONNECTED then COMPLETED.
                if (connectedOrDone) {
                    signaling.reportMediaConnected(peerId)
                }
                updateScreenFromState()
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit

            override fun onIceCandidate(candidate: IceCandidate?) {
                if (candidate == null) return
                // An unknown peer counts as 0, so its candidates are still sent.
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
                val track = transceiver?.receiver?.track()
                // Audio arriving while held, group held or silenced for this peer starts muted. A
                // failed setVolume still leaves the track disabled.
                if (track is AudioTrack && (held || groupHeld || groupSilenced.contains(peerId))) {
                    runCatching { track.setVolume(0.0) }
                    track.setEnabled(false)
                }
                if (track is VideoTrack) {
                    assignRemoteVideoTrack(peerId, track)
                    // onFrame can be called repeatedly from another thread; compareAndSet limits
                    // the log to the first frame.
                    val firstFrame = AtomicBoolean(false)
                    val frameProbe = object : VideoSink {
                        override fun onFrame(frame: VideoFrame?) {
                            if (firstFrame.compareAndSet(false, true)) {
                                Log.i(
                                    "SozvAndroidNativeMedia",
                                    "remote video first frame callId=$callId peerId=$peerId track=${track.id()}",
                                )
                            }
                        }
                    }
                    // A failed probe only loses the log; the track is already assigned.
                    runCatching { track.addSink(frameProbe) }
                }
            }
        }
    }
}
