package one.sozv.chatkit.call

/**
 * One call audio output. Built-in routes have the fixed ids "earpiece" and "speaker"; devices
 * get "<kind>:<device id>" and may carry the device's [name].
 */
data class SozvAudioRoute(
    val id: String,
    val kind: SozvAudioRouteKind,
    val name: String? = null,
) {
    /** A device outside the phone (headphones, Bluetooth, car). */
    val isExternal: Boolean
        get() = kind != SozvAudioRouteKind.EARPIECE && kind != SozvAudioRouteKind.SPEAKER

    companion object {
        val EARPIECE = SozvAudioRoute(SozvAudioRouteKind.EARPIECE.wire, SozvAudioRouteKind.EARPIECE)
        val SPEAKER = SozvAudioRoute(SozvAudioRouteKind.SPEAKER.wire, SozvAudioRouteKind.SPEAKER)

        fun device(kind: SozvAudioRouteKind, id: String, name: String?): SozvAudioRoute =
            SozvAudioRoute("${kind.wire}:$id", kind, name)
    }
}
