/*
 * A singleton that presents the native call engine through the public ongoing-call contract.
 * Engine snapshots from NativeOngoingCall are turned into SozvOngoingCall values, with the held
 * call for the strip taken from SozvCallRuntime and NativeCallScreenStore. Most controls are
 * forwarded to SozvCallKit.host as string commands; speaker, merge, open and video attach do local
 * checks first. Two maps tie each caller lambda to the adapter given to the native side, so that
 * later removal can find that adapter, and each map is locked on itself.
 */
package one.sozv.chatkit.call

import android.app.Activity
import android.content.Context
import one.sozv.chatkit.SozvCallTalkLevel
import one.sozv.chatkit.SozvHeldCall
import one.sozv.chatkit.SozvNotice
import one.sozv.chatkit.SozvOngoingCall
import one.sozv.chatkit.SozvOngoingCallSource
import one.sozv.chatkit.voice.SozvAgentVoice
import org.webrtc.VideoSink

/**
 * Adapts the native ongoing-call engine to the public [SozvOngoingCallSource] contract, handing out
 * [SozvOngoingCall] snapshots built from the native call screen state.
 */
object NativeOngoingCallSource : SozvOngoingCallSource {
  /**
   * Keys are the caller's listeners and values the adapters registered with NativeOngoingCall,
   * which only ever sees the adapter.
   */
  private val wrappers = HashMap<(SozvOngoingCall?) -> Unit, (NativeCallScreenSnapshot) -> Unit>()
  private val levelWrappers =
    HashMap<(SozvCallTalkLevel) -> Unit, (NativeCallTalkLevel) -> Unit>()

  /**
   * A call counts as connected when the engine has a talk start for its id, even if the snapshot
   * flag is still false; the room code is only exposed for public rooms.
   */
  private fun toOngoingCall(snapshot: NativeCallScreenSnapshot): SozvOngoingCall =
    SozvOngoingCall(
      snapshot.callId,
      snapshot.callerName,
      snapshot.isIncoming,
      snapshot.isConnected || NativeOngoingCall.talkSinceElapsedMs(snapshot.callId) != null,
      NativeOngoingCall.elapsedSeconds(snapshot),
      snapshot.isMuted,
      snapshot.isLocalVideoEnabled,
      snapshot.callerAvatarUrl,
      snapshot.chat?.roomCode?.takeIf { snapshot.isPublicRoom },
      snapshot.isSpeaker,
      heldForStrip(snapshot),
      snapshot.hasRemoteVideo,
      snapshot.presentation.aiAnalysis,
      snapshot.presentation.agent != null,
    )

  /**
   * The other held call for the strip's swap button. Its id comes only from the runtime's held
   * call id; the name and kind come from the matching parked call or stored held snapshot.
   */
  private fun heldForStrip(snapshot: NativeCallScreenSnapshot): SozvHeldCall? {
    // A throwing runtime, a missing id and a blank id all mean no held call.
    val heldId = runCatching { SozvCallRuntime.heldCallId() }.getOrNull()
      ?.trim()
      ?.takeIf { it.isNotEmpty() }
      ?: return null
    // A held id equal to the shown call leaves nothing to swap to.
    if (heldId == snapshot.callId.trim()) return null
    // Names/kind only — the id always comes from the runtime, never the screen-store.
    val stored = NativeCallScreenStore.heldSnapshot()?.takeIf { it.callId.trim() == heldId }
    val parked = snapshot.heldCall?.takeIf { it.callId.trim() == heldId }
    // The parked call wins over the stored snapshot; with no name from either, the strip shows no
    // held call.
    val name = parked?.name ?: stored?.callerName ?: return null
    // Example: held room with a one-to-one call shown gives true != false, so canMerge is true;
    // two rooms give false.
    val isRoom = parked?.isRoom ?: (stored?.isPublicRoom ?: false)
    // Merging is possible when exactly one of the two calls is a room.
    return SozvHeldCall(
      heldId,
      name,
      isRoom != snapshot.isPublicRoom,
    )
  }

  /** Returns the current native call media snapshot, if any. */
  fun snapshot(): NativeCallScreenSnapshot? = NativeOngoingCall.currentNativeMedia()

  /**
   * Rebuilt from the live engine on every call, with no caching.
   */
  override fun current(): SozvOngoingCall? = snapshot()?.let(::toOngoingCall)

  override fun addListener(listener: (SozvOngoingCall?) -> Unit) {
    // The adapter ignores the pushed snapshot and re-reads current(), so listeners receive null
    // once no native media exists.
    val wrapped = { _: NativeCallScreenSnapshot -> listener(current()) }
    // Adding the same listener again replaces its old adapter and unregisters that one, so it is
    // not called twice; the native removal runs outside the lock.
    synchronized(wrappers) { wrappers.put(listener, wrapped) }?.let(NativeOngoingCall::removeListener)
    NativeOngoingCall.addListener(wrapped)
  }

  override fun removeListener(listener: (SozvOngoingCall?) -> Unit) {
    // An unknown listener is ignored.
    synchronized(wrappers) { wrappers.remove(listener) }?.let(NativeOngoingCall::removeListener)
  }

  override fun toggleMute(context: Context, callId: String) {
    SozvCallKit.host.onControlAction(context, "toggle-mute", callId)
  }

  override fun end(context: Context, callId: String) {
    SozvCallKit.host.onControlAction(context, "end", callId)
  }

  override fun open(context: Context, callId: String) {
    restoreCallScreen(context, callId)
  }

  /**
   * Brings the call screen for [callId] back: an agent call is expanded, otherwise the native call
   * screen is restored and launched when it matches the call.
   */
  fun restoreCallScreen(context: Context, callId: String) {
    // Agent calls come first; when SozvAgentVoice expands the call, nothing else runs.
    if (SozvAgentVoice.expandCall(context, callId)) return
    val engine = NativeOngoingCall.currentNativeMedia()?.takeIf { it.callId == callId }
    // Restored when the store already holds this call, or when the engine's matching snapshot can
    // be put back into the store.
    val restored = NativeCallScreenStore.current()?.callId == callId
      || (engine != null && NativeCallScreenStore.restore(engine))
    // The host is told the outcome either way, but the screen is launched only on success.
    SozvCallKit.host.onScreenRestored(callId, restored)
    if (restored) {
      SozvCallKit.launchCallScreen(context, callId)
    }
  }

  override val canOpenDialog: Boolean get() = SozvCallKit.host.canOpenChat

  override fun openDialog(context: Context, callId: String) {
    SozvCallKit.host.onOpenChat(context, callId)
  }

  override fun toggleVideo(context: Context, callId: String) {
    SozvCallKit.host.onControlAction(context, "toggle-video", callId)
  }

  override fun toggleSpeaker(context: Context, callId: String) {
    // Audio routing gets the tap first; the host command is sent only when tap returns false.
    if (SozvAudioRoutes.tap(context, callId)) return
    SozvCallKit.host.onControlAction(context, "toggle-speaker", callId)
  }

  override val canToggleSpeaker: Boolean get() = true

  override fun swapHeld(context: Context, callId: String) {
    SozvCallKit.host.onControlAction(context, "hold-swap", callId)
  }

  override val canSwapHeld: Boolean get() = true

  override fun mergeHeld(context: Context, callId: String) {
    // No current call or no held call also counts as not mergeable.
    val otherRoom = current()?.heldCall?.canMerge == true
    if (!otherRoom) {
      // The error notice needs an Activity; with any other context the merge is dropped silently.
      val activity = context as? Activity
      if (activity != null) {
        SozvNotice.show(
          activity,
          NativeCallL10n.t("Calls can be merged when one of them is a room"),
          SozvNotice.Kind.ERROR,
        )
      }
      return
    }
    SozvCallKit.host.onControlAction(context, "hold-merge", callId)
  }

  override fun attachVideo(callId: String, remote: VideoSink, local: VideoSink?) {
    // Skips binding when the call activity already shows this call or the engine's current call
    // has another id.
    if (NativeCallActivity.isShowingCall(callId)) return
    if (snapshot()?.callId != callId) return
    SozvCallRuntime.attachRenderers(callId, remote, local)
  }

  override fun detachVideo(callId: String, remote: VideoSink, local: VideoSink?) {
    SozvCallRuntime.detachRenderers(callId, remote, local)
  }

  override val canRenderVideo: Boolean get() = true

  /**
   * Not filtered by call id, unlike recentTalkLevels.
   */
  override fun latestTalkLevel(): SozvCallTalkLevel? =
    NativeCallTalkLevels.latest?.let { SozvCallTalkLevel(it.them, it.me) }

  override fun recentTalkLevels(callId: String): List<SozvCallTalkLevel> =
    NativeCallTalkLevels.history(callId).map { SozvCallTalkLevel(it.them, it.me) }

  override fun addTalkLevelListener(listener: (SozvCallTalkLevel) -> Unit) {
    val wrapped = { level: NativeCallTalkLevel -> listener(SozvCallTalkLevel(level.them, level.me)) }
    // Same replace-and-unregister handling as addListener.
    synchronized(levelWrappers) { levelWrappers.put(listener, wrapped) }
      ?.let(NativeCallTalkLevels::removeListener)
    NativeCallTalkLevels.addListener(wrapped)
  }

  override fun removeTalkLevelListener(listener: (SozvCallTalkLevel) -> Unit) {
    synchronized(levelWrappers) { levelWrappers.remove(listener) }?.let(NativeCallTalkLevels::removeListener)
  }
}
