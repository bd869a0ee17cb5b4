package one.sozv.chatkit.call

import org.json.JSONObject

/** The invitation a room was joined with: the order it belongs to and who invited. */
data class SozvGroupInvite(
    val orderId: String?,
    val fromName: String? = null,
    val kind: String? = null,
) {
    companion object {
        /** From the `invite` object of a join reply; null without one. */
        fun fromWebhook(json: JSONObject?): SozvGroupInvite? {
            if (json == null) return null
            return SozvGroupInvite(
                orderId = SozvGroupProtocol.text(json, "order_id"),
                fromName = SozvGroupProtocol.text(json, "from_name") ?: SozvGroupProtocol.text(json, "from"),
                kind = SozvGroupProtocol.text(json, "kind"),
            )
        }
    }
}
