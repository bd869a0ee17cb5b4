package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONObject

/** Wire format of the group-call events of a tenant room. */
object SozvGroupProtocol {
    /** Group events the room signaling hands to the group handling. */
    val INCOMING_EVENTS: Set<String> = setOf(
        "external_group_peers",
        "external_group_peer_gone",
        "external_group_state",
        "external_group_signal",
        "external_group_transfer_failed",
        "external_group_error",
    )

    /** A field as trimmed text ("" for blank, as a candidate's signal type); null when absent or JSON null. */
    fun text(json: JSONObject?, key: String): String? {
        if (json == null || !json.has(key) || json.isNull(key)) return null
        return json.optString(key).trim()
    }

    /** The non-blank strings of an array, trimmed. */
    fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            if (array.isNull(i)) null else array.optString(i).trim().takeIf { it.isNotEmpty() }
        }
    }

    /** Marks a room join as taking part in group calls. */
    fun addJoinFields(join: JSONObject, role: String) {
        join.put("group", true)
        join.put("group_role", role)
    }

    /**
     * A WebRTC signal to one group line: the fields of [body] (description or candidate) with the
     * target peer and the signal type ("offer", "answer", or "" for a candidate).
     */
    fun signalPayload(roomToken: String, to: String, type: String, body: JSONObject): JSONObject {
        val payload = JSONObject(body.toString())
        payload.put("room_token", roomToken)
        payload.put("to", to)
        payload.put("type", type)
        return payload
    }

    /** A group action with its fields. */
    fun actionPayload(action: String, fields: JSONObject): JSONObject {
        val payload = JSONObject(fields.toString())
        payload.put("action", action)
        return payload
    }

    /** Who to invite or transfer to. */
    fun target(item: SozvGroupDirectoryItem, orderId: String?): JSONObject {
        val target = JSONObject()
            .put("kind", item.kind)
            .put("id", item.id)
            .put("name", item.name)
        orderId?.let { target.put("order_id", it) }
        return target
    }

    /** Directory sections from a server reply: `[{title, items:[{kind, id, name, subtitle}]}]`. */
    fun sections(array: JSONArray?): List<SozvGroupDirectorySection> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val section = array.optJSONObject(i) ?: return@mapNotNull null
            val items = section.optJSONArray("items")
            SozvGroupDirectorySection(
                title = text(section, "title").orEmpty(),
                items = (0 until (items?.length() ?: 0)).mapNotNull { j ->
                    val item = items?.optJSONObject(j) ?: return@mapNotNull null
                    val id = text(item, "id") ?: return@mapNotNull null
                    SozvGroupDirectoryItem(
                        kind = text(item, "kind") ?: "person",
                        id = id,
                        name = text(item, "name") ?: id,
                        subtitle = text(item, "subtitle"),
                    )
                },
            )
        }
    }

    /** Drops empty sections and people listed twice (the first listing stays). */
    fun normalized(sections: List<SozvGroupDirectorySection>): List<SozvGroupDirectorySection> {
        val seen = HashSet<String>()
        return sections.mapNotNull { section ->
            val items = section.items.filter { seen.add(it.kind + ":" + it.id) }
            if (items.isEmpty()) null else section.copy(items = items)
        }
    }
}
