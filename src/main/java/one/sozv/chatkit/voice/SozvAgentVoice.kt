package one.sozv.chatkit.voice

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the agent voice sessions running in calls: the call runtime asks it whether a call
 * is an agent voice call (no end toast, no reconnect notice) and lets it bring its own screen
 * back instead of the call screen.
 */
object SozvAgentVoice {
    private val sessions = ConcurrentHashMap<String, (Context) -> Boolean>()

    /** Marks [callId] as an agent voice call; [expand] reopens its screen. */
    @JvmStatic
    fun register(callId: String, expand: (Context) -> Boolean) {
        sessions[callId.trim()] = expand
    }

    @JvmStatic
    fun unregister(callId: String) {
        sessions.remove(callId.trim())
    }

    @JvmStatic
    fun isVoiceCall(callId: String?): Boolean = callId != null && sessions.containsKey(callId.trim())

    /** Reopens the voice screen of [callId]; false when it is not a voice call or it could not. */
    @JvmStatic
    fun expandCall(context: Context, callId: String?): Boolean {
        val expand = callId?.let { sessions[it.trim()] } ?: return false
        return runCatching { expand(context) }.getOrDefault(false)
    }
}
