package one.sozv.chatkit.call

/**
 * Which audio route a call uses: external devices first (car, Bluetooth, wired), otherwise the
 * speaker for video and the earpiece for voice.
 */
object SozvAudioRoutePolicy {
    /** Prefix of the call-screen actions that pick a route: "audio-route:<route id>". */
    const val ACTION_PREFIX = "audio-route:"

    private val EXTERNAL_PREFERENCE = listOf(SozvAudioRouteKind.CAR, SozvAudioRouteKind.BLUETOOTH, SozvAudioRouteKind.WIRED)
    private val ORDER = listOf(
        SozvAudioRouteKind.EARPIECE,
        SozvAudioRouteKind.SPEAKER,
        SozvAudioRouteKind.WIRED,
        SozvAudioRouteKind.BLUETOOTH,
        SozvAudioRouteKind.CAR,
    )

    /** The route id of a route action, or null for any other action. */
    fun routeIdOf(action: String): String? =
        action.takeIf { it.startsWith(ACTION_PREFIX) }?.removePrefix(ACTION_PREFIX)?.trim()?.takeIf { it.isNotEmpty() }

    /** Built-in routes first, then devices; the same kind keeps its order. */
    fun ordered(routes: List<SozvAudioRoute>): List<SozvAudioRoute> = routes.sortedBy { ORDER.indexOf(it.kind) }

    fun resolve(available: List<SozvAudioRoute>, routeId: String): SozvAudioRoute? = available.firstOrNull { it.id == routeId }

    private fun bestExternal(available: List<SozvAudioRoute>): SozvAudioRoute? =
        EXTERNAL_PREFERENCE.firstNotNullOfOrNull { kind -> available.firstOrNull { it.kind == kind } }

    private fun builtIn(available: List<SozvAudioRoute>, speaker: Boolean): SozvAudioRoute? {
        val wanted = if (speaker) SozvAudioRouteKind.SPEAKER else SozvAudioRouteKind.EARPIECE
        return available.firstOrNull { it.kind == wanted }
            ?: available.firstOrNull { !it.isExternal }
    }

    /** The route a call starts on. */
    fun initial(available: List<SozvAudioRoute>, isVideo: Boolean): SozvAudioRoute? =
        bestExternal(available) ?: builtIn(available, speaker = isVideo)

    /** Speaker on: the speaker; off: a connected device, else the earpiece. */
    fun forSpeaker(available: List<SozvAudioRoute>, enabled: Boolean): SozvAudioRoute? =
        if (enabled) builtIn(available, speaker = true) else bestExternal(available) ?: builtIn(available, speaker = false)

    /**
     * After devices came or went: a newly connected device takes over; if the current route is
     * gone, the best device or the built-in [base] route follows; otherwise the route stays.
     */
    fun afterDevicesChanged(
        previous: List<SozvAudioRoute>,
        available: List<SozvAudioRoute>,
        current: SozvAudioRoute?,
        base: SozvAudioRouteKind,
    ): SozvAudioRoute? {
        val previousIds = previous.map { it.id }.toSet()
        val added = available.filter { it.isExternal && it.id !in previousIds }
        bestExternal(added)?.let { return it }
        val stillThere = current?.let { saved -> available.firstOrNull { it.id == saved.id } }
        if (stillThere != null) return stillThere
        return bestExternal(available) ?: builtIn(available, speaker = base == SozvAudioRouteKind.SPEAKER)
    }

    /** The name shown for a route: the device name, else its kind; "—" for none. */
    fun label(route: SozvAudioRoute?, locale: String?): String {
        if (route == null) return "—"
        route.name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val key = when (route.kind) {
            SozvAudioRouteKind.EARPIECE -> "Phone"
            SozvAudioRouteKind.SPEAKER -> "Speaker"
            SozvAudioRouteKind.WIRED -> "Headphones"
            SozvAudioRouteKind.BLUETOOTH -> "Bluetooth"
            SozvAudioRouteKind.CAR -> "Car"
        }
        return NativeCallL10n.t(key, locale)
    }
}
