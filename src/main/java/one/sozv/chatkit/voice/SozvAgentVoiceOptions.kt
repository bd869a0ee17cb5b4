package one.sozv.chatkit.voice

import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

/**
 * Per-session voice options. Immutable; build with
 * `SozvAgentVoiceOptions.builder()`.
 */
class SozvAgentVoiceOptions private constructor(
  val hints: List<String>?,
  val earcon: Boolean,
  val preroll: Boolean,
  val startCollapsed: Boolean,
  val idleCollapseSec: Int,
  val idleEndSec: Int,
  val locale: String?,
  val isDarkTheme: Boolean?,
) {

  class Builder {
    private var hints: List<String>? = null
    private var earcon = true
    private var preroll = true
    private var startCollapsed = false
    private var idleCollapseSec = DEFAULT_IDLE_COLLAPSE_SEC
    private var idleEndSec = DEFAULT_IDLE_END_SEC
    private var locale: String? = null
    private var isDarkTheme: Boolean? = null

    // Recognition hints; entries are trimmed and empty ones dropped.
    fun hints(value: List<String>?) = apply {
      // null stays null, but a list of only blank entries becomes an empty list.
      hints = value?.map { it.trim() }?.filter { it.isNotEmpty() }
    }

    // Play the start earcon. Default true.
    fun earcon(value: Boolean) = apply { earcon = value }

    /**
     * Run an on-device recognizer while the call connects. Defaults to true.
     */
    fun preroll(value: Boolean) = apply { preroll = value }

    /**
     * Open directly as the collapsed pill instead of the full surface.
     */
    fun startCollapsed(value: Boolean) = apply { startCollapsed = value }

    /**
     * Idle time after which the surface collapses to the pill. Default 60 s;
     * floor 5.
     */
    fun idleCollapseSec(value: Int) = apply { idleCollapseSec = value.coerceAtLeast(5) }

    /**
     * Idle time after which the call ends. Never below the collapse value.
     * Default 180 s; floor 10.
     */
    fun idleEndSec(value: Int) = apply { idleEndSec = value.coerceAtLeast(10) }

    // Locale tag for dictation, e.g. "de-DE". Blank means null.
    fun locale(value: String?) = apply { locale = value?.trim()?.ifEmpty { null } }

    /**
     * Force the surface theme: `true` dark, `false` light. `null` (the default)
     * leaves the theme unforced.
     */
    fun isDarkTheme(value: Boolean?) = apply { isDarkTheme = value }

    /**
     * The end time is raised to the collapse time at build, so setter order does not matter. E.g.
     * collapse 300 and end 120 give end 300.
     */
    fun build(): SozvAgentVoiceOptions = SozvAgentVoiceOptions(
      hints = hints,
      earcon = earcon,
      preroll = preroll,
      startCollapsed = startCollapsed,
      idleCollapseSec = idleCollapseSec,
      idleEndSec = maxOf(idleEndSec, idleCollapseSec),
      locale = locale,
      isDarkTheme = isDarkTheme,
    )
  }

  companion object {
    const val DEFAULT_IDLE_COLLAPSE_SEC = 60
    const val DEFAULT_IDLE_END_SEC = 180

    // Options built with all defaults.
    @JvmField
    val DEFAULT: SozvAgentVoiceOptions = Builder().build()

    @JvmStatic
    fun builder(): Builder = Builder()

    // Builds options from host-supplied JSON; null yields DEFAULT.
    @JvmStatic
    @Throws(JSONException::class)
    fun fromJson(json: JSONObject?): SozvAgentVoiceOptions {
      if (json == null) return DEFAULT
      val builder = Builder()
      // Non-string entries are dropped before the builder trims and filters the rest.
      json.optJSONArray("hints")?.let { array ->
        builder.hints(
          (0 until array.length()).mapNotNull { index ->
            array.opt(index) as? String
          },
        )
      }
      // A value of the wrong type keeps the default. E.g. "earcon": "true" is ignored, so
      // getBoolean is only reached for a real Boolean.
      if (json.opt("earcon") is Boolean) builder.earcon(json.getBoolean("earcon"))
      if (json.opt("preroll") is Boolean) builder.preroll(json.getBoolean("preroll"))
      if (json.opt("startCollapsed") is Boolean) {
        builder.startCollapsed(json.getBoolean("startCollapsed"))
      }
      (json.opt("idleCollapseSec") as? Number)?.let {
        // Fractions are dropped before the floor applies. E.g. 7.9 becomes 7, and 3 becomes 5.
        builder.idleCollapseSec(it.toInt())
      }
      (json.opt("idleEndSec") as? Number)?.let { builder.idleEndSec(it.toInt()) }
      // An explicit null leaves the locale unset, while a non-string value is used in its text
      // form.
      if (json.has("locale") && !json.isNull("locale")) {
        builder.locale(json.optString("locale"))
      }
      if (json.opt("isDarkTheme") is Boolean) {
        builder.isDarkTheme(json.getBoolean("isDarkTheme"))
      }
      return builder.build()
    }
  }
}
