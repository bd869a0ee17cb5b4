package org.lansania.navigation

/**
 * Eine Abbiegehandlung der Route. [beginShapeIndex]/[endShapeIndex] sind
 * Indizes in [NavRoute.shape].
 */
public data class NavManeuver(
    public val type: Int,
    public val instruction: String,
    public val verbalAlert: String? = null,
    public val verbalPre: String? = null,
    public val verbalSuccinct: String? = null,
    public val verbalPost: String? = null,
    public val beginShapeIndex: Int,
    public val endShapeIndex: Int,
    public val length: Double,
    public val time: Double,
    public val streetNames: List<String> = emptyList(),
    public val audio: List<NavAudioPart> = emptyList(),
    public val audioPost: List<NavAudioPart> = emptyList(),
) {
    /** Phrase für die Vorankündigung: verbal_alert > verbal_pre > instruction. */
    public val alertPhrase: String get() = verbalAlert ?: verbalPre ?: instruction

    /** Phrase für den Standard-Zeitpunkt: verbal_pre > verbal_succinct > instruction. */
    public val prePhrase: String get() = verbalPre ?: verbalSuccinct ?: instruction

    /** SF-Symbol-artiger Pfeilname zu [type]. */
    public val symbol: String get() = symbol(type)

    /**
     * The parameter is nullable, so it can be called without a maneuver; null and any unlisted
     * type fall through to "arrow.up".
     */
    public companion object {
        /**
         * Manövertyp → Pfeilname:
         * 4/5/6 → "flag.checkered", 9/16 → "arrow.up.right",
         * 10 → "arrow.turn.up.right", 11 → "arrow.uturn.up",
         * 12/13 → "arrow.uturn.down", 14 → "arrow.uturn.up",
         * 15 → "arrow.turn.up.left", 18/20/23 → "arrow.up.right",
         * 19/21/24 → "arrow.up.left", 26/27 → "arrow.triangle.2.circlepath",
         * sonst → "arrow.up".
         */
        public fun symbol(type: Int?): String = when (type) {
            // Several types share a name (11 and 14, and 9/16 with 18/20/23), so a symbol cannot
            // be mapped back to one type.
            4, 5, 6 -> "flag.checkered"
            9, 16 -> "arrow.up.right"
            10 -> "arrow.turn.up.right"
            11 -> "arrow.uturn.up"
            12, 13 -> "arrow.uturn.down"
            14 -> "arrow.uturn.up"
            15 -> "arrow.turn.up.left"
            18, 20, 23 -> "arrow.up.right"
            19, 21, 24 -> "arrow.up.left"
            26, 27 -> "arrow.triangle.2.circlepath"
            else -> "arrow.up"
        }
    }
}
