/*
 * Draws one of four small glyphs as a Drawable of size sizePx, centered in its bounds whatever
 * their size. The paths are rebuilt in onBoundsChange from coordinates given as fractions of a
 * unit square, so draw only replays them. A shape that needs no fill leaves fillPath empty, and
 * draw skips it. The color property, alpha and color filter go to both paints together and trigger
 * a redraw. Until bounds have been set, both paths are empty and nothing is drawn.
 */
package one.sozv.chatkit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

class SozvLiveIcon(private val shape: Shape, private val sizePx: Float) : Drawable() {
    enum class Shape { LOCATION_ARROW, LOCATION_SLASH, MAP, CLOSE }

    /**
     * Setting the same color does nothing. Otherwise both paints take the color and the drawable
     * redraws.
     */
    var color: Int = Color.WHITE
        set(value) {
            if (field != value) {
                field = value
                fillPaint.color = value
                strokePaint.color = value
                invalidateSelf()
            }
        }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }
    private val fillPath = Path()
    private val strokePath = Path()
    /**
     * Holds the outline of the widened slash that is subtracted from the arrow.
     */
    private val cutPath = Path()

    /**
     * Width and height are both sizePx, so the icon is square.
     */
    override fun getIntrinsicWidth(): Int = sizePx.roundToInt()
    override fun getIntrinsicHeight(): Int = sizePx.roundToInt()

    override fun onBoundsChange(bounds: Rect) {
        // The geometry uses sizePx, not the bounds size. For bounds 0..26 with size 11, left is 13
        // − 5.5 = 7.5, and x(0.12) is 7.5 + 1.32 = 8.82.
        val scale = sizePx
        val left = bounds.exactCenterX() - scale / 2f
        val top = bounds.exactCenterY() - scale / 2f
        // These helpers map a unit fraction to pixels inside the centered square.
        fun x(value: Float): Float = left + scale * value
        fun y(value: Float): Float = top + scale * value
        fillPath.reset()
        strokePath.reset()
        when (shape) {
            // The arrow is a closed four-point shape with its tip at the top right and a notch at
            // the center.
            Shape.LOCATION_ARROW, Shape.LOCATION_SLASH -> {
                fillPath.apply {
                    moveTo(x(0.90f), y(0.10f))
                    lineTo(x(0.10f), y(0.44f))
                    lineTo(x(0.50f), y(0.50f))
                    lineTo(x(0.56f), y(0.90f))
                    close()
                }
                if (shape == Shape.LOCATION_SLASH) {
                    strokePaint.strokeWidth = scale * 0.11f
                    strokePath.apply {
                        moveTo(x(0.08f), y(0.08f))
                        lineTo(x(0.92f), y(0.92f))
                    }
                    // Cut a gap around the slash out of the arrow
                    cutPath.reset()
                    // The slash is stroked at 0.27 of the size, wider than the 0.11 stroke that is
                    // drawn, and turned into an outline. That leaves a clear margin of (0.27 −
                    // 0.11) / 2 = 0.08 of the size on each side of the visible slash.
                    Paint().apply {
                        style = Paint.Style.STROKE
                        strokeWidth = scale * 0.27f
                    }.getFillPath(strokePath, cutPath)
                    fillPath.op(cutPath, Path.Op.DIFFERENCE)
                }
            }
            Shape.MAP -> {
                // One closed outline with zigzag top and bottom edges, plus two open subpaths for
                // the inner folds at 0.36 and 0.64.
                strokePaint.strokeWidth = scale * 0.09f
                strokePath.apply {
                    moveTo(x(0.06f), y(0.20f))
                    lineTo(x(0.36f), y(0.08f))
                    lineTo(x(0.64f), y(0.20f))
                    lineTo(x(0.94f), y(0.08f))
                    lineTo(x(0.94f), y(0.80f))
                    lineTo(x(0.64f), y(0.92f))
                    lineTo(x(0.36f), y(0.80f))
                    lineTo(x(0.06f), y(0.92f))
                    close()
                    moveTo(x(0.36f), y(0.08f)); lineTo(x(0.36f), y(0.80f))
                    moveTo(x(0.64f), y(0.20f)); lineTo(x(0.64f), y(0.92f))
                }
            }
            Shape.CLOSE -> {
                // Two diagonals from 12% to 88% of the size, drawn with round caps from
                // strokePaint.
                strokePaint.strokeWidth = scale * 0.17f
                strokePath.apply {
                    moveTo(x(0.12f), y(0.12f)); lineTo(x(0.88f), y(0.88f))
                    moveTo(x(0.88f), y(0.12f)); lineTo(x(0.12f), y(0.88f))
                }
            }
        }
    }

    override fun draw(canvas: Canvas) {
        // Fill is drawn before stroke, so the slash is painted over the cut arrow.
        if (!fillPath.isEmpty) canvas.drawPath(fillPath, fillPaint)
        if (!strokePath.isEmpty) canvas.drawPath(strokePath, strokePaint)
    }

    /**
     * Setting color afterwards replaces this alpha, because a paint's color carries its own alpha.
     */
    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
