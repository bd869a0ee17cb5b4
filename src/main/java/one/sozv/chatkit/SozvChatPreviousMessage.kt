package one.sozv.chatkit

/**
 * A message of the chat that came before this one (see [SozvChatArgs.previousChatId]), shown read
 * only above the new conversation.
 */
data class SozvChatPreviousMessage @JvmOverloads constructor(
    val text: String,
    val isOwn: Boolean = false,
)
