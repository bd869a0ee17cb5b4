/*
 * Builds a horizontal pill that holds an avatar, a one-line label and an optional round close
 * button, and restyles all three for a light or dark theme on each bind call. The constructor lays
 * out the children once with fixed dp sizes. bind then sets the text, the colors, the avatar,
 * close visibility and the end padding, and last hands the whole view to SozvGlass. setVisibility
 * is overridden so that becoming visible while attached fades and scales the chip in, and hiding
 * it resets those properties.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

class SozvLiveChip(context: Context) : LinearLayout(context) {
    private val avatarView = SozvLiveAvatar(context)
    val label = TextView(context)
    val close = TextView(context)
    private val closeFill = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    /**
     * Sized at 11dp and drawn as the foreground of the 26dp close button, centered over the oval
     * fill.
     */
    private val closeIcon = SozvLiveIcon(SozvLiveIcon.Shape.CLOSE, dp(11f).toFloat())

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(5f), 0, dp(16f), 0)
        addView(avatarView, LayoutParams(dp(30f), dp(30f)))
        label.apply {
            textSize = 15f
            typeface = SozvLiveType.semibold
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8f) })
        close.apply {
            text = ""
            gravity = Gravity.CENTER
            background = closeFill
            foreground = closeIcon
            contentDescription = "✕"
            visibility = View.GONE
        }
        addView(close, LayoutParams(dp(26f), dp(26f)).apply { marginStart = dp(8f) })
    }

    /**
     * Exposes the avatar's initials TextView so callers can reach it without the private
     * avatarView.
     */
    val avatar: TextView get() = avatarView.initials

    fun bind(
        text: String,
        name: String?,
        photo: Bitmap?,
        accent: Int,
        ink: Int,
        dark: Boolean,
        showClose: Boolean
    ) {
        label.text = text
        // In dark mode the ink is blended 28% toward white, so black ink becomes about 71 per
        // channel (0.28 × 255).
        label.setTextColor(if (dark) ColorUtils.blendARGB(ink, Color.WHITE, 0.28f) else ink)
        avatarView.bind(name, photo, accent)
        close.visibility = if (showClose) View.VISIBLE else View.GONE
        val tintBase = if (dark) Color.WHITE else SozvLiveMapPanel.PRIMARY_LIGHT
        // 255 × 0.08 = 20.4, which rounds to alpha 20, a faint tint of tintBase behind the icon.
        closeFill.setColor(ColorUtils.setAlphaComponent(tintBase, (255 * 0.08f).roundToInt()))
        closeIcon.color = Color.parseColor(if (dark) "#B8C2D6" else "#718098")
        // With the close button shown, the end padding shrinks from 16dp to 6dp so the button sits
        // near the edge.
        setPadding(dp(5f), 0, if (showClose) dp(6f) else dp(16f), 0)
        SozvGlass.apply(this, dark, kind = SozvGlass.Kind.CONTROL)
    }

    override fun setVisibility(visibility: Int) {
        // This is read before the super call, because afterwards getVisibility returns the new
        // value.
        val wasHidden = getVisibility() != VISIBLE
        super.setVisibility(visibility)
        // The animation runs only on a hidden-to-visible change while attached, so repeated
        // VISIBLE calls do not restart it and a detached view skips it.
        if (visibility == VISIBLE && wasHidden && isAttachedToWindow) {
            animate().cancel()
            alpha = 0f
            scaleX = 0.96f
            scaleY = 0.96f
            animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220L).setInterpolator(DecelerateInterpolator()).start()
        } else if (visibility != VISIBLE) {
            // Resetting here stops a cancelled fade-in from leaving the chip transparent or shrunk
            // the next time it appears without animating.
            animate().cancel()
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
        }
    }

    /**
     * Rounds to the nearest pixel, so 16dp at a density of 2.75 becomes 44px.
     */
    private fun dp(value: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).roundToInt()
}
