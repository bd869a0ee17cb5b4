package one.sozv.chatkit

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * A ScrollView that keeps the reader "anchored" when its viewport changes.
 *
 * When the view's height or padding changes between layouts (e.g. the keyboard opens or an inset
 * changes), the visible text would otherwise jump out from under the reader. This view compares the
 * post-layout state with the previous one and either snaps to the new max scroll (when the reader
 * was at the bottom) or, when the user had scrolled up by more than [atBottomTolerancePx], shifts
 * `scrollY` by the change of the viewport's bottom edge so what they were reading stays put.
 */
open class BottomAnchoredScrollView(context: Context) : ScrollView(context) {

    /** Called synchronously on every touch-down, before normal scroll handling. */
    var onTouchDown: (() -> Unit)? = null

    /** How many pixels of pre-change slack still counts as "at the bottom" for snap-or-anchor. */
    var atBottomTolerancePx: Int = 0

    /**
     * When true, a viewport change always snaps to the new bottom. When false, the reader is
     * anchored instead if they were more than [atBottomTolerancePx] away from the bottom.
     */
    var isPinnedToBottom: () -> Boolean = { false }

    /**
     * Fires before super so the callback runs ahead of the ScrollView's own touch handling for
     * that gesture.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            onTouchDown?.invoke()
        }
        return super.dispatchTouchEvent(ev)
    }

    private var lastHeight = 0
    private var lastPaddingTop = 0
    private var lastPaddingBottom = 0
    private var lastChildHeight = 0

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Read before super.onLayout, which can clamp scrollY to the new size and lose where the
        // reader was.
        val beforeY = scrollY
        val beforeHeight = lastHeight
        val beforePaddingTop = lastPaddingTop
        val beforePaddingBottom = lastPaddingBottom
        val beforeChildHeight = lastChildHeight

        super.onLayout(changed, l, t, r, b)

        val child = getChildAt(0)
        val childHeight = child?.height ?: 0
        val nowHeight = height
        // State is saved before the early returns, so the next layout always compares against this
        // one.
        lastHeight = nowHeight
        lastPaddingTop = paddingTop
        lastPaddingBottom = paddingBottom
        lastChildHeight = childHeight
        // The first layout has no previous height, so it only records state.
        if (child == null || beforeHeight <= 0 || nowHeight <= 0) return

        val beforeViewport = beforeHeight - beforePaddingBottom
        val afterViewport = nowHeight - paddingBottom
        // Only a change to the height, the top padding or the viewport's bottom edge repositions.
        // Growth of the child alone leaves scrollY untouched.
        if (
            nowHeight == beforeHeight &&
            paddingTop == beforePaddingTop &&
            afterViewport == beforeViewport
        ) return

        // Overflow is the max scrollY. For example, a child of 1500, padding of 20 and 30 and a
        // height of 1000 give 550.
        val beforeOverflow = (beforeChildHeight + beforePaddingTop + beforePaddingBottom - beforeHeight).coerceAtLeast(0)
        val afterOverflow = (childHeight + paddingTop + paddingBottom - nowHeight).coerceAtLeast(0)
        val wasAtBottom = isPinnedToBottom()
        val distanceFromBottom = beforeOverflow - beforeY
        // Anchor example: the viewport shrinks from 1000 to 600 and scrollY 200 becomes 600, which
        // is then clamped to the new max.
        val target = if (wasAtBottom || distanceFromBottom <= atBottomTolerancePx) {
            // The user was already at the bottom — follow the new bottom.
            afterOverflow
        } else {
            // The user had scrolled up — anchor what they were reading: move scrollY
            // by the shift of the viewport's bottom edge so the visible content stays put.
            (beforeY + beforeViewport - afterViewport)
                .coerceIn(0, afterOverflow)
        }
        if (target != scrollY) {
            scrollTo(scrollX, target)
        }
    }
}
