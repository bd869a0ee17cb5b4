package one.sozv.chatkit.list

/** Uma página de conversas encerradas e se há mais depois dela. */
data class SozvConversationListPage(
    val items: List<SozvConversationItem>,
    val hasMore: Boolean,
)
