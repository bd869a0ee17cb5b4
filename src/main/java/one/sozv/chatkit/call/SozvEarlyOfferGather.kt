package one.sozv.chatkit.call

/**
 * Decides when an early offer has gathered enough ICE candidates to be sent: as soon as it holds
 * an external (srflx or relay) candidate, or when gathering completed or [maxWaitMs] passed.
 */
class SozvEarlyOfferGather(
    private val startedAtMs: Long,
    private val maxWaitMs: Long = 1_500L,
) {
    data class Decision(
        /** Send the offer with the start request; otherwise the regular join path is taken. */
        val useOffer: Boolean,
        val candidates: Int,
        val external: Int,
        val waitedMs: Long,
    ) {
        override fun toString(): String = "candidates=$candidates external=$external waited=${waitedMs}ms"
    }

    /** Null while still gathering. */
    fun observe(sdp: String?, complete: Boolean, nowMs: Long): Decision? {
        val lines = sdp.orEmpty().lineSequence().filter { it.startsWith("a=candidate:") }.toList()
        val external = lines.count { it.contains(" typ srflx") || it.contains(" typ relay") }
        val waited = nowMs - startedAtMs
        if (external == 0 && !complete && waited < maxWaitMs) return null
        return Decision(useOffer = external > 0, candidates = lines.size, external = external, waitedMs = waited)
    }
}
