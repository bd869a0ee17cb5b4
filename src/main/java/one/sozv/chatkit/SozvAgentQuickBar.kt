package one.sozv.chatkit

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import java.lang.ref.WeakReference

/**
 * A row of the agent's suggestion chips, led by a voice chip when the agent takes calls. A tap
 * reports an [Event] of kind "suggestion" with the chip's text and the [SozvChatInitialAction] that
 * sends it when the agent chat opens, or of kind "voice" with the one that starts the voice session.
 */
class SozvAgentQuickBar(context: Context) : HorizontalScrollView(context) {

    /** One tap on the bar. */
    class Event(
        val kind: String,
        val text: String?,
        val initialAction: SozvChatInitialAction?,
    )

    fun interface Listener {
        fun onEvent(event: Event)
    }

    var listener: Listener? = null

    var config: SozvAgentQuickBarConfig? = null
        set(value) {
            field = value
            render()
        }

    private var activityRef: WeakReference<Activity>? = null
    private val chips = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    init {
        isHorizontalScrollBarEnabled = false
        addView(chips)
    }

    /** The activity the bar lives in, for anything the chips open over it. */
    fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    private fun render() {
        chips.removeAllViews()
        val config = config ?: return
        val dark = SozvSnippetView.resolveDark(context, config.isDarkTheme)
        val accent = config.agent.accentColor ?: SozvSnippetView.DEFAULT_ACCENT
        val compact = config.size == SozvAgentQuickBarConfig.SIZE_COMPACT
        val entries = mutableListOf<Pair<String, Event>>()
        if (config.agent.callEnabled) {
            val title = if (config.locale?.take(2)?.lowercase() == "ru") "Голосом" else "Voice"
            entries += title to Event("voice", null, SozvChatInitialAction.voice())
        }
        for (suggestion in config.agent.suggestions) {
            if (suggestion.title.isBlank()) continue
            entries += suggestion.title to Event("suggestion", suggestion.title, SozvChatInitialAction.suggestion(suggestion))
        }
        for ((title, event) in entries) {
            val chip = TextView(context).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 13f else 14f)
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(if (dark) ColorUtils.blendARGB(accent, Color.WHITE, 0.35f) else accent)
                gravity = Gravity.CENTER
                maxLines = 1
                val h = dp(if (compact) 10 else 14)
                setPadding(h, dp(if (compact) 6 else 8), h, dp(if (compact) 6 else 8))
                background = RippleDrawable(
                    ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 60)),
                    SozvSnippetView.rounded(ColorUtils.setAlphaComponent(accent, if (dark) 46 else 30), dp(100)),
                    SozvSnippetView.rounded(Color.WHITE, dp(100)),
                )
                setOnClickListener { listener?.onEvent(event) }
            }
            chips.addView(chip, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                if (chips.childCount > 0) marginStart = dp(8)
            })
        }
        visibility = if (chips.childCount > 0) VISIBLE else GONE
    }

    private fun dp(value: Int) = SozvSnippetView.dp(context, value)
}
