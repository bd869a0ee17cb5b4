/*
 * Picks a status word by key from a Russian, Spanish or English table, choosing the table from the
 * locale's first two letters.
 */
package one.sozv.chatkit.voice

/** Status words of the agent voice session; unknown language → English → the key itself. */
object SozvAgentVoiceStrings {
    /**
     * Also the fallback for any key missing from the other tables.
     */
    private val en = mapOf(
        "w_thinking" to "Thinking",
        "w_speaking" to "Speaking",
        "w_muted" to "Muted",
        "w_offline" to "Offline",
        "w_connecting" to "Connecting",
        "w_listening" to "Listening",
    )
    private val ru = mapOf(
        "w_thinking" to "Думает",
        "w_speaking" to "Говорит",
        "w_muted" to "Микрофон выключен",
        "w_offline" to "Нет связи",
        "w_connecting" to "Подключение",
        "w_listening" to "Слушает",
    )
    private val es = mapOf(
        "w_thinking" to "Pensando",
        "w_speaking" to "Hablando",
        "w_muted" to "Silenciado",
        "w_offline" to "Sin conexión",
        "w_connecting" to "Conectando",
        "w_listening" to "Escuchando",
    )

    fun t(locale: String, key: String): String {
        // Only the first two letters count, case-insensitively: "es-MX" and "ES" both pick es; any
        // other prefix gets English.
        val table = when (locale.trim().take(2).lowercase()) {
            "ru" -> ru
            "es" -> es
            else -> en
        }
        // A key unknown to every table comes back unchanged.
        return table[key] ?: en[key] ?: key
    }
}
