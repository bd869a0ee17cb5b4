package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * The ongoing native call, kept apart from the call screen: it stays while the screen is
 * minimized or shows another call, follows the runtime's media flags, and is dropped when the
 * call ends. Listeners get the changed snapshot on the main thread.
 */
object NativeOngoingCall {
    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = LinkedHashSet<(NativeCallScreenSnapshot) -> Unit>()
    private var state: NativeCallScreenSnapshot? = null
    private val endedIds = LinkedHashSet<String>()

    init {
        // Every snapshot the call screen shows is taken over as the ongoing call.
        NativeCallScreenStore.addListener { snapshot -> if (snapshot != null) onScreen(snapshot) }
    }

    private fun onScreen(snapshot: NativeCallScreenSnapshot) {
        synchronized(lock) {
            // A late screen update of an ended call does not bring it back.
            if (snapshot.callId in endedIds) return
            if (state == snapshot) return
            state = snapshot
        }
        notifyListeners(snapshot)
    }

    /** The ongoing call, or null. */
    fun current(): NativeCallScreenSnapshot? = synchronized(lock) { state }

    /** The ongoing call while the runtime still runs media for it. */
    fun currentNativeMedia(): NativeCallScreenSnapshot? {
        val snapshot = current() ?: return null
        val live = runCatching {
            SozvCallRuntime.hasActiveCall(snapshot.callId) || SozvTenantCall.isPlaceholder(snapshot.callId)
        }.getOrDefault(false)
        return snapshot.takeIf { live }
    }

    /** Makes [snapshot] the ongoing call, as after a swap or when a held call comes back. */
    fun replace(snapshot: NativeCallScreenSnapshot) {
        synchronized(lock) {
            endedIds.remove(snapshot.callId)
            state = snapshot
        }
        notifyListeners(snapshot)
    }

    fun ended(callId: String) {
        val last = synchronized(lock) {
            endedIds.add(callId)
            while (endedIds.size > 16) endedIds.remove(endedIds.first())
            state?.takeIf { it.callId == callId }?.also { state = null }
        } ?: return
        notifyListeners(last)
    }

    /** Media flags from the runtime; null leaves a flag as it is. */
    fun applyRuntimeUpdate(
        callId: String,
        connected: Boolean?,
        muted: Boolean?,
        speaker: Boolean?,
        isVideo: Boolean?,
        localVideo: Boolean?,
        remoteVideo: Boolean?,
    ) {
        val next = synchronized(lock) {
            val current = state?.takeIf { it.callId == callId } ?: return
            val updated = current.copy(
                isConnected = connected ?: current.isConnected,
                isIncoming = if (connected == true) false else current.isIncoming,
                isMuted = muted ?: current.isMuted,
                isSpeaker = speaker ?: current.isSpeaker,
                isVideo = isVideo ?: current.isVideo,
                isLocalVideoEnabled = localVideo ?: current.isLocalVideoEnabled,
                hasRemoteVideo = remoteVideo ?: current.hasRemoteVideo,
            )
            if (updated == current) return
            state = updated
            updated
        }
        notifyListeners(next)
    }

    /** When the call started talking (elapsedRealtime), or null before it connected. */
    fun talkSinceElapsedMs(callId: String): Long? = SozvCallRuntime.connectedSinceElapsedMs(callId)

    /** Seconds talked, from the runtime's connect time; the screen's count before that. */
    fun elapsedSeconds(snapshot: NativeCallScreenSnapshot): Int {
        val since = talkSinceElapsedMs(snapshot.callId) ?: return snapshot.elapsedSeconds
        return ((SystemClock.elapsedRealtime() - since) / 1000L).toInt().coerceAtLeast(0)
    }

    fun addListener(listener: (NativeCallScreenSnapshot) -> Unit) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun removeListener(listener: (NativeCallScreenSnapshot) -> Unit) {
        synchronized(lock) { listeners.remove(listener) }
    }

    private fun notifyListeners(snapshot: NativeCallScreenSnapshot) {
        val copy = synchronized(lock) { listeners.toList() }
        if (copy.isEmpty()) return
        val run = { copy.forEach { runCatching { it(snapshot) } } }
        if (Looper.myLooper() == Looper.getMainLooper()) run() else main.post { run() }
    }
}
