package one.sozv.chatkit.list

/** Resposta de [SozvConversationListDataSource.loadClosed]; pode ser chamada de qualquer thread. */
interface SozvConversationListPageResult {
    fun success(items: List<SozvConversationItem>, hasMore: Boolean)
    fun failure(error: Throwable)
}
