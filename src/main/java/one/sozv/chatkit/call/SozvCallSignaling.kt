package one.sozv.chatkit.call

/**
 * Signaling of one native call, as [SozvCallRuntime] drives it: ICE servers first, then
 * [connect], then offers, answers and candidates per remote peer until [leave].
 */
interface SozvCallSignaling {
    /** This side's peer id; null until the signaling has joined. */
    val localPeerId: String?

    /** The signed-in user of this call, when known. */
    val localUserId: Long? get() = null

    /** Room moderation, for signalings that have it. */
    val moderation: SozvCallModeration? get() = null

    /** Blocking; called on the call's signaling thread. */
    fun fetchIceServers(): List<SozvIceServer>

    fun connect(listener: SozvCallSignalingListener)

    fun leave(reason: String)

    fun sendOffer(peerId: String, description: SozvSessionDescription)

    fun sendAnswer(peerId: String, description: SozvSessionDescription)

    fun sendIce(peerId: String, candidate: SozvIceCandidate)

    /** Media to [peerId] is up. */
    fun reportMediaConnected(peerId: String) {}

    fun sendHold(held: Boolean)

    fun sendMediaState(state: SozvLocalMediaState)
}
