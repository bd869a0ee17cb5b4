package one.sozv.chatkit

/**
 * Snapshot of an ongoing call. [callerName] is the peer name (or group title).
 *
 * The optional fields default to null/false.
 */
data class SozvOngoingCall(
    val callId: String,
    val callerName: String,
    val isIncoming: Boolean,
    val isConnected: Boolean,
    val elapsedSeconds: Int,
    val isMuted: Boolean,
    val isVideoEnabled: Boolean = false,
    val callerAvatarUrl: String? = null,
    val roomCode: String? = null,
    val isSpeakerOn: Boolean = false,
    val heldCall: SozvHeldCall? = null,
    val hasRemoteVideo: Boolean = false,
    /** ai analysis is enabled for this call. */
    val aiAnalysis: Boolean = false,
    /** live agent transcript is on. */
    val agentTranscript: Boolean = false,
)
