package one.sozv.chatkit.list

/**
 * Estado da lista de conversas: o snapshot carregado, filtro e busca, páginas de encerradas,
 * foco pendente. A seção de encerradas aberta/fechada e o filtro escolhido ficam em [prefs].
 * Um estado pertence a uma [SozvConversationListView] vinculada por vez.
 */
class SozvConversationListState {
    var snapshot: SozvConversationListSnapshot? = null
    var lastError: String? = null
    var lastLoadedAt: Long = 0L
    var supportBusy: Boolean = false
    var query: String = ""
    var searchRevealed: Boolean = false
    var pendingFocusId: String? = null

    var filter: SozvConversationFilter = SozvConversationFilter.ALL
        set(value) {
            field = value
            prefs?.filter = value
        }

    var closedExpanded: Boolean = false
        set(value) {
            field = value
            prefs?.closedExpanded = value
        }

    /** Encerradas já paginadas, na ordem de chegada. */
    var closedItems: List<SozvConversationItem> = emptyList()
        private set

    /** Quantas encerradas já vieram: o offset da próxima página. */
    var closedFetched: Int = 0
        private set
    var closedHasMore: Boolean = true
        private set
    var closedLoadedOnce: Boolean = false
        private set
    var closedLoading: Boolean = false
    var closedRequested: Boolean = false
    var closedError: String? = null

    /** Ao receber prefs, o filtro e a seção de encerradas voltam como estavam. */
    var prefs: SozvConversationListSharedPrefs? = null
        set(value) {
            field = value
            value ?: return
            value.filter?.let { filter = it }
            value.closedExpanded?.let { closedExpanded = it }
        }

    private var view: SozvConversationListView? = null

    fun bind(view: SozvConversationListView) {
        this.view = view
    }

    fun unbind(view: SozvConversationListView) {
        if (this.view === view) this.view = null
    }

    /** Abre a conversa [itemId] assim que ela estiver carregada. */
    fun focus(itemId: String) {
        val bound = view
        if (bound != null) bound.focus(itemId) else pendingFocusId = itemId
    }

    fun appendClosedPage(items: List<SozvConversationItem>, hasMore: Boolean) {
        val known = closedItems.map { it.id }.toHashSet()
        closedItems = closedItems + items.filter { known.add(it.id) }
        closedFetched += items.size
        closedHasMore = hasMore
        closedLoadedOnce = true
        closedError = null
    }

    fun resetClosedPages() {
        closedItems = emptyList()
        closedFetched = 0
        closedHasMore = true
        closedLoadedOnce = false
        closedLoading = false
        closedRequested = false
        closedError = null
    }
}
