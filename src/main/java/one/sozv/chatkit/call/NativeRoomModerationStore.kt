package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONObject

/**
 * Room moderation per call, as the signaling last reported it: who the organizer muted and who
 * raised a hand. [apply] lays it over a call screen snapshot.
 */
object NativeRoomModerationStore {
    data class Snapshot(
        val mutedPeerIds: Set<String>,
        val mutedUserIds: Set<Long>,
        val raisedHandPeerIds: Set<String>,
        val raisedHandUserIds: Set<Long>,
        val isSelfMuted: Boolean,
        val isSelfHandRaised: Boolean,
    ) {
        fun isMuted(peerId: String, userId: Long?): Boolean =
            peerId in mutedPeerIds || (userId != null && userId in mutedUserIds)

        fun isHandRaised(peerId: String, userId: Long?): Boolean =
            peerId in raisedHandPeerIds || (userId != null && userId in raisedHandUserIds)
    }

    private val lock = Any()
    private val byCall = HashMap<String, Snapshot>()

    fun snapshot(callId: String): Snapshot? = synchronized(lock) { byCall[callId] }

    fun clear(callId: String) {
        synchronized(lock) { byCall.remove(callId) }
    }

    /**
     * Stores the state from a `room_moderation_state` payload. Muted and raised-hand entries are
     * read from `participants` rows (`muted`, `handRaised`) and from id lists; ids may be peer ids
     * or user ids. Returns the stored state, or null when the JSON does not parse.
     */
    fun update(callId: String, json: String, localPeerId: String?, localUserId: Long?): Snapshot? {
        val payload = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val state = payload.optJSONObject("state") ?: payload
        val mutedPeers = LinkedHashSet<String>()
        val mutedUsers = LinkedHashSet<Long>()
        val handPeers = LinkedHashSet<String>()
        val handUsers = LinkedHashSet<Long>()
        state.optJSONArray("participants")?.let { rows ->
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                val peerId = row.optString("peerId").trim().takeIf { it.isNotEmpty() && it != "null" }
                val userId = (row.optString("userId").ifBlank { row.optString("user_id") }).trim().toLongOrNull()?.takeIf { it > 0L }
                if (row.optBoolean("muted", false) || row.optBoolean("isMuted", false)) {
                    peerId?.let(mutedPeers::add); userId?.let(mutedUsers::add)
                }
                if (row.optBoolean("handRaised", false) || row.optBoolean("hand_raised", false)) {
                    peerId?.let(handPeers::add); userId?.let(handUsers::add)
                }
            }
        }
        readIds(state, mutedPeers, mutedUsers, "muted", "mutedPeerIds", "muted_peer_ids", "mutedUserIds", "muted_user_ids")
        readIds(state, handPeers, handUsers, "raisedHands", "raised_hands", "hands", "handRaisedUserIds")
        val selfUser = localUserId?.takeIf { it > 0L }
        val selfPeer = localPeerId?.takeIf { it.isNotEmpty() }
        val snapshot = Snapshot(
            mutedPeerIds = mutedPeers,
            mutedUserIds = mutedUsers,
            raisedHandPeerIds = handPeers,
            raisedHandUserIds = handUsers,
            isSelfMuted = (selfPeer != null && selfPeer in mutedPeers) || (selfUser != null && selfUser in mutedUsers),
            isSelfHandRaised = (selfPeer != null && selfPeer in handPeers) || (selfUser != null && selfUser in handUsers),
        )
        synchronized(lock) { byCall[callId] = snapshot }
        return snapshot
    }

    /** The snapshot with the moderation of its call applied; unchanged without any. */
    fun apply(snapshot: NativeCallScreenSnapshot): NativeCallScreenSnapshot {
        val moderation = snapshot(snapshot.callId) ?: return snapshot
        return snapshot.copy(
            // An organizer's mute keeps this side muted.
            isMuted = snapshot.isMuted || moderation.isSelfMuted,
            participantSummaries = snapshot.participantSummaries.map {
                it.copy(
                    isMuted = moderation.isMuted(it.peerId, it.userId),
                    isHandRaised = moderation.isHandRaised(it.peerId, it.userId),
                )
            },
        )
    }

    private fun readIds(state: JSONObject, peers: MutableSet<String>, users: MutableSet<Long>, vararg keys: String) {
        for (key in keys) {
            val array: JSONArray = state.optJSONArray(key) ?: continue
            for (i in 0 until array.length()) {
                val item = array.opt(i)
                val obj = item as? JSONObject
                if (obj != null) {
                    obj.optString("peerId").trim().takeIf { it.isNotEmpty() && it != "null" }?.let(peers::add)
                    obj.optString("userId").trim().toLongOrNull()?.takeIf { it > 0L }?.let(users::add)
                    continue
                }
                val text = item?.toString()?.trim().orEmpty()
                if (text.isEmpty() || text == "null") continue
                // Numbers are user ids; anything else is a peer id.
                text.toLongOrNull()?.let { users.add(it) } ?: peers.add(text)
            }
        }
    }
}
