package one.sozv.chatkit.call

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import one.sozv.chatkit.SozvForeground
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

object SozvCallRuntime {

    private const val TRACK_STATS_TAG = "SozvAndroidNativeMedia"
    private const val LOCAL_PEER_ID = "__local__"
    private const val TALK_LEVEL_INTERVAL_MS = 300L

    /**
     * One call's state on the native side. Peer maps and levels are changed from signalingHandler
     * posts, and stopped ends the talk-level loop.
     */
    internal class CallSession(
        private val appContext: Context,
        private val callId: String,
        val config: SozvCallStartConfig,
        private val isPublicRoom: Boolean,
        val peerGone: SozvPeerGoneWatch = SozvPeerGoneWatch(config.endWhenPeerGone),
    ) {
        @Volatile private var stopped = false
        lateinit var signalingHandler: Handler
        val peers = LinkedHashMap<String, MeshPeerContext>()
        val participantMetadataByPeerId = LinkedHashMap<String, MeshParticipantMetadata>()
        var audioTrack: AudioTrack? = null
        private var videoTrack: VideoTrack? = null
        var muted = false
        @Volatile var held = false
        private var desiredVideo = config.isVideo
        var usingFrontCamera = false
        private var speakerEnabled = false
        private var mediaConnected = false
        private var micPermissionGranted = SozvMicAccess.hasPermission(appContext)
        private var recordError: String? = null
        private var recordSilenced = false
        private var lastSentMediaState: SozvLocalMediaState? = null
        @Volatile private var loggedMediaState: String? = null
        // Counts talk-level polls while the microphone permission is missing.
        private var micPermissionPollTick = 0
        private var targetPeerId: String? = null
        private val peerAudioLevels = LinkedHashMap<String, Double>()
        private val talkLevelRunnable = object : Runnable {
            override fun run() {
                pollTalkLevels()
            }
        }

        private fun logMediaState() {
            // The micAvailable value last sent takes precedence, and the permission flag is used
            // only before any state has been sent.
            val micAvailable = lastSentMediaState?.micAvailable ?: micPermissionGranted
            val hasVideoTrack = desiredVideo && videoTrack != null
            val line = SozvTenantProtocol.mediaStateLogLine(
                micAvailable = micAvailable,
                videoAvailable = hasVideoTrack,
                muted = muted,
            )
            // Only changes are logged, so the 300 ms polls do not repeat the same line.
            if (line == loggedMediaState) return
            loggedMediaState = line
            Log.i(TRACK_STATS_TAG, "$line callId=$callId")
        }

        // Pushes the current per-call media flags and, for public rooms,
        // the participant roster onto the call screen.
        fun updateScreenFromState() {
            logMediaState()
            updateScreen(
                callId = callId,
                hasRemoteTrack = mediaConnected,
                hasAudioTrack = true,
                muted = muted,
                speakerEnabled = speakerEnabled,
                isVideoCall = desiredVideo || hasRemoteVideoFrames() || (config.isVideo && hasRemoteVideo()),
                desiredVideo = desiredVideo,
                hasRemoteVideo = hasRemoteVideoFrames() || (config.isVideo && hasRemoteVideo()),
                hasRemoteVideoFrames = hasRemoteVideoFrames(),
                usingFrontCamera = usingFrontCamera,
                isPublicRoom = isPublicRoom,
                participants = if (isPublicRoom) currentParticipantSummaries() else null,
            )
        }

        private fun currentParticipantSummaries(): List<NativeRoomParticipantSummaryState> {
            val seenPeerIds = LinkedHashSet<String>()
            // The union keeps connected peers first in insertion order, then peers known only from
            // metadata.
            seenPeerIds.addAll(peers.keys)
            seenPeerIds.addAll(participantMetadataByPeerId.keys)
            // The featured peer is the explicit target, else the first peer with a remote video
            // track, else none.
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
                            // A live connection overrides whatever state the metadata reports.
                            // Blank metadata state falls back to "connecting".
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
            // Returning here without re-posting ends the polling loop.
            if (stopped) return
            // While the microphone permission is missing, check it again every 7th poll.
            if (!micPermissionGranted && ++micPermissionPollTick % 7 == 0) {
                refreshMicPermissionNow("poll")
            }
            try {
                // The loop and the later pruning both work on this copy, so peers added or removed
                // meanwhile do not disturb iteration.
                val senderSnapshot = peers.values.toList()
                for (context in senderSnapshot) {
                    val pid = context.peerId
                    try {
                        context.pc.getStats { report ->
                            var bestInbound = 0.0
                            var bestLocal = 0.0
                            // Sum of packetsReceived over every inbound-rtp report.
                            var packetsReceived = 0L
                            for (stats in report.statsMap.values) {
                                if (stats.type == "inbound-rtp") {
                                    // Packets are counted before the audio filter below, so video
                                    // inbound-rtp reports also keep the peer-gone watch fed.
                                    packetsReceived +=
                                        (stats.members["packetsReceived"] as? Number)?.toLong() ?: 0L
                                }
                                val kind = stats.members["kind"] as? String
                                if (kind != "audio") continue
                                // Audio reports without an audioLevel are ignored rather than
                                // counted as silence.
                                val level = (stats.members["audioLevel"] as? Number)?.toDouble()
                                    ?: continue
                                when (stats.type) {
                                    "inbound-rtp" -> bestInbound = maxOf(bestInbound, level)
                                    "media-source" -> bestLocal = maxOf(bestLocal, level)
                                }
                            }
                            // The stats callback can arrive after this poll has finished. Writes
                            // go through signalingHandler and are skipped once the call has
                            // stopped.
                            signalingHandler.post {
                                if (stopped) return@post
                                peerAudioLevels[pid] =
                                    NativeCallTalkLevels.visualLevel(bestInbound)
                                // Every peer's callback overwrites the local level, so the value
                                // from the last callback to arrive is kept.
                                peerAudioLevels[LOCAL_PEER_ID] =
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
                peerAudioLevels.keys.retainAll(senderSnapshot.map { it.peerId }.toSet() + LOCAL_PEER_ID)
                val micPcm = NativeMicLevel.take()
                val micLocal = NativeCallTalkLevels.visualLevel(micPcm)
                // While muted the orb shows zero, even if the microphone still picks up sound.
                val orbPeerLevel = if (!muted) {
                    // The stats level and the raw PCM level are combined by taking the larger. For
                    // example, 0.2 and 0.35 give 0.35.
                    maxOf(peerAudioLevels[LOCAL_PEER_ID] ?: 0.0, micLocal)
                } else 0.0

                val activeSpeakerLevels = peerAudioLevels.toMutableMap().also {
                    it.remove(LOCAL_PEER_ID)
                }
                // On a tie, maxByOrNull keeps the first entry, which is the peer with the earliest
                // insertion.
                val loudestEntry = activeSpeakerLevels.maxByOrNull { it.value }
                val peerSpeakerLevel = loudestEntry?.value ?: 0.0
                // Name of the loudest remote peer, once it is above the speaking threshold.
                val speakerName = if (loudestEntry != null && loudestEntry.value > 0.05) {
                    participantMetadataByPeerId[loudestEntry.key]?.displayName?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
                // Nothing is published before media connects unless some level is above zero.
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
                Log.w(TRACK_STATS_TAG, "talk level poll failed callId=$callId", error)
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
            if (granted && !micPermissionGranted) {
                // Just granted: restart audio capture so the call sends real microphone audio.
                SozvMicAccess.noteGranted(appContext)
                // Setting the flag before the restart stops the poll branch from re-entering for
                // this grant.
                micPermissionGranted = true
                recordError = null
                Log.i(TRACK_STATS_TAG, "RECORD_AUDIO granted mid-call callId=$callId reason=$reason")
                restartAudioCapture("permission-$reason")
            } else if (!granted) {
                // Revoked mid-call or still denied; polling will notice a later grant.
                micPermissionGranted = false
            }
            publishMicState("permission-$reason")
        }

        // True while an activity of the app is in the foreground or the call screen shows this call.
        private fun isAppOnScreen(): Boolean =
            SozvForeground.activity() != null ||
                NativeCallActivity.isShowingCall(callId)

        fun retryMicrophone() {
            onMediaThread {
                // Both flags are cleared first so the republished mic state starts from a clean
                // slate.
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
            if (stopped) return
            val track = audioTrack ?: return
            // While held, capture is not restarted. The new permission state is still recorded and
            // published by the caller.
            if (held) {
                android.util.Log.i(TRACK_STATS_TAG, "audio capture restart deferred (held) callId=$callId reason=$reason")
                return
            }
            // A transceiver whose type or sender cannot be read is skipped instead of aborting the
            // restart.
            val senders = peers.values.toList()
                .flatMap { liveTransceivers(it) }
                .filter { runCatching { it.mediaType }.getOrNull() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }
                .mapNotNull { runCatching { it.sender }.getOrNull() }

            // Senders are deactivated before the record state is reset and reactivated only after
            // the track is reattached, so none sends during the reset.
            senders.forEach { setSenderActive(it, false) }
            resetWebRtcRecordState(reason)
            // The existing mute choice is applied to the track again after the reset.
            track.setEnabled(!muted)
            senders.forEach { sender ->
                runCatching { sender.setTrack(track, false) }
                    .onFailure { android.util.Log.w(TRACK_STATS_TAG, "capture restart attach failed callId=$callId", it) }
                setSenderActive(sender, true)
            }
            // Failures are ignored per peer so one peer cannot block sender setup for the others.
            peers.values.toList().forEach { runCatching { ensureLocalMediaSenders(it) } }
            android.util.Log.i(TRACK_STATS_TAG, "audio capture restart callId=$callId reason=$reason senders=${senders.size} peers=${peers.size}")
        }
    }

}
