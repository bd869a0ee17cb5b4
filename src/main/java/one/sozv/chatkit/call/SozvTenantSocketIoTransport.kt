/*
 * Opens one Socket.IO connection to the room's origin and relays what it receives to a
 * SozvTenantTransport.Callbacks. start sets WebSocket-only, forced-new, reconnecting options and
 * passes them with the current session to SozvChatSocketSession.applyTo. It registers every
 * listener before it publishes and connects the socket. emit and emitWithAck read that shared
 * field, and close clears it before tearing the socket down.
 */
package one.sozv.chatkit.call

import android.util.Log
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import one.sozv.chatkit.SozvChatSocketSession
import org.json.JSONObject

/**
 * [SozvTenantTransport] over Socket.IO at the room's origin: WebSocket only, reconnecting, with
 * the account session (when there is one) in the handshake. Every incoming event is passed on.
 */
internal class SozvTenantSocketIoTransport(private val url: String) : SozvTenantTransport {
    /**
     * Volatile so that emits and close on other threads see the socket that start published.
     */
    @Volatile
    private var socket: Socket? = null

    override fun start(callbacks: SozvTenantTransport.Callbacks) {
        // A second start while a socket exists does nothing and keeps the first callbacks.
        if (socket != null) return
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            forceNew = true
            reconnection = true
        }
        SozvChatSocketSession.applyTo(options, SozvChatSocketSession.current())
        // Whitespace is trimmed, then trailing slashes are removed, so "x//" becomes "x".
        val s = IO.socket(url.trim().trimEnd('/'), options)
        s.on(Socket.EVENT_CONNECT) { callbacks.onConnected() }
        s.on(Socket.EVENT_DISCONNECT) { args -> callbacks.onDisconnected(args.firstOrNull()?.toString()) }
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val error = args.firstOrNull()
            callbacks.onConnectError((error as? Throwable)?.message ?: error?.toString())
        }
        s.onAnyIncoming { args ->
            val event = args.firstOrNull() as? String ?: return@onAnyIncoming
            // The first argument is the event name. The payload is the first later argument that
            // is a JSONObject, so events carrying only arrays or strings arrive with null.
            callbacks.onEvent(event, args.drop(1).firstOrNull { it is JSONObject } as? JSONObject)
        }
        socket = s
        s.connect()
    }

    override fun emit(event: String, payload: JSONObject) {
        socket?.emit(event, payload) ?: Log.w(TAG, "emit $event before start")
    }

    override fun emitWithAck(event: String, payload: JSONObject, onAck: (JSONObject?) -> Unit) {
        val s = socket
        if (s == null) {
            // Before start or after close, the ack runs at once with null rather than never.
            onAck(null)
            return
        }
        s.emit(event, arrayOf<Any>(payload), Ack { args -> onAck(args.firstOrNull { it is JSONObject } as? JSONObject) })
    }

    override fun close() {
        val s = socket ?: return
        // Cleared first so that emits racing with close take the null branch instead of using a
        // socket being torn down.
        socket = null
        s.off()
        s.offAnyIncoming()
        s.disconnect()
    }

    private companion object {
        const val TAG = "SozvTenantTransport"
    }
}
