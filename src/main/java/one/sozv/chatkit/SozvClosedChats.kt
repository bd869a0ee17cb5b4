package one.sozv.chatkit

import android.content.Context

/**
 * Chats known to be closed, by chat id or room token. Kept in memory and, once the kit knows the
 * application context, in its preferences, so a chat closed earlier opens closed.
 */
object SozvClosedChats {
    private const val PREFS = "one.sozv.chatkit.closed_chats"
    private const val KEY = "closed"
    private const val MAX = 200

    private val closed = LinkedHashSet<String>()
    private var loaded = false

    fun isClosed(chatId: String?, roomToken: String? = null): Boolean = synchronized(this) {
        load()
        listOfNotNull(chatId, roomToken).map { it.trim() }.any { it.isNotEmpty() && it in closed }
    }

    fun remember(chatId: String?) {
        val id = chatId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        synchronized(this) {
            load()
            closed.remove(id)
            closed.add(id)
            while (closed.size > MAX) closed.remove(closed.first())
            prefs()?.edit()?.putStringSet(KEY, HashSet(closed))?.apply()
        }
    }

    private fun load() {
        if (loaded) return
        val prefs = prefs() ?: return
        loaded = true
        prefs.getStringSet(KEY, null)?.let { closed.addAll(it) }
    }

    private fun prefs() = SozvChatKit.appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
