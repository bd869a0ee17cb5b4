package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import kotlin.math.sqrt

/**
 * Latest talk levels of the calls and a short history per call, published by the runtime's poll.
 * Listeners are called on the main thread.
 */
object NativeCallTalkLevels {
    private const val HISTORY_SIZE = 40
    private val lock = Any()
    private val histories = HashMap<String, ArrayDeque<NativeCallTalkLevel>>()
    private val listeners = LinkedHashSet<(NativeCallTalkLevel) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var latest: NativeCallTalkLevel? = null
        private set

    /**
     * WebRTC audio levels are linear 0..1 and mostly tiny; the square root spreads speech over the
     * visible range, capped at 1.
     */
    fun visualLevel(level: Double): Double {
        if (level.isNaN() || level <= 0.0) return 0.0
        return sqrt(level).coerceAtMost(1.0)
    }

    fun publish(level: NativeCallTalkLevel) {
        synchronized(lock) {
            val history = histories.getOrPut(level.callId) { ArrayDeque() }
            history.addLast(level)
            while (history.size > HISTORY_SIZE) history.removeFirst()
            latest = level
        }
        val copy = synchronized(lock) { listeners.toList() }
        if (copy.isEmpty()) return
        main.post { copy.forEach { runCatching { it(level) } } }
    }

    /** Oldest first. */
    fun history(callId: String): List<NativeCallTalkLevel> = synchronized(lock) { histories[callId]?.toList().orEmpty() }

    fun clear(callId: String) {
        synchronized(lock) {
            histories.remove(callId)
            if (latest?.callId == callId) latest = null
        }
    }

    fun addListener(listener: (NativeCallTalkLevel) -> Unit) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun removeListener(listener: (NativeCallTalkLevel) -> Unit) {
        synchronized(lock) { listeners.remove(listener) }
    }
}
