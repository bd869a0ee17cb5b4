package one.sozv.chatkit.call

/** Asks whether to hold or end the current call before a new one starts. */
data class NativeSecondCallPromptState(
    val callId: String,
    val callerName: String,
)
