package one.sozv.chatkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.floor

/** Live tile map drawn from raster tiles: destination pin, dashed accent route and
 *  avatar faces. Pan moves the camera and holds it until [recenter]; [bottomInsetPx]
 *  is the area covered by the bottom sheet, kept current as the sheet drags. */
class SozvLiveMapView(context: Context) : View(context) {

    /** Bottom sheet detent height in px; the fit centres over the uncovered area above it. */

    var bottomInsetPx = 0f
        set(value) {
            if (field == value) return
            field = value
            // Inset changes refit only while the camera hasn't been panned; a pan holds until
            // recenter.
            if (!userMoved) {
                fit()
                invalidate()
            }
        }

    private var people: List<SozvLivePerson> = emptyList()
    private var dest: Pair<Double, Double>? = null
    private var routeFrom: Pair<Double, Double>? = null
    private var accent = Color.parseColor("#9B51F2")
    private var dark = false
    private var zoom = 15
    private var centerX = 0.5
    private var centerY = 0.5
    private var fitted = false
    private var userMoved = false
    private var lastX = 0f
    private var lastY = 0f

    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dp(5f)
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private val avatarPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val routeDash = DashPathEffect(floatArrayOf(dp(10f), dp(8f)), 0f)
    private val tileRect = Rect()
    private val avatarClip = Path()
    private val avatarRect = RectF()

    // Draw order (you first so the counterpart paints over the overlap) and the
    // initials in that order, both recomputed only when [update] swaps in new data.
    private var drawOrder: List<SozvLivePerson> = emptyList()
    private var drawInitials: List<String> = emptyList()

    // World->screen projection of the current frame, captured in onDraw so markers
    // and tiles can never disagree.
    private var frameScale = 1.0
    private var frameOriginX = 0.0
    private var frameOriginY = 0.0

    /** Top inset in px; the fit centres over the area between it and [bottomInsetPx]. */
    var topInsetPx = 0f

    /** Re-fit to all points and drop the user's pan. */
    fun recenter() {
        userMoved = false
        fit()
        invalidate()
    }

    fun update(
        people: List<SozvLivePerson>,
        dest: Pair<Double, Double>?,
        routeFrom: Pair<Double, Double>?,
        accent: Int,
        dark: Boolean
    ) {
        this.people = people
        // Sorting only the self flag keeps the others in their given order (sortedBy is stable);
        // self is drawn first, so others cover it.
        drawOrder = people.sortedBy { if (it.id == "self") 0 else 1 }
        // Index-aligned with drawOrder; onDraw reads both by the same index.
        drawInitials = drawOrder.map { initialsOf(it.name) }
        this.dest = dest
        this.routeFrom = routeFrom
        this.accent = accent
        this.dark = dark
        tilePaint.colorFilter = if (dark) darkFilter else null
        // A pan made before any successful fit doesn't block the first fit; after that, new data
        // keeps the user's pan.
        if (!fitted || !userMoved) fit()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!userMoved) fit()
    }

    private fun points(): List<Pair<Double, Double>> =
        people.map { it.lat to it.lon } + listOfNotNull(dest)

    private fun fit() {
        val pts = points()
        // Returns without setting fitted, so the next update or size change tries again once there
        // are points and a size.
        if (pts.isEmpty() || width == 0 || height == 0) return
        fitted = true
        val xs = pts.map { SozvSnippetMaps.worldX(it.second) }
        val ys = pts.map { SozvSnippetMaps.worldY(it.first) }
        centerX = (xs.min() + xs.max()) / 2
        // Area between the insets; centring over it keeps the points in
        // the uncovered map instead of behind the sheet's top edge.
        val uncovered = height - topInsetPx - bottomInsetPx
        centerY = (ys.min() + ys.max()) / 2
        // Largest zoom that fits, with pad px on each side horizontally and over that area vertically.
        val pad = dp(70f)
        // Tries zooms from 17 down and stops at 3 even if the points still don't fit. A single
        // point has zero span and gets 17. If the insets leave less than 2 * pad, nothing fits and
        // zoom ends at 3.
        var z = 17
        while (z > 3) {
            // Pixels per world unit; world coordinates span 0..1, so at z = 15 this is 32768 * 256
            // = 8,388,608.
            val scale = (1 shl z) * 256.0
            val spanX = (xs.max() - xs.min()) * scale
            val spanY = (ys.max() - ys.min()) * scale
            if (spanX <= width - 2 * pad && spanY <= uncovered - 2 * pad) break
            z--
        }
        zoom = z
        // Shift the frame centre so the target point sits at the uncovered area's
        // middle.
        centerY -= ((topInsetPx - bottomInsetPx) / 2.0) / ((1 shl z) * 256.0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                // Keeps a parent from taking over the drag once it starts here.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val scale = (1 shl zoom) * 256.0
                // Converts the finger's pixel delta to world units; subtracting makes the map
                // follow the finger.
                centerX -= (event.x - lastX) / scale
                centerY -= (event.y - lastY) / scale
                lastX = event.x
                lastY = event.y
                userMoved = true
                invalidate()
            }
        }
        // Claims every gesture, or no MOVE events would follow DOWN.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(if (dark) Color.rgb(26, 26, 26) else Color.rgb(237, 237, 237))
        val scale = (1 shl zoom) * 256.0
        val originX = centerX * scale - width / 2.0
        val originY = centerY * scale - height / 2.0
        frameScale = scale
        frameOriginX = originX
        frameOriginY = originY
        // Tiles.
        val minTx = floor(originX / 256.0).toInt()
        val minTy = floor(originY / 256.0).toInt()
        val maxTx = floor((originX + width) / 256.0).toInt()
        val maxTy = floor((originY + height) / 256.0).toInt()
        val n = 1 shl zoom
        for (tx in minTx..maxTx) {
            for (ty in minTy..maxTy) {
                // Rows outside the world are skipped; only columns wrap.
                if (ty !in 0 until n) continue
                // Wraps the column into 0..n-1. Example: tx = -1, n = 4 gives 3.
                val wrappedX = ((tx % n) + n) % n
                val url = SozvSnippetMaps.tileUrl(zoom, wrappedX, ty)
                // Placed by the unwrapped column, so wrapped copies line up beside each other.
                val left = (tx * 256 - originX).toInt()
                val top = (ty * 256 - originY).toInt()
                tileRect.set(left, top, left + 256, top + 256)
                val bmp = SnippetImages.cached(url)
                if (bmp != null) canvas.drawBitmap(bmp, null, tileRect, tilePaint)
                else SnippetImages.fetch(url, 512, SozvSnippetMaps.userAgent) {
                    postInvalidateOnAnimation()
                }
            }
        }
        // Route.
        val from = routeFrom
        val to = dest
        if (from != null && to != null) {
            linePaint.color = accent
            linePaint.pathEffect = routeDash
            canvas.drawLine(screenX(from.second), screenY(from.first), screenX(to.second), screenY(to.first), linePaint)
        }
        // Destination pin.
        if (to != null) {
            val cx = screenX(to.second)
            val cy = screenY(to.first)
            markerPaint.color = Color.WHITE
            canvas.drawCircle(cx, cy, dp(13f), markerPaint)
            markerPaint.color = accent
            canvas.drawCircle(cx, cy, dp(10f), markerPaint)
            markerPaint.color = Color.WHITE
            canvas.drawCircle(cx, cy, dp(3.5f), markerPaint)
        }
        // Faces: you first (lower z), others on top; clipped avatars, initials
        // as the fallback.
        val diameter = dp(46f)
        drawOrder.forEachIndexed { i, person ->
            drawAvatar(
                canvas,
                person,
                drawInitials.getOrElse(i) { "•" },
                screenX(person.lon),
                screenY(person.lat),
                diameter
            )
        }
        // Attribution.
        textPaint.textSize = dp(10f)
        textPaint.color = if (dark) Color.argb(170, 255, 255, 255) else Color.argb(170, 0, 0, 0)
        canvas.drawText(SozvSnippetMaps.attribution, dp(8f), height - dp(8f), textPaint)
    }

    private fun screenX(lon: Double): Float = (SozvSnippetMaps.worldX(lon) * frameScale - frameOriginX).toFloat()
    private fun screenY(lat: Double): Float = (SozvSnippetMaps.worldY(lat) * frameScale - frameOriginY).toFloat()

    private fun drawAvatar(canvas: Canvas, person: SozvLivePerson, initials: String, cx: Float, cy: Float, size: Float) {
        val outer = size / 2f
        // Drop shadow, then the white ring.
        markerPaint.color = Color.argb(70, 0, 0, 0)
        // Shadow is 2 dp lower and 1 dp wider than the ring.
        canvas.drawCircle(cx, cy + dp(2f), outer + dp(1f), markerPaint)
        markerPaint.color = Color.WHITE
        canvas.drawCircle(cx, cy, outer, markerPaint)
        val radius = outer - dp(3f)
        val bmp = person.avatar
        if (bmp != null) {
            // Aspect-fill clip into the inner circle.
            val save = canvas.save()
            avatarClip.rewind()
            avatarClip.addCircle(cx, cy, radius, Path.Direction.CW)
            canvas.clipPath(avatarClip)
            val side = radius * 2f
            // The larger ratio covers the whole circle. Example: side 40 and a bitmap 80×40 give s
            // = 1, an 80×40 rect cropped by the clip.
            val s = maxOf(side / bmp.width, side / bmp.height)
            val halfW = bmp.width * s / 2f
            val halfH = bmp.height * s / 2f
            avatarRect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH)
            canvas.drawBitmap(bmp, null, avatarRect, avatarPaint)
            // Drops the clip before the next avatar draws.
            canvas.restoreToCount(save)
        } else {
            markerPaint.color = accent
            canvas.drawCircle(cx, cy, radius, markerPaint)
            textPaint.textSize = radius * 0.8f
            textPaint.color = Color.WHITE
            val width = textPaint.measureText(initials)
            val metrics = textPaint.fontMetrics
            // Offsetting the baseline by half of ascent + descent centres the glyphs vertically on
            // cy.
            canvas.drawText(initials, cx - width / 2, cy - (metrics.ascent + metrics.descent) / 2, textPaint)
        }
    }

    private fun dp(v: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    companion object {
        val PANEL_DARK = Color.rgb(26, 26, 26)
        val PANEL_LIGHT = Color.rgb(237, 237, 237)

        /** Dark mode tile filter: desaturate, then invert towards a dark palette. */
        private val darkFilter = ColorMatrixColorFilter(
            ColorMatrix().apply {
                setSaturation(0.35f)
                // Each channel becomes -0.82 * c + offset. For red, white 255 maps to about 16 and
                // black 0 maps to 225.
                postConcat(ColorMatrix(floatArrayOf(
                    -0.82f, 0f, 0f, 0f, 225f,
                    0f, -0.82f, 0f, 0f, 228f,
                    0f, 0f, -0.82f, 0f, 236f,
                    0f, 0f, 0f, 1f, 0f
                )))
            }
        )

        /** Initials for the avatar fallback: first letters of up to two words,
         *  upper-cased; "•" when there are none. */
        fun initialsOf(name: String): String =
            name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .take(2).joinToString("") { it.take(1) }
                .uppercase(Locale.getDefault()).ifEmpty { "•" }
    }
}
