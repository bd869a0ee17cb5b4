package one.sozv.chatkit.list

/**
 * Uma página já carregada da lista de conversas: a linha de suporte, os itens
 * e, opcionalmente, o total de conversas encerradas.
 */
data class SozvConversationListSnapshot @JvmOverloads constructor(
    val support: SozvSupportRow?,
    val items: List<SozvConversationItem>,
    /** Total de conversas encerradas. Opcional. */
    val closedCount: Int? = null,
) {
    class Builder {
        private var support: SozvSupportRow? = null
        private var items: List<SozvConversationItem> = emptyList()
        private var closedCount: Int? = null

        fun support(value: SozvSupportRow?) = apply {
            support = value
        }

        fun items(value: List<SozvConversationItem>?) = apply {
            // toList() takes a copy, so later changes to a mutable source list do not reach the
            // snapshot. Null becomes an empty list.
            items = value?.toList() ?: emptyList()
        }

        /** Valores negativos resolvem para ausente. */
        fun closedCount(value: Int?) = apply {
            // 0 is kept as a real count, while -1 becomes null.
            closedCount = value?.takeIf { it >= 0 }
        }

        /**
         * These normalizations exist only in the builder. The constructor accepts any value as
         * given.
         */
        fun build() = SozvConversationListSnapshot(
            support = support,
            items = items,
            closedCount = closedCount,
        )
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }

    /** Builder pré-preenchido com os valores atuais. */
    fun newBuilder() = Builder().support(support).items(items).closedCount(closedCount)
}
