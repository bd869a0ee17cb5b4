package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONObject

/**
 * The direct chat of a room during an agent call: `direct_chat_join` asks for it, and
 * `direct_chat_history` brings its recent messages ({messages: [...]}).
 */
internal object SozvAgentCallHistory {
    const val LIMIT = 50

    fun joinPayload(args: SozvTenantCallArgs): JSONObject = JSONObject()
        .put("roomToken", args.roomToken)
        .put("participantToken", args.participantToken)
        .put("limit", LIMIT)

    /** The message objects of a history payload, oldest first as sent. */
    fun messages(payload: JSONObject?): List<JSONObject> {
        val array: JSONArray = payload?.optJSONArray("messages") ?: payload?.optJSONArray("items") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}
