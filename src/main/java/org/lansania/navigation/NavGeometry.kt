/*
 * Spherical-earth geometry for navigation, with all distances in meters and angles in degrees.
 * remainder uses project to find the point on each segment nearest the position and uses distance
 * to choose among them. course gives the initial great-circle bearing, and destination steps a
 * given distance along a bearing.
 */
package org.lansania.navigation

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object NavGeometry {
    /**
     * Mean Earth radius in meters, used by distance and destination.
     */
    private const val EARTH = 6_371_000.0

    /**
     * Haversine great-circle distance in meters.
     */
    fun distance(a: NavCoordinate, b: NavCoordinate): Double {
        val dLat = rad(b.latitude - a.latitude)
        val dLon = rad(b.longitude - a.longitude)
        val s1 = sin(dLat / 2)
        val s2 = sin(dLon / 2)
        val h = s1 * s1 + cos(rad(a.latitude)) * cos(rad(b.latitude)) * s2 * s2
        // Rounding can push sqrt(h) slightly above 1, and asin would return NaN there, so the
        // value is clamped to 1.
        return 2 * EARTH * asin(min(1.0, sqrt(h)))
    }

    /** The point projected onto segment a-b. */
    internal fun project(p: NavCoordinate, a: NavCoordinate, b: NavCoordinate): NavProjection {
        // Longitudes are scaled by the cosine of a's latitude so that both axes use comparable
        // units. The point is then projected in this flat plane.
        val k = cos(rad(a.latitude)) // local equirectangular scale (short segments)
        val ax = a.longitude * k
        val ay = a.latitude
        val bx = b.longitude * k
        val by = b.latitude
        val px = p.longitude * k
        val py = p.latitude
        val vx = bx - ax
        val vy = by - ay
        val len2 = vx * vx + vy * vy
        // A zero-length segment, or a NaN length, fails this test, and the result is then a with
        // fraction 0.
        if (!(len2 > 0.0)) return NavProjection(point = a, fraction = 0.0)
        // The fraction is clamped to the segment. With a=(0,0), b=(0,2) and p at longitude 3, t is
        // 1.5, clamped to 1, so the result is b.
        val t = max(0.0, min(1.0, ((px - ax) * vx + (py - ay) * vy) / len2))
        // The longitude is divided by k again to undo the scaling.
        return NavProjection(point = NavCoordinate(ay + t * vy, (ax + t * vx) / k), fraction = t)
    }

    /**
     * The route still ahead of `position`: the nearest point of the route,
     * then the shape from the next vertex.
     */
    fun remainder(shape: List<NavCoordinate>, position: NavCoordinate): List<NavCoordinate> {
        // An empty shape or a single point is returned unchanged.
        if (shape.size < 2) return shape
        var bestIndex = 0
        var bestPoint = shape[0]
        var bestDistance = Double.POSITIVE_INFINITY
        // Every segment is checked. Because the test uses a strict less-than, a tie keeps the
        // earlier segment.
        for (i in 0..shape.size - 2) {
            val c = project(position, shape[i], shape[i + 1])
            val d = distance(position, c.point)
            if (d < bestDistance) {
                bestDistance = d
                bestPoint = c.point
                bestIndex = i
            }
        }
        val rest = shape.subList(bestIndex + 1, shape.size).toList()
        // Next vertex lies within a meter of the nearest point — avoid a near-zero edge.
        if (rest.firstOrNull()?.let { distance(it, bestPoint) < 1.0 } == true) return rest
        // For shape [A, B, C] with the nearest point P on A–B, the result is [P, B, C].
        return listOf(bestPoint) + rest
    }

    /** Initial bearing from `from` to `to`, degrees clockwise from north, [0, 360). */
    fun course(from: NavCoordinate, to: NavCoordinate): Double {
        val lat1 = rad(from.latitude)
        val lat2 = rad(to.latitude)
        val dLon = rad(to.longitude - from.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        val degrees = atan2(y, x) * 180 / PI
        // atan2 returns values in (-180, 180], so -90 becomes 270.
        return if (degrees < 0) degrees + 360 else degrees
    }

    /** The coordinate `meters` from `origin` along `course` (degrees clockwise from north). */
    fun destination(origin: NavCoordinate, course: Double, meters: Double): NavCoordinate {
        // Angular distance in radians is the arc length divided by the radius.
        val angular = meters / EARTH
        val bearing = rad(course)
        val lat1 = rad(origin.latitude)
        val lon1 = rad(origin.longitude)
        val lat2 = asin(
            sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(bearing)
        )
        val lon2 = lon1 + atan2(
            sin(bearing) * sin(angular) * cos(lat1),
            cos(angular) - sin(lat1) * sin(lat2)
        )
        return NavCoordinate(lat2 * 180 / PI, lon2 * 180 / PI)
    }

    private fun rad(degrees: Double): Double = degrees * PI / 180
}
