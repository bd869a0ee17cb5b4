package one.sozv.chatkit.list

/** Filtro da lista de conversas; [labelKey] é a chave do texto do chip. */
enum class SozvConversationFilter(val key: String, val labelKey: String) {
    ALL("all", "filterAll"),
    UNREAD("unread", "filterUnread"),
    GROUPS("groups", "filterGroups");

    fun matches(item: SozvConversationItem): Boolean = when (this) {
        ALL -> true
        UNREAD -> item.unread > 0
        GROUPS -> item.isGroup
    }

    companion object {
        /** Chave desconhecida ou ausente resolve para null. */
        @JvmStatic
        fun fromKey(key: String?): SozvConversationFilter? {
            val value = key?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.key == value }
        }
    }
}
