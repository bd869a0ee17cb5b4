/*
 * Keeps the chosen list filter and whether the closed section is expanded in a private preferences
 * file opened through the application context. Setting null removes the key, so the getters can
 * return null for never saved.
 */
package one.sozv.chatkit.list

import android.content.Context

/** Guarda em SharedPreferences o filtro escolhido e se a seção de encerradas está aberta. */
class SozvConversationListSharedPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var filter: SozvConversationFilter?
        get() = SozvConversationFilter.fromKey(prefs.getString(KEY_FILTER, null))
        set(value) {
            prefs.edit().apply { if (value == null) remove(KEY_FILTER) else putString(KEY_FILTER, value.key) }.apply()
        }

    /**
     * contains is checked first because getBoolean's default could not tell a stored false from a
     * missing entry.
     */
    var closedExpanded: Boolean?
        get() = if (prefs.contains(KEY_CLOSED)) prefs.getBoolean(KEY_CLOSED, false) else null
        set(value) {
            prefs.edit().apply { if (value == null) remove(KEY_CLOSED) else putBoolean(KEY_CLOSED, value) }.apply()
        }

    private companion object {
        const val PREFS = "one.sozv.chatkit.conversation_list"
        const val KEY_FILTER = "filter"
        const val KEY_CLOSED = "closed_expanded"
    }
}
