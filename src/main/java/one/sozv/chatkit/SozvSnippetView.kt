package one.sozv.chatkit

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/**
 * A snippet card: title with the kind icon and status pill, subtitle, route, driver, and in the
 * [full] form also rows, lines with the total, tags and the action buttons. A tap on the card
 * fires `open` and, when it opens the detail, shows [SozvSnippetDetailSheet]; route apps open
 * [SozvRouteAppsSheet].
 */
class SozvSnippetView @JvmOverloads constructor(context: Context) : LinearLayout(context) {

    private var isDarkTheme: Boolean? = null
    private var listener: SozvSnippetActionListener? = null
    private var snippet: SozvSnippet? = null
    private var accent = DEFAULT_ACCENT
    private var onAccent = Color.WHITE
    private var opensDetail = true

    init {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        setOnClickListener { open() }
    }

    /** null follows the system night mode. Takes effect on the next [bind]. */
    fun setDarkTheme(dark: Boolean?) {
        isDarkTheme = dark
    }

    fun setActionListener(listener: SozvSnippetActionListener?) {
        this.listener = listener
    }

    fun bind(
        snippet: SozvSnippet,
        accent: Int = DEFAULT_ACCENT,
        onAccent: Int = Color.WHITE,
        full: Boolean = true,
        opensDetail: Boolean = true,
        compact: Boolean = false,
        onAction: SozvSnippetActionListener? = null,
    ) {
        this.snippet = snippet
        this.accent = accent
        this.onAccent = onAccent
        this.opensDetail = opensDetail
        listener = onAction
        removeAllViews()
        val p = SnippetPalette.of(resolveDark(context, isDarkTheme))
        background = rounded(p.cardFill, dp(context, 20), p.cardStroke)
        val pad = dp(context, if (compact) 12 else 14)
        setPadding(pad, pad, pad, pad)

        addView(header(snippet, p))
        snippet.displaySubtitle?.let { addView(text(it, 13f, p.secondary), spaced(4)) }
        snippet.address?.takeIf { it != snippet.displaySubtitle }?.let { addView(text(it, 13f, p.secondary), spaced(2)) }
        snippet.route?.let { route ->
            val line = listOfNotNull(route.from?.label, route.to.label).joinToString(" → ")
            addView(text(listOfNotNull(line, route.eta).joinToString(" · "), 14f, p.primary), spaced(6))
        }
        snippet.time?.let { addView(text(it, 13f, p.secondary), spaced(4)) }
        snippet.driver?.let { driver ->
            val parts = listOfNotNull(driver.name, driver.ratingText?.let { "★ $it" }, driver.phone)
            addView(text(parts.joinToString(" · "), 14f, p.primary), spaced(6))
        }
        if (!compact) snippet.about?.let { addView(text(it, 13f, p.secondary, lines = 4), spaced(6)) }
        if (full && !compact) {
            snippet.rows.forEach { row ->
                addView(pair(listOfNotNull(row.title, row.subtitle).joinToString(" · "), row.value, p, bold = false), spaced(6))
            }
            snippet.lines.forEach { line -> addView(pair(line.label, line.value, p, bold = false), spaced(4)) }
            snippet.total?.let { total -> addView(pair(total.label, total.value, p, bold = true), spaced(6)) }
            if (snippet.tags.isNotEmpty()) addView(text(snippet.tags.joinToString("  ·  "), 12f, p.secondary), spaced(6))
        }
        val priceLine = listOfNotNull(snippet.price, snippet.payment?.label, snippet.payment?.status)
        if (priceLine.isNotEmpty()) addView(text(priceLine.joinToString(" · "), 14f, p.primary, bold = true), spaced(6))
        snippet.more?.takeIf { it.count > 0 }?.let { more ->
            val label = more.title.ifBlank { SozvSnippetStrings.t("more", value = more.count.toString()) }
            addView(text(label, 13f, accent, bold = true), spaced(6))
        }
        if (full) buttons(snippet, p)
        contentDescription = listOfNotNull(snippet.title, snippet.status?.text, snippet.displaySubtitle).joinToString(", ")
    }

    private fun open() {
        val sn = snippet ?: return
        listener?.onAction(SozvSnippetAction("open", null, sn.id))
        if (opensDetail) SozvSnippetDetailSheet.show(context, sn, accent, onAccent, isDarkTheme, listener)
    }

    private fun header(sn: SozvSnippet, p: SnippetPalette): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val icon = ImageView(context).apply {
            setImageResource(snippetIconRes(kindIconName(sn)))
            imageTintList = ColorStateList.valueOf(accent)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ColorUtils.setAlphaComponent(accent, if (p.isDark) 0x38 else 0x24))
            }
            val inset = dp(context, 7)
            setPadding(inset, inset, inset, inset)
        }
        addView(icon, LayoutParams(dp(context, 32), dp(context, 32)).apply { marginEnd = dp(context, 10) })
        addView(text(sn.title, 16f, p.primary, bold = true, lines = 2), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        sn.status?.let { status ->
            val color = p.tone(status.tone)
            addView(text(status.text, 12f, color, bold = true).apply {
                background = rounded(ColorUtils.setAlphaComponent(color, 36), dp(context, 10))
                setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3))
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(context, 8) })
        }
    }

    private fun buttons(sn: SozvSnippet, p: SnippetPalette) {
        val routeApps = sn.routeApps.isNotEmpty()
        if (sn.actions.isEmpty() && !routeApps) return
        val column = LinearLayout(context).apply { orientation = VERTICAL }
        if (routeApps) {
            column.addView(button(SozvRouteStrings.text(null, "route_build"), SozvSnippet.Style.PRIMARY, p) {
                SozvRouteAppsSheet.show(context, sn, accent, onAccent, isDarkTheme, onHostApp = listener)
            })
        }
        sn.actions.forEach { action ->
            val style = if (routeApps && action.style == SozvSnippet.Style.PRIMARY) SozvSnippet.Style.SECONDARY else action.style
            column.addView(button(action.title, style, p) {
                listener?.onAction(SozvSnippetAction(action.id, action.payload, sn.id))
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                if (column.childCount > 0) topMargin = dp(context, 8)
            })
        }
        addView(column, spaced(12))
    }

    private fun button(title: String, style: SozvSnippet.Style, p: SnippetPalette, onClick: () -> Unit): TextView {
        val (fill, ink) = when (style) {
            SozvSnippet.Style.PRIMARY -> accent to onAccent
            SozvSnippet.Style.SECONDARY -> p.buttonFill to p.primary
            SozvSnippet.Style.DANGER -> p.buttonFill to p.tone(SozvSnippet.Tone.BAD)
        }
        return text(title, 15f, ink, bold = true).apply {
            gravity = Gravity.CENTER
            minHeight = dp(context, 44)
            setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
            background = rounded(fill, dp(context, 14), if (style == SozvSnippet.Style.PRIMARY) null else p.buttonStroke)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    private fun pair(label: String, value: String?, p: SnippetPalette, bold: Boolean): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        addView(text(label, 14f, if (bold) p.primary else p.secondary, bold = bold), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        value?.takeIf { it.isNotEmpty() }?.let {
            addView(text(it, 14f, p.primary, bold = bold), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(context, 8)
            })
        }
    }

    private fun text(value: String, sp: Float, color: Int, bold: Boolean = false, lines: Int = 1) = TextView(context).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    private fun spaced(topDp: Int) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(context, topDp)
    }

    companion object {
        const val DEFAULT_ACCENT: Int = 0xFF5A82EA.toInt()

        @JvmStatic
        fun dp(context: Context, value: Int): Int =
            (value * context.resources.displayMetrics.density + 0.5f).toInt()

        /** A rounded fill with an optional 1dp-ish hairline [stroke]. */
        @JvmStatic
        @JvmOverloads
        fun rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            if (stroke != null) setStroke(1, stroke)
        }

        /** An explicit theme wins; null follows the system night mode. */
        @JvmStatic
        fun resolveDark(context: Context, isDarkTheme: Boolean?): Boolean = isDarkTheme
            ?: ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES)

        @JvmStatic
        fun heavyTypeface(): Typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 800, false)
        } else {
            Typeface.DEFAULT_BOLD
        }

        /** Icon name of a snippet: its type, or "live" for a live card. */
        @JvmStatic
        fun kindIconName(snippet: SozvSnippet): String =
            if (snippet.live) "live" else snippet.type.wire

        /** Drawable of an icon name; unknown names get the card icon. */
        @JvmStatic
        fun snippetIconRes(name: String?): Int = when (name?.trim()?.lowercase()) {
            "ride", "route", "live", "nav", "navigation" -> R.drawable.ic_sozv_snippet_nav
            "place", "location", "pin" -> R.drawable.ic_native_location_fill
            "receipt", "quote", "doc" -> R.drawable.ic_native_doc_fill
            "shift", "task", "checklist" -> R.drawable.ic_native_checklist
            "phone", "call" -> R.drawable.ic_native_phone_fill
            else -> R.drawable.ic_native_chat
        }
    }
}
