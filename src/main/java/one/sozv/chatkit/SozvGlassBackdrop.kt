package one.sozv.chatkit

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.RequiresApi
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Live backdrop sampler for [SozvGlassDrawable]: a downscaled hardware [RenderNode] is recorded
 * from the source view on every [ViewTreeObserver.OnPreDrawListener.onPreDraw], blurred and
 * saturated through a [RenderEffect], then drawn into each host's own canvas via [drawBehind].
 */
class SozvGlassBackdrop(source: View) {

    private val sourceRef = WeakReference(source)
    /**
     * Null below Android 12, so RenderNode and RenderEffect are never touched on older devices.
     */
    private val impl: Impl? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Impl(source) else null
    private val sourceLocation = IntArray(2)
    private val hostLocation = IntArray(2)

    /** Called by [SozvGlass.apply] with the host drawing this backdrop, so it is invalidated
     * when the source's size changes. */
    internal fun attach(host: View) {
        impl?.track(host)
    }

    /** No-op below Android 12 (nothing was ever captured). */
    fun release() {
        impl?.release()
    }

    /** Draws the blurred backdrop into [canvas] (a host's own canvas, during `draw`) before the
     * host's normal content paints on top. [host] is needed to correct for the offset and
     * view-level scale between the source and the host's local coordinate space (e.g. the
     * press-scale animation). No-op below Android 12. */
    internal fun drawBehind(canvas: Canvas, host: View) {
        val s = sourceRef.get() ?: return
        val impl = impl ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Skips a source that has not been laid out yet.
        if (s.width == 0 || s.height == 0) return
        s.getLocationInWindow(sourceLocation)
        host.getLocationInWindow(hostLocation)
        // Window locations include the host's scale, but its canvas is in unscaled local space; an
        // offset of -47 px at scale 0.94 becomes -50.
        impl.draw(
            canvas,
            (sourceLocation[0] - hostLocation[0]) / host.scaleX.coerceAtLeast(0.01f),
            (sourceLocation[1] - hostLocation[1]) / host.scaleY.coerceAtLeast(0.01f),
        )
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private class Impl(source: View) : ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        private val sourceRef = WeakReference(source)
        private val hosts = ArrayList<WeakReference<View>>()
        private val node = RenderNode("SozvGlassBackdrop")
        private var observer: ViewTreeObserver? = null
        private var released = false
        private var lastWidth = 0
        private var lastHeight = 0

        init {
            val dm = source.resources.displayMetrics
            // The radius applies in the downscaled node: 22 dp at density 3 is 66 px, divided by 4
            // gives 16.5, which reads as about 66 px once scaled back up.
            val blurPx = BLUR_DP * dm.density / DOWNSCALE
            // Saturation boost to counter the washed-out look of the blur.
            val saturate = ColorMatrix().apply { setSaturation(1.55f) }
            // The blur is the inner effect; saturation is applied to its output.
            node.setRenderEffect(
                RenderEffect.createColorFilterEffect(
                    ColorMatrixColorFilter(saturate),
                    RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP),
                )
            )
            source.addOnAttachStateChangeListener(this)
            // An already-attached source gets no attach callback, so it is registered here.
            if (source.isAttachedToWindow) onViewAttachedToWindow(source)
        }

        fun track(host: View) {
            // Dead references are pruned; the identity check keeps repeated apply calls from
            // adding duplicates.
            hosts.removeAll { it.get() == null }
            if (hosts.none { it.get() === host }) hosts.add(WeakReference(host))
        }

        fun release() {
            released = true
            sourceRef.get()?.removeOnAttachStateChangeListener(this)
            // Removing a listener from a dead observer throws, hence the isAlive check.
            observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(this)
            observer = null
            node.discardDisplayList()
        }

        override fun onViewAttachedToWindow(v: View) {
            // Once released, re-attachment registers nothing.
            if (released) return
            val o = v.viewTreeObserver
            o.addOnPreDrawListener(this)
            observer = o
        }

        override fun onViewDetachedFromWindow(v: View) {
            observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(this)
            observer = null
        }

        override fun onPreDraw(): Boolean {
            val s = sourceRef.get() ?: return true
            val w = s.width
            val h = s.height
            // Without hardware acceleration nothing is recorded and the previous display list is
            // kept.
            if (w == 0 || h == 0 || !s.isHardwareAccelerated) return true
            // A 1080x2340 source records at 270x585; never below 1 px.
            val rw = (w / DOWNSCALE).roundToInt().coerceAtLeast(1)
            val rh = (h / DOWNSCALE).roundToInt().coerceAtLeast(1)
            node.setPosition(0, 0, rw, rh)
            val c = node.beginRecording(rw, rh)
            try {
                // Shrinks the full-size source to fit the small node.
                c.scale(1f / DOWNSCALE, 1f / DOWNSCALE)
                s.draw(c)
            } finally {
                // In finally so a throwing draw never leaves the node mid-recording.
                node.endRecording()
            }
            // Hosts are only invalidated explicitly when the source's size changes.
            if (w != lastWidth || h != lastHeight) {
                lastWidth = w
                lastHeight = h
                for (ref in hosts) ref.get()?.invalidate()
            }
            // Always true: the backdrop never cancels a frame.
            return true
        }

        fun draw(canvas: Canvas, dx: Float, dy: Float) {
            // Nothing is drawn before the first recording.
            if (!node.hasDisplayList()) return
            val save = canvas.save()
            canvas.translate(dx, dy)
            // Scales the node back up so it covers the source at full size.
            canvas.scale(DOWNSCALE, DOWNSCALE)
            canvas.drawRenderNode(node)
            canvas.restoreToCount(save)
        }

        private companion object {
            const val BLUR_DP = 22f
            const val DOWNSCALE = 4f
        }
    }
}
