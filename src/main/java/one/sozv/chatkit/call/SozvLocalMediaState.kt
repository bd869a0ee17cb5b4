package one.sozv.chatkit.call

/**
 * The local microphone as reported to the other side: [micPermission] is "granted", "denied" or
 * "blocked"; [audioState] is "starting", "ok" or "unavailable"; [reason] names the issue.
 */
data class SozvLocalMediaState(
    val micPermission: String,
    val audioState: String,
    val reason: String? = null,
) {
    /** The microphone works: permission granted and audio not unavailable. */
    val micAvailable: Boolean get() = micPermission == "granted" && audioState != "unavailable"
}
