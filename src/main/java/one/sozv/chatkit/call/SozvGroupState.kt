/*
 * Turns the server's group JSON into an immutable state value that SozvGroupSession.apply stores.
 * from returns null when the JSON or its participants array is missing, which tells callers to
 * keep their current state. A missing room token becomes an empty string, limit defaults to 4, and
 * active defaults to false.
 */
package one.sozv.chatkit.call

import org.json.JSONObject

data class SozvGroupState(
    val roomToken: String,
    val orderId: String?,
    val limit: Int,
    val active: Boolean,
    val organizer: String?,
    val participants: List<SozvGroupParticipant>,
    val transfer: SozvGroupTransfer?,
) {
    /**
     * Returns null when peer is null or not present; if several entries share a peer, the first
     * one wins.
     */
    fun participant(peer: String?): SozvGroupParticipant? = peer?.let { id -> participants.find { it.peer == id } }

    companion object {
        fun from(json: JSONObject?): SozvGroupState? {
            // A missing participants array rejects the whole object, even when every other field
            // is present.
            val arr = json?.optJSONArray("participants") ?: return null
            return SozvGroupState(
                roomToken = SozvGroupProtocol.text(json, "room_token").orEmpty(),
                orderId = SozvGroupProtocol.text(json, "order_id"),
                limit = json.optInt("limit", 4),
                active = json.optBoolean("active", false),
                organizer = SozvGroupProtocol.text(json, "organizer"),
                participants = (0 until arr.length()).mapNotNull { SozvGroupParticipant.from(arr.optJSONObject(it)) },
                transfer = SozvGroupTransfer.from(json.optJSONObject("transfer")),
            )
        }
    }
}
