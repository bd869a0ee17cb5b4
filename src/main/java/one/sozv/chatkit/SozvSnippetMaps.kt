package one.sozv.chatkit

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan

/**
 * Raster map tiles for snippet and live maps: Web Mercator world coordinates (0..1 on both axes)
 * and the tile address of the public OpenStreetMap tile server.
 */
internal object SozvSnippetMaps {
    const val attribution = "© OpenStreetMap"
    const val userAgent = "SozvChatKit/1.0 (Android)"

    fun worldX(lon: Double): Double = (lon + 180.0) / 360.0

    fun worldY(lat: Double): Double {
        val clamped = lat.coerceIn(-85.05112878, 85.05112878)
        val rad = clamped * PI / 180.0
        return (1.0 - ln(tan(rad) + 1.0 / kotlin.math.cos(rad)) / PI) / 2.0
    }

    fun tileUrl(zoom: Int, x: Int, y: Int): String = "https://tile.openstreetmap.org/$zoom/$x/$y.png"
}
