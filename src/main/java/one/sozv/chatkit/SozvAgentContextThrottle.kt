package one.sozv.chatkit

/**
 * Spaces the agent-context sends of [SozvAgentContextStore]: a change right after a send waits
 * until [intervalMs] have passed since it, and changes in the meantime share one scheduled flush.
 * [flush] only marks the store as having something to send; the store sends it.
 */
internal class SozvAgentContextThrottle(
    private val intervalMs: Long,
    private val now: () -> Long,
    private val post: (Long, () -> Unit) -> Unit,
    private val flush: () -> Unit,
) {
    private var lastSentAt: Long? = null
    private var scheduled = false

    /** A significant change arrived. */
    fun changed() {
        if (scheduled) return
        val last = lastSentAt
        val wait = if (last == null) 0L else intervalMs - (now() - last)
        if (wait <= 0L) {
            flush()
            return
        }
        scheduled = true
        post(wait) {
            scheduled = false
            flush()
        }
    }

    /** A frame went out, so the next change waits a full interval. */
    fun markSent() {
        lastSentAt = now()
    }
}
