/*
 * Supplies one semibold typeface, built on first use: a weight-600 variant of the default face on
 * API 28 and later, otherwise the sans-serif-medium family.
 */
package one.sozv.chatkit

import android.graphics.Typeface
import android.os.Build

/** Shared semibold typeface. */
object SozvLiveType {
    val semibold: Typeface by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // weight 600 is semibold.
            Typeface.create(Typeface.DEFAULT, 600, false)
        } else {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
    }
}
