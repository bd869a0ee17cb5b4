package one.sozv.chatkit

import org.json.JSONObject

/**
 * A snippet the agent rendered into its call or chat (the `agent_snippet` payload of
 * [one.sozv.chatkit.call.SozvAgentCallSnippetFeed]); [live] marks an update of one shown before.
 */
data class SozvAgentSnippetEvent(
    val agentId: String?,
    val messageId: String,
    val snippet: SozvSnippet,
    val live: Boolean,
) {
    companion object {
        @JvmStatic
        fun fromJson(payload: JSONObject?): SozvAgentSnippetEvent? {
            payload ?: return null
            val snippet = SozvSnippet.parse(payload.optJSONObject("snippet")) ?: return null
            val messageId = payload.text("messageId") ?: return null
            return SozvAgentSnippetEvent(payload.text("agentId"), messageId, snippet, payload.optBoolean("live", false))
        }
    }
}
