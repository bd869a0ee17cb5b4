/*
 * Turns one JSON entry of the transfers map into an immutable transfer record, rejecting entries
 * that lack either endpoint and filling defaults for the other fields.
 */
package one.sozv.chatkit.call

import org.json.JSONObject

/** One held transfer in the `transfers` map. */
data class SozvGroupTransfer(
    val id: Int,
    val mode: String,
    val from: String,
    val to: String,
    val status: String,
    val held: List<String>,
) {
    companion object {
        fun from(json: JSONObject?): SozvGroupTransfer? {
            if (json == null) return null
            // An entry without a readable "from" or "to" yields null instead of a record with
            // missing parties.
            val from = SozvGroupProtocol.text(json, "from") ?: return null
            val to = SozvGroupProtocol.text(json, "to") ?: return null
            // Absent fields fall back to id 0, mode "consult" and status "ringing".
            return SozvGroupTransfer(
                id = json.optInt("id", 0),
                mode = SozvGroupProtocol.text(json, "mode") ?: "consult",
                from = from,
                to = to,
                status = SozvGroupProtocol.text(json, "status") ?: "ringing",
                held = SozvGroupProtocol.strings(json.optJSONArray("held")),
            )
        }
    }
}
