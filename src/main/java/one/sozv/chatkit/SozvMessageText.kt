package one.sozv.chatkit

import org.json.JSONObject
import java.util.Locale

/**
 * Localized variants of a message text. A message's metadata may carry `texts`, an object of
 * language code to text ({"ru": "…", "en": "…"}); the list and the chat show the variant of the
 * reader's language.
 */
object SozvMessageText {

    /** The language → text map of [metadata], or null when it has no usable entry. */
    @JvmStatic
    fun texts(metadata: JSONObject?): Map<String, String>? {
        val texts = metadata?.optJSONObject("texts") ?: return null
        val out = LinkedHashMap<String, String>()
        val keys = texts.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val lang = key.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() } ?: continue
            texts.text(key)?.let { out[lang] = it }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * The text for [locale]: an exact tag ("pt-br") first, then its language ("pt"), then English,
     * then null so the caller keeps the message's own text.
     */
    @JvmStatic
    fun pick(texts: Map<String, String>, locale: String?): String? {
        if (texts.isEmpty()) return null
        val byKey = texts.mapKeys { it.key.trim().lowercase(Locale.ROOT).replace('_', '-') }
        val tag = (locale?.trim()?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().toLanguageTag())
            .lowercase(Locale.ROOT).replace('_', '-')
        return byKey[tag] ?: byKey[tag.substringBefore('-')] ?: byKey["en"]
    }
}
