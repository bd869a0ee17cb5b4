/*
 * Turns a peer's live-location JSON payload into a snapshot keyed by user id, and answers
 * time-based questions about it. parse checks the id and coordinates, sets route mode only when
 * both destination coordinates are present, stamps the receive time and drops shares that have
 * already expired. etaRemaining and isExpired then compare later clock readings against that stamp
 * and expiresAt.
 */
package one.sozv.chatkit

import org.json.JSONObject
import kotlin.math.abs

/**
 * One peer's live-share broadcast. [Companion.parse] returns null for a malformed payload and a
 * (userId, null) pair when the share is inactive or already expired. [expiresAt] is absolute epoch-millis.
 */
data class SozvLiveShare(
    val userId: Long,
    val lat: Double,
    val lon: Double,
    val heading: Double?,
    val route: Boolean,
    val destLat: Double?,
    val destLon: Double?,
    val etaSeconds: Int?,
    val expiresAt: Long?,
    val receivedAt: Long,
) {
    fun etaRemaining(now: Long = System.currentTimeMillis()): Int? {
        val base = etaSeconds ?: return null
        if (!route) return null
        // Counts the ETA down from the receive time and stops at zero: etaSeconds 300 received 120
        // s ago gives 180, and received 400 s ago gives 0.
        return maxOf(0, base - ((now - receivedAt) / 1000).toInt())
    }

    /**
     * A share without expiresAt never expires, and one whose expiresAt equals now already counts
     * as expired.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean = expiresAt?.let { it <= now } ?: false

    companion object {
        fun parse(payload: JSONObject?, now: Long = System.currentTimeMillis()): Pair<Long, SozvLiveShare?>? {
            payload ?: return null
            // A missing, zero or negative id rejects the whole payload.
            val userId = payload.optLong("userId", 0L).takeIf { it > 0 } ?: return null
            // Only an explicit active false ends the share; a payload with no active flag counts
            // as active.
            if (payload.has("active") && !payload.optBoolean("active", true)) return userId to null
            val lat = payload.optDouble("lat", Double.NaN)
            val lon = payload.optDouble("lon", Double.NaN)
            if (lat.isNaN() || lon.isNaN() || abs(lat) > 90 || abs(lon) > 180) return null

            val dest = payload.optJSONObject("dest")
            val destLat = dest?.optDouble("lat", Double.NaN)?.takeIf { !it.isNaN() }
            val destLon = dest?.optDouble("lon", Double.NaN)?.takeIf { !it.isNaN() }
            val hasDest = destLat != null && destLon != null

            val share = SozvLiveShare(
                userId = userId,
                lat = lat,
                lon = lon,
                heading = payload.optDouble("heading", Double.NaN).takeIf { !it.isNaN() },
                route = hasDest,
                destLat = if (hasDest) destLat else null,
                destLon = if (hasDest) destLon else null,
                etaSeconds = if (payload.has("etaSeconds") && !payload.isNull("etaSeconds")) payload.optInt("etaSeconds") else null,
                expiresAt = if (payload.has("expiresAt") && !payload.isNull("expiresAt")) payload.optLong("expiresAt") else null,
                receivedAt = now,
            )
            return userId to if (share.isExpired(now)) null else share
        }
    }
}
