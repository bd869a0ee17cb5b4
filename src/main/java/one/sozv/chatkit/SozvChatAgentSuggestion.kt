/*
 * Describes a suggestion for an agent, made of an optional id, a title and an optional action, and
 * converts it to and from JSON. Builder turns a blank id into null and trims the title at build
 * time. fromJson bypasses Builder and uses id and title as json.text returns them. listFromJson
 * accepts both objects and bare strings.
 */
package one.sozv.chatkit

import org.json.JSONArray
import org.json.JSONObject

class SozvChatAgentSuggestion private constructor(
    val id: String?,
    val title: String,
    val action: SozvChatAgentAction?,
) {
    fun toJson(): JSONObject {
        val json = JSONObject().put("title", title)
        id?.let { json.put("id", it) }
        action?.let { json.put("action", it.toJson()) }
        return json
    }

    class Builder(title: String) {
        private val title: String = title
        private var id: String? = null
        private var action: SozvChatAgentAction? = null

        fun id(value: String?): Builder { this.id = value?.trim()?.takeIf { it.isNotEmpty() }; return this }
        fun action(value: SozvChatAgentAction?): Builder { this.action = value; return this }
        /**
         * The title is trimmed only here, not when passed to the Builder constructor.
         */
        fun build(): SozvChatAgentSuggestion = SozvChatAgentSuggestion(id, title.trim(), action)
    }

    companion object {
        @JvmStatic
        fun builder(title: String): Builder = Builder(title)

        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatAgentSuggestion? {
            if (json == null) return null
            val title = json.text("title") ?: return null
            return SozvChatAgentSuggestion(
                json.text("id"),
                title,
                SozvChatAgentAction.fromJson(json.optJSONObject("action")),
            )
        }

        @JvmStatic
        fun listFromJson(array: JSONArray?): List<SozvChatAgentSuggestion> {
            if (array == null) return emptyList()
            val out = ArrayList<SozvChatAgentSuggestion>(array.length())
            for (i in 0 until array.length()) {
                val raw = array.opt(i)
                // Objects go through fromJson, and non-blank strings become title-only
                // suggestions; other types, blank strings and title-less objects are skipped, so
                // ["Hi", {"title":"Go"}, 5] yields two suggestions.
                when (raw) {
                    is JSONObject -> fromJson(raw)?.let(out::add)
                    is String -> raw.trim().takeIf { it.isNotEmpty() }?.let { out.add(builder(it).build()) }
                }
            }
            return out
        }
    }
}
