/*
 * Starts or joins native room and group calls through a JSON REST backend without blocking the
 * caller. Each public entry point checks its input, then hands a block to run, which executes it
 * on one background thread, turns exceptions into Result.Failed codes and posts the Result to the
 * main looper. Blocks fetch JSON through http, build a Target, and join re-reads the call, rejects
 * ended or non-room calls and waits while start runs on the main thread. start reopens an existing
 * call, reports Busy, or boots SozvCallRuntime with signaling URLs and shows the call screen.
 * createRoom alone runs on the caller's thread and throws instead of returning a Result.
 */
package one.sozv.chatkit.call

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import one.sozv.chatkit.SozvChatKit
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

object SozvRoomCall {
    private const val TAG = "SozvRoomCall"

    /**
     * apiBaseUrl prefixes every REST and signaling URL, frontendUrl prefixes share links, and
     * userId is sent as the current user and compared with caller_id to decide who organizes a
     * room.
     */
    data class Config(
        val apiBaseUrl: String,
        val frontendUrl: String = "https://app.example",
        val userId: Long,
        val locale: String? = null,
        val appVersion: String? = null,
        val presentation: SozvCallPresentation = SozvCallPresentation(),
        val selfName: String? = null,
    )

    /**
     * startWithCamera null means "follow the call's type"; even when true, the camera starts only
     * for video calls. startMuted toggles mute once the runtime has started.
     */
    data class JoinOptions(val startMuted: Boolean = false, val startWithCamera: Boolean? = null)

    data class Room(val callId: String, val code: String, val shareUrl: String, val autoAccept: Boolean)

    /**
     * Failed codes are either server error codes, HTTP-derived codes such as "http_500", or fixed
     * codes like "network" and "runtime"; failureKey turns any of them into display text.
     */
    sealed class Result {
        data class Started(val callId: String, val created: Boolean = false) : Result()
        data class Busy(val currentCallId: String, val requestedCallId: String) : Result()
        data class Failed(val code: String) : Result()
    }

    interface Callback { fun onResult(result: Result) }

    /**
     * The single worker thread handles requests one at a time in submission order, and join parks
     * it while start runs on main, so a queued request waits for the previous start to finish.
     */
    private val main = Handler(Looper.getMainLooper())
    private val backgroundExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sozv-room-call")
    }

    @JvmStatic
    fun startGroupCall(
        context: Context,
        config: Config,
        groupId: Long,
        video: Boolean,
        callback: Callback,
    ) {
        // The application context is kept instead of the caller's because the block runs later on
        // another thread.
        val appContext = context.applicationContext
        run(callback) {
            val body = JSONObject()
                .put("currentUserId", config.userId)
                .put("callType", if (video) "video" else "audio")
            // A missing "call" object reports the server's "error" code if there is one, otherwise
            // the fixed fallback.
            val payload = http(config, "POST", "/api/groups/$groupId/calls/start", body)
            val call = payload.optJSONObject("call")
                ?: return@run Result.Failed(payload.errorCode("group_call_start_failed"))
            val group = payload.optJSONObject("group")
            val callId = call.idString() ?: return@run Result.Failed("group_call_start_failed")
            // The camera follows the audio/video choice, and created defaults to true when the
            // server omits the flag.
            join(
                appContext,
                config,
                Target(
                    callId = callId,
                    code = call.optStringOrNull("public_id"),
                    title = group?.optStringOrNull("name"),
                    avatarUrl = group?.optStringOrNull("avatarUrl"),
                    created = payload.optBoolean("created", true),
                    isGroup = true,
                ),
                JoinOptions(startWithCamera = video),
            )
        }
    }

    @JvmStatic
    fun joinGroupCall(context: Context, config: Config, groupId: Long, callback: Callback) {
        val appContext = context.applicationContext
        run(callback) {
            // A 404 here surfaces as "not_found" through HttpFailure, which failureKey groups with
            // the unavailable-room message.
            val payload = http(
                config,
                "GET",
                "/api/groups/$groupId/calls/active?currentUserId=${config.userId}",
            )
            val call = payload.optJSONObject("call")
                ?: return@run Result.Failed(payload.errorCode("group_call_unavailable"))
            val group = payload.optJSONObject("group")
            val callId = call.idString() ?: return@run Result.Failed("group_call_unavailable")
            join(
                appContext,
                config,
                Target(
                    callId = callId,
                    code = call.optStringOrNull("public_id"),
                    title = group?.optStringOrNull("name"),
                    avatarUrl = group?.optStringOrNull("avatarUrl"),
                    isGroup = true,
                ),
                JoinOptions(),
            )
        }
    }

    @JvmStatic
    @JvmOverloads
    fun joinRoom(context: Context, config: Config, code: String, options: JoinOptions = JoinOptions(), callback: Callback) {
        val appContext = context.applicationContext
        // An invalid code is reported synchronously on the calling thread, not posted through the
        // main handler like every other result.
        val normalizedCode = normalizeRoomCode(code)
            ?: run { callback.onResult(Result.Failed("room_code_invalid")); return }
        run(callback) {
            // Any response without a usable call id is reported as "room_not_found", whatever the
            // server's error said.
            val payload = http(config, "GET", "/api/calls/by-public/${Uri.encode(normalizedCode)}")
            val call = payload.optJSONObject("call")
                ?: return@run Result.Failed("room_not_found")
            val callId = call.idString() ?: return@run Result.Failed("room_not_found")
            join(appContext, config, Target(callId, code = normalizedCode), options)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun joinCall(context: Context, config: Config, callId: String, code: String? = null, callback: Callback) {
        val appContext = context.applicationContext
        // The id is trimmed and must be all digits: " 42 " becomes "42", while "4a" or "" fails
        // with "call_invalid" at once. An unparsable code becomes null, so join then runs without
        // a publicId.
        val normalizedCallId = callId.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
            ?: run { callback.onResult(Result.Failed("call_invalid")); return }
        run(callback) {
            join(appContext, config, Target(normalizedCallId, normalizeRoomCode(code)), JoinOptions())
        }
    }

    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun createRoom(config: Config, autoAccept: Boolean = true): Room {
        // Performs network I/O on the calling thread, so callers run it off the main thread; HTTP
        // errors escape as HttpFailure and malformed payloads as IllegalStateException carrying a
        // code.
        val payload = http(
            config,
            "POST",
            "/api/calls/open",
            JSONObject().put("caller_id", config.userId).put("auto_accept_participants", autoAccept),
        )
        val call = payload.optJSONObject("call") ?: throw IllegalStateException(payload.errorCode("room_create_failed"))
        val id = call.idString() ?: throw IllegalStateException("room_create_failed")
        val code = call.optStringOrNull("public_id") ?: throw IllegalStateException("room_create_failed")
        return Room(
            id,
            code,
            payload.optStringOrNull("shareUrl") ?: shareUrl(config, code),
            if (call.has("open_room_auto_accept")) call.optBoolean("open_room_auto_accept") else autoAccept,
        )
    }

    @JvmStatic
    @JvmOverloads
    fun failureText(code: String, locale: String? = null): String = NativeCallL10n.t(failureKey(code), locale)

    /**
     * The returned English phrases serve as lookup keys for NativeCallL10n; any code not listed,
     * such as "network", "runtime" or "http_503", falls to the generic start failure.
     */
    internal fun failureKey(code: String): String = when (code) {
        "room_not_found", "not_found", "room_code_invalid", "call_invalid" -> "The room is unavailable"
        "group_forbidden", "group_not_found", "group_call_unavailable", "call_ended" -> "The call is no longer available"
        else -> "Could not start the call"
    }

    /**
     * A trimmed value that already matches ROOM_CODE is returned as is; anything else is tried as
     * a link, and null or blank input gives null.
     */
    @JvmStatic
    fun normalizeRoomCode(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (ROOM_CODE.matches(value)) return value
        return parseRoomCodeFromUrl(value)
    }

    @JvmStatic
    fun parseRoomCodeFromUrl(raw: String?): String? {
        // Parsing and getQueryParameter are wrapped because the latter throws on non-hierarchical
        // URIs, and such input should yield null rather than an exception.
        val uri = runCatching { Uri.parse(raw?.trim() ?: "") }.getOrNull() ?: return null
        return roomCodeFrom(uri.scheme, uri.host, uri.pathSegments.orEmpty(), runCatching { uri.getQueryParameter("room") }.getOrNull())
    }

    private fun roomCodeFromCode(value: String?): String? = value?.trim()?.takeIf(ROOM_CODE::matches)

    // Accepts the app scheme with a "room" host, or web links of the form /room/<code> or /<code>.
    internal fun roomCodeFrom(scheme: String?, host: String?, segments: List<String>, roomQuery: String?): String? {
        // A valid "room" query parameter takes priority over scheme, host and path.
        roomCodeFromCode(roomQuery)?.let { return it }
        val normalizedScheme = scheme?.lowercase(Locale.ROOT)
        val normalizedHost = host?.lowercase(Locale.ROOT).orEmpty()
        // Blank segments are dropped so a trailing slash does not change the segment count checked
        // below.
        val cleanSegments = segments.filter { it.isNotBlank() }
        // A single-segment web path is read as a code only when it is not a reserved app route, so
        // a link like /chat is never mistaken for a room.
        return when (normalizedScheme) {
            "sozvone" -> if (normalizedHost == "room") roomCodeFromCode(cleanSegments.firstOrNull()) else null
            "https", "http" -> {
                if (normalizedHost != "" && !normalizedHost.endsWith("")) {
                    null
                } else if (cleanSegments.size == 2 && cleanSegments[0].equals("room", ignoreCase = true)) {
                    roomCodeFromCode(cleanSegments[1])
                } else if (cleanSegments.size == 1 && cleanSegments[0].lowercase(Locale.ROOT) !in RESERVED_PATHS) {
                    roomCodeFromCode(cleanSegments[0])
                } else null
            }
            else -> null
        }
    }

    /**
     * HttpFailure keeps its own code, while any other exception (I/O, JSON, IllegalState) is
     * logged and reported as "network"; the callback is always invoked through the main handler.
     */
    private fun run(callback: Callback, block: () -> Result) {
        backgroundExecutor.execute {
            val result = try {
                block()
            } catch (failure: HttpFailure) {
                Result.Failed(failure.code)
            } catch (e: Exception) {
                Log.w(TAG, "room call request failed", e)
                Result.Failed("network")
            }
            if (result is Result.Failed) Log.i(TAG, "room call not started: ${result.code}")
            main.post { callback.onResult(result) }
        }
    }

    /**
     * Must run on the background worker: called on the main thread, future.get would block before
     * the posted start could ever run.
     */
    private fun join(context: Context, config: Config, target: Target, options: JoinOptions): Result {
        // The public code goes along as publicId when one is known.
        val query = target.code?.let { "?publicId=${Uri.encode(it)}" }.orEmpty()
        val payload = http(config, "GET", "/api/calls/${Uri.encode(target.callId)}$query")
        val call = payload.optJSONObject("call") ?: return Result.Failed("not_found")
        val status = call.optString("status").trim().lowercase(Locale.ROOT)
        // Status is trimmed and lowercased first, so " Ended " also counts as terminal.
        if (status in TERMINAL_STATUSES) return Result.Failed("call_ended")
        val caller = call.optLong("caller_id", 0L)
        val receiver = call.optLong("receiver_id", 0L)
        // Only calls whose caller and receiver are the same positive user are rooms: caller 7 with
        // receiver 7 continues, caller 7 with receiver 9 gives "not_a_room".
        if (caller > 0L && caller == receiver) {
            // Values the entry point already had win over those in the call payload.
            val code = target.code ?: call.optStringOrNull("public_id")
            val title = target.title ?: call.optJSONObject("group")?.optStringOrNull("name")
                ?: call.optJSONObject("groupCall")?.optStringOrNull("groupName")
            // The user is organizer when the caller id equals config.userId, and the call is a
            // group call if the Target says so or the payload carries a group or groupCall object.
            val launch = Launch(
                callId = target.callId,
                isGroup = target.isGroup || call.optJSONObject("group") != null || call.optJSONObject("groupCall") != null,
                organizer = caller == config.userId,
                isVideo = call.optString("type").equals("video", ignoreCase = true),
                title = title,
                avatarUrl = target.avatarUrl,
                shareUrl = shareUrl(config, code ?: target.callId),
                code = code,
                aiAnalysis = call.optBoolean("ai_analysis", false),
                created = target.created,
            )
            val future = CompletableFuture<Result>()
            // The call runtime is started on the main thread; this worker waits for the outcome.
            main.post {
                // Exceptions from start become "runtime" here, so the future always completes with
                // a Result.
                val result = runCatching { start(context, config, launch, options) }.getOrElse { error ->
                    Log.e(TAG, "room runtime start failed callId=${launch.callId}", error)
                    Result.Failed("runtime")
                }
                future.complete(result)
            }
            return future.get()
        }
        return Result.Failed("not_a_room")
    }

    private fun start(context: Context, config: Config, launch: Launch, options: JoinOptions): Result {
        val callId = launch.callId
        // Rejoining a call that is already active or on hold just reopens its screen and counts as
        // Started.
        if (SozvCallRuntime.hasActiveCall(callId) || SozvCallRuntime.heldCallId() == callId) {
            SozvCallKit.launchCallScreen(context, callId)
            return Result.Started(callId, launch.created)
        }
        // The busy call id comes from the active call's JSON, falling back to the held id, and may
        // be empty when neither is available.
        if (SozvCallRuntime.hasLiveCallOtherThan(callId)) {
            val current = SozvCallRuntime.getActiveCall()?.optString("callId")?.trim()?.takeIf { it.isNotEmpty() }
                ?: SozvCallRuntime.heldCallId().orEmpty()
            return Result.Busy(current, callId)
        }
        val base = config.apiBaseUrl.trimEnd(*charArrayOf())
        val encoded = Uri.encode(callId)
        // For an audio call the camera stays off even if startWithCamera is true: isVideo false
        // makes startWithCamera false below.
        val video = options.startWithCamera ?: launch.isVideo
        val started = SozvCallRuntime.start(
            context,
            SozvCallStartConfig(
                callId = callId,
                backendCall = true,
                isVideo = launch.isVideo,
                startWithCamera = launch.isVideo && video,
                startWithVideoAnalysis = true,
                organizer = launch.organizer,
                title = launch.title,
                avatarUrl = launch.avatarUrl,
                shareUrl = launch.shareUrl,
                defaultSelfUserId = config.userId,
                locale = config.locale,
                presentation = config.presentation.copy(aiAnalysis = config.presentation.aiAnalysis || launch.aiAnalysis),
            ),
        ) {
            // All signaling endpoints sit under apiBaseUrl/api/calls/<encoded id>; bootstrap adds
            // publicId when a code is known, and the session lambda falls back to config.userId
            // when no session id is given.
            SozvAppCallSignaling(
                SozvAppCallSignaling.Config(
                    callId = callId,
                    outgoing = true,
                    isRoom = true,
                    isRoomOrganizer = launch.organizer,
                    localUserId = config.userId,
                    shareUrl = launch.shareUrl,
                    bootstrapUrl = "$base/api/calls/$encoded/native/bootstrap${launch.code?.let { "?publicId=${Uri.encode(it)}" }.orEmpty()}",
                    controlClaimUrl = "$base/api/calls/$encoded/control/claim-runtime",
                    controlHeartbeatUrl = "$base/api/calls/$encoded/control/heartbeat-runtime",
                    endUrl = "$base/api/calls/$encoded/end?userId=${config.userId}",
                    contactName = launch.title,
                    contactAvatarUrl = launch.avatarUrl,
                    session = { sessionId -> SozvChatKit.sessionProvider?.invoke(sessionId ?: config.userId) },
                    appVersion = config.appVersion,
                ),
            )
        }
        // A runtime response without supported=true is treated as a failed start.
        if (!started.optBoolean("supported", false)) {
            Log.w(TAG, "room runtime did not start callId=$callId")
            return Result.Failed("runtime")
        }
        // The screen metadata is created with the configured locale if none exists yet, then
        // overlaid with room details.
        NativeCallScreenStore.updateCallExtras(callId) { snap ->
            snap.copy(callMeta = roomMeta(snap.callMeta ?: NativeCallScreenMetaState(config.locale), launch, config))
        }
        // Mute is applied only after a successful start, and a failure to toggle it does not fail
        // the join.
        if (options.startMuted) runCatching { SozvCallRuntime.handleControlAction(context, callId, "toggle-mute") }
        Log.i(TAG, "room call started natively callId=$callId organizer=${launch.organizer} video=${launch.isVideo}")
        SozvCallKit.launchCallScreen(context, callId)
        return Result.Started(callId, launch.created)
    }

    /**
     * Non-organizers see the share link, and promotion to a group is offered only to the organizer
     * of a non-group call that has no promoted group name yet. An existing selfName wins over the
     * trimmed config value.
     */
    private fun roomMeta(meta: NativeCallScreenMetaState, launch: Launch, config: Config): NativeCallScreenMetaState =
        meta.copy(
            isGroupCall = launch.isGroup,
            promotedGroupName = if (launch.isGroup) launch.title else null,
            isOrganizer = launch.organizer,
            showShareLink = !launch.organizer,
            showPromoteToGroup = launch.organizer && !launch.isGroup && meta.promotedGroupName == null,
            selfName = meta.selfName ?: config.selfName?.trim()?.takeIf(String::isNotEmpty),
        )

    /**
     * The handle is the public code or, without one, the numeric call id, URL-encoded and appended
     * as a single path segment.
     */
    private fun shareUrl(config: Config, handle: String): String = "${config.frontendUrl.trimEnd(*charArrayOf())}/${Uri.encode(handle)}"

    /**
     * Returns the parsed body for 2xx responses and throws HttpFailure otherwise; the connection
     * is always disconnected in finally.
     */
    private fun http(config: Config, method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(config.apiBaseUrl.trimEnd(*charArrayOf()) + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            // Headers from the shared decorator are applied before the method and body, so every
            // request carries them.
            SozvChatKit.decorateConnection(connection)
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the reply, subject to the
            // timeouts set above.
            val status = connection.responseCode
            // Error responses are read from errorStream; an unreadable or missing body becomes an
            // empty string.
            val raw = runCatching {
                (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { stream -> stream.bufferedReader(Charsets.UTF_8).use { it.readText() } }
            }.getOrNull().orEmpty()
            // A body that is not a JSON object becomes an empty object, so a 2xx with junk reaches
            // callers' missing-"call" branches.
            val payload = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
            if (status !in 200..299) {
                Log.w(TAG, "$method $path -> HTTP $status")
                // A body "error" code wins; otherwise 404 maps to "not_found" and other statuses
                // to "http_<status>", so a bare 500 gives "http_500".
                throw HttpFailure(payload.errorCode(if (status == 404) "not_found" else "http_$status"))
            }
            return payload
        } finally {
            connection.disconnect()
        }
    }

    // The server sends "error" either as a plain code string or as an object carrying a "code".
    private fun JSONObject.errorCode(fallback: String): String {
        val value = opt("error")
        // String values that start with "{" are not taken as codes and fall through to the
        // fallback.
        if (value is String && value.isNotBlank() && !value.startsWith("{")) return value
        if (value is JSONObject) {
            value.optString("code").takeIf { it.isNotBlank() }?.let { return it }
        }
        return fallback
    }

    /**
     * The value is rendered as text, trimmed and kept only if it is all digits, so 123 and " 123 "
     * both give "123" while JSON null, shown as "null", is rejected.
     */
    private fun JSONObject.idString(): String? = opt("")?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it.all(Char::isDigit) }
    /**
     * JSON null and blank values both come back as null, and other values are trimmed.
     */
    private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key).trim().takeIf(String::isNotEmpty)
    /**
     * Its code becomes the Result.Failed code in run.
     */
    private class HttpFailure(val code: String) : Exception(code)
    /**
     * Holds what an entry point already knows before join fetches the call; created stays false
     * unless the server reported a new call.
     */
    private data class Target(
        val callId: String,
        val code: String? = null,
        val title: String? = null,
        val avatarUrl: String? = null,
        val created: Boolean = false,
        val isGroup: Boolean = false,
    )
    /**
     * The merged view of Target and call payload that start needs to boot the runtime and fill
     * screen metadata.
     */
    private data class Launch(
        val callId: String,
        val isGroup: Boolean,
        val organizer: Boolean,
        val isVideo: Boolean,
        val title: String?,
        val avatarUrl: String?,
        val shareUrl: String,
        val code: String?,
        val aiAnalysis: Boolean,
        val created: Boolean,
    )

    private val ROOM_CODE = Regex("")
    /**
     * First path segments that belong to the web app's own routes and are never read as room
     * codes.
     */
    private val RESERVED_PATHS = setOf("account-deletion", "api", "app", "assets", "auth", "auth-success", "call", "calls", "chat", "community-standards", "downloads", "external", "group", "group-invite", "groups", "install", "messages", "oauth-bridge", "phone-bridge", "privacy", "support", "telegram-bridge", "terms", "", "room")
    /**
     * Calls in any of these states cannot be joined and are reported as "call_ended".
     */
    private val TERMINAL_STATUSES = setOf("missed", "rejected", "ended")
}
