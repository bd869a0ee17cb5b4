package one.sozv.chatkit.call

/** The call on hold behind the shown one. */
data class NativeHeldCallState(
    val callId: String,
    val callerName: String,
    val callerAvatarUrl: String?,
    val isPublicRoom: Boolean,
) {
    val name: String get() = callerName
    val isRoom: Boolean get() = isPublicRoom
}
