package one.sozv.chatkit.call

/**
 * A change to the shown call screen: null fields leave the screen as it is. The runtime passes
 * its media flags ([connected], [muted], ...), the signaling the chat context; the store reads
 * them under the snapshot's names ([isConnected], [isMuted], ...).
 */
data class NativeCallScreenPatch(
    val callId: String,
    val connected: Boolean? = null,
    val audioSessionActive: Boolean? = null,
    val muted: Boolean? = null,
    val speaker: Boolean? = null,
    val isVideo: Boolean? = null,
    val localVideo: Boolean? = null,
    val remoteVideo: Boolean? = null,
    val remoteFrames: Boolean? = null,
    val frontCamera: Boolean? = null,
    val isPublicRoom: Boolean? = null,
    val participantSummaries: List<NativeRoomParticipantSummaryState>? = null,
    val roomAdmissionPending: Boolean? = null,
    val isIncoming: Boolean? = null,
    val audioActivityLevel: Double? = null,
    val forceAudioVisualizer: Boolean? = null,
    val elapsedSeconds: Int? = null,
    val isPublicRoomOrganizer: Boolean? = null,
    val shareUrl: String? = null,
    val chatContext: NativeCallChatContextState? = null,
    /** The chat context was looked up; with no [chatContext] the screen drops its chat. */
    val chatContextResolved: Boolean = false,
    val callMeta: NativeCallScreenMetaState? = null,
) {
    val isConnected: Boolean? get() = connected
    val isMuted: Boolean? get() = muted
    val isSpeaker: Boolean? get() = speaker
    val isLocalVideoEnabled: Boolean? get() = localVideo
    val hasRemoteVideo: Boolean? get() = remoteVideo
    val hasRemoteVideoFrames: Boolean? get() = remoteFrames
    val isUsingFrontCamera: Boolean? get() = frontCamera
    val chat: NativeCallChatContextState? get() = chatContext
    val clearChat: Boolean get() = chatContextResolved && chatContext == null
}
