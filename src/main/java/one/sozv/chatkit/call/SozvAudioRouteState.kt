package one.sozv.chatkit.call

/** Audio routes of a call: the one in use and all that can be chosen. */
data class SozvAudioRouteState(
    val callId: String,
    val current: SozvAudioRoute?,
    val available: List<SozvAudioRoute>,
) {
    val isSpeaker: Boolean get() = current?.kind == SozvAudioRouteKind.SPEAKER

    /** More than the phone's own earpiece and speaker to choose from. */
    val hasExternal: Boolean get() = available.any { it.isExternal }
}
