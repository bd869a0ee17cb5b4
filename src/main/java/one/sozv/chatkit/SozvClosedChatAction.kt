package one.sozv.chatkit

/** What a closed chat still offers. Every action is offered unless the host narrows the list. */
object SozvClosedChatAction {
    const val RATE = "rate"
    const val COMPLAIN = "complain"
    const val NEW_CHAT = "new_chat"

    /** Canonical display order. */
    @JvmField
    val ALL: List<String> = listOf(RATE, COMPLAIN, NEW_CHAT)
}
