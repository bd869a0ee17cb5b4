package one.sozv.chatkit.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Owns the call's audio routing for the duration of a session: the call's own
 * `MODE_IN_COMMUNICATION` and a speakerphone fallback when no external route
 * is connected.
 *
 * Audio focus is not requested. Every step is best-effort (exceptions
 * swallowed).
 */
internal class SozvAgentVoiceAudio(context: Context) {

  private val manager =
    context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  private var begun = false
  private var routedSpeaker = false
  private var savedMode: Int? = null

  /** Enters the call's audio session. No audio focus is requested. */
  fun begin() {
    // begin is idempotent: a second call before end changes nothing and keeps the mode saved by
    // the first call.
    if (begun) return
    begun = true

    val audio = manager ?: return
    // Switch to the call's own mode, remembering the previous one.
    runCatching {
      val current = audio.mode
      if (current != AudioManager.MODE_IN_COMMUNICATION) {
        // savedMode stays null when the mode was already MODE_IN_COMMUNICATION, so end leaves the
        // mode alone.
        savedMode = current
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
      }
    }

    // With nothing external connected, route the call to the built-in speaker.
    if (!hasExternalRoute(audio)) {
      // routedSpeaker is true only when the switch succeeded, so end undoes only what begin
      // changed.
      routedSpeaker = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val speaker =
            audio.availableCommunicationDevices.firstOrNull {
              it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
          speaker != null && audio.setCommunicationDevice(speaker)
        } else {
          @Suppress("DEPRECATION") audio.isSpeakerphoneOn = true
          true
        }
      }.getOrDefault(false)
    }
  }

  /** Leaves the session untouched while the call continues; tears routing down at the end. */
  fun end(callContinues: Boolean) {
    if (!begun) return
    begun = false

    val audio = manager ?: return
    // The mode and speaker route stay in place for the continuing call.
    if (callContinues) return

    if (routedSpeaker) {
      runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          audio.clearCommunicationDevice()
        } else {
          @Suppress("DEPRECATION") audio.isSpeakerphoneOn = false
        }
      }
    }
    // Give the mode back only if it is still the call's own mode.
    savedMode?.let { saved ->
      runCatching {
        // If another party changed the mode since begin, its mode is kept.
        if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) audio.mode = saved
      }
    }
    savedMode = null
    routedSpeaker = false
  }

  /**
   * A failed query counts as no external route, so the speaker is used.
   */
  private fun hasExternalRoute(audio: AudioManager): Boolean = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.availableCommunicationDevices.any {
        // Any device outside BUILT_IN counts as external, not only the types in EXTERNAL_OUTPUTS.
        it.type !in BUILT_IN
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Only the output types in EXTERNAL_OUTPUTS count here; below API 23 no query is made.
      audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in EXTERNAL_OUTPUTS }
    } else {
      false
    }
  }.getOrDefault(false)

  private companion object {
    val BUILT_IN =
      setOf(
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_TELEPHONY,
      )

    val EXTERNAL_OUTPUTS =
      setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_USB_HEADSET,
      )
  }
}
