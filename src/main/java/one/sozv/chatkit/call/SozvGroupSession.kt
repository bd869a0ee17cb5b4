/*
 * Keeps the client-side view of one group call and sends moderation actions through the injected
 * emitWithAck function, whose acknowledgement may carry the authoritative group state. Successful
 * replies go through apply, which stores the state, mirrors a snapshot to the host app's observer
 * and then notifies listeners on the main thread. Permission, hold and badge properties are
 * recomputed on every read from SozvGroupPlan, using the current state, me and seatKind. Failures
 * become a localized notice. Directory lookups use a host-provided directory when one exists and
 * otherwise ask the server, and a timeout makes sure the callback still arrives.
 */
package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * emitWithAck returns false when the event could not be sent, and its ack may receive a null
 * response.
 */
class SozvGroupSession internal constructor(
    val callId: String,
    val roomToken: String,
    val role: String,
    val locale: String?,
    val accentColor: Int,
    private val emitWithAck: (event: String, data: JSONObject, ack: (JSONObject?) -> Unit) -> Boolean,
) {
    /** Last confirmed group state; observe changes through [addListener]. */
    @Volatile
    var state: SozvGroupState? = null
        private set

    @Volatile
    var invite: SozvGroupInvite? = null
        internal set

    @Volatile
    var notice: String? = null

    @Volatile
    var desk: SozvDeskTransferSession? = null
        internal set

    @Volatile
    var seatKind: String? = null
        internal set

    /**
     * A guest has no participant id until one is set internally, so every SozvGroupPlan check that
     * is passed me sees null for a guest until then.
     */
    @Volatile
    var me: String? = if (role == "guest") null else role
        internal set

    val linkStates: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** True when a transfer is possible here or through a desk that has targets. */
    val canTransferAnywhere: Boolean get() = canTransfer || desk?.hasTargets == true

    /** Observe changes; the callback arrives on the MAIN thread. */
    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /**
     * Each call posts one runnable to the main looper; runCatching around each listener keeps one
     * that throws from stopping the others.
     */
    internal fun changed() {
        main.post { listeners.forEach { runCatching { it() } } }
    }

    internal fun apply(next: SozvGroupState) {
        // The state is written before the snapshot and changed(), so observers and listeners that
        // read this session see the new state.
        state = next
        // Mirror the confirmed state to the host app's observer on the main thread; failures are swallowed.
        SozvTenantCall.onGroupStateChanged?.let { cb ->
            val snapshot = SozvGroupStateSnapshot(
                roomToken = roomToken,
                active = next.active,
                orderId = next.orderId,
                me = me,
                participants = next.participants.map {
                    SozvGroupStateSnapshot.Participant(
                        peer = it.peer,
                        externalUserId = it.externalUserId,
                        displayName = it.displayName,
                        kind = it.kind,
                        status = it.status,
                        organizer = it.organizer,
                        hold = it.hold,
                    )
                },
                consult = next.transfer?.mode == "consult",
            )
            main.post { runCatching { cb(snapshot) } }
        }
        changed()
    }

    val isSelfHeld: Boolean get() = SozvGroupPlan.isHeld(state, me)

    val keepsCall: Boolean get() = SozvGroupPlan.keepsCall(state, me)

    val badge: SozvGroupBadge? get() = SozvGroupPlan.badge(state, me, seatKind, locale)

    val canModerate: Boolean get() = SozvGroupPlan.canModerate(state, me, seatKind)

    val canTransfer: Boolean get() = SozvGroupPlan.canTransfer(state, me, seatKind)

    val canAdd: Boolean get() = SozvGroupPlan.canAdd(state, me, seatKind)

    /** The current transfer when it is a consult transfer. */
    val consult: SozvGroupTransfer? get() = state?.transfer?.takeIf { it.mode == "consult" }

    /** True when *I* started the consult. */
    val drivesConsult: Boolean get() {
        // The null check matters because a missing consult and a null me would otherwise compare
        // equal and report true.
        val from = consult?.from
        return from != null && from == me
    }

    // - Server-authoritative actions

    /** Sends a group action; on success applies the returned group state, on failure stores a localized notice.
     *  [done] receives the error text (or null) on the MAIN thread. */
    fun perform(
        action: String,
        fields: JSONObject = JSONObject(),
        done: ((String?) -> Unit)? = null,
    ) {
        // The ack yields an error code: null when the response has success=true, otherwise the
        // server's "error" text, or "timeout" when the response is null or has no error text.
        val sent = emitWithAck("external_group_action", SozvGroupProtocol.actionPayload(action, fields)) { resp ->
            val error = if (resp != null && resp.optBoolean("success", false)) {
                null
            } else {
                SozvGroupProtocol.text(resp, "error") ?: "timeout"
            }
            if (error == null) {
                // The state is replaced only when the reply has a "group" object with a
                // participants array; otherwise the current state stays as it was.
                SozvGroupState.from(resp?.optJSONObject("group"))?.let { apply(it) }
            }
            val message = error?.let { SozvGroupText.error(it, locale) }
            if (message != null) {
                notice = message
                changed()
            }
            // done is always posted, with null on success; a notice from an earlier failure is not
            // cleared by a later success.
            main.post { done?.invoke(message) }
        }
        // When nothing was sent, the localized timeout text is stored and reported at once,
        // without waiting for an ack.
        if (!sent) {
            val fallback = SozvGroupText.error("timeout", locale)
            notice = fallback
            changed()
            main.post { done?.invoke(fallback) }
        }
    }

    fun invite(item: SozvGroupDirectoryItem, done: (String?) -> Unit) {
        // The order id falls back to the pending invite's, so an invitation can still be sent
        // before any group state has been confirmed.
        perform("invite", JSONObject().put("target", SozvGroupProtocol.target(item, state?.orderId ?: invite?.orderId)), done)
    }

    fun transfer(item: SozvGroupDirectoryItem, consult: Boolean, done: (String?) -> Unit) {
        val payload = JSONObject()
            .put("target", SozvGroupProtocol.target(item, state?.orderId ?: invite?.orderId))
            .put("mode", if (consult) "consult" else "blind")
        perform("transfer", payload, done)
    }

    fun completeTransfer() {
        // Without a consult transfer, nothing is sent and no callback runs.
        consult?.let { perform("transfer_complete", JSONObject().put("transfer_id", it.id)) }
    }

    fun cancelTransfer() {
        consult?.let { perform("transfer_cancel", JSONObject().put("transfer_id", it.id)) }
    }

    fun remove(peer: String) = perform("remove", JSONObject().put("participant", peer))

    fun hold(peer: String, on: Boolean) =
        perform(if (on) "hold" else "unhold", JSONObject().put("participant", peer))

    /** Releases everyone held if anyone is held, otherwise holds everyone else on the line. */
    fun toggleHoldAll() {
        val others = SozvGroupPlan.othersInCall(state, me)
        // Example: with A held and B not held, shouldHold is false, so only A gets unhold; with
        // nobody held, shouldHold is true and everyone else is held.
        val shouldHold = !(others.any { it.hold })
        for (peer in others.filter { it.hold != shouldHold }) hold(peer.peer, shouldHold)
    }

    /** Ends the call for everyone. */
    fun endForAll() = perform("end_for_all")

    // - Named directory (host-first)

    /** Host directory first, server directory otherwise; callback on the MAIN thread, at most once;
     *  a 4s timeout delivers an empty result. */
    fun directory(query: String, mode: SozvGroupDirectoryMode, callback: (List<SozvGroupDirectorySection>) -> Unit) {
        // The host callback, the server ack, a host exception and the timeout all go through
        // finish, and only the first of them reaches callback.
        val once = AtomicBoolean(false)
        val finish: (List<SozvGroupDirectorySection>) -> Unit = { sections ->
            if (once.compareAndSet(false, true)) main.post { callback(SozvGroupProtocol.normalized(sections)) }
        }
        // The let returns a non-null Result whenever a host directory exists, so the server path
        // runs only when groupDirectory is null.
        SozvTenantCall.groupDirectory?.let { host ->
            runCatching { host.directory(roomToken, query, mode, finish) }.onFailure { finish(emptyList()) }
        } ?: run {
            val payload = JSONObject()
                .put("query", query)
                .put("mode", mode.wire)
                .put("lang", SozvGroupText.langCode(locale))
            val sent = emitWithAck("external_group_action", SozvGroupProtocol.actionPayload("directory", payload)) { resp ->
                finish(
                    if (resp != null && resp.optBoolean("success", false)) {
                        SozvGroupProtocol.sections(resp.optJSONArray("sections"))
                    } else {
                        emptyList()
                    },
                )
            }
            if (!sent) finish(emptyList())
        }
        // This timeout is posted every time; once the result has already been delivered, the once
        // flag turns it into a no-op.
        main.postDelayed({ finish(emptyList()) }, 4000)
    }
}
