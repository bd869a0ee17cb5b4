package one.sozv.chatkit

/**
 * What an agent chat does once it opens: sends a text ([SEND], for example a tapped suggestion,
 * together with the suggestion's [action]) or starts the voice session ([VOICE]). The chat screen
 * takes it once through [NativeDirectChatScreenStore.consumeInitialAction].
 */
data class SozvChatInitialAction(
    val kind: String,
    val text: String? = null,
    val suggestionId: String? = null,
    val action: SozvChatAgentAction? = null,
) {
    companion object {
        const val SEND = "send"
        const val VOICE = "voice"

        @JvmStatic
        fun send(text: String): SozvChatInitialAction = SozvChatInitialAction(SEND, text.trim())

        @JvmStatic
        fun suggestion(suggestion: SozvChatAgentSuggestion): SozvChatInitialAction =
            SozvChatInitialAction(SEND, suggestion.title, suggestion.id, suggestion.action)

        @JvmStatic
        fun voice(): SozvChatInitialAction = SozvChatInitialAction(VOICE)
    }
}
