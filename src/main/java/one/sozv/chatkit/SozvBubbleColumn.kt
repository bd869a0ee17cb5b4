/*
 * Measures a vertical LinearLayout whose width comes from its children, unless the parent fixes
 * the width exactly. Each visible child is measured against a cap. MATCH_PARENT children are
 * capped at the smaller of the available width and maxStretchWidth. Wrap-content children are
 * capped at the full available width, and fixed-width children get their own width. Measured
 * widths plus horizontal margins go into two lists, which are passed with padding, available width
 * and the cap to SozvBubbleWidth.resolve. That result becomes an EXACTLY width for the normal
 * LinearLayout measure pass.
 */
package one.sozv.chatkit

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout

/**
 * Вертикальная колонка баббла сообщения.
 *
 * Потомки с MATCH_PARENT меряются с потолком maxStretchWidth, остальные —
 * с потолком во всю доступную ширину. Итоговая ширина колонки считается
 * через [SozvBubbleWidth.resolve] по измеренным ширинам обеих групп.
 */
internal class SozvBubbleColumn(context: Context) : LinearLayout(context) {

    /** Потолок ширины для потомков с MATCH_PARENT. */
    var maxStretchWidth: Int = Int.MAX_VALUE
        set(value) {
            // Comparing first skips a needless layout pass when the value is unchanged; the
            // default Int.MAX_VALUE leaves minOf below always picking onW, so there is no cap.
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    init {
        orientation = VERTICAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        // The parent has already fixed the width, so children are not pre-measured and
        // maxStretchWidth has no effect.
        if (mode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // При UNSPECIFIED берём большой нейтральный размер вместо размера из spec.
        val rawSize = MeasureSpec.getSize(widthMeasureSpec)
        val onW = if (mode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE / 4 else rawSize
        val pad = paddingLeft + paddingRight
        val absWidth = (onW - pad).coerceAtLeast(0)
        // Example: onW 1000, maxStretchWidth 600, padding 16+16 gives absWidth 968 and
        // stretchWidth 568.
        val stretchWidth = (minOf(onW, maxStretchWidth) - pad).coerceAtLeast(0)

        val base = mutableListOf<Int>()
        val multi = mutableListOf<Int>()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // The cast throws if a child carries layout params of another type.
            val lp = child.layoutParams as LayoutParams
            val margin = lp.leftMargin + lp.rightMargin
            val childWSpec: Int
            when {
                // Fixed widths ignore both caps and are collected in multi.
                lp.width >= 0 -> childWSpec =
                    MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                lp.width == MATCH_PARENT -> childWSpec =
                    MeasureSpec.makeMeasureSpec(
                        (stretchWidth - margin).coerceAtLeast(0), MeasureSpec.AT_MOST,
                    )
                else -> childWSpec =
                    MeasureSpec.makeMeasureSpec(
                        (absWidth - margin).coerceAtLeast(0), MeasureSpec.AT_MOST,
                    )
            }
            // An UNSPECIFIED height lets the child report its natural height; the real height is
            // settled in super.onMeasure.
            child.measure(childWSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val mw = child.measuredWidth + margin
            // Only MATCH_PARENT widths go into base; fixed and wrap-content widths go into multi,
            // all including margins.
            if (lp.width == MATCH_PARENT) base += mw else multi += mw
        }

        val resolved = SozvBubbleWidth.resolve(
            base.toIntArray(), multi.toIntArray(),
            pad, onW, maxStretchWidth,
        )
        // With an EXACTLY width, LinearLayout re-measures children, so MATCH_PARENT children fill
        // the resolved width.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(resolved, MeasureSpec.EXACTLY),
            heightMeasureSpec,
        )
    }
}
