package one.sozv.chatkit.call

/** WebRTC session description used during signaling. */
data class SozvSessionDescription(
    val type: Type,
    val sdp: String,
) {
    enum class Type(val wire: String) {
        OFFER("offer"),
        ANSWER("answer"),
    }
}
