package one.sozv.chatkit.list

/** [SECTIONS]: conversas ativas e, abaixo, a seção recolhível das encerradas; [FLAT]: uma lista só. */
enum class SozvConversationListLayout(val key: String) {
    SECTIONS("sections"),
    FLAT("flat");

    companion object {
        /** Chave desconhecida ou ausente resolve para [SECTIONS]. */
        @JvmStatic
        fun fromKey(key: String?): SozvConversationListLayout {
            val value = key?.trim()?.lowercase()
            return entries.firstOrNull { it.key == value } ?: SECTIONS
        }
    }
}
