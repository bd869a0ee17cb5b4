/*
 * Builds a fixed demo route of 500 m north, 400 m east and 300 m north from the given start, with
 * points every 20 m, and starts navigation on it without any network request. leg appends the
 * sampled points and returns each leg's end index, and those indices become the maneuvers' begin
 * and end shape indices. The trip JSON carries the shape as a precision-6 polyline made by encode
 * and value. The navigation session from TripNavigation is stopped, given a route provider that
 * always answers with this JSON, and started toward the last point.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavigationRouteResult;
import org.lansania.navigation.NavigationSession;

/**
 * Built-in demo route: builds a short path starting from {@code startLat}/{@code startLon} and starts
 * navigation on it with a route provider that serves the built route locally.
 */
final class DemoRoute {

    private DemoRoute() { }

    static void start(Context context, double startLat, double startLon) {
        // 500m north, 400m east, 300m north.
        final List<double[]> points = new ArrayList<>();
        // The first call also adds the start point at index 0, then 25 points (20 to 500 m), so a
        // = 25; the next legs add 20 and 15 points, giving b = 45 and last = 60.
        final int a = leg(points, startLat, startLon, 0.0, 500.0);
        // Each leg starts from the previous endpoint, and leg does not add that corner again
        // because the list is no longer empty.
        final double[] corner2 = points.get(points.size() - 1);
        final int b = leg(points, corner2[0], corner2[1], 90.0, 400.0);
        final double[] corner3 = points.get(points.size() - 1);
        leg(points, corner3[0], corner3[1], 0.0, 300.0);
        final int last = points.size() - 1;

        final JSONObject trip = new JSONObject();
        try {
            // Each maneuver spans the shape indices of its leg, and its length in km matches that
            // leg; the arrival maneuver is a zero-length span at the final index.
            final JSONArray maneuvers = new JSONArray()
                    .put(maneuver(1, "Drive north.", 0, a, 0.5))
                    .put(maneuver(10, "Turn right.", a, b, 0.4))
                    .put(maneuver(15, "Turn left.", b, last, 0.3))
                    .put(maneuver(4, "You have arrived.", last, last, 0.0));
            final JSONObject leg = new JSONObject()
                    .put("shape", encode(points))
                    .put("maneuvers", maneuvers)
                    .put("summary", new JSONObject().put("length", 1.2).put("time", 150));
            trip.put("trip", new JSONObject().put("legs", new JSONArray().put(leg)).put("language", "en-US"));
        } catch (JSONException ignored) {
            // If building the JSON fails, nothing is stopped or started.
            return;
        }

        final double destLat = points.get(last)[0];
        final double destLon = points.get(last)[1];
        final String tripJson = trip.toString();
        // Serve the built route locally instead of requesting one.
        final NavigationSession session = TripNavigation.get(context).session();
        // Any running navigation is stopped before the provider is replaced and a new trip starts.
        session.stop();
        // The provider ignores the request and completes at once with the prebuilt trip, so the
        // session routes along exactly these points.
        session.setRouteProvider((req, onComplete) -> onComplete.invoke(new NavigationRouteResult.Success(tripJson)));
        session.start("en-US", new NavCoordinate(destLat, destLon));
    }

    /** Appends points every 20 m for a leg heading {@code headingDegrees} for {@code metres}; returns the endpoint index. */
    private static int leg(List<double[]> points, double lat, double lon, double headingDegrees, double metres) {
        if (points.isEmpty()) {
            points.add(new double[]{lat, lon});
        }
        final double heading = Math.toRadians(headingDegrees);
        // Only whole 20 m steps are added, so a length that is not a multiple of 20 drops its
        // remainder; 510 m would end at 500 m.
        for (double d = 20; d <= metres; d += 20) {
            // Metres become degrees at 111,320 m per degree of latitude, and longitude is scaled
            // by the cosine of the leg's start latitude. Heading 0 changes only latitude and
            // heading 90 changes only longitude.
            points.add(new double[]{lat + Math.cos(heading) * d / 111_320.0,
                    lon + Math.sin(heading) * d / (Math.cos(Math.toRadians(lat)) * 111_320.0)});
        }
        return points.size() - 1;
    }

    private static JSONObject maneuver(int type, String instruction, int begin, int end, double lengthKm)
            throws JSONException {
        // Time is 120 s per km, so the 0.5 km leg gets 60 s.
        return new JSONObject()
                .put("type", type)
                .put("instruction", instruction)
                .put("verbal_pre_transition_instruction", instruction)
                .put("begin_shape_index", begin)
                .put("end_shape_index", end)
                .put("length", lengthKm)
                .put("time", lengthKm * 120.0);
    }

    /** Encodes the points as a precision-6 polyline. */
    private static String encode(List<double[]> points) {
        final StringBuilder sb = new StringBuilder();
        long prevLat = 0;
        long prevLon = 0;
        for (double[] p : points) {
            // Coordinates are rounded to millionths of a degree, and each value is written as the
            // delta from the previous point; the first point's delta is taken from 0.
            final long lat = Math.round(p[0] * 1_000_000);
            final long lon = Math.round(p[1] * 1_000_000);
            value(sb, lat - prevLat);
            value(sb, lon - prevLon);
            prevLat = lat;
            prevLon = lon;
        }
        return sb.toString();
    }

    private static void value(StringBuilder sb, long delta) {
        // The sign moves into the lowest bit: delta 3 gives 6, and delta -3 gives -6, inverted to
        // 5.
        long v = (delta << 1);
        if (delta < 0) {
            v = ~v;
        }
        // The value is written in 5-bit chunks, lowest first, with 0x20 marking that more follow,
        // each offset by 63 into printable ASCII. For example, 40 becomes 'g' (8|32, plus 63 =
        // 103) and then '@' (1, plus 63 = 64).
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
