package one.sozv.chatkit.call

/** Why the signaling ended a call. */
enum class SozvCallEndReason {
    ENDED,
    MISSED,
    REJECTED,
    BUSY,
    REMOVED,
    FULL,
    ADMISSION_REJECTED,
    FORBIDDEN,
}
