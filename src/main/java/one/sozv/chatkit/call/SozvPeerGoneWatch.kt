package one.sozv.chatkit.call

/**
 * Watches peers that left the signaling while their media may still run. A peer is gone once it
 * left and no inbound RTP arrived for [windowMs]. Used from one thread only.
 */
class SozvPeerGoneWatch(private val windowMs: Long = SozvCallRuntime.PEER_GONE_MS) {
    private val leftAt = LinkedHashMap<String, Long>()
    private val lastInboundAt = HashMap<String, Long>()
    private val packets = HashMap<String, Long>()

    /** Some peer is being watched. */
    val watching: Boolean get() = leftAt.isNotEmpty()

    fun left(peerId: String, nowMs: Long) {
        leftAt[peerId] = nowMs
    }

    /** The peer is back in the signaling. */
    fun back(peerId: String) {
        leftAt.remove(peerId)
    }

    /** Total inbound packets of [peerId]; a growing count counts as media still arriving. */
    fun inbound(peerId: String, packetsReceived: Long, nowMs: Long) {
        val previous = packets.put(peerId, packetsReceived)
        if (previous == null || packetsReceived > previous) lastInboundAt[peerId] = nowMs
    }

    /** The first watched peer with neither signaling nor media for the window, or null. */
    fun gone(nowMs: Long): String? = leftAt.entries.firstOrNull { (peerId, left) ->
        val lastSeen = maxOf(left, lastInboundAt[peerId] ?: 0L)
        nowMs - lastSeen >= windowMs
    }?.key
}
