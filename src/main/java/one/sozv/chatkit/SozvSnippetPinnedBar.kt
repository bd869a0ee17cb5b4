/*
 * Shows one pinned snippet as a tappable horizontal bar with a tinted icon circle, a bold title,
 * an optional status and time line, and a chevron that points toward the trailing edge. bind
 * stores the snippet, colours, detail flag and listener, then render repaints every child from a
 * light or dark palette. A tap goes through openDetail, which reports an "open" action and then,
 * unless disabled, opens the detail sheet with the same accent, onAccent, theme flag and listener.
 * isDarkTheme only changes the bar's colours when render runs, so it must be set before bind.
 */
package one.sozv.chatkit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

/**
 * A single "pinned" snippet bar. Tap fires `onAction open` and opens the
 * [SozvSnippetDetailSheet] (skipped when `opensDetail` is false — then only
 * `onAction open` fires).
 */
class SozvSnippetPinnedBar @JvmOverloads constructor(context: Context) : LinearLayout(context) {

    private val iconFrame = FrameLayout(context)
    private val iconView = ImageView(context)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    private val chevron = ImageView(context)

    var snippet: SozvSnippet? = null
        private set
    private var listener: SozvSnippetActionListener? = null
    private var accent: Int = SozvSnippetView.DEFAULT_ACCENT
    /**
     * -1 is the value the short bind passes; the bar never draws with it and only hands it on to
     * the detail sheet.
     */
    private var onAccent: Int = -1
    /**
     * Null is passed unchanged to SozvSnippetView.resolveDark and to the detail sheet.
     */
    var isDarkTheme: Boolean? = null
    private var opensDetail = true

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        setPadding(dp(10), dp(8), dp(12), dp(8))
        isClickable = true
        isFocusable = true

        // 36dp tinted icon frame, 17dp glyph.
        iconFrame.addView(iconView, FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER))
        // The icon frame has a fixed 36dp size with a 10dp gap before the text column.
        addView(iconFrame, LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(10) })

        val mid = LinearLayout(context).apply { orientation = VERTICAL }
        titleView.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        subtitleView.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(3), 0, 0)
        }
        mid.addView(titleView)
        mid.addView(subtitleView)
        // With zero width and weight 1, the text column takes all space left between icon and
        // chevron, so long text ellipsizes instead of pushing the chevron off.
        addView(mid, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        chevron.setImageResource(R.drawable.ic_native_chevron_left) // RTL-flipped below.
        chevron.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(chevron, LayoutParams(dp(14), dp(14)).apply { marginStart = dp(8) })

        // The whole bar is the only click target; the chevron is hidden from accessibility because
        // the bar's content description already covers the row.
        setOnClickListener { openDetail() }
    }

    /** Binds the bar. [opensDetail] = false skips the detail sheet on tap. */
    fun bind(snippet: SozvSnippet, accent: Int, onAccent: Int, opensDetail: Boolean,
             onAction: SozvSnippetActionListener?) {
        this.snippet = snippet
        this.accent = accent
        this.onAccent = onAccent
        this.opensDetail = opensDetail
        listener = onAction
        render(snippet)
    }

    fun bind(snippet: SozvSnippet, onAction: SozvSnippetActionListener?) {
        // Uses the default accent and onAccent -1, and always opens the detail sheet.
        bind(snippet, SozvSnippetView.DEFAULT_ACCENT, -1, true, onAction)
    }

    fun openDetail() {
        // Before the first bind there is no snippet, so a tap does nothing.
        val sn = snippet ?: return
        // The listener hears "open" even when opensDetail is false, and before the sheet appears.
        listener?.onAction(SozvSnippetAction("open", null, sn.id))
        if (opensDetail) SozvSnippetDetailSheet.show(context, sn, accent, onAccent, isDarkTheme, listener)
    }

    private fun render(sn: SozvSnippet) {
        val dark = SozvSnippetView.resolveDark(context, isDarkTheme)
        val p = SnippetPalette.of(dark)
        // Card surface + border.
        background = SozvSnippetView.rounded(p.cardFill, dp(20), p.cardStroke)
        // The ripple uses the primary colour at alpha 31 of 255, about 12 percent. A white mask
        // with the same 20dp radius keeps the ink inside the rounded card.
        foreground = RippleDrawable(
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(p.primary, 31)),
            null, // no content layer — ink only over the bar.
            SozvSnippetView.rounded(Color.WHITE, dp(20)), // mask
        )

        // Leading icon frame — tinted circle: accent alpha 36 light / 56 dark;
        // dark mode blends the glyph tint toward white.
        iconFrame.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ColorUtils.setAlphaComponent(accent, if (p.isDark) 0x38 else 0x24))
        }
        iconView.setImageResource(SozvSnippetView.snippetIconRes(SozvSnippetView.kindIconName(sn)))
        // For example, pure red 0xFFFF0000 blended 25 percent toward white gives roughly
        // 0xFFFF4040 in dark mode.
        val iconTint = if (p.isDark) ColorUtils.blendARGB(accent, Color.WHITE, 0.25f) else accent
        iconView.imageTintList = ColorStateList.valueOf(iconTint)

        titleView.text = sn.title
        titleView.setTextColor(p.primary)
        val sub = subtitle(sn, p)
        subtitleView.text = sub
        subtitleView.setTextColor(p.secondary)
        // Hiding the subtitle with GONE leaves the title alone in the column, so it is centred
        // vertically.
        subtitleView.visibility = if (sub == null) GONE else VISIBLE

        chevron.imageTintList = ColorStateList.valueOf(p.secondary)
        // The drawable points left, so LTR mirrors it to point right. RTL leaves it pointing left.
        // The direction is read only when render runs.
        chevron.scaleX = if (layoutDirection == LAYOUT_DIRECTION_RTL) 1f else -1f

        // Null parts are dropped, so the result reads like "Pinned, Title, Status". Unlike the
        // subtitle line, this uses only displaySubtitle and never falls back to time or route eta.
        contentDescription = listOfNotNull(
            SozvSnippetStrings.t("pinned"),
            sn.title,
            sn.status?.text,
            sn.displaySubtitle,
        ).joinToString(", ")
    }

    /** `<status> · <time>` line, the status span bold in its tone; null when both are absent. */
    private fun subtitle(sn: SozvSnippet, p: SnippetPalette): CharSequence? {
        val status = sn.status
        // The first non-null value wins: displaySubtitle, then time, then the route's eta.
        val time = sn.displaySubtitle ?: sn.time ?: sn.route?.eta
        if (status == null && time == null) return null
        return SpannableStringBuilder().apply {
            if (status != null) {
                append(status.text)
                // The spans cover only the status text, because the separator and time are
                // appended afterwards. For status "Late" and time "5 min", the line is "Late · 5
                // min" and only characters 0 to 4 are tinted and bold.
                setSpan(ForegroundColorSpan(p.tone(status.tone)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (time != null) append(" · ")
            }
            if (time != null) append(time)
        }
    }

    private fun dp(value: Int) = SozvSnippetView.dp(context, value)
}
