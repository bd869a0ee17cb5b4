package one.sozv.chatkit.list

/** Resposta de [SozvConversationListDataSource.load]; pode ser chamada de qualquer thread. */
interface SozvConversationListLoadResult {
    fun success(snapshot: SozvConversationListSnapshot)
    fun failure(error: Throwable)
}
