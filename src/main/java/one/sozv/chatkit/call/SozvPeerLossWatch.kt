package one.sozv.chatkit.call

/**
 * Ends a call whose media stays lost: once media that was connected drops, and the call is not
 * held, [onStableGone] runs after [lostMs] unless the media comes back first.
 */
class SozvPeerLossWatch(
    private val schedule: (Runnable, Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val onStableGone: () -> Unit,
    private val lostMs: Long = 30_000L,
) {
    private var armed = false
    private var released = false
    private val task = Runnable {
        armed = false
        if (!released) onStableGone()
    }

    fun onMedia(connected: Boolean, everConnected: Boolean, held: Boolean) {
        if (released) return
        val lost = !connected && everConnected && !held
        if (lost && !armed) {
            armed = true
            schedule(task, lostMs)
        } else if (!lost && armed) {
            armed = false
            cancel(task)
        }
    }

    fun release() {
        released = true
        if (armed) cancel(task)
        armed = false
    }
}
