/*
 * Holds one immutable picture of a call screen: caller identity, connection, audio and video
 * flags, elapsed time, room sharing, participants and chat context, plus optional held-call,
 * second-call, unanswered and microphone-issue details. Fields from callMeta onward have defaults,
 * so they can be left out.
 */
package one.sozv.chatkit.call

/**
 * As a data class, equals, hashCode and copy cover only the constructor fields, so locale plays no
 * part in them.
 */
data class NativeCallScreenSnapshot(
    val callId: String,
    val callerName: String,
    val callerAvatarUrl: String?,
    val isIncoming: Boolean,
    val isConnected: Boolean,
    val audioSessionActive: Boolean,
    val audioActivityLevel: Double,
    val forceAudioVisualizer: Boolean,
    val isMuted: Boolean,
    val isSpeaker: Boolean,
    val isVideo: Boolean,
    val isLocalVideoEnabled: Boolean,
    val hasRemoteVideo: Boolean,
    val hasRemoteVideoFrames: Boolean,
    val isUsingFrontCamera: Boolean,
    val elapsedSeconds: Int,
    val isPublicRoom: Boolean,
    val isPublicRoomOrganizer: Boolean,
    val shareUrl: String?,
    val participantSummaries: List<NativeRoomParticipantSummaryState>,
    val chat: NativeCallChatContextState?,
    val callMeta: NativeCallScreenMetaState? = null,
    val roomAdmissionPending: Boolean = false,
    val presentation: SozvCallPresentation = SozvCallPresentation(),
    val heldCall: NativeHeldCallState? = null,
    val remoteHeld: Boolean = false,
    val secondIncoming: NativeSecondIncomingState? = null,
    val secondIncomingStatus: String? = null,
    val secondCallPrompt: NativeSecondCallPromptState? = null,
    val unanswered: NativeCallUnansweredState? = null,
    val micIssue: SozvMicIssue? = null,
    val peerMicUnavailable: Boolean = false,
) {
    /**
     * Recomputed on every read. When callMeta is null, null is handed to NativeCallL10n.resolve,
     * which picks the locale.
     */
    val locale: String get() = NativeCallL10n.resolve(callMeta?.locale)
}
