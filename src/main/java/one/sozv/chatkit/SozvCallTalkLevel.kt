package one.sozv.chatkit

/** Talk levels of the ongoing call, 0..1: [them] the other side, [me] this side. */
data class SozvCallTalkLevel(
    val them: Double,
    val me: Double,
)
