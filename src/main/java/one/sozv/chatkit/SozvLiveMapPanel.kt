/*
 * A bottom-sheet panel that stacks a live map, a compact collapsed bar, a drag handle, a stop
 * button and a route button, and moves its own layout height between three detents. setDetent
 * stores the detent, swaps the map for the collapsed bar, refreshes the route button and then
 * applyHeight animates the layout height toward heightFor. Handle touches resize the panel
 * directly while dragging and snap to a detent on release. bind and bindRoute push content and
 * colours. heightFor reads containerHeight and bottomInset, so both must be set before detent
 * heights are meaningful.
 */
package one.sozv.chatkit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.isGone
import androidx.core.view.isInvisible

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Canlı konum paneli: 3 detent (kapalı şerit, orta, büyük), sürüklenebilir tutamaç, durdurma ve yön butonları. */
class SozvLiveMapPanel(context: Context) : FrameLayout(context) {
    /**
     * Declaration order matters: nearest-detent snapping takes the first minimum, so a tie
     * resolves toward the earlier entry.
     */
    enum class Detent { COLLAPSED, MEDIUM, LARGE }

    companion object {
        /**
         * Base strip height only; heightFor adds bottomInset and the overlap band on top of it.
         */
        const val COLLAPSED_DP = 58f
        /** Panelin üstte sohbetin altına bindiği pay. */
        const val OVERLAP_DP = 24f
        val STOP_RED = Color.rgb(242, 61, 77)
        val PRIMARY_LIGHT = Color.parseColor("#162033")
        val DEFAULT_ACCENT = Color.parseColor("#9B51F2")
    }

    val map = SozvLiveMapView(context)
    private val handleZone = FrameLayout(context)
    private val handleFill = GradientDrawable()
    private val collapsedBar = LinearLayout(context)
    private val collapsedAvatar = SozvLiveAvatar(context)
    private val collapsedTitle = TextView(context)
    private val collapsedSubtitle = TextView(context)
    private val collapsedMapIcon = SozvLiveIcon(SozvLiveIcon.Shape.MAP, dp(14f))
    private val stopIcon = SozvLiveIcon(SozvLiveIcon.Shape.LOCATION_SLASH, dp(13f))
    val stopButton = TextView(context)

    /** Yön butonu — etiket verilmişse ve panel kapalı değilse haritanın altında görünür. */
    val routeButton = TextView(context)
    /**
     * Null keeps the route button hidden whatever the detent.
     */
    private var routeLabel: String? = null

    /**
     * Starts at MEDIUM, but no height is applied until setDetent or the bottomInset setter runs
     * applyHeight.
     */
    var detent: Detent = Detent.MEDIUM
        private set

    /** Açık/koyu moda göre cam görünümü yenilenen kontroller. */
    private val glassControls = ArrayList<View>()
    /**
     * Compared in bind so glass styling is reapplied only when the mode actually flips.
     */
    private var dark = false

    /**
     * Even-odd clip path built in onSizeChanged and used by dispatchDraw; notchRadii keeps indices
     * 0–3 at zero so only the bottom corners of the notch are rounded.
     */
    private val chatNotch = Path()
    private val notchRect = RectF()
    private val notchRadii = FloatArray(8)

    /**
     * Captured on ACTION_DOWN and used as the reference for every later move and release.
     */
    private var dragStartY = 0f
    private var dragStartHeight = 0
    private var heightAnimator: ValueAnimator? = null

    var onStop: (() -> Unit)? = null

    var onRoute: (() -> Unit)? = null

    /**
     * Used by heightFor for the MEDIUM and LARGE fractions; setting it does not reapply the
     * current height.
     */
    var containerHeight = 0

    /** Alt sistem çubuğu payı; yön butonu ve panel yüksekliği buna göre yeniden hesaplanır. */
    var bottomInset = 0
        set(value) { field = value; layoutRouteButton(); applyHeight(false) }

    val overlapPx: Int get() = dp(OVERLAP_DP).toInt()

    init {
        setWillNotDraw(false)
        addView(map, LayoutParams(-1, -1))
        map.topInsetPx = dp(54f)

        /** Kapalı detentin kompakt çubuğu: avatar, başlık + özet ve harita ikonu. */
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        collapsedTitle.textSize = 14f; collapsedTitle.typeface = SozvLiveType.semibold
        collapsedTitle.maxLines = 1; collapsedTitle.ellipsize = TextUtils.TruncateAt.END
        texts.addView(collapsedTitle)
        collapsedSubtitle.textSize = 12f
        collapsedSubtitle.maxLines = 1; collapsedSubtitle.ellipsize = TextUtils.TruncateAt.END
        texts.addView(collapsedSubtitle)
        collapsedBar.orientation = LinearLayout.HORIZONTAL
        collapsedBar.gravity = Gravity.CENTER_VERTICAL
        // The 34dp top padding inside the 82dp bar puts its content below the 24dp band that the
        // chat overlaps.
        collapsedBar.setPadding(dp(18f).toInt(), dp(34f).toInt(), dp(18f).toInt(), 0)
        collapsedBar.addView(collapsedAvatar, LinearLayout.LayoutParams(dp(30f).toInt(), dp(30f).toInt()))
        collapsedBar.addView(texts, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10f).toInt() })
        collapsedBar.addView(
            ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER; setImageDrawable(collapsedMapIcon) },
            LinearLayout.LayoutParams(dp(22f).toInt(), dp(22f).toInt()).apply { marginStart = dp(10f).toInt() }
        )
        // Hidden at start because the initial detent is MEDIUM; setDetent toggles it.
        collapsedBar.isGone = true
        addView(collapsedBar, LayoutParams(-1, dp(82f).toInt(), Gravity.TOP))

        handleFill.cornerRadius = dp(2.5f)
        handleZone.addView(View(context).apply { background = handleFill }, FrameLayout.LayoutParams(dp(38f).toInt(), dp(5f).toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(8f).toInt() })
        // The touch zone begins right under the 24dp overlap band and is 44dp tall, much larger
        // than the 5dp pill it contains.
        addView(handleZone, FrameLayout.LayoutParams(-1, dp(44f).toInt(), Gravity.TOP).apply { topMargin = dp(24f).toInt() })
        handleZone.setOnTouchListener { _, event -> onHandleTouch(event) }

        stopIcon.color = STOP_RED
        // Bounds must be set because setCompoundDrawablesRelative draws the drawable at its
        // existing bounds.
        stopIcon.setBounds(0, 0, stopIcon.intrinsicWidth, stopIcon.intrinsicHeight)
        stopButton.textSize = 13f; stopButton.typeface = SozvLiveType.semibold
        stopButton.setTextColor(STOP_RED)
        stopButton.gravity = Gravity.CENTER
        stopButton.includeFontPadding = false
        stopButton.setPadding(dp(12f).toInt(), 0, dp(12f).toInt(), 0)
        stopButton.setCompoundDrawablesRelative(stopIcon, null, null, null)
        stopButton.compoundDrawablePadding = dp(5f).toInt()
        stopButton.setOnClickListener { onStop?.invoke() }
        stopButton.isGone = true
        addView(stopButton, LayoutParams(-2, dp(34f).toInt(), Gravity.TOP or Gravity.END).apply { topMargin = dp(38f).toInt(); marginEnd = dp(14f).toInt() })
        adoptGlassControl(stopButton)

        routeButton.textSize = 16f
        routeButton.typeface = Typeface.DEFAULT_BOLD
        routeButton.gravity = Gravity.CENTER
        routeButton.minHeight = dp(52f).toInt()
        routeButton.maxLines = 1
        routeButton.setPadding(dp(16f).toInt(), dp(10f).toInt(), dp(16f).toInt(), dp(10f).toInt())
        routeButton.elevation = dp(3f)
        routeButton.isClickable = true
        routeButton.isFocusable = true
        routeButton.setOnClickListener { onRoute?.invoke() }
        routeButton.isGone = true
        addView(routeButton, LayoutParams(-1, -2, Gravity.BOTTOM))
        // Runs after addView, so layoutParams is already a FrameLayout.LayoutParams and the
        // margins can be applied.
        layoutRouteButton()
    }

    /** Üstte OVERLAP kadarlık bant, alt köşeleri yuvarlatılmış olarak kırpılır; sohbetin yuvarlak alt köşeleri buraya oturur. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val radius = dp(OVERLAP_DP)
        // Radius equals the overlap height, so the rounded notch exactly fills the top band.
        for (i in 4 until 8) notchRadii[i] = radius
        chatNotch.reset()
        // With EVEN_ODD, the area inside both the full rect and the round rect is cut out: the top
        // band vanishes except the two bottom-corner fillets. The rect starts at -radius, so the
        // band's upper edge is not rounded inside the view.
        chatNotch.fillType = Path.FillType.EVEN_ODD
        chatNotch.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
        notchRect.set(0f, -radius, w.toFloat(), radius)
        chatNotch.addRoundRect(notchRect, notchRadii, Path.Direction.CW)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        // The clip affects only child drawing, because the panel's own onDraw has already run
        // before dispatchDraw.
        canvas.clipPath(chatNotch)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    /**
     * Colours are recomputed on every call, while glass controls are restyled only when dark
     * changes.
     */
    fun bind(title: String, subtitle: String?, stopLabel: String?, dark: Boolean, photo: Bitmap? = null, avatarName: String? = null, accent: Int = DEFAULT_ACCENT) {
        if (this.dark != dark) {
            this.dark = dark
            for (control in glassControls) SozvGlass.apply(control, dark, kind = SozvGlass.Kind.CONTROL, interactive = true)
        }
        val textColor = if (dark) Color.WHITE else PRIMARY_LIGHT
        val subColor = if (dark) Color.parseColor("#B8C2D6") else Color.parseColor("#718098")
        // The handle pill uses the text colour at alpha round(0.35 × 255) = 89.
        handleFill.setColor(ColorUtils.setAlphaComponent(textColor, (0.35f * 255).roundToInt()))
        collapsedTitle.text = title; collapsedTitle.setTextColor(textColor)
        collapsedSubtitle.text = subtitle ?: ""
        collapsedSubtitle.isGone = subtitle.isNullOrEmpty()
        collapsedSubtitle.setTextColor(subColor)
        collapsedAvatar.bind(avatarName, photo, accent)
        collapsedMapIcon.color = subColor
        collapsedBar.setBackgroundColor(if (dark) SozvLiveMapView.PANEL_DARK else SozvLiveMapView.PANEL_LIGHT)
        stopButton.text = stopLabel ?: ""
        // A null label or the COLLAPSED detent hides the stop button. An empty string still shows
        // it.
        stopButton.isGone = stopLabel == null || detent == Detent.COLLAPSED
    }

    private fun layoutRouteButton() {
        (routeButton.layoutParams as? FrameLayout.LayoutParams)?.let {
            // The bottom margin stacks 12dp above the system inset.
            it.marginStart = dp(16f).toInt(); it.marginEnd = dp(16f).toInt(); it.bottomMargin = bottomInset + dp(12f).toInt()
            routeButton.layoutParams = it
        }
        updateRouteButton()
    }

    /** Etiket verilmişken ve panel kapalı değilken görünür; harita alt payını butona yer açacak kadar büyütür. */
    private fun updateRouteButton() {
        val visible = routeLabel != null && detent != Detent.COLLAPSED
        routeButton.isGone = !visible
        // 64dp is the 52dp minimum button height plus its 12dp bottom margin, so map content
        // clears the button.
        map.bottomInsetPx = if (visible) bottomInset + dp(64f) else bottomInset.toFloat()
    }

    fun bindRoute(label: String?, accent: Int, onAccent: Int) {
        routeLabel = label
        routeButton.text = label ?: ""
        routeButton.setTextColor(onAccent)
        // A fresh drawable is built on every call, so a new accent replaces the old background
        // entirely.
        routeButton.background = GradientDrawable().apply { cornerRadius = dp(16f); setColor(accent) }
        updateRouteButton()
    }

    /** Kontrolü listeye bir kez ekler ve panelin güncel moduyla cam görünümü verir. */
    fun adoptGlassControl(view: View) {
        // Uses an identity check, so adopting the same view twice never duplicates it in the
        // restyle list.
        if (glassControls.none { it === view }) glassControls.add(view)
        SozvGlass.apply(view, dark, kind = SozvGlass.Kind.CONTROL, interactive = true)
    }

    private fun onHandleTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Cancelling the animator makes the drag start from the height currently on screen.
            // Disallowing intercept keeps the parent from taking over the gesture.
            MotionEvent.ACTION_DOWN -> { heightAnimator?.cancel(); dragStartY = event.rawY; dragStartHeight = layoutParams?.height ?: heightFor(detent); parent?.requestDisallowInterceptTouchEvent(true) }
            MotionEvent.ACTION_MOVE -> {
                // Moving the finger up lowers rawY and raises the height: starting at 600px and
                // moving 50px up gives 650px. The clamp allows 10dp below COLLAPSED and 30dp of
                // overshoot above LARGE.
                val height = (dragStartHeight - (event.rawY - dragStartY)).toInt().coerceIn(heightFor(Detent.COLLAPSED) - dp(10f).toInt(), heightFor(Detent.LARGE) + dp(30f).toInt())
                layoutParams?.let { it.height = height; layoutParams = it }
                // Kapalı detenttan yukarı çekilince harita şeridin yerine gösterilir
                if (detent == Detent.COLLAPSED && height > heightFor(Detent.COLLAPSED) + dp(12f)) {
                    map.isInvisible = false
                    collapsedBar.isGone = true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                /** Dokunma: COLLAPSED→MEDIUM, MEDIUM→LARGE, LARGE→MEDIUM. Sürükleme: yüksekliğe en yakın detent. */
                if (event.actionMasked == MotionEvent.ACTION_UP && abs(event.rawY - dragStartY) < dp(6f)) {
                    setDetent(if (detent == Detent.COLLAPSED) Detent.MEDIUM else if (detent == Detent.MEDIUM) Detent.LARGE else Detent.MEDIUM)
                } else {
                    val h = layoutParams?.height ?: 0
                    val nearest = Detent.values().minByOrNull { abs(heightFor(it) - h) } ?: Detent.MEDIUM
                    setDetent(nearest)
                }
            }
            else -> return true
        }
        return true
    }

    /** Detent başına panel yükseklikleri. */
    fun heightFor(d: Detent): Int =
        (when (d) {
            Detent.COLLAPSED -> dp(COLLAPSED_DP).toInt()
            Detent.MEDIUM -> max(dp(220f).toInt(), (containerHeight * 0.38f).toInt())
            Detent.LARGE -> (containerHeight * 0.68f).toInt()
        }) + bottomInset + dp(OVERLAP_DP).toInt()

    fun setDetent(d: Detent, animated: Boolean = true) {
        this.detent = d
        val strip = d == Detent.COLLAPSED
        // The map is made invisible rather than gone, so it keeps its layout while the strip
        // shows.
        map.isInvisible = strip; collapsedBar.isGone = !strip
        // Leaving COLLAPSED does not show the stop button again; only a later bind call does.
        if (strip) stopButton.isGone = true
        updateRouteButton()
        applyHeight(animated)
    }

    private fun applyHeight(animated: Boolean) {
        val target = heightFor(detent)
        // Without layout params nothing is resized, though the detent is already stored.
        val params = layoutParams ?: return
        heightAnimator?.cancel()
        // Animation needs a positive current height. A zero height or a MATCH_PARENT/WRAP_CONTENT
        // constant jumps straight to the target.
        if (animated && params.height > 0) {
            heightAnimator = ValueAnimator.ofInt(params.height, target).apply {
                duration = 220
                // Each frame re-reads layoutParams, so a panel detached mid-animation just skips
                // that update.
                addUpdateListener { animator -> (layoutParams ?: return@addUpdateListener).let { it.height = animator.animatedValue as Int; layoutParams = it } }
            }.also { it.start() }
        } else {
            params.height = target; layoutParams = params
        }
    }

    /**
     * Converts dp to pixels with the current display density.
     */
    private fun dp(v: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
}
