/*
 * Holds a closed ring of latitude/longitude vertices copied from protobuf polygon points, turns
 * them back into protobuf points with save, and tests whether a coordinate lies inside with
 * isPointIn.
 */
package rf.taxisoft.driver.android_base.core.geometry;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class Polygon {

    private final Point[] _points;

    public Polygon(List<Objects.PolygonPoint> points) {
        Point[] p = new Point[points.size()];
        for (int i = 0; i < points.size(); i++) {
            p[i] = new Point(points.get(i));
        }
        _points = p;
    }

    public List<Objects.PolygonPoint> save() {
        List<Objects.PolygonPoint> points = new ArrayList<>(_points.length);
        for (Point point : _points) {
            points.add(Objects.PolygonPoint.newBuilder().setLatitude(point.lat).setLongitude(point.lon).build());
        }
        return points;
    }

    /**
     * Even-odd ray casting: each edge that the point's latitude crosses, with the point lying at a
     * smaller longitude than the edge's longitude at that latitude, flips c. An odd number of
     * crossings means inside. With no vertices the loop never runs and the result is false.
     */
    public boolean isPointIn(double lat, double lon) {
        int nvert = _points.length;

        boolean c = false;
        int j = nvert - 1;

        // The loop pre-increments i from -1, and j trails as the previous vertex, starting at the
        // last one so the ring closes. The half-open latitude test counts a shared vertex once and
        // never matches a horizontal edge, so the division never has a zero latitude difference.
        for (int i = -1; ++i < nvert; j = i) {
            if ((((_points[i].lat <= lat) && (lat < _points[j].lat))
                    || ((_points[j].lat <= lat) && (lat < _points[i].lat)))
                    && (lon < (_points[j].lon - _points[i].lon)
                    * (lat - _points[i].lat) / (_points[j].lat - _points[i].lat)
                    + _points[i].lon))
                c = !c;
        }

        return c;
    }

    private class Point {
        public final double lat, lon;

        public Point(Objects.PolygonPoint point) {
            this.lat = point.getLatitude();
            this.lon = point.getLongitude();
        }
    }
}
