/*
 * Keeps one process-wide call screen state: one displayed snapshot, at most one held background
 * snapshot, and a short optimistic window for local video, all guarded by a single lock. Mutators
 * change state inside the lock, then log and push the resulting displayed snapshot (or null when
 * hidden) to listeners outside it. A held call appears on the displayed snapshot only as a
 * summary, which `show` attaches for whatever `moveToHeld` parked earlier. The optimistic window
 * lets a native video toggle survive a stale patch that turns local video off, for up to five
 * seconds.
 */
package one.sozv.chatkit.call

import android.os.SystemClock
import android.util.Log

object NativeCallScreenStore {
  private const val TAG = "ExampleNativeCallScreen"
  /**
   * Guards every mutable field and the listener set. Listeners are always invoked after the lock
   * is released, so a slow callback does not hold up other threads' store calls.
   */
  private val lock = Any()
  /**
   * A linked set keeps registration order and ignores a second registration of the same lambda
   * instance.
   */
  private val listeners = linkedSetOf<(NativeCallScreenSnapshot?) -> Unit>()
  private var currentState: NativeCallScreenSnapshot? = null
  private var heldState: NativeCallScreenSnapshot? = null
  /**
   * The window is armed only by `toggle-video` turning local video on. It is cleared by `show`,
   * `hide`, toggling video off, or a patch that confirms local video is on.
   */
  private var optimisticLocalVideoCallId: String? = null
  private var optimisticLocalVideoUntilMs: Long = 0L
  private const val LOCAL_VIDEO_NATIVE_TOGGLE_GRACE_MS = 5_000L

  fun show(initial: NativeCallScreenSnapshot): NativeCallScreenSnapshot {
    val merged = NativeRoomModerationStore.apply(initial)
    NativeCallL10n.applyAppLocale(initial.callMeta?.locale)
    val snapshot = synchronized(lock) {
      // A held call is kept only if it differs from the call being shown. Showing the held call
      // itself discards it, so a screen never lists itself as held.
      val held = heldState?.takeIf { it.callId != merged.callId }
      if (held == null) {
        heldState = null
      }
      // A new screen starts with no optimistic video window.
      merged.copy(heldCall = held?.toHeldSummary()).also {
        currentState = it
        optimisticLocalVideoCallId = null
        optimisticLocalVideoUntilMs = 0L
      }
    }
    Log.i(TAG, "show ${summary(snapshot)} held=${snapshot.heldCall?.callId}")
    notifyListeners(snapshot)
    return snapshot
  }

  fun moveToHeld(callId: String, fallback: NativeCallScreenSnapshot? = null) {
    synchronized(lock) {
      // Prefers the displayed snapshot and uses `fallback` only when its id matches; otherwise the
      // call returns without changing anything.
      val current = currentState?.takeIf { it.callId == callId } ?: fallback?.takeIf { it.callId == callId } ?: return
      // Nested held and second-incoming data are stripped so held snapshots never nest. No
      // listener is notified here, so the displayed screen keeps showing until the next `show`.
      heldState = current.copy(heldCall = null, secondIncoming = null, secondIncomingStatus = null)
      // The displayed screen is cleared only when it was the call being moved, not when `fallback`
      // supplied it.
      if (currentState?.callId == callId) {
        currentState = null
      }
    }
    Log.i(TAG, "moveToHeld callId=$callId")
  }

  fun heldCallId(): String? = synchronized(lock) { heldState?.callId }

  fun heldSnapshot(): NativeCallScreenSnapshot? = synchronized(lock) { heldState }

  /**
   * Swaps the active call screen with the held one. `fallback` is used only when no call screen is
   * currently visible; it becomes the new held call without setting `currentState`. Returns the
   * promoted snapshot and whether it is shown, or `null` if there is nothing to swap.
   */
  fun swap(toCallId: String, fallback: NativeCallScreenSnapshot? = null): Pair<NativeCallScreenSnapshot, Boolean>? {
    val (promoted, currentExisted) = synchronized(lock) {
      val held = heldState?.takeIf { it.callId == toCallId } ?: return null
      val current = currentState ?: fallback ?: return null
      // Swapping to the call already displayed is a no-op.
      if (current.callId == toCallId) return null
      val originalHeld = current.copy(heldCall = null, secondIncoming = null, secondIncomingStatus = null)
      heldState = originalHeld
      // Example: A displayed, B held, `swap("B")` leaves A held and B displayed with A's summary;
      // any pending second incoming call moves with the screen.
      val swappedIn = held.copy(
        heldCall = originalHeld.toHeldSummary(),
        secondIncoming = current.secondIncoming,
      )
      // Only replace the displayed screen when one is visible; a fallback never creates one.
      if (currentState != null) {
        currentState = swappedIn
      }
      // This flag reports whether a screen was displayed, because the assignment above happens
      // only in that case.
      swappedIn to (currentState != null)
    }
    Log.i(TAG, "swap -> ${summary(promoted)} held=${promoted.heldCall?.callId} shown=$currentExisted")
    if (currentExisted) {
      notifyListeners(promoted)
    }
    return promoted to currentExisted
  }

  fun promoteHeld(endedCallId: String): Pair<NativeCallScreenSnapshot, Boolean>? {
    val (promoted, currentWasEnded) = synchronized(lock) {
      // The held call must differ from the ended one; otherwise nothing is promoted.
      val held = heldState?.takeIf { it.callId != endedCallId } ?: return null
      // When the ended call is not the displayed one, the held slot is still emptied, but the
      // promoted snapshot is only returned, not displayed or broadcast.
      val wasCurrentEnded = currentState?.callId == endedCallId
      val promotedSnapshot = held.copy(
        heldCall = null,
        secondIncoming = currentState?.secondIncoming,
      )
      heldState = null
      if (wasCurrentEnded) {
        currentState = promotedSnapshot
      }
      promotedSnapshot to wasCurrentEnded
    }
    Log.i(TAG, "promoteHeld ended=$endedCallId -> ${promoted.callId} shown=$currentWasEnded")
    if (currentWasEnded) {
      notifyListeners(promoted)
    }
    return promoted to currentWasEnded
  }

  fun dropHeld(callId: String): Boolean {
    val updated = synchronized(lock) {
      if (heldState?.callId != callId) {
        return false
      }
      heldState = null
      // The displayed screen loses its held summary; when nothing is displayed this yields null
      // and no notification follows. The method still returns true.
      currentState?.copy(heldCall = null)?.also { currentState = it }
    }
    Log.i(TAG, "dropHeld callId=$callId")
    if (updated != null) {
      notifyListeners(updated)
    }
    return true
  }

  /**
   * Transforms the displayed call screen (any, when `callId` is null), or else the background held
   * call matching `callId`. Listeners are notified only when the displayed snapshot changes.
   * Returns the displayed snapshot, or null if the displayed screen does not match `callId`.
   */
  fun updateCallExtras(callId: String?, transform: (NativeCallScreenSnapshot) -> NativeCallScreenSnapshot): NativeCallScreenSnapshot? {
    val snapshot = synchronized(lock) {
      // With a null `callId` the transform applies to whatever is displayed.
      currentState?.takeIf { callId == null || it.callId == callId }?.let {
        val next = transform(it)
        // This non-local return exits `updateCallExtras` itself, so an unchanged result skips the
        // notification.
        if (next == it) return it
        currentState = next
        return@synchronized next
      }
      // A held call is matched only by an explicit id. Its transformed snapshot is stored
      // silently, and the method then returns null.
      val held = heldState?.takeIf { callId != null && it.callId == callId }
      if (held != null) heldState = transform(held)
      return null
    }
    notifyListeners(snapshot)
    return snapshot
  }

  private fun NativeCallScreenSnapshot.toHeldSummary(): NativeHeldCallState = NativeHeldCallState(
    callId = callId,
    callerName = callerName,
    callerAvatarUrl = callerAvatarUrl,
    isPublicRoom = isPublicRoom,
  )

  fun update(args: NativeCallScreenPatch): NativeCallScreenSnapshot? {
    NativeCallL10n.applyAppLocale(args.callMeta?.locale)
    val (snapshot, unchanged, preservedOptimisticLocalVideo) = synchronized(lock) {
      // Patches for the held call apply without optimistic preservation, notify no one and return
      // null.
      val held = heldState?.takeIf { it.callId == args.callId }
      if (held != null) {
        heldState = applyPatch(held, args, false)
        return null
      }
      val active = currentState?.takeIf { it.callId == args.callId } ?: return null
      val now = SystemClock.elapsedRealtime()
      // Example: `toggle-video` at 1000 ms sets the deadline to 6000. A patch at 3000 carrying
      // `isLocalVideoEnabled=false` is overridden to keep video on, while the same patch at 7000
      // wins.
      val preserveOptimisticLocalVideo =
        active.isLocalVideoEnabled &&
          args.isLocalVideoEnabled == false &&
          optimisticLocalVideoCallId == active.callId &&
          optimisticLocalVideoUntilMs > now
      // A patch that confirms local video is on ends the window early.
      if (!preserveOptimisticLocalVideo && args.isLocalVideoEnabled == true) {
        optimisticLocalVideoCallId = null
        optimisticLocalVideoUntilMs = 0L
      }
      val merged = applyPatch(active, args, preserveOptimisticLocalVideo)
      // Moderation is re-applied after every patch, so it always has the last word over patched
      // fields.
      val merged2 = NativeRoomModerationStore.apply(merged)
      val unchanged = merged2 == active
      currentState = merged2
      Triple(merged2, unchanged, preserveOptimisticLocalVideo)
    }
    // Equal snapshots are still stored but are neither logged nor broadcast.
    if (unchanged) {
      return snapshot
    }
    Log.i(TAG, "update ${summary(snapshot)} args=${summary(args)} preservedOptimisticLocalVideo=$preservedOptimisticLocalVideo")
    notifyListeners(snapshot)
    return snapshot
  }

  private fun applyPatch(
    existing: NativeCallScreenSnapshot,
    args: NativeCallScreenPatch,
    shouldPreserveOptimisticLocalVideo: Boolean,
  ): NativeCallScreenSnapshot {
    // A null patch field keeps the existing value. A blank or whitespace-only share URL is
    // ignored, `clearChat` wins over a new chat, and preservation forces both video flags to true.
    return existing.copy(
          isIncoming = args.isIncoming ?: existing.isIncoming,
          isConnected = args.isConnected ?: existing.isConnected,
          audioSessionActive = args.audioSessionActive ?: existing.audioSessionActive,
          audioActivityLevel = args.audioActivityLevel ?: existing.audioActivityLevel,
          forceAudioVisualizer = args.forceAudioVisualizer ?: existing.forceAudioVisualizer,
          isMuted = args.isMuted ?: existing.isMuted,
          isSpeaker = args.isSpeaker ?: existing.isSpeaker,
          isVideo = if (shouldPreserveOptimisticLocalVideo && args.isVideo == false) true else args.isVideo ?: existing.isVideo,
          isLocalVideoEnabled = if (shouldPreserveOptimisticLocalVideo) true else args.isLocalVideoEnabled ?: existing.isLocalVideoEnabled,
          hasRemoteVideo = args.hasRemoteVideo ?: existing.hasRemoteVideo,
          hasRemoteVideoFrames = args.hasRemoteVideoFrames ?: existing.hasRemoteVideoFrames,
          isUsingFrontCamera = args.isUsingFrontCamera ?: existing.isUsingFrontCamera,
          elapsedSeconds = args.elapsedSeconds ?: existing.elapsedSeconds,
          isPublicRoom = args.isPublicRoom ?: existing.isPublicRoom,
          isPublicRoomOrganizer = args.isPublicRoomOrganizer ?: existing.isPublicRoomOrganizer,
          shareUrl = args.shareUrl?.trim()?.takeIf { trimmed -> trimmed.isNotEmpty() } ?: existing.shareUrl,
          participantSummaries = args.participantSummaries ?: existing.participantSummaries,
          chat = if (args.clearChat) null else args.chat ?: existing.chat,
          callMeta = args.callMeta ?: existing.callMeta,
          roomAdmissionPending = args.roomAdmissionPending ?: existing.roomAdmissionPending,
        )
  }

  fun applyAction(callId: String, action: String): NativeCallScreenSnapshot? {
    val snapshot = synchronized(lock) {
      val current = currentState?.takeIf { it.callId == callId } ?: return null
      // An unknown action leaves the fields as they are, but moderation is still re-applied and
      // listeners are still notified.
      val updated = when (action) {
        "accept" -> current.copy(
          isIncoming = false,
        )
        "toggle-mute" -> current.copy(isMuted = !current.isMuted)
        "switch-camera" -> current.copy(isUsingFrontCamera = !current.isUsingFrontCamera)
        "toggle-video" -> {
          // Video goes on unless both flags are already true. Example: isVideo=true, local=false
          // gives true; both true gives false. `isVideo` stays true either way.
          val next = !current.isVideo || !current.isLocalVideoEnabled
          if (next) {
            optimisticLocalVideoCallId = current.callId
            optimisticLocalVideoUntilMs = SystemClock.elapsedRealtime() + LOCAL_VIDEO_NATIVE_TOGGLE_GRACE_MS
          } else {
            optimisticLocalVideoCallId = null
            optimisticLocalVideoUntilMs = 0L
          }
          current.copy(
            isVideo = true,
            isLocalVideoEnabled = next,
          )
        }
        "toggle-speaker" -> current.copy(isSpeaker = !current.isSpeaker)
        else -> current
      }
      NativeRoomModerationStore.apply(updated).also { currentState = it }
    }
    Log.i(TAG, "action action=$action ${summary(snapshot)}")
    notifyListeners(snapshot)
    return snapshot
  }

  fun hide(callId: String): Boolean {
    // Hiding the held call only drops it, and the method then reports false because no displayed
    // screen was removed.
    if (dropHeld(callId)) {
      return false
    }
    val hidden = synchronized(lock) {
      if (currentState?.callId != callId) {
        return false
      }
      currentState = null
      optimisticLocalVideoCallId = null
      optimisticLocalVideoUntilMs = 0L
      true
    }
    Log.i(TAG, "hide callId=$callId hidden=$hidden")
    notifyListeners(null)
    return true
  }

  fun restore(snapshot: NativeCallScreenSnapshot): Boolean {
    val restored = synchronized(lock) {
      // Restore is refused only when a different call is displayed. If the same call is displayed,
      // it is kept as is and the method still returns true.
      if (currentState?.takeIf { it.callId != snapshot.callId } != null) {
        return false
      }
      if (currentState == null) {
        currentState = snapshot
      }
      true
    }
    Log.i(TAG, "restore ${summary(snapshot)}")
    // Listeners receive whatever is displayed after the attempt, which may be the earlier
    // same-call snapshot rather than the argument.
    notifyListeners(current())
    return restored
  }

  fun current(): NativeCallScreenSnapshot? = synchronized(lock) { currentState }

  fun refreshModeration(callId: String): NativeCallScreenSnapshot? {
    val snapshot = synchronized(lock) {
      val current = currentState?.takeIf { it.callId == callId } ?: return null
      // Re-runs moderation on the displayed snapshot and always notifies, even when nothing
      // changed.
      NativeRoomModerationStore.apply(current).also { currentState = it }
    }
    notifyListeners(snapshot)
    return snapshot
  }

  fun addListener(listener: (NativeCallScreenSnapshot?) -> Unit) {
    synchronized(lock) {
      listeners.add(listener)
    }
    // A new listener immediately receives the current snapshot, called outside the lock.
    listener(current())
  }

  fun removeListener(listener: (NativeCallScreenSnapshot?) -> Unit) {
    synchronized(lock) {
      listeners.remove(listener)
    }
  }

  private fun notifyListeners(snapshot: NativeCallScreenSnapshot?) {
    // Iterating over a copy lets listeners add or remove themselves during a notification.
    val copy = synchronized(lock) { listeners.toList() }
    copy.forEach { it(snapshot) }
  }

  private fun summary(snapshot: NativeCallScreenSnapshot): String =
    "callId=${snapshot.callId} incoming=${snapshot.isIncoming} connected=${snapshot.isConnected} " +
      "isVideo=${snapshot.isVideo} localVideo=${snapshot.isLocalVideoEnabled} remoteVideo=${snapshot.hasRemoteVideo} " +
      "remoteFrames=${snapshot.hasRemoteVideoFrames} publicRoom=${snapshot.isPublicRoom} participants=${snapshot.participantSummaries.size}"

  private fun summary(patch: NativeCallScreenPatch): String =
    "incoming=${patch.isIncoming} connected=${patch.isConnected} isVideo=${patch.isVideo} " +
      "localVideo=${patch.isLocalVideoEnabled} remoteVideo=${patch.hasRemoteVideo} " +
      "remoteFrames=${patch.hasRemoteVideoFrames} forceVisualizer=${patch.forceAudioVisualizer}"
}
