package one.sozv.chatkit.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.util.Locale
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvNotice
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

object SozvCallRuntime {
    private const val tag = "SozvAndroidNativeMedia"
    private const val localMediaStreamId = "sozv-android-native-stream"

    internal val mainHandler = Handler(Looper.getMainLooper())

    /** Moderation actions that carry a target peer in the `room-action:<wire>:<peerId>` form. */
    private val MODERATION_TARGET_ACTIONS: Set<SozvModerationAction> = setOf(
        SozvModerationAction.MUTE,
        SozvModerationAction.ALLOW,
        SozvModerationAction.REMOVE,
        SozvModerationAction.GIVE_FLOOR,
    )

    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) {
            Log.w(tag, "sdp create failed: $error")
        }

        override fun onSetFailure(error: String?) {
            Log.w(tag, "sdp set failed: $error")
        }
    }

private class CallSession(
    private val appContext: Context,
    val callId: String,
    private val isPublicRoom: Boolean,
    private val audioOnly: Boolean,
    internal val signaling: SozvCallSignaling,
    private var factory: PeerConnectionFactory?,
) {
    internal lateinit var signalingHandler: Handler
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    internal var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var remoteRenderer: VideoSink? = null
    private val participantRenderersByPeerId: LinkedHashMap<String, VideoSink> = LinkedHashMap()
    private val participantRenderedTracksByPeerId: LinkedHashMap<String, VideoTrack> = LinkedHashMap()

    @Volatile
    private var captureDeferred = false

    private var desiredVideo = false

    private var micPermissionGranted = true
    internal var muted = false

    @Volatile
    internal var held = false
    internal val peers: LinkedHashMap<String, MeshPeerContext> = LinkedHashMap()
    internal val participantMetadataByPeerId: LinkedHashMap<String, MeshParticipantMetadata> = LinkedHashMap()

    @Volatile
    private var stopped = false

    @Volatile
    private var suppressEndedToast = false

    internal fun handleEnded(reason: SozvCallEndReason, raw: String?) {
        // A blank or missing raw reason falls back to the enum name, e.g. REMOVED gives
        // "remote-removed".
        val stopReason = raw?.trim()?.takeIf { it.isNotEmpty() }
            ?: "remote-${reason.name.lowercase(Locale.US)}"
        // These reasons show their own notice below.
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
        // This compares raw untrimmed and applies whatever the reason is.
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
            SozvCallEndReason.BUSY -> showBusyNotice()
            SozvCallEndReason.REJECTED -> showDeclinedNotice()
            else -> Unit
        }
        stop(stopReason)
    }

    fun handleRoomModerationAction(action: String) {
        // Actions that arrive before the signaling handler exists are dropped.
        if (!::signalingHandler.isInitialized) return
        val moderation = signaling.moderation ?: return
        // The screen snapshot is read on the calling thread. Only a snapshot for this call is
        // used.
        val snapshot = NativeCallScreenStore.current()?.takeIf { it.callId == callId }
        val selfName = snapshot?.callMeta?.selfName
        signalingHandler.post {
            if (stopped) return@post
            if (action == "room-hand:toggle") {
                val selfHandRaised = NativeRoomModerationStore.snapshot(callId)?.isSelfHandRaised ?: false
                moderation.send(
                    if (selfHandRaised) SozvModerationAction.LOWER_HAND else SozvModerationAction.RAISE_HAND,
                    selfName = selfName,
                )
                return@post
            }
            // Targeted actions arrive as "<prefix>:<wire>:<peerId>".
            val parts = action.split(":", limit = 3)
            val moderationAction = SozvModerationAction.values().firstOrNull { it.wire == parts.getOrNull(1) }
            if (parts.size == 3 && moderationAction != null && moderationAction in MODERATION_TARGET_ACTIONS) {
                val targetPeerId = parts[2]
                // A user id from the screen snapshot wins over the stored participant metadata.
                val userId = snapshot?.participantSummaries?.firstOrNull { it.peerId == targetPeerId }?.userId
                    ?: participantMetadataByPeerId[targetPeerId]?.userId
                // Zero or negative ids are sent as no target user id.
                val targetUserId = userId?.takeIf { it > 0L }?.toString()
                moderation.send(moderationAction, targetPeerId, targetUserId, selfName)
            }
        }
    }

    private fun showBusyNotice() {
        val callerName = NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.callerName?.trim()
        // A missing caller name is passed as an empty string.
        SozvCallToast.showBusy(callerName ?: "")
    }

    private fun showDeclinedNotice() {
        val callerName = NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.callerName?.trim()
        SozvCallToast.showDeclined(callerName ?: "")
    }

    private fun showRoomNotice(key: String) {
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
        // No peer connection is ever made to our own peer id.
        if (peerId == localPeerId) return null
        peers[peerId]?.let { return it }
        val factory = factory ?: return null
        val configuration = PeerConnection.RTCConfiguration(iceServers)
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        val connection = factory.createPeerConnection(configuration, MeshPeerObserver(peerId)) ?: return null
        // While capture is deferred, each new connection starts with audio recording off. A
        // failure there is ignored.
        if (captureDeferred) {
            runCatching { connection.setAudioRecording(false) }
        }
        val context = MeshPeerContext(peerId, connection)
        peers[peerId] = context
        // Senders are attached before the peer is returned, so the first offer already carries
        // local media.
        ensureLocalMediaSenders(context)
        Log.i(tag, "mesh peer created callId=$callId peerId=$peerId")
        return context
    }

    internal fun closePeer(peerId: String, reason: String) {
        // Closing an unknown or already closed peer does nothing.
        val context = peers.remove(peerId) ?: return
        context.remoteVideoTrack?.removeSink(remoteRenderer)
        participantRenderersByPeerId[peerId]?.let { sink ->
            context.remoteVideoTrack?.removeSink(sink)
        }
        participantRenderedTracksByPeerId.remove(peerId)
        context.pc.close()
        Log.i(tag, "mesh peer closed callId=$callId peerId=$peerId reason=$reason")
    }

    private fun createAndSendOffer(context: MeshPeerContext, reason: String, iceRestart: Boolean = false) {
        // isMakingOffer blocks a second offer while one is still being created. No offer is made
        // after stop.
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
            return
        }
        ensureLocalMediaSenders(context)
        context.isMakingOffer = true
        context.pc.createOffer(
            object : SimpleSdpObserver() {
                override fun onCreateSuccess(description: SessionDescription) {
                    signalingHandler.post {
                        // The peer may have been closed or replaced while the offer was being
                        // created. The flag is still cleared so a later offer to the same peer id
                        // isn't blocked.
                        if (stopped || peers[context.peerId] !== context) {
                            context.isMakingOffer = false
                            return@post
                        }
                        // The offer is sent without waiting for setLocalDescription to succeed, so
                        // a failed set is only logged.
                        context.pc.setLocalDescription(SimpleSdpObserver(), description)
                        signaling.sendOffer(context.peerId, description.description, reason)
                        context.isMakingOffer = false
                        // The retry timer starts only after an offer has actually gone out.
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
        // Only public rooms retry, at most twice. With the first send, that is up to three offers
        // per peer context.
        if (!isPublicRoom || context.unansweredOfferRetries >= 2) return
        // After 8000 ms the peer is still the same context, idle and waiting in HAVE_LOCAL_OFFER.
        // That counts as unanswered, so the offer is sent again with an ICE restart.
        signalingHandler.postDelayed({
            if (!stopped &&
                peers[context.peerId] === context &&
                !context.isMakingOffer &&
                context.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
            ) {
                context.unansweredOfferRetries = context.unansweredOfferRetries + 1
                Log.i(
                    tag,
                    "mesh offer unanswered callId=$callId peerId=${context.peerId} " +
                        "retry=${context.unansweredOfferRetries}",
                )
                createAndSendOffer(context, "offer-unanswered", true)
            }
        }, 8000L)
    }

    internal fun ensureLocalMediaSenders(context: MeshPeerContext) {
        // On hold, senders are detached instead of attached.
        if (held) {
            detachSendersForHold(context)
            return
        }
        val audioTrack = this.audioTrack
        if (audioTrack != null) {
            // The track's enabled state always follows the mute flag, even when no track is sent.
            audioTrack.setEnabled(!muted)
            // Without microphone permission the sender stays attached but carries no track.
            val track = if (micPermissionGranted) audioTrack else null
            val transceiver = preferredTransceiver(context, MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
            if (transceiver != null) {
                val sender = transceiver.sender
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                sender?.setStreams(listOf(localMediaStreamId))
                sender?.setTrack(track, false)
                context.audioTransceiver = transceiver
                context.audioSender = sender
                Log.i(
                    tag,
                    "mesh local audio attached via transceiver callId=$callId peerId=${context.peerId} " +
                        "mid=${transceiver.mid} track=${track != null}",
                )
            } else if (context.audioSender == null) {
                val sender = context.pc.addTrack(audioTrack, listOf(localMediaStreamId))
                // Without permission, the track is cleared right after addTrack so the sender
                // exists but sends nothing.
                if (track == null) {
                    sender?.setTrack(null, false)
                }
                context.audioSender = sender
                Log.i(
                    tag,
                    "mesh local audio attached via addTrack callId=$callId peerId=${context.peerId} " +
                        "track=${track != null}",
                )
            } else if (track != null) {
                val currentTrack = runCatching { context.audioSender?.track() }.getOrNull()
                if (currentTrack == null) {
                    runCatching { context.audioSender?.setTrack(track, false) }
                        .onSuccess {
                            Log.i(
                                tag,
                                "mesh local audio track set on existing sender callId=$callId " +
                                    "peerId=${context.peerId}",
                            )
                        }
                        .onFailure { e ->
                            Log.w(tag, "mesh local audio track set failed callId=$callId", e)
                        }
                }
            }
            // While capture is deferred, the audio sender is kept inactive.
            if (captureDeferred) {
                context.audioSender?.let { setSenderActive(it, false) }
            }
        }
        // Audio-only calls use no video transceiver. Direct calls use a passive one, and public
        // rooms use the preferred one.
        val transceiver = when {
            audioOnly -> null
            !isPublicRoom -> ensureDirectPassiveVideoTransceiver(context, "ensure-local-media")
            else -> preferredTransceiver(context, MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
        }
        // The local video track is created lazily, the first time any peer needs it.
        if (desiredVideo) {
            ensureLocalVideoTrack("sender:${context.peerId}")
        }
        val videoTrack = this.videoTrack
        if (desiredVideo && videoTrack != null) {
            videoTrack.setEnabled(true)
            if (transceiver != null) {
                val sender = transceiver.sender
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                sender?.setStreams(listOf(localMediaStreamId))
                sender?.setTrack(videoTrack, false)
                context.videoTransceiver = transceiver
                context.videoSender = sender
                Log.i(
                    tag,
                    "mesh local video attached via transceiver callId=$callId peerId=${context.peerId} " +
                        "mid=${transceiver.mid}",
                )
            } else if (context.videoSender == null) {
                context.videoSender = context.pc.addTrack(videoTrack, listOf(localMediaStreamId))
                Log.i(tag, "mesh local video attached via addTrack callId=$callId peerId=${context.peerId}")
            } else {
                context.videoSender?.setTrack(videoTrack, false)
            }
        } else {
            setVideoTransceiverDirectionSafely(
                context,
                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                "disable-video",
            )
            context.videoSender?.setTrack(null, false)
        }
    }
}

}
