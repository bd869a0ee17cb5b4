package one.sozv.chatkit.call

/** An outgoing call that was not answered, with what the user may do next. */
data class NativeCallUnansweredState(
    val callerName: String,
    val canRemind: Boolean = false,
)
