package one.sozv.chatkit

import android.content.Context
import org.webrtc.VideoSink

/**
 * Where the minimized-call strip gets the ongoing call from and sends its controls to. Optional
 * abilities are off by default.
 */
interface SozvOngoingCallSource {
    fun current(): SozvOngoingCall?

    /** [listener] gets the current call (or null) on every change. */
    fun addListener(listener: (SozvOngoingCall?) -> Unit)

    fun removeListener(listener: (SozvOngoingCall?) -> Unit)

    fun toggleMute(context: Context, callId: String)

    fun end(context: Context, callId: String)

    /** Brings the call screen back. */
    fun open(context: Context, callId: String)

    val canOpenDialog: Boolean get() = false

    /** Opens the chat of the call. */
    fun openDialog(context: Context, callId: String) {}

    fun toggleVideo(context: Context, callId: String) {}

    fun toggleSpeaker(context: Context, callId: String) {}

    val canToggleSpeaker: Boolean get() = false

    fun swapHeld(context: Context, callId: String) {}

    val canSwapHeld: Boolean get() = false

    fun mergeHeld(context: Context, callId: String) {}

    fun attachVideo(callId: String, remote: VideoSink, local: VideoSink?) {}

    fun detachVideo(callId: String, remote: VideoSink, local: VideoSink?) {}

    val canRenderVideo: Boolean get() = false

    fun latestTalkLevel(): SozvCallTalkLevel? = null

    fun recentTalkLevels(callId: String): List<SozvCallTalkLevel> = emptyList()

    fun addTalkLevelListener(listener: (SozvCallTalkLevel) -> Unit) {}

    fun removeTalkLevelListener(listener: (SozvCallTalkLevel) -> Unit) {}
}
