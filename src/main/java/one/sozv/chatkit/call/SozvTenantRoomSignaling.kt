/*
 * Runs call signalling for one tenant room over a transport built by a factory, and moves almost
 * every state change onto one executor through post, so most fields are only touched from that
 * thread. Transport callbacks post connect, disconnect and events; these reach handleConnected,
 * handleEvent and handleGroupEvent, which drive the listener given to connect. For agent calls,
 * handleConnected sends agent_call_start instead of joining. It may first wait up to
 * earlyOfferWaitMs for an early SDP offer, and it times out the ack after agentStartTimeoutMs. An
 * accepted early offer joins without external_join_room. leave and finish each set closed once,
 * close the transport and shut an owned executor down, after which only forced tasks still run.
 */
package one.sozv.chatkit.call

import android.util.Log
import one.sozv.chatkit.SozvAgentContextStore
import one.sozv.chatkit.SozvChatKit
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Dependencies are injected so the transport, the executor thread, the ICE HTTP fetch, both
 * timeouts and the agent context store can be replaced; the executor must run tasks one at a time,
 * because the unannotated state below is only guarded by that ordering.
 */
internal class SozvTenantRoomSignaling(
    args: SozvTenantCallArgs,
    private val transportFactory: (SozvTenantCallArgs) -> SozvTenantTransport,
    private val executor: Executor,
    private val httpGet: (String) -> String,
    private val agentStartTimeoutMs: Long = 6_000L,
    private val agentContext: SozvAgentContextStore = SozvAgentContextStore.shared,
    private val earlyOfferWaitMs: Long = 3_000L,
) : SozvCallSignaling {
    /**
     * Default wiring: a Socket.IO transport on apiBaseUrl, a private single-thread daemon
     * executor, which leave and finish shut down, and a blocking HttpURLConnection GET for ICE
     * servers.
     */
    constructor(args: SozvTenantCallArgs) : this(
        args,
        { SozvTenantSocketIoTransport(it.apiBaseUrl) },
        newSignalingExecutor(),
        { defaultHttpGet(it) },
    )

    /**
     * Set exactly once by leave or finish, since compareAndSet lets only the first caller tear
     * down; afterwards post drops every task not marked force, and the public entry points return
     * early.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Last state passed to sendMediaState; emitMediaState derives the microphone flag from it.
     */
    private var localMediaState: SozvLocalMediaState? = null
    /**
     * Microphone flag last emitted to the server, null until the first emit; emitMediaState
     * compares against it to suppress repeats.
     */
    private var sentMicrophone: Boolean? = null
    /**
     * Limits the RECONNECTING status to one report per outage; handleConnected clears it.
     */
    private var reconnectingReported = false
    /**
     * Set when an agent_call_start reply carries no error; it stops a restart on reconnect, drops
     * the early offer from later starts and lets leave send external_call_finish.
     */
    private var agentCallStarted = false
    /**
     * Becomes true on an ACCEPTED room status; until then an ended or unknown room in an agent
     * call is handled as a refusal rather than an end.
     */
    private var agentConnected = false

    @Volatile
    internal var agentUi: String? = null

    /**
     * Volatile because leave reads it on the caller's thread to decide whether the agent call
     * counts as accepted.
     */
    @Volatile
    private var agentRefused = false
    /**
     * Allows a single agent_attach retry per instance when the start is refused with
     * agent_not_attached.
     */
    private var agentAttachTried = false
    /**
     * Reset on every connect so direct_chat_join is sent again after a reconnect.
     */
    private var chatJoined = false
    /**
     * Makes onChatJoined fire once per connection, on the first direct_chat_history.
     */
    private var chatHistorySeen = false
    /**
     * prepareRequested records the wish; prepareSent guarantees agent_call_prepare goes out at
     * most once, and only when a transport and a listener both exist.
     */
    private var prepareRequested = false
    private var prepareSent = false
    /**
     * Desk transfer targets are loaded at most once, on the first non-standby join success.
     */
    private var deskTargetsAsked = false
    /**
     * Serialises the ICE fetch so concurrent callers trigger one HTTP request.
     */
    private val iceLock = Any()

    @Volatile
    internal var warmMedia: SozvWarmMediaHandle? = null

    @Volatile
    internal var warmedAtMs = 0L

    /**
     * Offer supplied by provideEarlyOffer; it is only attached to the first agent_call_start.
     */
    private var earlyOffer: SozvSessionDescription? = null
    /**
     * Callback run once the server accepted the join carried by the early offer; cleared after
     * use.
     */
    private var earlyOfferDelivered: (() -> Unit)? = null
    /**
     * Becomes true on the first provideEarlyOffer or when the wait timer fires, whichever runs
     * first; later offers are ignored.
     */
    private var earlyOfferSettled = false
    /**
     * Deferred agent start as the transport and the sendContext flag, resumed by provideEarlyOffer
     * or by the wait timer.
     */
    private var startWaiting: Pair<SozvTenantTransport, Boolean>? = null
    /**
     * Ensures the early-offer wait timer is scheduled only once per instance.
     */
    private var earlyWaitArmed = false
    /**
     * Set by warmUp: the transport may connect before any listener exists, and connect then
     * replays handleConnected.
     */
    private var warmPending = false
    /**
     * Tracks the live connection so connect knows whether a warm transport is already up.
     */
    private var transportUp = false

    /**
     * Volatile and replaceable through rebind; read from both the caller and executor threads.
     */
    @Volatile
    private var args: SozvTenantCallArgs = args

    @Volatile
    private var agentContextSender: SozvAgentContextStore.Sender? = null
    private var transport: SozvTenantTransport? = null

    @Volatile
    private var listener: SozvCallSignalingListener? = null

    @Volatile
    private var cachedIceServers: List<SozvIceServer>? = null

    /**
     * Becomes "local" on join success or fast start; emitMediaState sends nothing before that.
     */
    @Volatile
    private var joinedPeerId: String? = null
    /**
     * Whether the direct counterpart is in the room; it decides if participants() lists the
     * "remote" entry.
     */
    private var peerPresent = false
    private var fastJoined = false

    /**
     * Group session exists only for non-agent calls; its screen-side emits go through
     * emitWithAckFromScreen.
     */
    internal val group: SozvGroupSession? =
        if (args.isAgent) null else SozvGroupSession(
            SozvTenantCall.callIdFor(args.roomToken),
            args.roomToken,
            args.role,
            args.locale,
            args.accentColor,
            { event, payload, onAck -> emitWithAckFromScreen(event, payload, onAck) },
        )

    /**
     * Desk transfer exists only for the callee of a group call, and is also installed as
     * group.desk so the group can reach it.
     */
    internal val desk: SozvDeskTransferSession? =
        if (group == null || args.role != "callee") null else SozvDeskTransferSession(
            args.roomToken,
            args.locale,
            { event, payload, onAck -> emitWithAckFromScreen(event, payload, onAck) },
            { group?.changed() },
            { SozvDeskTransferNotice.show(it) },
        ).also { group.desk = it }
    /**
     * Runtime peer ids known to the WebRTC layer, in insertion order; adds and removes are checked
     * so onPeerReady and onPeerClosed fire once per peer.
     */
    private val groupPeers = LinkedHashSet<String>()

    /**
     * Starts the transport before connect; its onConnected finds no listener and stops there, so
     * warmPending lets connect finish the join later.
     */
    internal fun warmUp() {
        if (closed.get()) return
        post {
            if (transport != null) return@post
            warmPending = true
            val created = transportFactory(args)
            transport = created
            created.start(TransportCallbacks())
        }
    }

    /**
     * Accepts new args only when room token, participant token and base URL all match the current
     * ones; otherwise args stay unchanged and the result is false.
     */
    internal fun rebind(next: SozvTenantCallArgs): Boolean {
        val current = args
        if (next.roomToken != current.roomToken ||
            next.participantToken != current.participantToken ||
            next.apiBaseUrl.trimEnd(*charArrayOf()) != current.apiBaseUrl.trimEnd(*charArrayOf())
        ) return false
        args = next
        return true
    }

    /**
     * Agent calls only; if no transport exists yet, the flag waits and connect sends it.
     */
    internal fun requestPrepare() {
        if (closed.get() || !args.isAgent) return
        post {
            prepareRequested = true
            transport?.let { sendPrepareIfRequested(it) }
        }
    }

    private fun sendPrepareIfRequested(current: SozvTenantTransport) {
        // All three conditions must hold; requestPrepare and connect both call this, and whichever
        // sees them all true first sends the event.
        if (!prepareRequested || prepareSent || listener == null) return
        prepareSent = true
        current.emit("agent_call_prepare", SozvTenantProtocol.agentPayload(args))
        mediaMark("prepare")
    }

    /** Берёт одноразовый прогретый хэндл, расходуя его. Вызывающий рулит ожиданием. */
    internal fun takeWarmMedia(waitMs: Long): SozvWarmMedia? {
        val handle = warmMedia ?: return null
        // Cleared before take so a second caller gets null even while the first is still blocked
        // waiting.
        warmMedia = null
        return handle.take(waitMs)
    }

    /**
     * Only the first call counts; a null description settles the wait too, so the start then goes
     * ahead without an offer.
     */
    internal fun provideEarlyOffer(description: SozvSessionDescription?, onDelivered: () -> Unit) {
        post {
            if (earlyOfferSettled) return@post
            earlyOfferSettled = true
            earlyOffer = description
            earlyOfferDelivered = onDelivered
            val waiting = startWaiting ?: return@post
            startWaiting = null
            // Identity check skips a start deferred on a transport that has since been closed or
            // replaced.
            if (transport === waiting.first && !agentCallStarted) {
                startAgentCall(waiting.first, waiting.second)
            }
        }
    }

    internal val captureDeferred: Boolean get() = deferCapture
    internal val wantsEarlyOffer: Boolean get() = earlyOfferWanted && args.isAgent
    /**
     * Failures inside the hook are swallowed so a media marker can never break signalling.
     */
    internal fun mediaMark(name: String, detail: String? = null) {
        runCatching { onMediaMark?.invoke(name, detail) }
    }

    /**
     * Adapter that hands the media layer only these members, each delegating to the outer
     * instance.
     */
    internal val voiceMedia: SozvVoiceMediaSignaling = object : SozvVoiceMediaSignaling {
        override val captureDeferred: Boolean get() = this@SozvTenantRoomSignaling.captureDeferred
        override val wantsEarlyOffer: Boolean get() = this@SozvTenantRoomSignaling.wantsEarlyOffer
        override fun takeWarmMedia(waitMs: Long): SozvWarmMedia? = this@SozvTenantRoomSignaling.takeWarmMedia(waitMs)
        override fun provideEarlyOffer(description: SozvSessionDescription?, onDelivered: () -> Unit) =
            this@SozvTenantRoomSignaling.provideEarlyOffer(description, onDelivered)
        override fun mediaMark(name: String, detail: String?) = this@SozvTenantRoomSignaling.mediaMark(name, detail)
    }

    /**
     * Every hook below is optional, read fresh at each use and invoked inside runCatching, so a
     * throwing hook does not abort the signalling task.
     */
    @Volatile
    internal var onTransport: ((Boolean) -> Unit)? = null

    @Volatile
    internal var onPeerContext: ((SozvCallContext) -> Unit)? = null

    @Volatile
    internal var onChatMessage: ((org.json.JSONObject) -> Unit)? = null

    @Volatile
    internal var onChatJoined: (() -> Unit)? = null

    @Volatile
    internal var onChatHistory: ((List<org.json.JSONObject>) -> Unit)? = null

    @Volatile
    internal var onAgentCallStarted: ((org.json.JSONObject?) -> Unit)? = null

    @Volatile
    internal var onAgentCallRefused: ((String) -> Unit)? = null

    @Volatile
    internal var onAgentEvent: ((String, org.json.JSONObject) -> Unit)? = null

    @Volatile
    internal var onLocalMediaState: ((SozvLocalMediaState) -> Unit)? = null

    @Volatile
    internal var onMediaMark: ((String, String?) -> Unit)? = null

    /**
     * Set from outside; exposed to the media layer through captureDeferred.
     */
    @Volatile
    internal var deferCapture = false

    /**
     * Honoured only for agent calls, through wantsEarlyOffer.
     */
    @Volatile
    internal var earlyOfferWanted = false

    override val localPeerId: String? get() = joinedPeerId

    /**
     * Blocks the caller on httpGet; the result is cached after one success with a lock-free first
     * check, while a failure returns an empty list without caching so the next call retries.
     */
    override fun fetchIceServers(): List<SozvIceServer> {
        cachedIceServers?.let { return it }
        synchronized(iceLock) {
            cachedIceServers?.let { return it }
            val url = SozvTenantProtocol.iceUrl(args.apiBaseUrl)
            val servers = try {
                SozvTenantProtocol.parseIceServers(org.json.JSONObject(httpGet(url)))
            } catch (error: Exception) {
                log("ice fetch failed: ${error.message}")
                return emptyList()
            }
            cachedIceServers = servers
            return servers
        }
    }

    /**
     * The listener is stored before the posted task so events queued behind it already see it; an
     * existing transport, for example one from warmUp, is reused rather than replaced.
     */
    override fun connect(listener: SozvCallSignalingListener) {
        if (closed.get()) return
        this.listener = listener
        group?.let { SozvGroupCalls.put(it) }
        post {
            val current = transport
            if (current != null) {
                sendPrepareIfRequested(current)
                // Example: warmUp connected first, so handleConnected stopped at the missing
                // listener; here transportUp is true and the join is replayed once.
                if (warmPending) {
                    warmPending = false
                    if (transportUp) handleConnected()
                }
                return@post
            }
            val created = transportFactory(args)
            transport = created
            created.start(TransportCallbacks())
            sendPrepareIfRequested(created)
        }
    }

    /**
     * Group peers are wrapped in external_group_signal addressed to a server peer id; everything
     * else goes directly to the one room counterpart.
     */
    override fun sendOffer(peerId: String, description: SozvSessionDescription) {
        if (isGroupPeer(peerId)) {
            groupSignal(peerId, description.type.wire, SozvTenantProtocol.descriptionPayload(args.roomToken, description))
            return
        }
        emit("external_webrtc_offer", SozvTenantProtocol.descriptionPayload(args.roomToken, description))
    }

    override fun sendAnswer(peerId: String, description: SozvSessionDescription) {
        if (isGroupPeer(peerId)) {
            groupSignal(peerId, description.type.wire, SozvTenantProtocol.descriptionPayload(args.roomToken, description))
            return
        }
        emit("external_webrtc_answer", SozvTenantProtocol.descriptionPayload(args.roomToken, description))
    }

    override fun sendIce(peerId: String, candidate: SozvIceCandidate) {
        if (isGroupPeer(peerId)) {
            groupSignal(peerId, "", SozvTenantProtocol.icePayload(args.roomToken, candidate))
            return
        }
        emit("external_webrtc_ice", SozvTenantProtocol.icePayload(args.roomToken, candidate))
    }

    private fun isGroupPeer(peerId: String): Boolean =
        group != null && (peerId.startsWith("") || args.role == "guest")

    private fun groupSignal(peerId: String, type: String, body: org.json.JSONObject) {
        // Maps the runtime peer id back to the server-side id for this role before addressing the
        // signal.
        val server = SozvGroupPlan.serverPeer(peerId, args.role)
        emit("external_group_signal", SozvGroupProtocol.signalPayload(args.roomToken, server, type, body))
    }

    /**
     * Asynchronous; if the transport is gone when the task runs, the event is dropped silently.
     */
    private fun emit(event: String, payload: org.json.JSONObject) {
        if (closed.get()) return
        post { transport?.emit(event, payload) }
    }

    /**
     * The hook runs immediately on the caller's thread, while storing and emitting happen on the
     * executor.
     */
    override fun sendMediaState(state: SozvLocalMediaState) {
        runCatching { onLocalMediaState?.invoke(state) }
        post {
            localMediaState = state
            emitMediaState(force = false)
        }
    }

    private fun emitMediaState(force: Boolean) {
        if (args.isAgent) return
        // No stored state means nothing to report; agent calls never report at all.
        val microphone = localMediaState?.let(SozvTenantProtocol::microphoneAvailable) ?: return
        // A non-forced call stops when the flag is unchanged; join success and peer ready force a
        // resend so a fresh peer learns the current value.
        if (!force && microphone == sentMicrophone) return
        // An available microphone is only reported after an unavailable one was sent.
        if (microphone && sentMicrophone != false) return
        val state = transport ?: return
        // Before the room is joined nothing is sent and sentMicrophone stays unchanged, so the
        // forced call after join still emits.
        if (joinedPeerId == null) return
        state.emit("external_media_state", SozvTenantProtocol.mediaStatePayload(args.roomToken, microphone))
        sentMicrophone = microphone
        log("external_media_state microphone=$microphone force=$force")
    }

    /**
     * force lets teardown run after closed is set; task exceptions are logged, not rethrown, and a
     * rejected submit after shutdown becomes a no-op.
     */
    private fun post(force: Boolean = false, block: () -> Unit) {
        try {
            executor.execute {
                if (!force && closed.get()) return@execute
                try {
                    block()
                } catch (error: Exception) {
                    log("signaling task failed: ${error.message}")
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    override fun leave(reason: String) {
        // The caller's thread sets closed first, so events already queued are dropped; only the
        // forced task below still runs.
        if (!closed.compareAndSet(false, true)) return
        log("leave reason=$reason")
        listener = null
        group?.let { SozvGroupCalls.remove(it.callId, it) }
        warmMedia?.dispose("leave-$reason")
        warmMedia = null
        // Only a user hangup finishes the call; an agent call only once the agent accepted it.
        val wasAccepted = !args.isAgent || (agentCallStarted && !agentRefused)
        val shouldFinishAgent = SozvTenantProtocol.isUserHangup(reason) && wasAccepted
        // Forced because closed is already true; shutdown below still runs tasks already queued,
        // so the finish and the close happen.
        post(force = true) {
            if (shouldFinishAgent) {
                runCatching { transport?.emit("external_call_finish", SozvTenantProtocol.finishPayload(reason)) }
            }
            closeTransport()
        }
        (executor as? ExecutorService)?.shutdown()
    }

    /**
     * Transport is cleared before close so pending acks that compare transport identity ignore the
     * old connection.
     */
    private fun closeTransport() {
        agentContext.unregister(agentContextSender)
        agentContextSender = null
        val current = transport ?: return
        transport = null
        runCatching { current.close() }
    }

    /**
     * Teardown for server-driven ends; it runs on the executor, detaches the listener so later
     * events are ignored, closes the transport and then delivers the one final callback.
     */
    private fun finish(last: (SozvCallSignalingListener) -> Unit) {
        if (!closed.compareAndSet(false, true)) return
        group?.let { SozvGroupCalls.remove(it.callId, it) }
        val target = listener
        listener = null
        closeTransport()
        target?.let(last)
        (executor as? ExecutorService)?.shutdown()
    }

    /**
     * Example: with peerPresent and two other joined group members it returns "remote" plus their
     * runtime ids; with no group it is just the remote entry or empty.
     */
    private fun participants(): List<SozvCallParticipant> {
        val remote = if (peerPresent) {
            listOf(
                SozvCallParticipant(
                    "remote",
                    name = args.contactName.takeIf { it.isNotBlank() },
                    avatarUrl = args.avatarUrl,
                    role = args.remoteRole,
                ),
            )
        } else {
            emptyList()
        }
        val group = group ?: return remote
        val others = SozvGroupPlan.othersInCall(group.state, group.me).mapNotNull { participant ->
            val peer = SozvGroupPlan.runtimePeer(participant.peer, group.me) ?: return@mapNotNull null
            // The direct counterpart is already listed as the remote entry, so it is not added a
            // second time.
            if (peer == "remote") return@mapNotNull null
            SozvCallParticipant(peer, name = participant.name, role = participant.role)
        }
        return remote + others
    }

    private fun handleGroupEvent(target: SozvCallSignalingListener, event: String, payload: JSONObject?) {
        val group = group ?: return
        when (event) {
            "external_group_peers" -> {
                SozvGroupProtocol.text(payload, "self")?.let { group.me = it }
                for (server in SozvGroupProtocol.strings(payload?.optJSONArray("peers"))) {
                    val peer = SozvGroupPlan.runtimePeer(server, group.me) ?: continue
                    groupPeers.add(peer)
                    // Announced peers are marked as the side that makes the offer.
                    target.onPeerReady(peer, true)
                }
                group.changed()
            }
            "external_group_peer_gone" -> {
                val server = SozvGroupProtocol.text(payload, "peer") ?: return
                val peer = SozvGroupPlan.runtimePeer(server, group.me) ?: return
                // Only peers it knew are closed, so repeated gone events are harmless.
                if (groupPeers.remove(peer)) target.onPeerClosed(peer)
            }
            "external_group_state" -> {
                val state = SozvGroupState.from(payload) ?: return
                group.apply(state)
                // Guests that the new state no longer includes are dropped and closed.
                for (peer in SozvGroupPlan.guestsToClose(state, groupPeers.toList())) {
                    groupPeers.remove(peer)
                    target.onPeerClosed(peer)
                }
                // A group that keeps going does not end on WAITING_PEER, so the direct counterpart
                // leaving the group is detected here from its status instead.
                if (peerPresent && group.keepsCall && args.role != "guest") {
                    val mine = state.participant(args.remoteRole)
                    if (mine != null && mine.status != "joined") {
                        peerPresent = false
                        target.onPeerClosed("remote")
                    }
                }
                target.onParticipants(participants())
                target.onGroupMedia(group.isSelfHeld, silencedPeers(state, group.me))
            }
            "external_group_signal" -> {
                val from = SozvGroupProtocol.text(payload, "from") ?: return
                val peer = SozvGroupPlan.runtimePeer(from, group.me) ?: return
                when (SozvGroupProtocol.text(payload, "type")) {
                    "offer" -> {
                        // An offer from an unknown peer registers it first as the answering side,
                        // before the offer is handed on.
                        val desc = SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.OFFER) ?: return
                        if (groupPeers.add(peer)) target.onPeerReady(peer, false)
                        target.onParticipants(participants())
                        target.onRemoteOffer(peer, desc)
                    }
                    "answer" -> {
                        val desc = SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.ANSWER) ?: return
                        target.onRemoteAnswer(peer, desc)
                    }
                    "" -> {
                        val candidate = SozvTenantProtocol.parseCandidate(payload) ?: return
                        target.onRemoteIce(peer, candidate)
                    }
                }
            }
            "external_group_transfer_failed" -> {
                // Builds a notice naming the participant when known; a declined reason and any
                // other reason get different texts in the group locale.
                val participant = SozvGroupParticipant.from(payload?.optJSONObject("participant"))
                val name = participant?.name ?: ""
                val russian = SozvGroupText.ru(group.locale)
                val notice = if (SozvGroupProtocol.text(payload, "reason") == "declined") {
                    name + (if (russian) " отклонил перевод" else " declined the transfer")
                } else {
                    name + (if (russian) " не ответил — разговор у вас" else " did not answer — the call stays with you")
                }
                group.notice = notice
                group.changed()
            }
            "external_group_error" -> {
                group.notice = SozvGroupText.error(SozvGroupProtocol.text(payload, "error"), group.locale)
                group.changed()
            }
        }
    }

    /**
     * Joined participants on hold, other than self, mapped to runtime ids; ids that do not map are
     * dropped.
     */
    private fun silencedPeers(state: SozvGroupState, me: String?): Set<String> =
        state.participants
            .filter { it.status == "joined" && it.hold && it.peer != me }
            .mapNotNull { SozvGroupPlan.runtimePeer(it.peer, me) }
            .toSet()

    /**
     * Applies join-time group data: self id only when the payload is flagged as a group, and an
     * invite and seat kind when present.
     */
    private fun groupJoinSuccess(payload: JSONObject?) {
        val group = group ?: return
        if (payload == null) return
        if (payload.optBoolean("group", false)) {
            SozvGroupProtocol.text(payload, "self")?.let { group.me = it }
        }
        SozvGroupInvite.fromWebhook(payload.optJSONObject("invite"))?.let { group.invite = it }
        if (payload.has("group_seat")) {
            group.seatKind = SozvGroupProtocol.text(payload.optJSONObject("group_seat"), "kind")
        }
        group.changed()
    }

    private fun handleConnected() {
        reconnectingReported = false
        // Set before the listener check so connect can tell that a warm transport is already up.
        transportUp = true
        val current = transport ?: return
        if (listener == null) return
        runCatching { onTransport?.invoke(true) }
        // Chat flags reset per connection so the chat rejoin and the onChatJoined hook happen
        // again after a reconnect.
        chatJoined = false
        chatHistorySeen = false
        joinChatIfNeeded(current)
        // Agent calls join through the agent_call_start reply rather than here; once started, a
        // reconnect takes the normal join path below.
        if (args.isAgent && !agentCallStarted) {
            startAgentCall(current)
            return
        }
        val join = SozvTenantProtocol.joinPayload(args)
        if (group != null) SozvGroupProtocol.addJoinFields(join, args.role)
        current.emit("external_join_room", join)
    }

    /**
     * sendContext is false on the retry after agent_attach, because the attach payload already
     * carried the context.
     */
    private fun startAgentCall(current: SozvTenantTransport, sendContext: Boolean = true) {
        if (wantsEarlyOffer && !earlyOfferSettled) {
            // Only the latest deferral is kept; a reconnect while waiting replaces the transport
            // to resume on.
            startWaiting = current to sendContext
            if (!earlyWaitArmed) {
                earlyWaitArmed = true
                // Daemon timer; its task posts back to the executor so settling happens on the
                // signalling thread.
                Timer("sozv-agent-early-offer", true).schedule(object : TimerTask() {
                    override fun run() {
                        post {
                            if (earlyOfferSettled) return@post
                            log("early offer not ready in ${earlyOfferWaitMs}ms — agent_call_start without offer")
                            earlyOfferSettled = true
                            val waiting = startWaiting ?: return@post
                            startWaiting = null
                            if (transport === waiting.first && !agentCallStarted) {
                                startAgentCall(waiting.first, waiting.second)
                            }
                        }
                    }
                }, earlyOfferWaitMs)
            }
            return
        }
        if (sendContext) {
            args.agent?.let { seat ->
                agentContext.takeForSend(seat.id)?.let { context ->
                    current.emit("agent_context", SozvAgentContextStore.payload(args.roomToken, args.participantToken, context))
                }
            }
        }
        // Guards the ack so whichever of the real reply and the timeout arrives first is handled,
        // and the other is ignored.
        val acked = AtomicBoolean(false)
        // Only the first start carries the early offer; retries and restarts send none.
        val offerForAccept = if (agentCallStarted) null else earlyOffer
        val ack: (org.json.JSONObject?) -> Unit = { reply ->
            post {
                // A reply for a transport that has since been replaced or closed is ignored.
                if (acked.compareAndSet(false, true) && transport === current) {
                    val error = SozvTenantProtocol.agentCallError(reply)
                    // A one-time attach is tried before refusing; its reply, whatever it holds,
                    // restarts the call without context.
                    if (error == "agent_not_attached" && !agentAttachTried) {
                        agentAttachTried = true
                        val context = args.agent?.let { agentContext.takeForSend(it.id) }
                        current.emitWithAck(
                            "agent_attach",
                            SozvTenantProtocol.attachPayload(args, context),
                        ) {
                            post { if (transport === current) startAgentCall(current, sendContext = false) }
                        }
                        return@post
                    }
                    if (error != null) {
                        refuseAgentCall(error)
                        return@post
                    }
                    agentCallStarted = true
                    registerAgentContextSender()
                    runCatching { onAgentCallStarted?.invoke(reply) }
                    // Fast start: the server accepted the offer as the join, so the call is marked
                    // joined with the remote present and external_join_room is skipped.
                    if (offerForAccept != null && SozvTenantProtocol.joinAccepted(reply)) {
                        fastJoined = true
                        joinedPeerId = "local"
                        peerPresent = true
                        log("agent call fast start: join accepted")
                        runCatching { earlyOfferDelivered?.invoke() }
                        earlyOfferDelivered = null
                        listener?.let { target ->
                            target.onJoined("local")
                            target.onParticipants(participants())
                        }
                        return@post
                    }
                    // Without an accepted early offer the normal room join follows the successful
                    // start.
                    current.emit("external_join_room", SozvTenantProtocol.joinPayload(args))
                }
            }
        }
        current.emitWithAck(
            "agent_call_start",
            SozvTenantProtocol.agentStartPayload(args, agentUi, offerForAccept),
            ack,
        )
        // The timeout is only armed while no reply has been handled.
        if (!acked.get()) {
            Timer("sozv-agent-call-start", true).schedule(object : TimerTask() {
                override fun run() {
                    // No ack in time: handled like an empty reply.
                    ack(null)
                }
            }, agentStartTimeoutMs)
        }
    }

    private fun joinChatIfNeeded(current: SozvTenantTransport) {
        // Chat join is for agent calls only and is sent once per connection.
        if (!args.isAgent || chatJoined) return
        chatJoined = true
        current.emit("direct_chat_join", SozvAgentCallHistory.joinPayload(args))
    }

    private fun registerAgentContextSender() {
        val seat = args.agent ?: return
        // Replaces any earlier sender so only one registration per instance stays active; each new
        // context is pushed as agent_context.
        agentContext.unregister(agentContextSender)
        agentContextSender = agentContext.register(seat.id) { context ->
            emit("agent_context", SozvAgentContextStore.payload(args.roomToken, args.participantToken, context))
        }
    }

    /**
     * Closes the transport but leaves closed unset and the listener attached; the refusal goes
     * only to the hook.
     */
    private fun refuseAgentCall(error: String) {
        log("agent call refused: $error")
        agentRefused = true
        closeTransport()
        runCatching { onAgentCallRefused?.invoke(error) }
    }

    @Throws(JSONException::class)
    override fun sendHold(held: Boolean) {
        // Hold is only signalled for agent calls.
        if (!args.isAgent) return
        val payload = SozvTenantProtocol.agentPayload(args).put("held", held)
        emit("agent_call_hold", payload)
    }

    /**
     * onAck gets null immediately when closed or when no transport exists at run time; otherwise
     * the transport delivers the reply.
     */
    internal fun sendChatText(payload: org.json.JSONObject, onAck: (org.json.JSONObject?) -> Unit) {
        if (closed.get()) {
            onAck(null)
            return
        }
        post {
            val current = transport
            if (current == null) {
                onAck(null)
                return@post
            }
            current.emitWithAck("direct_chat_send", payload, onAck)
        }
    }

    internal fun sendAgentAction(body: org.json.JSONObject) {
        emit("agent_action", body)
    }

    private fun handleDisconnected(reason: String?) {
        // Cleared even without a listener so a later connect does not replay a join on a dead
        // link.
        transportUp = false
        if (listener == null) return
        runCatching { onTransport?.invoke(false) }
        if (!reconnectingReported) {
            reconnectingReported = true
            listener?.onStatus(SozvCallStatus.RECONNECTING, reason)
        }
    }

    private fun handleEvent(event: String, payload: org.json.JSONObject?) {
        // Chat and agent events are handled without a listener; every other event needs one and is
        // ignored after teardown.
        when {
            event == "external_chat_message" || event == "direct_chat_message" -> {
                payload ?: return
                runCatching { onChatMessage?.invoke(payload) }
            }
            event == "direct_chat_history" -> {
                if (!chatHistorySeen && listener != null) {
                    chatHistorySeen = true
                    runCatching { onChatJoined?.invoke() }
                }
                val messages = SozvAgentCallHistory.messages(payload)
                if (messages.isNotEmpty()) runCatching { onChatHistory?.invoke(messages) }
            }
            event == "agent_call_state" || event == "agent_voice_state" -> {
                if (args.isAgent && payload != null) runCatching { onAgentEvent?.invoke(event, payload) }
            }
            else -> {
                val target = listener ?: return
                if (event in SozvGroupProtocol.INCOMING_EVENTS) return handleGroupEvent(target, event, payload)
                when (event) {
                    "external_room_status" -> handleRoomStatus(target, SozvTenantProtocol.text(payload, "status"))
                    "external_room_ended" -> {
                        val reason = SozvTenantProtocol.text(payload, "reason") ?: "ended"
                        // An agent room that ends before ACCEPTED becomes a refusal: agent_handoff
                        // maps to agent_not_active, any other reason to agent_call_failed.
                        if (args.isAgent && !agentConnected) {
                            refuseAgentCall(
                                if (reason == "agent_handoff") "agent_not_active"
                                else "agent_call_failed",
                            )
                            return
                        }
                        finish { it.onEnded(SozvTenantProtocol.endReason(reason), reason) }
                    }
                    "external_join_success" -> {
                        groupJoinSuccess(payload)
                        SozvCallContext.fromJson(payload?.opt("peer_context"))?.let {
                            runCatching { onPeerContext?.invoke(it) }
                        }
                        transport?.let { joinChatIfNeeded(it) }
                        joinedPeerId = "local"
                        target.onJoined("local")
                        target.onParticipants(participants())
                        emitMediaState(force = true)
                        desk?.let { session ->
                            if (!deskTargetsAsked && payload?.optBoolean("standby", false) != true) {
                                deskTargetsAsked = true
                                session.load()
                            }
                        }
                    }
                    "external_call_answered_elsewhere" -> {
                        // Counted as transferred when the server says so or when the desk session
                        // has recorded a target.
                        val transferred = SozvTenantProtocol.text(payload, "reason") == "transferred" || desk?.movedTo != null
                        if (transferred) {
                            val to = desk?.movedTo
                            log("call transferred to another device of this person to=${to ?: "-"}")
                            SozvDeskTransferNotice.showTransferred(to, args.locale)
                        }
                        finish { it.onEnded(SozvCallEndReason.ENDED, if (transferred) "transferred" else "answered_elsewhere") }
                    }
                    "external_call_transferred" -> desk?.onTransferred(payload)
                    "external_desk_transfer_state" -> desk?.onState(payload)
                    "external_peer_ready" -> {
                        // The remote is marked present before participants() runs, so it is
                        // listed, and the protocol decides which side offers.
                        peerPresent = true
                        target.onParticipants(participants())
                        target.onPeerReady("remote", SozvTenantProtocol.shouldOffer(payload, args))
                        emitMediaState(force = true)
                    }
                    "external_webrtc_offer" -> {
                        val desc = SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.OFFER) ?: return
                        target.onRemoteOffer("remote", desc)
                    }
                    "external_webrtc_answer" -> {
                        val desc = SozvTenantProtocol.parseDescription(payload, SozvSessionDescription.Type.ANSWER) ?: return
                        target.onRemoteAnswer("remote", desc)
                    }
                    "external_webrtc_ice" -> {
                        val candidate = SozvTenantProtocol.parseCandidate(payload) ?: return
                        target.onRemoteIce("remote", candidate)
                    }
                    "external_peer_media_state" -> {
                        val microphone = SozvTenantProtocol.peerMicrophone(payload) ?: return
                        target.onRemoteMediaState("remote", null, microphone, null)
                    }
                    "external_error" -> {
                        val code = SozvTenantProtocol.text(payload, "error") ?: "unknown"
                        // A fatal code tears the call down through finish; a non-fatal one is only
                        // reported.
                        val error = SozvCallSignalingError(code, SozvTenantProtocol.text(payload, "message"), SozvTenantProtocol.isFatalError(code))
                        if (error.fatal) {
                            finish { it.onError(error) }
                            return
                        }
                        target.onError(error)
                    }
                }
            }
        }
    }

    private fun handleRoomStatus(target: SozvCallSignalingListener, raw: String?) {
        // An unrecognised status ends the call, or for an agent not yet accepted, becomes a
        // refusal.
        val status = SozvTenantProtocol.roomStatus(raw)
        if (status == null) {
            if (args.isAgent && !agentConnected) {
                refuseAgentCall("agent_call_failed")
                return
            }
            finish { it.onEnded(SozvCallEndReason.ENDED, raw) }
            return
        }
        // A group that keeps the call ignores WAITING_PEER entirely, so the remote is not dropped
        // by this status.
        if (status == SozvCallStatus.WAITING_PEER && group?.keepsCall == true) {
            log("room status $raw — group continues")
            return
        }
        // WAITING_PEER with the remote present means it left, so it is reported gone before the
        // status.
        if (status == SozvCallStatus.WAITING_PEER && peerPresent) {
            peerPresent = false
            target.onPeerLeft("remote")
            target.onParticipants(participants())
        }
        if (status == SozvCallStatus.ACCEPTED) agentConnected = true
        target.onStatus(status, raw)
    }

    /**
     * Returns false at once when closed or not connected; the reply is posted with force so the
     * screen callback still runs after teardown.
     */
    private fun emitWithAckFromScreen(event: String, payload: JSONObject, onAck: (JSONObject?) -> Unit): Boolean {
        if (closed.get() || transport == null) return false
        post {
            val current = transport
            if (current == null) onAck(null) else current.emitWithAck(event, payload) { reply -> post(force = true) { onAck(reply) } }
        }
        return true
    }

    /**
     * Every transport callback hops onto the executor so all handling stays on the one signalling
     * thread.
     */
    private inner class TransportCallbacks : SozvTenantTransport.Callbacks {
        override fun onConnected() {
            post {
                handleConnected()
            }
        }

        override fun onDisconnected(reason: String?) {
            post {
                handleDisconnected(reason)
            }
        }

        override fun onConnectError(message: String?) {
            post {
                handleDisconnected("connect_error: ${message.orEmpty()}")
            }
        }

        override fun onEvent(event: String, payload: org.json.JSONObject?) {
            post {
                handleEvent(event, payload)
            }
        }
    }

    private companion object {
        const val TAG = "SozvTenantSignaling"

        /**
         * Daemon thread so an unreleased executor does not keep the process alive.
         */
        fun newSignalingExecutor(): ExecutorService {
            return Executors.newSingleThreadExecutor { runnable ->
                java.lang.Thread(runnable, "sozv-tenant-signaling").apply {
                    isDaemon = true
                }
            }
        }

        /**
         * 8 s connect and read timeouts; any non-2xx code throws IOException, which
         * fetchIceServers turns into an empty list, and the connection is always disconnected.
         */
        fun defaultHttpGet(url: String): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8_000
                connection.readTimeout = 8_000
                SozvChatKit.decorateConnection(connection)
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                val code = connection.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Logging failures are swallowed so logging can never throw into signalling code.
         */
        fun log(message: String) {
            runCatching { Log.i(TAG, message) }
        }
    }
}
