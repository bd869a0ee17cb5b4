/*
 * Shows one transient notice at a time by adding a view directly to an activity's WindowManager:
 * either a capsule pill docked near the bottom or a full-width banner docked near the top. show
 * turns a raw message into a Spec (kind, lead icon, tone, fix action) and hands it to present,
 * which builds the view tree with buildPill or buildBanner, adds it and records it in the shared
 * current* fields. Those fields describe the single live notice, and dismiss clears them before
 * removing the view. Replacement, timeout, tap, swipe and the internal lifecycle hooks all end in
 * dismiss. Timers and any work posted from other threads run on the main-looper handler.
 */
package one.sozv.chatkit

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import one.sozv.chatkit.call.NativeCallL10n

/**
 * Native in-app notice: a capsule pill floating above the navigation bar, or a banner docked
 * under the status bar, added directly to the activity's window.
 */
object SozvNotice {
  /**
   * PILL builds the bottom capsule and defaults to 1600 ms. BANNER builds the top card and
   * defaults to 4000 ms. ERROR also builds a banner, but it defaults to no timer, gets the BAD
   * tone through show, and is not closed by a plain tap.
   */
  enum class Kind { PILL, BANNER, ERROR }

  /** What the lead icon/orb conveys for a message. */
  enum class Tone { ACCENT, OK, BAD, WARN, MUTE,
    /**
     * toneColor maps these call tones to their own colors. buildPill's accent has no branch for
     * them, so a pill with a call tone falls through to its default color.
     */
    CALL_WARN,
    CALL_MUTE }

  /** A tappable action rendered in the notice's right slot. */
  data class Action(
    val label: String,
    val iconRes: Int?,
    val tone: Tone? = null,
    /** Round icon button vs labeled capsule. */
    val round: Boolean = false,
    /** Tapping does NOT dismiss the notice. Tap dismisses by default. */
    val keepOpen: Boolean = false,
    val onTap: () -> Unit,
  ) {
    /**
     * Short form for a plain action: no tone, which gives actionButton's default colors; a labeled
     * capsule rather than a round button; and a tap that dismisses the notice.
     */
    constructor(label: String, iconRes: Int?, onTap: () -> Unit) :
      this(label, iconRes, null, false, false, onTap)
  }

  /**
   * Full description of a notice, passed whole to present. The kind selects the builder and the
   * default timeout. durationMs overrides that timeout, and zero or a negative value means no
   * auto-dismiss. present keeps the Spec as currentSpec, and onActivityResumed re-presents a copy
   * of it on a new host.
   */
  data class Spec(
    val kind: Kind,
    val title: String,
    val body: String = "",
    val iconRes: Int? = null,
    val iconTone: Tone = Tone.ACCENT,
    /** Peer photo (banner lead). */
    val avatar: Bitmap? = null,
    val avatarUrl: String? = null,
    val avatarName: String? = null,
    /** Trailing buttons; at most two are shown. Empty ⇒ a close button. */
    val actions: List<Action> = emptyList(),
    val onTap: (() -> Unit)? = null,
    val durationMs: Long? = null,
    /** Pulse the leading orb. */
    val live: Boolean = false,
    /** Layered backplate behind a banner. */
    val stacked: Boolean = false,
    /** Outline the banner with an accent stroke. */
    val callAccent: Boolean = false,
    /** Persistence key: a banner with the same key is NOT re-animated while still on screen. */
    val key: String? = null,
    val call: Boolean = false
  )

  /**
   * All view work runs on this main-thread handler, along with the auto-dismiss timers, the move
   * delay and the avatar result.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * The current* fields describe the one notice on screen. The weak references keep it from
   * holding the view, window manager or host activity alive.
   */
  private var currentView: WeakReference<View>? = null
  private var currentWm: WeakReference<WindowManager>? = null
  private var currentKey: String? = null
  /**
   * onActivityResumed compares this field by identity to detect that a notice was replaced or
   * dismissed in the meantime.
   */
  private var currentSpec: Spec? = null
  private var currentActivity: WeakReference<Activity>? = null
  /**
   * Pending auto-dismiss. Each path that arms a new timer first drops this reference. The touch
   * handler cancels it on finger-down and re-arms it on release.
   */
  private var hideRunnable: Runnable? = null
  /**
   * Avatar bitmaps keyed by URL, filled by the background fetch in leadView. sizeOf is not
   * overridden, so the limit of 24 counts entries, not bytes.
   */
  private val avatarCache = object : LruCache<String, Bitmap>(24) {}

  /**
   * This is matched anywhere in the message, ignoring case, against Russian and English failure
   * wording. When show is given no kind, a match makes the notice an ERROR before length is
   * considered.
   */
  private val errorPattern = Regex(
    "(не удалось|не получилось|ошибк|нет доступа|недоступ|запрещ|слишком|больше \\d|не найден|невозможно|could not|couldn't|cannot|can't|failed|error|denied|unavailable|not available|too large|not found|invalid)",
    RegexOption.IGNORE_CASE
  )
  /**
   * Permission wording. In errorAction a match selects the Settings action. In show a match keeps
   * an error from getting the wifi icon.
   */
  private val accessPattern = Regex(
    "(нет доступа|разрешите|разрешени|доступ к|permission|not allowed|denied)",
    RegexOption.IGNORE_CASE
  )
  /**
   * Connectivity wording. When it matches an ERROR without an access match, show uses the wifi
   * lead icon.
   */
  private val networkPattern = Regex(
    "(нет соединения|соединени|нет сети|сеть|интернет|связь|сервер|network|connection|offline|internet|server|timeout|timed out)",
    RegexOption.IGNORE_CASE
  )
  /**
   * leadView indexes this list with floorMod of the seed's hash, so the same name always lands on
   * the same slot.
   */
  private val avatarPalette = listOf("", "", "", "", "", "")

  /** Picks a lead icon from keywords in the message. */
  private fun eventIconRes(text: String, kind: Kind): Int? {
    // Lowercasing with Locale.ROOT makes matching independent of the device locale.
    val s = text.lowercase(Locale.ROOT)
    // The branches are tested in order and the first hit wins, so a message mentioning both
    // "audio" and "video" gets the microphone icon.
    return when {
      s.contains("") || s.contains("microphone") || s.contains("") || s.contains("audio") ->
        R.drawable.ic_native_microphone_slash
      s.contains("") || s.contains("camera") || s.contains("") || s.contains("video") ->
        R.drawable.ic_native_camera_fill
      s.contains("") || s.contains("link") || s.contains("") || s.contains("invite") ->
        if (kind == Kind.PILL) R.drawable.ic_native_checkmark else R.drawable.ic_native_link
      s.contains("") || s.contains("group") || s.contains("") || s.contains("member") ->
        R.drawable.ic_native_people_fill
      s.contains("") || s.contains("") || s.contains("task") -> R.drawable.ic_native_checklist
      // Any other pill falls back to a checkmark. Banners get null, which makes leadView draw a
      // text disc instead of an icon.
      kind == Kind.PILL -> R.drawable.ic_native_checkmark
      else -> null
    }
  }

  /**
   * SRC_IN replaces the drawable's own colors with the tint and keeps its alpha. The square
   * LinearLayout params are replaced by callers that place the icon in a FrameLayout.
   */
  private fun Activity.iconView(res: Int, tint: Int, sizeDp: Int): ImageView =
    ImageView(this).apply {
      setImageResource(res)
      setColorFilter(tint, PorterDuff.Mode.SRC_IN)
      scaleType = ImageView.ScaleType.FIT_CENTER
      layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

  /**
   * Shows a message, picking the kind when none is given: an error pattern makes an ERROR,
   * short single-line text a PILL, anything else a BANNER.
   */
  fun show(
    activity: Activity,
    message: CharSequence?,
    kind: Kind? = null,
    action: Action? = null,
    onRetry: (() -> Unit)? = null
  ) {
    // Null, empty or whitespace-only messages show nothing.
    val raw = message?.toString()?.trim().orEmpty()
    if (raw.isEmpty()) return
    // The error test comes first. "Upload failed" becomes ERROR although it is short. "Saved" (5
    // characters, one line) becomes PILL. A 41-character sentence, or any text with a newline,
    // becomes BANNER.
    val resolved = kind ?: when {
      errorPattern.containsMatchIn(raw) -> Kind.ERROR
      raw.length <= 40 && !raw.contains('\n') -> Kind.PILL
      else -> Kind.BANNER
    }
    val escalate = resolved == Kind.ERROR
    // An explicit action always wins. Otherwise only errors get a fix, and errorAction may still
    // return null.
    val finalAction = action ?: if (escalate) errorAction(activity, raw, onRetry) else null
    // Lines: headline (+ optional body).
    val parts = raw.split(*charArrayOf(), limit = 2)
    // Network errors get the wifi icon; an access problem keeps its own icon.
    val icon =
      if (resolved == Kind.PILL) eventIconRes(raw, Kind.PILL)
      else if (escalate && networkPattern.containsMatchIn(raw) &&
        !accessPattern.containsMatchIn(raw)
      ) R.drawable.ic_native_wifi
      else eventIconRes(raw, resolved)
    // The first split part becomes the title and the second, if any, the body. Errors get the BAD
    // tone. listOfNotNull yields an empty list when there is no action, which makes buildBanner
    // draw its plain close button.
    present(
      activity, Spec(
        resolved, parts[0], parts.getOrNull(1).orEmpty(),
        iconRes = icon,
        iconTone = if (escalate) Tone.BAD else Tone.ACCENT,
        actions = listOfNotNull(finalAction)
      )
    )
  }

  /**
   * Public entry to the same fix logic, for callers that build their own Spec.
   */
  fun fixAction(activity: Activity, text: String, onRetry: (() -> Unit)?): Action? =
    errorAction(activity, text, onRetry)

  private fun isRu(activity: Activity): Boolean =
    activity.resources.configuration.locales[0]?.language == ""

  /**
   * The tappable fix for an error notice: open the app's settings for an access problem,
   * otherwise retry. Null when there is neither a known fix nor a retry.
   */
  private fun errorAction(
    activity: Activity,
    text: String,
    onRetry: (() -> Unit)?
  ): Action? {
    // The device-locale check, or any basic Cyrillic letter in the text (U+0410–U+044F), selects
    // the label language.
    val ru = isRu(activity) || text.any { it.code in 0x0430..0x044F || it.code in 0x0410..0x042F }
    return when {
      // The access fix takes precedence over retry: "Permission denied" gets Settings even when
      // onRetry is given. The intent opens this package's app-details screen, and runCatching
      // swallows a failure to start it.
      accessPattern.containsMatchIn(text) -> Action(
        label = if (ru) "" else "Settings",
        iconRes = R.drawable.ic_native_settings,
        onTap = {
          runCatching {
            activity.startActivity(
              Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null)
              ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
          }
        }
      )
      // The retry callback is passed through unchanged as the tap handler.
      onRetry != null -> Action(
        label = if (ru) "" else "Retry",
        iconRes = R.drawable.ic_native_play_fill,
        onTap = onRetry
      )
      else -> null
    }
  }

  /** True while the notice with this key is on screen. */
  fun isShowing(key: String): Boolean {
    // A view that was removed, or that the GC has already collected, reads as not attached, so a
    // stale key never counts as showing.
    val attached = currentView?.get()?.isAttachedToWindow == true
    return attached && currentKey == key
  }

  /**
   * Generic presenter: a pill floats above the navigation bar, a banner sits under the
   * status bar. Replaces any notice already shown.
   */
  fun present(activity: Activity, spec: Spec) {
    // Nothing to show when both the title and the body are blank.
    if (spec.title.isBlank() && spec.body.isBlank()) return
    // present calls from another thread re-post themselves with the same arguments and return
    // immediately.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { present(activity, spec) }
      return
    }
    if (activity.isFinishing || activity.isDestroyed) return
    val window = activity.window ?: return
    val rootView = window.decorView ?: return
    // A null window token means the decor view is not attached yet, so nothing is added.
    val token: IBinder = rootView.windowToken ?: return
    // This must be read before dismiss clears currentKey. A replacement with the same key then
    // skips the entry animation.
    val wasShowing = spec.key != null && isShowing(spec.key)
    // Removes any previous notice instantly, so at most one is ever attached.
    dismiss(animated = false)
    val pill = spec.kind == Kind.PILL
    val escalate = spec.kind == Kind.ERROR
    // The title and body are joined with a newline here, and buildBanner splits them back into
    // headline and body.
    val content = if (spec.body.isBlank()) spec.title else "${spec.title}\n${spec.body}"
    val root = if (pill) buildPill(activity, spec.title, spec.iconRes, spec.iconTone)
    else buildBanner(activity, content, escalate, spec)
    val wm = activity.windowManager
    // The pill wraps its width; the banner spans the full width.
    val lp = WindowManager.LayoutParams(
      if (pill) WindowManager.LayoutParams.WRAP_CONTENT else WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION, 296, PixelFormat.TRANSLUCENT
    ).apply {
      gravity = if (pill) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP
    // y is measured from the docked edge. For a pill at density 2.0 with a 96 px navigation bar, y
    // = 96 + 192 = 288 px above the bottom. A banner sits the status-bar height plus 8 dp below
    // the top.
    y = if (pill) navigationBarHeight(activity) + activity.dp(96) else statusBarHeight(activity) + activity.dp(8)
      // Lets the window extend into a display cutout on the short edges, so the top offset is not
      // shifted by the cutout.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The system does not inset this window for system bars, so the manual y offsets above are
        // the only spacing.
        fitInsetsTypes = 0
      }
    }
    // If adding fails, no state is recorded, and the previous notice has already been removed.
    try { wm.addView(root, lp) } catch (_: Throwable) { return }
    currentView = WeakReference(root)
    currentWm = WeakReference(wm)
    currentKey = spec.key
    currentSpec = spec
    currentActivity = WeakReference(activity)
    // The card is the last child: the row inside the pill's wrapper, or the banner row added after
    // any backplates. Only the card animates, while the wrapper keeps its position.
    val card = (root as ViewGroup).getChildAt(root.childCount - 1)
    if (!wasShowing) {
      card.alpha = 0f
      // A pill rises from 16 dp below its spot; a banner drops from 24 dp above.
      card.translationY = if (pill) activity.dp(16).toFloat() else -activity.dp(24).toFloat()
      card.animate().alpha(1f).translationY(0f).setDuration(220).start()
    }
    // Armed after the state is recorded, so the timer's dismiss finds this view.
    scheduleHide(spec)
  }

  // When another activity comes to the foreground, the current notice is moved onto it after
  // a short delay, unless it was replaced or dismissed in the meantime.
  internal fun onActivityResumed(activity: Activity) {
    // With no notice on screen, there is nothing to move.
    val spec = currentSpec ?: return
    if (currentActivity?.get() == activity) return // same host re-resumed
    handler.postDelayed({
      // The identity check catches any present or dismiss during the 250 ms wait, since both
      // replace currentSpec.
      if (currentSpec !== spec) return@postDelayed // replaced/dismissed by a newer notice
      if (activity.window?.decorView?.windowToken == null) return@postDelayed // finishing/dead
      dismiss(animated = false)
      // The copy keeps every field and gets a generated key when it had none. Because present
      // calls scheduleHide again, the moved notice restarts its full duration.
      present(
        activity,
        spec.copy(key = spec.key ?: "moved-${System.identityHashCode(spec)}")
      )
    }, 250)
  }

  /** Owning host destroyed: only then is its notice removed. */
  internal fun onActivityDestroyed(activity: Activity) {
    // Only the notice owned by the destroyed activity is removed; a notice on another host stays.
    if (currentActivity?.get() !== activity) return
    dismiss(animated = false)
  }

  private fun scheduleHide(spec: Spec) {
    hideRunnable?.let { handler.removeCallbacks(it) }
    hideRunnable = null
    // Defaults: PILL 1600 ms, BANNER 4000 ms, ERROR 0. An explicit durationMs, including 0, always
    // overrides them.
    val dur = spec.durationMs ?: when (spec.kind) {
      Kind.PILL -> 1600L
      Kind.BANNER -> 4000L
      Kind.ERROR -> 0L // error: stays until dismissed or replaced
    }
    // Zero or a negative duration leaves no timer, and the notice stays until dismissed or
    // replaced.
    if (dur <= 0L) return
    val r = Runnable { dismiss(animated = true) }
    hideRunnable = r
    handler.postDelayed(r, dur)
  }

  fun dismiss(animated: Boolean = true) {
    // State is cleared before the view is removed. isShowing turns false at once, and a present
    // that runs during the exit animation does not see the old notice.
    hideRunnable?.let { handler.removeCallbacks(it) }
    hideRunnable = null
    val view = currentView?.get()
    val wm = currentWm?.get()
    currentView = null
    currentWm = null
    currentKey = null
    currentSpec = null
    currentActivity = null
    // The view or window manager may already have been collected; then there is nothing to remove.
    if (view == null || wm == null) return
    // runCatching covers a view that the window manager no longer holds, for example after its
    // window went away.
    val remover: () -> Unit = { runCatching { wm.removeViewImmediate(view) } }
    val group = view as? ViewGroup
    val content = group?.getChildAt(group.childCount - 1)
    // Without an attached view, a content child or the animated flag, removal happens immediately.
    if (animated && content != null && view.isAttachedToWindow) {
      // Fade out while sliding toward the docked edge.
      val bottomDock = (((view.layoutParams as? WindowManager.LayoutParams)?.gravity
        ?: 0) and Gravity.BOTTOM) == Gravity.BOTTOM
      // A bottom-docked pill slides down by 40% of its height; a banner slides up by its full
      // height. For a 100 px card that is +40 px versus −100 px. DismissListener removes the view
      // whether the animation ends or is cancelled.
      content.animate().alpha(0f)
        .translationY(if (bottomDock) content.height * 0.4f else -content.height.toFloat())
        .setDuration(180)
        .setListener(
          DismissListener(remover)
        ).start()
    } else remover()
  }

  /**
   * The pixel result is truncated: at density 1.5, 7 dp gives 10.5, which becomes 10 px.
   */
  private fun Activity.dp(v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics)
      .toInt()

  private fun statusBarHeight(activity: Activity): Int {
    // Reads the platform dimension by name and falls back to 24 dp when it is absent.
    val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) activity.resources.getDimensionPixelSize(id) else activity.dp(24)
  }

  private fun navigationBarHeight(activity: Activity): Int {
    // With no platform dimension, the pill offset is just its 96 dp.
    val id = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
  }

  /**
   * The radius is in pixels; callers pass values already converted with dp.
   */
  private fun rounded(color: Int, radius: Int): GradientDrawable =
    GradientDrawable().apply { setColor(color); cornerRadius = radius.toFloat() }

  /** Capsule pill: tinted icon followed by the label. */
  private fun buildPill(
    activity: Activity, text: String, iconRes: Int? = null, tone: Tone = Tone.ACCENT
  ): View {
    // The wrapper's side padding keeps a wide pill off the screen edges. The inner row is the card
    // that present and dismiss animate.
    val wrap = FrameLayout(activity).apply {
      setPadding(activity.dp(16), 0, activity.dp(16), 0)
    }
    val row = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(activity.dp(16), activity.dp(10), activity.dp(18), activity.dp(10))
      background = rounded(Color.parseColor(""), activity.dp(12))
      elevation = activity.dp(6).toFloat()
      // Tapping anywhere on the pill closes it with the exit animation.
      setOnClickListener { dismiss(animated = true) }
    }
    val accent = when (tone) {
      Tone.WARN -> Color.parseColor("")
      Tone.BAD -> Color.parseColor("")
      Tone.MUTE -> Color.parseColor("")
      else -> Color.parseColor("")
    }
    // Fallback chain: the caller's icon, then the keyword match, then a checkmark, so a pill
    // always has an icon.
    val resolvedIcon = iconRes ?: eventIconRes(text, Kind.PILL) ?: R.drawable.ic_native_checkmark
    val iconView = activity.iconView(resolvedIcon, accent, 16).apply {
      (layoutParams as LinearLayout.LayoutParams).rightMargin = activity.dp(7)
    }
    row.addView(iconView)
    val tv = TextView(activity).apply {
      this.text = text
      setTextColor(Color.parseColor(""))
      textSize = 13.5f
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
      // Long pill text wraps to at most two lines and ends in an ellipsis.
      maxLines = 2
      ellipsize = TextUtils.TruncateAt.END
    }
    row.addView(tv)
    // Bottom-center gravity anchors the row to the docked edge inside the wrapper.
    wrap.addView(
      row,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      )
    )
    return wrap
  }

  /**
   * Because this when is an expression, it must cover all seven tones, so adding a Tone fails to
   * compile until it is mapped here.
   */
  private fun toneColor(tone: Tone): Int = when (tone) {
    Tone.WARN -> Color.parseColor("")
    Tone.BAD -> Color.parseColor("")
    Tone.MUTE -> Color.parseColor("")
    Tone.ACCENT -> Color.parseColor("")
    Tone.OK -> Color.parseColor("")
    Tone.CALL_WARN -> Color.parseColor("")
    Tone.CALL_MUTE -> Color.parseColor("")
  }

  /**
   * Only words that start with a letter or digit count. The list ["anna","lee"] gives "AL",
   * ["maria"] gives "MA", and an empty list gives an empty string.
   */
  private fun initials(name: String): String {
    val words = name.trim().split(Regex("")).filter { it.isNotEmpty() && it[0].isLetterOrDigit() }
    val s = when {
      words.size >= 2 -> "" + words[0][0] + words[1][0]
      words.size == 1 -> words[0].take(2)
      else -> ""
    }
    return s.uppercase(Locale.ROOT)
  }

  /** Banner lead: peer avatar (photo/initials) or tinted status mark, with optional pulse. */
  private fun leadView(activity: Activity, spec: Spec, error: Boolean): View {
    val real = spec.avatarName?.trim().orEmpty()
    // Avatar mode needs any one of a photo, a URL or a name.
    val isAvatar = spec.avatar != null || !spec.avatarUrl.isNullOrBlank() || real.isNotEmpty()
    // Errors left at the default ACCENT tone are shown as BAD; an explicit tone is kept.
    val tone = if (error && spec.iconTone == Tone.ACCENT) Tone.BAD else spec.iconTone
    // An explicit icon takes precedence over avatar data.
    if (spec.iconRes != null || !isAvatar) {
      val oval = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(toneColor(tone)) }
      val view: View = when (val iconRes = spec.iconRes) {
        null -> TextView(activity).apply {
          // Without an icon, an error shows "!" on the colored disc.
          text = if (error) "!" else ""
          gravity = Gravity.CENTER
          setTextColor(Color.WHITE)
          textSize = 17f
          typeface = Typeface.DEFAULT_BOLD
          background = oval
        }
        else -> FrameLayout(activity).apply {
        background = oval
        // A call banner uses a bigger lead icon.
        val l = if (spec.call) 22 else 18
          addView(
          activity.iconView(iconRes, Color.WHITE, l).apply {
            layoutParams = FrameLayout.LayoutParams(activity.dp(l), activity.dp(l), Gravity.CENTER)
          }
        )
      }
      }
      // Pulses between full and 45% opacity, 800 ms each way, reversing forever: one full cycle
      // takes 1.6 s.
      if (spec.live) {
        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.45f).apply {
          duration = 800
          repeatMode = ValueAnimator.REVERSE
          repeatCount = ValueAnimator.INFINITE
          start()
        }
      }
      return view
    }
    // The name is used as the seed, or the title when no name is given, so both the color and the
    // initials stay stable for the same text.
    val seed = real.ifEmpty { spec.title }
    val disc = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      // floorMod keeps the index in range for negative hashes: a hash of −7 with 6 entries gives
      // index 5.
      setColor(Color.parseColor(avatarPalette[Math.floorMod(seed.hashCode(), avatarPalette.size)]))
    }
    val fg = TextView(activity).apply {
      text = initials(seed)
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      textSize = 13f
      typeface = Typeface.DEFAULT_BOLD
    }
    // The image layer sits above the initials and stays empty until a bitmap arrives, so the
    // initials show while loading or after a failed fetch. The circular outline clips both layers.
    return FrameLayout(activity).apply {
      background = disc
      outlineProvider = ViewOutlineProvider.BACKGROUND
      clipToOutline = true
      addView(fg, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      val img = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
      addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      // A bitmap passed in the Spec takes precedence over the cache.
      val bmp = spec.avatar ?: spec.avatarUrl?.let { avatarCache.get(it) }
      if (bmp != null) {
        img.setImageBitmap(bmp)
      } else {
        val url = spec.avatarUrl?.trim().orEmpty()
        // Only http and https URLs are fetched.
        if (url.startsWith("http")) {
          // The fetch runs off the main thread with 4-second connect and read timeouts. Any
          // exception, or a stream that decodes to null, ends the thread without changing the
          // view.
          Thread {
            val fetched = runCatching {
              (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 4000; readTimeout = 4000
                inputStream.use { BitmapFactory.decodeStream(it) }
              }
            }.getOrNull() ?: return@Thread
            avatarCache.put(url, fetched)
            // The bitmap is applied on the main thread, because views may only be touched there.
            handler.post { img.setImageBitmap(fetched) }
          }.start()
        }
      }
    }
  }

  /** Labeled capsule button for a call banner. */
  private fun callActionButton(activity: Activity, action: Action): View {
    val fg = Color.parseColor("")
    val bg = Color.parseColor("")
    return LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(activity.dp(12), 0, activity.dp(14), 0)
      background = rounded(bg, activity.dp(14))
      contentDescription = action.label
      isClickable = true
      // dismiss runs before onTap. If the action presents a new notice, this dismiss cannot remove
      // it, which would happen in the reverse order. Exceptions from onTap are swallowed.
      setOnClickListener {
        if (!action.keepOpen) dismiss(animated = true)
        runCatching { action.onTap() }
      }
      // The icon is optional, and the label gets its left margin only when there is an icon.
      action.iconRes?.let { addView(activity.iconView(it, fg, 16)) }
      addView(
        TextView(activity).apply {
          text = action.label
          setTextColor(fg)
          textSize = 14f
          typeface = Typeface.DEFAULT_BOLD
          maxLines = 1
        },
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { if (action.iconRes != null) leftMargin = activity.dp(6) }
      )
    }
  }

  /** Notice button: round icon-only, or icon + label capsule, tinted by the action's tone. */
  private fun actionButton(activity: Activity, action: Action): View {
    // Tone null, or any tone other than BAD or OK, uses the default pair.
    val (bg, fg) = when (action.tone) {
      Tone.BAD -> Pair("", "")
      Tone.OK -> Pair("", "")
      else -> Pair("", "")
    }
    return LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      // Round buttons get no minimum height or padding; buildBanner sizes them at 38 dp square.
      if (!action.round) {
        minimumHeight = activity.dp(32)
        setPadding(activity.dp(12), 0, activity.dp(12), 0)
      }
      background = rounded(Color.parseColor(bg), activity.dp(if (action.round) 14 else 12))
      contentDescription = action.label
      isClickable = true
      setOnClickListener {
        if (!action.keepOpen) dismiss(animated = true)
        runCatching { action.onTap() }
      }
      val fgColor = Color.parseColor(fg)
      action.iconRes?.let {
        activity.iconView(it, fgColor, if (action.round) 17 else 14).also { icon ->
          if (!action.round) (icon.layoutParams as LinearLayout.LayoutParams).rightMargin = activity.dp(5)
          addView(icon)
        }
      }
      // A round action with an icon shows only the icon. Without an icon, it still shows its
      // label.
      if (!action.round || action.iconRes == null) addView(
        TextView(activity).apply {
          text = action.label
          setTextColor(fgColor)
          textSize = 12.5f
          typeface = Typeface.DEFAULT_BOLD
          maxLines = 1
        }
      )
    }
  }

  private fun buildBanner(
    activity: Activity,
    text: String,
    escalate: Boolean,
    spec: Spec
  ): View {
    // The extra bottom padding when stacked leaves room for backplates that hang below the card.
    // Disabled clipping keeps their negative margins and shadows visible.
    val root = FrameLayout(activity).apply {
      setPadding(activity.dp(10), 0, activity.dp(10), activity.dp(if (spec.stacked) 14 else 6))
      clipChildren = false
      clipToPadding = false
    }
    val bg = Color.parseColor(if (escalate) "" else "")
    if (spec.stacked) {
      // The plates are added before the row, so they sit beneath it. Inset 12 gives 24 dp side
      // margins, a 20 dp top margin and a −12 dp bottom margin. Inset 6 gives 12 dp, 14 dp and −6
      // dp. The back plate is narrower and peeks out further.
      for ((inset, color) in listOf(12 to "", 6 to "")) {
        root.addView(
          View(activity).apply {
            setBackground(rounded(Color.parseColor(color), activity.dp(20)))
            elevation = activity.dp(7).toFloat()
          },
          FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            .apply {
              leftMargin = activity.dp(inset * 2); rightMargin = activity.dp(inset * 2)
              topMargin = activity.dp(inset + 8); bottomMargin = -activity.dp(inset)
            }
        )
      }
    }
    val row = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      if (spec.call) setPadding(activity.dp(14), activity.dp(12), activity.dp(12), activity.dp(12))
      else setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10))
      val bgFill = GradientDrawable().apply {
        setColor(bg)
        cornerRadius = activity.dp(if (spec.call) 24 else 20).toFloat()
        // callAccent adds a 1 dp outline around the card.
        if (spec.callAccent) setStroke(activity.dp(1), Color.parseColor(""))
      }
      background = bgFill
      elevation = activity.dp(8).toFloat()
    }
    // A call banner is taller, with a bigger lead and larger text.
    val liveLead = spec.call
    val leadPx = activity.dp(if (liveLead) 48 else 40)
    row.addView(leadView(activity, spec, escalate), LinearLayout.LayoutParams(leadPx, leadPx))
    // Splits the joined title and body back into at most two parts.
    val parts = text.split(*charArrayOf(), limit = 2)
    val col = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(activity.dp(if (liveLead) 12 else 10), 0, activity.dp(8), 0)
    }
    col.addView(
      TextView(activity).apply {
        this.text = parts[0]
        setTextColor(Color.WHITE)
        textSize = if (liveLead) 16f else 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // A headline alone may take three lines; with a body it is cut to one.
        maxLines = if (parts.size > 1) 1 else 3
        ellipsize = TextUtils.TruncateAt.END
      }
    )
    if (parts.size > 1) col.addView(
      TextView(activity).apply {
        this.text = parts[1]
        setTextColor(Color.parseColor(if (spec.call) "" else ""))
        textSize = if (liveLead) 13f else 12.5f
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        if (liveLead) setPadding(0, activity.dp(2), 0, 0)
      }
    )
    // The text column takes the leftover width.
    row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // Trailing slot: call actions, a call close button, notice actions, or a plain close button.
    if (spec.call && spec.actions.isNotEmpty()) {
      // Call banners show at most two actions as labeled capsules with a fixed 40 dp height,
      // ignoring each action's round flag and tone.
      val acts = spec.actions.take(2)
      for ((i, a) in acts.withIndex()) {
        val btn = callActionButton(activity, a)
        row.addView(
          btn,
          LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            activity.dp(40)
          ).apply { if (i > 0) leftMargin = activity.dp(6) }
        )
      }
    } else if (spec.call) {
      // A call banner without actions gets a 36 dp round close button.
      row.addView(
        FrameLayout(activity).apply {
          val oval = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("")) }
          background = oval
          contentDescription = NativeCallL10n.t("Close")
          isClickable = true
          addView(
            activity.iconView(R.drawable.ic_native_xmark, Color.parseColor(""), 14)
              .apply { layoutParams = FrameLayout.LayoutParams(activity.dp(14), activity.dp(14), Gravity.CENTER) }
          )
          setOnClickListener { dismiss(animated = true) }
        },
        LinearLayout.LayoutParams(activity.dp(36), activity.dp(36))
      )
    } else if (spec.actions.isNotEmpty()) {
      // At most two actions are shown; any extra ones are dropped.
      spec.actions.take(2).forEachIndexed { i, a ->
        val btn = actionButton(activity, a)
        val lp = LinearLayout.LayoutParams(
          // Round (icon-only) buttons stay 38dp square; labeled ones wrap their content.
          if (a.round) activity.dp(38) else LinearLayout.LayoutParams.WRAP_CONTENT,
          if (a.round) activity.dp(38) else activity.dp(32)
        )
        if (i > 0) lp.leftMargin = activity.dp(6)
        row.addView(btn, lp)
      }
    } else {
      // With no actions, a 28 dp close button fills the trailing slot.
      row.addView(
        FrameLayout(activity).apply {
          background = rounded(Color.parseColor(""), activity.dp(14))
          contentDescription = "Close"
          addView(
            activity.iconView(R.drawable.ic_native_xmark, Color.WHITE, 12)
              .apply { layoutParams = FrameLayout.LayoutParams(activity.dp(12), activity.dp(12), Gravity.CENTER) }
          )
          setOnClickListener { dismiss(animated = true) }
        },
        LinearLayout.LayoutParams(activity.dp(28), activity.dp(28))
      )
    }
    // Swipe up to dismiss; a tap runs the spec's action or closes a non-error notice.
    var tx = 0f; var moved = false
    // tx holds the finger-down Y across events. Finger-down cancels the auto-dismiss, so the
    // notice cannot vanish mid-drag.
    row.setOnTouchListener { v, ev ->
      when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          tx = ev.rawY; moved = false
          hideRunnable?.let { handler.removeCallbacks(it) }
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val dy = ev.rawY - tx
          // Movement beyond 6 dp in either direction marks a drag, and the release is then not a
          // tap.
          if (Math.abs(dy) > activity.dp(6)) moved = true
          // An upward drag follows the finger. A downward drag is damped to a quarter: 40 px down
          // moves the card 10 px.
          v.translationY = if (dy < 0f) dy else dy / 4f
          // Opacity drops linearly over 120 dp of upward drag with a floor of 0.2: 60 dp up gives
          // 0.5, and anything past 120 dp gives 0.2.
          v.alpha = if (dy < 0f) (1f + dy / activity.dp(120)).coerceAtLeast(0.2f) else 1f
          true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          val dy = ev.rawY - tx
          val tap = !moved && ev.actionMasked == MotionEvent.ACTION_UP
          // A release more than 36 dp above the start point dismisses the notice, even after a
          // cancel.
          if (dy < -activity.dp(36)) {
            dismiss(animated = true) // swipe away
          } else if (tap && spec.onTap != null) {
            dismiss(animated = true)
            runCatching { spec.onTap?.invoke() }
          } else if (tap && !escalate) {
            dismiss(animated = true) // plain notice: tap closes; errors stay on screen
          } else {
            // Otherwise the card snaps back and the timer is re-armed for a fixed 2500 ms rather
            // than the full duration. Errors with no duration stay on screen.
            v.animate().translationY(0f).alpha(1f).setDuration(150).start()
            val dur = spec.durationMs ?: if (escalate) 0L else 4000L
            if (dur > 0L) {
              hideRunnable = Runnable { dismiss(animated = true) }
              handler.postDelayed(hideRunnable!!, 2500)
            }
          }
          true
        }
        else -> false
      }
    }
    // The row is added last, so it is the child that present and dismiss animate.
    root.addView(row, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    return root
  }

}
