package one.sozv.chatkit.call

/** A second call ringing while another call is on screen. */
data class NativeSecondIncomingState(
    val callId: String,
    val callerName: String,
    val callerAvatarUrl: String? = null,
    val isVideo: Boolean = false,
)
