package one.sozv.chatkit

/** The other call on hold; [canMerge] when exactly one of the two calls is a room. */
data class SozvHeldCall(
    val callId: String,
    val name: String,
    val canMerge: Boolean = false,
)
