package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import one.sozv.chatkit.voice.SozvAgentVoice
import org.webrtc.IceCandidate
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

object SozvCallRuntime {
    private val mainHandler = Handler(Looper.getMainLooper())

    private class CallSession(
        private val callId: String,
        internal val config: SozvCallStartConfig,
        private val isPublicRoom: Boolean,
        private val audioOnly: Boolean,
    ) {
        // Every signaling callback is posted to the main looper, so the handlers below run one at
        // a time and never on the signaling thread.
        internal val signaling: SozvCallSignaling =
            SozvCallSignaling(
                callId = callId,
                descriptor = config.descriptor,
                onRemoteDescription = { from, description ->
                    mainHandler.post { handleRemoteOffer(from, description) }
                },
                onPeerReady = { peerId, shouldOffer ->
                    mainHandler.post { handlePeerReady(peerId, shouldOffer) }
                },
                onPeerLeft = { peerId -> mainHandler.post { handlePeerLeft(peerId) } },
                onRemoteAnswer = { from, description ->
                    mainHandler.post { handleRemoteAnswer(from, description) }
                },
                onRemoteIce = { from, remote ->
                    mainHandler.post { handleRemoteIce(from, remote) }
                },
                onStatus = { status, raw -> mainHandler.post { handleStatus(status, raw) } },
            )

        internal val hooks: SozvCallRuntimeHooks? = config.hooks
        internal lateinit var signalingHandler: Handler

        @Volatile private var stopped = false

        @Volatile private var captureDeferred = false
        private var desiredVideo = config.mediaType == SozvCallMediaType.VIDEO
        private var remoteAccepted = false
        private var reconnectNoticeShown = false
        private var mediaConnected = false

        @Volatile internal var held = false

        @Volatile private var connectedSinceElapsedMs: Long? = null
        internal val peersWithoutMic: LinkedHashSet<String> = LinkedHashSet()
        internal val peers: LinkedHashMap<String, MeshPeerContext> = LinkedHashMap()
        internal val participantMetadataByPeerId: LinkedHashMap<String, MeshParticipantMetadata> = LinkedHashMap()
        internal val peerOfferRole: MutableMap<String, Boolean> = LinkedHashMap()
        internal val leftPeers = mutableSetOf<String>()
        internal val peerGone = SozvPeerGoneWatch()
        private val peerGoneRunnable =
            Runnable { if (!stopped) checkPeerGone() }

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
            if (from.isEmpty()) return
            val localPeerId = getLocalPeerId()
            if (from == localPeerId) return

            val sdp = toWebrtc(description)

            val context = ensurePeer(from) ?: return
            // Glare: while our own offer is outstanding, the winning side keeps it and ignores the remote offer.
            if (context.isMakingOffer || context.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                if (shouldWinGlare(from)) {
                    Log.i("SozvAndroidNativeMedia", "mesh glare ignored callId=$callId peerId=$from")
                    return
                }
            }
            // A new offer shows the peer is back, so it leaves the left set and the peer-gone
            // watch.
            leftPeers.remove(from)
            peerGone.back(from)

            context.pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) = Unit

                    override fun onSetSuccess() {
                        if (stopped) return
                        context.didSetRemoteDescription = true
                        // Candidates that arrived before the remote description were buffered.
                        // They are added only now, because the connection can use them only after
                        // that description is set.
                        context.pendingCandidates.forEach(context.pc::addIceCandidate)
                        context.pendingCandidates.clear()
                        context.pc.createAnswer(
                            object : SdpObserver {
                                override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                                    if (stopped) return
                                    val local = sessionDescription ?: return
                                    context.pc.setLocalDescription(
                                        object : SdpObserver {
                                            override fun onCreateSuccess(desc: SessionDescription?) = Unit

                                            override fun onSetSuccess() {
                                                // Sends the connection's current local description,
                                                // falling back to the created answer when that is
                                                // null.
                                                signaling.sendAnswer(from, toSozv(context.pc.localDescription ?: local))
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
            if (peerId.isBlank() || peerId == getLocalPeerId()) return
            peerOfferRole[peerId] = shouldOffer
            // Public rooms keep their current target; other rooms retarget to the newest ready
            // peer.
            if (!isPublicRoom) {
                updateTargetPeer(peerId)
            }
            val context = ensurePeer(peerId) ?: return
            // A peer that left signaling and is ready again gets an ICE restart on the new offer.
            val restarted = leftPeers.remove(peerId)
            peerGone.back(peerId)
            val reason = if (restarted) "peer-ready-restart" else "peer-ready"
            // A regular offer is made only when this side offers and no early offer is pending (0)
            // or one was already sent (3). While gathering (1), nothing is sent here; provideEarly
            // sends it later because the offer role is stored above.
            if (!shouldOffer ||
                context.earlyOffer == 0 || context.earlyOffer == 3
            ) {
                if (shouldOffer) {
                    createAndSendOffer(context, reason, iceRestart = restarted)
                }
                updateScreenFromState()
                return
            }
            // An early offer is in progress: send the prepared one instead of creating a second offer.
            if (context.earlyOffer == 2) {
                sendEarlyOffer(context, "peer-ready")
            }
            updateScreenFromState()
        }

        internal fun handlePeerLeft(peerId: String) {
            // Mic state is published only when the set actually changed.
            if (peersWithoutMic.remove(peerId)) {
                publishPeerMicState()
            }
            if (isPublicRoom) {
                participantMetadataByPeerId.remove(peerId)
                peerOfferRole.remove(peerId)
                closePeer(peerId, reason = "participant_left")
                // The target moves to the first remaining peer, or to null when none are left.
                updateTargetPeer(peers.keys.firstOrNull())
            } else if (peers.containsKey(peerId)) {
                // Leaving signaling alone does not close the media; the peer-gone watch decides that.
                leftPeers.add(peerId)
                Log.i(
                    "SozvAndroidNativeMedia",
                    "peer left signaling, keeping media callId=$callId peerId=$peerId watch=${config.endWhenPeerGone}",
                )
                if (config.endWhenPeerGone) {
                    peerGone.left(peerId, SystemClock.elapsedRealtime())
                    // Cancels any pending check first, so only one check is ever scheduled.
                    signalingHandler.removeCallbacks(peerGoneRunnable)
                    signalingHandler.postDelayed(peerGoneRunnable, 1000L)
                }
            }
            updateScreenFromState()
        }

        /** Periodic check that stops the call once a peer that left signaling is gone for good. */
        private fun checkPeerGone() {
            if (stopped || !config.endWhenPeerGone) return
            // gone returns a peer only after it left signaling and no inbound RTP arrived for the
            // watch window.
            val peerId = peerGone.gone(SystemClock.elapsedRealtime())
            if (peerId != null) {
                Log.i(
                    "SozvAndroidNativeMedia",
                    "peer gone callId=$callId peerId=$peerId: left signaling, no inbound RTP 8000ms",
                )
                stop(reason = "local-peer-gone")
                return
            }
            // Rescheduled only while some peer is still being watched; otherwise the loop ends.
            if (peerGone.watching) {
                signalingHandler.postDelayed(peerGoneRunnable, 1000L)
            }
        }

        internal fun handleRemoteAnswer(
            from: String,
            description: SozvSessionDescription,
        ) {
            if (from.isEmpty()) return
            if (from == getLocalPeerId()) return
            // Uses peers directly: an answer from an unknown peer is dropped and does not create a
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
            val sdp = toWebrtc(description)
            context.pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) = Unit

                    override fun onSetSuccess() {
                        if (stopped) return
                        context.didSetRemoteDescription = true
                        context.pendingCandidates.forEach(context.pc::addIceCandidate)
                        context.pendingCandidates.clear()
                        updateScreenFromState()
                    }

                    override fun onCreateFailure(error: String?) = Unit

                    override fun onSetFailure(error: String?) = Unit
                },
                sdp,
            )
        }

        private fun adoptWarmPeer(warm: SozvWarmMedia): MeshPeerContext {
            val context =
                MeshPeerContext(
                    peerId = "remote",
                    pc = warm.pc,
                    audioTransceiver = warm.audioSender,
                )
            // Marked prepared by default; startEarlyOffer moves an adopted peer back to 1 to wait
            // for its gathering.
            context.earlyOffer = 2
            peers["remote"] = context
            warm.observer.setTarget(MeshPeerObserver("remote"))
            // While capture is deferred, recording and the audio sender stay off until
            // releaseCapture.
            if (!captureDeferred) {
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
            updateTargetPeer("remote")
            if (warm != null) {
                val context = adoptWarmPeer(warm)
                context.earlyGather = warm.gather
                // Reuses the prewarmed connection's gather state instead of creating a new offer.
                context.earlyOffer = 1
                waitEarlyGathering(early, context, source = "prewarm")
                return
            }
            val context =
                ensurePeer("remote") ?: run {
                    // Reports that there is no early offer, so the voice signaling does not wait
                    // for one.
                    early.provideEarlyOffer(null) {}
                    return
                }
            context.earlyOffer = 1
            // Marks an outstanding offer so a remote offer arriving now is handled as glare.
            context.isMakingOffer = true
            context.pc.createOffer(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription?) {
                        // A success callback with no description counts as a failure.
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
            // Clears the offer flag and resets to 0 so later peer-ready and glare handling use the
            // regular path.
            context.isMakingOffer = false
            context.earlyOffer = 0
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
            // Ends the polling loop once the call stops or the early offer has moved on from
            // gathering (failed, provided or sent).
            if (stopped || context.earlyOffer != 1) return
            val collector = context.earlyGather
            if (collector == null) {
                failEarlyOffer(early, context)
                return
            }
            val sdp = runCatching { context.pc.localDescription?.description }.getOrNull()
            val complete =
                runCatching { context.pc.iceGatheringState() }.getOrNull() ==
                    PeerConnection.IceGatheringState.COMPLETE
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
            // Marked prepared before branching, so a peer-ready arriving later sends this offer on
            // either path.
            context.earlyOffer = 2
            if (!decision.useOffer) {
                early.mediaMark("offer", "$decision source=$source fast=no")
                Log.i(
                    "SozvAndroidNativeMedia",
                    "early offer without external candidate — join_room path callId=$callId $decision",
                )
                early.provideEarlyOffer(null) {}
                // The peer was already ready and waiting for an offer, so it is sent right away.
                if (peerOfferRole[context.peerId] == true) {
                    sendEarlyOffer(context, reason = "peer-ready-early")
                }
                return
            }
            early.mediaMark("offer", "$decision source=$source")
            early.provideEarlyOffer(toSozv(local)) {
                onMediaThread {
                    // Upgrades to 3 only if nothing changed meanwhile. A failure or fallback that
                    // reset the state to 0 must not be overwritten.
                    if (context.earlyOffer == 2) context.earlyOffer = 3
                    Log.i(
                        "SozvAndroidNativeMedia",
                        "early offer accepted by server (fast start) callId=$callId",
                    )
                }
            }
            if (peerOfferRole[context.peerId] == true) {
                sendEarlyOffer(context, reason = "peer-ready-early")
            }
        }

        private fun sendEarlyOffer(
            context: MeshPeerContext,
            reason: String,
        ) {
            val local = runCatching { context.pc.localDescription }.getOrNull()
            // The prepared offer is usable only while it is still the outstanding local offer. If
            // a remote offer replaced it, the state is no longer HAVE_LOCAL_OFFER.
            if (local == null || context.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                // The prepared offer is no longer usable: create a regular one.
                context.earlyOffer = 0
                createAndSendOffer(context, reason)
                return
            }
            context.earlyOffer = 3
            signaling.sendOffer(context.peerId, toSozv(local))
            Log.i("SozvAndroidNativeMedia", "mesh early offer sent callId=$callId peerId=${context.peerId} reason=$reason")
        }

        fun releaseCapture(reason: String) {
            onMediaThread {
                // Runs once: later calls return after the flag is cleared.
                if (!captureDeferred) return@onMediaThread
                captureDeferred = false
                val contexts = peers.values.toList()
                // Recording is enabled even while held. Only the audio senders stay inactive until
                // the hold ends.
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
            if (from == getLocalPeerId()) return
            if (remote.candidate.isBlank()) return
            // Creates the peer if needed, so candidates that arrive before its offer are kept.
            val context = ensurePeer(from) ?: return
            // Without an sdpMid the m-line index picks the matching transceiver's mid.
            val mid = remote.sdpMid?.takeIf { it.isNotEmpty() }
                ?: runCatching { liveTransceivers(context).getOrNull(remote.sdpMLineIndex)?.mid }.getOrNull()
                ?: ""
            val candidate = IceCandidate(mid, remote.sdpMLineIndex, remote.candidate)
            // Held back until a remote description is set; the set-success handlers flush this
            // list.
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
                    updateScreen(callId = callId, waitingAdmission = true)
                }
                SozvCallStatus.ADMITTED -> {
                    Log.i("SozvAndroidNativeMedia", "room join approved callId=$callId")
                    updateScreen(callId = callId, waitingAdmission = false)
                }
                // The reconnect notice only matters once the call has been connected.
                SozvCallStatus.RECONNECTING -> {
                    if (connectedSinceElapsedMs != null) showReconnecting(true)
                    updateScreenFromState()
                }
                else -> {
                    // Hiding is only needed once media has connected.
                    if (mediaConnected) showReconnecting(false)
                    updateScreenFromState()
                }
            }
        }

        private fun showReconnecting(show: Boolean) {
            // The notice flag is read and written only on the main thread.
            mainHandler.post {
                if (show) {
                    // Shown at most once until hidden again, and never for agent voice calls.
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
    }
}
