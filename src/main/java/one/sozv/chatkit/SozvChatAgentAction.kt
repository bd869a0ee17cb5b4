package one.sozv.chatkit

import org.json.JSONObject

/**
 * What a suggestion of an agent does besides sending its title: for example [HANDOFF] asks the
 * agent to pass the chat to a human operator. [payload] carries the extra fields of the action.
 */
class SozvChatAgentAction private constructor(
    val type: String,
    val payload: JSONObject?,
) {
    fun toJson(): JSONObject {
        val json = JSONObject().put("type", type)
        payload?.let { json.put("payload", JSONObject(it.toString())) }
        return json
    }

    companion object {
        const val HANDOFF = "handoff"

        /** Passes the chat to a human operator. */
        @JvmStatic
        fun handoff(): SozvChatAgentAction = SozvChatAgentAction(HANDOFF, null)

        /** An action of any [type]; a blank type gives null. */
        @JvmStatic
        @JvmOverloads
        fun of(type: String?, payload: JSONObject? = null): SozvChatAgentAction? {
            val clean = type.clean()?.lowercase() ?: return null
            return SozvChatAgentAction(clean, payload)
        }

        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatAgentAction? {
            if (json == null) return null
            return of(json.text("type"), json.optJSONObject("payload"))
        }
    }
}

/** Trimmed text, or null when blank. */
internal fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/** A string or number under [key] as trimmed text; null when absent, JSON null or blank. */
internal fun JSONObject.text(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return when (val value = opt(key)) {
        is String -> value.clean()
        is Number, is Boolean -> value.toString()
        else -> null
    }
}
