package org.lansania.navigation

public object NavigationVoiceText {
    public fun phraseToSpeak(text: String, fallback: String?, voiceLanguage: String?): String? {
        val phrase = when {
            isPronounceable(text, voiceLanguage) -> text
            fallback != null && isPronounceable(fallback, voiceLanguage) -> fallback
            else -> null
        }
        // An empty text still counts as pronounceable and wins over the fallback, so it yields
        // null rather than the fallback.
        return phrase?.takeIf(String::isNotEmpty)
    }

    // Trims tabs and space separators only, then takes the first non-empty subtag.
    public fun baseLanguage(language: String): String? =
        language.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            .split('-', '_')
            .firstOrNull(String::isNotEmpty)

    /**
     * Georgian-script text can only be pronounced by a Georgian ("ka") voice; any other voice can't pronounce it.
     */
    public fun isPronounceable(text: String, voiceLanguage: String?): Boolean {
        // Exact match only: a full tag such as "ka-GE" is not recognized, so pass the result of
        // baseLanguage.
        if (voiceLanguage == "ka") {
            return true
        }

        return text.none { character ->
            character in '\u10A0'..'\u10FF'
        }
    }
}
