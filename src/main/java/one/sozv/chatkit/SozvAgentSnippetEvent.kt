package one.sozv.chatkit

/**
 * A snippet the agent rendered into its call or chat (the `agent_snippet` payload of
 * [one.sozv.chatkit.call.SozvAgentCallSnippetFeed]); [live] marks an update of one shown before.
 */
data class SozvAgentSnippetEvent(
    val agentId: String?,
    val messageId: String,
    val snippet: SozvSnippet,
    val live: Boolean,
)
