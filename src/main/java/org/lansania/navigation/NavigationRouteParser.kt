/*
 * Turns a routing response, given as UTF-8 bytes, JSON text or an already decoded value, into a
 * NavRoute. Text and bytes go through NavJson and come back into parse(Any?). That function reads
 * trip.legs, decodes each leg's polyline6 shape into one shared geometry list, and shifts maneuver
 * shape indices to match it. Leg summaries are summed into totals, and null comes back when trip
 * or legs are missing or empty, or fewer than two points survive.
 */
package org.lansania.navigation

import kotlin.text.Charsets

object NavigationRouteParser {
    fun parse(data: ByteArray): NavRoute? =
        parseText(String(data, Charsets.UTF_8))

    fun parse(json: Any?): NavRoute? {
        if (json is String) return parseText(json)
        if (json is ByteArray) return parseText(String(json, Charsets.UTF_8))

        val root = NavJsonValues.dict(json) ?: return null
        val trip = NavJsonValues.dict(root["trip"]) ?: return null
        val legs = NavJsonValues.dictList(trip["legs"]) ?: return null
        if (legs.isEmpty()) return null

        val geometry = mutableListOf<NavCoordinate>()
        val maneuvers = mutableListOf<NavManeuver>()
        var totalMeters = 0.0
        var totalSeconds = 0.0

        for (leg in legs) {
            // Taken before appending, so after a 10-point first leg a second leg's
            // begin_shape_index 0 becomes 10.
            val offset = geometry.size
            val shape = leg["shape"] as? String ?: continue
            val points = decodePolyline6(shape)
            // Legs with fewer than two points are dropped together with their maneuvers and
            // summary.
            if (points.size <= 1) continue
            geometry += points
            for (raw in NavJsonValues.dictList(leg["maneuvers"]).orEmpty()) {
                val begin = NavJsonValues.int(raw["begin_shape_index"]) ?: 0
                // A missing end index makes the maneuver cover only its begin point.
                val end = NavJsonValues.int(raw["end_shape_index"]) ?: begin
                maneuvers += NavManeuver(
                    type = NavJsonValues.int(raw["type"]) ?: 0,
                    instruction = raw["instruction"] as? String ?: "",
                    verbalAlert = raw["verbal_transition_alert_instruction"] as? String,
                    verbalPre = raw["verbal_pre_transition_instruction"] as? String,
                    verbalSuccinct = raw["verbal_succinct_transition_instruction"] as? String,
                    verbalPost = raw["verbal_post_transition_instruction"] as? String,
                    beginShapeIndex = begin + offset,
                    endShapeIndex = end + offset,
                    length = (NavJsonValues.double(raw["length"]) ?: 0.0) * 1000,
                    time = NavJsonValues.double(raw["time"]) ?: 0.0,
                    streetNames = NavJsonValues.stringList(raw["street_names"]).orEmpty(),
                    audio = parts(raw["audio"]),
                    audioPost = parts(raw["audio_post"]),
                )
            }
            // Summary lengths, like maneuver lengths, are multiplied by 1000 into meters, while
            // times are added as given.
            NavJsonValues.dict(leg["summary"])?.let { summary ->
                totalMeters += (NavJsonValues.double(summary["length"]) ?: 0.0) * 1000
                totalSeconds += NavJsonValues.double(summary["time"]) ?: 0.0
            }
        }
        // At least two points in total are needed to form a route.
        if (geometry.size <= 1) return null

        return NavRoute(
            shape = geometry,
            maneuvers = maneuvers,
            totalDistance = totalMeters,
            totalTime = totalSeconds,
            language = nonEmpty(trip["language"]),
            engineLanguage = nonEmpty(trip["engine_language"]),
        )
    }

    private fun parseText(text: String): NavRoute? =
        NavJson.parseOrNull(text)
            ?.takeIf { it !is String && it !is ByteArray }
            ?.let(::parse)

    /**
     * Anything that is not a list gives no parts, and entries that fromJson rejects are dropped.
     */
    private fun parts(raw: Any?): List<NavAudioPart> =
        (raw as? List<*>)?.mapNotNull(NavAudioPart.Companion::fromJson).orEmpty()

    private fun nonEmpty(raw: Any?): String? = (raw as? String)?.ifEmpty { null }

    /** Polyline6 (1e-6 precision), zigzag delta varint. */
    fun decodePolyline6(encoded: String): List<NavCoordinate> {
        val points = mutableListOf<NavCoordinate>()
        var i = 0
        var lat = 0L
        var lon = 0L
        while (i < encoded.length) {
            for (axis in 0..1) {
                var result = 0L
                var shift = 0
                while (true) {
                    // Input that ends mid-value returns the coordinates finished so far and drops
                    // the partial one.
                    if (i >= encoded.length) return points
                    // Non-ASCII characters are treated as '?', which ends the value
                    val ch = encoded[i].let { if (it >= '\u0080') '?' else it }
                    val c = ch.code - 63
                    i++
                    if (shift < 64) result = result or ((c and 0x1F).toLong() shl shift)
                    shift += 5
                    // A chunk without the 0x20 continuation bit is the last one of this value.
                    if (c < 0x20) break
                }
                // Zigzag decoding: result 3 is odd, giving (1).inv() = -2, and result 4 gives 2.
                val delta = if (result and 1L != 0L) (result shr 1).inv() else result shr 1
                if (axis == 0) lat += delta else lon += delta
            }
            points += NavCoordinate(lat / 1e6, lon / 1e6)
        }
        return points
    }
}
