package one.sozv.chatkit.call

/** An error reported by the signaling server; a [fatal] one ends the call. */
data class SozvCallSignalingError(
    val code: String,
    val message: String?,
    val fatal: Boolean,
)
