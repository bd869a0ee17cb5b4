/*
 * Draws a rounded translucent panel built from stacked layers: a fill, an optional veil, a
 * vertical sheen, a press glow and a gradient rim stroke, with an optional backdrop drawn clipped
 * underneath. configure and onBoundsChange only mark the paints stale, and draw rebuilds paints,
 * rects and the clip path lazily on the next frame. When there is no backdrop,
 * SozvGlass.supportsBlur() returns false and the area is small, the static layers are cached in a
 * bitmap and reused across frames. The press glow is animated separately and drawn on every frame,
 * whether or not the bitmap is used.
 */
package one.sozv.chatkit

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

/**
 * density converts dp to pixels for the corner radius and also sets the rim stroke width, which is
 * never below 1 px.
 */
class SozvGlassDrawable(
    private val density: Float,
) : Drawable() {
    private var dark: Boolean = true
    /**
     * A negative value selects a pill shape: the corner radius becomes half the shorter side.
     */
    private var radiusDp: Float = -1f
    private var tint: Int? = null
    private var kind: SozvGlass.Kind = SozvGlass.Kind.CONTROL
    private var drawableAlpha: Int = 0xFF
    private var backdrop: SozvGlassBackdrop? = null

    private val rect = RectF()
    private val rimRect = RectF()
    private val clipPath = Path()

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val veilPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    /**
     * shadersDirty makes the next draw call rebuild(); bakedDirty forces the cached bitmap to be
     * redrawn even when its size still matches.
     */
    private var shadersDirty = true
    private var bakedDirty = true
    private var baked: Bitmap? = null

    /**
     * Runs from 0 to 1 and scales the glow alpha in draw.
     */
    private var pressGlow = 0f
    private var pressAnimator: ValueAnimator? = null
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    internal fun configure(
        dark: Boolean,
        radiusDp: Float,
        tint: Int?,
        kind: SozvGlass.Kind,
        backdrop: SozvGlassBackdrop?,
    ) {
        // Returning early when nothing changed avoids a needless rebuild and redraw; backdrop is
        // compared with ==.
        if (this.dark == dark && this.radiusDp == radiusDp &&
            this.tint == tint && this.kind == kind && this.backdrop == backdrop
        ) return
        this.dark = dark
        this.radiusDp = radiusDp
        this.tint = tint
        this.kind = kind
        this.backdrop = backdrop
        shadersDirty = true
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        // Geometry is not recomputed here; draw rebuilds it lazily before painting.
        shadersDirty = true
    }

    internal fun resolvedRadius(width: Int, height: Int): Float {
        val pill = minOf(width, height) / 2f
        // Example: bounds 200x80, radiusDp 12 and density 2.5 give min(30, 40) = 30 px; with
        // radiusDp -1 the result is 40.
        return if (radiusDp < 0f) pill else minOf(radiusDp * density, pill)
    }

    internal fun setPressedGlow(pressed: Boolean) {
        // Each new animation starts from the current pressGlow, so reversing a press midway stays
        // continuous; pressing takes 90 ms and releasing takes 220 ms.
        pressAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(pressGlow, if (pressed) 1f else 0f).apply {
            duration = if (pressed) 90L else 220L
            addUpdateListener {
                pressGlow = it.animatedValue as Float
                invalidateSelf()
            }
        }
        animator.start()
        pressAnimator = animator
    }

    private fun shouldBake(): Boolean {
        // Baking is skipped when a backdrop must show through or blur is supported. The 1.. lower
        // bound excludes zero-area bounds.
        if (backdrop != null || SozvGlass.supportsBlur()) return false
        val area = bounds.width().toLong() * bounds.height()
        return area in 1..MAX_BAKED_AREA
    }

    private fun drawLayers(canvas: Canvas, radius: Float) {
        // Draws in the same order as the unbaked path in draw but leaves out the glow, so the glow
        // can keep animating over a cached bitmap.
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
        if (veilPaint.color != Color.TRANSPARENT) {
            canvas.drawRoundRect(rect, radius, radius, veilPaint)
        }
        canvas.drawRoundRect(rect, radius, radius, sheenPaint)
        val rimRadius = (radius - rimPaint.strokeWidth / 2f).coerceAtLeast(0f)
        canvas.drawRoundRect(rimRect, rimRadius, rimRadius, rimPaint)
    }

    private fun bakedBitmap(radius: Float): Bitmap? {
        val w = bounds.width()
        val h = bounds.height()
        var b = baked
        // A clean bitmap of matching size is reused as is. A size change replaces it, while a
        // dirty bitmap of the same size is only erased and redrawn.
        if (b != null && !bakedDirty && b.width == w && b.height == h) return b
        if (b == null || b.width != w || b.height != h) {
            b?.recycle()
            b = try {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            } catch (_: OutOfMemoryError) {
                // On out-of-memory this returns null, and draw then paints the layers directly.
                null
            } ?: return null
        } else {
            b.eraseColor(Color.TRANSPARENT)
        }
        val bakeCanvas = Canvas(b)
        // rect is in bounds coordinates, so the bounds origin is shifted to the bitmap's origin.
        bakeCanvas.translate(-bounds.left.toFloat(), -bounds.top.toFloat())
        drawLayers(bakeCanvas, radius)
        baked = b
        bakedDirty = false
        return b
    }

    private fun rebuild() {
        shadersDirty = false
        // New paints invalidate whatever was baked with the old ones.
        bakedDirty = true
        val b = bounds
        rect.set(b)
        val stroke = density.coerceAtLeast(1f)
        rimPaint.strokeWidth = stroke
        rimRect.set(rect)
        // Insetting by half the stroke keeps the whole rim inside the bounds; the rim radius is
        // reduced by the same amount when drawing.
        rimRect.inset(stroke / 2f, stroke / 2f)
        val radius = resolvedRadius(b.width(), b.height())
        clipPath.reset()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)

        val behind = backdrop != null
        val panel = kind == SozvGlass.Kind.PANEL

        val tint = tint
        // A tint overrides the theme colours. Example: dark, CONTROL, no backdrop gives alpha 0.66
        // of rgb(24,25,33), which is 168 out of 255.
        val behindFill = when {
            tint != null -> withAlpha(tint, if (behind) 0.78f else 0.9f).also { veilPaint.color = Color.TRANSPARENT }
            dark -> {
                val fill = Color.rgb(24, 25, 33)
                val fillA = if (panel && behind) 0.88f else if (panel) 0.97f else if (behind) 0.34f else 0.66f
                withAlpha(fill, fillA).also { veilPaint.color = withAlpha(Color.WHITE, if (panel) 0.05f else 0.075f) }
            }
            else -> {
                val fillA = if (panel && behind) 0.86f else if (panel) 0.98f else if (behind) 0.56f else 0.84f
                withAlpha(Color.WHITE, fillA).also { veilPaint.color = Color.TRANSPARENT }
            }
        }

        fillPaint.color = behindFill

        // Without a backdrop the veil is folded into the fill so it costs no extra draw.
        if (!behind && veilPaint.color != Color.TRANSPARENT) {
            fillPaint.color = ColorUtils.compositeColors(veilPaint.color, fillPaint.color)
            veilPaint.color = Color.TRANSPARENT
        }

        val sheenTop = rect.top
        val sheenBottom = rect.bottom
        // s is the sheen's top alpha, which falls to s*0.18 at 46% of the height and to zero at
        // the bottom; for light CONTROL that is 140, then 25.
        val s = when {
            panel && dark -> 0.03f
            panel -> 0.30f
            dark && tint != null -> 0.18f
            dark -> 0.07f
            else -> 0.55f
        }
        sheenPaint.shader = LinearGradient(
            0f, sheenTop, 0f, sheenBottom,
            intArrayOf(withAlpha(Color.WHITE, s), withAlpha(Color.WHITE, s * 0.18f), withAlpha(Color.WHITE, 0f)),
            floatArrayOf(0f, 0.46f, 1f),
            Shader.TileMode.CLAMP,
        )

        // The end point moves right by 0.55 of the height, so the rim gradient's slant follows the
        // height rather than the width.
        rimPaint.shader = LinearGradient(
            rect.left, sheenTop, rect.left + rect.height() * 0.55f, sheenBottom,
            if (dark) {
                intArrayOf(withAlpha(Color.WHITE, 0.32f), withAlpha(Color.WHITE, 0.14f), withAlpha(Color.WHITE, 0.10f), withAlpha(Color.WHITE, 0.24f))
            } else {
                intArrayOf(withAlpha(Color.WHITE, 0.98f), withAlpha(Color.rgb(0x66, 0x7A, 0x99), 0.26f), withAlpha(Color.rgb(0x66, 0x7A, 0x99), 0.20f), withAlpha(Color.WHITE, 0.70f))
            },
            floatArrayOf(0f, 0.38f, 0.72f, 1f),
            Shader.TileMode.CLAMP,
        )

        // Only the colour is set here; the alpha is written per frame in draw from pressGlow.
        glowPaint.color = Color.WHITE
    }

    override fun draw(canvas: Canvas) {
        // With empty bounds, nothing is rebuilt or drawn.
        if (bounds.isEmpty) return
        if (shadersDirty) rebuild()
        val radius = resolvedRadius(bounds.width(), bounds.height())
        // Fully transparent drawables return after rebuild, so the paints are already current when
        // alpha rises again.
        if (drawableAlpha == 0) return
        // saveLayerAlpha returns a save count used for restoring; -1 means no layer was pushed.
        val layerAlpha = if (drawableAlpha < 255) {
            canvas.saveLayerAlpha(rect, drawableAlpha)
        } else {
            -1
        }

        val host = callback as? View
        val behind = backdrop
        // The backdrop is drawn only on API 31 and above, on a hardware-accelerated canvas, and
        // when the callback is a View. It is clipped to the rounded shape.
        if (behind != null && host != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            canvas.isHardwareAccelerated
        ) {
            val count = canvas.save()
            canvas.clipPath(clipPath)
            behind.drawBehind(canvas, host)
            canvas.restoreToCount(count)
        }

        val baked = if (shouldBake()) bakedBitmap(radius) else null
        if (baked != null) {
            canvas.drawBitmap(baked, bounds.left.toFloat(), bounds.top.toFloat(), bitmapPaint)
            if (pressGlow > 0f) {
                // Example: pressGlow 0.5 in dark mode gives 0.5*0.14*255 = 17.85, which rounds to
                // 18.
                glowPaint.alpha = (pressGlow * (if (dark) 0.14f else 0.30f) * 255).roundToInt()
                canvas.drawRoundRect(rect, radius, radius, glowPaint)
            }
        } else {
            canvas.drawRoundRect(rect, radius, radius, fillPaint)
            if (veilPaint.color != Color.TRANSPARENT) {
                canvas.drawRoundRect(rect, radius, radius, veilPaint)
            }
            canvas.drawRoundRect(rect, radius, radius, sheenPaint)
            // On this path the glow sits between the sheen and the rim, so the rim stays on top.
            if (pressGlow > 0f) {
                glowPaint.alpha = (pressGlow * (if (dark) 0.14f else 0.30f) * 255).roundToInt()
                canvas.drawRoundRect(rect, radius, radius, glowPaint)
            }
            val rimRadius = (radius - rimPaint.strokeWidth / 2f).coerceAtLeast(0f)
            canvas.drawRoundRect(rimRect, rimRadius, rimRadius, rimPaint)
        }

        // Restores the alpha layer pushed above, if any.
        if (layerAlpha >= 0) canvas.restoreToCount(layerAlpha)
    }

    override fun setAlpha(alpha: Int) {
        if (drawableAlpha != alpha) {
            drawableAlpha = alpha
            invalidateSelf()
        }
    }

    override fun getAlpha(): Int = drawableAlpha

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getOutline(outline: Outline) {
        // Uses the same radius as drawing, so view shadows and outline clipping match the painted
        // shape.
        outline.setRoundRect(bounds, resolvedRadius(bounds.width(), bounds.height()))
    }

    /**
     * The alpha is clamped to 0..1 and rounded; for example 0.9 gives 229.5, which rounds to 230.
     */
    private fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb(
            (alpha.coerceIn(0f, 1f) * 255).roundToInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color),
        )

    private companion object {
        // Caps the cached bitmap at 360,000 pixels, for example 600x600.
        const val MAX_BAKED_AREA = 360_000L
    }
}
