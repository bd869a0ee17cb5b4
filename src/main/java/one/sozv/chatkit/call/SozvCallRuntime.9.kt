package one.sozv.chatkit.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.webrtc.Camera2Enumerator
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

object SozvCallRuntime {

    private val mainHandler = Handler(Looper.getMainLooper())

    private class CallSession(
        private val appContext: Context,
        val signaling: SozvCallSignaling,
        private val callId: String
    ) {

        private var egl: EglBase? = null
        private var factory: PeerConnectionFactory? = null

        private var localRenderer: VideoSink? = null
        private var remoteRenderer: VideoSink? = null

        private var renderedLocalTrack: VideoTrack? = null
        private var renderedRemoteTrack: VideoTrack? = null

        // Posted renderer tasks check this, so work queued before stop becomes a no-op.
        @Volatile
        private var stopped = false

        private var videoCapturer: VideoCapturer? = null
        private var surfaceTextureHelper: SurfaceTextureHelper? = null
        private var videoSource: VideoSource? = null
        private var videoTrack: VideoTrack? = null

        private var targetPeerId: String? = null
        private var desiredVideo: Boolean = false
        private var remoteVideoFrames: Boolean = false
        var usingFrontCamera: Boolean = false
        // Insertion-ordered, one sink per peer. The rendered-track map records which track each
        // sink is currently attached to.
        private val participantRenderersByPeerId = LinkedHashMap<String, VideoSink>()

        private val participantRenderedTracksByPeerId = LinkedHashMap<String, VideoTrack>()

        val peers = LinkedHashMap<String, MeshPeerContext>()

        // Reuses a live video transceiver if one exists. Otherwise it adds a RECV_ONLY one, so
        // this peer can receive video before any local camera track exists. On failure it logs and
        // returns null, and the context is left unchanged.
        private fun ensureDirectPassiveVideoTransceiver(
            context: MeshPeerContext,
            reason: String
        ): RtpTransceiver? {
            preferredTransceiver(context, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)?.let {
                context.videoTransceiver = it
                context.videoSender = it.sender
                return it
            }

            return runCatching {
                context.pc.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                        listOf("sozv-android-native-stream")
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
            // The cached transceiver is tried first, then the first live one of the right media
            // type from the connection.
            safeTransceiver(context, cached, mediaType, "cached")?.let { return it }

            liveTransceivers(context).forEach { transceiver ->
                safeTransceiver(context, transceiver, mediaType, "peer-list")?.let { return it }
            }
            return null
        }

        // Returns null instead of throwing when the native connection can no longer be queried.
        private fun safePeerSignalingState(context: MeshPeerContext, reason: String): PeerConnection.SignalingState? {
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
            // Reading a disposed native transceiver throws. Any cached field that points at it is
            // then cleared, so later lookups scan the peer list instead of failing again.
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
            runCatching {
                transceiver.setDirection(direction)
            }.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "set video transceiver direction failed callId=$callId peerId=${context.peerId} reason=$reason", error)
                // Dropping the cached reference makes the next lookup re-scan the peer's
                // transceivers.
                if (context.videoTransceiver === transceiver) {
                    context.videoTransceiver = null
                }
            }
        }

        // Returns the existing track if there is one. Otherwise it builds enumerator, capturer,
        // texture helper, source and capture in that order. Each failure disposes only what was
        // already created, clears desiredVideo and returns null.
        private fun ensureLocalVideoTrack(reason: String): VideoTrack? {
            videoTrack?.let { return it }
            val factoryRef = factory ?: return null
            val eglRef = egl ?: return null
            val enumeratorResult = runCatching { Camera2Enumerator(appContext) }
            enumeratorResult.onFailure { error ->
                Log.w("SozvAndroidNativeMedia", "camera enumerator failed callId=$callId reason=$reason", error)
                desiredVideo = false
            }
            val enumerator = enumeratorResult.getOrNull() ?: return null
            // Falls back to the opposite-facing camera. It returns null if neither kind is
            // present.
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
                // false: the source is a camera, not a screencast.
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
                // Capture is requested at 640x480 and 24 fps.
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
            // Set from the device actually opened, which can differ from the preference after the
            // fallback.
            usingFrontCamera = enumerator.isFrontFacing(deviceName)
            val track = factoryRef.createVideoTrack("sozv_android_video_$callId", source)
            // The track exists even when video is not wanted. It only carries frames while
            // desiredVideo is true.
            track.setEnabled(desiredVideo)

            videoCapturer = capturer
            surfaceTextureHelper = helper
            videoSource = source
            videoTrack = track

            Log.i("SozvAndroidNativeMedia", "local video track created callId=$callId reason=$reason front=$usingFrontCamera")
            // Sink changes run on the main thread, like every other renderer attach.
            mainHandler.post { attachLocalTrackToRenderer() }
            return track
        }

        // Returns the first matching device in enumerator order, or null.
        private fun selectCameraDevice(enumerator: Camera2Enumerator, preferFront: Boolean): String? {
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
            // The same track instance is a no-op, so frame state is not reset twice.
            if (context.remoteVideoTrack === track) return

            // The old track is detached from both the main and the participant renderer before it
            // is replaced.
            context.remoteVideoTrack?.removeSink(remoteRenderer)
            participantRenderersByPeerId[peerId]?.let { sink ->
                context.remoteVideoTrack?.removeSink(sink)
            }
            participantRenderedTracksByPeerId.remove(peerId)
            context.remoteVideoTrack = track
            // Reset so that markRemoteVideoFrame reports media connected again for the new track.
            context.hasRemoteVideoFrames = false
            track?.let {
                it.setEnabled(true)
                // A newly attached track makes its peer the main-renderer target. Clearing a track
                // leaves the target as it is.
                targetPeerId = peerId
            }

            mainHandler.post {
                attachBestRemoteTrackToRenderer()
                attachParticipantRemoteTrackToRenderer(peerId)
                updateScreenFromState()
            }
            Log.i("SozvAndroidNativeMedia", "remote video ${if (track == null) "cleared" else "attached"} callId=$callId peerId=$peerId")
        }

        // Prefers the target peer's track. Otherwise it takes the first peer with a track, in
        // insertion order.
        private fun attachBestRemoteTrackToRenderer() {
            if (stopped) return
            val renderer = remoteRenderer ?: return
            val selected = targetPeerId?.let { peers[it] }?.remoteVideoTrack
                ?: peers.values.firstNotNullOfOrNull { it.remoteVideoTrack }
            // The identity check keeps the same sink from being added to a track twice.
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

        // Only the first frame per assigned track reports media connected and refreshes the
        // screen.
        fun markRemoteVideoFrame(peerId: String) {
            val context = peers[peerId] ?: return
            if (context.hasRemoteVideoFrames) return

            context.hasRemoteVideoFrames = true
            remoteVideoFrames = true
            signaling.reportMediaConnected(peerId)
            updateScreenFromState()
            Log.i("SozvAndroidNativeMedia", "remote video frame callId=$callId peerId=$peerId")
        }

        fun flushRemoteCandidates(context: MeshPeerContext) {
            // The snapshot is taken and the queue cleared first, so each queued candidate is
            // applied exactly once, in arrival order.
            val pending = context.pendingCandidates.toList()
            context.pendingCandidates.clear()
            pending.forEach { candidate ->
                context.pc.addIceCandidate(candidate)
            }
        }

        // Audio is always offered for receive. IceRestart is added only when requested.
        private fun mediaConstraints(
            receiveVideo: Boolean,
            iceRestart: Boolean = false
        ): MediaConstraints {
            return MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (receiveVideo) "true" else "false"))
                if (iceRestart) {
                    mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
                }
            }
        }

        fun updateTargetPeer(peerId: String?) {
            // A blank id or the local peer id leaves the target unchanged.
            if (peerId.isNullOrBlank() || peerId == getLocalPeerId()) return
            targetPeerId = peerId
        }
    }
}
