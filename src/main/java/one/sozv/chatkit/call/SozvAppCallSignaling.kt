/*
 * Runs the signaling side of a native call. An HTTP bootstrap supplies ICE servers and the
 * socket.io address; a socket then joins the call, relays SDP offers, answers and ICE candidates,
 * and turns server events into listener callbacks. Socket callbacks and outgoing signals run on a
 * dedicated signaling HandlerThread. Runtime claims, heartbeats and the chat-context lookup run on
 * a second HTTP thread. fetchIceServers must be called before connect, because connectSocket needs
 * the websocket URL it stores. Direct calls map the remote side to one fixed peer id, open rooms
 * address every signal by sender and target peer ids, and leave tears everything down once.
 */
package one.sozv.chatkit.call

import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import one.sozv.chatkit.SozvChatKit
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/**
 * Signaling нативного звонка: bootstrap по HTTP, события через socket.io
 * (join_call / peer_joined / webrtc_offer/answer/ice / leave_call).
 *
 * Для личного звонка удалённый пир — `direct-remote-peer`; в open-room сигналы адресуются
 * через senderPeerId/targetPeerId.
 */
class SozvAppCallSignaling(private val config: Config) : SozvCallSignaling, SozvCallModeration, SozvCallRuntimeHooks {

    /**
     * Inputs for one call. Blank strings count as absent wherever they are read. bootstrapUrl also
     * yields the API origin for the chat-context request, and shareUrl yields the room code. A
     * localUserId at or below zero is dropped.
     */
    data class Config(
        val callId: String,
        val outgoing: Boolean,
        val isRoom: Boolean,
        val isRoomOrganizer: Boolean = false,
        val peerId: String? = null,
        val localUserId: Long? = null,
        val shareUrl: String? = null,
        val bootstrapUrl: String? = null,
        val controlClaimUrl: String? = null,
        val controlHeartbeatUrl: String? = null,
        val endUrl: String? = null,
        val contactName: String? = null,
        val contactAvatarUrl: String? = null,
        /** Сессия под аккаунт звонка (передаётся userId звонка или null). null → без сессии. */
        val session: ((callUserId: Long?) -> Session?)? = null,
        /** Версия приложения хоста, шлётся в `join_call` как `appVersion`. null → поле
         *  опускается. */
        val appVersion: String? = null,
    )

    /** См. [Config.session]. */
    data class Session(val token: String, val userId: Long?)

    /**
     * Trimmed once. Incoming payloads must carry exactly this string as callId or id. Outgoing
     * payloads send it as a number when it parses as an Int, so "42" goes out as 42 and "abc" as
     * "abc".
     */
    private val callId = config.callId.trim()
    private val isPublicRoom = config.isRoom
    private val outgoing = config.outgoing
    /**
     * Random for each instance and sent with join_call, claims and heartbeats. A second instance
     * for the same call therefore reports a different runtimeInstanceId.
     */
    private val runtimeInstanceId = "android-native-${UUID.randomUUID()}"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Signaling thread. Socket callbacks, outgoing signals, the pending queue and the participant
     * maps are all handled here, which is why those non-volatile fields are read and written from
     * this one thread.
     */
    private val thread = HandlerThread("SozvAppCallSignaling-$callId").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * HTTP thread for asynchronous claims, heartbeats and the chat-context request. The first
     * claim made in connect is the exception: it runs synchronously on the signaling thread.
     */
    private val httpThread = HandlerThread("SozvAppCallHttp-$callId").apply { start() }
    private val http = Handler(httpThread.looper)
    private var socket: Socket? = null
    @Volatile private var listener: SozvCallSignalingListener? = null
    @Volatile private var moderationListener: SozvCallModerationListener? = null
    /**
     * Set only by leave. Once true, post() drops new work and every HTTP step returns early.
     */
    @Volatile private var left = false
    /**
     * Set once by endFromSource. It stops further claims and heartbeats, but it leaves the socket
     * open until leave runs.
     */
    @Volatile private var ended = false

    /**
     * Uses the configured peer id if it is non-blank. Otherwise it builds "peer_android_" plus the
     * first 12 hex digits of a dash-free random UUID.
     */
    override val localPeerId = config.peerId?.trim()?.takeIf { it.isNotEmpty() } ?: "peer_android_${UUID.randomUUID().toString().replace("-", "").take(12)}"
    /**
     * May be filled in after construction by inferLocalUserId from the bootstrap response. Values
     * at or below zero are never stored here.
     */
    @Volatile override var localUserId: Long? = config.localUserId?.takeIf { it > 0L }
        private set
    override val moderation: SozvCallModeration get() = this
    /**
     * Written by fetchIceServers. connectSocket opens no socket while this is null.
     */
    @Volatile private var websocketUrl: String? = null
    /**
     * Token used for the socket auth map. joinCallRoom falls back to it when recording
     * lastJoinSessionToken.
     */
    private var socketAuthToken: String? = null
    /**
     * Token sent with the latest join_call. It is handed to the host when the server answers
     * call_forbidden with session_invalid.
     */
    private var lastJoinSessionToken: String? = null
    /**
     * When true, heartbeats report media_connected regardless of controlHeartbeatState.
     */
    @Volatile private var mediaConnected = false
    /**
     * State for the next heartbeat. It is set by each successful claim and then replaced by the
     * controlState the server echoes back.
     */
    @Volatile private var controlHeartbeatState = initialControlState()
    @Volatile private var loggedMissingSession = false
    /**
     * FIFO of (event, payload) pairs that could not be emitted because the socket had not joined
     * under its current id.
     */
    private val pendingSignals = ArrayDeque<Pair<String, JSONObject>>()
    /**
     * Socket id under which join_call was last emitted while connected. The disconnect handler
     * clears it, which routes outgoing signals into pendingSignals.
     */
    private var joinedSocketId: String? = null
    private var socketStartedAt = 0L
    private val controlHeartbeatRunnable = Runnable { sendControlHeartbeat() }
    // participant snapshot / роли open-room.
    private val participants = LinkedHashMap<String, SozvCallParticipant>()
    /**
     * Peer ids flagged as owners in the latest participant snapshot. It is rebuilt by
     * participantsList and is volatile because shouldWinGlare can read it from the caller's
     * thread.
     */
    @Volatile private var ownerPeerIds: Set<String> = emptySet()
    /**
     * Remote peers that announcePeers reports as ready. Snapshots, joins and incoming SDP or ICE
     * add to it; leave events and snapshots remove from it.
     */
    private val seenPeers = mutableSetOf<String>()
    @Volatile private var localMediaState: SozvLocalMediaState? = null

    /**
     * Blocks the calling thread on the bootstrap GET, and HTTP or JSON errors propagate to the
     * caller. Without a bootstrap URL it returns an empty list and stores no websocket URL, so a
     * later connect opens no socket.
     */
    override fun fetchIceServers(): List<SozvIceServer> {
        val bootstrapUrl = config.bootstrapUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val bootstrapStarted = SystemClock.elapsedRealtime()
        val bootstrap = fetchJson("GET", bootstrapUrl, null)
        Log.i(TAG, "bootstrap done callId=$callId in ${SystemClock.elapsedRealtime() - bootstrapStarted}ms")
        websocketUrl = bootstrap.optString("websocketUrl").trim().takeIf { it.isNotEmpty() }
        val servers = parseIceServers(bootstrap.optJSONArray("iceServers"))
        // Runs after the websocket URL is stored, so a user id inferred here is already known when
        // connect builds join_call and claims.
        inferLocalUserId(bootstrap)
        if (servers.isEmpty()) Log.w(TAG, "bootstrap returned no ICE servers callId=$callId")
        return servers
    }

    /**
     * Stores the listener right away. Socket setup and the initial claim run later on the
     * signaling thread and are skipped if leave came first.
     */
    override fun connect(listener: SozvCallSignalingListener) {
        this.listener = listener
        handler.post {
            if (left) return@post
            val socketStarted = SystemClock.elapsedRealtime()
            connectSocket()
            val initialControlState = initialControlState()
            // This claim blocks the signaling thread. Socket events posted meanwhile, including
            // the connect that triggers join_call, are handled only after it returns.
            claimRuntimeNow(initialControlState)
            Log.i(TAG, "start claim done callId=$callId in ${SystemClock.elapsedRealtime() - socketStarted}ms")
            // Queued on the HTTP thread after the claim, so a user id inferred from bootstrap is
            // already in place for the chat-context URL.
            http.post { if (!left) syncChatContextFromHttp() }
        }
    }

    override fun leave(reason: String) {
        // Only the first call takes effect. Setting left before posting makes post() reject every
        // later job at once.
        if (left) return
        left = true
        // Uses handler.post directly because post() would drop this block now that left is true.
        handler.post {
            Log.i(TAG, "leave callId=$callId reason=$reason")
            runCatching {
                socket?.emit("leave_call", JSONObject().put("callId", callId.toIntOrNull() ?: callId))
            }
            // Only a reason starting with "local-", such as "local-hangup", issues the PUT to the
            // end URL. The request runs on this thread, and any failure is swallowed.
            if (reason.startsWith("local-")) runCatching { notifyServerEnded() }
            runCatching { socket?.off() }
            runCatching { socket?.disconnect() }
            socket = null
            runCatching { http.removeCallbacks(controlHeartbeatRunnable) }
            listener = null
            moderationListener = null
            // quitSafely lets messages that are already due finish and discards delayed ones, such
            // as the next scheduled heartbeat.
            runCatching { httpThread.quitSafely() }
            runCatching { thread.quitSafely() }
        }
    }

    /**
     * Both SDP kinds share buildSdpPayload and go through emitSignal, so they are queued rather
     * than lost while the socket has not joined.
     */
    override fun sendOffer(peerId: String, description: SozvSessionDescription) {
        post { emitSignal("webrtc_offer", buildSdpPayload(description, peerId)) }
    }

    override fun sendAnswer(peerId: String, description: SozvSessionDescription) {
        post { emitSignal("webrtc_answer", buildSdpPayload(description, peerId)) }
    }

    override fun sendIce(peerId: String, candidate: SozvIceCandidate) {
        post {
            val ic = JSONObject()
                .put("candidate", candidate.candidate)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
            val payload = JSONObject().put("callId", callId.toIntOrNull() ?: callId).put("candidate", ic)
            // Direct calls send no peer ids. The receiver maps the missing sender to its fixed
            // remote peer id.
            if (isPublicRoom) payload.put("senderPeerId", localPeerId).put("targetPeerId", peerId)
            emitSignal("webrtc_ice", payload)
        }
    }

    /**
     * Emits only when join_call was sent under the socket's current id and the socket is
     * connected. After a reconnect the id changes, so signals wait until the next join_call
     * flushes them.
     */
    private fun emitSignal(event: String, payload: JSONObject) {
        // Without any socket the signal is dropped, not queued.
        val current = socket ?: return
        val socketId = joinedSocketId
        if (socketId != null && current.connected() && current.id() == socketId) {
            current.emit(event, payload)
            return
        }
        // The queue is capped at 256. The 257th queued signal evicts the oldest one, so the newest
        // candidates survive a long outage.
        if (pendingSignals.size >= MAX_PENDING_SIGNALS) pendingSignals.removeFirst()
        pendingSignals.addLast(event to payload)
    }

    /**
     * Called only from joinCallRoom after joinedSocketId is set. It sends the queued signals in
     * their original order.
     */
    private fun flushPendingSignals() {
        val current = socket ?: return
        if (pendingSignals.isEmpty()) return
        Log.i(TAG, "flush ${pendingSignals.size} webrtc signals after join_call callId=$callId")
        while (pendingSignals.isNotEmpty()) {
            val (event, payload) = pendingSignals.removeFirst()
            current.emit(event, payload)
        }
    }

    /**
     * Claims the media_connected state on the HTTP thread and forces a microphone report. A forced
     * report goes out only if the microphone is unavailable.
     */
    override fun reportMediaConnected(peerId: String) {
        claimRuntime("media_connected")
        post { emitPeerMediaState(force = true) }
    }

    override fun sendHold(held: Boolean) {
        post {
            val payload = JSONObject().put("callId", callId.toIntOrNull() ?: callId).put("peerId", localPeerId)
            // Sent straight to the socket, not through emitSignal. With no socket, or before
            // joining, the hold change is simply not delivered.
            socket?.emit(if (held) "call_hold" else "call_resume", payload)
            Log.i(TAG, "${if (held) "call_hold" else "call_resume"} sent callId=$callId")
        }
    }

    override fun sendMediaState(state: SozvLocalMediaState) {
        // Stored before posting, so the heartbeat on the HTTP thread reports this state even if
        // the emit below is skipped.
        localMediaState = state
        post { emitPeerMediaState(force = false) }
    }

    /**
     * Reports the microphone as "ok" or "unavailable". Unknown audio with granted permission sends
     * nothing. An initial "ok" is never sent, and forced calls send only "unavailable". So "ok"
     * goes out only as a change after an earlier report. Example: unavailable is sent, then state
     * becomes ok (not forced), and ok is sent because it differs from the last report.
     */
    private fun emitPeerMediaState(force: Boolean) {
        val state = localMediaState ?: return
        val mic = when {
            state.audioState == "unavailable" -> "unavailable"
            state.audioState == "ok" -> "ok"
            state.micPermission != "granted" -> "unavailable"
            else -> return
        }
        if (!force && mic == sentPeerMic) return
        if (sentPeerMic == null && mic == "ok") return
        if (force && mic == "ok") return
        val current = socket ?: return
        // Returns before sentPeerMic is updated, so a report blocked while disconnected is retried
        // by the next call.
        if (joinedSocketId == null || !current.connected()) return
        current.emit(
            "peer_media_state",
            JSONObject()
                .put("callId", callId.toIntOrNull() ?: callId)
                .put("peerId", localPeerId)
                .put("mic", mic)
                .put("reason", state.reason ?: JSONObject.NULL)
                .put("micPermission", state.micPermission)
                .put("audioState", state.audioState)
                .put("runtime", "android-native")
        )
        sentPeerMic = mic
        Log.i(TAG, "peer_media_state sent callId=$callId mic=$mic reason=${state.reason} force=$force")
    }

    /**
     * Last microphone value actually emitted. Null means nothing has been sent yet.
     */
    private var sentPeerMic: String? = null

    /**
     * Ignores echoes of the local peer and any mic value other than ok or unavailable. The text
     * "null" counts as absent for peerId, reason and userId.
     */
    private fun handleRemoteMediaState(data: Array<Any?>) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        val peerId = payload.optString("peerId").trim().takeIf { it.isNotEmpty() && it != "null" }
        if (peerId != null && peerId == localPeerId) return
        val mic = payload.optString("mic").trim().lowercase(Locale.ROOT)
        if (mic != "ok" && mic != "unavailable") return
        val reason = payload.optString("reason").trim().takeIf { it.isNotEmpty() && it != "null" }
        val userId = payload.optString("userId").trim().takeIf { it.isNotEmpty() && it != "null" }
        // In a room the key is the sender's peerId, which may be null. In a direct call it is
        // always the fixed remote peer id.
        val meshKey = if (isPublicRoom) peerId else DIRECT_REMOTE_PEER_ID
        Log.i(TAG, "peer_media_state callId=$callId peerId=$peerId mic=$mic reason=$reason")
        listener?.onRemoteMediaState(meshKey, userId, mic == "ok", reason)
    }

    // SozvCallModeration.
    override fun setListener(listener: SozvCallModerationListener?) { moderationListener = listener }
    /**
     * Has an effect only in open rooms. requestRoomModerationSync returns early for direct calls.
     */
    override fun requestSync() { post { requestRoomModerationSync() } }
    /**
     * Sent without queueing. Blank targetUserId, targetPeerId and name are omitted; only
     * targetUserId is trimmed first.
     */
    override fun send(action: SozvModerationAction, targetPeerId: String?, targetUserId: String?, selfName: String?) {
        post {
            val payload = JSONObject().put("callId", callId.toIntOrNull() ?: callId).put("action", action.wire)
            targetUserId?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("targetUserId", it) }
            targetPeerId?.takeIf { it.isNotEmpty() }?.let { payload.put("targetPeerId", it) }
            selfName?.takeIf { it.isNotEmpty() }?.let { payload.put("name", it) }
            socket?.emit("room_moderation", payload)
            Log.i(TAG, "room_moderation sent callId=$callId action=${action.wire} targetPeerId=$targetPeerId")
        }
    }

    /**
     * Uses the same rule as offer initiation, so the side that offers also wins a glare between
     * two simultaneous offers.
     */
    override fun shouldWinGlare(peerId: String): Boolean = shouldInitiateMeshOffer(peerId)

    override fun onMediaConnectionChanged(connected: Boolean) {
        // Only feeds the heartbeat state. It triggers no emit or claim of its own.
        mediaConnected = connected
    }

    /**
     * Checks left both before posting and when the block runs, so work queued just before leave is
     * also skipped.
     */
    private fun post(block: () -> Unit) { if (!left) handler.post { if (!left) block() } }

    /** Кто инициирует mesh-offer. В open-room, если роль организатора у нас не совпадает с
     *  ролью владельца у удалённого пира, решает роль организатора; иначе — сравнение peerId. */
    private fun shouldInitiateMeshOffer(remotePeerId: String): Boolean {
        // Example: the local side is organizer and the remote is not an owner, so the local side
        // offers. A non-organizer facing an owner waits.
        if (isPublicRoom) {
            val shouldBeOfferer = config.isRoomOrganizer
            val remoteIsOwner = ownerPeerIds.contains(remotePeerId)
            if (shouldBeOfferer != remoteIsOwner) return shouldBeOfferer
        }
        // Plain string order. In a direct call the remote id is "direct-remote-peer"; a generated
        // "peer_android_..." id sorts after it, so an incoming direct call does not offer unless
        // its configured peer id sorts earlier.
        return localPeerId < remotePeerId
    }

    // --- chat-контекст звонка -----------------------------------------------------------

    /**
     * Дотягивает chat-контекст через `GET /api/calls/:callId/chat/context?userId=` и публикует
     * [NativeCallChatContextState] в [NativeCallScreenStore]. Без известного userId ничего не
     * делает; ошибки запроса только логируются.
     */
    private fun syncChatContextFromHttp() {
        // Runs on the HTTP thread. Without a positive local user id it returns without touching
        // the screen store.
        val userId = localUserId?.takeIf { it > 0L } ?: return
        // Falls back to a fixed base URL when the bootstrap URL has no "/api/calls/" segment after
        // its origin.
        val apiBaseUrl = deriveApiBaseUrl() ?: "https://api.calls.example"
        // Для open-room к запросу добавляется `publicId` — тот же код, что уходит в `join_call`.
        val publicId = if (isPublicRoom) roomAccessCode()?.let { "&publicId=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty() else ""
        val url = "$apiBaseUrl/api/calls/$callId/chat/context?userId=$userId$publicId"
        try {
            val payload = fetchJson("GET", url, null)
            // A response with no chat object or a blank contextType returns without a store
            // update, so chatContextResolved stays unset.
            val chat = payload.optJSONObject("chat") ?: return
            val contextType = chat.optString("contextType").trim()
            if (contextType.isEmpty()) return

            val roomCode = extractRoomCode(config.shareUrl)
            val title: String? = when (contextType) {
                "public_room" -> roomCode?.let { "${NativeCallL10n.t("Room")} $it" } ?: NativeCallL10n.t("Room chat")
                else -> chat.optString("roomTitle").trim().takeIf { it.isNotEmpty() }
            }
            val subtitle = chat.optString("roomSubtitle").trim().takeIf { it.isNotEmpty() }

            // Состояние строится только для direct/public_room/group; для прочих типов — null.
            val kind = contextType.lowercase(Locale.ROOT)
            val chatContext: NativeCallChatContextState? = when (kind) {
                "direct", "public_room", "group" -> NativeCallChatContextState(
                    chat.optString("callId").trim().takeIf { it.isNotEmpty() } ?: callId,
                    chat.optLong("groupId", 0L).takeIf { it > 0L },
                    kind,
                    userId,
                    null,
                    apiBaseUrl,
                    websocketUrl ?: "https://ws.calls.example",
                    NativeCallL10n.locale,
                    chat.optString("chatToken").trim().takeIf { it.isNotEmpty() },
                    chat.optLong("contactUserId", 0L).takeIf { it > 0L },
                    config.contactName?.trim()?.takeIf { it.isNotEmpty() },
                    config.contactAvatarUrl?.trim()?.takeIf { it.isNotEmpty() },
                    false,
                    null,
                    roomCode,
                    title,
                    subtitle,
                    chat.optLong("unreadCount", 0L).coerceAtLeast(0L),
                    chat.optString("lastMessagePreview").trim().takeIf { it.isNotEmpty() },
                    chat.optString("lastMessageAt").trim().takeIf { it.isNotEmpty() },
                )
                else -> null
            }

            val result = chatContext
            // Published on the main thread. chatContextResolved is true even when chatContext is
            // null for an unsupported type.
            mainHandler.post {
                NativeCallScreenStore.update(
                    NativeCallScreenPatch(callId = callId, chatContext = result, chatContextResolved = true)
                )
            }
            Log.i(TAG, "chat context synced callId=$callId type=$contextType userId=$userId")
        } catch (error: Throwable) {
            Log.w(TAG, "chat context sync failed callId=$callId userId=$userId", error)
        }
    }

    /** Origin API из bootstrap-URL (часть до `/api/calls/`); null, если его не выделить. */
    private fun deriveApiBaseUrl(): String? {
        val bootstrap = config.bootstrapUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val marker = "/api/calls/"
        val idx = bootstrap.indexOf(marker)
        return if (idx > 0) bootstrap.substring(0, idx) else null
    }

    /** Код открытой комнаты: из shareUrl (конфига или текущего экрана звонка) по query
     *  `room`/`code`/`public_id` либо последний сегмент пути; без ссылки — roomCode из
     *  chat-контекста экрана. */
    private fun roomAccessCode(): String? {
        // Order: configured shareUrl, then the screen store's shareUrl, then the store's chat
        // roomCode. The store is used only while it shows this same callId.
        val shareUrl = config.shareUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.shareUrl
            ?: return NativeCallScreenStore.current()?.takeIf { it.callId == callId }?.chat?.roomCode
        return runCatching {
            val uri = Uri.parse(shareUrl)
            listOf("room", "code", "public_id").firstNotNullOfOrNull { key ->
                uri.getQueryParameter(key)?.trim()?.takeIf { it.isNotEmpty() }
            } ?: uri.lastPathSegment?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /** Путь ссылки без крайних `/` как код комнаты (6–32 символа `[A-Za-z0-9_-]`); иначе null. */
    private fun extractRoomCode(rawUrl: String?): String? {
        val trimmed = rawUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            // The whole path must be the code. "/abc123/" gives "abc123", while "/r/abc123" keeps
            // an inner slash and gives null, as do codes under 6 or over 32 characters.
            val path = URL(trimmed).path
            path.trim('/').takeIf { it.matches(Regex("[A-Za-z0-9_-]{6,32}")) }
        }.getOrNull()
    }

    // --- runtime claim / heartbeat -------------------------------------------------------

    private fun inferLocalUserId(bootstrap: JSONObject) {
        // Never overwrites a known positive id.
        if ((localUserId ?: 0L) > 0L) return
        val call = bootstrap.optJSONObject("call") ?: return
        if (isPublicRoom) {
            val callerId = call.optLong("caller_id", 0L)
            val receiverId = call.optLong("receiver_id", 0L)
            // In a room, only an outgoing call whose caller_id equals its receiver_id is taken as
            // the organizer's own id. Any other room bootstrap infers nothing.
            if (outgoing && callerId > 0L && callerId == receiverId) {
                localUserId = callerId
                Log.i(TAG, "inferred public-room organizer local user callId=$callId userId=$callerId")
            }
            return
        }
        // Direct calls take caller_id when outgoing and receiver_id when incoming. Zero or a
        // missing field leaves the id unknown.
        val inferred = if (outgoing) call.optLong("caller_id", 0L) else call.optLong("receiver_id", 0L)
        if (inferred > 0L) {
            localUserId = inferred
            Log.i(TAG, "inferred direct-call local user callId=$callId userId=$inferred outgoing=$outgoing")
        }
    }

    /**
     * Outgoing direct calls start as "invited"; incoming calls and all rooms start as
     * "media_joining".
     */
    private fun initialControlState(): String = if (!isPublicRoom && outgoing) "invited" else "media_joining"

    /**
     * Asynchronous variant for callers that must not block. The left and ended checks are repeated
     * on the HTTP thread because either flag may change before the job runs.
     */
    private fun claimRuntime(controlState: String) {
        if (left || ended) return
        http.post { if (!left && !ended) claimRuntimeNow(controlState) }
    }

    private fun claimRuntimeNow(controlState: String) {
        val url = config.controlClaimUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (left || ended) return
        // True for any state except "invited" in rooms and incoming calls. It is always false for
        // outgoing direct calls, whatever the state.
        val acceptedUi = shouldMarkAcceptedByThisRuntime(controlState)
        val payload = JSONObject()
            .put("runtime", "android-native")
            .put("runtimeInstanceId", runtimeInstanceId)
            .put("acceptedUi", acceptedUi)
            .put("acceptedByRuntime", if (acceptedUi) "android-native" else JSONObject.NULL)
            .put("controlState", controlState)
            .put("leaseTtlMs", CONTROL_LEASE_TTL_MS)
        localUserId?.takeIf { it > 0L }?.let { payload.put("userId", it) }
        runCatching {
            fetchJson("POST", url, payload)
        }.onSuccess {
            // Only a successful claim starts the heartbeat. After a failed claim no heartbeat is
            // scheduled until a later claim succeeds.
            scheduleControlHeartbeat(controlState)
        }.onFailure {
            // A 409 that marks the call as terminal ends the call on the signaling thread with
            // reason ENDED.
            if (isCallAlreadyEndedError(it)) {
                Log.i(TAG, "claim runtime stopped because call is terminal callId=$callId")
                post { endFromSource(SozvCallEndReason.ENDED, "claim-terminal") }
                return@onFailure
            }
            Log.w(TAG, "claim runtime failed callId=$callId", it)
        }
    }

    private fun scheduleControlHeartbeat(controlState: String) {
        val url = config.controlHeartbeatUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (left || ended) return
        controlHeartbeatState = controlState
        // Removing first keeps a single pending heartbeat when several claims succeed in a row.
        http.removeCallbacks(controlHeartbeatRunnable)
        http.postDelayed(controlHeartbeatRunnable, CONTROL_HEARTBEAT_INTERVAL_MS)
    }

    private fun sendControlHeartbeat() {
        val url = config.controlHeartbeatUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (left || ended) return
        // Media connectivity overrides the stored state, so a call can report media_connected
        // without a media_connected claim.
        val controlState = if (mediaConnected) "media_connected" else controlHeartbeatState
        val payload = JSONObject()
            .put("runtime", "android-native")
            .put("runtimeInstanceId", runtimeInstanceId)
            .put("controlState", controlState)
            .put("leaseTtlMs", CONTROL_LEASE_TTL_MS)
        localUserId?.takeIf { it > 0L }?.let { payload.put("userId", it) }
        // Microphone details come from the last sendMediaState. audioIssue is added only when a
        // reason is set.
        localMediaState?.let {
            payload.put("micPermission", it.micPermission)
            payload.put("audioState", it.audioState)
            if (it.reason != null) payload.put("audioIssue", it.reason)
        }
        runCatching {
            fetchJson("POST", url, payload)
        }.onSuccess { response ->
            val reported = response.optJSONObject("control")
                ?.optString("controlState")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            // The server's reported controlState, when present, becomes the state for the next
            // beat unless media is connected.
            controlHeartbeatState = reported ?: controlState
        }.onFailure {
            if (isCallAlreadyEndedError(it)) {
                Log.i(TAG, "heartbeat stopped because call is terminal callId=$callId state=$controlState")
                post { endFromSource(SozvCallEndReason.ENDED, "heartbeat-terminal") }
                return@onFailure
            }
            Log.w(TAG, "heartbeat runtime failed callId=$callId state=$controlState", it)
        }
        // Reschedules after failures too, every 10 s, until leave or end. A terminal 409 ends the
        // call, and ended then stops the chain.
        if (!left && !ended) {
            http.postDelayed(controlHeartbeatRunnable, CONTROL_HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * Only HttpJsonException with status 409 qualifies, and then only if the lowercased body
     * contains one of the listed markers.
     */
    private fun isCallAlreadyEndedError(error: Throwable): Boolean {
        val json = error as? HttpJsonException ?: return false
        if (json.statusCode != 409) return false
        val body = json.responseBody.lowercase(Locale.US)
        return body.contains("call already ended") ||
            body.contains("\"status\":\"ended\"") ||
            body.contains("\"status\":\"missed\"") ||
            body.contains("\"status\":\"rejected\"")
    }

    /**
     * Example: controlState "media_connected" for an incoming direct call gives true; the same
     * state for an outgoing direct call gives false.
     */
    private fun shouldMarkAcceptedByThisRuntime(controlState: String): Boolean {
        return when (controlState.trim().lowercase(Locale.ROOT)) {
            "invited" -> false
            else -> isPublicRoom || !outgoing
        }
    }

    /**
     * Runs at most once and never after leave. The listener hears a single onEnded, and the
     * heartbeat stops; the socket stays until leave.
     */
    private fun endFromSource(reason: SozvCallEndReason, rawReason: String) {
        if (ended || left) return
        ended = true
        http.removeCallbacks(controlHeartbeatRunnable)
        listener?.onEnded(reason, rawReason)
    }

    private fun sessionTokenForJoin(): String? {
        val callUserId = localUserId?.takeIf { it > 0L }
        // An exception from the session provider is treated the same as a missing session.
        val session = runCatching { config.session?.invoke(callUserId) }.getOrNull()
        if (session == null) {
            // The missing-session warning is logged once per instance. Nothing is logged when no
            // provider is configured.
            if (config.session != null && !loggedMissingSession) {
                loggedMissingSession = true
                Log.w(TAG, "no session for call account, join without token callId=$callId callUser=$callUserId")
            }
            return null
        }
        val token = session.token.trim().takeIf { it.isNotEmpty() } ?: return null
        val tokenUserId = session.userId?.takeIf { it > 0L }
        // Refuses a token that belongs to another account. Example: call user 7 with token user 9
        // gives null; an unknown id on either side passes the token through.
        if (callUserId != null && tokenUserId != null && callUserId != tokenUserId) {
            Log.w(TAG, "session of another account, join without token callId=$callId callUser=$callUserId tokenUser=$tokenUserId")
            return null
        }
        return token
    }

    private fun connectSocket() {
        val url = websocketUrl ?: return
        socketStartedAt = SystemClock.elapsedRealtime()
        // The token is read when the socket is created. joinCallRoom reads it again later, so the
        // two can differ if the session changes in between.
        val token = sessionTokenForJoin()
        socketAuthToken = token
        val options = IO.Options().apply {
            // Websocket transport only, with a fresh manager for each socket. Automatic
            // reconnection re-fires EVENT_CONNECT, which re-sends join_call.
            transports = arrayOf("websocket")
            forceNew = true
            reconnection = true
            if (token != null) auth = mapOf("sessionToken" to token)
        }
        val s = IO.socket(url, options)
        registerSocketHandlers(s)
        s.connect()
        // Assigned after connect(), but all handlers are posted to this same thread, so they run
        // only after this block returns and the field is set.
        socket = s
    }

    /** Обработчики сокета выполняются на потоке signaling через [post]. */
    private fun on(socket: Socket, event: String, block: (Array<Any?>) -> Unit) {
        // Copies the arguments and hops onto the signaling thread through post, so events arriving
        // after leave are dropped.
        socket.on(event) { args -> post { block(args.toList().toTypedArray()) } }
    }

    private fun registerSocketHandlers(s: Socket) {
        // Fires on the first connect and on every reconnect, and each time the call room is joined
        // again under the new socket id.
        on(s, Socket.EVENT_CONNECT) {
            Log.i(TAG, "socket connected callId=$callId in ${SystemClock.elapsedRealtime() - socketStartedAt}ms")
            joinCallRoom()
        }
        on(s, Socket.EVENT_DISCONNECT) {
            // Clearing the id sends later WebRTC signals to the pending queue until join_call is
            // re-sent.
            joinedSocketId = null
            listener?.onStatus(SozvCallStatus.RECONNECTING, "disconnect")
        }
        on(s, "joined_call") { handleJoinedCall() }
        on(s, "open_room_participants") { handleOpenRoomParticipants(it) }
        on(s, "participant_joined") { handleParticipantJoined(it) }
        on(s, "peer_joined") { handlePeerJoined(it) }
        on(s, "participant_left") { handleParticipantLeft(it) }
        on(s, "peer_left") { handleDirectPeerLeft(it) }
        on(s, "webrtc_offer") { handleSdp(it, "webrtc_offer") }
        on(s, "webrtc_answer") { handleSdp(it, "webrtc_answer") }
        on(s, "webrtc_ice") { handleRemoteIce(it) }
        // call_ended ends the call without checking the callId, unlike the other handlers.
        on(s, "call_ended") { endFromSource(SozvCallEndReason.ENDED, "remote-ended") }
        on(s, "call_status") { handleCallStatus(it) }
        on(s, "call_hold_state") { handleRemoteHoldState(it) }
        on(s, "peer_media_state") { handleRemoteMediaState(it) }
        // The three moderation events share one handler and differ only by the kind passed in.
        for ((event, kind) in listOf(
            "room_moderation_state" to "state",
            "room_moderation_removed" to "removed",
            "room_moderation_error" to "error"
        )) {
            on(s, event) { handleRoomModerationEvent(kind, it) }
        }
        on(s, "call_full") { handleRoomJoinRefused("call_full", it) }
        on(s, "call_forbidden") { handleRoomJoinRefused("call_forbidden", it) }
        on(s, "open_room_join_rejected") { handleRoomJoinRefused("open_room_join_rejected", it) }
        on(s, "open_room_join_pending") { handleRoomJoinPending(it) }
        on(s, "open_room_join_approved") { handleRoomJoinApproved(it) }
    }

    /**
     * state passes the raw payload JSON to the moderation listener. removed ends the call with
     * REMOVED. error is only logged.
     */
    private fun handleRoomModerationEvent(kind: String, data: Array<Any?>) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        Log.i(TAG, "room moderation $kind callId=$callId")
        when (kind) {
            "state" -> moderationListener?.onModerationState(payload.toString())
            "removed" -> endFromSource(SozvCallEndReason.REMOVED, "room-removed")
            else -> Log.w(TAG, "room moderation error callId=$callId payload=$payload")
        }
    }

    private fun handleRemoteHoldState(data: Array<Any?>) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        val held = payload.optBoolean("held", false)
        val peerId = payload.optString("peerId").trim().takeIf { it.isNotEmpty() && it != "null" }
        val userId = payload.optString("userId").trim().takeIf { it.isNotEmpty() && it != "null" }
        Log.i(TAG, "call_hold_state callId=$callId held=$held peerId=$peerId")
        listener?.onRemoteHold(held, peerId, userId)
    }

    /**
     * Sent only when a socket exists. Direct calls never request moderation state.
     */
    private fun requestRoomModerationSync() {
        if (!isPublicRoom) return
        socket?.emit("room_moderation_sync", JSONObject().put("callId", callId.toIntOrNull() ?: callId))
    }

    private fun handleRoomJoinRefused(event: String, data: Array<Any?>) {
        // Unlike other handlers, a missing or unparsable payload still ends the call, while a
        // payload for another call is ignored.
        val payload = payloadObject(data)
        if (payload != null && !matchesCurrentCall(payload)) return
        Log.w(TAG, "room join refused callId=$callId event=$event payload=$payload")
        val reason = when (event) {
            "call_full" -> SozvCallEndReason.FULL
            "open_room_join_rejected" -> SozvCallEndReason.ADMISSION_REJECTED
            else -> SozvCallEndReason.FORBIDDEN
        }
        val serverReason = payload?.optString("error")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        // Only call_forbidden with error session_invalid tells the host, passing the token of the
        // last join attempt. Host failures are logged and the call still ends.
        if (event == "call_forbidden" && serverReason == "session_invalid") {
            val token = lastJoinSessionToken
            runCatching { SozvCallKit.host.onSessionInvalid(callId, token) }
                .onFailure { Log.w(TAG, "host.onSessionInvalid failed callId=$callId", it) }
        }
        // Example: call_forbidden with error session_invalid gives raw reason
        // "room-call_forbidden:session_invalid"; call_full with no error gives "room-call_full".
        endFromSource(reason, serverReason?.let { "room-$event:$it" } ?: "room-$event")
    }

    private fun handleRoomJoinPending(data: Array<Any?>) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        listener?.onStatus(SozvCallStatus.WAITING_ADMISSION, "open_room_join_pending")
    }

    private fun handleRoomJoinApproved(data: Array<Any?>) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        listener?.onStatus(SozvCallStatus.ADMITTED, "open_room_join_approved")
        // Admission is followed by a second join_call on the same socket.
        joinCallRoom()
    }

    /**
     * Builds join_call from the current state on each attempt, so a user id inferred from
     * bootstrap and the latest session token are included on reconnects.
     */
    private fun joinCallRoom() {
        val payload = JSONObject()
            .put("callId", callId.toIntOrNull() ?: callId)
            .put("peerId", localPeerId)
            .put("runtime", "android-native")
            .put("runtimeInstanceId", runtimeInstanceId)
        config.appVersion?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("appVersion", it) }
        localUserId?.takeIf { it > 0L }?.let { payload.put("userId", it) }
        // Токен сессии уходит и в socket auth, и в payload join_call.
        val sessionToken = sessionTokenForJoin()
        if (sessionToken != null) payload.put("sessionToken", sessionToken)
        // Records the token actually sent, or the socket auth token when none was added, for the
        // session_invalid report.
        lastJoinSessionToken = sessionToken ?: socketAuthToken
        if (isPublicRoom) {
            // The room code is sent under both roomCode and publicId with the same value. Rooms
            // without a resolvable code join without either.
            roomAccessCode()?.let { payload.put("roomCode", it).put("publicId", it) }
        }
        val current = socket ?: return
        current.emit("join_call", payload)
        // The id is taken right after emitting. A socket that is not connected leaves
        // joinedSocketId null, so signals keep queuing.
        joinedSocketId = if (current.connected()) current.id() else null
        if (joinedSocketId != null) flushPendingSignals()
        Log.i(
            TAG,
            "join_call sent callId=$callId peerId=$localPeerId " +
                "userId=$localUserId session=${sessionToken != null}"
        )
    }

    private fun handleJoinedCall() {
        // Claims the initial state again on every joined_call, which also restarts the heartbeat.
        claimRuntime(initialControlState())
        requestRoomModerationSync()
        listener?.onJoined(localPeerId)
        // Forced, so only an "unavailable" microphone is announced at join time.
        emitPeerMediaState(force = true)
        // Исходящий личный звонок сам объявляет удалённого пира готовым и шлёт offer первым.
        if (!isPublicRoom && outgoing) {
            seenPeers += DIRECT_REMOTE_PEER_ID
            listener?.onPeerReady(DIRECT_REMOTE_PEER_ID, true)
        }
        Log.i(TAG, "joined_call callId=$callId")
    }

    /** Снимок участников; попутно обновляет [ownerPeerIds]. */
    private fun participantsList(): List<SozvCallParticipant> {
        // Must run before announcePeers in each handler so shouldInitiateMeshOffer sees the owner
        // flags of the latest snapshot.
        ownerPeerIds = participants.values.filter { it.isOwner }.map { it.peerId }.toSet()
        return participants.values.toList()
    }

    /**
     * Re-announces every seen peer on each update, not only new ones, in sorted order. Listeners
     * can receive onPeerReady repeatedly for the same peer.
     */
    private fun announcePeers() {
        seenPeers.sorted().forEach { p ->
            listener?.onPeerReady(p, shouldInitiateMeshOffer(p))
        }
    }

    // --- handlers -------------------------------------------------------------------

    private fun handleOpenRoomParticipants(data: Array<Any?>) {
        // Treats the list as a full snapshot. Entries without a peerId and the local peer are
        // skipped, and a later duplicate peerId replaces the earlier one.
        if (!isPublicRoom) return
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        val array = payload.optJSONArray("participants") ?: JSONArray()
        val next = LinkedHashMap<String, SozvCallParticipant>()
        for (i in 0 until array.length()) {
            val p = array.optJSONObject(i) ?: continue
            val peerId = p.optString("peerId").trim()
            if (peerId.isEmpty() || peerId == localPeerId) continue
            next[peerId] = participantFromPayload(peerId, p)
        }
        // Any seen peer missing from the snapshot gets onPeerLeft, even one known only from SDP or
        // ICE.
        val removed = seenPeers.filter { it !in next }
        for (r in removed) { seenPeers.remove(r); listener?.onPeerLeft(r) }
        participants.clear(); participants.putAll(next)
        seenPeers.addAll(next.keys)
        // onParticipants goes first because participantsList refreshes ownerPeerIds, which
        // announcePeers then relies on.
        listener?.onParticipants(participantsList())
        announcePeers()
    }

    private fun handleParticipantJoined(data: Array<Any?>) {
        if (!isPublicRoom) return
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        val p = payload.optJSONObject("participant")
        // Reads the peerId from the participant object when one exists, and from the top level
        // only when the object is absent.
        val peerId = (p?.optString("peerId") ?: payload.optString("peerId")).trim()
        if (peerId.isEmpty() || peerId == localPeerId) return
        participants[peerId] = participantFromPayload(peerId, p)
        seenPeers.add(peerId)
        listener?.onParticipants(participantsList())
        announcePeers()
        // Новому участнику сразу сообщаем своё состояние микрофона.
        emitPeerMediaState(force = true)
    }

    private fun handleParticipantLeft(data: Array<Any?>) {
        if (!isPublicRoom) return
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        val peerId = payload.optString("peerId").trim()
        if (peerId.isEmpty()) return
        // The peer is removed from both maps before the listeners hear about it. Unknown peer ids
        // still trigger onPeerLeft.
        participants.remove(peerId); seenPeers.remove(peerId); listener?.onPeerLeft(peerId)
        listener?.onParticipants(participantsList())
    }

    private fun handleDirectPeerLeft(data: Array<Any?>) {
        if (isPublicRoom) return
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        val socketId = payload.optString("socketId").trim()
        // A socketId equal to our own joined id is treated as our own departure and ignored. An
        // empty socketId counts as the remote peer leaving.
        if (socketId.isNotEmpty() && socketId == joinedSocketId) return
        Log.i(TAG, "peer_left (direct) callId=$callId socket=$socketId")
        listener?.onPeerLeft(DIRECT_REMOTE_PEER_ID)
    }

    private fun handlePeerJoined(data: Array<Any?>) {
        if (isPublicRoom) return
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        seenPeers += DIRECT_REMOTE_PEER_ID
        // In a direct call the offer decision falls to the peer-id comparison, because owner roles
        // apply only to rooms.
        listener?.onPeerReady(DIRECT_REMOTE_PEER_ID, shouldInitiateMeshOffer(DIRECT_REMOTE_PEER_ID))
        emitPeerMediaState(force = true)
    }

    private fun handleSdp(data: Array<Any?>, event: String) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        if (!matchesTargetedMeshPayload(payload, event)) return
        // A room signal without senderPeerId resolves to "" and is dropped. A direct call maps it
        // to the fixed remote peer id.
        val remotePeerId = resolveRemotePeerId(payload)
        if (remotePeerId.isEmpty() || remotePeerId == localPeerId) return
        val desc = sessionDescriptionFromPayload(payload) ?: return
        // Recording the sender lets later participant updates announce a peer that was first seen
        // through SDP.
        seenPeers += remotePeerId
        if (event == "webrtc_offer") listener?.onRemoteOffer(remotePeerId, desc)
        else listener?.onRemoteAnswer(remotePeerId, desc)
    }

    private fun handleRemoteIce(data: Array<Any?>) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        if (!matchesTargetedMeshPayload(payload, "webrtc_ice")) return
        val remotePeerId = resolveRemotePeerId(payload)
        if (remotePeerId.isEmpty() || remotePeerId == localPeerId) return
        val ic = payload.optJSONObject("candidate") ?: return
        val candidate = ic.optString("candidate")
        if (candidate.isBlank()) return
        seenPeers += remotePeerId
        // A blank sdpMid becomes null, and a missing sdpMLineIndex becomes 0.
        listener?.onRemoteIce(
            remotePeerId,
            SozvIceCandidate(
                candidate,
                ic.optString("sdpMid").takeIf { it.isNotBlank() },
                ic.optInt("sdpMLineIndex", 0)
            )
        )
    }

    private fun handleCallStatus(data: Array<Any?>) {
        val payload = payloadObject(data) ?: return
        if (!matchesCurrentCall(payload)) return
        val status = payload.optString("status")
        // Matching ignores case, and statuses not listed are ignored. Example: "Rejected" with
        // reason "BUSY" ends with BUSY, and any other reason ends with REJECTED.
        when (status.lowercase(Locale.ROOT)) {
            "accepted" -> listener?.onStatus(SozvCallStatus.ACCEPTED, status)
            "ended" -> endFromSource(SozvCallEndReason.ENDED, "status-$status")
            "rejected" -> {
                // Занятость приходит как rejected с reason=busy.
                val rejectReason = payload.optString("reason").trim().lowercase(Locale.ROOT)
                if (rejectReason == "busy") {
                    endFromSource(SozvCallEndReason.BUSY, "status-busy")
                } else {
                    endFromSource(SozvCallEndReason.REJECTED, "status-$status")
                }
            }
            "missed" -> endFromSource(SozvCallEndReason.MISSED, "status-$status")
        }
    }

    /**
     * Returns the first key whose trimmed value is non-empty and not the text "null", which is how
     * a JSON null reads through optString.
     */
    private fun optTrimmedString(obj: JSONObject?, vararg keys: String): String? {
        if (obj == null) return null
        for (key in keys) {
            val value = obj.optString(key).trim()
            if (value.isNotEmpty() && value != "null") return value
        }
        return null
    }

    private fun optPresentBoolean(obj: JSONObject?, vararg keys: String): Boolean? {
        if (obj == null) return null
        // Returns null only when every key is missing or null, so an explicit false is kept as
        // false rather than unknown.
        for (key in keys) if (obj.has(key) && !obj.isNull(key)) return obj.optBoolean(key)
        return null
    }

    /** Участник открытой комнаты из WS-payload; поля читаются в camelCase и snake_case. */
    private fun participantFromPayload(peerId: String, payload: JSONObject?): SozvCallParticipant {
        // Example: " 0042 " gives "42", while "0", "-3" or "abc" give null. A null payload yields
        // a participant with only peerId and isOwner false.
        val userId = optTrimmedString(payload, "userId", "user_id")
            ?.toLongOrNull()?.takeIf { it > 0L }?.toString()
        return SozvCallParticipant(
            peerId = peerId,
            userId = userId,
            displayName = optTrimmedString(payload, "displayName", "display_name", "name"),
            avatarUrl = optTrimmedString(payload, "avatarUrl", "avatar_url"),
            isOwner = optPresentBoolean(payload, "isOwner", "is_owner") ?: false,
            isKnown = optPresentBoolean(payload, "isKnown", "is_known"),
            connectionState = optTrimmedString(payload, "connectionState", "connection_state")
        )
    }

    private fun buildSdpPayload(description: SozvSessionDescription, targetPeerId: String): JSONObject {
        val sdp = JSONObject().put("type", description.type.wire).put("sdp", description.sdp)
        val payload = JSONObject().put("callId", callId.toIntOrNull() ?: callId).put("sdp", sdp)
        // Only rooms attach sender and target ids; direct calls rely on the receiver's fixed
        // remote id.
        if (isPublicRoom) payload.put("senderPeerId", localPeerId).put("targetPeerId", targetPeerId)
        return payload
    }

    private fun matchesCurrentCall(payload: JSONObject): Boolean {
        // Falls back to the id field when callId is empty. Example: {"callId":42} matches a
        // configured callId "42", but "042" does not.
        val id = payload.optString("callId").trim().ifEmpty { payload.optString("id").trim() }
        return id == callId
    }

    // Отсекает сигналы, адресованные другому пиру, и эхо собственных сигналов
    // (senderPeerId == localPeerId).
    private fun matchesTargetedMeshPayload(payload: JSONObject, event: String): Boolean {
        val target = payload.optString("targetPeerId").trim()
        if (target.isNotEmpty() && target != localPeerId) {
            Log.d(TAG, "$event ignored for target=$target local=$localPeerId")
            return false
        }
        // A signal whose sender is the local peer is dropped even when it carries no target.
        if (payload.optString("senderPeerId").trim() == localPeerId) return false
        return true
    }

    private fun resolveRemotePeerId(payload: JSONObject): String {
        val senderPeerId = payload.optString("senderPeerId").trim()
        if (senderPeerId.isNotEmpty()) return senderPeerId
        // The empty result for rooms makes callers drop the signal.
        return if (isPublicRoom) "" else DIRECT_REMOTE_PEER_ID
    }

    private fun notifyServerEnded() {
        val url = config.endUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Any error is thrown to the caller. leave wraps this call in runCatching.
        fetchJson("PUT", url, JSONObject().put("reason", "android-native"))
    }

    private fun payloadObject(data: Array<Any?>): JSONObject? {
        // Only the first socket argument is used. A JSONObject is used as is, and anything else is
        // parsed from its text; parse failures give null.
        val any = data.firstOrNull() ?: return null
        if (any is JSONObject) return any
        if (any is String) return runCatching { JSONObject(any) }.getOrNull()
        return runCatching { JSONObject(any.toString()) }.getOrNull()
    }
    private fun sessionDescriptionFromPayload(payload: JSONObject): SozvSessionDescription? {
        val obj = payload.optJSONObject("sdp") ?: return null
        // Type matching ignores case. Other types, or a blank sdp, give null so the handler drops
        // the signal.
        val type = when (obj.optString("type").lowercase(Locale.ROOT)) {
            "offer" -> SozvSessionDescription.Type.OFFER
            "answer" -> SozvSessionDescription.Type.ANSWER
            else -> return null
        }
        val sdp = obj.optString("sdp"); if (sdp.isBlank()) return null
        return SozvSessionDescription(type, sdp)
    }

    /** JSON-запрос через HttpURLConnection + org.json; ответ не 2xx → [HttpJsonException]. */
    private fun fetchJson(method: String, urlString: String, body: JSONObject?): JSONObject {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        // Decoration runs first, so the session header is replaced only when decoration already
        // set one.
        SozvChatKit.decorateConnection(connection)
        // Если заголовок сессии уже выставлен, подменяем его токеном аккаунта звонка.
        if (connection.getRequestProperty(SESSION_HEADER) != null) {
            // If the call account has no usable token, the decorated header is kept unchanged.
            sessionTokenForJoin()?.let { connection.setRequestProperty(SESSION_HEADER, it) }
        }
        connection.requestMethod = method
        // 12 s for connect and for each read.
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
        }
        // Non-2xx bodies are read from the error stream when one exists, so the exception carries
        // the server's text.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
        val responseBody = stream.bufferedReader().use { it.readText() }
        if (connection.responseCode !in 200..299) {
            throw HttpJsonException(connection.responseCode, responseBody)
        }
        // A 2xx body that is not a JSON object throws JSONException, so callers see HTTP and parse
        // errors alike.
        return JSONObject(responseBody)
    }

    private fun parseIceServers(array: JSONArray?): List<SozvIceServer> {
        if (array == null) return emptyList()
        val result = mutableListOf<SozvIceServer>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val urls = mutableListOf<String>()
            // urls may be an array or a single string. Blank entries are dropped, and servers left
            // with no URL are skipped.
            when (val raw = o.opt("urls")) {
                is JSONArray -> for (j in 0 until raw.length()) raw.optString(j).trim().takeIf { it.isNotEmpty() }?.let(urls::add)
                is String -> raw.trim().takeIf { it.isNotEmpty() }?.let(urls::add)
            }
            if (urls.isEmpty()) continue
            // A blank username or credential becomes null.
            result += SozvIceServer(urls, o.optString("username").trim().takeIf { it.isNotEmpty() }, o.optString("credential").trim().takeIf { it.isNotEmpty() })
        }
        return result
    }

    private companion object {
        const val TAG = "SozvAppCallSignaling"
        /**
         * Beat interval. The 30 s lease below spans three beats, so a lease is renewed after a
         * single missed beat.
         */
        const val CONTROL_HEARTBEAT_INTERVAL_MS = 10_000L
        const val CONTROL_LEASE_TTL_MS = 30_000L
        const val DIRECT_REMOTE_PEER_ID = "direct-remote-peer"
        // Ограниченная очередь исходящих WebRTC-сигналов до join_call.
        const val MAX_PENDING_SIGNALS = 256
        // Заголовок сессии вошедшего аккаунта.
        const val SESSION_HEADER = "X-Sozv-Session"
    }
}
