package one.sozv.chatkit.call

/** Why the local microphone does not reach the call; [wire] is the value sent and shown. */
enum class SozvMicIssue(val wire: String) {
    /** Permission denied for good; only the system settings can grant it. */
    BLOCKED("blocked"),
    NO_PERMISSION("no_permission"),
    RECORD_ERROR("record_error"),
    /** The system silences the recording (another app holds the microphone). */
    SILENCED("silenced"),
}
