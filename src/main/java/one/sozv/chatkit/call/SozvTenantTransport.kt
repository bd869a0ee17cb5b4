package one.sozv.chatkit.call

import org.json.JSONObject

/**
 * The event channel of a tenant room: started once, emits events (optionally with an
 * acknowledgement) and reports connection changes and every incoming event to [Callbacks].
 */
internal interface SozvTenantTransport {
    interface Callbacks {
        fun onConnected()
        fun onDisconnected(reason: String?)
        fun onConnectError(message: String?)
        fun onEvent(event: String, payload: JSONObject?)
    }

    fun start(callbacks: Callbacks)

    fun emit(event: String, payload: JSONObject)

    /** [onAck] gets the first acknowledgement argument that is an object, or null. */
    fun emitWithAck(event: String, payload: JSONObject, onAck: (JSONObject?) -> Unit)

    fun close()
}
