/*
 * Holds one reading of navigation state and flattens it into a map or a JSON string.
 */
package org.lansania.navigation

data class NavigationSnapshot(
    val active: Boolean,
    val symbol: String,
    val distanceToManeuverM: Double,
    val instruction: String,
    val remainingM: Double,
    val remainingSec: Double,
    val totalM: Double,
    val etaMs: Double,
    val offRoute: Boolean,
    val announcement: String? = null,
    val muted: Boolean? = null,
) {
    fun toMap(): Map<String, Any> = buildMap {
        put("active", active)
        put("symbol", symbol)
        put("distanceToManeuverM", distanceToManeuverM)
        put("instruction", instruction)
        put("remainingM", remainingM)
        put("remainingSec", remainingSec)
        put("totalM", totalM)
        put("etaMs", etaMs)
        put("offRoute", offRoute)
        // Announcement and muted are left out of the map when null, rather than written as null.
        announcement?.let { put("announcement", it) }
        muted?.let { put("muted", it) }
    }

    /**
     * Serializes that same map through NavJson.write.
     */
    fun toJson(): String = NavJson.write(toMap())
}
