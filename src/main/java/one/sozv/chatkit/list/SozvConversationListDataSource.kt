package one.sozv.chatkit.list

/**
 * Fonte das conversas da lista. [load] entrega o snapshot principal; quando
 * [supportsClosedPages] é true, [loadClosed] entrega as encerradas em páginas a partir de
 * [offset]. [refreshIntervalSec] > 0 recarrega a lista periodicamente enquanto visível.
 */
interface SozvConversationListDataSource {
    fun load(result: SozvConversationListLoadResult)

    fun loadClosed(offset: Int, pageSize: Int, result: SozvConversationListPageResult) {
        result.success(emptyList(), false)
    }

    val supportsClosedPages: Boolean get() = false

    val refreshIntervalSec: Int get() = 0
}
