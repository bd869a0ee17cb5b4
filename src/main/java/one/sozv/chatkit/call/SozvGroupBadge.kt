package one.sozv.chatkit.call

/**
 * The badge of a group call on the call screen: [summary] ("3 participants", null without a
 * running group call), up to three [initials], the hold note, and the label of its button.
 */
data class SozvGroupBadge(
    val summary: String?,
    val initials: List<String>,
    val holdText: String?,
    val buttonLabel: String,
)
