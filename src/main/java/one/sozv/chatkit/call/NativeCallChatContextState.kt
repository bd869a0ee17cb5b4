/*
 * Holds the chat context of a native call as immutable data, with flags for its context type and a
 * composite key built from identifying fields.
 */
package one.sozv.chatkit.call

data class NativeCallChatContextState(
    val callId: String,
    val groupId: Long?,
    val contextType: String,
    val currentUserId: Long?,
    val currentUserAvatarUrl: String?,
    val apiBaseUrl: String,
    val socketUrl: String,
    val locale: String?,
    val chatToken: String?,
    val contactUserId: Long?,
    val contactName: String?,
    val contactAvatarUrl: String?,
    val chatAudioTranscriptionEnabled: Boolean,
    val chatTranscriptionProvider: String?,
    val roomCode: String?,
    val roomTitle: String?,
    val roomSubtitle: String?,
    val unreadCount: Long,
    val lastMessagePreview: String?,
    val lastMessageAt: String?
) {
    /**
     * Each flag is an exact string match, so any other context type leaves all three false.
     */
    val isDirect: Boolean get() = contextType == "direct"
    val isPublicRoom: Boolean get() = contextType == "public_room"
    val isGroup: Boolean get() = contextType == "group"

    /**
     * Nulls become 0 or empty text, e.g. direct, call c1, contact 7 and all else null gives
     * "direct:c1:0::7:".
     */
    val contextKey: String
        get() = "$contextType:$callId:${groupId ?: 0}:${chatToken ?: ""}:${contactUserId ?: 0}:${roomCode ?: ""}"
}
