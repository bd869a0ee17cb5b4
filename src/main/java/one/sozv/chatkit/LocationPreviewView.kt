/*
 * Draws a rounded, map-like card background once into an offscreen bitmap and then only copies
 * that bitmap to the screen. onSizeChanged asks the companion for a bitmap matching the current
 * size, corner radius, density and shadow flag. onDraw draws whatever bitmap is held and does
 * nothing while none is. The companion's cache is shared by every instance, so views with
 * identical inputs receive the same Bitmap object, which must therefore be treated as read-only.
 */
package one.sozv.chatkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache
import android.view.View

/**
 * Stylized map-like background for location cards.
 *
 * No raster map and no tile provider: this is a deterministic, cached Canvas
 * illustration.
 */
internal class LocationPreviewView(
    context: Context,
    private val radiusPx: Float,
    private val density: Float,
    private val bakedPinShadow: Boolean = false,
) : View(context) {

    /**
     * Stays null until a positive size arrives, and is reset to null if either dimension drops to
     * zero.
     */
    private var bitmap: Bitmap? = null
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height would make Bitmap.createBitmap throw, so such sizes clear the
        // bitmap instead.
        bitmap = if (w > 0 && h > 0) bitmapFor(w, h, radiusPx, density, bakedPinShadow) else null
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = bitmap ?: return
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
    }

    private companion object {
        /**
         * With the default sizeOf, each entry counts as one, so at most four bitmaps are retained
         * across all instances.
         */
        private val cache = LruCache<String, Bitmap>(4)

        fun bitmapFor(w: Int, h: Int, radiusPx: Float, density: Float, pinShadow: Boolean): Bitmap {
            // The key covers every input that affects the pixels, for example
            // "320:180:24.0:2.0:false", so a cached hit is identical to a fresh render.
            val key = "$w:$h:$radiusPx:$density:$pinShadow"
            cache[key]?.let { return it }

            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Keeps strokes at least one pixel wide: a density of 0.75 gives 1px and a density of
            // 3 gives 3px.
            val minStroke = density.coerceAtLeast(1f)
            val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
            val path = Path().apply {
                addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW)
            }

            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, w.toFloat(), h.toFloat(),
                    Color.rgb(33, 48, 79), Color.rgb(56, 74, 110),
                    Shader.TileMode.CLAMP,
                )
            }
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.argb(36, 255, 255, 255)
                strokeWidth = minStroke
            }
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.argb(31, 255, 255, 255)
                strokeWidth = minStroke
            }
            // Endpoints are fractions of w and h, so the same road pattern scales with any card
            // size.
            val route = Path().apply {
                moveTo(0f, h * 0.30f); lineTo(w.toFloat(), h * 0.12f)
                moveTo(0f, h * 0.78f); lineTo(w.toFloat(), h * 0.56f)
                moveTo(w * 0.18f, 0f); lineTo(w * 0.26f, h.toFloat())
                moveTo(w * 0.46f, 0f); lineTo(w * 0.40f, h.toFloat())
                moveTo(w * 0.70f, 0f); lineTo(w * 0.78f, h.toFloat())
                moveTo(w * 0.88f, h * 0.35f); lineTo(w.toFloat(), h * 0.95f)
            }

            canvas.save()
            // The clip keeps the fill, roads and shadow inside the rounded corners.
            canvas.clipPath(path)
            canvas.drawRect(rect, fillPaint)
            canvas.drawPath(route, strokePaint)
            if (pinShadow) {
                val shadowX = w / 2f
                // The shadow sits 3dp below the centre with a 34dp radius; it is solid up to 62%
                // of the radius, then fades to transparent at the edge.
                val shadowY = h / 2f + 3f * density
                val shadowR = 34f * density
                val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = RadialGradient(
                        shadowX,
                        shadowY,
                        shadowR,
                        intArrayOf(
                            Color.argb(92, 0, 0, 0),
                            Color.argb(46, 0, 0, 0),
                            Color.argb(0, 0, 0, 0),
                        ),
                        floatArrayOf(0.62f, 0.78f, 1f),
                        Shader.TileMode.CLAMP,
                    )
                }
                canvas.drawCircle(shadowX, shadowY, shadowR, shadowPaint)
            }
            // The clip is removed before the border is drawn, so the stroke is not cut by the
            // rounded path.
            canvas.restore()
            // Insetting by half the stroke keeps the whole stroke inside the bitmap, and shrinking
            // the radius by the same amount keeps the corners concentric. For example, radius 24
            // with a 2px stroke gives an inset of 1 and a border radius of 23.
            val inset = minStroke / 2f
            val border = RectF(inset, inset, w - inset, h - inset)
            val borderRadius = (radiusPx - inset).coerceAtLeast(0f)
            canvas.drawRoundRect(border, borderRadius, borderRadius, borderPaint)

            cache.put(key, bitmap)
            return bitmap
        }
    }
}
