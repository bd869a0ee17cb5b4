/*
 * Stateless helpers for the tenant room events. Builders chain JSONObject.put on a shared base, so
 * each layer only adds its own fields: joinPayload and agentPayload extend room(), and
 * agentStartPayload and attachPayload extend agentPayload. Parsers read loosely shaped server JSON
 * through text() and return null or a fallback instead of throwing. The status and reason mappers
 * lowercase free-form strings under Locale.ROOT and fold them into fixed enums.
 */
package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Payloads and replies of the tenant room events (`external_*`, `agent_*`) spoken by
 * [SozvTenantRoomSignaling]. Every payload names the room by `roomToken`; those that act for the
 * participant also carry `participantToken`.
 */
internal object SozvTenantProtocol {

    /**
     * Reads a field as text. Strings are trimmed and blank ones become null, numbers and booleans
     * are stringified (7 gives "7", true gives "true"), and objects or arrays give null. Unlike
     * SozvGroupProtocol.text, a blank string yields null here, not "".
     */
    fun text(payload: JSONObject?, key: String): String? {
        if (payload == null || !payload.has(key) || payload.isNull(key)) return null
        return when (val value = payload.opt(key)) {
            is String -> value.trim().takeIf { it.isNotEmpty() }
            is Number, is Boolean -> value.toString()
            else -> null
        }
    }

    private fun room(args: SozvTenantCallArgs): JSONObject = JSONObject()
        .put("roomToken", args.roomToken)
        .put("participantToken", args.participantToken)

    /**
     * transferId is put only when set, so a join without a transfer leaves the key out.
     */
    fun joinPayload(args: SozvTenantCallArgs): JSONObject = room(args)
        .put("role", args.role)
        .put("isVideo", args.isVideo)
        .put("runtime", "android-native")
        .apply { args.transferId?.let { put("transferId", it) } }

    /**
     * Without an agent the payload carries only the two room tokens.
     */
    fun agentPayload(args: SozvTenantCallArgs): JSONObject = room(args)
        .apply { args.agent?.let { put("agentId", it.id) } }

    fun agentStartPayload(args: SozvTenantCallArgs, agentUi: String?, offer: SozvSessionDescription?): JSONObject =
        agentPayload(args)
            .put("isVideo", args.isVideo)
            .apply {
                args.locale?.let { put("locale", it) }
                agentUi?.let { put("ui", it) }
                // The early offer is nested as {type, sdp} under sdp, the first shape
                // parseDescription looks for.
                offer?.let { put("sdp", descriptionJson(it)) }
            }

    fun attachPayload(args: SozvTenantCallArgs, context: JSONObject?): JSONObject =
        agentPayload(args).apply { context?.let { put("context", it) } }

    /** The error of an `agent_call_start` acknowledgement; no reply counts as an empty one. */
    fun agentCallError(reply: JSONObject?): String? {
        if (reply == null) return null
        text(reply, "error")?.let { return it }
        // success is checked only when the key is present. An error text wins first; {"success":
        // false} without one gives agent_call_failed, and {} gives null.
        if (reply.has("success") && !reply.optBoolean("success", true)) return "agent_call_failed"
        return null
    }

    /** True when the start acknowledgement already joined the call with the early offer. */
    fun joinAccepted(reply: JSONObject?): Boolean =
        reply != null && (reply.optBoolean("joinAccepted", false) || reply.optBoolean("join_accepted", false))

    fun finishPayload(reason: String): JSONObject = JSONObject().put("reason", reason)

    /** A hangup or decline by the local user, as opposed to losing the peer or the connection. */
    fun isUserHangup(reason: String): Boolean = reason == "local-end" || reason == "local-reject"

    fun descriptionPayload(roomToken: String, description: SozvSessionDescription): JSONObject =
        JSONObject().put("roomToken", roomToken).put("sdp", descriptionJson(description))

    private fun descriptionJson(description: SozvSessionDescription): JSONObject =
        JSONObject().put("type", description.type.wire).put("sdp", description.sdp)

    /** `sdp` as an object {type, sdp} or as the bare SDP text. */
    fun parseDescription(payload: JSONObject?, type: SozvSessionDescription.Type): SozvSessionDescription? {
        payload ?: return null
        // Tries sdp.sdp, then description.sdp, then a bare sdp string; an object under sdp yields
        // null from text(), so the chain moves on. The type is taken from the caller, never from
        // the payload.
        val sdp = payload.optJSONObject("sdp")?.let { text(it, "sdp") }
            ?: payload.optJSONObject("description")?.let { text(it, "sdp") }
            ?: text(payload, "sdp")
            ?: return null
        return SozvSessionDescription(type, sdp)
    }

    fun icePayload(roomToken: String, candidate: SozvIceCandidate): JSONObject = JSONObject()
        .put("roomToken", roomToken)
        .put(
            "candidate",
            JSONObject()
                .put("candidate", candidate.candidate)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex),
        )

    fun parseCandidate(payload: JSONObject?): SozvIceCandidate? {
        // The candidate may be nested under candidate or be the payload itself.
        val json = payload?.optJSONObject("candidate") ?: payload ?: return null
        val candidate = text(json, "candidate") ?: return null
        // A non-blank candidate line is required; a missing sdpMLineIndex becomes 0 and a missing
        // sdpMid stays null.
        return SozvIceCandidate(candidate, text(json, "sdpMid"), json.optInt("sdpMLineIndex", 0))
    }

    /**
     * Trailing slashes are trimmed first, so a base with or without them gives exactly one slash
     * before api.
     */
    fun iceUrl(apiBaseUrl: String): String = apiBaseUrl.trim().trimEnd('/') + "/api/v1/ice-servers"

    /** `iceServers` entries with `urls` as a string or an array. */
    fun parseIceServers(json: JSONObject): List<SozvIceServer> {
        // Both camelCase and snake_case keys are read; camelCase wins when both exist.
        val array: JSONArray = json.optJSONArray("iceServers") ?: json.optJSONArray("ice_servers") ?: return emptyList()
        val result = mutableListOf<SozvIceServer>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val urls = mutableListOf<String>()
            // urls wins over url. Values of any other type add nothing, and blank entries are
            // dropped.
            when (val raw = o.opt("urls") ?: o.opt("url")) {
                is JSONArray -> for (j in 0 until raw.length()) raw.optString(j).trim().takeIf { it.isNotEmpty() }?.let(urls::add)
                is String -> raw.trim().takeIf { it.isNotEmpty() }?.let(urls::add)
            }
            // Servers left without any URL are skipped instead of failing the whole list.
            if (urls.isEmpty()) continue
            result += SozvIceServer(urls, text(o, "username"), text(o, "credential"))
        }
        return result
    }

    fun microphoneAvailable(state: SozvLocalMediaState): Boolean = state.micAvailable

    fun mediaStatePayload(roomToken: String, microphone: Boolean): JSONObject =
        JSONObject().put("roomToken", roomToken).put("microphone", microphone)

    fun peerMicrophone(payload: JSONObject?): Boolean? {
        payload ?: return null
        for (key in listOf("microphone", "mic")) {
            // The first present, non-null key of microphone and mic decides. Text other than
            // "true" or "false" falls back to true.
            if (payload.has(key) && !payload.isNull(key)) return payload.optBoolean(key, true)
        }
        return null
    }

    fun mediaStateLogLine(micAvailable: Boolean, videoAvailable: Boolean, muted: Boolean): String =
        "media state mic=${if (micAvailable) "available" else "unavailable"} video=$videoAvailable muted=$muted"

    /** Whether the local side sends the offer once the peer is ready; by default the caller does. */
    fun shouldOffer(payload: JSONObject?, args: SozvTenantCallArgs): Boolean {
        // An explicit shouldOffer wins, falling back to isCaller when it cannot be read as a
        // boolean. Otherwise an offerer equal to args.role gives true, and any other offerer gives
        // false even for the caller.
        if (payload != null && payload.has("shouldOffer")) return payload.optBoolean("shouldOffer", args.isCaller)
        text(payload, "offerer")?.let { return it == args.role }
        return args.isCaller
    }

    /** A live room status, or null for one that ends the call. */
    fun roomStatus(raw: String?): SozvCallStatus? = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "waiting", "waiting_peer", "created", "pending", "ringing", "calling" -> SozvCallStatus.WAITING_PEER
        "accepted", "answered", "active", "connected", "in_progress" -> SozvCallStatus.ACCEPTED
        "reconnecting" -> SozvCallStatus.RECONNECTING
        else -> null
    }

    /**
     * Unknown reasons, including local-end and local-reject, map to ENDED. Only missed, no_answer
     * and timeout give MISSED, which SozvTenantCall.onRuntimeEnded needs before it shows the
     * no-answer screen.
     */
    fun endReason(reason: String): SozvCallEndReason = when (reason.trim().lowercase(Locale.ROOT)) {
        "busy" -> SozvCallEndReason.BUSY
        "rejected", "declined", "decline" -> SozvCallEndReason.REJECTED
        "missed", "no_answer", "timeout" -> SozvCallEndReason.MISSED
        "removed", "kicked" -> SozvCallEndReason.REMOVED
        "full" -> SozvCallEndReason.FULL
        "forbidden" -> SozvCallEndReason.FORBIDDEN
        else -> SozvCallEndReason.ENDED
    }

    /** Errors after which the room cannot be used any more. */
    fun isFatalError(code: String): Boolean = code in FATAL

    /**
     * Codes are matched exactly, with no trimming or lowercasing.
     */
    private val FATAL = setOf(
        "room_not_found", "room_closed", "room_ended", "room_expired",
        "invalid_token", "invalid_participant", "participant_not_found", "forbidden",
        "session_invalid", "session_required", "session_user_mismatch",
    )
}
