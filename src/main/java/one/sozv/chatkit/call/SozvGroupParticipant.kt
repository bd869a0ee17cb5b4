/*
 * Turns one group-call participant JSON object into an immutable record; only the peer field is
 * required, and every other absent field gets a default, some of them derived from the peer
 * string.
 */
package one.sozv.chatkit.call

import org.json.JSONObject

data class SozvGroupParticipant(
    val id: Int,
    val peer: String,
    val role: String,
    val externalUserId: String,
    val displayName: String?,
    val kind: String?,
    val status: String,
    val organizer: Boolean,
    val transfer: Boolean,
    val transferMode: String?,
    val hold: Boolean,
    val endReason: String?,
) {
    /**
     * Falls back to externalUserId when displayName is null or blank, so a display name of "  "
     * shows the external id instead.
     */
    val name: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: externalUserId

    /**
     * Only "joined" and "invited" count as active; any other status string is inactive.
     */
    val isActive: Boolean
        get() = status == "joined" || status == "invited"

    companion object {
        fun from(json: JSONObject?): SozvGroupParticipant? {
            if (json == null) return null
            // When no peer text is found, the whole object is rejected with null.
            val peer = SozvGroupProtocol.text(json, "peer") ?: return null
            // Role defaults to "guest" for peers starting with "g" and otherwise to the peer
            // itself; status defaults to "joined", so a participant with no status parses as
            // active.
            return SozvGroupParticipant(
                id = json.optInt("id", 0),
                peer = peer,
                role = SozvGroupProtocol.text(json, "role") ?: if (peer.startsWith("g")) "guest" else peer,
                externalUserId = SozvGroupProtocol.text(json, "external_user_id") ?: peer,
                displayName = SozvGroupProtocol.text(json, "display_name"),
                kind = SozvGroupProtocol.text(json, "kind"),
                status = SozvGroupProtocol.text(json, "status") ?: "joined",
                organizer = json.optBoolean("organizer", false),
                transfer = json.optBoolean("transfer", false),
                transferMode = SozvGroupProtocol.text(json, "transfer_mode"),
                hold = json.optBoolean("hold", false),
                endReason = SozvGroupProtocol.text(json, "end_reason"),
            )
        }
    }
}
