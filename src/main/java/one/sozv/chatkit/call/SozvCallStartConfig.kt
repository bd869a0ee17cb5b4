package one.sozv.chatkit.call

/**
 * What [SozvCallRuntime.start] needs to start a native call. [title] is the name shown for the
 * call; [startWithCamera] overrides [isVideo] for the local camera when set.
 */
data class SozvCallStartConfig(
    val callId: String,
    /** A call of the app's own call backend (rooms and group calls). */
    val backendCall: Boolean = false,
    val isVideo: Boolean = false,
    val startWithCamera: Boolean? = null,
    val startWithVideoAnalysis: Boolean = false,
    val organizer: Boolean = false,
    val title: String? = null,
    val avatarUrl: String? = null,
    val shareUrl: String? = null,
    val defaultSelfUserId: Long? = null,
    val locale: String? = null,
    val presentation: SozvCallPresentation = SozvCallPresentation(),
    /** A room call; backend calls are rooms. */
    val isRoom: Boolean = backendCall,
    val outgoing: Boolean = true,
    /** Hold the current call instead of ending it. */
    val holdCurrent: Boolean = false,
    val initialTargetPeerId: String? = null,
    /** Voice call with an AI agent. */
    val agentVoice: Boolean = false,
    /** End the call once the peer has left the signaling and its media stopped. */
    val endWhenPeerGone: Boolean = false,
) {
    val startWithLocalVideo: Boolean? get() = startWithCamera
    val displayName: String? get() = title
    val isRoomOrganizer: Boolean get() = organizer
}
