/*
 * Turns each GPS fix into route progress and at most one announcement to speak. update snaps the
 * fix onto a window of the route shape near the last matched index and derives travelled,
 * remaining and to-maneuver distances from the route's cumulative distances. It then counts
 * consecutive off-route and wrong-way fixes and passes the progress to announcement. The shape
 * index, the per-maneuver spoken and seen sets, the streaks and the previous fix persist between
 * calls, so output depends on the order of fixes. replace resets all of that state.
 */
package org.lansania.navigation

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure deterministic turn-by-turn core: feed GPS fixes, get progress + the single
 * announcement to speak (or `null`). No OS state, so the same trace ⇒ same output.
 */
public class NavigationEngine(route: NavRoute, public val tuning: Tuning = Tuning()) {
    /**
     * Seconds-ahead values are multiplied by speed and clamped into their ranges to give trigger
     * distances in meters. The fix counts are thresholds on consecutive fixes.
     */
    public data class Tuning(
        public val alertSecondsAhead: Double = 12.0,
        public val preSecondsAhead: Double = 4.0,
        public val alertRange: ClosedFloatingPointRange<Double> = 150.0..500.0,
        public val preRange: ClosedFloatingPointRange<Double> = 40.0..120.0,
        public val offRouteMeters: Double = 50.0,
        public val offRouteFixes: Int = 3,
        public val wrongWayDegrees: Double = 120.0,
        public val wrongWayFixes: Int = 3,
        public val wrongWayMinSpeed: Double = 2.5,
        public val courseLookahead: Double = 20.0,
    )

    public var route: NavRoute = route
        private set
    private var shapeIndex = 0
    /**
     * Maneuver indices whose alert or pre slot is used up, whether or not a phrase was spoken.
     */
    private val spokenAlert = HashSet<Int>()
    private val spokenPre = HashSet<Int>()
    /**
     * Maneuver indices observed farther away than the alert or pre trigger distance at some fix.
     */
    private val seenBeyondAlert = HashSet<Int>()
    private val seenBeyondPre = HashSet<Int>()
    private var announcedStart = false
    private var offRouteStreak = 0
    private var wrongWayStreak = 0
    private var previousFix: NavLocation? = null

    public fun replace(route: NavRoute) {
        this.route = route
        shapeIndex = 0
        spokenAlert.clear()
        spokenPre.clear()
        seenBeyondAlert.clear()
        seenBeyondPre.clear()
        announcedStart = false
        offRouteStreak = 0
        wrongWayStreak = 0
        previousFix = null
    }

    public fun update(location: NavLocation): Pair<NavProgress, NavAnnouncement?> {
        val snap = snap(location.coordinate)
        shapeIndex = snap.index
        // Cumulative distance at the start of the snapped segment plus the distance along it, e.g.
        // 300 + 12 = 312 m.
        val traveled = route.cumulative.getOrElse(snap.index) { 0.0 } + snap.along
        val remaining = max(0.0, route.totalDistance - traveled)
        val speed = max(location.speed, 0.0)
        val upcoming = upcomingManeuver(snap.index)
        // The maneuver's begin index is clamped to the last cumulative entry. With no upcoming
        // maneuver, the distance falls back to the remaining distance.
        val toManeuver = upcoming?.let { i ->
            val mi = min(route.maneuvers[i].beginShapeIndex, route.cumulative.size - 1)
            max(0.0, route.cumulative.getOrElse(mi) { 0.0 } - traveled)
        } ?: remaining

        // A single fix within offRouteMeters resets the streak. With the defaults, three
        // consecutive fixes beyond 50 m mark the route as off.
        offRouteStreak = if (snap.deviation > tuning.offRouteMeters) offRouteStreak + 1 else 0
        val routeCourse = courseAlongRoute(snap.index)
        wrongWayStreak = if (isWrongWay(location, routeCourse, speed)) wrongWayStreak + 1 else 0
        previousFix = location
        val offRoute = offRouteStreak >= tuning.offRouteFixes ||
            wrongWayStreak >= tuning.wrongWayFixes

        val progress = NavProgress(
            upcomingManeuverIndex = upcoming ?: max(0, route.maneuvers.size - 1),
            distanceToManeuver = toManeuver,
            distanceRemaining = remaining,
            timeRemaining = if (route.totalDistance > 0) route.totalTime * (remaining / route.totalDistance) else 0.0,
            shapeIndex = snap.index,
            snapped = snap.point,
            deviation = snap.deviation,
            course = routeCourse,
            speed = speed,
            offRoute = offRoute,
        )
        return progress to announcement(progress, speed, offRoute)
    }

    private data class Snap(val index: Int, val point: NavCoordinate, val along: Double, val deviation: Double)

    private fun snap(coordinate: NavCoordinate): Snap {
        /**
         * Only segments from two behind to 60 ahead of the last match are searched, so a larger
         * jump is not matched in one fix.
         */
        val start = max(0, shapeIndex - 2)
        val end = min(route.shape.size - 2, shapeIndex + 60)
        /**
         * With fewer than two shape points there is no segment, so the index is kept with zero
         * deviation.
         */
        if (start > end) return Snap(shapeIndex, route.shape.getOrElse(min(shapeIndex, route.shape.size - 1)) { coordinate }, 0.0, 0.0)
        var best = Snap(start, route.shape[start], 0.0, Double.POSITIVE_INFINITY)
        for (i in start..end) {
            val a = route.shape[i]
            val r = NavGeometry.project(coordinate, a, route.shape[i + 1])
            val distance = NavGeometry.distance(coordinate, r.point)
            // A strict comparison keeps the earliest segment on ties.
            if (distance < best.deviation) best = Snap(i, r.point, NavGeometry.distance(a, r.point), distance)
        }
        return best
    }

    private fun isWrongWay(location: NavLocation, routeCourse: Double, speed: Double): Boolean {
        // Below this speed the heading is not trusted.
        if (speed < tuning.wrongWayMinSpeed) return false
        // Fall back to the course between the last two fixes when the reported one is unusable.
        val moving = location.course.takeUnless { !it.isFinite() || it < 0 }?.let { location.course }
            ?: previousFix?.let {
                // A derived course needs at least 5 m between fixes. A NaN distance also fails
                // this check.
                if (!(NavGeometry.distance(it.coordinate, location.coordinate) >= 5.0)) return false
                NavGeometry.course(it.coordinate, location.coordinate)
            }
            ?: return false
        if (!moving.isFinite() || moving < 0) return false
        return angleBetween(moving, routeCourse) > tuning.wrongWayDegrees
    }

    private fun courseAlongRoute(index: Int): Double {
        if (route.shape.size < 2) return 0.0
        val a = min(max(0, index), route.shape.size - 2)
        var b = a + 1
        // Extends b until it is courseLookahead meters ahead or reaches the last point, so the
        // course spans more than a tiny segment.
        while (b < route.shape.size - 1 && route.cumulative[b] - route.cumulative[a] < tuning.courseLookahead) b++
        return NavGeometry.course(route.shape[a], route.shape[b])
    }

    /**
     * Picks the first maneuver that begins strictly after the snapped segment. Returns null once
     * past the last one.
     */
    private fun upcomingManeuver(shapeIndex: Int): Int? =
        route.maneuvers.indexOfFirst { it.beginShapeIndex > shapeIndex }.takeIf { it >= 0 }

    private fun announcement(progress: NavProgress, speed: Double, offRoute: Boolean): NavAnnouncement? {
        if (offRoute) return null
        // On the first call, maneuver 0's pre phrase is spoken once and both of its slots are
        // consumed. Without that phrase, the normal checks run.
        if (!announcedStart) {
            announcedStart = true
            route.maneuvers.firstOrNull()?.takeIf { !it.prePhrase.isNullOrEmpty() }?.let { first ->
                spokenAlert.add(0)
                spokenPre.add(0)
                return NavAnnouncement(NavAnnouncement.Kind.PRE, first.prePhrase!!, first.verbalSuccinct, first.audio)
            }
        }
        val index = progress.upcomingManeuverIndex
        if (index >= route.maneuvers.size) return null
        val maneuver = route.maneuvers[index]
        val isFinal = index == route.maneuvers.size - 1
        // For example, at 20 m/s the pre trigger is 80 m and the alert trigger 240 m. At 5 m/s
        // they clamp up to 40 m and 150 m.
        val preTrigger = min(max(tuning.preSecondsAhead * speed, tuning.preRange.start), tuning.preRange.endInclusive)
        val alertTrigger = min(max(tuning.alertSecondsAhead * speed, tuning.alertRange.start), tuning.alertRange.endInclusive)
        // Only speak for maneuvers first approached from outside the trigger distance (except the final one).
        if (progress.distanceToManeuver > preTrigger) seenBeyondPre.add(index)
        if (progress.distanceToManeuver > alertTrigger) seenBeyondAlert.add(index)

        // Taking the pre slot also consumes the alert slot, so an alert never follows a pre. An
        // empty phrase still uses up the slot.
        if (progress.distanceToManeuver <= preTrigger && index !in spokenPre) {
            spokenPre.add(index)
            spokenAlert.add(index)
            // Maneuvers first seen already inside the trigger stay silent, except the final one.
            if (!isFinal && index !in seenBeyondPre) return null
            return maneuver.prePhrase?.takeIf { it.isNotEmpty() }?.let {
                NavAnnouncement(if (isFinal) NavAnnouncement.Kind.ARRIVAL else NavAnnouncement.Kind.PRE, it, maneuver.verbalSuccinct, maneuver.audio)
            }
        }
        if (progress.distanceToManeuver <= alertTrigger && index !in spokenAlert) {
            spokenAlert.add(index)
            if (!isFinal && index !in seenBeyondAlert) return null
            return maneuver.alertPhrase?.takeIf { it.isNotEmpty() }?.let {
                NavAnnouncement(NavAnnouncement.Kind.ALERT, it, maneuver.verbalSuccinct, maneuver.audio)
            }
        }
        return null
    }

    public companion object {
        internal fun angleBetween(a: Double, b: Double): Double {
            // For example, 350° and 10° give a difference of 340, which folds to 20.
            val diff = abs(a - b) % 360.0
            return if (diff > 180.0) 360.0 - diff else diff
        }
    }
}
