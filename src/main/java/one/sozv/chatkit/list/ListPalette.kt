/*
 * Holds the colors a list screen draws with, and builds one of two fixed palettes, picked by a
 * single dark-mode flag.
 */
package one.sozv.chatkit.list

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * Each color is a packed ARGB int; as a data class, two palettes built from the same flag compare
 * equal.
 */
data class ListPalette(
    val isDark: Boolean,
    @ColorInt val background: Int,
    @ColorInt val card: Int,
    @ColorInt val primary: Int,
    @ColorInt val secondary: Int,
    @ColorInt val divider: Int,
    @ColorInt val skeleton: Int,
    @ColorInt val ripple: Int,
    @ColorInt val fill: Int,
    @ColorInt val supportChat: Int
) {
    companion object {
        /**
         * Builds a new instance on every call, so compare palettes with equality rather than
         * identity.
         */
        fun of(isDark: Boolean): ListPalette = if (isDark) {
            // Translucent roles here are white with a low alpha out of 255; for example, secondary
            // at 156 is about 61% opaque and divider at 22 about 9%.
            ListPalette(
                isDark = true,
                background = Color.parseColor("#0E0D15"),
                card = Color.parseColor("#1C1B26"),
                primary = Color.WHITE,
                secondary = ColorUtils.setAlphaComponent(Color.WHITE, 156),
                divider = ColorUtils.setAlphaComponent(Color.WHITE, 22),
                skeleton = ColorUtils.setAlphaComponent(Color.WHITE, 28),
                ripple = ColorUtils.setAlphaComponent(Color.WHITE, 30),
                fill = ColorUtils.setAlphaComponent(Color.WHITE, 26),
                supportChat = Color.parseColor("#3A4170")
            )
        } else {
            // Divider, skeleton and fill share one base color and differ only in alpha (50, 48,
            // 36), while ripple reuses the primary color at alpha 22.
            ListPalette(
                isDark = false,
                background = Color.parseColor("#F2F5FA"),
                card = Color.WHITE,
                primary = Color.parseColor("#182033"),
                secondary = Color.parseColor("#637086"),
                divider = ColorUtils.setAlphaComponent(Color.parseColor("#8B98AA"), 50),
                skeleton = ColorUtils.setAlphaComponent(Color.parseColor("#8B98AA"), 48),
                ripple = ColorUtils.setAlphaComponent(Color.parseColor("#182033"), 22),
                fill = ColorUtils.setAlphaComponent(Color.parseColor("#8B98AA"), 36),
                supportChat = Color.parseColor("#1C2140")
            )
        }
    }
}
