package one.sozv.chatkit.call

import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One-shot handle on media being prepared for a call: the call [take]s it (waiting a little if it
 * is not ready yet), and whatever is left is disposed.
 */
class SozvWarmMediaHandle {
    private val ready = CountDownLatch(1)
    private val lock = Any()
    private var media: SozvWarmMedia? = null
    private var done = false

    /** Takes the media, waiting up to [waitMs]; null when it is not ready in time or is gone. */
    fun take(waitMs: Long): SozvWarmMedia? {
        runCatching { ready.await(waitMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS) }
        return synchronized(lock) {
            done = true
            media.also { media = null }
        }
    }

    fun dispose(reason: String) {
        val left = synchronized(lock) {
            done = true
            media.also { media = null }
        }
        if (left != null) {
            Log.i("SozvWarmMedia", "warm media disposed reason=$reason")
            left.dispose()
        }
    }
}
