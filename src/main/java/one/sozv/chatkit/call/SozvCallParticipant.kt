package one.sozv.chatkit.call

/**
 * A remote participant of a call. App calls fill [displayName] and the room fields; tenant calls
 * give a [name] and [role], and [displayName] falls back to that name.
 */
data class SozvCallParticipant(
    val peerId: String,
    val name: String? = null,
    val avatarUrl: String? = null,
    val role: String? = null,
    /** Positive numeric user id as a string, when known. */
    val userId: String? = null,
    val displayName: String? = name,
    val isOwner: Boolean = false,
    val isKnown: Boolean? = null,
    val connectionState: String? = null,
)
