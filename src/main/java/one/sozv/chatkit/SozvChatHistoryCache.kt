/*
 * Keeps one small JSON file per user and chat under the app cache directory, holding at most MAX
 * messages in id order. Reads run on the caller's thread, while every write goes through one
 * single-thread executor, so writes run one at a time in the order they were queued. upsert reads,
 * merges, trims and writes inside a single queued task, so queued upserts each see the file the
 * previous one wrote.
 */
package one.sozv.chatkit

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Disk cache of the last [MAX] messages of each chat. */
object SozvChatHistoryCache {
    private const val TAG = "SozvChatHistoryCache"
    private const val DIR = "sozv-chat-history"
    private val io = Executors.newSingleThreadExecutor()
    const val MAX = 40

    /**
     * Per-(user, chat) file, keyed by a hash of the pair.
     */
    private fun file(context: Context, userId: Long, chatId: String): File? {
        if (chatId.isBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$userId:$chatId".toByteArray(Charsets.UTF_8))
        // SHA-256 gives 64 hex characters, and only the first 40 form the file name.
        val name = digest.joinToString("") { "%02x".format(it) }.take(40)
        return File(File(context.applicationContext.cacheDir, DIR), "$name.json")
    }

    fun read(context: Context, userId: Long, chatId: String): JSONArray? =
        runCatching {
            val f = file(context, userId, chatId) ?: return null
            if (!f.isFile) return null
            val arr = JSONArray(f.readText())
            // An empty stored array is reported as null, the same as a missing file.
            if (arr.length() <= 0) null else arr
        }.onFailure { Log.w(TAG, "read failed", it) }.getOrNull()

    fun writeHistory(context: Context, userId: Long, chatId: String, messages: JSONArray) {
        val out = JSONArray()
        // Keeps only the newest tail; for example, 55 messages start at index 15, keeping indices
        // 15 to 54, which is 40 messages.
        for (i in maxOf(messages.length() - MAX, 0) until messages.length()) {
            messages.opt(i)?.let { out.put(it) }
        }
        save(context, userId, chatId, out)
    }

    fun upsert(context: Context, userId: Long, chatId: String, message: JSONObject) {
        val messageId = message.optLong("id", 0L)
        // Messages without a positive id are ignored, because matching and sorting rely on the id.
        if (messageId <= 0L) return
        val appContext = context.applicationContext
        io.execute {
            val current = read(appContext, userId, chatId)
                ?.let { array -> List(array.length()) { i -> array.optJSONObject(i) }.filterNotNull() }
                ?: emptyList()
            var replaced = false
            val merged = current.map { item ->
                if (item.optLong("id", 0L) == messageId) {
                    replaced = true
                    message
                } else {
                    item
                }
            }.toMutableList()
            if (!replaced) merged.add(message)
            // Sorting by ascending id makes takeLast keep the highest ids.
            merged.sortBy { it.optLong("id", 0L) }
            val trimmed = JSONArray()
            merged.takeLast(MAX).forEach(trimmed::put)
            writeNow(appContext, userId, chatId, trimmed)
        }
    }

    private fun save(context: Context, userId: Long, chatId: String, messages: JSONArray) {
        val appContext = context.applicationContext
        // Copies the array on the caller's thread, so later changes to the caller's array don't
        // reach the queued write.
        val snapshot = JSONArray(messages.toString())
        io.execute { writeNow(appContext, userId, chatId, snapshot) }
    }

    private fun writeNow(context: Context, userId: Long, chatId: String, messages: JSONArray) {
        runCatching {
            val target = file(context, userId, chatId) ?: return
            target.parentFile?.mkdirs()
            val tempFile = File(target.parentFile, target.name + ".tmp").also { it.writeText(messages.toString()) }
            // If the rename over an existing file fails, the target is deleted and the rename is
            // tried once more.
            if (!tempFile.renameTo(target)) {
                target.delete()
                tempFile.renameTo(target)
            }
        }.onFailure { Log.w(TAG, "write failed", it) }
    }
}
