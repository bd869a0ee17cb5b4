package one.sozv.chatkit.call

import java.util.concurrent.ConcurrentHashMap

/** The group sessions of the running calls, by call id. */
object SozvGroupCalls {
    private val sessions = ConcurrentHashMap<String, SozvGroupSession>()

    fun put(session: SozvGroupSession) {
        sessions[session.callId] = session
    }

    /** Removes the session of [callId] only while it is still [session]. */
    fun remove(callId: String, session: SozvGroupSession) {
        sessions.remove(callId, session)
    }

    fun get(callId: String?): SozvGroupSession? = callId?.let { sessions[it] }
}
