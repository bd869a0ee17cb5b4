package one.sozv.chatkit.call

import org.json.JSONObject

/**
 * Context of a tenant call (the order or case it belongs to), kept as the JSON object the host or
 * the server gave. Two contexts with the same JSON text are equal.
 */
class SozvCallContext private constructor(private val json: JSONObject) {

    /** No fields at all. */
    val isEmpty: Boolean get() = json.length() == 0

    /** A field as trimmed text; null when absent, JSON null or blank. */
    fun text(key: String): String? =
        if (json.isNull(key)) null else json.optString(key).trim().takeIf { it.isNotEmpty() }

    /** A copy, so callers cannot change this context. */
    fun toJson(): JSONObject = JSONObject(json.toString())

    override fun equals(other: Any?): Boolean = other is SozvCallContext && other.json.toString() == json.toString()

    override fun hashCode(): Int = json.toString().hashCode()

    override fun toString(): String = "SozvCallContext($json)"

    companion object {
        /** From a JSON object or a JSON object string; anything else gives null. */
        @JvmStatic
        fun fromJson(value: Any?): SozvCallContext? = when (value) {
            is JSONObject -> SozvCallContext(JSONObject(value.toString()))
            is String -> value.trim().takeIf { it.startsWith("{") }
                ?.let { runCatching { SozvCallContext(JSONObject(it)) }.getOrNull() }
            else -> null
        }
    }
}
