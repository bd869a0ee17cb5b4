package one.sozv.chatkit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Small shared bitmap loader for snippet photos, map tiles and avatars: a memory cache by URL,
 * one download per URL at a time, callbacks on the main thread.
 */
internal object SnippetImages {
    private const val TAG = "SnippetImages"

    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val io = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "sozv-images").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    private val pending = HashMap<String, MutableList<(Bitmap?) -> Unit>>()

    fun cached(url: String): Bitmap? = cache.get(url)

    /**
     * Loads [url], decoded down to about [maxPx] on its longer side, and calls [done] on the main
     * thread with the bitmap, or null when it could not be loaded.
     */
    fun fetch(url: String, maxPx: Int, userAgent: String? = null, done: (Bitmap?) -> Unit) {
        cache.get(url)?.let { bitmap ->
            main.post { done(bitmap) }
            return
        }
        synchronized(pending) {
            pending[url]?.let { it.add(done); return }
            pending[url] = mutableListOf(done)
        }
        io.execute {
            val bitmap = runCatching { download(url, maxPx, userAgent) }
                .onFailure { Log.w(TAG, "load failed $url: ${it.message}") }
                .getOrNull()
            if (bitmap != null) cache.put(url, bitmap)
            val waiting = synchronized(pending) { pending.remove(url).orEmpty() }
            main.post { waiting.forEach { runCatching { it(bitmap) } } }
        }
    }

    private fun download(url: String, maxPx: Int, userAgent: String?): Bitmap? {
        val bytes = (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 10_000
            readTimeout = 15_000
            userAgent?.let { setRequestProperty("User-Agent", it) }
            try {
                if (responseCode !in 200..299) return null
                inputStream.use { it.readBytes() }
            } finally {
                disconnect()
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (maxPx > 0 && maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
