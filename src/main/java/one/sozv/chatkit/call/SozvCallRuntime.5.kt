package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnection
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

object SozvCallRuntime {
    private val mainHandler = Handler(Looper.getMainLooper())

    internal class CallSession(private val callId: String) {
        lateinit var signalingHandler: Handler

        internal val peers = linkedMapOf<String, MeshPeerContext>()
        var audioTrack: AudioTrack? = null

        private var audioRouter: SozvAudioRouter? = null
        private var mediaConnected = false
        internal var muted = false
        @Volatile var held: Boolean = false
        // Hold de llamada de grupo. El audio local solo se activa con `!held && !groupHeld`.
        @Volatile var groupHeld = false
        private var videoCapturer: VideoCapturer? = null
        private var videoTrack: VideoTrack? = null
        private var remoteRenderer: VideoSink? = null
        private var localRenderer: VideoSink? = null
        private var renderedRemoteTrack: VideoTrack? = null
        private var renderedLocalTrack: VideoTrack? = null
        private val participantRenderersByPeerId = linkedMapOf<String, VideoSink>()
        private val participantRenderedTracksByPeerId = linkedMapOf<String, VideoTrack>()

        // Guard de ciclo de vida: las tareas ya encoladas no hacen nada si la
        // sesión se detuvo.
        @Volatile
        private var stopped = false
        private var speakerEnabled = false
        private var desiredVideo = false
        var usingFrontCamera = false
        private var micPermissionGranted = false
        private var remoteVideoFrames = false

        val isMuted: Boolean get() = muted

        val isSpeakerEnabled: Boolean get() = speakerEnabled

        val isLocalVideoEnabled: Boolean get() = desiredVideo

        val isUsingFrontCamera: Boolean get() = usingFrontCamera

        val isMediaConnected: Boolean get() = mediaConnected

        fun hasLocalVideoTrack(): Boolean = videoTrack != null

        fun hasRemoteVideo(): Boolean =
            peers.values.any { it.remoteVideoTrack != null }

        fun hasRemoteVideoFrames(): Boolean =
            if (remoteVideoFrames) true else peers.values.any { it.hasRemoteVideoFrames }

        // The flag changes right away. The track is updated later on the signaling thread, using
        // the value captured here, so several quick calls are applied in the order they were made.
        fun setMuted(nextMuted: Boolean) {
            muted = nextMuted
            signalingHandler.post {
                // Local audio stays off while any hold is active, whatever the mute state is.
                audioTrack?.setEnabled(!nextMuted && !held && !groupHeld)
                updateScreenFromState()
            }
        }

        fun setSpeaker(enabled: Boolean) {
            speakerEnabled = enabled
            // The routing change happens on the main thread. onAudioRoutes later replaces
            // speakerEnabled with the route that was actually chosen.
            mainHandler.post { audioRouter?.setSpeaker(enabled, "user") }
            updateScreenFromState()
        }

        fun setAudioRoute(routeId: String) {
            mainHandler.post { audioRouter?.select(routeId, reason = "user") }
        }

        private fun onAudioRoutes(routes: SozvAudioRouteState) {
            if (stopped) return
            speakerEnabled = routes.isSpeaker
            updateScreenFromState()
        }

        fun setRemoteAudioEnabled(context: MeshPeerContext, enabled: Boolean) {
            // If the receiver list can't be read, nothing changes. A failure on one track does not
            // stop the others from being updated.
            val receivers = runCatching { context.pc.receivers }.getOrNull() ?: return
            for (receiver in receivers) {
                val track = runCatching { receiver.track() }.getOrNull() as? AudioTrack ?: continue
                runCatching { track.setVolume(if (enabled) 1.0 else 0.0) }
                runCatching { track.setEnabled(enabled) }
            }
        }

        fun updateDesiredVideo(enabled: Boolean) {
            // Set before posting so isLocalVideoEnabled shows the request at once. It goes back to
            // false if no local track can be made.
            desiredVideo = enabled
            signalingHandler.post {
                // Cualquier fallo se registra y desactiva el video local en vez
                // de propagarse fuera del hilo de señalización.
                try {
                    if (stopped) return@post
                    if (enabled) {
                        val track = ensureLocalVideoTrack("toggle")
                        if (track == null) { desiredVideo = false }
                    }
                    // Loops over a copy so the loop is not affected if peers changes while offers
                    // are sent. Each peer has its own catch so one failure doesn't skip the rest.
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
            signalingHandler.post {
                try {
                    if (stopped) return@post
                    val camera = videoCapturer as? CameraVideoCapturer
                    // Without a camera capturer, only the flag is flipped, so the facing state
                    // still toggles.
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
                            // On error usingFrontCamera keeps its previous value.
                            Log.w("SozvAndroidNativeMedia", "switchCamera failed callId=$callId error=$errorDescription")
                        }
                    })
                } catch (t: Throwable) {
                    Log.w("SozvAndroidNativeMedia", "switchCamera crashed callId=$callId", t)
                }
            }
        }

        fun attachRenderers(nextRemoteRenderer: VideoSink?, nextLocalRenderer: VideoSink?) {
            mainHandler.post {
                if (stopped) return@post
                // Identity check, so passing the same sink again keeps its current track. Changing
                // the sink detaches the old one first and clears its track so the attach calls
                // bind it again.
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
            // Unlike attachRenderers this does not check stopped, so sinks are still detached
            // after the session stops. Sinks are removed before the maps are cleared.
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

        // Every field is read inside runCatching, so logging never throws during hold handling.
        private fun logHoldMedia(reason: String) {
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

        // Restores the tracks that were taken off senders for hold. A sender only gets its track
        // back if the track is still wanted: audio needs mic permission, and video needs local
        // video still requested.
        private fun restoreSendersAfterHold(context: MeshPeerContext) {
            // Copies the list and clears it first, so each held entry is restored at most once
            // even if this runs again.
            val senders = context.heldSenders.toList()
            context.heldSenders.clear()
            val senderById = peerSenders(context).associateBy { it.id() }
            for ((senderId, kind) in senders) {
                // Senders that no longer exist on the connection are skipped.
                val sender = senderById[senderId] ?: continue
                val track = when (kind) {
                    "audio" -> if (micPermissionGranted) audioTrack else null
                    "video" -> if (desiredVideo) videoTrack else null
                    else -> null
                }
                if (track != null) {
                    // Passing false as the ownership flag keeps the sender from disposing the
                    // shared track, which other peers also use.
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
            // Every current sender is reactivated, not only the ones that were in the held list.
            senderById.values.forEach { setSenderActive(it, true) }
        }
    }

}
