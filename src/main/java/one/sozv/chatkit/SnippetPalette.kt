/*
 * Holds the colour set used to paint snippet cards, chips, buttons, map areas and sheets for
 * either a dark or a light theme. The companion's factory returns one of two fixed palettes chosen
 * by the flag. The tone method maps a status tone to a colour for that same theme. As a data
 * class, two palettes built for the same flag compare equal.
 */
package one.sozv.chatkit

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/** Theme-derived colours for snippets. */
data class SnippetPalette(
    val isDark: Boolean,
    val cardFill: Int,
    val cardStroke: Int,
    val primary: Int,
    val secondary: Int,
    val chipFill: Int,
    val chipFillStrong: Int,
    val buttonFill: Int,
    val buttonStroke: Int,
    val divider: Int,
    val mapFill: Int,
    val mapRoad: Int,
    val sheetFill: Int,
    val groupFill: Int,
) {
    /** Colour for a [SozvSnippet.Tone], resolved against this theme. */
    fun tone(tone: SozvSnippet.Tone): Int = when (tone) {
        // Hex literals above Int.MAX_VALUE are Long in Kotlin, so toInt() is needed to get the
        // packed ARGB Int. MUTED reuses secondary rather than a separate literal.
        SozvSnippet.Tone.OK -> if (isDark) 0xFF5BE39A.toInt() else 0xFF1F9D57.toInt()
        SozvSnippet.Tone.WARN -> if (isDark) 0xFFF5B544.toInt() else 0xFFB7791F.toInt()
        SozvSnippet.Tone.BAD -> if (isDark) 0xFFFF7B78.toInt() else 0xFFD2485B.toInt()
        SozvSnippet.Tone.MUTED -> secondary
    }

    companion object {
        /**
         * setAlphaComponent replaces only the alpha byte (0–255), so 166 on white gives roughly
         * 65% opacity. The dark palette mostly layers translucent white over what lies beneath,
         * while the light palette uses opaque colours or a translucent blue-grey.
         */
        fun of(isDark: Boolean): SnippetPalette =
            if (isDark) SnippetPalette(
                isDark = true,
                cardFill = ColorUtils.setAlphaComponent(0xFF2C2A3A.toInt(), 245),
                cardStroke = ColorUtils.setAlphaComponent(Color.WHITE, 23),
                primary = Color.WHITE,
                secondary = ColorUtils.setAlphaComponent(Color.WHITE, 166),
                chipFill = ColorUtils.setAlphaComponent(Color.WHITE, 20),
                chipFillStrong = ColorUtils.setAlphaComponent(Color.WHITE, 36),
                buttonFill = ColorUtils.setAlphaComponent(Color.WHITE, 23),
                buttonStroke = ColorUtils.setAlphaComponent(Color.WHITE, 31),
                divider = ColorUtils.setAlphaComponent(Color.WHITE, 20),
                mapFill = 0xFF1B2026.toInt(),
                mapRoad = 0xFF2C333D.toInt(),
                sheetFill = 0xFF1C1B26.toInt(),
                groupFill = ColorUtils.setAlphaComponent(Color.WHITE, 18),
            ) else SnippetPalette(
                isDark = false,
                cardFill = Color.WHITE,
                cardStroke = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 46),
                primary = 0xFF182033.toInt(),
                secondary = 0xFF637086.toInt(),
                chipFill = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 34),
                chipFillStrong = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 70),
                buttonFill = 0xFFEEF3FA.toInt(),
                buttonStroke = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 46),
                divider = ColorUtils.setAlphaComponent(0xFF8B98AA.toInt(), 40),
                mapFill = 0xFFE6ECF3.toInt(),
                mapRoad = 0xFFD2DAE5.toInt(),
                sheetFill = 0xFFF4F7FC.toInt(),
                groupFill = Color.WHITE,
            )
    }
}
