package one.sozv.chatkit

import android.graphics.Outline
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import java.util.WeakHashMap

/**
 * Shared glass styling: sizes in dp, the blur switch, and per-view setup of background, outline
 * and press feedback.
 */
object SozvGlass {

    enum class Kind { CONTROL, PANEL }

    const val CAPSULE = -1f
    const val CONTROL_DP = 44
    const val SPACING_DP = 8

    /**
     * Volatile so a change made on any thread is seen by the next supportsBlur call.
     */
    @Volatile
    @JvmStatic
    var blurEnabled: Boolean = true

    /**
     * Capability gate for the real backdrop blur: requires [Build.VERSION_CODES.S] (the
     * RenderEffect API) and is gated further by [blurEnabled], the runtime escape hatch.
     */
    @JvmStatic
    fun supportsBlur(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurEnabled

    /**
     * Creates a backdrop sampler that blurs [source] behind glass hosts. Returns null when
     * [supportsBlur] is false — pass the result straight into [apply]'s `backdrop` parameter
     * without branching at the call site.
     */
    @JvmStatic
    fun backdrop(source: View): SozvGlassBackdrop? {
        if (!supportsBlur()) return null
        return SozvGlassBackdrop(source)
    }

    /**
     * Installs (or reconfigures) the glass background on [view]: elevation off, the rounded glass
     * outline, clip-to-outline only when a backdrop is drawn, press listener only where the glass
     * is tappable.
     */
    @JvmStatic
    @JvmOverloads
    fun apply(
        view: View,
        dark: Boolean,
        radiusDp: Float = CAPSULE,
        tint: Int? = null,
        kind: Kind = Kind.CONTROL,
        backdrop: SozvGlassBackdrop? = null,
        interactive: Boolean = false,
    ): SozvGlassDrawable {
        val density = view.resources.displayMetrics.density

        val background = view.background
        // Reusing an existing glass drawable makes repeated calls reconfigure it in place instead
        // of replacing the background.
        val drawable = if (background is SozvGlassDrawable) background else {
            SozvGlassDrawable(density).also { view.background = it }
        }
        drawable.configure(dark, radiusDp, tint, kind, backdrop)

        // Zeroed so the glass outline never casts a shadow.
        view.elevation = 0f
        view.translationZ = 0f
        view.outlineProvider = GlassOutline
        // Clipping only when a backdrop is drawn keeps the blurred source, drawn at a
        // source-relative offset, inside the rounded shape.
        view.clipToOutline = backdrop != null
        backdrop?.attach(view)

        // The touch listener stays installed, so dropping the flag is what switches feedback off.
        if (interactive) attachPress(view) else pressViews.remove(view)
        return drawable
    }

    @JvmStatic
    fun attachPress(view: View) {
        // put() returns the previous mapping: true means the listener is already bound,
        // so it is installed only once per view.
        if (pressViews.put(view, true) == true) return
        view.setOnTouchListener { v, event ->
            if (pressViews[v] == true && v.isEnabled) when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.animate().scaleX(0.94f).scaleY(0.94f)
                        .setDuration(90).setInterpolator(DecelerateInterpolator()).start()
                    (v.background as? SozvGlassDrawable)?.setPressedGlow(true)
                }
                // CANCEL also restores scale and glow, so a gesture taken over mid-press doesn't
                // leave the view shrunk.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.animate().scaleX(1f).scaleY(1f)
                        .setDuration(180).setInterpolator(DecelerateInterpolator()).start()
                    (v.background as? SozvGlassDrawable)?.setPressedGlow(false)
                }
            }
            false // never consume — the click must still fire
        }
    }

    private object GlassOutline : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val r = (view.background as? SozvGlassDrawable)?.resolvedRadius(view.width, view.height)
                ?: (minOf(view.width, view.height) / 2f)
            outline.setRoundRect(0, 0, view.width, view.height, r)
        }
    }

    // Views whose press feedback is active; weak keys so released views can be collected.
    private val pressViews = WeakHashMap<View, Boolean>()
}
