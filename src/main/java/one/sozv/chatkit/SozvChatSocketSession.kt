package one.sozv.chatkit

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import one.sozv.chatkit.call.SozvAppCallSignaling
import org.json.JSONObject

/** Shared account-session plumbing for every Socket.IO chat socket. */
object SozvChatSocketSession {
    const val SESSION_INVALID = "session_invalid"
    const val SESSION_REQUIRED = "session_required"
    const val SESSION_USER_MISMATCH = "session_user_mismatch"

    /** True for the three server-side session rejections. */
    fun isSessionError(code: String?): Boolean =
        code == SESSION_REQUIRED || code == SESSION_INVALID || code == SESSION_USER_MISMATCH

    /** One `sessionProvider` lookup, null when there is no usable token. */
    fun current(userId: Long? = null): SozvAppCallSignaling.Session? =
        runCatching {
            // A non-positive userId is passed to the provider as null. A provider that throws
            // counts as no session.
            SozvChatKit.sessionProvider?.invoke(userId?.takeIf { it > 0L })
        }.getOrNull()?.takeIf { it.token.isNotBlank() }

    /** Stamps the handshake `auth` payload ("sessionToken") onto socket options. */
    fun applyTo(options: IO.Options, session: SozvAppCallSignaling.Session?) {
        val token = session?.token?.trim()?.takeIf(String::isNotEmpty) ?: return
        options.auth = mapOf("sessionToken" to token)
    }

    /**
     * Joins the user room and resolves exactly one of [onReady] / [onRejected]. A missing token
     * or userId settles immediately ("session_required"); otherwise whichever of the server's
     * acknowledgement (`user_profile`) or failure (`user_room_error`, carrying an `error`
     * field) arrives first settles it, and both listeners detach.
     */
    fun join(
        socket: Socket,
        userId: Long,
        session: SozvAppCallSignaling.Session?,
        platform: String = "android-native",
        onReady: () -> Unit,
        onRejected: (String) -> Unit,
    ) {
        val token = session?.token?.trim()?.takeIf(String::isNotEmpty)
        if (token == null || userId <= 0L) {
            onRejected(SESSION_REQUIRED)
            return
        }
        // The flag is checked under the lock, so two listeners firing on different threads settle
        // only once. The callback itself runs outside the lock.
        val lock = Any()
        var settled = false
        // These are lateinit because settle detaches both listeners and each listener calls
        // settle.
        lateinit var onProfile: Emitter.Listener
        lateinit var onError: Emitter.Listener
        fun settle(block: () -> Unit) {
            synchronized(lock) {
                if (settled) return
                settled = true
            }
            // Both listeners are removed so later events on the shared socket don't call back
            // again.
            socket.off("user_profile", onProfile)
            socket.off("user_room_error", onError)
            block()
        }
        onProfile = Emitter.Listener { settle(onReady) }
        onError = Emitter.Listener { args ->
            val code = (args.firstOrNull() as? JSONObject)
                ?.optString("error")?.takeIf(String::isNotBlank)
                ?: "join_failed"
            settle { onRejected(code) }
        }
        // Listeners are registered before the emit so a fast reply is not missed.
        socket.on("user_profile", onProfile)
        socket.on("user_room_error", onError)
        socket.emit(
            "join_user_room",
            JSONObject().put("userId", userId).put("sessionToken", token).put("platform", platform),
        )
    }
}
