/*
 * Holds an immutable chat agent description (id, display strings, accent color, greeting,
 * suggestions, call flag, avatar URL, text overrides) and converts it to and from org.json
 * objects. Instances come only from Builder, which trims the id, cleans strings, parses colors and
 * filters text overrides. build() copies the suggestion list and text map, so later builder calls
 * do not reach the built agent. fromJson feeds JSON fields through the same builder, and toJson
 * writes only fields that are set.
 */
package one.sozv.chatkit

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * DTO агента чат-приложения. Не меряет layout, не читает SDK state и не открывает сеть.
 */
class SozvChatAgent private constructor(
    val id: String,
    val name: String?,
    val subtitle: String?,
    val accentColor: Int?,
    val greeting: String?,
    val suggestions: List<SozvChatAgentSuggestion>,
    val callEnabled: Boolean = false,
    /** URL аватара агента. */
    val avatarUrl: String? = null,
    /** Тексты чат-кита под агента. Только переопределения: ключ не задан — база
     *  локализации. */
    val texts: Map<String, String> = emptyMap(),
) {
    /** Текст чат-кита-ключа с переопределением хоста ([texts]), либо null (→ база). */
    fun hostText(key: String): String? = texts[key]?.trim()?.takeIf { it.isNotEmpty() }

    fun toJson(): JSONObject {
        val json = JSONObject().put("id", id)
        name?.let { json.put("name", it) }
        subtitle?.let { json.put("subtitle", it) }
        // Alpha is masked off and RGB is written as six uppercase hex digits: 0x80FF8800 becomes
        // "#FF8800", which parseColor reads back as opaque.
        accentColor?.let { json.put("accentColor", String.format("#%06X", it and 0xFFFFFF)) }
        greeting?.let { json.put("greeting", it) }
        if (suggestions.isNotEmpty()) json.put("suggestions", JSONArray(suggestions.map { it.toJson() }))
        // The flag is written only when true; fromJson defaults a missing flag to false, so the
        // round trip holds.
        if (callEnabled) json.put("callEnabled", true)
        avatarUrl?.let { json.put("avatarUrl", it) }
        if (texts.isNotEmpty()) {
            val textsJson = JSONObject()
            texts.forEach { (key, value) -> textsJson.put(key, value) }
            json.put("texts", textsJson)
        }
        return json
    }

    class Builder(id: String) {
        /**
         * Trimming here makes an all-whitespace id fail the require in build().
         */
        private val id: String = id.trim()
        private var name: String? = null
        private var subtitle: String? = null
        private var accentColor: Int? = null
        private var greeting: String? = null
        private val suggestions = mutableListOf<SozvChatAgentSuggestion>()
        private var callEnabled: Boolean = false
        private var avatarUrl: String? = null
        private val texts = mutableMapOf<String, String>()

        fun avatarUrl(value: String?): Builder {
            this.avatarUrl = value.clean()
            return this
        }

        fun text(key: String, value: String?): Builder {
            val k = key.trim()
            val v = value.clean()
            // Blank keys are ignored; a value cleaned to null removes any earlier override for
            // that key.
            if (k.isEmpty()) return this
            if (v == null) texts.remove(k) else texts[k] = v
            return this
        }

        fun texts(value: Map<String, String>?): Builder {
            // Replaces the whole map, and each entry passes through text(), so the same key and
            // value filtering applies.
            texts.clear()
            value?.forEach { (k, v) -> text(k, v) }
            return this
        }

        fun name(value: String?): Builder { this.name = value.clean(); return this }
        fun subtitle(value: String?): Builder { this.subtitle = value.clean(); return this }
        fun accentColor(value: Int): Builder { this.accentColor = value; return this }
        /**
         * An unparsable string yields null and clears any color set earlier, unlike the Int
         * overload.
         */
        fun accentColor(value: String?): Builder { this.accentColor = SozvChatAgent.parseColor(value); return this }
        fun greeting(value: String?): Builder { this.greeting = value.clean(); return this }
        fun addSuggestion(value: SozvChatAgentSuggestion): Builder { suggestions.add(value); return this }
        fun addSuggestion(title: String): Builder {
            // When clean() returns null, no suggestion is added.
            title.clean()?.let { suggestions.add(SozvChatAgentSuggestion.builder(it).build()) }
            return this
        }
        fun suggestions(value: List<SozvChatAgentSuggestion>?): Builder {
            suggestions.clear()
            value?.let { suggestions.addAll(it) }
            return this
        }
        fun callEnabled(value: Boolean): Builder { this.callEnabled = value; return this }

        fun build(): SozvChatAgent {
            // Throws IllegalArgumentException for an empty id.
            require(id.isNotEmpty()) { "SozvChatAgent: пустой id" }
            return SozvChatAgent(
                id = id,
                name = name,
                subtitle = subtitle,
                accentColor = accentColor,
                greeting = greeting,
                suggestions = suggestions.toList(),
                callEnabled = callEnabled,
                avatarUrl = avatarUrl,
                texts = LinkedHashMap(texts),
            )
        }
    }

    companion object {
        @JvmStatic
        fun builder(id: String): Builder = Builder(id)

        @JvmStatic
        fun fromJson(json: JSONObject?): SozvChatAgent? {
            if (json == null) return null
            // A missing id makes the whole agent null instead of throwing.
            val id = json.text("id") ?: return null
            return builder(id)
                .name(json.text("name"))
                .subtitle(json.text("subtitle"))
                .accentColor(json.text("accentColor"))
                .greeting(json.text("greeting"))
                .suggestions(SozvChatAgentSuggestion.listFromJson(json.optJSONArray("suggestions")))
                .callEnabled(json.optBoolean("callEnabled", false))
                .avatarUrl(json.text("avatarUrl"))
                .texts(json.optJSONObject("texts")?.let { t ->
                    val map = mutableMapOf<String, String>()
                    // names() returns null for an empty object, hence the fallback length 0; the
                    // !! is reached only when keys is non-null.
                    val keys = t.names()
                    for (i in 0 until (keys?.length() ?: 0)) {
                        val k = keys!!.optString(i)
                        t.text(k)?.let { map[k] = it }
                    }
                    map
                })
                .build()
        }

        /**
         * Example: "ff8800" becomes "#ff8800"; blank input gives null, and runCatching turns the
         * IllegalArgumentException that Color.parseColor throws on unknown formats into null.
         */
        internal fun parseColor(value: String?): Int? {
            val raw = value?.trim() ?: return null
            if (raw.isEmpty()) return null
            val normalized = if (raw.startsWith("#")) raw else "#$raw"
            return runCatching { Color.parseColor(normalized) }.getOrNull()
        }
    }
}
