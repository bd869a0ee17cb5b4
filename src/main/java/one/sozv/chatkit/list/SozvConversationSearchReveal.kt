package one.sozv.chatkit.list

/** Quando o campo de busca aparece: sempre, ou só depois de puxar a lista para baixo. */
enum class SozvConversationSearchReveal(val key: String) {
    ALWAYS("always"),
    ON_PULL("onPull");

    companion object {
        /** Chave desconhecida ou ausente resolve para null (o builder usa [ALWAYS]). */
        @JvmStatic
        fun fromKey(key: String?): SozvConversationSearchReveal? {
            val value = key?.trim() ?: return null
            return entries.firstOrNull { it.key.equals(value, ignoreCase = true) }
        }
    }
}
