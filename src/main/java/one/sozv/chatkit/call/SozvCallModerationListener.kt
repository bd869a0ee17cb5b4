package one.sozv.chatkit.call

interface SozvCallModerationListener {
    /** The room's moderation state, as the JSON the server sent. */
    fun onModerationState(json: String) {}
}
