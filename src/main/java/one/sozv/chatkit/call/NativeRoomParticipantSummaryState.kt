package one.sozv.chatkit.call

/** One remote participant of a room as the call screen shows it. */
data class NativeRoomParticipantSummaryState(
    val peerId: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val isOwner: Boolean? = null,
    val isKnown: Boolean? = null,
    /** "connected", "connecting" or what the server reports. */
    val connectionState: String = "connecting",
    val hasRemoteVideo: Boolean = false,
    val isFeatured: Boolean = false,
    /** Talk level 0..1. */
    val talkLevel: Double = 0.0,
    val userId: Long? = null,
    val isMuted: Boolean = false,
    val isHandRaised: Boolean = false,
)
