package one.sozv.chatkit.list

/**
 * Fonte com funções suspensas; a lista as chama no próprio escopo em vez de [load] e
 * [loadClosed].
 */
interface SozvSuspendConversationListDataSource : SozvConversationListDataSource {
    suspend fun loadSuspend(): SozvConversationListSnapshot

    suspend fun loadClosedSuspend(offset: Int, pageSize: Int): SozvConversationListPage =
        SozvConversationListPage(emptyList(), false)

    override fun load(result: SozvConversationListLoadResult) {
        result.failure(UnsupportedOperationException("use loadSuspend"))
    }
}
