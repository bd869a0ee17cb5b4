package one.sozv.chatkit.call

/** WebRTC ICE candidate used during signaling. */
data class SozvIceCandidate(
    val candidate: String,
    val sdpMid: String?,
    val sdpMLineIndex: Int,
)
