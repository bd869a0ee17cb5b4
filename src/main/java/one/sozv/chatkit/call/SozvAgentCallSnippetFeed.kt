/*
 * Turns incoming chat message payloads into one-time `agent_snippet` call actions. `agentSnippet`
 * unwraps the payload and keeps only undeleted agent messages whose metadata holds a snippet that
 * `SozvSnippet.parse` accepts. `event` then fingerprints the snippet and pin state, and compares
 * the result under `lock` with the last fingerprint seen for that message id. Only a new or
 * changed fingerprint produces a payload. Fingerprints live in a bounded map shared by every call
 * to `event`, so concurrent deliveries are checked against the same history.
 */
package one.sozv.chatkit.call

import one.sozv.chatkit.SozvSnippet
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Normalizes agent-authored `metadata.snippet` deliveries for a native call.
 *
 * Publishes the initial arrival and every non-deleted edit/pin-only update once, keyed
 * by the stable message id plus a canonical content and pin fingerprint.
 */
class SozvAgentCallSnippetFeed(
    private val agentId: String,
    private val roomToken: String
) {
    class Found(val id: String, val metadata: JSONObject, val snippet: JSONObject)

    private val lock = Any()
    /**
     * Insertion-ordered map. Removing before re-putting moves a changed id to the end, so eviction
     * drops the id that changed least recently.
     */
    private val fingerprints = LinkedHashMap<String, String>()

    /**
     * Returns `agent_snippet` action payload for a newly rendered or changed authored
     * snippet, or null for ordinary text, deleted content and already published rows.
     */
    fun event(payload: JSONObject?): JSONObject? {
        val found = agentSnippet(payload) ?: return null
        /**
         * Pin state is part of the fingerprint, so a pin-only update on an unchanged snippet still
         * counts as a change.
         */
        val fingerprint = fingerprint(found.snippet, found.metadata.opt("pinned"))
        val previous = synchronized(lock) {
            val current = fingerprints[found.id]
            // This is a non-local return from `event` out of the inline `synchronized` block, so a
            // repeated delivery yields null.
            if (current == fingerprint) return null
            fingerprints.remove(found.id)
            fingerprints[found.id] = fingerprint
            // At most 64 ids are kept, and the oldest is evicted first. An id delivered again
            // after eviction is treated as new, with `live` false.
            while (fingerprints.size > KEPT_MESSAGES) {
                fingerprints.remove(fingerprints.keys.first())
            }
            // The prior fingerprint is null for a first arrival, which sets `live` to false; any
            // earlier fingerprint sets it to true.
            current
        }
        val serverAgentId = found.metadata.optJSONObject("agent")
            ?.optString("id", "")
            ?.trim()
            ?.ifEmpty { null }
        return JSONObject()
            .put("action", ACTION)
            .put("agentId", serverAgentId ?: agentId)
            .put("messageId", found.id.toLongOrNull() ?: found.id)
            .put("snippetId", found.snippet.optString("id", "").trim().ifEmpty { null } ?: JSONObject.NULL)
            .put("snippet", found.snippet)
            .put("live", previous != null)
            .put("callActive", true)
            .put("roomToken", roomToken)
    }

    companion object {
        const val ACTION = "agent_snippet"
        private const val KEPT_MESSAGES = 64

        fun agentSnippet(rawPayload: JSONObject?): Found? {
            // Accepts either a wrapper `{"message":{...}}` or the bare message object.
            val payload = rawPayload?.optJSONObject("message") ?: rawPayload ?: return null
            // An explicit JSON null id stringifies to "null", so it is rejected like a missing id.
            val messageId = payload.opt("id")?.toString()?.trim()?.ifEmpty { null }
                ?.takeUnless { it == "null" } ?: return null
            val metadata = objectOf(payload.opt("metadata")) ?: return null
            val kind = metadata.optString("kind", "").trim().lowercase(Locale.ROOT)
            if (kind != "snippet" && kind != "agent_message") return null
            val role = payload.optString("role", "").trim().lowercase(Locale.ROOT)
            // Only role "agent" passes, or an empty role when metadata carries an `agent` object;
            // role "user" returns null.
            if (role != "agent" && (role.isNotEmpty() || metadata.optJSONObject("agent") == null)) {
                return null
            }
            if (payload.optBoolean("is_deleted", false)) return null
            // A `deleted_at` key that is present and not JSON null marks the message deleted.
            if (!payload.isNull("deleted_at") && payload.has("deleted_at")) return null
            val snippet = objectOf(metadata.opt("snippet")) ?: return null
            if (SozvSnippet.parse(snippet) == null) return null
            return Found(messageId, metadata, snippet)
        }

        /**
         * Metadata and snippet may arrive as nested objects or as JSON-encoded strings. A
         * malformed string becomes null.
         */
        private fun objectOf(value: Any?): JSONObject? = when (value) {
            is JSONObject -> value
            is String -> runCatching { JSONObject(value) }.getOrNull()
            else -> null
        }

        private fun fingerprint(snippet: JSONObject, pinned: Any?): String {
            val canonical = StringBuilder().also { appendCanonical(snippet, it) }
            // With pinned true the result ends in "|true", and with pinned absent it ends in "|".
            return "$canonical|${pinned?.toString().orEmpty()}"
        }

        private fun appendCanonical(value: Any?, out: StringBuilder) {
            when (value) {
                is JSONObject -> {
                    out.append('{')
                    // Sorting keys keeps the fingerprint stable when the same fields arrive in a
                    // different order.
                    value.keys().asSequence().map { it.toString() }.sorted().forEachIndexed { i, key ->
                        if (i > 0) out.append(',')
                        out.append(JSONObject.quote(key)).append(':')
                        appendCanonical(value.opt(key), out)
                    }
                    out.append('}')
                }
                is JSONArray -> {
                    out.append('[')
                    for (i in 0 until value.length()) {
                        if (i > 0) out.append(',')
                        appendCanonical(value.opt(i), out)
                    }
                    out.append(']')
                }
                is String -> out.append(JSONObject.quote(value))
                null, JSONObject.NULL -> out.append("null")
                else -> out.append(value.toString())
            }
        }
    }
}
