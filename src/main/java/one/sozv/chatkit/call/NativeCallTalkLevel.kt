package one.sozv.chatkit.call

/**
 * Talk levels of a call at one poll: [remoteLevel] is the loudest remote peer, [orbLevel] this
 * side (zero while muted), both 0..1 on the visual scale.
 */
data class NativeCallTalkLevel(
    val callId: String,
    val remoteLevel: Double,
    val orbLevel: Double,
    val activeSpeakerName: String? = null,
    /** Visual level per remote peer id. */
    val activeLevels: Map<String, Double> = emptyMap(),
) {
    val them: Double get() = remoteLevel
    val me: Double get() = orbLevel
}
