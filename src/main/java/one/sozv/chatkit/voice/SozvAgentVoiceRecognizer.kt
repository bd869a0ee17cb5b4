/*
 * Wraps Android's on-device SpeechRecognizer behind the preroll Recognizer interface and forwards
 * its callbacks as preroll events. start creates the recognizer lazily (API 31+ only), attaches a
 * listener, then starts listening with a free-form, offline-preferred intent that asks for partial
 * results. A non-blank final result, any recognizer error or a failed start releases the
 * recognizer before the event is delivered, so the next start creates a fresh one. stop only asks
 * the recognizer to finish. The companion checks support, microphone permission and whether
 * anything is already recording.
 */
package one.sozv.chatkit.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.content.ContextCompat
import one.sozv.chatkit.SozvDictationEngine

/**
 * Streaming on-device recognizer for [SozvAgentVoicePreroll] (API 31+).
 */
internal class SozvAgentVoiceRecognizer(
  context: Context,
  private val locale: String?,
) : SozvAgentVoicePreroll.Recognizer {

  private val appContext = context.applicationContext
  private var recognizer: SpeechRecognizer? = null

  /**
   * When no recognizer exists and none can be made (below API 31, or creation throws), the caller
   * gets ERROR_CLIENT and nothing starts.
   */
  override fun start(events: SozvAgentVoicePreroll.Events) {
    val current = recognizer ?: create() ?: run {
      events.onError(SpeechRecognizer.ERROR_CLIENT)
      return
    }
    recognizer = current
    current.setRecognitionListener(object : RecognitionListener {
      override fun onReadyForSpeech(params: Bundle?) = Unit

      // A blank result still reports an empty hypothesis and a segment end but keeps the
      // recognizer. For example, "" yields onHypothesis("") and onSegmentEnd(), with no onFinal.
      override fun onResults(results: Bundle?) {
        val text = best(results).orEmpty()
        events.onHypothesis(text)
        events.onSegmentEnd()
        if (text.isNotBlank()) {
          // Releasing before onFinal means a handler that calls start again gets a newly created
          // recognizer, not the finished one.
          release()
          events.onFinal(text)
        }
      }

      // Blank partials are dropped so listeners never see an empty interim hypothesis.
      override fun onPartialResults(partialResults: Bundle?) {
        val text = best(partialResults)
        if (!text.isNullOrBlank()) events.onHypothesis(text)
      }

      override fun onBeginningOfSpeech() {
        events.onSpeechStart()
      }

      override fun onEndOfSpeech() {
        events.onSpeechEnd()
      }

      override fun onRmsChanged(rmsdB: Float) = Unit

      override fun onBufferReceived(buffer: ByteArray?) = Unit

      override fun onError(error: Int) {
        release()
        events.onError(error)
      }

      override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })

    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
      )
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE, SozvDictationEngine.recognitionLocale(locale))
      .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
      .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.packageName)

    // A throwing startListening is turned into the same ERROR_CLIENT path as a missing recognizer,
    // after cleanup.
    runCatching { current.startListening(intent) }.onFailure { error ->
      Log.w("SozvAgentVoice", "preroll startListening failed: ${error.message}")
      release()
      events.onError(SpeechRecognizer.ERROR_CLIENT)
    }
  }

  override fun stop() {
    runCatching { recognizer?.stopListening() }
  }

  override fun release() {
    // The field is cleared before cancel and destroy, so a repeated release is a no-op even if
    // destroy throws.
    val current = recognizer ?: return
    recognizer = null
    runCatching {
      current.cancel()
      current.destroy()
    }
  }

  private fun create(): SpeechRecognizer? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    return runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext) }.getOrNull()
  }

  /**
   * Takes only the first alternative; a blank first entry counts as no result.
   */
  private fun best(results: Bundle?): String? =
    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      ?.firstOrNull()
      ?.takeIf { it.isNotBlank() }

  companion object {
    /**
     * Whether on-device speech recognition is available (API 31+).
     */
    fun isSupported(context: Context): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context.applicationContext) }
          .getOrDefault(false)

    fun hasPermission(context: Context): Boolean =
      ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Whether any app is currently recording. False below API 24 or when the
     * query fails.
     */
    fun micBusy(context: Context): Boolean {
      val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
      // activeRecordingConfigurations exists only from API 24.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
      return runCatching { audio.activeRecordingConfigurations.isNotEmpty() }.getOrDefault(false)
    }
  }
}
