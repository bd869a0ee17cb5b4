package one.sozv.chatkit.voice

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.animation.PathInterpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import one.sozv.chatkit.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * The voice call drop: a shaded sphere (or persona photo) that changes with
 * the call phase, with a halo, expanding listen rings and an animated
 * position / size set through [setGeometry].
 */
internal class SozvAgentVoiceOrbView(
    context: Context,
    /** Compact variant: centred in its own bounds, without rings, dashed outline or badge. */
    private val mini: Boolean = false
) : View(context) {

    var phase: SozvAgentVoiceMachine.Phase = SozvAgentVoiceMachine.Phase.IDLE
        set(value) {
            // Setting the same phase keeps phaseSince, so breathing and spin timing are not reset.
            if (field == value) return
            field = value
            phaseSince = SystemClock.uptimeMillis()
            invalidate()
        }

    /** Mic level (me) and speaker level (them), 0..1, sampled per frame. */
    var levels: (() -> Pair<Double, Double>)? = null

    /** Accent colour of the drop; changing it drops the cached shaders. */
    var accent: Int = Color.parseColor("#DAFC04")
        set(value) {
            if (field == value) return
            field = value
            // Cached shaders hold the accent they were built with, so they must be rebuilt.
            shaders.clear()
            invalidate()
        }

    /** Background colour of the screen, used for the badge outline. */
    var screenColor: Int = Color.parseColor("#07080A")

    /** Persona photo drawn instead of the sphere; null draws the sphere. */
    var persona: Bitmap? = null
        set(value) {
            // No cache reset is needed here. The photo shader and the cut-out test both compare
            // bitmap instances.
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private var phaseSince = SystemClock.uptimeMillis()

    // Geometry (centre Y + diameter), animated on setGeometry
    private var cyFrom = 0f
    private var sizeFrom = 0f
    private var cyNow = -1f
    private var sizeNow = 0f
    private var cyTo = 0f
    private var sizeTo = 0f
    private var geometryStart = 0L
    private val geometryInterpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)

    // Smoothed levels, eased towards the sampled value by 0.22 per frame
    private var meSmooth = 0f
    private var themSmooth = 0f

    // Paints and cached shaders
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(56, 255, 255, 255)
        strokeWidth = 2f * density
        pathEffect = DashPathEffect(floatArrayOf(6f * density, 5f * density), 0f)
    }
    private val badgeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2A2D35") }
    private val badgeStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var personaShader: BitmapShader? = null
    private var personaShaderFor: Bitmap? = null
    private var cutoutFor: Bitmap? = null
    private var cutoutValue = false
    /**
     * mutate() keeps setTint from altering other users of the same drawable resource.
     */
    private val micOff: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_sozv_voice_mic_off)?.mutate()
    private val wifiOff: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_sozv_voice_wifi_off)?.mutate()
    private val shaders = HashMap<String, Shader>()
    private val rect = RectF()
    private val matrix = Matrix()

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
    }

    /**
     * Moves the drop to the given centre Y / diameter (px). An animated move
     * starts from the current pose. Before the first geometry is set, when
     * [animate] is false or when system animations are off, the pose is
     * applied at once.
     */
    fun setGeometry(cy: Float, size: Float, animate: Boolean) {
        // cyNow stays negative until the first call, so the first pose always jumps into place.
        // geometryStart 0 means no move is in flight.
        if (cyNow < 0f || !animate || animationsOff()) {
            cyNow = cy; sizeNow = size
            cyTo = cy; sizeTo = size
            geometryStart = 0L
            invalidate()
            return
        }
        // Repeating the current target while a move is running does not restart its 450 ms clock.
        if (cy == cyTo && size == sizeTo) return
        // Starting from the current pose, not the old target, keeps a move that interrupts another
        // one continuous.
        cyFrom = cyNow; sizeFrom = sizeNow
        cyTo = cy; sizeTo = size
        geometryStart = SystemClock.uptimeMillis()
        invalidate()
    }

    /** Bottom edge of the drop at the end of the current move. */
    val targetBottom: Float get() = cyTo + sizeTo / 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val uptime = SystemClock.uptimeMillis()
        val still = animationsOff()
        // This must run before cyNow and sizeNow are read below.
        stepGeometry(uptime)

        val cx = width / 2f
        val cy: Float
        val size: Float
        if (mini) {
            cy = height / 2f
            // The mini view ignores setGeometry and sizes itself to 78% of its shorter side.
            size = min(width, height) * 0.78f
        } else {
            cy = cyNow
            // cyNow is -1 until the first setGeometry.
            if (cy < 0f) return // not measured yet
            size = sizeNow
        }
        val radius = size / 2f
        if (radius <= 0f) return

        val (me, them) = levels?.invoke() ?: (0.0 to 0.0)
        // Each frame closes 22% of the gap to the sampled level. A step from 0 to 1 gives 0.22,
        // then 0.39, then 0.53.
        meSmooth += ((me).toFloat() - meSmooth) * 0.22f
        themSmooth += ((them).toFloat() - themSmooth) * 0.22f

        // Time counts from the last phase change. IDLE breathing therefore starts at 1 (cos 0 =
        // 1), peaks at 1.04 after 2600 ms and completes a cycle every 5200 ms.
        val t = if (still) 0f else (uptime - phaseSince).toFloat()
        // Per-phase breathing; with animations off the drop stands still.
        var breathe = 1f
        if (!still) when (phase) {
            SozvAgentVoiceMachine.Phase.IDLE -> breathe = 1f + 0.02f * (1f - cos(t / 2600f * PI.toFloat()))
            SozvAgentVoiceMachine.Phase.HEAR -> breathe = 1f + 0.07f * meSmooth.coerceIn(0f, 1f)
            // SPEAK ranges from 0.97 when silent to 1.08 at full level.
            SozvAgentVoiceMachine.Phase.SPEAK -> breathe = 0.97f + 0.11f * themSmooth.coerceIn(0f, 1f)
            // THINK breathes only when a photo is shown.
            SozvAgentVoiceMachine.Phase.THINK ->
                if (persona != null) breathe = 1f + 0.02f * (1f - cos(t / 500f * PI.toFloat()))
            else -> {}
        }
        // Only the sphere or photo and the halo use the breathing radius. Rings, the dashed
        // outline and the badge use the plain radius.
        val d = radius * breathe

        val hasPhoto = persona != null
        drawHalo(canvas, cx, cy, d, hasPhoto)
        if (!mini) {
            // Rings while listening, and while idle with a photo.
            if (phase == SozvAgentVoiceMachine.Phase.LISTEN ||
                phase == SozvAgentVoiceMachine.Phase.HEAR ||
                (phase == SozvAgentVoiceMachine.Phase.IDLE && hasPhoto)
            ) drawRings(canvas, cx, cy, radius, uptime, still)
            if (phase == SozvAgentVoiceMachine.Phase.OFF && !hasPhoto) {
                // Dashed outline for OFF when no photo is shown.
                canvas.drawCircle(cx, cy, radius + 16f * density, dash)
            }
        }

        // A photo replaces the shaded sphere.
        if (hasPhoto) drawPersona(canvas, cx, cy, d) else drawSphere(canvas, cx, cy, d, uptime, still)
        if (!mini && (phase == SozvAgentVoiceMachine.Phase.MUTE ||
                phase == SozvAgentVoiceMachine.Phase.OFF)
        ) drawBadge(canvas, cx, cy, radius)

        if (needsFrames(still)) postInvalidateOnAnimation()
    }

    /** Whether another frame should be scheduled right away. */
    private fun needsFrames(still: Boolean): Boolean {
        // No frames are requested while hidden. onVisibilityChanged restarts the loop.
        if (!isShown) return false // hidden views pause
        // A move already running keeps frames coming even if animations were turned off mid-move,
        // so it still reaches its target.
        if (geometryStart != 0L) return true
        if (still) return false
        return when (phase) {
            SozvAgentVoiceMachine.Phase.IDLE,
            SozvAgentVoiceMachine.Phase.LISTEN,
            SozvAgentVoiceMachine.Phase.HEAR,
            SozvAgentVoiceMachine.Phase.THINK,
            SozvAgentVoiceMachine.Phase.SPEAK -> true
            // MUTE/OFF/ENDED are static; a phase change redraws.
            else -> false
        }
    }

    private fun stepGeometry(now: Long) {
        if (geometryStart == 0L) return
        // Progress runs 0..1 over GEOMETRY_MS. For example, 225 ms into a move gives p = 0.5
        // before easing.
        val p = ((now - geometryStart) / GEOMETRY_MS.toFloat()).coerceIn(0f, 1f)
        val e = geometryInterpolator.getInterpolation(p)
        cyNow = cyFrom + (cyTo - cyFrom) * e
        sizeNow = sizeFrom + (sizeTo - sizeFrom) * e
        // Clearing the start ends the move, so needsFrames stops asking for frames on its account.
        if (p >= 1f) geometryStart = 0L
    }

    // Phase visuals

    private fun drawHalo(canvas: Canvas, cx: Float, cy: Float, d: Float, hasPhoto: Boolean) {
        if (phase == SozvAgentVoiceMachine.Phase.MUTE ||
            phase == SozvAgentVoiceMachine.Phase.OFF ||
            phase == SozvAgentVoiceMachine.Phase.ENDED
        ) return
        // Per-phase halo opacity and reach beyond the drop (as a share of its radius, per side).
        val (alpha, reach) = when {
            mini -> (if (phase == SozvAgentVoiceMachine.Phase.SPEAK) 0.42f else 0.3f) to 0.3f
            hasPhoto -> 0.3f to 0.42f
            phase == SozvAgentVoiceMachine.Phase.IDLE -> 0.16f to 0.34f
            phase == SozvAgentVoiceMachine.Phase.THINK -> 0.14f to 0.30f
            phase == SozvAgentVoiceMachine.Phase.SPEAK ->
                (0.30f + 0.14f * themSmooth.coerceIn(0f, 1f)) to 0.60f
            phase == SozvAgentVoiceMachine.Phase.HEAR ->
                (0.22f + 0.10f * meSmooth.coerceIn(0f, 1f)) to 0.42f
            else -> 0.22f to 0.42f
        }
        // Cached shaders are reused until the accent changes. Colours computed from the accent are
        // therefore baked in at first use.
        val hw = shader("halo") {
            RadialGradient(
                0f, 0f, 1f,
                intArrayOf(accent, accent, ColorUtils.setAlphaComponent(accent, 0x4D), 0),
                floatArrayOf(0f, 0.45f, 0.72f, 1f), Shader.TileMode.CLAMP
            )
        }
        fill.shader = hw
        // Paint alpha scales the gradient's own alpha. fill is shared, so alpha goes back to 255
        // right after.
        fill.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        // The gradient is built for a unit circle and scaled on the canvas.
        unit(canvas, cx, cy, (reach * 2f + 1f) * d) {
            canvas.drawCircle(0f, 0f, 1f, fill)
        }
        fill.alpha = 255
        // Extra haze while the agent speaks.
        if (phase == SozvAgentVoiceMachine.Phase.SPEAK && !mini) {
            val hazeW = shader("haloSpeak") {
                RadialGradient(
                    0f, 0f, 1f,
                    intArrayOf(
                        ColorUtils.setAlphaComponent(accent, 0x38),
                        ColorUtils.setAlphaComponent(accent, 0x38), 0
                    ),
                    floatArrayOf(0f, 0.3f, 0.7f), Shader.TileMode.CLAMP
                )
            }
            fill.shader = hazeW
            unit(canvas, cx, cy, d * 1.36f) { canvas.drawCircle(0f, 0f, 1f, fill) }
        }
        fill.shader = null
    }

    private fun drawRings(
        canvas: Canvas, cx: Float, cy: Float, r: Float, uptime: Long,
        still: Boolean
    ) {
        val bands = floatArrayOf(0.18f, 0.40f, 0.64f) // distance beyond the drop, as a share of r
        val peaks = floatArrayOf(1f, 0.55f, 0.25f) // peak opacity per ring
        ring.strokeWidth = 2f * density
        for (i in bands.indices) {
            val base = r * (1f + bands[i])
            // With animations off, rings stand at their base radius and peak opacity.
            val (radius, alpha) = if (still) {
                base to peaks[i]
            } else if (phase == SozvAgentVoiceMachine.Phase.HEAR) {
                // While hearing, rings stop cycling and swell by up to 5% with the mic level.
                val lv = meSmooth.coerceIn(0f, 1f)
                (base * (1f + 0.05f * lv)) to (peaks[i] * (0.65f + 0.35f * lv))
            } else {
                // Each ring is offset by 800 ms in the 2400 ms cycle, so the three rings run a
                // third of a cycle apart.
                val p = ((uptime + i * 800L) % RING_MS) / RING_MS.toFloat()
                val s = 1f - (1f - p) * (1f - p) // ease-out
                // Opacity rises linearly to 0.9 at p = 0.35, then falls to 0 at p = 1. The radius
                // eases from 0.94 to 1.16 of its base.
                var a = if (p < 0.35f) p / 0.35f * 0.9f else
                    (1f - (p - 0.35f) / 0.65f) * 0.9f
                a *= peaks[i]
                (base * (0.94f + 0.22f * s)) to a
            }
            // Rings show at 30% of their computed opacity. The first ring at its 0.9 peak gives
            // 0.27 × 255 = 68.
            ring.color = ColorUtils.setAlphaComponent(accent, (0.30f * alpha * 255).toInt().coerceIn(0, 255))
            canvas.drawCircle(cx, cy, radius, ring)
        }
    }

    private fun drawSphere(canvas: Canvas, cx: Float, cy: Float, d: Float, uptime: Long, still: Boolean) {
        when (phase) {
            SozvAgentVoiceMachine.Phase.THINK -> drawThinking(canvas, cx, cy, d, uptime, still)
            SozvAgentVoiceMachine.Phase.MUTE -> drawShaded(
                canvas, cx, cy, d, "mute",
                intArrayOf(
                    Color.parseColor("#C9CCD3"), Color.parseColor("#8A8F99"),
                    Color.parseColor("#4B4F58"), Color.parseColor("#22252B")
                ),
                floatArrayOf(0f, 0.3f, 0.7f, 1f), shadowAlpha = 89, highlightAlpha = 64
            )
            SozvAgentVoiceMachine.Phase.OFF, SozvAgentVoiceMachine.Phase.ENDED -> drawShaded(
                canvas, cx, cy, d, "off",
                intArrayOf(
                    Color.parseColor("#6A6F79"), Color.parseColor("#3B3F47"),
                    Color.parseColor("#1D2025")
                ),
                floatArrayOf(0f, 0.45f, 1f), shadowAlpha = 0, highlightAlpha = 31 // barely lit
            )
            else -> {
                // Accent ramp: lightened towards white at the top, darkened towards black below.
                val colors = intArrayOf(
                    ColorUtils.blendARGB(accent, Color.WHITE, 0.88f),
                    ColorUtils.blendARGB(accent, Color.WHITE, 0.50f),
                    accent,
                    ColorUtils.blendARGB(accent, Color.BLACK, 0.25f),
                    ColorUtils.blendARGB(accent, Color.BLACK, 0.72f)
                )
                drawShaded(
                    canvas, cx, cy, d, "acc", colors,
                    floatArrayOf(0f, 0.14f, 0.4f, 0.68f, 1f),
                    shadowAlpha = 71, highlightAlpha = 140
                )
            }
        }
    }

    /** Shaded body: off-centre radial ramp, optional rim shadow and a specular highlight. */
    private fun drawShaded(
        canvas: Canvas, cx: Float, cy: Float, d: Float, key: String,
        colors: IntArray, stops: FloatArray, shadowAlpha: Int, highlightAlpha: Int
    ) {
        val body = shader("body-$key") {
            // Gradient centre sits up and to the left, lighting the body from there.
            RadialGradient(-0.28f * 1f, -0.40f * 1f, 1.897f, colors, stops, Shader.TileMode.CLAMP)
        }
        fill.shader = body
        unit(canvas, cx, cy, d) { canvas.drawCircle(0f, 0f, 1f, fill) }

        // OFF and ENDED pass 0 and skip the shadow pass.
        if (shadowAlpha > 0) {
            // Soft shadow darkening the rim away from the light.
            val shadowW = shader("shadow-$shadowAlpha") {
                RadialGradient(
                    -0.12f * 1f, -0.18f * 1f, 1.12f,
                    intArrayOf(0, 0, Color.argb(shadowAlpha, 0, 0, 0)),
                    floatArrayOf(0f, 0.74f, 1f), Shader.TileMode.CLAMP
                )
            }
            fill.shader = shadowW
            unit(canvas, cx, cy, d) { canvas.drawCircle(0f, 0f, 1f, fill) }
        }

        // Specular highlight: one soft ellipse near the top.
        val hl = shader("hl-$highlightAlpha") {
            RadialGradient(
                0f, 0f, 1f,
                intArrayOf(
                    Color.argb(highlightAlpha, 255, 255, 255),
                    Color.argb(highlightAlpha * 4 / 5, 255, 255, 255), 0
                ),
                floatArrayOf(0f, 0.60f, 1f), Shader.TileMode.CLAMP
            )
        }
        fill.shader = hl
        unit(canvas, cx, cy, d) {
            canvas.save()
            // The highlight ellipse is centred at (-0.22, -0.50) of the radius, with half-axes
            // 0.44 and 0.32 of the radius.
            canvas.translate(-0.22f, -0.50f)
            canvas.scale(0.44f, 0.32f)
            canvas.drawCircle(0f, 0f, 1f, fill)
            canvas.restore()
        }
        fill.shader = null
    }

    /** Sweep gradient rotating around the drop, with a bright core and a dark edge. */
    private fun drawThinking(canvas: Canvas, cx: Float, cy: Float, d: Float, uptime: Long, still: Boolean) {
        val neon = shader("think") {
            SweepGradient(
                0f, 0f,
                intArrayOf(
                    ColorUtils.blendARGB(accent, Color.WHITE, 0.45f),
                    ColorUtils.blendARGB(accent, Color.BLACK, 0.55f),
                    accent,
                    ColorUtils.blendARGB(accent, Color.BLACK, 0.78f),
                    ColorUtils.blendARGB(accent, Color.BLACK, 0.08f),
                    ColorUtils.blendARGB(accent, Color.WHITE, 0.45f)
                ),
                null
            )
        } as SweepGradient
        // One full turn takes THINK_SPIN_MS, counted from the phase change, so each THINK phase
        // starts at the 120° offset.
        val angle = if (still) 0f
        else ((uptime - phaseSince) % THINK_SPIN_MS) / THINK_SPIN_MS.toFloat() * 360f
        matrix.setRotate(angle + 120f) // start offset
        // The cached sweep shader gets a new local matrix every frame. Rotation is about the
        // origin, which is the drop centre in unit space.
        neon.setLocalMatrix(matrix)
        fill.shader = neon
        unit(canvas, cx, cy, d) { canvas.drawCircle(0f, 0f, 1f, fill) }

        // Bright core.
        val core = shader("thinkGlow") {
            // With radius 1.414, the 0.22 and 0.48 stops land at about 0.31 and 0.68 of the drop
            // radius.
            RadialGradient(
                0f, 0f, 1.414f,
                intArrayOf(
                    ColorUtils.setAlphaComponent(
                        ColorUtils.blendARGB(accent, Color.WHITE, 0.55f), 0xF2
                    ),
                    ColorUtils.setAlphaComponent(accent, 0x8C), 0
                ),
                floatArrayOf(0f, 0.22f, 0.48f), Shader.TileMode.CLAMP
            )
        }
        fill.shader = core
        unit(canvas, cx, cy, d) { canvas.drawCircle(0f, 0f, 1f, fill) }

        // Dark edge shell.
        val deep = shader("thinkEdge") {
            RadialGradient(
                0f, 0f, 1f,
                intArrayOf(0, 0, Color.argb(140, 0, 0, 0)),
                floatArrayOf(0f, 0.50f, 1f), Shader.TileMode.CLAMP
            )
        }
        fill.shader = deep
        unit(canvas, cx, cy, d) { canvas.drawCircle(0f, 0f, 1f, fill) }
        fill.shader = null
    }

    /**
     * A cut-out photo (transparent corners) is drawn whole on top of a navy
     * disc; an opaque photo is cropped to the circle.
     */
    private fun drawPersona(canvas: Canvas, cx: Float, cy: Float, d: Float) {
        val bmp = persona ?: return
        val cut = cutout(bmp)
        // MUTE/OFF dim the photo.
        val dim = phase == SozvAgentVoiceMachine.Phase.MUTE ||
            phase == SozvAgentVoiceMachine.Phase.OFF
        if (cut) {
            val navy = shader("persona") {
                RadialGradient(
                    0f, -0.1f, 1f,
                    intArrayOf(Color.parseColor("#2B3550"), Color.parseColor("#151A26")),
                    floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
                )
            }
            fill.shader = navy
            unit(canvas, cx, cy, d) { canvas.drawCircle(0f, 0f, 1f, fill) }
            fill.shader = null
            // The photo fits a square 1.16x the disc (1x in the mini view).
            val side = d * (if (mini) 1f else 1.16f) * 2f
            // max(1, …) prevents division by zero for a bitmap with no height.
            val aspect = bmp.width.toFloat() / max(1, bmp.height)
            val w: Float
            val h: Float
            // Example: aspect 2 with side 232 gives w 232 and h 116.
            if (aspect >= 1f) { // wide: width spans the square
                w = side; h = side / aspect
            } else { // tall: height spans the square
                h = side; w = side * aspect
            }
            rect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
            // 140 of 255 is about 55% opacity.
            bitmapPaint.alpha = if (dim) 140 else 255
            canvas.drawBitmap(bmp, null, rect, bitmapPaint)
            return
        }
        // The photo shader is rebuilt only when a different bitmap instance is set.
        if (personaShaderFor !== bmp) {
            personaShaderFor = bmp
            personaShader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val photo = personaShader ?: return
        // Scale by the short side so the photo covers the disc, centred.
        val short = min(bmp.width, bmp.height).toFloat().coerceAtLeast(1f)
        // Example: a 200×100 bitmap with d = 50 gives short = 100 and sx = 1. The image spans
        // cx-100..cx+100 and covers the disc cx-50..cx+50, centred.
        val sx = d * 2f / short
        matrix.setScale(sx, sx)
        matrix.postTranslate(
            cx - d - (bmp.width - short) / 2f * sx,
            cy - d - (bmp.height - short) / 2f * sx
        )
        photo.setLocalMatrix(matrix)
        bitmapPaint.shader = photo
        bitmapPaint.alpha = if (dim) 140 else 255
        // Drawing a circle with the bitmap shader clips the photo to the disc.
        canvas.drawCircle(cx, cy, d, bitmapPaint)
        // bitmapPaint is also used by drawBitmap for cut-outs, which must draw without a shader.
        bitmapPaint.shader = null
    }

    /** Dark badge on the drop's lower-right rim with a red mic-off or wifi-off glyph. */
    private fun drawBadge(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // The badge radius is about 22% of the plain drop radius.
        val br = r * 0.219f
        // At 0.7r on both axes the centre lies 0.99r from the drop centre, right on the rim.
        val off = r * 0.7f // on the bottom-right rim
        val bx = cx + off
        val by = cy + off
        // Outline in the screen colour separates the badge from the drop.
        badgeStroke.color = screenColor
        badgeStroke.strokeWidth = 3f * density
        canvas.drawCircle(bx, by, br, badgeFill)
        canvas.drawCircle(bx, by, br, badgeStroke)
        // Only MUTE and OFF reach here, so anything other than MUTE shows wifi-off.
        val glyph = if (phase == SozvAgentVoiceMachine.Phase.MUTE) micOff else wifiOff
        if (glyph == null) return
        val g = br * 0.48f
        // The glyph box side is 0.96 of the badge radius.
        glyph.setBounds((bx - g).toInt(), (by - g).toInt(), (bx + g).toInt(), (by + g).toInt())
        glyph.setTint(Color.parseColor("#FF8A80"))
        glyph.draw(canvas)
    }

    /**
     * A bitmap counts as a cut-out silhouette when it has alpha and all four
     * corners are nearly transparent. The answer is cached per bitmap instance.
     */
    private fun cutout(bitmap: Bitmap): Boolean {
        // The test is cached per instance. Changed pixels in the same bitmap are not re-read.
        if (cutoutFor === bitmap) return cutoutValue
        cutoutFor = bitmap
        // Any exception from the pixel reads counts as not a cut-out.
        cutoutValue = runCatching {
            bitmap.hasAlpha() && listOf(
                0 to 0, bitmap.width - 1 to 0,
                0 to bitmap.height - 1, bitmap.width - 1 to bitmap.height - 1
            ).all { (x, y) -> Color.alpha(bitmap.getPixel(x, y)) < 24 }
        }.getOrDefault(false)
        return cutoutValue
    }

    /** Runs [block] with the canvas moved to (cx, cy) and scaled so a unit circle has the given radius. */
    private inline fun unit(canvas: Canvas, cx: Float, cy: Float, radius: Float, block: () -> Unit) {
        canvas.save()
        canvas.translate(cx, cy)
        canvas.scale(radius, radius)
        block()
        canvas.restore()
    }

    /**
     * T is erased, so the cast is not checked when the value is read. Each key must always be
     * built with the same shader type.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <T : Shader> shader(key: String, build: () -> T): T =
        (shaders[key] as? T) ?: build().also { shaders[key] = it }

    /**
     * True when system animations are off: API 26+ asks the animator,
     * older versions read the global animator duration scale (0 = off).
     */
    private fun animationsOff(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        !ValueAnimator.areAnimatorsEnabled()
    } else {
        // If the setting cannot be read, animations count as on.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) == 0f
        }.getOrDefault(false)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // This restarts the frame loop that needsFrames stopped while the view was hidden.
        if (visibility == VISIBLE) invalidate()
    }

    companion object {
        private const val GEOMETRY_MS = 450L
        private const val RING_MS = 2400L
        private const val THINK_SPIN_MS = 1400L
    }
}
