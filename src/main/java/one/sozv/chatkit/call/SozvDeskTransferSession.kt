package one.sozv.chatkit.call

import org.json.JSONArray
import org.json.JSONObject

/**
 * Transfer of an answered call to another device of the same person (a desk seat). Targets are
 * asked from the server once the room is joined; a started transfer rings there until it is
 * taken, declined or cancelled.
 */
class SozvDeskTransferSession internal constructor(
    val roomToken: String,
    val locale: String?,
    private val emitWithAck: (event: String, data: JSONObject, ack: (JSONObject?) -> Unit) -> Boolean,
    private val onChanged: () -> Unit,
    private val notice: (String) -> Unit,
) {
    /** A device the call can move to. */
    data class Target(val id: String, val label: String)

    /** A transfer ringing on [targetLabel]. */
    data class Pending(val id: String?, val targetLabel: String)

    @Volatile
    var targets: List<Target> = emptyList()
        private set

    @Volatile
    var transfer: Pending? = null
        private set

    /** Where the call went, once it was taken on another device. */
    @Volatile
    var movedTo: String? = null
        private set

    val hasTargets: Boolean get() = targets.isNotEmpty()

    /** Asks the server for the devices the call can move to. */
    fun load() {
        emitWithAck(EVENT, payload("targets")) { reply ->
            targets = parseTargets(reply?.optJSONArray("targets"))
            onChanged()
        }
    }

    fun start(target: Target) {
        val sent = emitWithAck(EVENT, payload("start").put("target", target.id)) { reply ->
            if (reply == null || !reply.optBoolean("success", false)) {
                notice(SozvGroupText.error(SozvGroupProtocol.text(reply, "error") ?: "timeout", locale))
                return@emitWithAck
            }
            transfer = Pending(SozvGroupProtocol.text(reply, "transfer_id"), target.label)
            onChanged()
        }
        if (!sent) notice(SozvGroupText.error("timeout", locale))
    }

    fun cancel() {
        val pending = transfer ?: return
        val data = payload("cancel")
        pending.id?.let { data.put("transfer_id", it) }
        emitWithAck(EVENT, data) { }
        transfer = null
        onChanged()
    }

    /** `external_desk_transfer_state`: the transfer rings, or it is over (declined, no answer). */
    internal fun onState(payload: JSONObject?) {
        val status = SozvGroupProtocol.text(payload, "status")
        transfer = if (status == "ringing") {
            val label = SozvGroupProtocol.text(payload, "target_label") ?: transfer?.targetLabel ?: ""
            Pending(SozvGroupProtocol.text(payload, "transfer_id") ?: transfer?.id, label)
        } else {
            if (transfer != null && (status == "declined" || status == "no_answer" || status == "failed")) {
                notice(SozvGroupText.error(status, locale))
            }
            null
        }
        onChanged()
    }

    /** `external_call_transferred`: the call was taken on another device. */
    internal fun onTransferred(payload: JSONObject?) {
        movedTo = SozvGroupProtocol.text(payload, "to_label") ?: SozvGroupProtocol.text(payload, "to") ?: transfer?.targetLabel
        transfer = null
        onChanged()
    }

    private fun payload(action: String): JSONObject = JSONObject().put("room_token", roomToken).put("action", action)

    private fun parseTargets(array: JSONArray?): List<Target> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i) ?: return@mapNotNull null
            val id = SozvGroupProtocol.text(item, "id") ?: return@mapNotNull null
            Target(id, SozvGroupProtocol.text(item, "label") ?: id)
        }
    }

    private companion object {
        const val EVENT = "external_desk_transfer"
    }
}
