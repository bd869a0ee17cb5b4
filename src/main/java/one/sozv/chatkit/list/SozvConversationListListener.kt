package one.sozv.chatkit.list

/** Callbacks da lista para o host; só [onSelect] é obrigatório. */
interface SozvConversationListListener {
    /** Uma conversa foi tocada (ou encontrada por um foco pendente). */
    fun onSelect(item: SozvConversationItem)

    /** Um botão da linha de suporte foi tocado. */
    fun onSupport(action: SozvSupportAction) {}

    /** O pill "entrar na chamada" de uma conversa foi tocado. */
    fun onJoinCall(item: SozvConversationItem) {}

    /** A lista ficou visível. */
    fun onAppear() {}
}
