package one.sozv.chatkit.call

/** Room moderation over the call signaling. */
interface SozvCallModeration {
    fun setListener(listener: SozvCallModerationListener?)

    /** Asks the server to send the current moderation state again. */
    fun requestSync()

    fun send(
        action: SozvModerationAction,
        targetPeerId: String? = null,
        targetUserId: String? = null,
        selfName: String? = null,
    )
}
