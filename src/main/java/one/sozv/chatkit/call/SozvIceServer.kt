package one.sozv.chatkit.call

/** STUN/TURN server from the call bootstrap. */
data class SozvIceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
