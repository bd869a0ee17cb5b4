package one.sozv.chatkit

/**
 * Width of a message bubble column ([SozvBubbleColumn]) from the measured widths of its children,
 * margins included: the widest child plus the padding, where stretching children count at most
 * [maxStretchWidth] and nothing exceeds the available width.
 */
internal object SozvBubbleWidth {
    fun resolve(
        stretching: IntArray,
        others: IntArray,
        padding: Int,
        available: Int,
        maxStretchWidth: Int,
    ): Int {
        val stretchCap = (minOf(available, maxStretchWidth) - padding).coerceAtLeast(0)
        val widest = maxOf(
            stretching.maxOrNull()?.coerceAtMost(stretchCap) ?: 0,
            others.maxOrNull() ?: 0,
        )
        return (widest + padding).coerceAtMost(available).coerceAtLeast(0)
    }
}
