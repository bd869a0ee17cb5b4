package one.sozv.chatkit

import java.util.Locale

/** Speech recognition settings shared by dictation and the agent voice. */
object SozvDictationEngine {

    /**
     * BCP-47 tag for the recognizer: the chat language when given ("ru" → "ru-RU"), otherwise the
     * device locale.
     */
    @JvmStatic
    fun recognitionLocale(locale: String?): String {
        val raw = locale?.trim()?.replace('_', '-')?.takeIf { it.isNotEmpty() }
            ?: return Locale.getDefault().toLanguageTag()
        if (raw.contains('-')) return raw
        val language = raw.lowercase(Locale.ROOT)
        val country = when (language) {
            "en" -> "US"
            "ka" -> "GE"
            "pt" -> "BR"
            "uk" -> "UA"
            "kk" -> "KZ"
            else -> language.uppercase(Locale.ROOT)
        }
        return "$language-$country"
    }
}
