package rf.taxisoft.driver.android_base.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavGeometry;
import org.lansania.navigation.NavManeuver;
import org.lansania.navigation.NavProgress;
import org.lansania.navigation.NavRoute;

/**
 * Turn-approach chevrons: map markers placed beside the maneuver point of
 * the upcoming turn and pointing along the outgoing course.
 *
 * <p>A pure function of route + progress. Shown only when on route and within
 * {@link #SHOW_WITHIN_M} of the maneuver.
 */
final class TurnChevrons {

    /** One chevron: where it sits, and the heading it points. */
    static final class Chevron {
        final NavCoordinate at;
        final double course;

        Chevron(NavCoordinate at, double course) {
            this.at = at;
            this.course = course;
        }
    }

    /** Shown within this many meters of the maneuver point. */
    static final double SHOW_WITHIN_M = 200.0;

    /** Spacing between chevrons. */
    static final double STEP_M = 13.0;

    static final int COUNT = 3;

    /** Smallest heading change, in degrees, that gets chevrons. */
    static final double MIN_TURN = 30.0;

    /** Window each leg's course is measured over. */
    static final double MEASURE_M = 25.0;
    /** Sideways offset of the chevrons from the maneuver point. */
    static final double SIDE_M = 12.0;

    private TurnChevrons() {}

    /** The chevrons for the current approach, or none. */
    static List<Chevron> now(NavRoute route, NavProgress nav) {
        if (route == null || nav == null || nav.getOffRoute()) return Collections.emptyList();
        // A negative distance is treated as no maneuver ahead.
        if (nav.getDistanceToManeuver() > SHOW_WITHIN_M || nav.getDistanceToManeuver() < 0) {
            return Collections.emptyList();
        }
        return at(route, nav.getUpcomingManeuverIndex());
    }

    /** The chevrons at route maneuver `index`, or none when not a clear turn. */
    static List<Chevron> at(NavRoute route, int index) {
        // Index 0 has no inbound leg, because courses() reads maneuver index - 1.
        if (index <= 0 || index >= route.getManeuvers().size()) return Collections.emptyList();
        double[] legs = courses(route, index);
        if (legs == null) return Collections.emptyList();
        double swing = turn(legs[0], legs[1]);
        // Near-straight maneuvers get nothing; for example, a 25-degree swing gives no chevrons.
        if (Math.abs(swing) < MIN_TURN) return Collections.emptyList();

        // Offset sideways from the vertex: perpendicular to the outgoing
        // course, on the side opposite the turn's sign.
        NavCoordinate vertex = route.getShape().get(route.getManeuvers().get(index).getBeginShapeIndex());
        // Example: inbound 0, outbound 90 gives swing +90, so perpendicular is 0 and the lead
        // point sits 12 m north of the vertex.
        double perpendicular = legs[1] - Math.signum(swing) * 90;
        NavCoordinate lead = NavGeometry.INSTANCE.destination(vertex, perpendicular, SIDE_M);

        // The chevrons run along, and point along, the outgoing course.
        double outgoing = legs[1];
        List<Chevron> out = new ArrayList<>(COUNT);
        // Chevrons sit 0, 13 and 26 m past the lead point.
        for (int i = 0; i < COUNT; i += 1) {
            out.add(new Chevron(NavGeometry.INSTANCE.destination(lead, outgoing, i * STEP_M), outgoing));
        }
        return out;
    }

    /** The signed heading change across the maneuver at `index`, or NaN. */
    static double turn(NavRoute route, int index) {
        double[] legs = courses(route, index);
        return legs == null ? Double.NaN : turn(legs[0], legs[1]);
    }

    /** `{ inbound, outbound }` bearings around the maneuver vertex, or null. */
    private static double[] courses(NavRoute route, int index) {
        List<NavManeuver> maneuvers = route.getManeuvers();
        List<Double> cumulative = route.getCumulative();
        int vertex = maneuvers.get(index).getBeginShapeIndex();
        // The vertex needs a shape point on each side to measure both courses.
        if (vertex <= 0 || vertex >= route.getShape().size() - 1) return null;
        double at = cumulative.get(vertex);
        // The window is capped at 25 m and at each leg's length; a leg shorter than 3 m gives no
        // course.
        double back = Math.min(MEASURE_M, maneuvers.get(index - 1).getLength());
        double forward = Math.min(MEASURE_M, maneuvers.get(index).getLength());
        if (back < 3 || forward < 3) return null;
        NavCoordinate pivot = route.getShape().get(vertex);
        NavCoordinate before = along(route, at - back);
        NavCoordinate after = along(route, at + forward);
        // Points closer than 2 m to the pivot give an unstable bearing.
        if (NavGeometry.INSTANCE.distance(before, pivot) < 2.0 || NavGeometry.INSTANCE.distance(pivot, after) < 2.0) {
            return null;
        }
        return new double[]{ NavGeometry.INSTANCE.course(before, pivot), NavGeometry.INSTANCE.course(pivot, after) };
    }

    /** The route coordinate `meters` in along its shape. */
    static NavCoordinate along(NavRoute route, double meters) {
        List<NavCoordinate> shape = route.getShape();
        List<Double> cumulative = route.getCumulative();
        // Distances outside the route clamp to its first or last point.
        if (meters <= 0) return shape.get(0);
        int last = shape.size() - 1;
        if (meters >= cumulative.get(last)) return shape.get(last);
        int lo = 0;
        int hi = last;
        // Assumes cumulative is non-decreasing and parallel to shape. Keeps cumulative[lo] <=
        // meters < cumulative[hi].
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (cumulative.get(mid) <= meters) lo = mid; else hi = mid;
        }
        double span = cumulative.get(hi) - cumulative.get(lo);
        // A zero-length segment gives t = 0, the lower point.
        double t = span <= 0 ? 0 : (meters - cumulative.get(lo)) / span;
        NavCoordinate a = shape.get(lo);
        NavCoordinate b = shape.get(hi);
        // Linear interpolation in latitude/longitude between adjacent shape points.
        return new NavCoordinate(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
    }

    /** The signed shortest-way heading change from `from` to `to`, in (-180, 180]. */
    static double turn(double from, double to) {
        // Java % keeps the dividend's sign. Example: from 350 to 10 gives -340, normalized to +20;
        // from 10 to 350 gives -20; -180 becomes 180.
        double diff = ((to - from) % 360.0);
        if (diff > 180) diff -= 360; else if (diff <= -180) diff += 360;
        return diff;
    }
}
